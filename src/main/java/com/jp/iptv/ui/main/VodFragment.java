/*
 * Shows the VOD list in a RecyclerView whose layout manager is picked from an int type argument.
 * The most recently created fragment, its root view, adapter and context are kept in static
 * fields, so the pager adapter can reuse the fragment through instance() and redraw its list
 * through refreshStatus() without holding a reference. newInstance puts the type into the
 * arguments, onCreate reads it back and registers the instance, and onCreateView builds the list
 * with a header and bottom row spanning the full grid width.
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

public class VodFragment extends Fragment {

    public static final int TYPE_LINEAR_LAYOUT = 1;
    public static final int TYPE_GRID_LAYOUT = 2;
    public static final int TYPE_STAGGERED_GRID_LAYOUT = 3;

    RecyclerView mRecyclerView;
    private static View fragmentView;
    private static VodListAdapter mAdapter;
    private GridLayoutManager gridLayoutManager;

    private int type = TYPE_LINEAR_LAYOUT;
    /**
     * Set in onCreate, not in newInstance, so instance() stays null until the framework has
     * created the fragment.
     */
    public static VodFragment instance =  null;
    /**
     * Static: comes from newInstance, or from the host activity in onCreate if newInstance was not
     * used.
     */
    private static Context mContext;

    public static VodFragment instance()
    {
        return instance;
    }

    public static VodFragment newInstance(Context context, int type) {
        VodFragment fragmentFirst = new VodFragment();
        Bundle args = new Bundle();
        // The same Bundle object is attached both times, so the type put in between still ends up
        // in the arguments.
        fragmentFirst.setArguments(args);
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
       mContext = context;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContext == null)
            mContext = getActivity();
        if (getArguments() != null)
            type = getArguments().getInt("type", TYPE_LINEAR_LAYOUT);
       instance = this;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this when the page becomes visible, so this page's own list redraws then.
        if (isVisibleToUser && mRecyclerView != null && mRecyclerView.getAdapter() != null) {
               mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing until onCreateView has run and filled both static fields.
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

        if (type == VodFragment.TYPE_GRID_LAYOUT) {
            // Three columns; this is the only branch that sets gridLayoutManager, which the span
            // lookup below depends on.
            gridLayoutManager = new GridLayoutManager(getActivity(), 3);
            mRecyclerView.setLayoutManager(gridLayoutManager);

        } else if (type == VodFragment.TYPE_STAGGERED_GRID_LAYOUT) {
            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,  StaggeredGridLayoutManager.VERTICAL));
        } else { // defaults to linear layout
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        mAdapter = new VodListAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);

        // Header and bottom rows take the full span count (3) so they stretch across a row, while
        // each other item takes one column.
        if (gridLayoutManager != null) {
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (mAdapter.isHeaderView(position) || mAdapter.isBottomView(position)) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }

        return view;
    }


}
