/*
 * Supplies the phone screen's pager with one page per PhoneTab constant, along with that page's
 * title and fragment. Each fragment is created by reflection from the tab's class.
 */
package com.syrarel.wi.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.tab.PhoneTab;

public class PhoneTabPagerAdapter extends BaseViewPagerAdapter {

    public PhoneTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final int getCount() {
        return PhoneTab.values().length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Returns an empty title when the index has no tab or the tab's title resource is 0.
        PhoneTab tab = PhoneTab.getTabByIdx(position);
        int title = 0;
        String result = "";
        if (tab != null) {
            title = tab.getTitle();
        }
        if (title != 0) {
            result = GlobalContext.getInstance().getString(title);
        }
        return result;
    }

    @Override
    protected Fragment createItem(int position) {
        Fragment fragment = null;
        // The position is reduced modulo 3, so position 4 builds the tab at index 1.
        int idx = position % 3;
        try {
            // Needs an accessible no-argument constructor on the tab's class; on failure the stack
            // trace is printed and null is returned.
            fragment = (Fragment) PhoneTab.values()[idx].getClz().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }
}
