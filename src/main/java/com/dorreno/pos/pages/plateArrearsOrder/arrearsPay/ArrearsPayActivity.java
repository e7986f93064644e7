/*
 * Collects payment for a plate's outstanding orders by scanning the customer's payment code, then
 * drives a presenter through the pay, poll and record steps. onCreate reads the order numbers, the
 * total in cents, and the plate number and colour from the launching intent. The pay button opens
 * the scanner, and its result reaches placeOrder, which validates the code for the selected
 * channel and asks the presenter to pay. The presenter answers through handlePayResult, which
 * either schedules a status query on a timer, flags a rescan, or sends the success record; query
 * answers loop back into that same method. The fields payNo, wait and rescan carry state between
 * these rounds.
 */
package com.dorreno.pos.pages.plateArrearsOrder.arrearsPay;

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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import google.zxing.activity.CaptureActivity;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrearsPayActivity extends AppCompatActivity implements View.OnClickListener, ArrearsPayContract.View {
    private BaseApp baseApp;
    private String[] orderNos;
    /**
     * Total in cents: initView divides it by 100 for display, and onClick refuses to pay when it
     * is 0.
     */
    private int amount;
    private String plateNumber;
    private int plateColor;
    private ArrearsPayPresenter presenter;
    private AlertDialog.Builder alertDialog;
    private LoadingDialog loadingDialog;
    private Timer mTimer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the server asks for a new scan and passed on every later payArrears call; cleared
     * only when a result arrives that is neither wait nor rescan.
     */
    private boolean rescan = false;
    private boolean wait = false;
    /**
     * Kept from the first wait response so the final success record uses that number even if a
     * later response carries a different one.
     */
    private String payNo;
    /**
     * Selected channel, either "tenpay" or "alipay"; it picks the validation rule in
     * checkAuthCodeValid and is sent with each payment and query.
     */
    private String codeType = "tenpay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrears_pay);

        Toolbar toolbar = findViewById(R.id.arrears_pay_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        presenter = new ArrearsPayPresenter();
        presenter.attachView(this);
        baseApp = (BaseApp) getApplication();
        // Missing int extras default to 0, and a missing array or string gives null, which onClick
        // checks before any payment starts.
        orderNos = getIntent().getStringArrayExtra("orderNos");
        amount = getIntent().getIntExtra("totalPrice",0);
        plateNumber = getIntent().getStringExtra("plateNumber");
        plateColor = getIntent().getIntExtra("plateColor",0);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }
        return true;
    }

    private void initView() {
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        TextView tvPlate = findViewById(R.id.tv_arrears_pay_plate);
        TextView tvNum = findViewById(R.id.tv_arrears_pay_num);
        TextView tvAmount = findViewById(R.id.tv_arrears_pay_amount);
        tvPlate.setText(plateNumber);
        DecimalFormat df = new DecimalFormat("0.00");
        // Example: an amount of 1250 cents is shown as ￥12.50.
        tvAmount.setText(String.format("￥%s",df.format((float) amount / 100)));
        tvNum.setText(String.format(Locale.CHINESE,"共 %d 笔",orderNos.length));
        //支付按钮
        Button btPay = findViewById(R.id.bt_arrears_pay);
        //微信支付通道按钮
        LinearLayout llTenpay = findViewById(R.id.ll_arrears_tenpay);
        //支付宝支付通道按钮
        LinearLayout llAlipay = findViewById(R.id.ll_arrears_alipay);

        llTenpay.setClickable(true);
        llAlipay.setClickable(true);

        llTenpay.setOnClickListener(this);
        llAlipay.setOnClickListener(this);
        btPay.setOnClickListener(this);

    }

    /**
     * 切换多通道选中图标
     * @param target 目标图标id
     * @param active 状态
     */
    private void toggleCheck(int target, Boolean active) {
        ImageView target_check = findViewById(target);
        target_check.setImageResource(active ? R.drawable.ic_checkbox_enabled: R.drawable.ic_checkbox_disabled);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permission request codes open the scanner when the permission is granted; only the
        // toast text differs when it is refused.
        if(requestCode==11003) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrCode();
            } else {
                Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
            }
        }else if(requestCode==11004){
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //用户同意使用write
                startQrCode();
            } else {
                //用户不同意，自行显示相关提示
                Toast.makeText(this,
                        "请至权限中心打开本应用的文件读写权限",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11002 matches the request code used in startQrCode; a cancelled scan does nothing.
        if(requestCode==11002 && resultCode==RESULT_OK) {
            String result_msg = data.getStringExtra("qr_scan_result");
            Log.e("扫描结果(ArrearsPay)=>：", String.valueOf(result_msg));  // 整体信息
            // A null or empty scan result is reported as unreadable rather than passed on to
            // validation.
            if (result_msg != null && !result_msg.equals("")) {
                placeOrder(result_msg);
            } else {
                alertText("警告", "无法识别当前付款码，请联系用户刷新支付码");
            }
        }
    }

    /**
     * 启动扫描程序
     */
    private void startQrCode() {
        try{
            Log.e("startQrCode","startQrCode: 走了非UBX的逻辑");
            Intent it = new Intent(this, CaptureActivity.class);
            startActivityForResult(it, 11002);
        }catch(Exception e){
            e.printStackTrace();
            alertText("错误","调起扫描头失败，请联系用户前往微信公众号进行订单支付");
        }
    }

    @Override
    public void onClick(View v) {

        int vId = v.getId();
        if (vId == R.id.bt_arrears_pay) {
            // All three intent values must be present, and the amount non-zero, before the scanner
            // opens.
            if (orderNos != null && plateNumber != null && amount != 0) {
                startQrCode();
            } else {
                alertText("错误", "未选择有效的支付订单，请刷新后重试");
            }
        } else if (vId == R.id.ll_arrears_tenpay) {
            codeType = "tenpay";
            toggleCheck(R.id.iv_arrears_tenpay, true);
            toggleCheck(R.id.iv_arrears_alipay, false);
        } else if (vId == R.id.ll_arrears_alipay) {
            codeType = "alipay";
            toggleCheck(R.id.iv_arrears_tenpay, false);
            toggleCheck(R.id.iv_arrears_alipay, true);
        }
    }

    @Override
    public void showLoading() {
        runOnUiThread(()->{
            // The isShowing check means a dialog that is already open keeps its current title; the
            // overload that takes a message behaves the same way.
            if (loadingDialog!=null && !loadingDialog.isShowing()){
                loadingDialog.setTitleText("加载中...");
                loadingDialog.show();
            }
        });
    }

    public void showLoading(String msg) {
        runOnUiThread(()->{
            if (loadingDialog!=null && !loadingDialog.isShowing()){
                loadingDialog.setTitleText(msg);
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(()->{
            if (loadingDialog!=null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void tokenExpired() {
        runOnUiThread(()->{
           // NEW_TASK combined with CLEAR_TASK drops the whole back stack, so the login screen
           // starts alone.
           alertDialog.setCancelable(false)
                   .setTitle("警告")
                   .setMessage("登录已过期，请重新登录")
                   .setPositiveButton("确定",(dialog, which) -> startActivity(new Intent(getContext(), LoginActivity.class)
                           .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK))).show();
        });
    }

    @Override
    public void onFailed(String title, String errMsg) {
        alertText(title,errMsg);
    }

    @Override
    public void handlePayResult(JSONObject data) {
        try {
            if (data == null) {
                alertText("错误", "无法获取支付结果");
                return;
            }
            // A wait answer means the customer has not confirmed yet: store payNo, show the
            // waiting dialog and schedule one query. Its result returns here through
            // handleQueryResult, so a query runs every six seconds until a response comes back
            // without wait.
            if (data.has("wait") && data.getBoolean("wait")) {

                this.wait = data.getBoolean("wait");
                this.payNo = data.getString("payNo");
                showLoading("用户支付中...");
                queryPayResult();
                return;
            }
            // A rescan answer leaves payNo untouched and makes the next placeOrder send
            // rescan=true.
            if (data.has("rescan") && data.getBoolean("rescan")) {
                this.rescan = true;
                alertText("警告", "二维码失效，请重新扫描用户的二维码");
                return;
            }
            this.wait = false;
            this.rescan = false;
            // getString throws if payNo is absent, and the catch below turns that into an error
            // dialog.
            String newPayNo = data.getString("payNo");
            // A payNo stored from an earlier wait response takes precedence over the one in this
            // final response.
            if (this.payNo == null || this.payNo.isEmpty()) {

                this.payNo = newPayNo;
            }
            if (payNo == null || payNo.isEmpty()) {
                alertText("错误", "无法获取支付订单号，追缴记录上传失败，请联系后台进行处理");
                return;
            }
            // Reached only on a response that is neither wait nor rescan, which is treated as a
            // completed payment.
            presenter.successRecovery(payNo, plateNumber, plateColor);
        } catch (Exception e) {
            e.printStackTrace();
            alertText("错误", e.getMessage());
        }
    }
    /**
     * Accepts codes of 16 to 24 characters whose first two characters are digits. tenpay also
     * needs exactly 18 characters with a prefix from 10 to 15, and alipay a prefix from 25 to 30.
     * Example: an 18-character code starting with 13 passes for tenpay but fails for alipay. Any
     * other codeType returns false.
     */
    public boolean checkAuthCodeValid(String auth_code, String codeType) {
        if (auth_code == null) {
            return false;
        }
        boolean valid = false;
        int len = auth_code.length();

        // 判断是否符合二维码支付符合的范围
        if (len >= 16 && len <= 24) {
            int header;
            try {
                header = Integer.parseInt(auth_code.substring(0, 2));
            } catch (NumberFormatException e) {
                // 前两位不是数字，不是合法的付款码
                return false;
            }
            if (codeType.equals("tenpay")) {
                if (len == 18) {
                    if (header >= 10 && header <= 15) {
                        valid = true;
                    }
                }
            } else if (codeType.equals("alipay")) {
                if (header >= 25 && header <= 30) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    public void placeOrder(String auth_code) {
        // Validation and the presenter call run on the main thread through mHandler.
        mHandler.post(() -> {
            if (!checkAuthCodeValid(auth_code, this.codeType)) {
                alertText("错误", "无效的支付码，请扫描合法的微信支付码");
                return;
            }
            JSONArray orderIds;
            try {
                 // Wraps the order-number array as a JSONArray for the request.
                 orderIds = new JSONArray(orderNos);
            } catch (JSONException e) {
                e.printStackTrace();
                alertText("错误","数组转换失败");
                return;
            }
            // The scanned code travels in the presenter's payNo parameter, and baseApp supplies
            // the device SN.
            presenter.payArrears(orderIds, amount, plateNumber, baseApp.getSN(), auth_code, rescan, this.codeType);
        });
    }

    @Override
    public void paidSuccess() {
        runOnUiThread(()->{
            alertDialog.setCancelable(false)
                    .setTitle("提示")
                    .setMessage("支付成功，点击确定返回")
                    .setPositiveButton("确定",(dialog, which) -> {
                        // Result code 3 tells the launching screen that the payment finished.
                        setResult(3);
                        this.finish();
                    }).show();
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void handleQueryResult(JSONObject data) {
        // Reusing handlePayResult means a query answer of wait schedules the next query, and a
        // final answer triggers the success record.
        handlePayResult(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending status query must not run for a closed screen, nor reach it later.
        if (mTimer != null) {
            // mTimer is created only once a wait response arrives, hence the null check.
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

    /**
     * 弹出式Dialog，可自定义标题，内容
     * @param title 标题
     * @param msg 消息内容
     */
    private void alertText(final String title, final String msg) {
        runOnUiThread(()->{
          // The one shared Builder is reused, and each show builds a new dialog from the latest
          // title, message and button. setCancelable(false) keeps the back key from closing it.
          alertDialog.setCancelable(false)
                  .setTitle(title)
                  .setMessage(msg)
                  .setPositiveButton("确定",null)
                  .show();
        });
    }

    /**
     * Does nothing unless wait is set. The Timer is created once and reused, and each call
     * schedules a single query six seconds later on the timer's background thread.
     */
    private void queryPayResult() {
        if (this.wait) {
            if (this.mTimer == null) {
                this.mTimer = new Timer();
            }
            // The values are captured now, so switching channel during the delay does not change
            // this query.
            final String tPayNo = payNo;
            final String tPlateNumber = plateNumber;
            final String tCodeType = codeType;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ArrearsPayActivity.this.presenter.queryPayStatus(tPayNo,tPlateNumber, tCodeType);
                }
            }, 1000L * 6);
        }
    }
}
