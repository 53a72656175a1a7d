/*
 * Shows the channel adapter from LiveIPTV in a MyListView that supports pull-to-refresh and
 * drag-to-reorder. onAttach takes the adapter from the activity, and onActivityCreated binds it
 * and installs the refresh listener. A refresh posts device fields to the channel list service in
 * the background, stores a non-empty reply with setBaseData, then redraws the list. Dragging
 * starts with startDrag, which floats a bitmap of the row above the window; onDrag moves it and
 * auto-scrolls, and onDrop turns list positions into adapter indices and calls changeItem. The
 * static instance and myAdapter let ChannelListAdapter reach the current fragment.
 */
package com.jp.iptv.ui.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import com.jp.iptv.view.MyListView;

import java.util.ArrayList;

public class ChannelListFragment extends ListFragment {
	/**
	 * Set only on the first onCreate; later fragments keep the first activity.
	 */
	private static Context myContext;
	public static BaseAdapter myAdapter = null;
	private static final String LOGTAG = ChannelListFragment.class
			.getSimpleName();
	/**
	 * Set in onCreate and read through instance(); the shutdown hook clears it.
	 */
	public static ChannelListFragment instance = null;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;

	private int dragPoint;
	private int dragOffset;
	/**
	 * List positions, including the header at 0: dragSrcPosition is where the drag started and
	 * dragPosition the last row found under the finger.
	 */
	private int dragPosition;
	private int dragSrcPosition;
	private ImageView dragImageView;
	private int downScrollBounce;
	private int upScrollBounce;

	private int scaledTouchSlop;
	MyListView myList;
	LiveIPTV mainActivity;
	int sx, sy, ry;
	/**
	 * Flipped by long presses on channel icons in ChannelListAdapter.
	 */
	boolean isShowTime = false;
	View rootView;

	public static ChannelListFragment instance() {
		return instance;
	}

