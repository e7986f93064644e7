/*
 * Lays out a flat list of plate strings in a ListView as rows of up to five cells. getCount gives
 * the number of rows, and getView cuts each row's slice from the list, fills as many of the five
 * TextViews as there are plates and hides the rest. A tap on a cell passes its text to the
 * listener set through setOnItemClickListener. The list passed to the constructor is kept as the
 * same reference, not copied.
 */
package com.dorreno.pos.pages.inputPlateNo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorreno.pos.R;

import java.util.ArrayList;
import java.util.List;

/*
* 车牌号选择适配器（每行显示最多5个车牌号）
*
* */

public class PlateNumberListViewAdapter extends BaseAdapter {
    /**
     * Called with the tapped cell's plate text; it must be set before any cell is tapped.
     */
    private onItemClickListener mOnItemClickListener;
    private LayoutInflater inflater;
    protected Context context;
    /**
     * Row layout inflated in getView; it must contain the five tv_plate_number_row ids.
     */
    private int resource;
    protected ArrayList<String> list;
    public interface onItemClickListener {
        public void onItemClick(String plateText);
    }

    public static class ViewHolder {
        TextView row5,row4,row3,row2,row1;
    }

    /**
     * Constructor
     * @param context : A reference to a context
     * @param resource : The id of the layout to be used to as a cell in a ListView which will be
     *                 shared amongst some other TextViews
     */
    public PlateNumberListViewAdapter(Context context, int resource, ArrayList<String> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        // A null list becomes an empty one, so getCount returns 0 and no row is built.
        if (list == null)
            this.list = new ArrayList<>();
        else
            this.list = list;
    }

    @Override
    public int getCount() {
        // Rounds up: 12 plates give 12/5 = 2 with remainder 2, so 3 rows; 10 plates give exactly
        // 2.
        if (list.size() % 5 > 0) {
            // in case items in the lists does not make a multiple of 5
            return list.size()/5 + 1;
        }

        return list.size()/5;
    }
    /**
     * Number of plates, as opposed to getCount, which counts rows.
     */
    public int getListLen() {
        return list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row view already carries its holder in its tag, so the lookups run only once
        // per inflated view.
        if (convertView == null) {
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

        final int listLen = list.size();
        // The last row may be short: with 12 plates, row 2 gives 12 - 10 = 2 cells, so the slice
        // is subList(10, 12).
        final int cellLen = (listLen - position*5 < 5) ? (listLen - position*5) : 5;
        // The click handlers below read from this slice when tapped, not when bound.
        final List<String> itemList = list.subList(position*5, position*5+cellLen);

        // Row1 is never hidden, because every row position below getCount has at least one plate.
        if (itemList.size() > 0) {
            holder.row1.setText(itemList.get(0));
            holder.row1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(itemList.get(0));
                }
            });
            if (itemList.size() > 1) {
                // Set VISIBLE again because a recycled view may still be hidden from a shorter
                // last row.
                holder.row2.setVisibility(View.VISIBLE);
                holder.row2.setText(itemList.get(1));
                holder.row2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick(itemList.get(1));
                    }
                });
                if (itemList.size() > 2) {
                    holder.row3.setVisibility(View.VISIBLE);
                    holder.row3.setText(itemList.get(2));
                    holder.row3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnItemClickListener.onItemClick(itemList.get(2));
                        }
                    });
                    if (itemList.size() > 3) {
                        holder.row4.setVisibility(View.VISIBLE);
                        holder.row4.setText(itemList.get(3));
                        holder.row4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mOnItemClickListener.onItemClick(itemList.get(3));
                            }
                        });
                        if (itemList.size() > 4) {
                            holder.row5.setVisibility(View.VISIBLE);
                            holder.row5.setText(itemList.get(4));
                            holder.row5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mOnItemClickListener.onItemClick(itemList.get(4));
                                }
                            });
                        } else {
                            // INVISIBLE rather than GONE keeps the empty cells' space, so the
                            // cells of a short row stay in their columns.
                            holder.row5.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.row4.setVisibility(View.INVISIBLE);
                        holder.row5.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.row3.setVisibility(View.INVISIBLE);
                    holder.row4.setVisibility(View.INVISIBLE);
                    holder.row5.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.row2.setVisibility(View.INVISIBLE);
                holder.row3.setVisibility(View.INVISIBLE);
                holder.row4.setVisibility(View.INVISIBLE);
                holder.row5.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }
    /**
     * Replaces any earlier listener; the handlers look it up only when a cell is tapped, so it
     * applies to rows already on screen.
     */
    public void setOnItemClickListener(onItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
