package com.dorreno.pos.pages.ticketReprint;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

/**
 * One row of the reprint spot grid: a left and a right spot cell. The ids must match
 * recyclerview_adapter_ticket_print_spot.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public View rv_reprint_spot_left_cell;
    public TextView rv_reprint_spot_left_cell_tv_top;
    public View rv_reprint_spot_right_cell;
    public TextView rv_reprint_spot_right_cell_tv_top;

    public ViewHolder(View itemView) {
        super(itemView);
        rv_reprint_spot_left_cell = itemView.findViewById(R.id.rv_reprint_spot_left_cell);
        rv_reprint_spot_left_cell_tv_top = itemView.findViewById(R.id.rv_reprint_spot_left_cell_tv_top);
        rv_reprint_spot_right_cell = itemView.findViewById(R.id.rv_reprint_spot_right_cell);
        rv_reprint_spot_right_cell_tv_top = itemView.findViewById(R.id.rv_reprint_spot_right_cell_tv_top);
    }
}
