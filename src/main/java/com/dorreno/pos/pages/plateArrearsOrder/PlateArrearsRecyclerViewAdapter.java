/*
 * Lists a plate's orders as rows with a checkbox each and keeps the selection. orderNos is the set
 * of chosen order numbers, and checkStatus mirrors it per bound row. Two running totals, one float
 * and one int, hold the sum of payable minus actual over the selection. A row click toggles one
 * order and adjusts the totals by its difference, while selectAll rebuilds the set and the totals
 * from the whole list. Each change rewrites the total TextView, so setTpView must be called before
 * any click or selectAll.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.orderDetail.OrderDetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlateArrearsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final ArrayList<Order> list;
    /**
     * One Intent is shared by every row; each detail click overwrites its orderNo extra before
     * starting the activity.
     */
    private final Intent intent;
    private final Context context;
    private TextView tv_total_price;
    private final Set<String> orderNos = new HashSet<>();
    /**
     * Per-row checked flag read by the click handler and refreshed from orderNos on each bind.
     */
    private final Map<String ,Boolean> checkStatus = new HashMap<>();
    /**
     * Sum of (payable - actual) over the selected orders, e.g. orders owing 12.50 - 5.00 and 3.00
     * - 0.00 give 10.50.
     */
    private float totalPrice = 0.0f;
    /**
     * Same sum, built from getIntPayableAmount and getIntActualAmount instead of the float
     * amounts.
     */
    private int intTotalPrice = 0;
    private boolean allChecked = false;

    public PlateArrearsRecyclerViewAdapter(Context context, ArrayList<Order> list) {
        this.list = list;
        this.intent = new Intent(context, OrderDetailActivity.class);
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.recyclerview_adapter_arrears_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Order order = list.get(position);
        String orderNo =  order.getOrderNo();
        // Every bind takes this order's state from the selection, so a rebound row keeps its
        // earlier per-row click or select-all.
        checkStatus.put(orderNo, orderNos.contains(orderNo));
        viewHolder.cb_arrears_select.setChecked(orderNos.contains(orderNo));
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        viewHolder.tv_arrears_order_plate.setText(order.getPlateNo());
        viewHolder.tv_arrears_order_spot.setText(order.getSpotId());
        viewHolder.tv_arrears_order_inTime.setText(String.format("驶入时间：%s",order.getInTime()));
        viewHolder.tv_arrears_order_outTime.setText(String.format("驶出时间：%s",order.getOutTime()));
        viewHolder.tv_arrears_order_status.setText(order.getPayStatus());
        viewHolder.tv_arrears_order_payable.setText(String.format("应付金额：￥%s", decimalFormat.format(order.getPayableAmount())));
        viewHolder.tv_arrears_order_actuall.setText(String.format("实付金额：￥%s", decimalFormat.format(order.getActualAmount())));;
        // A status other than 正常 always shows red; only 正常 orders are colored by pay status, and
        // pay statuses outside the four listed leave the color as it is.
        if(!order.getStatus().equals("正常")) {
            viewHolder.tv_arrears_order_status.setTextColor(Color.parseColor("#FF0000"));
        } else {
            // 已结清/免费 设置字体颜色
            if(order.getPayStatus().equals("免费") || order.getPayStatus().equals("已结清")) {
                viewHolder.tv_arrears_order_status.setTextColor(Color.parseColor("#73d13d"));
            }
            // 未付/未结清 设置字体颜色
            if(order.getPayStatus().equals("未付") || order.getPayStatus().equals("未结清")) {
                viewHolder.tv_arrears_order_status.setTextColor(Color.parseColor("#fa8c16"));
            }
        }
        // 查看订单详情
        viewHolder.bt_arrears_order_detail.setOnClickListener(v -> {
            intent.putExtra("orderNo", orderNo);
            context.startActivity(intent);
        });

        // checkBox
        viewHolder.cb_arrears_select.setOnClickListener(v -> {
            // Defaults to unchecked when this order has no entry yet.
            Boolean checkState = false;
            if(checkStatus.containsKey(orderNo)) {
                checkState = checkStatus.get(orderNo);
            }
            // The box is set from the stored state, not from the click itself, so the two stay in
            // step; an order owing 7.50 adds 7.50 on the first click and removes it on the second.
            viewHolder.cb_arrears_select.setChecked(!checkState);
            if (checkState) {
                checkStatus.put(order.getOrderNo(), false);
                orderNos.remove(order.getOrderNo());
                totalPrice = totalPrice - (order.getPayableAmount() - order.getActualAmount());
                intTotalPrice = intTotalPrice - (order.getIntPayableAmount() - order.getIntActualAmount());
            } else {
                checkStatus.put(order.getOrderNo(), true);
                orderNos.add(order.getOrderNo());
                totalPrice = totalPrice + (order.getPayableAmount() - order.getActualAmount());
                intTotalPrice = intTotalPrice + (order.getIntPayableAmount() - order.getIntActualAmount());
            }
            DecimalFormat df = new DecimalFormat("0.00");
            // The 0.00 pattern shows a total of 10.5 as ￥10.50 and an empty selection as ￥0.00.
            tv_total_price.setText(String.format("￥%s",df.format(totalPrice)));

            Log.e("SELECT", orderNos.toString());
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setTpView(TextView tv_total_price) {
        this.tv_total_price = tv_total_price;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public int getIntTotalPrice() {
        return intTotalPrice;
    }

    /**
     * Returns the adapter's live set, not a copy, so later clicks show through.
     */
    public Set<String> getOrderNos() {
        return orderNos;
    }



    public void selectAll(boolean isChecked) {
        allChecked = isChecked;
        // These locals build the new totals so that the fields are replaced rather than added to;
        // totals from earlier row clicks are discarded.
        float totalPrice = 0.0f;
        int intTotalPrice = 0;
        // This rebinds the rows, and each rebound row takes its state from orderNos as set below.
        notifyDataSetChanged();
        if(isChecked) {
            for (Order order : list) {
                totalPrice = totalPrice + (order.getPayableAmount() - order.getActualAmount());
                intTotalPrice = intTotalPrice + (order.getIntPayableAmount() - order.getIntActualAmount());
                orderNos.add(order.getOrderNo());
            }
        }
        else {
            // Unchecking clears the whole selection and leaves both totals at zero.
            orderNos.clear();
        }
        this.totalPrice = totalPrice;
        this.intTotalPrice = intTotalPrice;
        DecimalFormat df = new DecimalFormat("0.00");
        tv_total_price.setText(String.format("￥%s",df.format(this.totalPrice)));
    }
}
