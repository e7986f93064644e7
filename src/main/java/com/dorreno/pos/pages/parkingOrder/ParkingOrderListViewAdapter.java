/*
 * Array-backed adapter that builds a ListView row for each order. A row shows plate, entry and
 * exit time, pay status coloured by order and pay state, and two-decimal amounts. Each row's
 * button opens OrderDetailActivity with that order's number. A fresh row view is inflated on every
 * getView call.
 */
package com.dorreno.pos.pages.parkingOrder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.orderDetail.OrderDetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ParkingOrderListViewAdapter extends ArrayAdapter<Order> {
    /**
     * Layout id that is inflated for each row.
     */
    private final int resource;
    private final Context context;
    /**
     * One Intent is shared by all rows. Each click overwrites its "orderNo" extra before starting
     * the activity.
     */
    private final Intent intent;
    private final ArrayList<Order> list;


    public ParkingOrderListViewAdapter(Context context, int resource, ArrayList<Order> list) {
        super(context, resource, list);
        intent = new Intent(context, OrderDetailActivity.class);
        this.resource = resource;
        this.context = context;
        // Only this field is replaced when the list is null; the superclass still received the
        // argument as passed.
        if (list == null) {
            this.list = new ArrayList<>();
        } else {
            this.list = list;
        }

    }

    @Override
    public Order getItem(int position) {
        // Reads from this adapter's own list field, not from the superclass storage.
        return list.get(position);
    }

    @SuppressLint({"ViewHolder", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order order = getItem(position);
        // convertView is ignored, hence the ViewHolder lint suppression. With a null root, the
        // layout's root layout params are not applied.
        View v = LayoutInflater.from(getContext()).inflate(this.resource, null);
        TextView tv_parking_order_plate = v.findViewById(R.id.tv_parking_order_plate);//车牌
        TextView tv_parking_order_inTime = v.findViewById(R.id.tv_parking_order_inTime);//入场时间
        TextView tv_parking_order_outTime = v.findViewById(R.id.tv_parking_order_outTime);//出场时间
        TextView tv_parking_order_status = v.findViewById(R.id.tv_parking_order_status);//状态
        TextView tv_parking_order_payable = v.findViewById(R.id.tv_parking_order_payable);//应收
        TextView tv_parking_order_actuall = v.findViewById(R.id.tv_parking_order_actuall);//实收
        Button bt_parking_order_detail = v.findViewById(R.id.bt_parking_order_detail);

        // "0.00" gives at least one integer digit and exactly two decimals: 12.5 becomes "12.50",
        // 0.3 becomes "0.30".
        DecimalFormat df = new DecimalFormat("0.00");
        tv_parking_order_plate.setText(order.getPlateNo());
        tv_parking_order_inTime.setText(String.format("驶入时间：%s", order.getInTime()));
        tv_parking_order_outTime.setText(String.format("驶出时间：%s", order.getOutTime()));
        // This adapter shows the pay status text, whereas the RecyclerView adapter shows the order
        // status.
        tv_parking_order_status.setText(order.getPayStatus());
        tv_parking_order_payable.setText(String.format("应付金额：￥%s", df.format(order.getPayableAmount())));
        tv_parking_order_actuall.setText(String.format("实付金额：￥%s", df.format(order.getActualAmount())));

        // Any order status other than "正常" turns the text red whatever the pay status is.
        // getStatus() must not be null here.
        if (!order.getStatus().equals("正常")) {
            tv_parking_order_status.setTextColor(Color.parseColor("#FF0000"));
        } else {
            String status = order.getPayStatus();
            // Paid-up or free statuses are green and unpaid ones orange. Any other label, such as
            // "未结算", keeps the layout colour, which is never stale because rows are not reused.
            if (status.equals("免费") || status.equals("已结清")) {
                tv_parking_order_status.setTextColor(Color.parseColor("#73d13d"));
            }
            if (status.equals("未付") || status.equals("未结清")) {
                tv_parking_order_status.setTextColor(Color.parseColor("#fa8c16"));
            }
        }
        // Captured per row, so each button opens its own order even though the Intent is shared.
        String orderNo = order.getOrderNo();
        bt_parking_order_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("orderNo", orderNo);
                context.startActivity(intent);
            }
        });

        return v;
    }
}
