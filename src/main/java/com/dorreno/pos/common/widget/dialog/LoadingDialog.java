package com.dorreno.pos.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.dorreno.pos.R;

/**
 * Modal "please wait" dialog: a spinner with a line of text. It cannot be cancelled by the user;
 * the screen that shows it dismisses it when the request ends.
 */
public class LoadingDialog extends Dialog {

    private final TextView tvTitle;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        tvTitle = findViewById(R.id.tv_loading_title);
    }

    public void setTitleText(String text) {
        tvTitle.setText(text);
    }
}
