package com.dorreno.pos.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dorreno.pos.R;

/**
 * A list row: icon and text on the left, an edit field, text and icon on the right, with a line
 * above and below. The fields are bound by MultipleItemView_ViewBinding.
 */
public class MultipleItemView extends LinearLayout {

    RelativeLayout rlLayout;
    ImageView ivLeft;
    TextView tvLeft;
    ImageView ivRight;
    TextView tvRight;
    EditText edtText;
    LinearLayout layout;
    LinearLayout content;
    View topLine;
    View bottomLine;

    public MultipleItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_multiple_item, this, true);
        ButterKnife.bind(this);
    }
}
