/*
 * Contract for a pager host, giving access to its ViewPager, the adapter and the fragment
 * currently shown.
 */
package com.syrarel.wi.ui.interfaces;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.syrarel.wi.ui.adapter.BaseViewPagerAdapter;

public interface IPagerFragment {
	public BaseViewPagerAdapter getPagerAdapter();
	public  Fragment getCurrentFragment();
	public ViewPager getViewPager();
}
