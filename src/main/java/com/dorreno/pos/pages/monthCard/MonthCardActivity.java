/*
 * Shows the month cards that MonthCardPresenter fetches, or a placeholder when none come back.
 * onCreate attaches the presenter before it requests the list. onRestart requests the list again,
 * so the list refreshes on return from another screen such as card history or payment. onDestroy
 * detaches the presenter so that late results are ignored. Every dialog change for loading, errors
 * and an expired login runs on the UI thread, and one AlertDialog.Builder serves every alert.
 */
package com.dorreno.pos.pages.monthCard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.monthCard.cardHistory.CardHistoryActivity;

import java.util.ArrayList;

public class MonthCardActivity extends AppCompatActivity implements MonthCardContract.View {

    MonthCardPresenter presenter;
    /**
     * Shared by tokenExpired and onFailed; each call sets cancelable, title, message and positive
     * button again before show, so one alert's settings do not carry into the next.
     */
    private AlertDialog.Builder alertDialog;
    private LinearLayout ll_month_card_null;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_card);
        Toolbar toolbar = findViewById(R.id.month_card_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ll_month_card_null = findViewById(R.id.ll_month_card_null);

        presenter = new MonthCardPresenter();
        // Must come before getRawCardList below, because the presenter calls getView() without a
        // guard when it starts loading.
        presenter.attachView(this);
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        TextView tv_month_card_history = findViewById(R.id.tv_month_card_history);
        tv_month_card_history.setClickable(true);
        tv_month_card_history.setOnClickListener(v -> {
            Intent intent = new Intent(this, CardHistoryActivity.class);
            startActivity(intent);
        });
        presenter.getRawCardList();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the list each time the stopped activity comes back, for example after returning
        // from CardHistoryActivity or the payment screen.
        presenter.getRawCardList();
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // The isShowing check keeps a second showLoading from showing the dialog again, and it
            // makes dismissLoading do nothing when the dialog is already hidden.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("订单记录加载中");
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void tokenExpired() {
        runOnUiThread(() -> {
            // The OK button starts LoginActivity with NEW_TASK and CLEAR_TASK, which empties the
            // back stack, so Back cannot return to screens from the expired session.
            alertDialog
                    .setCancelable(false)
                    .setTitle("警告")
                    .setMessage("登录已过期，请重新登录")
                    .setPositiveButton("确定", (dialog, which) ->
                            startActivity(new Intent(getContext(), LoginActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                    .show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen. Returning true for every item marks all menu
        // selections as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onFailed(final String title, final String errMsg) {
        runOnUiThread(() -> alertDialog
                .setCancelable(false)
                .setTitle(title)
                .setMessage(errMsg)
                .setPositiveButton("确定", null)
                .show());
    }

    @Override
    public void showRawCardList(ArrayList<MonthCard> cardList) {
        // An empty list shows the placeholder and clears the list. Otherwise a new adapter
        // replaces the previous list on each load.
        if(cardList.isEmpty()){
            ll_month_card_null.setVisibility(View.VISIBLE);
            ((RecyclerView) findViewById(R.id.rv_month_card)).setAdapter(null);
        }else {
            ll_month_card_null.setVisibility(View.GONE);
            MonthCardRecyclerViewAdapter adapter;
            adapter = new MonthCardRecyclerViewAdapter(this, cardList);
            RecyclerView recyclerView = findViewById(R.id.rv_month_card);
            // The layout manager is also set again on each non-empty load, together with the new
            // adapter.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public Context getContext() {
        // The activity itself is the Context the presenter uses to open the "user"
        // SharedPreferences.
        return this;
    }
}
