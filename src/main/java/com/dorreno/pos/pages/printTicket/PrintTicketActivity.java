/*
 * Loads an order, prints its ticket and reports the print. onCreate attaches OrderDetailPresenter
 * and calls getCurrentOrder. The presenter calls showOrderDetail, which fills the labels, keeps
 * the order and prints it. printTicket needs the built-in printer (baseApp.isAidl) and builds a
 * PosTicket from the order and the stored Ticket settings. After a successful print,
 * PatrolPrintModel.uploadPrintInfo reports it.
 */
package com.dorreno.pos.pages.printTicket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.orderDetail.OrderDetailContract;
import com.dorreno.pos.pages.orderDetail.OrderDetailPresenter;
import com.dorreno.pos.pages.patrolPrint.PatrolPrintModel;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.ZHUtil;
import com.dorreno.pos.utils.printerUtils.MPrinter;
import com.dorreno.pos.utils.printerUtils.bean.PosTicket;
import com.dorreno.pos.utils.printerUtils.bean.PrinterListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Prints the parking ticket of the order given by the "orderNo" extra: the order is loaded
 * (/order-detail), printed at once on the built-in printer with the login's ticket settings, and
 * the record is then reported printed (/print-ticket/{recordId}). "重新打印" prints it again.
 */
public class PrintTicketActivity extends AppCompatActivity implements OrderDetailContract.View {

