/*
 * An ArrayAdapter that shows arrears orders as list rows and keeps a multi-row selection. The
 * selection lives in three fields: orderNos holds the chosen order numbers, checkStatus mirrors
 * each row's checked state, and totalPrice sums what the chosen orders still owe (payable minus
 * actual). A row checkbox click changes the total one order at a time, while selectAll works the
 * total out again from the whole list. Both write the formatted total into the TextView passed to
 * setTpView, which has no null check, so setTpView must be called before any selection. The detail
 * button opens OrderDetailActivity for that order.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.orderDetail.OrderDetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ListView数据适配器 欠费订单
 *
 */
public class PlateArrearsListViewAdapter extends ArrayAdapter<Order> {
    /**
     * Layout id inflated for a row whenever no recycled view is passed in.
     */
    private final int resource;
    /**
     * Backing list read by getItem and walked by selectAll; a null constructor argument becomes an
     * empty list.
     */
    private final ArrayList<Order> list;
    private final Context context;
    /**
     * Order numbers currently selected; getOrderNos returns this live set itself.
     */
    private final Set<String> orderNos = new HashSet<>();

    /**
     * Checked state per order number as of the last bind or click; the row click listener reads it
     * to decide which way to toggle, treating a missing key as unchecked.
     */
    private final Map<String, Boolean> checkStatus = new HashMap<>();
    /**
     * Sum of payable minus actual over selected orders, e.g. payable 12.50 and actual 2.50 adds
     * 10.00.
     */
    private float totalPrice = 0;
    private boolean allChecked = false;


    /**
     * Target for the formatted total; written on every selection change.
     */
    private TextView tv_total_price;

    /**
     * One Intent built once and shared by every row's detail button; each click overwrites its
     * "orderNo" extra before starting the activity.
     */
    private final Intent intent;


    public PlateArrearsListViewAdapter(Context context, int resource, ArrayList<Order> objects) {
        super(context, resource, objects);
        intent = new Intent(context, OrderDetailActivity.class);
        this.resource = resource;
        this.context = context;
        if (objects == null) {
            list = new ArrayList<>();
        } else {
            list = objects;
        }
    }

    @Override
    public Order getItem(int position) {
        return list.get(position);
    }

    public void setTpView(TextView tp){
        tv_total_price=tp;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public Set<String> getOrderNos() {
        return orderNos;
    }

    /**
     * Checking takes the total from every order in the list and adds every order number;
     * unchecking clears the set, and tpa staying 0 zeroes the total. Example: two orders owing
     * 10.00 and 5.50 give "￥15.50".
     */
    public void selectAll(boolean isCheck) {
        allChecked = isCheck;
        // Forces every visible row to rebind, and each rebind applies the selection set below to
        // that row's checkbox and checkStatus entry.
        notifyDataSetChanged();
        float tpa = 0;
        if (isCheck) {
            for (Order order : list) {
                tpa += order.getPayableAmount() - order.getActualAmount();
                orderNos.add(order.getOrderNo());
            }
        } else {
            orderNos.clear();
        }
        totalPrice = tpa;
        // The "0.00" pattern always prints two decimals, e.g. 3.5 becomes "3.50".
        DecimalFormat df = new DecimalFormat("0.00");
        tv_total_price.setText(String.format("￥%s", df.format(totalPrice)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Order order = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, null);
        }
        TextView tv_plate = convertView.findViewById(R.id.tv_arrears_order_plate);
        TextView tv_in_time = convertView.findViewById(R.id.tv_arrears_order_inTime);
        TextView tv_out_time = convertView.findViewById(R.id.tv_arrears_order_outTime);
        TextView tv_status = convertView.findViewById(R.id.tv_arrears_order_status);
        TextView tv_payable = convertView.findViewById(R.id.tv_arrears_order_payable);
        TextView tv_actual = convertView.findViewById(R.id.tv_arrears_order_actuall);
        TextView tv_spot = convertView.findViewById(R.id.tv_arrears_order_spot);
        Button bt_detail = convertView.findViewById(R.id.bt_arrears_order_detail);
        CheckBox select_one = convertView.findViewById(R.id.cb_arrears_select);
        final String orderNo = order.getOrderNo();

        // Each bind takes this order's state from the selection, so a rebound row keeps its
        // earlier per-row click or select-all.
        checkStatus.put(orderNo, orderNos.contains(orderNo));
        select_one.setChecked(orderNos.contains(orderNo));
        DecimalFormat df = new DecimalFormat("0.00");
        tv_plate.setText(order.getPlateNo());
        tv_spot.setText(order.getSpotId());
        tv_in_time.setText(String.format("驶入时间：%s", order.getInTime()));
        tv_out_time.setText(String.format("驶出时间：%s", order.getOutTime()));
        tv_status.setText(order.getPayStatus());
        tv_payable.setText(String.format("应付金额：￥%s", df.format(order.getPayableAmount())));
        tv_actual.setText(String.format("实付金额：￥%s", df.format(order.getActualAmount())));
        // Any order status other than "正常" turns the pay status red. Otherwise settled or free
        // shows green and unpaid or partly paid shows orange, and any other pay status leaves the
        // current text color as it is.
        if (!order.getStatus().equals("正常")) {
            tv_status.setTextColor(Color.parseColor("#FF0000"));
        } else {
            String pay_status=order.getPayStatus();
            if (pay_status.equals("免费")||pay_status.equals("已结清")) {
                tv_status.setTextColor(Color.parseColor("#73d13d"));
            }
            if (pay_status.equals("未付")||pay_status.equals("未结清")) {
                tv_status.setTextColor(Color.parseColor("#fa8c16"));
            }
        }
        bt_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("orderNo", orderNo);
                context.startActivity(intent);
            }
        });
        // Reads the previous state from checkStatus, sets the box to its opposite, and updates the
        // set and the total by this order's owed amount. Example: a total of 10.00 plus an
        // unchecked order owing 8.00 gives 18.00.
        select_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = false;
                if (checkStatus.containsKey(orderNo)) {
                    checked = checkStatus.get(orderNo);
                }
                select_one.setChecked(!checked);
                if (checked){
                    checkStatus.put(order.getOrderNo(), false);
                    orderNos.remove(order.getOrderNo());
                    totalPrice -= (order.getPayableAmount() - order.getActualAmount());
                }else {
                    checkStatus.put(order.getOrderNo(), true);
                    orderNos.add(order.getOrderNo());
                    totalPrice += (order.getPayableAmount() - order.getActualAmount());
                }
                DecimalFormat df = new DecimalFormat("0.00");
                tv_total_price.setText(String.format("￥%s", df.format(totalPrice)));
            }
        });

        return convertView;
    }

}
