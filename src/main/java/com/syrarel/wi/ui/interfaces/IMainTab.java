/*
 * Contract for a host exposing its sliding tab strip and selected tab index.
 */
package com.syrarel.wi.ui.interfaces;

import com.syrarel.wi.ui.tab.SlidingTabLayout;

public interface IMainTab {
	public SlidingTabLayout getSlidingTabLayout();
	public int getCurrentTab();
}
