/*
 * Implements every TabLayout tab callback as a no-op, for callers that need a listener but ignore
 * tab events.
 */
package com.bradeno.android.image;

import android.support.design.widget.TabLayout;

public class EmptyTabListener implements TabLayout.OnTabSelectedListener {
  @Override
  public void onTabSelected(TabLayout.Tab tab) {}

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {}

  @Override
  public void onTabReselected(TabLayout.Tab tab) {}
}
