/*
 * Lays out mHeaderCount header rows, then getContentItemCount content rows, then mBottomCount
 * bottom rows. Each position maps to one of three view types, and holder creation is handed to the
 * matching subclass method. Binding is left to the subclass.
 */
package com.jp.iptv.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** A RecyclerView adapter with header rows, content rows and bottom rows, in that order. */
public abstract class BaseMultipleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final int ITEM_TYPE_HEADER = 0;
	public static final int ITEM_TYPE_CONTENT = 1;
	public static final int ITEM_TYPE_BOTTOM = 2;

	/**
	 * Subclasses set both counts; getItemCount and the position checks read them on every call.
	 */
	protected int mHeaderCount;
	protected int mBottomCount;
	protected LayoutInflater mLayoutInflater;

	public BaseMultipleItemAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	public abstract RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent);

	public abstract RecyclerView.ViewHolder onCreateContentView(ViewGroup parent);

	public abstract RecyclerView.ViewHolder onCreateBottomView(ViewGroup parent);

	public abstract int getContentItemCount();

	public boolean isHeaderView(int position) {
		return position < mHeaderCount;
	}

	public boolean isBottomView(int position) {
		// With 1 header, 5 content rows and 1 bottom row, position 0 is the header, 1 to 5 are
		// content and 6 is the bottom. With mBottomCount 0 no position is bottom.
		return mBottomCount != 0 && position >= mHeaderCount + getContentItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		// The header check runs first, so a position that is both header and bottom is treated as
		// a header.
		return isHeaderView(position) ? ITEM_TYPE_HEADER : isBottomView(position) ? ITEM_TYPE_BOTTOM : ITEM_TYPE_CONTENT;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == ITEM_TYPE_HEADER)
			return onCreateHeaderView(parent);
		if (viewType == ITEM_TYPE_BOTTOM)
			return onCreateBottomView(parent);
		return onCreateContentView(parent);
	}

	@Override
	public int getItemCount() {
		return mHeaderCount + getContentItemCount() + mBottomCount;
	}
}
