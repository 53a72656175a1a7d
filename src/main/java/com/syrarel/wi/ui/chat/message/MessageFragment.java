/*
 * Shows the recent SMS threads stored in a local SmsDB as a list, one row per thread, and opens a
 * chatroom screen when a row is tapped. onCreate opens the database and builds the adapter,
 * onCreateView attaches the adapter to the list, and ArrangeRecentList fills mList from a thread
 * cursor. onResume, and other code through the static instance() accessor, call updateItems to
 * reload and redraw. The adapter reads mList directly and queries the database for counts on every
 * row it binds, so mDB must stay open from onCreate until onDestroy closes it. Contact photos come
 * from AsyncImageLoader and are matched back to their rows by a URL tag.
 */
package com.syrarel.wi.ui.chat.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranix.chat.AsyncImageLoader;
import com.dorranix.chat.ImageUtil;
import com.dorranix.chat.SMS;
import com.dorranix.chat.SmsDB;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.chat.chatroom.MyChatroomActivity;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.phone.calllog.MyData;

import java.util.ArrayList;

public class MessageFragment extends AbstractAppFragment {

	/**
	 * Static, so it is shared by every instance; newInstance sets it and onCreate falls back to
	 * GlobalContext if it is still null.
	 */
	private static Context mContext;
	private SmsDB mDB;
	private MyData mPref;

	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null whenever no fragment is
	 * alive and callers must check for that.
	 */
	public static MessageFragment instance = null;

	public static MessageFragment instance() {
		return instance;
	}

	/**
	 * Reloads mList from the database before notifying, so the redraw shows fresh threads; the
	 * null check covers calls made before onCreate has built the adapter.
	 */
	public void updateItems() {
		ArrangeRecentList();
		if (recentListAdapter != null) {
			recentListAdapter.notifyDataSetChanged();
		}
	}

	public static MessageFragment newInstance() {
		MessageFragment fragmentFirst = new MessageFragment();
		Bundle args = new Bundle();
		fragmentFirst.setArguments(args);
		mContext = GlobalContext.getInstance();
		return fragmentFirst;
	}

	@Override
	public void onResume() {
		updateItems();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContext == null) {
			mContext = GlobalContext.getInstance();
		}
		mPref = new MyData(mContext);

		mDB = new SmsDB(mContext);
		// Kept open for the fragment's lifetime because getView queries counts from it on every
		// bind.
		mDB.open();

		instance = this;

