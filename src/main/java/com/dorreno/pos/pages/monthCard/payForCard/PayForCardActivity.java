/*
 * Sells or renews a member card by scanning the payer's wallet code. The cashier types a plate,
 * picks one of the offered periods and a wallet, then presses pay, which opens the scanner. The
 * scanned code is checked locally and sent through PayForCardPresenter.payCard, whose answer
 * arrives in handlePayResult. A pending answer keeps payNo and polls queryPayStatus through a
 * Timer until a final answer comes. A rescan answer sets a flag that the next payCard call
 * carries, and success closes the screen with a toast.
 */
package com.dorreno.pos.pages.monthCard.payForCard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import org.json.JSONObject;

/**
 * Buys or renews a member card by scanning the payer's code. The card comes from the extras that
 * MonthCardRecyclerViewAdapter passes (prices in cents, -1 for an option not offered). The period
 * sent as cardType is "month", "season" or "year", or "other" for the single price of a count or
 * time card.
 */
public class PayForCardActivity extends AppCompatActivity implements View.OnClickListener, PayForCardContract.View {
    /**
     * Supplies the device serial number (getSN) sent with each payment.
     */
    private BaseApp baseApp;
    private PayForCardPresenter presenter;
    /**
     * One builder is shared by every alert; each show() builds a new dialog from the title,
     * message and button last set on it.
     */
    private AlertDialog.Builder alertDialog;
    private LoadingDialog loadingDialog;
    /**
     * Created on the first pending answer and reused for every later poll; cancelled in onDestroy.
     */
    private Timer mTimer;
    /**
     * Main-thread handler used by placeOrder to run the code check and the payment request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String cardNo;
    /**
     * Read once in onCreate and used both for the option labels and for the amount shown when an
     * option is checked.
     */
    private int monthPrice, seasonPrice, yearPrice, otherPrice;
    private EditText et_pay_card_plate;
    private TextView tv_pay_card_amount;

    /**
     * The chosen period; "" until one is chosen.
     */
    private String period = "";
    /**
     * Filled only when pay is pressed, trimmed and upper-cased; each poll reuses the value from
     * that press.
     */
    private String plateNumber = "";
    /**
     * Set when the server asks for a new code and sent with the next payCard; only a final success
     * clears it.
     */
    private boolean rescan = false;
    /**
     * True while a payment is pending; queryPayResult schedules a poll only while it is set.
     */
    private boolean wait = false;
    /**
     * Payment number from the pending answer; the poll uses it to ask for the status.
     */
    private String payNo;
    /**
     * Decides which rule checkAuthCodeValid applies. It starts as "tenpay" to match the check
     * marks that initView sets.
     */
    private String codeType = "tenpay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_for_card);

        Toolbar toolbar = findViewById(R.id.pay_for_card_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The presenter is attached before initView, so no click can reach a detached presenter.
        presenter = new PayForCardPresenter();
        presenter.attachView(this);
        baseApp = (BaseApp) getApplication();

        Intent intent = getIntent();
        cardNo = intent.getStringExtra("cardNo");
        // A missing extra reads as -1 and is treated the same as an option that is not offered.
        monthPrice = intent.getIntExtra("monthPrice", -1);
        seasonPrice = intent.getIntExtra("seasonPrice", -1);
        yearPrice = intent.getIntExtra("yearPrice", -1);
        otherPrice = intent.getIntExtra("otherPrice", -1);
        initView(intent);
    }

    private void initView(Intent intent) {
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);

        TextView tvName = findViewById(R.id.tv_pay_card_name);
        TextView tvType = findViewById(R.id.tv_pay_card_type);
        TextView tvLots = findViewById(R.id.tv_pay_card_lots);
        TextView tvVehicle = findViewById(R.id.tv_pay_card_vehicleType);
        TextView tvBiz = findViewById(R.id.tv_pay_card_bizInfo);
        tvName.setText(intent.getStringExtra("cardName"));
        tvType.setText(String.format("卡类型：%s", nonNull(intent.getStringExtra("cardType"))));
        tvLots.setText(String.format("适用路段：%s", nonNull(intent.getStringExtra("parkingLots"))));
        tvVehicle.setText(String.format("适用车型：%s", nonNull(intent.getStringExtra("vehicleType"))));
        tvBiz.setText(intent.getStringExtra("bizInfo"));

        et_pay_card_plate = findViewById(R.id.et_pay_card_plate);
        tv_pay_card_amount = findViewById(R.id.tv_pay_card_amount);

