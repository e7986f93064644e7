/*
 * RecyclerView adapter for the order list. onCreateViewHolder inflates the row layout into a
 * ViewHolder, and onBindViewHolder fills it from the order at that position. Rows mirror the
 * ListView adapter but show the order status text, and the status colour is reset because holders
 * are recycled. Each detail button opens OrderDetailActivity with the order number.
 */
package com.dorreno.pos.pages.parkingOrder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.orderDetail.OrderDetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ParkingOrderRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Stored by reference; getItemCount and onBindViewHolder read it directly.
     */
    private final ArrayList<Order> list;
    /**
     * Shared Intent whose "orderNo" extra is overwritten on each click.
     */
    private final Intent intent;
    private final Context context;

    public ParkingOrderRecyclerViewAdapter(Context context, ArrayList<Order> list) {
        this.list = list;
        intent = new Intent(context, OrderDetailActivity.class);
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply. attachToRoot is false because
        // RecyclerView adds the view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_adapter_parking_order, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Order order = list.get(position);
        holder.tv_parking_order_plate.setText(order.getPlateNo());
        holder.tv_parking_order_inTime.setText(String.format("驶入时间：%s", order.getInTime()));
        holder.tv_parking_order_outTime.setText(String.format("驶出时间：%s", order.getOutTime()));
        holder.tv_parking_order_status.setText(order.getStatus());
        // Two fixed decimals, for example 5.0 becomes "5.00".
        DecimalFormat df = new DecimalFormat("0.00");
        holder.tv_parking_order_payable.setText(String.format("应付金额：￥%s", df.format(order.getPayableAmount())));
        holder.tv_parking_order_actuall.setText(String.format("实付金额：￥%s", df.format(order.getActualAmount())));

        // Any order status other than "正常" is red. getStatus() must not be null.
        if (!order.getStatus().equals("正常")) {
            holder.tv_parking_order_status.setTextColor(Color.parseColor("#FF0000"));
        } else {
            String status = order.getPayStatus();
            // Other pay statuses keep the layout's color, set again since holders are recycled.
            holder.tv_parking_order_status.setTextColor(ContextCompat.getColor(context, R.color.color_text_main));
            if (status.equals("免费") || status.equals("已结清")) {
                holder.tv_parking_order_status.setTextColor(Color.parseColor("#73d13d"));
            }
            if (status.equals("未付") || status.equals("未结清")) {
                holder.tv_parking_order_status.setTextColor(Color.parseColor("#fa8c16"));
            }
        }
        // Captured per bind, so a recycled holder's listener opens the order now shown in it.
        String orderNo = order.getOrderNo();
        holder.bt_parking_order_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("orderNo", orderNo);
                context.startActivity(intent);
            }
        });
    }


    @Override
    public int getItemCount() {
        // Item count is the list size.
        return list.size();
    }


}
