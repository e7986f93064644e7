/*
 * Shows the orders of one parking spot so that any of their tickets can be printed again. The
 * spot's display id arrives as an intent extra. getOrdersOfSpot first fetches the spot detail with
 * that id, then hands the detail's getId() to ParkingOrderPresenter.getOrders. The activity
 * attaches itself as the presenter's view and implements showOrders, onFailed, tokenExpired and
 * the loading pair. One LoadingDialog and one shared AlertDialog.Builder serve the screen.
 * presenter.isViewAttached() keeps a late answer from touching the screen after onDestroy has
 * detached the view.
 */
package com.dorreno.pos.pages.ticketReprint.OrderList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.parkingOrder.ParkingOrderContract;
import com.dorreno.pos.pages.parkingOrder.ParkingOrderPresenter;
import com.dorreno.pos.pages.printTicket.PrintTicketActivity;
import com.dorreno.pos.pages.spaceDetail.SpaceDetailModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Ticket reprint, second screen: the orders of the spot given by the "spotId" extra, its display id. /orders
 * takes the spot's _id, so it is read first from the spot detail, as the spot detail screen does
 * when a notification opens it. Each row's button prints that order's ticket again.
 */
public class TicketReprintOrdersActivity extends AppCompatActivity implements ParkingOrderContract.View {

