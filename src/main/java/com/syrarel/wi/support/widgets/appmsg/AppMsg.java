/*
 * Builds a padded, centred, white-text TextView on the style's background colour, and on show lays
 * it over the top of the activity's content frame until the style's duration runs out. A Style
 * pairs a display time in milliseconds with an ARGB colour. STYLE_ALERT is the only style defined
 * here.
 */
package com.syrarel.wi.support.widgets.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message shown across the top of an activity for a few seconds.
 */
public class AppMsg {

    public static class Style {
        final int duration;
        final int background;

        Style(int duration, int background) {
            this.duration = duration;
            this.background = background;
        }
    }

    /** White on red, for 3 seconds. */
    public static final Style STYLE_ALERT = new Style(3000, 0xffcc3333);

    private final Activity mActivity;
    private final TextView mView;
    private final Style mStyle;

    private AppMsg(Activity activity, TextView view, Style style) {
        mActivity = activity;
        mView = view;
        mStyle = style;
    }

    public static AppMsg makeText(Activity activity, CharSequence text, Style style) {
        TextView view = new TextView(activity);
        // 8 dp in pixels, for example 16 px on each side at density 2.0.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(style.background);
        view.setText(text);
        return new AppMsg(activity, view, style);
    }

    /** Adds the message over the top of the content view and removes it when its time is up. */
    public void show() {
        // android.R.id.content is the activity's content FrameLayout, so FrameLayout params with
        // Gravity.TOP pin the message to the top edge. Because it is added last, it is drawn over
        // the other children.
        final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Posted on the message's own view, so the removal runs on the UI thread after the style's
        // duration in milliseconds.
        mView.postDelayed(new Runnable() {
            public void run() {
                content.removeView(mView);
            }
        }, mStyle.duration);
    }
}
