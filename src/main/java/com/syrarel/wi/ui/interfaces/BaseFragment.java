/*
 * Base fragment with a click hook and a back-press hook that subclasses override; both do nothing
 * by default.
 */
package com.syrarel.wi.ui.interfaces;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment implements View.OnClickListener {

	protected static final int STATE_NONE = 0;
	protected static final int STATE_REFRESH = 1;
	protected static final int STATE_LOADMORE = 2;
	/**
	 * Holds one of the STATE_ constants and starts at STATE_NONE.
	 */
	protected int mState = STATE_NONE;

	protected void hideWaitDialog() {
		if (getActivity() == null)
			return;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * @return 返回true表示onBackPressed已经被处理过
	 */
	public boolean onBackPressed() {
		return false;
	}

}