    /**
     * Bound to the main looper so the spot-detail callbacks can post their dialog and view work
     * back onto the UI thread, whichever thread they arrive on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The display id read from the intent; it is used both in the title and as the spotId
     * parameter of the detail request.
     */
    private String spotId;
    private ParkingOrderPresenter presenter;
    private LoadingDialog loadingDialog;
    /**
     * A single builder reused by onFailed and tokenExpired, so each call sets its own title,
     * message and button before show().
     */
    private AlertDialog.Builder alertDialog;
    private LinearLayout ll_ticket_reprint_orders_null;
    private RecyclerView rv_ticket_reprint_orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_reprint_orders);

        Toolbar toolbar = findViewById(R.id.ticket_reprint_orders_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // getStringExtra yields null when the extra is missing; the title then reads null, and the
        // detail request carries a null spotId.
        spotId = getIntent().getStringExtra("spotId");
        TextView tv_ticket_reprint_orders_spot = findViewById(R.id.tv_ticket_reprint_orders_spot);
        tv_ticket_reprint_orders_spot.setText(String.format("订单记录-%s", spotId));
        ll_ticket_reprint_orders_null = findViewById(R.id.ll_ticket_reprint_orders_null);
        rv_ticket_reprint_orders = findViewById(R.id.rv_ticket_reprint_orders);
        rv_ticket_reprint_orders.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        // The presenter must be attached before getOrdersOfSpot runs, because both detail
        // callbacks check isViewAttached() before going further.
        presenter = new ParkingOrderPresenter();
        presenter.attachView(this);
        getOrdersOfSpot();
    }

    /**
     * Looks the spot up by its display id, with the id parameter left empty, using the saved login
     * cookie and the current lot id; a missing preference is sent as an empty value rather than
     * left out.
     */
    private void getOrdersOfSpot() {
        showLoading();
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", getSharedPreferences("user", MODE_PRIVATE).getString("cookie", ""));
        params.put("lotId", getSharedPreferences("lot", MODE_PRIVATE).getString("lotId", ""));
        params.put("id", "");
        params.put("spotId", spotId);
        new SpaceDetailModel().getSpotDetail(headers, params, new BaseCallBack<ParkingSpot>() {
            @Override
            public void onSuccess(ParkingSpot spot) {
                // The spot step's loading dialog closes first; if onDestroy detached the view in
                // the meantime, getOrders is never called.
                mainHandler.post(() -> {
                    dismissLoading();
                    if (presenter.isViewAttached()) {
                        presenter.getOrders(spot.getId());
                    }
                });
            }

            @Override
            public void onFailed(String error, int type) {
                mainHandler.post(() -> {
                    dismissLoading();
                    if (!presenter.isViewAttached()) {
                        return;
                    }
                    // Type 401 leads to the re-login dialog; every other failure shows the error
                    // text under the spot-detail title.
                    if (type == 401) {
                        tokenExpired();
                    } else {
                        // Qualified with the class name because inside the anonymous BaseCallBack
                        // a bare onFailed would resolve to the callback's own two-argument method,
                        // which shadows the activity's by name.
                        TicketReprintOrdersActivity.this.onFailed("获取车位详情失败：", error);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching makes isViewAttached() false, so callbacks arriving after destruction return
        // early; the loading dialog is also closed so it does not outlive the window.
        presenter.detachView();
        dismissLoading();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the toolbar's up arrow finishes the screen, but true is returned for every item, so
        // no item reaches the superclass handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onFailed(String title, String errMsg) {
        // Not cancelable, so the message stays until the button is pressed; the null listener only
        // closes the dialog.
        alertDialog.setCancelable(false).setTitle(title).setMessage(errMsg).setPositiveButton("确定", null).show();
    }

    @Override
    public void showOrders(ArrayList<Order> orders) {
        // An empty list shows the placeholder and hides the list; a non-empty one gets a fresh
        // adapter on each call instead of updating the old one.
        if (orders.isEmpty()) {
            ll_ticket_reprint_orders_null.setVisibility(View.VISIBLE);
            rv_ticket_reprint_orders.setVisibility(View.GONE);
        } else {
            ll_ticket_reprint_orders_null.setVisibility(View.GONE);
            rv_ticket_reprint_orders.setVisibility(View.VISIBLE);
            rv_ticket_reprint_orders.setAdapter(new OrderAdapter(orders));
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("订单记录加载中");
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
        // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK clears the current task, so back
        // from the login screen cannot return here.
        alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                .show();
    }

    /**
     * Order rows in the parking-order row layout; the row button opens PrintTicketActivity.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.Holder> {
        private final ArrayList<Order> list;

        OrderAdapter(ArrayList<Order> list) {
            this.list = list;
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView tv_plate, tv_inTime, tv_outTime, tv_status, tv_payable, tv_actual;
            Button bt_print;

            Holder(View itemView) {
                super(itemView);
                tv_plate = itemView.findViewById(R.id.tv_parking_order_plate);
                tv_inTime = itemView.findViewById(R.id.tv_parking_order_inTime);
                tv_outTime = itemView.findViewById(R.id.tv_parking_order_outTime);
                tv_status = itemView.findViewById(R.id.tv_parking_order_status);
                tv_payable = itemView.findViewById(R.id.tv_parking_order_payable);
                tv_actual = itemView.findViewById(R.id.tv_parking_order_actuall);
                // The row layout is shared with the parking-order list, so the print button reuses
                // that layout's detail button id and gets its label in onBindViewHolder.
                bt_print = itemView.findViewById(R.id.bt_parking_order_detail);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_adapter_parking_order, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Order order = list.get(position);
            // Two fixed decimals: an amount of 5 shows as 5.00 and 0.5 as 0.50.
            DecimalFormat df = new DecimalFormat("0.00");
            holder.tv_plate.setText(order.getPlateNo());
            holder.tv_inTime.setText(String.format("驶入时间：%s", order.getInTime()));
            holder.tv_outTime.setText(String.format("驶出时间：%s", order.getOutTime()));
            holder.tv_status.setText(order.getStatus());
            // Green only when the status equals the normal-status text exactly; any other value,
            // null included, is drawn in red.
            holder.tv_status.setTextColor(Color.parseColor("正常".equals(order.getStatus()) ? "#73d13d" : "#FF0000"));
            holder.tv_payable.setText(String.format("应付金额：￥%s", df.format(order.getPayableAmount())));
            holder.tv_actual.setText(String.format("实付金额：￥%s", df.format(order.getActualAmount())));
            holder.bt_print.setText("补打小票");
            // Read into a local so the click listener carries this order's number; rebinding the
            // holder replaces the listener with one for the new order.
            String orderNo = order.getOrderNo();
            holder.bt_print.setOnClickListener(v -> {
                Intent intent = new Intent(TicketReprintOrdersActivity.this, PrintTicketActivity.class);
                // Only the order number is passed to the print screen, under the orderNo key.
                intent.putExtra("orderNo", orderNo);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
