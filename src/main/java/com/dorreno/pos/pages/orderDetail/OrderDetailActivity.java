/*
 * Shows one parking order fetched by order number and lets the operator go on to pay for it.
 * onCreate attaches the presenter, reads the orderNo extra and asks for the order. showOrderDetail
 * fills the fields and copies the record id and plate into current, which the end button then uses
 * to start ParkingPayActivity. The order is fetched again whenever the activity restarts or the
 * pay screen returns result code 3 for request 2. Errors and login expiry are shown through one
 * shared AlertDialog builder.
 */
package com.dorreno.pos.pages.orderDetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayActivity;

import java.text.DecimalFormat;

public class OrderDetailActivity extends AppCompatActivity implements OrderDetailContract.View, View.OnClickListener {

    /**
     * Created and attached in onCreate and detached in onDestroy; the presenter calls back into
     * this activity as its view.
     */
    OrderDetailPresenter presenter;

    private LoadingDialog loadingDialog;

    /**
     * One builder is reused for every dialog. Each caller sets cancelable, title, message and
     * button again before show, so settings from an earlier dialog do not carry over.
     */
    private AlertDialog.Builder alertDialog;

    private TextView tv_order_detail_lotName, tv_order_detail_spotId, tv_order_detail_orderNo, tv_order_detail_createTime, tv_order_detail_inTime,
            tv_order_detail_inType, tv_order_detail_outTime, tv_order_detail_outType, tv_order_detail_plateNo, tv_order_detail_carType,
            tv_order_detail_entryTime, tv_order_detail_entryType, tv_order_detail_notePrint, tv_order_detail_payableAmount,
            tv_order_detail_actualAmount, tv_order_detail_status, tv_order_detail_payStatus, tv_order_detail_payType, tv_order_detail_payTime;

    private LinearLayout ll_order_detail_payInfo;

    private Button bt_order_detail_end;

