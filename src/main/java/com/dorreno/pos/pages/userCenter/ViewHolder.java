/*
 * Holds the name and info text views of one entry-rate list row, looked up once per inflated row
 * so that binding does not repeat findViewById.
 */
package com.dorreno.pos.pages.userCenter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

class ViewHolder extends RecyclerView.ViewHolder {

    TextView tv_lot_entry_rate_name;
    TextView tv_lot_entry_rate_info;

    public ViewHolder(View itemView) {
        super(itemView);
        tv_lot_entry_rate_name = itemView.findViewById(R.id.tv_lot_entry_rate_name);
        tv_lot_entry_rate_info = itemView.findViewById(R.id.tv_lot_entry_rate_info);
    }
}
