/*
 * Screen that lists the arrears orders for one plate and collects payment for a selected subset.
 * It reads the plate number, plate color and returnHome flag from the launching intent, then asks
 * the presenter for orders. The presenter reports back through showOrders, onFailed, tokenExpired
 * and recoveredSuccess, and showOrders builds a fresh adapter for each result. There are two
 * payment paths: the sum button sends the selected order numbers and total to ArrearsPayActivity,
 * and the cash button opens a full-screen popup whose confirm sends the total in cents to
 * presenter.arrearsRecovered. Result code 2 from a launched activity brings a new plate, and
 * result code 3 reloads the current one.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.plateArrearsInput.PlateArrearsInputActivity;
import com.dorreno.pos.pages.plateArrearsOrder.arrearsPay.ArrearsPayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;

/**
 * 欠费订单界面
 *
 */
public class PlateArrearsOrderActivity extends AppCompatActivity implements PlateArrearsOrderContract.ActivityView, View.OnClickListener {

    /**
     * Attached to this view in onCreate and detached in onDestroy.
     */
    private PlateArrearsOrderPresenter presenter;
    private AlertDialog.Builder alertDialog;
    private LinearLayout ll_plate_arrears_orders_null;
    private TextView tv_plate_number;
    private TextView tv_total_price;
    /**
     * Plate being queried; getStringExtra may leave it null, and the null-or-empty checks send
     * that case to the empty-state view instead of a query.
     */
    private String plateNumber = "";
    /**
     * Defaults to 0 when the extra is absent; forwarded unchanged to the pay screen and the
     * recovery request.
     */
    private int plateColor = 0;

    CheckBox cb_arrears_select_all;

    private PopupWindow popWindow;

    private LoadingDialog loadingDialog;

    /**
     * When true, the plate text opens the plate input screen and the home menu item finishes; when
     * false, the search button is hidden.
     */
    private boolean returnHome = false;