    /**
     * Holds only what the actions need: the order number from the intent, then the record id and
     * plate number copied from the last loaded order.
     */
    private Order current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        Toolbar toolbar = findViewById(R.id.order_detail_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


        presenter = new OrderDetailPresenter();
        // Attached before the views are bound and before the first fetch, so the presenter has a
        // view when the result comes back.
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        // Views must be bound before the fetch, since showOrderDetail writes into them.
        initView();
        Intent intent = getIntent();
        String orderNo = intent.getStringExtra("orderNo");
        // current starts with just the order number. The end button also needs the record id and
        // plate, which arrive with showOrderDetail.
        current = new Order();
        current.setOrderNo(orderNo);
        presenter.getCurrentOrder(orderNo);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the same order on return from any other activity, so a payment made there is
        // reflected.
        presenter.getCurrentOrder(current.getOrderNo());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //requestCode：自己设定的请求码，用来区分不同的startActivityForResult，可由多个按钮请求同一个Activity，
        //但处理返回结果时根据requestCode加以区分。
        if (requestCode == 2 && resultCode == 3) {
            // Result code 3 from the pay screen triggers a reload of the same order; any other
            // result leaves the screen as it was.
            presenter.getCurrentOrder(current.getOrderNo());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_order_detail_end) {
            // Orders whose plate is the literal 未录入 are blocked here, matching the button text set
            // in showOrderDetail.
            if (current.getPlateNo().equals("未录入")){
                alertText("警告", "当前订单没有录入有效车牌，无法支付");
                return;
            }
            Intent intent = new Intent(this, ParkingPayActivity.class);
            // The pay screen gets the record id, not the order number, plus hideEnd set to true.
            intent.putExtra("recordId", current.getParkingRecordId());
            intent.putExtra("hideEnd", true);

            //请求码 2，在 onActivityResult 中用来区分返回结果。
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection falls through to the superclass.
        return true;
    }

    @Override
    public void showLoading() {
        // The guard keeps repeated calls from stacking dialogs.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("请求中，请稍后");
            loadingDialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailed(String title, String errMsg) {
        alertText(title, errMsg);
    }

    @Override
    public void tokenExpired() {
        // The dialog cannot be cancelled. Its OK button opens LoginActivity with NEW_TASK and
        // CLEAR_TASK, which clears the existing task, including this screen.
        alertDialog
                .setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .show();
    }

    @Override
    public void showOrderDetail(Order order) {
        // Formats to two fixed decimals: an amount of 5 shows as ￥5.00, and 3.5 shows as ￥3.50.
        DecimalFormat df = new DecimalFormat("0.00");
        tv_order_detail_lotName.setText(order.getLotName());
        tv_order_detail_spotId.setText(order.getSpotId());
        tv_order_detail_orderNo.setText(order.getOrderNo());
        tv_order_detail_createTime.setText(order.getCreateTime());
        tv_order_detail_inTime.setText(order.getInTime());
        tv_order_detail_inType.setText(order.getInType());
        tv_order_detail_outTime.setText(order.getOutTime());
        tv_order_detail_outType.setText(order.getOutType());
        tv_order_detail_plateNo.setText(order.getPlateNo());
        tv_order_detail_entryType.setText(order.getPlateNoEntryType());
        tv_order_detail_entryTime.setText(order.getPlateNoEntryTime());
        tv_order_detail_notePrint.setText(order.getChargeNotePrintTime());
        tv_order_detail_carType.setText(order.getCarType());
        tv_order_detail_payableAmount.setText(String.format("￥%s", df.format(order.getPayableAmount())));
        tv_order_detail_actualAmount.setText(String.format("￥%s", df.format(order.getActualAmount())));
        String status = order.getIsEnded() ? "结束" : "进行中";
        tv_order_detail_status.setText(status);

        // Keeps current in step with the loaded order, so the end button pays the right record.
        current.setParkingRecordId(order.getParkingRecordId());
        current.setPlateNo(order.getPlateNo());

        // The end button is hidden once the order is ended, and nothing here makes it visible
        // again.
        if (order.getIsEnded()) {
            bt_order_detail_end.setVisibility(View.GONE);
        }

        // Only the status literal 异常 turns the status text red. The text itself still shows 结束 or
        // 进行中, based on isEnded.
        if (order.getStatus().equals("异常"))
            tv_order_detail_status.setTextColor(Color.parseColor("#FF0000"));

        tv_order_detail_payStatus.setText(order.getPayStatus());
        // A non-empty payment type reveals the pay-type and pay-time block, and an empty one hides
        // it again on reload.
        if (!order.getPaymentType().equals("")) {
            ll_order_detail_payInfo.setVisibility(View.VISIBLE);
            tv_order_detail_payType.setText(order.getPaymentType());
            tv_order_detail_payTime.setText(order.getPayTime());
        } else {
            ll_order_detail_payInfo.setVisibility(View.GONE);
        }
        if (order.getPlateNo().equals("未录入")){
            bt_order_detail_end.setText("未录入车牌订单不可支付");
        }
    }

    private void alertText(final String title, final String message) {
        // Posted to the UI thread so it can be called from any thread. The button has no listener,
        // so OK only closes the dialog.
        runOnUiThread(() -> {
            alertDialog
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    private void initView() {
        tv_order_detail_lotName = findViewById(R.id.tv_order_detail_lotName);
        tv_order_detail_spotId = findViewById(R.id.tv_order_detail_spotId);
        tv_order_detail_orderNo = findViewById(R.id.tv_order_detail_orderNo);
        tv_order_detail_createTime = findViewById(R.id.tv_order_detail_createTime);
        tv_order_detail_inTime = findViewById(R.id.tv_order_detail_inTime);
        tv_order_detail_inType = findViewById(R.id.tv_order_detail_inType);
        tv_order_detail_outTime = findViewById(R.id.tv_order_detail_outTime);
        tv_order_detail_outType = findViewById(R.id.tv_order_detail_outType);
        tv_order_detail_plateNo = findViewById(R.id.tv_order_detail_plateNo);
        tv_order_detail_carType = findViewById(R.id.tv_order_detail_carType);
        tv_order_detail_entryType = findViewById(R.id.tv_order_detail_entryType);
        tv_order_detail_entryTime = findViewById(R.id.tv_order_detail_entryTime);
        tv_order_detail_notePrint = findViewById(R.id.tv_order_detail_notePrint);
        tv_order_detail_payableAmount = findViewById(R.id.tv_order_detail_payableAmount);
        tv_order_detail_actualAmount = findViewById(R.id.tv_order_detail_actualAmount);
        tv_order_detail_status = findViewById(R.id.tv_order_detail_status);
        tv_order_detail_payStatus = findViewById(R.id.tv_order_detail_payStatus);
        ll_order_detail_payInfo = findViewById(R.id.ll_order_detail_payInfo);
        tv_order_detail_payType = findViewById(R.id.tv_order_detail_payType);
        tv_order_detail_payTime = findViewById(R.id.tv_order_detail_payTime);
        bt_order_detail_end = findViewById(R.id.bt_order_detail_end);
        // Only the end button is clickable here; onClick dispatches on its id.
        bt_order_detail_end.setOnClickListener(this);
    }
}