        // Turns cents into an amount with two decimals, for example 2500 / 100.0 = 25.0, shown as
        // 25.00.
        DecimalFormat df = new DecimalFormat("0.00");
        RadioButton rbMonth = findViewById(R.id.rb_pay_card_month);
        RadioButton rbSeason = findViewById(R.id.rb_pay_card_season);
        RadioButton rbYear = findViewById(R.id.rb_pay_card_year);
        RadioButton rbOther = findViewById(R.id.rb_pay_card_other);
        showOption(rbMonth, monthPrice, "月卡(30天)：￥" + df.format(monthPrice / 100.0));
        showOption(rbSeason, seasonPrice, "季卡(90天)：￥" + df.format(seasonPrice / 100.0));
        showOption(rbYear, yearPrice, "年卡(365天)：￥" + df.format(yearPrice / 100.0));
        showOption(rbOther, otherPrice, "购买：￥" + df.format(otherPrice / 100.0));

        RadioGroup rgPeriod = findViewById(R.id.rg_pay_card_period);
        // Registered before the default check below, so that check also sets period and the
        // amount. If no option is offered, period stays empty and pay is refused.
        rgPeriod.setOnCheckedChangeListener((group, checkedId) -> {
            int price = -1;
            if (checkedId == R.id.rb_pay_card_month) {
                period = "month";
                price = monthPrice;
            } else if (checkedId == R.id.rb_pay_card_season) {
                period = "season";
                price = seasonPrice;
            } else if (checkedId == R.id.rb_pay_card_year) {
                period = "year";
                price = yearPrice;
            } else if (checkedId == R.id.rb_pay_card_other) {
                period = "other";
                price = otherPrice;
            }
            // The price stays -1 for an unknown id, so the amount already shown is kept.
            if (price >= 0) {
                tv_pay_card_amount.setText(String.format("￥%s", df.format(price / 100.0)));
            }
        });
        // The first offered option is chosen at start.
        if (monthPrice != -1) {
            rbMonth.setChecked(true);
        } else if (seasonPrice != -1) {
            rbSeason.setChecked(true);
        } else if (yearPrice != -1) {
            rbYear.setChecked(true);
        } else if (otherPrice != -1) {
            rbOther.setChecked(true);
        }

        LinearLayout llTenpay = findViewById(R.id.ll_pay_card_tenpay);
        LinearLayout llAlipay = findViewById(R.id.ll_pay_card_alipay);
        // Both wallet rows and the pay button use this activity as listener; onClick tells them
        // apart by view id.
        llTenpay.setClickable(true);
        llAlipay.setClickable(true);
        llTenpay.setOnClickListener(this);
        llAlipay.setOnClickListener(this);
        toggleCheck(R.id.iv_pay_card_tenpay, true);
        toggleCheck(R.id.iv_pay_card_alipay, false);

