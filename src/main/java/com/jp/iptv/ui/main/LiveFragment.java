/*
 * Shows the channel groups in a RecyclerView backed by LiveListAdapter, laid out as a list, a
 * two-column grid or a two-column staggered grid according to the "type" argument. newInstance
 * stores the type in the arguments bundle and the context in a static field, and onCreate reads
 * the type back and publishes the fragment through the static instance field, which the adapter's
 * click handlers use to reach the activity. onCreateView keeps the inflated view and the adapter
 * in static fields, so the static refreshStatus can rebind the rows whenever the fragment becomes
 * visible.
 */
package com.jp.iptv.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jp.iptv.GlobalApplication;

public class LiveFragment extends Fragment {

    /**
     * Layout choices read by onCreateView; any other value falls through to the linear layout.
     */
    public static final int TYPE_LINEAR_LAYOUT = 1;
    public static final int TYPE_GRID_LAYOUT = 2;
    public static final int TYPE_STAGGERED_GRID_LAYOUT = 3;
    private GridLayoutManager gridLayoutManager;
    private int type = TYPE_LINEAR_LAYOUT;
    /**
     * Set in onCreate and null before the first one runs; with several fragments, the most
     * recently created one wins.
     */
    public static LiveFragment instance = null;
    private static Context mContext;
    public static LiveFragment instance() {
        return instance;
    }
    public static LiveFragment newInstance(Context context, int type) {
        LiveFragment fragmentFirst = new LiveFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        // The context is static and so shared by all fragments; each call overwrites the previous
        // one.
        mContext = context;
        return fragmentFirst;
    }
    RecyclerView mRecyclerView;
    private static LiveListAdapter mAdapter = null;
    private static View fragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system does not pass through newInstance, so the activity is
        // used when no context was stored.
        if (mContext == null) {
            mContext = getActivity();
        }
        if (getArguments() != null) {
            // A missing "type" key falls back to the linear layout.
            type = getArguments().getInt("type", TYPE_LINEAR_LAYOUT);
        }

        instance = this;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onCreateView, in which case refreshStatus finds no view and
        // does nothing.
        if (isVisibleToUser) {
            refreshStatus();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Does nothing until a view and adapter exist, then rebinds every row so the header and groups
     * show the current global channel data.
     */
    public static void refreshStatus() {
        if (fragmentView != null) {
                if(mAdapter!=null) {
                    mAdapter.notifyDataSetChanged();
                }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(GlobalApplication.getResourcesLayout("jpiptv_recycler_view"), container, false);
        fragmentView = view;
        mRecyclerView = (RecyclerView) view.findViewById(GlobalApplication.getResourcesId("recycler_view"));

        // linearLayout and gridLayout
        if (type == TYPE_GRID_LAYOUT) {
            // Only the grid type assigns gridLayoutManager, so the span lookup below is installed
            // only for that layout.
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (type == TYPE_STAGGERED_GRID_LAYOUT) {
            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        mAdapter = new LiveListAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);

        if (gridLayoutManager != null) {
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // header and bottom items span the whole row, content items take one cell
                    if (mAdapter.isHeaderView(position) || mAdapter.isBottomView(position)) {
                        // With two columns, a header at position 0 gets span 2 and fills its row,
                        // so groups at positions 1 and 2 share the next row.
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }

        return view;
    }
}
