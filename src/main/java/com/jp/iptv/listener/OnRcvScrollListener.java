/*
 * Maps scroll-state changes onto three hooks: scrolling, stopped, and stopped at the bottom.
 */
package com.jp.iptv.listener;

import android.support.v7.widget.RecyclerView;

/** Turns a RecyclerView's scrolling into the stop, bottom and scrolling events. */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener implements OnScrollEvenListener {

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		// Every non-idle state, dragging or settling, is reported as scrolling.
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			onScrollStop();
			// canScrollVertically(1) is false once the list cannot move further down, so bottom is
			// reported only after a scroll has settled at the end.
			if (!recyclerView.canScrollVertically(1))
				onBottom();
		} else {
			onScrolling();
		}
	}

	/**
	 * All three hooks are empty; subclasses override the ones they need.
	 */
	@Override
	public void onScrollStop() {
	}

	@Override
	public void onBottom() {
	}

	@Override
	public void onScrolling() {
	}
}
