/*
 * Common abstract base for view-pager adapters, passing the fragment manager to the caching
 * state-pager adapter.
 */
package com.syrarel.wi.ui.adapter;

import android.support.v4.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

public abstract class BaseViewPagerAdapter extends CacheFragmentStatePagerAdapter {
    public BaseViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
