/*
 * Shows one staff member's performance figures and a per-lot list of entry rates. onCreate binds
 * the views, then asks UserCenterPresenter for both results at once. They come back through
 * showPerformance and showLotRate, and errors come back through onFailed or tokenExpired.
 * showLoading and dismissLoading keep a count in pendingLoads, so they can be paired once per
 * request around the single loading dialog.
 */
package com.dorreno.pos.pages.userCenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The staff member's figures and the entry rate of each lot.
 */
public class UserCenterActivity extends AppCompatActivity implements UserCenterContract.View {

    /**
     * Attached in onCreate before either request is made, and detached in onDestroy.
     */
    UserCenterPresenter presenter;

    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;
    /**
     * Both requests share the loading dialog; it stays up until the last one has answered.
     */
    private int pendingLoads = 0;

    private TextView tv_user_center_name, tv_user_center_jobNo, tv_user_center_signed, tv_user_center_entryOrder,
            tv_user_center_printOrder, tv_user_center_recoveryCounts, tv_user_center_recoveryOrder,
            tv_user_center_memberCard, tv_user_center_orderAmount, tv_user_center_recoveryAmount,
            tv_user_center_memberAmount;

    private LinearLayout ll_lot_entry_rate_null;
    private RecyclerView rv_lot_entry_rate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        Toolbar toolbar = findViewById(R.id.user_center_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Views are bound before the presenter is created, so a result from either request finds
        // every TextView and the list already set up.
        initView();

        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);

        presenter = new UserCenterPresenter();
        presenter.attachView(this);
        // Neither request waits for the other; each result updates a separate part of the screen.
        presenter.getPerformanceInfo();
        presenter.getLotEntryRateInfo();
    }

    private void initView() {
        tv_user_center_name = findViewById(R.id.tv_user_center_name);
        tv_user_center_jobNo = findViewById(R.id.tv_user_center_jobNo);
        tv_user_center_signed = findViewById(R.id.tv_user_center_signed);
        tv_user_center_entryOrder = findViewById(R.id.tv_user_center_entryOrder);
        tv_user_center_printOrder = findViewById(R.id.tv_user_center_printOrder);
        tv_user_center_recoveryCounts = findViewById(R.id.tv_user_center_recoveryCounts);
        tv_user_center_recoveryOrder = findViewById(R.id.tv_user_center_recoveryOrder);
        tv_user_center_memberCard = findViewById(R.id.tv_user_center_memberCard);
        tv_user_center_orderAmount = findViewById(R.id.tv_user_center_orderAmount);
        tv_user_center_recoveryAmount = findViewById(R.id.tv_user_center_recoveryAmount);
        tv_user_center_memberAmount = findViewById(R.id.tv_user_center_memberAmount);
        ll_lot_entry_rate_null = findViewById(R.id.ll_lot_entry_rate_null);
        rv_lot_entry_rate = findViewById(R.id.rv_lot_entry_rate);
        rv_lot_entry_rate.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    @Override
    public void showLoading() {
        // Counted even when the dialog is already showing: two starts give 2, the first dismiss
        // leaves 1 and keeps the dialog up, and the second reaches 0 and closes it.
        pendingLoads++;
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("加载中...");
            loadingDialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        pendingLoads--;
        if (pendingLoads <= 0 && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void tokenExpired() {
        // The builder is shared with onFailed, so each dialog sets its own title, message and
        // button before showing.
        alertDialog
                .setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> {
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the current task, so back from the login
                    // screen cannot reach this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .show();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onFailed(String title, String errMsg) {
        // Not cancelable, so the message stays until the button is pressed; the null listener only
        // closes the dialog.
        alertDialog
                .setCancelable(false)
                .setTitle(title)
                .setMessage(errMsg)
                .setPositiveButton("确定", null)
                .show();
    }

    @Override
    public void showPerformance(String msg, PerformanceInfo performanceInfo) {
        // Every field is written on each call, so a later result fully replaces an earlier one.
        tv_user_center_name.setText(performanceInfo.getName());
        tv_user_center_jobNo.setText(performanceInfo.getJobNo());
        tv_user_center_signed.setText(performanceInfo.isSigned() ? "已签到" : "未签到");
        tv_user_center_entryOrder.setText(String.valueOf(performanceInfo.getEntryOrder()));
        tv_user_center_printOrder.setText(String.valueOf(performanceInfo.getPrintOrder()));
        tv_user_center_recoveryCounts.setText(String.valueOf(performanceInfo.getRecoveryCounts()));
        tv_user_center_recoveryOrder.setText(String.valueOf(performanceInfo.getRecoveryOrder()));
        tv_user_center_memberCard.setText(String.valueOf(performanceInfo.getMemberCard()));
        // Amounts arrive in cents and are shown in yuan.
        DecimalFormat df = new DecimalFormat("0.00");
        // 12345 cents becomes 123.45 and shows as ￥123.45; 5 cents shows as ￥0.05.
        tv_user_center_orderAmount.setText(String.format("￥%s", df.format(performanceInfo.getOrderAmount() / 100.0)));
        tv_user_center_recoveryAmount.setText(String.format("￥%s", df.format(performanceInfo.getRecoveryAmount() / 100.0)));
        tv_user_center_memberAmount.setText(String.format("￥%s", df.format(performanceInfo.getMemberAmount() / 100.0)));
    }

    @Override
    public void showLotRate(ArrayList<LotRateInfo> rateInfoList) {
        // An empty list swaps in the placeholder and returns before any adapter is set; a
        // non-empty one replaces the list's adapter on each call.
        if (rateInfoList.isEmpty()) {
            ll_lot_entry_rate_null.setVisibility(android.view.View.VISIBLE);
            rv_lot_entry_rate.setVisibility(android.view.View.GONE);
            return;
        }
        ll_lot_entry_rate_null.setVisibility(android.view.View.GONE);
        rv_lot_entry_rate.setVisibility(android.view.View.VISIBLE);
        rv_lot_entry_rate.setAdapter(new LotRateRecyclerViewAdapter(rateInfoList));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, but only the up arrow does anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }
}
