/*
 * Binds a flat list of parking spots to a RecyclerView in which each row holds two spots, left and
 * right. Row position p shows list indices 2p and 2p+1, and getItemCount rounds up so an odd last
 * spot gets a row of its own. For each cell, the spot's fields and the app-wide SpotIcon switches
 * decide the text, which badge icons show and the background colour. Tapping a cell opens
 * SpaceDetailActivity with that spot's id and spotId.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.pages.spaceDetail.SpaceDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class ParkingSpotRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final ArrayList<ParkingSpot> list;
    /**
     * One Intent is reused for every click; its extras are overwritten just before each start.
     */
    private final Intent intent;
    private final Context context;
    private final SpotIcon spotIcon;

    public ParkingSpotRecyclerViewAdapter(Context context, ArrayList<ParkingSpot> list, SpotIcon spotIcon) {
        this.list = list;
        this.intent = new Intent(context, SpaceDetailActivity.class);
        this.context = context;
        this.spotIcon = spotIcon;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_adapter_parking_spot, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        int listSize = list.size();
        int posIndex = position * 2;
        // Takes up to two spots starting at 2p. With 5 spots, position 2 gives posIndex 4 and end
        // min(5-4, 2)+4 = 5, so the row holds one spot.
        List<ParkingSpot> spotList = list.subList(posIndex, Math.min(listSize - posIndex, 2) + posIndex);
        if (spotList.isEmpty()) {
            return;
        }
        ParkingSpot spot = spotList.get(0);
        holder.left_cell_top.setText(spot.getSpotId());
        holder.left_cell_bottom.setText(spot.getPlateNo());
        // Every icon is set to VISIBLE or GONE on each bind because holders are recycled and may
        // still show a previous spot's icons.
        holder.iv_left_arrears.setVisibility(
                spot.getPlateArrears() > 0 && spotIcon.showArrears() ? View.VISIBLE : View.GONE);
        holder.iv_left_supplement.setVisibility(
                spot.isPatrolExpired() && spotIcon.showSupplement() ? View.VISIBLE : View.GONE);
        // Flag 1 shows the member drawable and flag 2 the white_list drawable, each only when
        // SpotIcon allows it; any other flag hides the icon.
        switch (spot.getSpecialFlag()) {
            case 1:
                if (spotIcon.showMember()) {
                    holder.iv_left_spf.setVisibility(View.VISIBLE);
                    holder.iv_left_spf.setImageResource(R.drawable.member);
                } else {
                    holder.iv_left_spf.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (spotIcon.showWhite()) {
                    holder.iv_left_spf.setVisibility(View.VISIBLE);
                    holder.iv_left_spf.setImageResource(R.drawable.white_list);
                } else {
                    holder.iv_left_spf.setVisibility(View.GONE);
                }
                break;
            default:
                holder.iv_left_spf.setVisibility(View.GONE);
                break;
        }
        // 地磁状态icon
        switch (spot.getSensorStatus()) {
            case 0:
                if (spotIcon.showNoDevice()) {
                    holder.iv_left_sensor_status.setVisibility(View.VISIBLE);
                    holder.iv_left_sensor_status.setImageResource(R.drawable.sensor_none);
                } else {
                    holder.iv_left_sensor_status.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (spotIcon.showOffDevice()) {
                    holder.iv_left_sensor_status.setVisibility(View.VISIBLE);
                    holder.iv_left_sensor_status.setImageResource(R.drawable.sensor_offline);
                } else {
                    holder.iv_left_sensor_status.setVisibility(View.GONE);
                }
                break;
            default:
                holder.iv_left_sensor_status.setVisibility(View.GONE);
                break;
        }

        // Both the "wait" and "unrecord" statuses replace the plate number set above with the same
        // label.
        if ("wait".equals(spot.getStatus())) {
            holder.left_cell_bottom.setText("未录入");
        } else if ("unrecord".equals(spot.getStatus())) {
            holder.left_cell_bottom.setText("未录入");
        }

        // A non-empty spotColor is parsed as a colour string and takes precedence; otherwise the
        // colour comes from the charge status.
        if (spot.getSpotColor() == null || spot.getSpotColor().equals("")) {
            holder.rv_parking_spot_left_cell.setBackgroundColor(applyCellColor(spot.getChargeStatus()));
        } else {
            holder.rv_parking_spot_left_cell.setBackgroundColor(Color.parseColor(spot.getSpotColor()));
        }


        // Reads from spotList at click time; it is a view of the adapter's list, so the spot at
        // that index then is the one opened.
        holder.rv_parking_spot_left_cell.setOnClickListener(view -> {
            intent.putExtra("id", spotList.get(0).getId());
            intent.putExtra("spotId", spotList.get(0).getSpotId());
            context.startActivity(intent);
        });

        if (spotList.size() > 1) {
            // Set visible explicitly because a recycled holder may have been left INVISIBLE by a
            // one-spot row.
            holder.rv_parking_spot_right_cell.setVisibility(View.VISIBLE);
            spot = spotList.get(1);
            holder.right_cell_top.setText(spot.getSpotId());
            holder.right_cell_bottom.setText(spot.getPlateNo());
            holder.iv_right_arrears.setVisibility(
                    spot.getPlateArrears() > 0 && spotIcon.showArrears() ? View.VISIBLE : View.GONE);
            holder.iv_right_supplement.setVisibility(
                    spot.isPatrolExpired() && spotIcon.showSupplement() ? View.VISIBLE : View.GONE);
            switch (spot.getSpecialFlag()) {
                case 1:
                    if (spotIcon.showMember()) {
                        holder.iv_right_spf.setVisibility(View.VISIBLE);
                        holder.iv_right_spf.setImageResource(R.drawable.member);
                    } else {
                        holder.iv_right_spf.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (spotIcon.showWhite()) {
                        holder.iv_right_spf.setVisibility(View.VISIBLE);
                        holder.iv_right_spf.setImageResource(R.drawable.white_list);
                    } else {
                        holder.iv_right_spf.setVisibility(View.GONE);
                    }
                    break;
                default:
                    holder.iv_right_spf.setVisibility(View.GONE);
                    break;
            }
            // 地磁状态icon
            switch (spot.getSensorStatus()) {
                case 0:
                    if (spotIcon.showNoDevice()) {
                        holder.iv_right_sensor_status.setVisibility(View.VISIBLE);
                        holder.iv_right_sensor_status.setImageResource(R.drawable.sensor_none);
                    } else {
                        holder.iv_right_sensor_status.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (spotIcon.showOffDevice()) {
                        holder.iv_right_sensor_status.setVisibility(View.VISIBLE);
                        holder.iv_right_sensor_status.setImageResource(R.drawable.sensor_offline);
                    } else {
                        holder.iv_right_sensor_status.setVisibility(View.GONE);
                    }
                    break;
                default:
                    holder.iv_right_sensor_status.setVisibility(View.GONE);
                    break;
            }
            if ("wait".equals(spot.getStatus())) {
                holder.right_cell_bottom.setText("未录入");
            } else if ("unrecord".equals(spot.getStatus())) {
                holder.right_cell_bottom.setText("未录入");
            }

            if (spot.getSpotColor() == null || spot.getSpotColor().isEmpty()) {
                holder.rv_parking_spot_right_cell.setBackgroundColor(applyCellColor(spot.getChargeStatus()));
            } else {
                holder.rv_parking_spot_right_cell.setBackgroundColor(Color.parseColor(spot.getSpotColor()));
            }

            holder.rv_parking_spot_right_cell.setOnClickListener(view -> {
                intent.putExtra("id", spotList.get(1).getId());
                intent.putExtra("spotId", spotList.get(1).getSpotId());
                context.startActivity(intent);
            });
        } else {
            // INVISIBLE rather than GONE keeps the empty half's space, so a lone left cell keeps
            // the same width as in full rows.
            holder.rv_parking_spot_right_cell.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        // Rounds up to whole rows: 5 spots give 5/2+1 = 3 rows, 4 spots give 2.
        if (list.size() % 2 > 0)
            return list.size() / 2 + 1;
        else
            return list.size() / 2;
    }

    /**
     * Maps a charge status to a fixed colour; any status not listed keeps the grey default also
     * used for "free".
     */
    private int applyCellColor(String chargeStatus) {
        int color = Color.parseColor("#D9D9D9");
        switch (chargeStatus) {
            case "free":
                color = Color.parseColor("#D9D9D9");
                break;
            case "recorded":
                color = Color.parseColor("#73D13D");
                break;
            case "unrecord":
                color = Color.parseColor("#40a9FF");
                break;
            case "wait":
                color = Color.parseColor("#FF4D4F");
                break;
        }
        return color;
    }
}
