/*
 * Holds the seven views of one order row. They are looked up once when the holder is created, and
 * ParkingOrderRecyclerViewAdapter reads the package-private fields directly on each bind.
 */
package com.dorreno.pos.pages.parkingOrder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

class ViewHolder extends RecyclerView.ViewHolder {

    TextView tv_parking_order_plate;
    TextView tv_parking_order_inTime;
    TextView tv_parking_order_outTime;
    TextView tv_parking_order_status;
    TextView tv_parking_order_payable;
    TextView tv_parking_order_actuall;
    Button bt_parking_order_detail;


    /**
     * Each id must exist in the inflated row layout; an id that is missing leaves its field null
     * and binding fails.
     */
    public ViewHolder(View itemView) {
        super(itemView);
        tv_parking_order_plate = itemView.findViewById(R.id.tv_parking_order_plate);//车牌
        tv_parking_order_inTime = itemView.findViewById(R.id.tv_parking_order_inTime);//入场时间
        tv_parking_order_outTime = itemView.findViewById(R.id.tv_parking_order_outTime);//出场时间
        tv_parking_order_status = itemView.findViewById(R.id.tv_parking_order_status);//状态
        tv_parking_order_payable = itemView.findViewById(R.id.tv_parking_order_payable);//应收
        tv_parking_order_actuall = itemView.findViewById(R.id.tv_parking_order_actuall);//实收
        bt_parking_order_detail = itemView.findViewById(R.id.bt_parking_order_detail);

    }

}
