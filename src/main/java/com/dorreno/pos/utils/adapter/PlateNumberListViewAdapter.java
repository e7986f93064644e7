/*
 * Feeds a ListView from a flat list of plate strings, packing five consecutive plates into the
 * five TextViews of each row. getCount gives the number of rows, and getView slices the list for
 * its row, then fills the cells or hides the unused ones. A tap on a cell hands that plate to the
 * listener set through setOnItemClickListener. Recycled rows keep their TextViews in a ViewHolder
 * stored as the view tag.
 */
package com.dorreno.pos.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorreno.pos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows plate numbers in rows of five entries.
 */
public class PlateNumberListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    protected Context context;
    protected ArrayList<String> list;
    private int resource;
    private onItemClickListener mOnItemClickListener;

    /**
     * A null list is replaced by an empty one; otherwise the caller's list is kept by reference,
     * so later changes to it appear once the views are rebound.
     */
    public PlateNumberListViewAdapter(Context context, int resource, ArrayList<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        if (list == null) {
            this.list = new ArrayList<String>();
        } else {
            this.list = list;
        }
    }

    @Override
    public int getCount() {
        // Rounds up: 12 plates give 12 / 5 = 2 full rows plus one for the remainder of 2, so 3; 10
        // plates give exactly 2, and 0 give 0.
        if (list.size() % 5 > 0) {
            return list.size() / 5 + 1;
        }
        return list.size() / 5;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent; each new view gets its holder attached as a tag, which
            // the else branch reads back on reuse.
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.row1 = convertView.findViewById(R.id.tv_plate_number_row1);
            holder.row2 = convertView.findViewById(R.id.tv_plate_number_row2);
            holder.row3 = convertView.findViewById(R.id.tv_plate_number_row3);
            holder.row4 = convertView.findViewById(R.id.tv_plate_number_row4);
            holder.row5 = convertView.findViewById(R.id.tv_plate_number_row5);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int size = list.size();
        // The row starts at position * 5 and takes at most five plates; with 12 plates and
        // position 2, p is 10, l is min(2, 5) = 2, and subList(10, 12) holds the last two plates.
        int p = position * 5;
        int l = size - p < 5 ? size - p : 5;
         List<String> itemList = list.subList(p, l + p);
        // For any position below getCount the slice holds at least one plate, so the first cell is
        // always filled and shown.
        if (itemList.size() > 0) {
            holder.row1.setText(itemList.get(0));
            holder.row1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set before a tap, since it is called here without a
                    // null check.
                    mOnItemClickListener.onItemClick( itemList.get(0));
                }
            });

            if (itemList.size() > 1) {
                // VISIBLE is set again because a recycled view may have had this cell hidden for a
                // shorter last row.
                holder.row2.setVisibility(View.VISIBLE);
                holder.row2.setText( itemList.get(1));
                holder.row2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick( itemList.get(1));
                    }
                });
            } else {
                // Once a slot has no plate, it and every later cell are hidden and the method
                // returns early; INVISIBLE, unlike GONE, keeps their space in the layout.
                holder.row2.setVisibility(View.INVISIBLE);
                holder.row3.setVisibility(View.INVISIBLE);
                holder.row4.setVisibility(View.INVISIBLE);
                holder.row5.setVisibility(View.INVISIBLE);
                return convertView;
            }

            if (itemList.size() > 2) {
                holder.row3.setVisibility(View.VISIBLE);
                holder.row3.setText( itemList.get(2));
                holder.row3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick( itemList.get(2));
                    }
                });
            } else {
                holder.row3.setVisibility(View.INVISIBLE);
                holder.row4.setVisibility(View.INVISIBLE);
                holder.row5.setVisibility(View.INVISIBLE);
                return convertView;
            }

            if (itemList.size() > 3) {
                holder.row4.setVisibility(View.VISIBLE);
                holder.row4.setText( itemList.get(3));
                holder.row4.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick( itemList.get(3));
                    }
                });
            } else {
                holder.row4.setVisibility(View.INVISIBLE);
                holder.row5.setVisibility(View.INVISIBLE);
                return convertView;
            }

            if (itemList.size() > 4) {
                holder.row5.setVisibility(View.VISIBLE);
                holder.row5.setText( itemList.get(4));
                holder.row5.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick( itemList.get(4));
                    }
                });
            } else {
                holder.row5.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Caches the five cells found in the inflated layout so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView row1;
        TextView row2;
        TextView row3;
        TextView row4;
        TextView row5;
    }

    public void setOnItemClickListener(onItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Receives the plate text of the tapped cell.
     */
    public interface onItemClickListener {
        void onItemClick(String item);
    }
}
