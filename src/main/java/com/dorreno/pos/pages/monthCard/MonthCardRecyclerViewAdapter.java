/*
 * Binds each MonthCard to a row that shows name, parking lots, vehicle type, card type and a
 * multi-line price summary. Tapping a row opens PayForCardActivity with the card's fields. Each
 * price is divided by 100 and printed with two decimals. A price of -1 means no such price, and
 * its line is skipped. The adapter keeps the list passed to its constructor, so getItemCount
 * follows that list's size.
 */
package com.dorreno.pos.pages.monthCard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.pages.monthCard.payForCard.PayForCardActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MonthCardRecyclerViewAdapter extends RecyclerView.Adapter<MonthCardRecyclerViewAdapter.ViewHolder> {
    // Store the context for easy access
    private final Context context;
    // Store a member variable for the month cards
    private final ArrayList<MonthCard> list;

    // Pass in the month card list into the constructor
    public MonthCardRecyclerViewAdapter(Context context, ArrayList<MonthCard> list)  {
        this.list = list;
        this.context = context;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_month_card_name;
        TextView tv_month_card_pkLots;
        TextView tv_month_card_vehicleType;
        TextView tv_month_card_price;
        TextView tv_card_type;
        LinearLayout ll_month_card_wrapper;

        // We also create a constructor that accepts the entire item row
// and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            super(itemView);

            tv_month_card_name = itemView.findViewById(R.id.tv_month_card_name);
            tv_month_card_pkLots = itemView.findViewById(R.id.tv_month_card_pkLots);
            tv_month_card_vehicleType = itemView.findViewById(R.id.tv_month_card_vehicleType);
            tv_month_card_price = itemView.findViewById(R.id.tv_month_card_price);
            tv_card_type = itemView.findViewById(R.id.tv_card_type);
            ll_month_card_wrapper = itemView.findViewById(R.id.ll_month_card_wrapper);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_adapter_month_card, parent, false);
        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the data model based on position
        final MonthCard card = list.get(position);

        holder.tv_month_card_name.setText(card.getCardName());
        holder.tv_month_card_pkLots.setText(card.getParkingLots());
        holder.tv_month_card_vehicleType.setText(card.getVehicleType());
        holder.tv_card_type.setText(card.getCtype());
        // "0.00" always gives two decimals and at least one integer digit: 1500 / 100.0 = 15.0
        // gives "15.00", and 5 gives "0.05".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        StringBuilder stringBuilder = new StringBuilder();
        // The month, season and year prices each add a labelled line when they are not -1. A
        // newline goes in only if text already exists, so a month price of 1500 and a year price
        // of 15000 give two lines, ￥15.00 and ￥150.00, with no blank line between them.
        if(card.getMonthPrice() != -1) {
            stringBuilder.append("月卡(30天)：");
            stringBuilder.append(String.format("￥%s", decimalFormat.format(card.getMonthPrice() / 100.0)));
        }
        if(card.getSeasonPrice() != -1){
            if (stringBuilder.length() != 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append("季卡(90天)：");
            stringBuilder.append(String.format("￥%s", decimalFormat.format(card.getSeasonPrice() / 100.0)));
        }
        if(card.getYearPrice() != -1) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append("年卡(365天)：");
            stringBuilder.append(String.format("￥%s", decimalFormat.format(card.getYearPrice() / 100.0)));
        }
        // The other price is appended with no newline before it: bizVal, then a unit chosen by
        // card type, then the price. For example, bizVal 10 on "次数卡" with otherPrice 2000 gives
        // "10次/￥20.00". For other card types no unit is added, and getCtype() must be non-null
        // here.
        if(card.getOtherPrice() != -1){
            stringBuilder.append(card.getBizVal());
            if(card.getCtype().equals("次数卡")){
                stringBuilder.append("次/");
            } else if(card.getCtype().equals("时长卡")){
                stringBuilder.append("分钟/");
            }
            stringBuilder.append(String.format("￥%s", decimalFormat.format(card.getOtherPrice() / 100.0)));
        }
        // The validity line always starts with a newline, even when no price line came before it.
        if(card.getValidRange()!= null && !card.getValidRange().isEmpty()){
            stringBuilder.append("\n有效期：");
            stringBuilder.append(card.getValidRange());
        }
        holder.tv_month_card_price.setText(stringBuilder.toString());

        final Context localContext = context;
        holder.ll_month_card_wrapper.setClickable(true);
        // The listener captures this card and the finished summary, so bizInfo carries the same
        // text shown in the row. The listener is replaced on every bind, so a recycled row opens
        // the card it currently shows.
        holder.ll_month_card_wrapper.setOnClickListener(v -> {
            Intent intent = new Intent(localContext, PayForCardActivity.class);
            intent.putExtra("cardNo", card.getCardNo());
            intent.putExtra("cardName", card.getCardName());
            intent.putExtra("parkingLots", card.getParkingLots());
            intent.putExtra("vehicleType", card.getVehicleType());
            intent.putExtra("monthPrice", card.getMonthPrice());
            intent.putExtra("seasonPrice", card.getSeasonPrice());
            intent.putExtra("yearPrice", card.getYearPrice());
            intent.putExtra("cardType", card.getCtype());
            intent.putExtra("otherPrice", card.getOtherPrice());
            intent.putExtra("bizInfo", stringBuilder.toString());
            localContext.startActivity(intent);
        });
    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        // Reads the size of the live list, so any change to that list outside the adapter changes
        // the count on the next layout.
        return list.size();
    }
}