		// Built here, before onCreateView, so the list always gets a non-null adapter.
		recentListAdapter = new RecentListAdapter(mContext);

	}

	private ArrayList<SMS> mList = new ArrayList<SMS>();

	/**
	 * Clears and rebuilds mList with one SMS per cursor row; a null or empty cursor leaves the
	 * list empty, which shows the empty view. It does not notify the adapter itself, so the caller
	 * must do that.
	 */
	void ArrangeRecentList() {
		SMS msg;
		mList.clear();

		Cursor c = mDB.fetchThreads();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					msg = new SMS(c);
					mList.add(msg);
				} while (c.moveToNext());
			}
			// The cursor is closed once read, because every SMS has already been built from its
			// row.
			if (c != null) {
				if (!c.isClosed())
					c.close();
			}
		}
	}

	private ListView listview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_message, container, false);
		listview = (ListView) view.findViewById(R.id.recents);
		listview.setAdapter(recentListAdapter);
		listview.setEmptyView(view.findViewById(R.id.empty));
		listview.setOnItemClickListener(OnRecentClickListener);
		ArrangeRecentList();

		return view;
	}

	private RecentListAdapter recentListAdapter;

	private OnItemClickListener OnRecentClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			// The position indexes mList directly, which matches getItemId returning the position.
			SMS msg = mList.get(position);

			Intent it = new Intent(mContext, MyChatroomActivity.class);
			it.putExtra("Address", msg.address);
			it.putExtra("Idx", msg.idx);
			it.putExtra("Displayname", msg.displayname);
			startActivity(it);

			TextView tmp = (TextView) v.findViewById(R.id.unread);
			// A visible badge means this thread had unread messages, so the list is redrawn to
			// re-read the counts and the notification posted with id R.string.app_name is
			// cancelled.
			if (tmp.getVisibility() == View.VISIBLE) {
				recentListAdapter.notifyDataSetChanged();
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.app_name);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Closed only if it is still open, so a second close is avoided.
		if (mDB != null) {
			if (mDB.isOpen())
				mDB.close();
		}
		instance = null;
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only redraws from the current mList, re-reading per-row counts; it does not reload the
		// thread list.
		if (recentListAdapter != null) {
			recentListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Backed by the outer fragment's mList and mDB, so it shows whatever ArrangeRecentList last
	 * loaded.
	 */
	public class RecentListAdapter extends BaseAdapter {
		private Context mContext;

		private AsyncImageLoader asyncImageLoader;

		public RecentListAdapter(Context c) {
			mContext = c;

			asyncImageLoader = new AsyncImageLoader(c);

		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cached in each row view's tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			ImageView photo;
			TextView displayname;
			TextView text;
			TextView vUnread;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SMS msg = mList.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.msg_cell, null);
				holder.photo = (ImageView) (convertView.findViewById(R.id.photo));
				holder.displayname = (TextView) convertView.findViewById(R.id.displayname);
				holder.text = (TextView) (convertView.findViewById(R.id.msg));
				holder.vUnread = (TextView) (convertView.findViewById(R.id.unread));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String address = msg.address;
			// Both counts are queried per address on each bind, so they stay current without
			// reloading mList.
			int count = mDB.getThreadCountByAddress(address);
			int unread = mDB.getUnreadCountByAddress(address);

			if (unread > 0) {
				holder.vUnread.setText("" + unread);
				holder.vUnread.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the badge's space, so rows keep the same
				// layout.
				holder.vUnread.setVisibility(View.INVISIBLE);
			}

			String CountNum = "";
			// For example, a count of 3 shows "Name (3)", while a count of 0 or 1 shows just the
			// name.
			if (count > 1) {
				CountNum = " (" + count + ")";
			}
			holder.displayname.setText(msg.displayname + CountNum);

			// Content equal to one of these marker strings is shown as a localized image, audio or
			// video label instead of the raw text.
			if (msg.content.equals("(iMG)")) {
				holder.text.setText(R.string.chat_message_image);
			} else if (msg.content.equals("(aUD)")) {
				holder.text.setText(R.string.chat_message_audio);
			} else if (msg.content.equals("(vdo)")) {
				holder.text.setText(R.string.chat_message_video);
			} else {
				holder.text.setText(msg.content);
			}

			String imageurl = ImageUtil.getUserPhoto(msg.idx);
			// The URL tag lets the async callback find this row's ImageView; if the row is
			// recycled for another thread, the tag changes and the late bitmap no longer finds a
			// match.
			holder.photo.setTag(imageurl);

			// Returns a bitmap at once when one is available, otherwise null, and then calls back
			// later with the loaded bitmap.
			Bitmap bitmap = asyncImageLoader.loadBitmap(imageurl, new AsyncImageLoader.ImageBitmapCallback() {
				@Override
				public void imageBitmapLoaded(Bitmap b, String imageUrl) {
					ImageView imageViewByTag = (ImageView) listview.findViewWithTag(imageUrl);
					if (imageViewByTag != null && b != null) {
						imageViewByTag.setImageBitmap(b);
					}
				}
			});
			if (bitmap != null && imageurl != null) {
				holder.photo.setImageBitmap(bitmap);
			} else {
				// group threads have addresses starting with "g"
				if (msg.address.startsWith("g")) {
					holder.photo.setImageResource(R.drawable.group_default_icon);
				} else {
					holder.photo.setImageResource(R.drawable.contact_icon);
				}
			}

			return convertView;
		}
	}
}
