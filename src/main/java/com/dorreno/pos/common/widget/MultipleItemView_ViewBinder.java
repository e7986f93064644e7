/*
 * Lets Butter Knife bind a MultipleItemView by returning a new MultipleItemView_ViewBinding, which
 * does the lookups and later unbinding.
 */
package com.dorreno.pos.common.widget;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MultipleItemView_ViewBinder implements ViewBinder<MultipleItemView> {
  @Override
  public Unbinder bind(Finder finder, MultipleItemView target, Object source) {
    return new MultipleItemView_ViewBinding<>(target, finder, source);
  }
}
