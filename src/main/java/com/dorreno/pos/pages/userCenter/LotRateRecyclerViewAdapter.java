/*
 * Renders each LotRateInfo as a row holding the lot name and a multi-line summary: the percentage,
 * the raw counts, and the optional date lines.
 */
package com.dorreno.pos.pages.userCenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LotRateRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Kept by reference and only read, so the item count is the size of whatever list the caller
     * passed.
     */
    private final ArrayList<LotRateInfo> list;

    public LotRateRecyclerViewAdapter(ArrayList<LotRateInfo> _list) {
        this.list = _list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_adapter_lot_entry_rate, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LotRateInfo info = list.get(position);
        holder.tv_lot_entry_rate_name.setText(info.getParkingLotName());

        // The rate is plated charged orders over all charged orders; with none charged it is "--".
        String rate = "--";
        if (info.getChargedOrder() > 0) {
            DecimalFormat df = new DecimalFormat("0.0");
            // Multiplying by 100.0 first makes the division floating point: 37 of 40 gives 3700.0
            // / 40 = 92.5, shown as 92.5%, and 1 of 3 gives 33.333…, shown as 33.3%.
            rate = df.format(info.getChargePlatedOrder() * 100.0 / info.getChargedOrder()) + "%";
        }
        // The counts follow in brackets, such as (37/40), even when the rate is "--".
        StringBuilder text = new StringBuilder();
        text.append("录入率：").append(rate)
                .append("（").append(info.getChargePlatedOrder()).append("/").append(info.getChargedOrder()).append("）");
        // Each date line is added only when its field is present, so a summary has one, two or
        // three lines.
        if (info.getRecordDay() != null) {
            text.append("\n统计日期：").append(info.getRecordDay());
        }
        if (info.getUpdateTime() != null) {
            text.append("\n更新时间：").append(info.getUpdateTime());
        }
        holder.tv_lot_entry_rate_info.setText(text.toString());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
