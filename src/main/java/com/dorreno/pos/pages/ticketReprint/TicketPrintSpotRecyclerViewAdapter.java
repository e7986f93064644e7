/*
 * Lays out parking spots two per row in a RecyclerView and opens the reprint order list for the
 * tapped spot. Both the row count and the slice bound to each row come from halving the list. When
 * the count is odd, the last row shows only its left cell.
 */
package com.dorreno.pos.pages.ticketReprint;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.pages.ticketReprint.OrderList.TicketReprintOrdersActivity;

import java.util.ArrayList;
import java.util.List;

public class TicketPrintSpotRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final ArrayList<ParkingSpot> list;
    /**
     * One Intent shared by all cells; each click overwrites its "spotId" extra before starting the
     * activity.
     */
    private  final Intent intent;
    private final Context context;

    public TicketPrintSpotRecyclerViewAdapter(Context context, ArrayList<ParkingSpot> list) {
        this.list = list;
        intent = new Intent(context, TicketReprintOrdersActivity.class);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_adapter_ticket_print_spot, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int listSize = list.size();
        int maxNum = 2;
        // Row p covers list indexes 2p and 2p+1. With 5 spots, row 2 gets i = 4 and item_num =
        // min(1, 2) = 1, so subList(4, 5) holds one spot.
        int i = position * maxNum;
        int item_num = Math.min(listSize - (position * maxNum), maxNum);
        List<ParkingSpot> list_adapter = list.subList(i, i + item_num);

        if(list_adapter.size() > 0){
            // set left spot cell
            String parkingSpot_left = list_adapter.get(0).getSpotId();
            holder.rv_reprint_spot_left_cell_tv_top.setText(parkingSpot_left);

            // intent data set
            holder.rv_reprint_spot_left_cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intent.putExtra("spotId",parkingSpot_left);
                    context.startActivity(intent);
                }
            });

            // A second spot fills the right cell, which is made visible again because a recycled
            // holder may have hidden it for an odd last row; otherwise only the left cell holds a
            // spot.
            if(list_adapter.size() > 1) {
                // set right spot cell
                holder.rv_reprint_spot_right_cell.setVisibility(View.VISIBLE);
                String parkingSpot_right = list_adapter.get(1).getSpotId();
                holder.rv_reprint_spot_right_cell_tv_top.setText(parkingSpot_right);

                // intent data set
                holder.rv_reprint_spot_right_cell.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                intent.putExtra("spotId",parkingSpot_right);
                                context.startActivity(intent);
                            }
                        });
            } else {
                // hide right spot cell
                holder.rv_reprint_spot_right_cell.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rounds half the spot count up: 5 spots give 3 rows, 4 give 2, and none give 0.
        if (list.size() % 2 > 0) {
            return list.size() / 2 + 1;
        } else {
            return list.size() / 2;
        }
    }
}
