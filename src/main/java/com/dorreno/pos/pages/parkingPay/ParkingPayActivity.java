/*
 * Shows a parking order's cost breakdown and collects the outstanding balance by scanning a
 * customer's payment code, optionally ending the order once it is paid. onCreate asks the
 * presenter for the record, and showCurrentRecord fills the screen and sets the order number and
 * integer amount that confirm and placeOrder depend on. Confirm opens the scanner, and
 * onActivityResult passes the scanned code to placeOrder, which checks it against the chosen code
 * type before asking the presenter to pay. handlePayResult and handleQueryResult share one outcome
 * rule: a wait answer schedules a status query six seconds later, a rescan answer flags the next
 * attempt, and any other answer finishes through payOut or paidSuccess.
 */
package com.dorreno.pos.pages.parkingPay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.bean.Record;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import google.zxing.activity.CaptureActivity;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ParkingPayActivity extends AppCompatActivity implements ParkingPayContract.View, View.OnClickListener {

    private TextView tv_parking_pay_getOrder,
                     tv_parking_pay_lotName,
                     tv_parking_pay_spotId,
                     tv_parking_pay_plateNo,
                     tv_parking_pay_inTime,
                     tv_parking_pay_outTime,
                     tv_parking_pay_realTimeCost,
                     tv_parking_pay_paidAmount,
                     tv_parking_pay_waitingPaid,
                     tv_parking_pay_carType;
    private LinearLayout ll_is_amount_valid;
    private LinearLayout ll_parking_pay_ifEnd_wrapper;

    /**
     * One builder is shared by alertText, tokenExpired and paidSuccess; each use overwrites its
     * title, message and button before show() builds a new dialog.
     */
    private AlertDialog.Builder alertDialog;
    private LoadingDialog loadingDialog;
    /**
     * Bound to the main looper, so placeOrder's work runs on the UI thread whichever thread calls
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BaseApp baseApp;

    /**
     * Starts with only the record id; showCurrentRecord adds the order number and outstanding cost
     * that later payment calls read.
     */
    private Record current;
    private ParkingPayPresenter presenter;
    /**
     * When true, a finished payment calls presenter.payOut instead of paidSuccess; the end-order
     * row toggles it.
     */
    private Boolean ifOrderEnd = false;
    /**
     * Outstanding amount in the order's integer units; 0 hides the payment section and makes
     * confirm refuse to scan.
     */
    private int amount = 0;
    /**
     * Set by a rescan answer and sent with the next payOrder; cleared only by an answer that is
     * neither wait nor rescan.
     */
    private boolean rescan = false;
    /**
     * wait and payNo come from a wait answer; queryPayResult schedules a query only while wait is
     * true.
     */
    private boolean wait = false;
    private String plateNumber;
    private String payNo;
    /**
     * Selected code type, tenpay or alipay, used both to validate the scanned code and in the
     * payment request.
     */
    private String codeType = "tenpay";
    private Timer mTimer;
    /**
     * Set once the order shows an exit time, and sent with payOrder.
     */
    private boolean isArrears = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_pay);
        Toolbar toolbar = findViewById(R.id.parking_pay_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        presenter = new ParkingPayPresenter();
        presenter.attachView(this);
        baseApp = (BaseApp) getApplication();
        initView();
        String recordId = getIntent().getStringExtra("recordId");
        // hideEnd removes the end-order row, so ifOrderEnd keeps its false default and a payment
        // does not end the order.
        if(getIntent().getBooleanExtra("hideEnd", false)){
            ll_parking_pay_ifEnd_wrapper.setVisibility(View.GONE);
        }
        // The record exists before the fetch so showCurrentRecord, called back by the presenter,
        // has an object to fill.
        current = new Record();
        current.setRecordId(recordId);
        presenter.getCurrentRecord(recordId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11002 is the request code startQrCode uses for the scanner; the scanner returns the code
        // under qr_scan_result.
        if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
            assert data != null;
            Bundle bundle = data.getExtras();
            assert bundle != null;
            String auth_code = bundle.getString("qr_scan_result");
            Log.e("扫描结果(ParkingPay)=>：",auth_code);

            // A missing or empty result asks for a refreshed code instead of sending a payment
            // request.
            if (auth_code != null && !auth_code.equals("")) {
                placeOrder(auth_code);
            } else {
                alertText("警告", "无法识别当前付款码，请联系用户刷新支付码");
            }
        }
    }

    @SuppressLint("CutPasteId")
    private void initView() {
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        ll_is_amount_valid = findViewById(R.id.ll_is_amount_valid);
        tv_parking_pay_lotName = findViewById(R.id.tv_parking_pay_lotName);
        tv_parking_pay_spotId = findViewById(R.id.tv_parking_pay_spotId);
        tv_parking_pay_plateNo = findViewById(R.id.tv_parking_pay_plateNo);
        tv_parking_pay_inTime = findViewById(R.id.tv_parking_pay_inTime);
        tv_parking_pay_outTime = findViewById(R.id.tv_parking_pay_outTime);
        tv_parking_pay_realTimeCost = findViewById(R.id.tv_parking_pay_realTimeCost);
        tv_parking_pay_paidAmount = findViewById(R.id.tv_parking_pay_paidAmount);
        tv_parking_pay_waitingPaid = findViewById(R.id.tv_parking_pay_waitingPaid);
        tv_parking_pay_getOrder = findViewById(R.id.tv_parking_pay_getOrder);
        tv_parking_pay_carType = findViewById(R.id.tv_parking_pay_carType);
        ll_parking_pay_ifEnd_wrapper = findViewById(R.id.ll_parking_pay_ifEnd_wrapper);
        LinearLayout ll_parking_pay_ifEnd = findViewById(R.id.ll_parking_pay_ifOrderEnd);
        LinearLayout ll_parking_tenpay = findViewById(R.id.ll_parking_tenpay);
        LinearLayout ll_parking_alipay = findViewById(R.id.ll_parking_alipay);
        Button bt_confirm_pay = findViewById(R.id.bt_confirm_pay);

        ll_parking_pay_ifEnd.setClickable(true);
        ll_parking_tenpay.setClickable(true);
        ll_parking_alipay.setClickable(true);

        ll_parking_pay_ifEnd.setOnClickListener(this);
        ll_parking_tenpay.setOnClickListener(this);
        ll_parking_alipay.setOnClickListener(this);

        bt_confirm_pay.setOnClickListener(this);
    }

    private void toggleCheck(int r_id, Boolean value){
        ImageView ivToggle = findViewById(r_id);
        ivToggle.setImageResource(value ? R.drawable.ic_checkbox_enabled : R.drawable.ic_checkbox_disabled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes reopen the scanner when granted and show their own message when
        // denied; only the first grant result decides.
        if(requestCode == 11003){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrCode();
            } else {
                Toast.makeText(this,"请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == 11004) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrCode();
            } else {
                Toast.makeText(this,"请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startQrCode() {
        // A failed scanner launch is reported in a dialog instead of ending the screen.
        try {
            Log.e("startQrCode", "startQrCode: 走了非UBX的逻辑");
            Intent i = new Intent(ParkingPayActivity.this, CaptureActivity.class);
            startActivityForResult(i, 11002);
        } catch (Exception e) {
            e.printStackTrace();
            alertText("错误", "调起扫描头失败，请联系用户前往微信公众号进行订单支付");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_parking_pay_ifOrderEnd) {
            ifOrderEnd = !ifOrderEnd;
            toggleCheck(R.id.iv_parking_pay_checkbox_ifEnd, ifOrderEnd);
        } else if (id == R.id.bt_confirm_pay) {
            // Before showCurrentRecord runs, amount is still 0, so confirm is refused until the
            // record has loaded with something to pay.
            if(current == null || current.getOrderNo() == null || current.getOrderNo().equals("") || amount == 0){
                alertText("错误", "订单无效或无需支付，请刷新后重试");
            } else {
                startQrCode();
            }
        } else if (id == R.id.ll_parking_tenpay) {
            // Switching type updates both checkbox images so exactly one appears checked.
            codeType = "tenpay";
            toggleCheck(R.id.iv_parking_tenpay, true);
            toggleCheck(R.id.iv_parking_alipay, false);
        } else if (id == R.id.ll_parking_alipay) {
            codeType = "alipay";
            toggleCheck(R.id.iv_parking_tenpay, false);
            toggleCheck(R.id.iv_parking_alipay, true);
        }
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread because presenter callbacks may arrive on another thread; the
        // isShowing check keeps the dialog from being shown twice.
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("加载中...");
                loadingDialog.show();
            }
        });
    }

    /**
     * Same as showLoading but with a custom title, used while a payment is waiting for the
     * customer.
     */
    public void showLoading(String text) {
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText(text);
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

    private void alertText(final String title, final String msg) {
        runOnUiThread(() -> {
            alertDialog.setCancelable(false).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    public void tokenExpired() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so the login screen starts alone.
        runOnUiThread(() -> alertDialog
                .setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialogInterface, i) -> startActivity(new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))).show());

    }

    @Override
    public void onFailed(String title, String errMsg) {
        alertText(title, errMsg);
    }

    @Override
    public void showCurrentRecord(Order order) {
        // Example: realTimeCost 12.5 and paidAmount 10.0 give 2.5, shown as ￥2.50; amount is
        // worked out separately from the integer getters, and that integer is what payOrder sends.
        Float waitingPaidFloat = order.getRealTimeCost() - order.getPaidAmount();
        amount = order.getIntRealTimeCost() - order.getIntPaidAmount();
        current.setCost(waitingPaidFloat);
        current.setOrderNo(order.getOrderNo());
        DecimalFormat df = new DecimalFormat("0.00");
        plateNumber = order.getPlateNo();
        tv_parking_pay_lotName.setText(order.getLotName());
        tv_parking_pay_spotId.setText(order.getSpotId());
        tv_parking_pay_plateNo.setText(order.getPlateNo());
        tv_parking_pay_inTime.setText(order.getInTime());
        tv_parking_pay_outTime.setText(order.getOutTime());
        tv_parking_pay_realTimeCost.setText(String.format("￥%s", df.format(order.getRealTimeCost())));
        tv_parking_pay_paidAmount.setText(String.format("￥%s", df.format(order.getPaidAmount())));
        tv_parking_pay_waitingPaid.setText(String.format("￥%s", df.format(waitingPaidFloat)));
        tv_parking_pay_getOrder.setText(order.getPullTime());
        tv_parking_pay_carType.setText(order.getCarType());
        // A zero balance hides the payment section.
        if(amount == 0) {
            ll_is_amount_valid.setVisibility(View.GONE);
        } else {
            ll_is_amount_valid.setVisibility(View.VISIBLE);
        }
        // Any exit time other than null or the not-yet-exited marker marks the order as arrears.
        if(order.getOutTime() != null && !order.getOutTime().equals("尚未驶出")){
            this.isArrears = true;
        }
    }

    @Override
    public void handlePayResult(JSONObject response) {
        try {
            if(response == null) {
                alertText("错误", "无法获取支付结果");
            } else {
                // A true wait flag means the customer has not confirmed yet: keep payNo, show the
                // loading dialog and schedule a query, e.g. payNo P1 leads to queryPayStatus(P1,
                // ...) six seconds later.
                if(response.has("wait") && response.getBoolean("wait")) {
                    wait  = response.getBoolean("wait");
                    payNo = response.getString("payNo");
                    showLoading("用户支付中...");
                    queryPayResult();
                } else if(response.has("rescan") && response.getBoolean("rescan")) {
                    rescan = true;
                    alertText("警告", "二维码失效，请重新扫描用户的二维码");
                } else {
                    wait = false;
                    rescan = false;
                    if (ifOrderEnd) {
                        presenter.payOut(current.getOrderNo());
                    } else {
                        paidSuccess();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            alertText("错误", e.getMessage());
        }
    }

    @Override
    public void handleQueryResult(JSONObject response) {
        try {
            if(response == null) {
                alertText("错误", "无法获取支付结果");
            } else {
                if(response.has("wait") && response.getBoolean("wait")) {
                    wait  = response.getBoolean("wait");
                    payNo = response.getString("payNo");
                    showLoading("用户支付中...");
                    queryPayResult();
                } else if(response.has("rescan") && response.getBoolean("rescan")) {
                    rescan = true;
                    alertText("警告", "二维码失效，请重新扫描用户的二维码");
                } else {
                    wait = false;
                    rescan = false;
                    if (ifOrderEnd) {
                        presenter.payOut(current.getOrderNo());
                    } else {
                        paidSuccess();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            alertText("错误", e.getMessage());
        }
    }

    @Override
    public void placeOrder(String auth_code) {
        // codeType is read when this runs, so a type switched before scanning applies to both the
        // check and the request.
        mHandler.post(() -> {
                if(!checkAuthCodeValid(auth_code, ParkingPayActivity.this.codeType)) {
                    alertText("错误", "无效的支付码，请扫描合法的微信支付码");
                } else {
                    // Sends the integer amount and the device serial from BaseApp along with the
                    // scanned code and the rescan and arrears flags.
                    presenter.payOrder(current.getOrderNo(), amount, baseApp.getSN(), auth_code, rescan, plateNumber, ParkingPayActivity.this.codeType, ParkingPayActivity.this.isArrears);
                }
            }
        );
    }

    @Override
    public void paidSuccess() {
        // The caller receives result code 3 once the user confirms, then the screen closes.
        runOnUiThread(() -> alertDialog.setCancelable(false).setTitle("提示").setMessage("支付成功，点击确定返回").setPositiveButton("确定", ((dialogInterface, i) -> {
            setResult(3);
            finish();
        })).show());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling and drops late answers, so no dialog opens on this destroyed screen.
        if (mTimer != null) {
            mTimer.cancel();
        }
        presenter.detachView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Context getContext(){
        return this;
    }


    /**
     * Example: an 18-character code starting 13 passes for tenpay, a 20-character code starting 28
     * passes for alipay, and a 17-character code starting 13 fails tenpay on length though it
     * passes the shared 16 to 24 check.
     */
    public boolean checkAuthCodeValid(String auth_code, String type) {
        if(auth_code == null) return false;
        int length = auth_code.length();
        if(length < 16 || length > 24) {
            return false;
        }
        int prefix;
        try {
            // Only the first two characters must be digits; the rest of the code is not checked
            // here.
            prefix = Integer.parseInt(auth_code.substring(0, 2));
        } catch (NumberFormatException e) {
            // a non-numeric code is not a payment code
            return false;
        }
        if(type.equals("tenpay")) {
            return length == 18 && (prefix >= 10 && prefix <= 15);
        } else if(type.equals("alipay")) {
            return (prefix >= 25 && prefix <= 30);
        } else {
            return false;
        }
    }

    /**
     * Each call schedules one query six seconds ahead; repeated polling comes from
     * handleQueryResult calling back in.
     */
    private void queryPayResult() {
        if (wait) {
            // One Timer is reused for every query, so cancelling it in onDestroy stops them all.
            if (mTimer == null) {
                mTimer = new Timer();
            }
            // Copies are taken now so the query uses this wait answer's values even if the fields
            // change before it runs.
            String tPayNo = payNo;
            String tPlateNumber = plateNumber;
            String tCodeType = codeType;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the UI thread.
                    ParkingPayActivity.this.presenter.queryPayStatus(tPayNo, tPlateNumber, tCodeType);
                }}, 1000 * 6);
        }
    }
}
