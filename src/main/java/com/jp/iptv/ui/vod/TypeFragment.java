/*
 * Shows the VOD groups in a RecyclerView backed by TypeListAdapter. The latest created instance is
 * exposed through a static field so adapters can reach its activity. newInstance puts the type in
 * the arguments, onCreate reads it back and registers the instance, and onCreateView builds the
 * list. The static refreshStatus rebinds every row, which redraws the selected group's highlight
 * after a click or when the page becomes visible.
 */
package com.jp.iptv.ui.vod;

import android.content.Context;
import android.os.Bundle;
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

public class TypeFragment extends Fragment {
	public static TypeFragment instance = null;
	
	public static final int TYPE_LINEAR_LAYOUT = 1;
	public static final int TYPE_GRID_LAYOUT = 2;
	public static final int TYPE_STAGGERED_GRID_LAYOUT = 3;

	RecyclerView mRecyclerView;

	private static Context mContext;
	/**
	 * Static, so refreshStatus can reach the adapter without an instance; each onCreateView
	 * replaces it.
	 */
	private static TypeListAdapter mAdapter;
	private static View fragmentView;
	private int type = TYPE_LINEAR_LAYOUT;
	private GridLayoutManager gridLayoutManager;	// 条目布局管理器

	public static TypeFragment instance(){
		return instance;
	}
	
	/**
	 * 创建fragment
	 */
	public static TypeFragment newInstance(Context context) {
		TypeFragment fragmentFirst = new TypeFragment();
		Bundle args = new Bundle();
		fragmentFirst.setArguments(args);
		args.putInt("type", TYPE_LINEAR_LAYOUT);
		fragmentFirst.setArguments(args);
		mContext = context;
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContext == null) {
			mContext = getActivity();
		}
		if (getArguments() != null) {
			type = getArguments().getInt("type", TYPE_LINEAR_LAYOUT);
		}
		// Assigned in onCreate, so instance() returns null until a fragment has been created.
		// TypeListAdapter needs it set before rows are bound or clicked.
		instance = this;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes the highlight each time this page becomes visible to the user.
		if(isVisibleToUser) {
			refreshStatus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public static void refreshStatus() {
		// Returns without effect until onCreateView has stored both the view and the adapter. This
		// covers a visibility callback that arrives before the view exists.
		if (fragmentView == null || mAdapter == null)
			return;

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_recycler_view"), container, false);
		fragmentView = view;
		mRecyclerView = (RecyclerView) view.findViewById(GlobalApplication.getResourcesId("recycler_view"));
		
		if (type == TYPE_GRID_LAYOUT) {
			gridLayoutManager = new GridLayoutManager(getActivity(), 2);
			mRecyclerView.setLayoutManager(gridLayoutManager);
		} else if (type == TYPE_STAGGERED_GRID_LAYOUT) {
			mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
					StaggeredGridLayoutManager.VERTICAL));
		} else {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		}
		
		mAdapter = new TypeListAdapter(getActivity());
		mRecyclerView.setAdapter(mAdapter);
		
		
	    // 设置项目 占用的空间 ,相当于android中的weight
		if (gridLayoutManager != null) {
			// Header and bottom rows span both columns, while content rows take one cell each.
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return (mAdapter.isHeaderView(position)
							|| mAdapter.isBottomView(position)) ? gridLayoutManager
							.getSpanCount() : 1; // 底部 和 头部 占一行，其他占一个位置
				}
			});
		}
		
		mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Returning true consumes the touch, so this list ignores taps and drags while the
	            // video list is still scrolling; this requires VideoListFragment.instance() to be
	            // non-null.
	            if (VideoListFragment.instance().mIsScrolling) {
	                return true;
	            }
	            return false;
	        }
	    });
		
		return view;
	}

}
