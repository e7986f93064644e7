/*
 * Holds one arrears order row: the constructor looks up each child view by id once, and the
 * adapter fills these fields on every bind.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * These fields are package-private so the adapter can set text and listeners directly; each is
     * null if no view with that id is in the row layout.
     */
    TextView tv_arrears_order_plate,
            tv_arrears_order_inTime,
            tv_arrears_order_outTime,
            tv_arrears_order_status,
            tv_arrears_order_payable,
            tv_arrears_order_actuall,
            tv_arrears_order_spot;
    Button bt_arrears_order_detail;
    /**
     * The adapter sets its checked state from the selection set on bind and on click.
     */
    CheckBox cb_arrears_select;
    public ViewHolder(@NonNull View itemView) {
        super(itemView);
        tv_arrears_order_plate = itemView.findViewById(R.id.tv_arrears_order_plate);
        tv_arrears_order_inTime = itemView.findViewById(R.id.tv_arrears_order_inTime);
        tv_arrears_order_outTime = itemView.findViewById(R.id.tv_arrears_order_outTime);
        tv_arrears_order_status = itemView.findViewById(R.id.tv_arrears_order_status);
        tv_arrears_order_payable = itemView.findViewById(R.id.tv_arrears_order_payable);
        tv_arrears_order_actuall = itemView.findViewById(R.id.tv_arrears_order_actuall);
        tv_arrears_order_spot = itemView.findViewById(R.id.tv_arrears_order_spot);
        bt_arrears_order_detail = itemView.findViewById(R.id.bt_arrears_order_detail);
        cb_arrears_select = itemView.findViewById(R.id.cb_arrears_select);
    }
}