	public void updateItems() {
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (LiveIPTV) activity;
		// The activity supplies the adapter, so attaching must come before onActivityCreated binds
		// it.
		myAdapter = mainActivity.getChannelData();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (myContext == null) {
			myContext = getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(GlobalApplication
				.getResourcesLayout("tab_list"), container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(myAdapter);
		// The layout's list must be a MyListView for this cast and for the refresh and drag calls.
		myList = (MyListView) getListView();
		scaledTouchSlop = ViewConfiguration.get(mainActivity.getBaseContext())
				.getScaledTouchSlop();
		myList.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {

				GlobalApplication.getInstance().updateList();
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							String sec = Util.getSecCode();
							GlobalApplication ga = GlobalApplication
									.getInstance();
							// key and value are parallel lists kept aligned by index; the optional
							// sec and w pairs are appended only when present.
							ArrayList<String> key = new ArrayList<String>();
							ArrayList<String> value = new ArrayList<String>();
							key.add(0, "t");
							value.add(0, String.valueOf(ga.getUpdateTime()));
							key.add(1, "country");
							value.add(1, GlobalApplication.country);
							key.add(2, "mc");
							value.add(2, GlobalApplication.mac);
							key.add(3, "im");
							value.add(3, GlobalApplication.imei);
							if (!sec.isEmpty()) {
								key.add(key.size(), "sec");
								value.add(value.size(), sec);
							}

							//判斷WIFI上網
							String ssid = NetUtil
									.getWIFISSID(mainActivity);
							if (ssid != null) {
								key.add(key.size(), "w");
								value.add(value.size(), ssid);
							}
							String r = NetUtil.doPost(
									"http://channels.example/iptv/channelList",
									key.toArray(new String[key.size()]), value
											.toArray(new String[value.size()]),
									true);
							// An empty or null reply sets state to -1 and shows a toast, which is
							// posted to the UI thread because this runs in the background.
							if (r != null && !r.isEmpty()) {
								ga.setBaseData(r, null);
							} else {
								ga.state = -1;
								mainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												mainActivity,
												GlobalApplication
														.getResourcesString("download_error"),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (Exception e) {
							// Failures are only printed; onPostExecute still runs and ends the
							// refresh.
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the UI thread after success or failure, redraws the rows and
						// clears the pull-to-refresh state.
						myAdapter.notifyDataSetChanged();
						myList.onRefreshComplete();
					}
				}.execute();

			}
		});

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onPause() {
		LogUtil.v(LOGTAG, "~~~ onPause ~~~");
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtil.v(LOGTAG, "~~~ onStop ~~~");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		LogUtil.v(LOGTAG, "~~~ onDestroy ~~~");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		LogUtil.v(LOGTAG, "~~~ onStart ~~~");
		super.onStart();
	}

	@Override
	public void onResume() {
		LogUtil.v(LOGTAG, "~~~ onResume ~~~");
		super.onResume();
	}

	public void startDrag(Bitmap bm, int y) {
		// Removes any earlier overlay so only one floats at a time.
		stopDrag();
		// The dragged row and the bands near the list's top and bottom third that scroll it.
		dragSrcPosition = dragPosition = myList.pointToPosition(0, y);
		upScrollBounce = myList.getHeight() / 3;
		downScrollBounce = myList.getHeight() * 2 / 3;
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
		windowParams.y = y - dragPoint + dragOffset;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay can take neither focus nor touches, so the finger's events keep going to the
		// list.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;
		ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(bm);
		windowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		windowManager.addView(imageView, windowParams);
		dragImageView = imageView;
	}

	public void stopDrag() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

	public void onDrag(int y) {
		if (dragImageView != null) {
			windowParams.alpha = 0.8f;
			windowParams.y = y - dragPoint + dragOffset;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}
		// Only valid positions update dragPosition, so passing over a gap or divider keeps the
		// last row.
		int tempPosition = myList.pointToPosition(0, y);
		if (tempPosition != myList.INVALID_POSITION) {
			dragPosition = tempPosition;
		}

		int scrollHeight = 0;
		// With a 900 px list, y below 300 moves the tracked row down 8 px, scrolling toward
		// earlier rows, and y above 600 moves it up 8 px, toward later rows.
		if (y < upScrollBounce) {
			scrollHeight = 8;
		} else if (y > downScrollBounce) {
			scrollHeight = -8;
		}
		// The row at dragPosition may have scrolled off screen, and then there is nothing to move.
		View row = myList.getChildAt(dragPosition - myList.getFirstVisiblePosition());
		if (scrollHeight != 0 && row != null) {
			myList.setSelectionFromTop(dragPosition, row.getTop() + scrollHeight);
		}
	}

	public void onDrop(int y) {
		// The list wraps the adapter with its header, so counts include the header and position 0
		// is not a channel.
		HeaderViewListAdapter ha = (HeaderViewListAdapter) myList.getAdapter();
		int tempPosition = myList.pointToPosition(0, y);
		if (tempPosition != myList.INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		// Drops above the second visible child snap to the first channel, and drops below the last
		// child snap to the last row.
		if (y < myList.getChildAt(1).getTop()) {
			dragPosition = 1;
		} else if (y > myList.getChildAt(myList.getChildCount() - 1)
				.getBottom()) {
			dragPosition = ha.getCount() - 1;
		}
		// Position 0, the header, is excluded, and both positions drop by one for the header;
		// dragging from list row 3 to row 1 calls changeItem(2, 0).
		if (dragPosition > 0 && dragPosition < ha.getCount()) {
			ChannelListAdapter adapter = (ChannelListAdapter) myAdapter;
			adapter.changeItem(dragSrcPosition - 1, dragPosition - 1);
			adapter.notifyDataSetChanged();
		}
		// Always called, whether or not a move happened.
		myList.itemChange(false);
		return;
	}

	static {
		// At JVM shutdown the static fragment and adapter references are dropped.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (instance != null) {
					instance = null;
					myAdapter = null;
				}
			}
		});
	}
}
