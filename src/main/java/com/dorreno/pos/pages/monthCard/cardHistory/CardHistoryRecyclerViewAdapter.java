package com.dorreno.pos.pages.monthCard.cardHistory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.MonthCard;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Binds each purchase record to a history row. The list is kept by reference, so later changes to
 * it appear only after a notify call.
 */
public class CardHistoryRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final ArrayList<MonthCard> list;

    public CardHistoryRecyclerViewAdapter(ArrayList<MonthCard> list) {

        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_adapter_card_history, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MonthCard card = list.get(position);

        holder.tv_card_history_name.setText(card.getCardName());
        holder.tv_card_history_type.setText(card.getType());
        // The day count comes from parseRenewal, for example its 90-day fallback for a season
        // card.
        holder.tv_card_history_validDay.setText(card.getValidDay() + " 天");

        // Price is stored in cents: 1500 becomes 15.0 and prints as "￥15.00". The 0.00 pattern
        // always shows two decimals, so 5 becomes "￥0.05".
        DecimalFormat df = new DecimalFormat("0.00");
        holder.tv_card_history_price.setText(String.format("￥%s", df.format(((double) card.getPrice()) / 100)));
        holder.tv_card_history_plate.setText(card.getPlateNumber());
        holder.tv_card_history_payTime.setText(card.getPayTime());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
