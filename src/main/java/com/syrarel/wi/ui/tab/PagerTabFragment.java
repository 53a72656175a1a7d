/*
 * Base fragment for a main tab that holds a ViewPager of child fragments under a SlidingTabLayout
 * of page titles. onCreateView gets the adapter from the subclass, attaches it to the pager and
 * binds the strip. Until the view exists, the getters return null. Phone uses
 * PhoneTabPagerAdapter, and Chat builds an anonymous two-page adapter.
 */
package com.syrarel.wi.ui.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrarel.wi.R;
import com.syrarel.wi.ui.adapter.BaseViewPagerAdapter;
import com.syrarel.wi.ui.adapter.PhoneTabPagerAdapter;
import com.syrarel.wi.ui.chat.friend.FriendFragment;
import com.syrarel.wi.ui.chat.message.MessageFragment;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.interfaces.IPagerFragment;

/**
 * A main tab that pages through its own fragments under a strip of their titles: Phone and Chat.
 */
public abstract class PagerTabFragment extends AbstractAppFragment implements IPagerFragment {
    private BaseViewPagerAdapter mAdapter;
    private ViewPager mViewPager;

    protected abstract BaseViewPagerAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_pager, container, false);
        // Built again for each view with getChildFragmentManager, so the page fragments belong to
        // this fragment and not to the activity.
        mAdapter = createAdapter();
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // The strip is bound after setAdapter because setViewPager reads the adapter's count and
        // titles straight away.
        mViewPager.setAdapter(mAdapter);
        ((SlidingTabLayout) view.findViewById(R.id.sliding_tabs)).setViewPager(mViewPager);
        return view;
    }

    public BaseViewPagerAdapter getPagerAdapter() {
        return mAdapter;
    }

    public Fragment getCurrentFragment() {
        // getItemAt is BaseViewPagerAdapter's method, given the pager's current index.
        return mAdapter.getItemAt(mViewPager.getCurrentItem());
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /** Dial pad, call log, contacts. */
    public static class Phone extends PagerTabFragment {
        protected BaseViewPagerAdapter createAdapter() {
            return new PhoneTabPagerAdapter(getChildFragmentManager());
        }
    }

    /** Friends, conversations. */
    public static class Chat extends PagerTabFragment {
        protected BaseViewPagerAdapter createAdapter() {
            return new BaseViewPagerAdapter(getChildFragmentManager()) {
                // The count has to match what getPageTitle and createItem handle: 0 is friends,
                // and every other position is messages.
                public int getCount() {
                    return 2;
                }

                public CharSequence getPageTitle(int position) {
                    return getString(position == 0 ? R.string.chat_tab_friends : R.string.chat_tab_messages);
                }

                protected Fragment createItem(int position) {
                    return position == 0 ? FriendFragment.newInstance() : MessageFragment.newInstance();
                }
            };
        }
    }
}
