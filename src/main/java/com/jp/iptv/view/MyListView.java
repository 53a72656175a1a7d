/*
 * Starts a pull when a finger drags with row 0 visible, and grows the header's top padding by half
 * the drag distance. Releasing beyond the header's height plus 20 px fires onRefresh and stays in
 * refresh mode until onRefreshComplete. Pulling is ignored while a row is dragged, while
 * refreshing, or with no listener.
 */
package com.jp.iptv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/** A ListView that refreshes when it is pulled down from its top; its first row is the pull header. */
public class MyListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView header;
	private OnRefreshListener refreshListener;
	private boolean dragging, refreshing;
	/**
	 * A value of -1 means no pull is under way.
	 */
	private float startY = -1;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("\u2193");
		header.setPadding(0, 0, 0, 0);
		// Adding the header as not selectable means taps on it produce no item click.
		addHeaderView(header, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** A row is dragged (true) or dropped (false): no pull while it moves. */
	public void itemChange(boolean dragging) {
		this.dragging = dragging;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText("\u2193");
		header.setPadding(0, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging && !refreshing && refreshListener != null) {
			// Computed from the start point before the switch updates it; for example a 200 px
			// drag gives 100 px of padding.
			int pull = startY < 0 ? 0 : (int) (ev.getY() - startY) / 2;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began mid-list starts the pull once row 0 scrolls into view.
				if (startY < 0 && getFirstVisiblePosition() == 0)
					startY = ev.getY();
				header.setPadding(0, Math.max(0, pull), 0, 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// CANCEL always snaps back. For a 40 px header, pull must exceed 60, which needs a
				// drag of at least 122 px.
				if (pull > header.getHeight() + 20 && ev.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					header.setText("\u21bb");
					refreshListener.onRefresh();
				} else {
					header.setPadding(0, 0, 0, 0);
				}
				break;
			}
		}
		// Always passed on, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}
}
