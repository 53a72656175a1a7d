/*
 * A horizontal scroll view holding one row of equal-width tab labels built from a ViewPager's
 * adapter. setViewPager rebuilds the row and links both ways: a tap calls setCurrentItem, and a
 * page change updates which label is selected. The tab_text colour state list draws the selected
 * label differently.
 */
package com.syrarel.wi.ui.tab;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.wi.R;

/**
 * A strip of a ViewPager's page titles: tapping one shows its page, the current one is selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout mStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the strip to the view's width, so the weighted tabs share it
        // evenly when they fit.
        setFillViewport(true);
        mStrip = new LinearLayout(context);
        addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setViewPager(final ViewPager pager) {
        mStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels, for example 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextColor(getResources().getColorStateList(R.color.tab_text));
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            mStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Keeps the selected label in step when the page changes by a swipe as well as by a tap.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the starting page, since onPageSelected doesn't fire for the page already shown.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < mStrip.getChildCount(); i++)
            mStrip.getChildAt(i).setSelected(i == position);
    }
}
