/*
 * Hosts the episode list: inflates a RecyclerView, chooses a layout manager from the type field
 * and attaches a new EpisodeListAdapter. The root view and adapter are kept in static fields, so
 * each new instance replaces the previous one's. Because type stays TYPE_LINEAR_LAYOUT in this
 * class, the linear branch is the one taken and no span lookup is installed.
 */
package com.jp.iptv.ui.vod;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jp.iptv.GlobalApplication;

public class EpisodeListFragment extends Fragment {

	public static final int TYPE_LINEAR_LAYOUT = 1;
	public static final int TYPE_GRID_LAYOUT = 2;
	public static final int TYPE_STAGGERED_GRID_LAYOUT = 3;

	RecyclerView mRecyclerView;

	private static Context mContext;
	private static EpisodeListAdapter mAdapter;
	private static View fragmentView;
	private int type = TYPE_LINEAR_LAYOUT;
	private GridLayoutManager gridLayoutManager;	// 条目布局管理器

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
		
		// The adapter is created after the layout manager and before the span lookup, which reads
		// it by position.
		mAdapter = new EpisodeListAdapter(getActivity());
		mRecyclerView.setAdapter(mAdapter);
		
	    // 设置项目 占用的空间 ,相当于android中的weight
		if (gridLayoutManager != null) {
			// Header and bottom rows take the full span count (2) so they sit on a line of their
			// own; each content row takes one cell, giving two episodes per row.
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return (mAdapter.isHeaderView(position)
							|| mAdapter.isBottomView(position)) ? gridLayoutManager
							.getSpanCount() : 1; // 底部 和 头部 占一行，其他占一个位置
				}
			});
		}
		return view;
	}
}