        Button btPay = findViewById(R.id.bt_pay_card);
        btPay.setOnClickListener(this);
    }

    /**
     * String.format would print "null" for an absent extra; this shows an empty value instead.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Only exactly -1 hides the option; the label is built by the caller even for a hidden one.
     */
    private void showOption(RadioButton rb, int price, String text) {
        if (price != -1) {
            rb.setText(text);
            rb.setVisibility(View.VISIBLE);
        } else {
            rb.setVisibility(View.GONE);
        }
    }

    private void toggleCheck(int target, boolean active) {
        ImageView target_check = findViewById(target);
        target_check.setImageResource(active ? R.drawable.ic_checkbox_enabled : R.drawable.ic_checkbox_disabled);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item is consumed; only the up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.bt_pay_card) {
            // Locale.ROOT keeps upper-casing the same on any device language; for example " ab123
            // " becomes "AB123".
            plateNumber = et_pay_card_plate.getText().toString().trim().toUpperCase(Locale.ROOT);
            if (plateNumber.isEmpty()) {
                alertText("提示", "请输入车牌号码");
            } else if (cardNo == null || period.isEmpty()) {
                alertText("提示", "请选择购买时长");
            } else {
                startQrCode();
            }
        } else if (vId == R.id.ll_pay_card_tenpay) {
            codeType = "tenpay";
            toggleCheck(R.id.iv_pay_card_tenpay, true);
            toggleCheck(R.id.iv_pay_card_alipay, false);
        } else if (vId == R.id.ll_pay_card_alipay) {
            codeType = "alipay";
            toggleCheck(R.id.iv_pay_card_tenpay, false);
            toggleCheck(R.id.iv_pay_card_alipay, true);
        }
    }

    private void startQrCode() {
        try {
            // Request code 11002 is the one onActivityResult matches.
            startActivityForResult(new Intent(this, CaptureActivity.class), 11002);
        } catch (Exception e) {
            e.printStackTrace();
            alertText("错误", "调起扫描头失败");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or any other request code is ignored without a message.
        if (requestCode == 11002 && resultCode == RESULT_OK && data != null) {
            String result_msg = data.getStringExtra("qr_scan_result");
            Log.e("扫描结果(PayForCard)=>：", String.valueOf(result_msg));
            if (result_msg != null && !result_msg.equals("")) {
                placeOrder(result_msg);
            } else {
                alertText("警告", "无法识别当前付款码，请联系用户刷新支付码");
            }
        }
    }

    /**
     * Same rule as ArrearsPayActivity: 16–24 characters whose first two are digits; tenpay needs
     * exactly 18 with a prefix of 10–15, alipay a prefix of 25–30.
     */
    public boolean checkAuthCodeValid(String auth_code, String codeType) {
        // Returns false for null input.
        if (auth_code == null) {
            return false;
        }
        boolean valid = false;
        int len = auth_code.length();
        // Example: tenpay code "134567890123456789" has 18 characters and starts with 13, so it is
        // valid. The same code under alipay fails because 13 is outside 25–30.
        if (len >= 16 && len <= 24) {
            int header;
            try {
                // A non-digit start such as "ab" throws, and the code is rejected.
                header = Integer.parseInt(auth_code.substring(0, 2));
            } catch (NumberFormatException e) {
                return false;
            }
            // A codeType other than the two wallets leaves valid false.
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

    private void placeOrder(String auth_code) {
        // The check and the request run in a later main-thread message, after onActivityResult has
        // returned.
        mHandler.post(() -> {
            if (!checkAuthCodeValid(auth_code, codeType)) {
                alertText("错误", "无效的支付码，请扫描合法的微信支付码");
                return;
            }
            // Sends card, period, plate, device serial and code, plus whether this is a rescan
            // after an expired code.
            presenter.payCard(cardNo, period, plateNumber, baseApp.getSN(), auth_code, codeType, rescan);
        });
    }

    @Override
    public void handlePayResult(JSONObject data) {
        try {
            // A null answer counts as an unknown result.
            if (data == null) {
                alertText("错误", "无法获取支付结果");
                return;
            }
            // Checked before rescan, so an answer with both flags counts as pending. A missing
            // payNo throws and ends in the catch alert.
            if (data.has("wait") && data.getBoolean("wait")) {
                wait = true;
                payNo = data.getString("payNo");
                // showLoading does nothing if the dialog is already up, so repeated pending
                // answers keep one dialog.
                showLoading("用户支付中...");
                queryPayResult();
                return;
            }
            // The plate and period stay as entered; pressing pay again opens a new scan.
            if (data.has("rescan") && data.getBoolean("rescan")) {
                dismissLoading();
                rescan = true;
                alertText("警告", "二维码失效，请重新扫描用户的二维码");
                return;
            }
            // Any answer without a true wait or rescan flag is taken as a success.
            wait = false;
            rescan = false;
            dismissLoading();
            Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            alertText("错误", e.getMessage());
        }
    }

    /**
     * Same outcomes as handlePayResult; a "wait" answer schedules the next query, so polling goes
     * on every 6 seconds.
     */
    @Override
    public void handleQueryResult(JSONObject data) {
        handlePayResult(data);
    }

    /**
     * Each call schedules one task 6 s later; the next poll is scheduled only when that poll's
     * answer is again pending.
     */
    private void queryPayResult() {
        if (wait) {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            // Copied into finals when scheduled, so the poll uses the values of that moment.
            final String tPayNo = payNo;
            final String tPlateNumber = plateNumber;
            final String tCodeType = codeType;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the main thread.
                    presenter.queryPayStatus(tPayNo, tPlateNumber, tCodeType);
                }
            }, 1000L * 6);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops any poll still waiting, so none runs after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        presenter.detachView();
        dismissLoading();
    }

    @Override
    public void showLoading() {
        showLoading("加载中...");
    }

    private void showLoading(String msg) {
        // runOnUiThread lets the presenter and the timer path call this from any thread.
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText(msg);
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
        // NEW_TASK with CLEAR_TASK empties the back stack, leaving the login screen as the only
        // one.
        runOnUiThread(() -> alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                .show());
    }

    @Override
    public void onFailed(String title, String errMsg) {
        alertText(title, errMsg);
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void alertText(final String title, final String msg) {
        // Not cancelable, so the user must press the button to close it.
        runOnUiThread(() -> alertDialog.setCancelable(false)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show());
    }
}
