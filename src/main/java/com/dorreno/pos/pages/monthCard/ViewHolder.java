/*
 * Caches the six views of one month-card list row, found by id once when the holder is built.
 * Binding code can then set text on each row without calling findViewById again. Any id missing
 * from the inflated layout leaves its field null.
 */
package com.dorreno.pos.pages.monthCard;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;

class ViewHolder extends RecyclerView.ViewHolder {

    LinearLayout ll_month_card_wrapper;

    TextView tv_month_card_name;

    TextView tv_month_card_pkLots;

    TextView tv_month_card_vehicleType;

    TextView tv_month_card_price;

    TextView tv_card_type;

    public ViewHolder(View v) {
        super(v);

        ll_month_card_wrapper = v.findViewById(R.id.ll_month_card_wrapper);
        tv_month_card_name = v.findViewById(R.id.tv_month_card_name);
        tv_month_card_pkLots = v.findViewById(R.id.tv_month_card_pkLots);
        tv_month_card_vehicleType = v.findViewById(R.id.tv_month_card_vehicleType);
        tv_month_card_price = v.findViewById(R.id.tv_month_card_price);
        tv_card_type = v.findViewById(R.id.tv_card_type);
    }
}
