package com.bradeno.android.image;

import android.support.design.widget.TabLayout;

/**
 * Does nothing when called, for places that need a tab listener but ignore its events.
 */
public class EmptyTabListener implements TabLayout.a_2 {
  @Override
  public void a(TabLayout.d tab) {}
}
