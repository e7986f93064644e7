/*
 * Holds the six labels and the wrapper of one history row, each found by id once in the
 * constructor. CardHistoryRecyclerViewAdapter fills them in onBindViewHolder. The class has the
 * same simple name as the month-card holder but lives in its own package, so the two never clash.
 * A view id missing from recyclerview_adapter_card_history would leave its field null and fail
 * when bound.
 */
package com.dorreno.pos.pages.monthCard.cardHistory;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

class ViewHolder extends RecyclerView.ViewHolder {
    LinearLayout ll_card_history_wrapper;

    TextView tv_card_history_name;
    TextView tv_card_history_type;
    TextView tv_card_history_validDay;
    TextView tv_card_history_price;
    TextView tv_card_history_plate;
    TextView tv_card_history_payTime;

    public ViewHolder(View v) {
        super(v);
        ll_card_history_wrapper = v.findViewById(R.id.ll_card_history_wrapper);
        tv_card_history_name = v.findViewById(R.id.tv_card_history_name);
        tv_card_history_type = v.findViewById(R.id.tv_card_history_type);
        tv_card_history_validDay = v.findViewById(R.id.tv_card_history_validDay);
        tv_card_history_price = v.findViewById(R.id.tv_card_history_price);
        tv_card_history_plate = v.findViewById(R.id.tv_card_history_plate);
        tv_card_history_payTime = v.findViewById(R.id.tv_card_history_payTime);
    }
}