    /**
     * Null until a non-empty result arrives and again after an empty one; the sum and cash buttons
     * do nothing while it is null.
     */
    private PlateArrearsRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_arrears_order);
        presenter = new PlateArrearsOrderPresenter();
        presenter.attachView(this);
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        plateNumber = getIntent().getStringExtra("plateNumber");
        plateColor = getIntent().getIntExtra("plateColor", 0);
        // Defaults to true when the caller does not supply the flag.
        returnHome = getIntent().getBooleanExtra("returnHome", true);
        initView();
        if (plateNumber != null && !plateNumber.equals("")) {
            tv_plate_number.setText(plateNumber);
            presenter.getArrearsOrders(plateNumber);
        } else {
            ll_plate_arrears_orders_null.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the plate input screen (request 1) and the pay screen (request 2) return here, and
        // the branch is chosen by resultCode alone. Code 2 must carry data holding the new plate;
        // any code other than 2 or 3 is ignored.
        if (resultCode == 2) {
            plateNumber = data.getStringExtra("plateNumber");
            plateColor = data.getIntExtra("plateColor", 0);
            if (plateNumber != null && !plateNumber.equals("")) {
                tv_plate_number.setText(plateNumber);
                presenter.getArrearsOrders(plateNumber);
            } else {
                ll_plate_arrears_orders_null.setVisibility(View.VISIBLE);
            }
        } else if (resultCode == 3) {
            presenter.getArrearsOrders(plateNumber);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_search) {
            if (plateNumber != null && !plateNumber.equals("")) {
                presenter.getArrearsOrders(plateNumber);
            } else {
                ll_plate_arrears_orders_null.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.tv_plate_number) {
            Intent intent = new Intent(PlateArrearsOrderActivity.this, PlateArrearsInputActivity.class);
            startActivityForResult(intent, 1);
        } else if (id == R.id.bt_sum) {
            if (adapter != null) {
                int totalPrice = adapter.getIntTotalPrice();
                // The selection set is copied into a String[] because that is the array type the
                // Intent extra takes; the pay screen's result comes back to onActivityResult.
                String[] orderNos = adapter.getOrderNos().toArray(new String[0]);
                System.out.println("打印数组："+Arrays.toString(orderNos));
                Intent intent = new Intent(PlateArrearsOrderActivity.this, ArrearsPayActivity.class);
                intent.putExtra("orderNos", orderNos);
                intent.putExtra("totalPrice",totalPrice);
                intent.putExtra("plateNumber",plateNumber);
                intent.putExtra("plateColor",plateColor);
                startActivityForResult(intent,2);
            }
        } else if (id == R.id.bt_cash_recover) {
            if (adapter != null) {
                showPayPopupWindow();
            }
        }
    }


    @Override
    public void showLoading() {
        // Wrapped in runOnUiThread because the presenter may call from a background thread; the
        // isShowing check keeps a second call from showing the dialog twice.
        runOnUiThread(() -> {
            if (null != loadingDialog && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("加载中");
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void initView() {

        ll_plate_arrears_orders_null = findViewById(R.id.ll_plate_arrears_orders_null);
        tv_plate_number = findViewById(R.id.tv_plate_number);
        tv_total_price = findViewById(R.id.tv_total_price);
        Button bt_search = findViewById(R.id.bt_search);
        Button bt_sum = findViewById(R.id.bt_sum);

        cb_arrears_select_all = findViewById(R.id.cb_arrears_select_all);

        bt_search.setOnClickListener(this);
        bt_sum.setOnClickListener(this);
        findViewById(R.id.bt_cash_recover).setOnClickListener(this);
        // With no adapter a check is undone; the resulting change to false fires this listener
        // once more, and it stops there because setting an unchecked box to false fires no further
        // change.
        cb_arrears_select_all.setOnCheckedChangeListener((compoundButton, b) -> {
            if (adapter != null) {
                adapter.selectAll(b);
            } else {
                cb_arrears_select_all.setChecked(false);
            }
        });

        // The plate text is made clickable only in returnHome mode.
        if (!returnHome) {
            bt_search.setVisibility(View.GONE);
        } else {
            tv_plate_number.setClickable(true);
            tv_plate_number.setOnClickListener(this);
        }
    }

    @Override
    public void onFailed(String title, String msg) {
        alertText(title, msg);
    }

    @Override
    public void showOrders(ArrayList<Order> orders) {
        // Each load resets the shown total. Unchecking select-all, if it was checked, also runs
        // selectAll(false) on the previous adapter before that adapter is replaced.
        tv_total_price.setText("￥0.00");
        cb_arrears_select_all.setChecked(false);
        if (orders.isEmpty()) {
            ll_plate_arrears_orders_null.setVisibility(View.VISIBLE);
            // An empty result drops the adapter and detaches the list so old rows vanish.
            adapter = null;
            ((RecyclerView) findViewById(R.id.rv_plate_arrears_orders)).setAdapter(null);
        } else {
            ll_plate_arrears_orders_null.setVisibility(View.GONE);
            adapter = new PlateArrearsRecyclerViewAdapter(PlateArrearsOrderActivity.this, orders);
            RecyclerView recyclerView = findViewById(R.id.rv_plate_arrears_orders);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // Must follow adapter creation and come before any selection, since the adapter writes
            // the total into this view.
            adapter.setTpView(tv_total_price);

        }
    }

    @Override
    public void showPayPopupWindow() {
        // The popup is sized to the full display, and the activity window is dimmed to alpha 0.1
        // until the dismiss listener restores it to 1.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_window_pay_qr_code, null, false);
        View windowView = LayoutInflater.from(this).inflate(R.layout.activity_plate_arrears_order, null, false);
        this.popWindow = new PopupWindow(popupView, screenWidth, screenHeight, true);
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWindow.setOutsideTouchable(false);//外部不可点击
        popWindow.setTouchable(true);//popupWindow可点击
        bgAlpha(0.1f);
        popWindow.showAtLocation(windowView, Gravity.CENTER, 0, 0);
        popWindow.setOnDismissListener(() -> bgAlpha(1f));
        LinearLayout ll_payment_cash = popupView.findViewById(R.id.ll_payment_cash);
        LinearLayout ll_payment_qr = popupView.findViewById(R.id.ll_payment_qr);
        // The shared popup layout is switched to its cash panel, with the QR panel hidden.
        ll_payment_cash.setVisibility(View.VISIBLE);
        ll_payment_qr.setVisibility(View.GONE);
        TextView tv_settle_account_cashPay_cost = popupView.findViewById(R.id.tv_settle_account_cashPay_cost);
        Float sum = adapter.getTotalPrice();
        DecimalFormat df = new DecimalFormat("0.00");
        tv_settle_account_cashPay_cost.setText(String.format("￥%s", df.format(sum)));
        Button bt_confirm_paid = popupView.findViewById(R.id.bt_confirm_paid);
        Button bt_cancel_pay = popupView.findViewById(R.id.bt_cancel_pay);
        bt_cancel_pay.setOnClickListener(v -> popWindow.dismiss());
        bt_confirm_paid.setOnClickListener(v -> confirmPaid());
    }

    @Override
    public void confirmPaid() {
        // The total is turned into integer cents by rounding, e.g. 15.5 becomes 1550, and float
        // drift such as 15.4999995 × 100 still rounds to 1550.
        float totalPrice = adapter.getTotalPrice();
        Set<String> orderNos = adapter.getOrderNos();
        JSONArray orderNoArray = new JSONArray(orderNos);
        int totalPrice_int = Math.round(totalPrice * 100);
        presenter.arrearsRecovered(orderNoArray, totalPrice_int, plateNumber, plateColor);
    }

    @Override
    public void tokenExpired() {
        // Non-cancelable; the login screen starts with the task cleared so this screen cannot be
        // returned to.
        alertDialog.setCancelable(false).setTitle("警告").setMessage("登录已过期，请重新登录").setPositiveButton("确定", (dialogInterface, i) -> {
            startActivity(new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }).show();
    }

    @Override
    public void recoveredSuccess() {
        // After recovery the popup closes, the total shows 0.00, select-all is cleared and the
        // orders are loaded again for the same plate.
        popWindow.dismiss();
        DecimalFormat df = new DecimalFormat("0.00");
        tv_total_price.setText(String.format("￥%s", df.format(0)));
        cb_arrears_select_all.setChecked(false);
        presenter.getArrearsOrders(plateNumber);

    }

    private void alertText(final String title, final String message) {
        alertDialog.setCancelable(false).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Changes the alpha of this activity's own window, used to dim it behind the popup.
     */
    private void bgAlpha(float f) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = f;
        getWindow().setAttributes(lp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item only closes the screen in returnHome mode; otherwise it falls through to
        // the default handling.
        if (returnHome && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
