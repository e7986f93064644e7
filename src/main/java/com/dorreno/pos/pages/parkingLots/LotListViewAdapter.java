package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lot names in the lot picker; resource is a layout whose root is a TextView.
 */
public class LotListViewAdapter extends ArrayAdapter<String> {

    public LotListViewAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
