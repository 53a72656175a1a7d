/*
 * Shows a paged list of videos for the current group in a RecyclerView, fetching pages over HTTP
 * on worker threads. onCreateView picks a layout manager, installs a touch blocker and a scroll
 * listener, then calls init, which runs initList: that fetches the first 12 videos and posts
 * message 1 so newData builds the adapter over the shared mListData. Reaching the bottom runs
 * addList, which asks for 6 more from the current list size and posts message 2 so updataData
 * appends them and refreshes the adapter. Most state is static and shared by every instance:
 * lastPage and isHttpLoading stop requests, and mIsRefreshing blocks touches while a load runs.
 */
package com.jp.iptv.ui.vod;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.listener.OnRcvScrollListener;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends Fragment {

	RecyclerView mRecyclerView;
	private GridLayoutManager gridLayoutManager;

	/**
	 * Static context, set by newInstance or, failing that, in onCreate; updataData casts it to
	 * Activity.
	 */
	private static Context mContext;
	/**
	 * Layout kinds stored under the "type" argument; newInstance always writes TYPE_LINEAR_LAYOUT.
	 */
	public final static int TYPE_LINEAR_LAYOUT = 1;
	public final static int TYPE_GRID_LAYOUT = 2;
	public final static int TYPE_STAGGERED_GRID_LAYOUT = 3;

	private int type = TYPE_LINEAR_LAYOUT;
	/**
	 * Set in onCreateView; refreshStatus treats a non-null value as proof that a view exists.
	 */
	private static View fragmentView;

	/**
	 * Becomes true when the server answers lastPage == 1; from then on getVideoData returns null
	 * until initList resets it.
	 */
	public static boolean lastPage = false;

	/**
	 * Last instance that ran onCreate; VodIPTV.getFragment reuses it instead of building a new
	 * fragment.
	 */
	public static VideoListFragment instance = null;

	/**
	 * True while getVideoData waits on doPost; a second caller during that time gets null and
	 * sends no request.
	 */
	private static boolean isHttpLoading = false;

	public static VideoListFragment instance() {
		return instance;
	}

	private static VideoListAdapter mAdapter = null;

	/**
	 * 緩存列表
	 */
	public static ArrayList<JVideo> mListData = new ArrayList<JVideo>();

	/**
	 * The gid argument is not stored; the group is read later from the hosting VodIPTV activity.
	 */
	public static VideoListFragment newInstance(Context context, int gid) {
		VideoListFragment fragmentFirst = new VideoListFragment();
		Bundle args = new Bundle();
		args.putInt("type", TYPE_LINEAR_LAYOUT);
		fragmentFirst.setArguments(args);
		mContext = context;
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Covers a fragment recreated by the system without newInstance, which leaves mContext
		// null.
		if (mContext == null)
			mContext = this.getActivity();

		if (getArguments() != null) {
			type = getArguments().getInt("type", TYPE_LINEAR_LAYOUT);
		}

		instance = this;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser == true) {
			// 可见的处理想要进行的操作
			refreshStatus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing until both onCreateView and newData have run, so it can be called before the
	 * list exists.
	 */
	public static void refreshStatus() {
		if (fragmentView != null && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_recycler_view"), container, false);

		fragmentView = view;

		mRecyclerView = (RecyclerView) view.findViewById(GlobalApplication.getResourcesId("recycler_view"));

		// The grid manager is kept in a field because newData adds a span lookup to it.
		if (type == TYPE_GRID_LAYOUT) {
			gridLayoutManager = new GridLayoutManager(mContext, 2);
			mRecyclerView.setLayoutManager(gridLayoutManager);
		} else if (type == TYPE_STAGGERED_GRID_LAYOUT) {
			StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
			mRecyclerView.setLayoutManager(mLayoutManager);
		} else {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		}

		// Swallow touches while a refresh is in progress
		mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsRefreshing)
					return true;
				return false;
			}

		});

		mRecyclerView.addOnScrollListener(mOnScrollListener);

		// Starts loading only after the scroll listener is attached.
		init();

		return view;
	}

	public static boolean mIsScrolling = false;
	public static boolean mIsRefreshing = false;

	RecyclerView.OnScrollListener mOnScrollListener = new OnRcvScrollListener() {
		@Override
		public void onBottom() {
			super.onBottom();
			// Skips the request while a page is loading or after the last page; the fetch runs on
			// a new thread because it does network I/O, and the activity must be a VodIPTV.
			if (!isLoadingData && !lastPage)
				new Thread(new Runnable() {

					@Override
					public void run() {

						addList(((VodIPTV) VideoListFragment.this.getActivity()).gid);

					}
				}).start();
		}

		@Override
		public void onScrolling() {
			super.onScrolling();
			hideMarkViews();
			mIsScrolling = true;
		}

		@Override
		public void onScrollStop() {
			super.onScrollStop();
			showMarkViews();
			mIsScrolling = false;
		}
	};

	public void init() {
		// Set before the worker starts, so touches are swallowed until newData clears the flag.
		mIsRefreshing = true;
		new Thread(new Runnable() {

			@Override
			public void run() {

				initList();

			}
		}).start();
	}

	private void hideMarkViews() {

	}

	private void showMarkViews() {

	}

	/**
	 * Message 1 builds the adapter (first page) and message 2 appends a further page; both are
	 * ignored once mContext is null.
	 */
	Handler myHandler = new Handler(new android.os.Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mContext != null)
					newData();
				break;
			case 2:
				if (mContext != null)
					updataData();
				break;

			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Runs on a worker thread. It resets paging and loads the first 12 videos from offset 0.
	 * Message 1 is posted in every case, so a failed load shows what arrived and frees the list.
	 */
	public void initList() {

		// The first page is filled apart and handed over whole; the shown adapter keeps its list.
		ArrayList<JVideo> list = new ArrayList<JVideo>();
		// lastPage must be reset before getVideoData, which returns null while it is true;
		// otherwise reloading after the final page would show nothing.
		lastPage = false;
		isLoadingData = false;
		String _data = getVideoData(0, "12", ((VodIPTV) getActivity()).gid);

		if (_data != null && _data.length() > 0)
			try {
				JSONObject jo = new JSONObject(_data);
				// getInt throws when "lastPage" is missing, so the catch runs before any video is
				// read and an empty list is shown.
				if (jo.getInt("lastPage") == 1)
					lastPage = true;
				JSONArray listData = jo.getJSONArray("videos");
				for (int i = 0; i < listData.length(); i++) {
					// Each array element is turned back into text and parsed again as its own
					// JSONObject for the JVideo constructor.
					list.add(new JVideo(new JSONObject(listData.get(i).toString())));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		mListData = list;
		myHandler.sendEmptyMessage(1);
	}

	/**
	 * True from the start of addList until updataData runs; onBottom checks it so one bottom hit
	 * does not start a second load.
	 */
	boolean isLoadingData = false;

	/**
	 * The offset is the number of videos already held: with 12 loaded, it asks for 6 starting at
	 * 12. The raw array is kept in listData and turned into JVideo objects later in updataData.
	 */
	public void addList(int gid) {

		mIsRefreshing = true;
		isLoadingData = true;
		String _data = getVideoData(mListData.size(), "6", gid);

		if (_data != null && _data.length() > 0)
			try {
				JSONObject jo = new JSONObject(_data);
				if (jo.getInt("lastPage") == 1) {
					LogUtil.d("VideoListFragment", "end..." + gid);
					lastPage = true;
				}
				listData = jo.getJSONArray("videos");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		else {
			// A null result (last page reached, another request running, or empty reply) leaves
			// nothing for updataData to add.
			listData = null;
		}
		// Posted in every case so updataData always clears mIsRefreshing and isLoadingData.
		myHandler.sendEmptyMessage(2);
	}

	JSONArray listData;

	/**
	 * Appends the pending listData to mListData, refreshes the adapter and then nulls listData, so
	 * a repeated message cannot add the same page twice. When the context, adapter or listData is
	 * null, only the two flags are cleared.
	 */
	private synchronized void updataData() {

		if (mContext != null && mAdapter != null && listData != null)
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						if (listData != null) {
							for (int i = 0; i < listData.length(); i++) {
								mListData.add(new JVideo(new JSONObject(listData.get(i).toString())));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mAdapter.notifyDataSetChanged();

					listData = null;

				}
			});
		mIsRefreshing = false;
		isLoadingData = false;
	}

	/**
	 * The adapter gets mListData itself, so later appends in updataData show up after
	 * notifyDataSetChanged.
	 */
	private void newData() {

		mAdapter = new VideoListAdapter(mContext, 0, mListData);
		mRecyclerView.setAdapter(mAdapter);
		if (gridLayoutManager != null) {
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

				@Override
				public int getSpanSize(int position) {
					// Header and bottom rows take the full row width; with 2 columns they span 2
					// cells and normal items span 1.
					return (mAdapter.isHeaderView(position) || mAdapter.isBottomView(position)) ? gridLayoutManager.getSpanCount() : 1;
				}
			});
		}
		mIsRefreshing = false;
	}

	/**
	 * Sends one POST field "ids" holding the security code, device id, group, offset and count
	 * joined by commas, for example "code,imei,501,12,6". Returns the raw reply text, or null
	 * without a request when lastPage or isHttpLoading is set.
	 */
	public static String getVideoData(int start, String num, int gid) {
		
		if(lastPage || isHttpLoading)
			return null;
		isHttpLoading = true;
		String result = null;

		String secCode = Util.getSecCode();

		String imei = GlobalApplication.imei;

		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		key.add(0, "ids");
		value.add(0, secCode + "," + imei + "," + gid + "," + start + "," + num);

		result = NetUtil.doPost("http://iptv.example/iptv/getGroupVideos", key.toArray(new String[key.size()]),
				value.toArray(new String[value.size()]), true);

		isHttpLoading = false;

		return result;
	}

}
