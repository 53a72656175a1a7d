/*
 * Shows a loading dialog while the view is built, asks the global context to enter the live
 * service, and on success opens the MainIPTV screen and records that it was opened. The offLine
 * callback closes the dialog, and a backError code of "111" also puts an internet error message in
 * the text view. onResume then uses isFirst and liveOpened to tell the host activity when the user
 * comes back from that screen.
 */
package com.syrarel.wi.ui.videolive;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jp.iptv.listener.EventListener;
import com.jp.iptv.ui.main.MainIPTV;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.DialogUtil;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.main.MainActivity;

public class VideoLiveFragment extends AbstractAppFragment {

	// 是否等待登录回调
	private boolean mIsWaitingLogin;
	private static final String CACHE_KEY_PREFIX = "active_list";
	private TextView txtUserName;
	private Button btnLogout;
	private LinearLayout llydataupdate, llyUserInfo, llyAbout, llyCheckUpdate,llyFeedback;
	private SharePreferenceUtil sharePreferenceUtil;
	TextView tv;
	View view;
	private Dialog requestDialog;
	/**
	 * Static, so every instance of this fragment shares the one application-wide context set in
	 * onCreateView.
	 */
	private static Context mContext;
	public boolean isFirst = true;
	private boolean liveOpened;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.videolive_fragment, container, false);
		tv = (TextView) view.findViewById(R.id.txt_ch2u);
		mContext= GlobalContext.getInstance();
		// The dialog is created and shown before the entrance call so that the callbacks below can
		// cancel it.
		requestDialog = DialogUtil.getRequestDialogForBlack(getActivity(), getString(R.string.progress_video_loading));
		requestDialog.show();
					
		GlobalContext.getInstance().wistEntrance(new EventListener() {
			@Override
			public void success() {
				Intent intent = new Intent();
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // The intent is built against the application context held in mContext, but it is
			    // started from the host activity.
			    intent.setClass(mContext, MainIPTV.class);
			    VideoLiveFragment.this.getActivity().startActivity(intent);
			    // Set before the dialog is cancelled so that the resume on returning from the live
			    // screen calls liveBack.
			    liveOpened = true;
				requestDialog.cancel();
			}
			
			@Override
			public void offLine() {
				requestDialog.cancel();
				
			}
			
			@Override
			public void fail() {

			}
			
			@Override
			public void loginSuccess(String string, String pwString) {
				
			}
			@Override
			public void backSuccess(String str) {

			}
			@Override
			public void backError(String str) {
				// Only the code "111" is handled here; with any other code the dialog stays on
				// screen.
				if(str.equals("111")){
					tv.setText(R.string.message_internet_error);
					requestDialog.cancel();
				}
			}
		},getActivity(),tv);
		
		return view;
	}
	
	
	@Override
	public void onResume() {
		// The first resume after the view is created only clears the flag. The next one on
		// returning from the live screen, once it was opened, resets it and calls liveBack on the
		// host, which must be a MainActivity.
		if (isFirst) {
			isFirst = false;
		}
		else if (liveOpened) {
			liveOpened = false;
			isFirst=true;
			((MainActivity)getActivity()).liveBack();
		}
		super.onResume();
	}
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch has only a default case, so every item goes on to the superclass.
		switch (item.getItemId()) {
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
