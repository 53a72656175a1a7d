/*
 * A fixed tab list: idx is the pager position, and the label is looked up by resName each time it
 * is asked for.
 */
package com.jp.iptv.ui.main;

import com.jp.iptv.GlobalApplication;

/** The tabs of MainIPTV, in page order: idx is the page, resName the label's string. */
public enum MainTabFragment {
	LIVE(0, "jpiptv_tab_live"), VOD(1, "jpiptv_tab_vod");

	private final int idx;
	private final String resName;

	MainTabFragment(int idx, String resName) {
		this.idx = idx;
		this.resName = resName;
	}

	public int getIdx() {
		return idx;
	}

	public int getResName() {
		// Returns the int that GlobalApplication.getResourcesString gives for resName, resolved on
		// every call.
		return GlobalApplication.getResourcesString(resName);
	}
}
