/*
 * Binds and releases the child views of a MultipleItemView. The constructor looks up each view by
 * resource id in the source through the finder and stores it in a field of the target. unbind
 * later nulls those same fields and drops the target, so each binding can be cleared only once.
 */
package com.dorreno.pos.common.widget;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.dorreno.pos.R;

public class MultipleItemView_ViewBinding<T extends MultipleItemView> implements Unbinder {
    protected T target;

    public MultipleItemView_ViewBinding(T target, Finder finder, Object source) {
        this.target = target;

        // Every lookup is required: a missing id, or a view of the wrong class for typed lookups,
        // makes the finder throw with the quoted field name in its message.
        target.rlLayout = finder.findRequiredViewAsType(source, R.id.rl_layout, "field 'rlLayout'", RelativeLayout.class);
        target.ivLeft = finder.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.tvLeft = finder.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
        target.ivRight = finder.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
        target.tvRight = finder.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
        target.edtText = finder.findRequiredViewAsType(source, R.id.edt_text, "field 'edtText'", EditText.class);
        target.layout = finder.findRequiredViewAsType(source, R.id.ll_right, "field 'layout'", LinearLayout.class);
        target.content = finder.findRequiredViewAsType(source, R.id.rl_content, "field 'content'", LinearLayout.class);
        // The two divider lines are fetched as plain views with no type check.
        target.topLine = finder.findRequiredView(source, R.id.line_top, "field 'topLine'");
        target.bottomLine = finder.findRequiredView(source, R.id.line_bottom, "field 'bottomLine'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind call finds the target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.rlLayout = null;
        target.ivLeft = null;
        target.tvLeft = null;
        target.ivRight = null;
        target.tvRight = null;
        target.edtText = null;
        target.layout = null;
        target.content = null;
        target.topLine = null;
        target.bottomLine = null;

        // Clearing this reference is what marks the binding as spent.
        this.target = null;
    }
}