    /**
     * Upload callbacks are posted through it before they touch any view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BaseApp baseApp;
    private OrderDetailPresenter presenter;
    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;
    private String orderNo;
    /**
     * Null until showOrderDetail runs; the button uses it to choose between printing and loading
     * the order again.
     */
    private Order order;
    private TextView tv_print_ticket_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_ticket);

        Toolbar toolbar = findViewById(R.id.print_ticket_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        baseApp = (BaseApp) getApplication();
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        tv_print_ticket_status = findViewById(R.id.tv_print_ticket_status);

        Button bt_print_ticket = findViewById(R.id.bt_print_ticket);
        // With an order loaded the button prints again. Without one it retries the load, and with
        // no order number it does nothing.
        bt_print_ticket.setOnClickListener(v -> {
            if (order != null) {
                printTicket();
            } else if (orderNo != null && !orderNo.isEmpty()) {
                presenter.getCurrentOrder(orderNo);
            }
        });

        // Attached before any request, so the reply has a view to reach.
        presenter = new OrderDetailPresenter();
        presenter.attachView(this);

        orderNo = getIntent().getStringExtra("orderNo");
        // With no order number, onCreate stops after the alert and makes no request.
        if (orderNo == null || orderNo.isEmpty()) {
            onFailed("错误", "无法获取订单号，请刷新后重试");
            return;
        }
        presenter.getCurrentOrder(orderNo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached so that a late presenter reply does not reach a destroyed screen.
        presenter.detachView();
        dismissLoading();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void showOrderDetail(Order order) {
        // Stored first, because buildPosTicket and the print success callback read this.order.
        this.order = order;
        ((TextView) findViewById(R.id.tv_print_ticket_lotName)).setText(String.format("停车路段：%s", nonNull(order.getLotName())));
        ((TextView) findViewById(R.id.tv_print_ticket_spotId)).setText(String.format("泊位编号：%s", nonNull(order.getSpotId())));
        ((TextView) findViewById(R.id.tv_print_ticket_plateNo)).setText(String.format("车牌号码：%s", nonNull(order.getPlateNo())));
        ((TextView) findViewById(R.id.tv_print_ticket_carType)).setText(String.format("车辆类型：%s", nonNull(order.getCarType())));
        ((TextView) findViewById(R.id.tv_print_ticket_inTime)).setText(String.format("驶入时间：%s", nonNull(order.getInTime())));
        ((TextView) findViewById(R.id.tv_print_ticket_orderNo)).setText(String.format("订单编号：%s", nonNull(order.getOrderNo())));
        // Printing starts on every order load, so a reload through the button also prints.
        printTicket();
    }

    /**
     * Keeps "null" out of the labels when an order field is absent.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private Ticket getTicket() {
        // With no stored settings a default Ticket is used, so the print code never gets null.
        Ticket ticket = baseApp.getTicket();
        return ticket != null ? ticket : new Ticket();
    }

    /**
     * The ticket content, one value per print key, as the patrol screen fills it.
     */
    private PosTicket buildPosTicket(Ticket ticket) {
        PosTicket posTicket = new PosTicket();
        // A null or empty header title falls back to the ticket_title string resource.
        String title = ticket.getHeaderTitle() != null && !ticket.getHeaderTitle().isEmpty()
                ? ticket.getHeaderTitle() : getResources().getString(R.string.ticket_title);
        posTicket.setKeyValue("ticketTitle", title);
        posTicket.setKeyValue("parkingLotName", order.getLotName());
        posTicket.setKeyValue("spotId", order.getSpotId());
        posTicket.setKeyValue("plateNumber", order.getPlateNo());
        posTicket.setKeyValue("inTime", order.getInTime());
        posTicket.setKeyValue("vehicleType", order.getCarType());
        posTicket.setKeyValue("orderNo", order.getOrderNo());
        // The print time is the moment the ticket is built, formatted with SDF_SHORT.
        posTicket.setKeyValue("printTime", Constant.SDF_SHORT.format(new Date()));
        posTicket.setKeyValue("parkType", ZHUtil.zhSpecialFlag(order.getSpecialFlag()));
        posTicket.setKeyValue("chargeCode", order.getWechatCode());
        posTicket.setKeyValue("plateArrear", order.getPlateArrear());
        posTicket.setKeyValue("chargeCodeTitle", ticket.getChargeCodeTitle());
        posTicket.setKeyValue("chargeParty", ticket.getChargeParty());
        posTicket.setKeyValue("serviceTel", ticket.getServiceTel());
        posTicket.setKeyValue("officialText", ticket.getOfficialText());
        posTicket.setKeyValue("officialCode", ticket.getOfficialCode());
        posTicket.setKeyValue("disclaimer", ticket.getDisclaimer());
        // Cashier is the saved job number, or empty if none is stored.
        posTicket.setKeyValue("cashier", getSharedPreferences("user", MODE_PRIVATE).getString("jobNo", ""));
        posTicket.setLogo(ticket.getLogo());
        return posTicket;
    }

    private void printTicket() {
        // Without the built-in printer nothing is sent to print, and the message shows both in the
        // status line and in an alert.
        if (!baseApp.isAidl()) {
            tv_print_ticket_status.setText("当前未检测到打印设备！");
            alertText("警告", "当前未检测到打印设备！");
            return;
        }
        Ticket ticket = getTicket();
        tv_print_ticket_status.setText("正在打印...");
        // The printer is chosen by the app's print type and gets the content together with the key
        // order from the settings.
        MPrinter.getInstance(baseApp.getPrintType()).printTicket(buildPosTicket(ticket), ticket.getPrintKeyOrder(), new PrinterListener() {
            @Override
            public void handleSuccess() {
                // The printer's callbacks are moved to the main thread before the status view is
                // changed.
                runOnUiThread(() -> {
                    tv_print_ticket_status.setText("打印成功");
                    Toast.makeText(PrintTicketActivity.this, "打印成功", Toast.LENGTH_SHORT).show();
                    // Reported only after a print that succeeded; each reprint reports again.
                    uploadPrintInfo(order.getParkingRecordId());
                });
            }

            @Override
            public void handleError(String msg) {
                runOnUiThread(() -> {
                    tv_print_ticket_status.setText(String.format("打印失败：%s", msg));
                    alertText("打印失败", msg);
                });
            }
        });
    }

    /**
     * Reports the ticket printed: POST printTime to /print-ticket/{recordId}, as the patrol screen.
     */
    private void uploadPrintInfo(String recordId) {
        // An order with no record id is printed but not reported, and no message is shown.
        if (recordId == null || recordId.isEmpty()) {
            return;
        }
        showLoading();
        SharedPreferences sp_user = getSharedPreferences("user", Context.MODE_PRIVATE);
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", sp_user.getString("cookie", ""));
        // The time sent is when the report is made, right after the print succeeded.
        params.put("printTime", Constant.SDF_SHORT.format(new Date()));

        new PatrolPrintModel().uploadPrintInfo(recordId, headers, params, new BaseCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                mainHandler.post(() -> {
                    dismissLoading();
                    Toast.makeText(PrintTicketActivity.this, "同步成功", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailed(String error, int type) {
                mainHandler.post(() -> {
                    dismissLoading();
                    // 401 leads to login. Any other failure shows a fixed network message, not the
                    // server's text.
                    if (type == 401) {
                        tokenExpired();
                    } else {
                        PrintTicketActivity.this.onFailed("网络错误", "网络状态不佳，请稍后重试！");
                    }
                });
            }
        });
    }

    /**
     * Not used by this screen; printing starts from showOrderDetail.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailed(String title, String errMsg) {
        alertText(title, errMsg);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading() {
        // The isShowing check keeps a second call from stacking dialogs; these methods are called
        // on the main thread.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("加载中");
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
    public void tokenExpired() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so only the login screen remains.
        alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                .show();
    }

    private void alertText(String title, String msg) {
        // Skips the alert once the activity is finishing, for example when a print or upload reply
        // comes after back was pressed.
        if (isFinishing()) {
            return;
        }
        alertDialog.setCancelable(false).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
    }
}
