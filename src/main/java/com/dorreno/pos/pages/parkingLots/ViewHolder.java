/*
 * Holds the child views of one two-cell row, looked up once when the row is inflated so each bind
 * reuses them instead of searching the layout again. The left and right fields mirror each other,
 * and the adapter fills them from the first and second spot of the row.
 */
package com.dorreno.pos.pages.parkingLots;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Left cell container plus its two text lines and badge icons; the adapter sets its background
     * colour and click handler.
     */
    FrameLayout rv_parking_spot_left_cell;
    TextView left_cell_top, left_cell_bottom;
    ImageView iv_left_arrears, iv_left_spf, iv_left_supplement;

    /**
     * Right cell, which the adapter hides as INVISIBLE when the row has only one spot.
     */
    FrameLayout rv_parking_spot_right_cell;
    TextView right_cell_top, right_cell_bottom;
    ImageView iv_right_arrears, iv_right_spf, iv_right_supplement;
    /**
     * Sensor icons for both sides, bound in the constructor after the other views of each cell.
     */
    ImageView iv_left_sensor_status, iv_right_sensor_status;


    public ViewHolder(@NonNull View itemView) {
        super(itemView);
        this.rv_parking_spot_left_cell = itemView.findViewById(R.id.rv_parking_spot_left_cell);
        this.left_cell_top = itemView.findViewById(R.id.rv_parking_spot_left_cell_tv_top);
        this.left_cell_bottom = itemView.findViewById(R.id.rv_parking_spot_left_cell_tv_bottom);
        this.iv_left_arrears = itemView.findViewById(R.id.iv_left_arrears);
        this.iv_left_spf = itemView.findViewById(R.id.iv_left_spf);
        this.iv_left_supplement = itemView.findViewById(R.id.iv_left_supplement);

        this.rv_parking_spot_right_cell = itemView.findViewById(R.id.rv_parking_spot_right_cell);
        this.right_cell_top = itemView.findViewById(R.id.rv_parking_spot_right_cell_tv_top);
        this.right_cell_bottom = itemView.findViewById(R.id.rv_parking_spot_right_cell_tv_bottom);
        this.iv_right_arrears = itemView.findViewById(R.id.iv_right_arrears);
        this.iv_right_spf = itemView.findViewById(R.id.iv_right_spf);
        this.iv_right_supplement = itemView.findViewById(R.id.iv_right_supplement);

        this.iv_left_sensor_status = itemView.findViewById(R.id.iv_left_sensor_status);
        this.iv_right_sensor_status = itemView.findViewById(R.id.iv_right_sensor_status);
    }
}
