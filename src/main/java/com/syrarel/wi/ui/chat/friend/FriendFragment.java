package com.syrarel.wi.ui.chat.friend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.chat.AsyncImageLoader;
import com.dorranix.chat.DQCService;
import com.dorranix.chat.DQUser;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.chat.GroupDB;
import com.dorranix.chat.ImageUtil;
import com.dorranix.chat.SmsDB;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.chat.chatroom.MyChatroomActivity;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

import java.util.ArrayList;

/**
 * Friend and group list tab. Rows come from DQUserDB, excluding the user's own account, and
 * tapping a row opens a chat or a call menu.
 */
public class FriendFragment extends AbstractAppFragment {

	/**
	 * Static and set from GlobalContext, so the adapter, databases and dialogs are built on that
	 * context rather than on the hosting Activity.
	 */
	private static Context mContext = null;
	private ArrayList<DQUser> mList = new ArrayList<DQUser>();
	private FriendListAdpater friendListAdapter;
	private ListView listview;
	private DQUserDB mUserDB; // list of friends
	private SmsDB mDB;
	private MyData mPref;

	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null before creation and
	 * after destruction.
	 */
	public static FriendFragment instance = null;

	public static FriendFragment instance() {
		return instance;
	}

	public void updateItems() {
		// 取得好友名單
		ArrangeFriendList();
		if (friendListAdapter != null)
			friendListAdapter.notifyDataSetChanged();
	}

	public static FriendFragment newInstance() {
		FriendFragment fragmentFirst = new FriendFragment();
		Bundle args = new Bundle();
		fragmentFirst.setArguments(args);
		mContext = GlobalContext.getInstance();
		return fragmentFirst;
	}

	@Override
	public void onResume() {
		// Reopened before reading so that fetchAll in updateItems runs against an open database.
		mUserDB.open();
		updateItems();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContext == null) {
			mContext = (Context) GlobalContext.getInstance();
		}
		mPref = new MyData(mContext);

		mUserDB = new DQUserDB(mContext);
		mUserDB.open();

		mDB = new SmsDB(mContext);
		mDB.open();
		instance = this;
		friendListAdapter = new FriendListAdpater(mContext);
	}

	void ArrangeFriendList() {
		// Cleared first so that repeated calls rebuild the list instead of appending duplicates.
		mList.clear();
		Cursor c = mUserDB.fetchAll();
		// 取得好友名單
		if (c != null) {
			String myUsername = mPref.read("myUsernameDQP2P", "");

			if (c.moveToFirst()) {
				do {
					DQUser user = new DQUser(c);
					// The user's own account is left out by matching its address against the
					// stored P2P username.
					if (!user.address.equals(myUsername))
						mList.add(user);
				} while (c.moveToNext());
			}
			// Each row is already copied into a DQUser, so the cursor can be closed here.
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, container,
				false);

		listview = (ListView) view.findViewById(R.id.recents);

		listview.setEmptyView(view.findViewById(R.id.empty));
		listview.setAdapter(friendListAdapter);
		listview.setOnItemClickListener(OnFriendClickListener);
		listview.setOnItemLongClickListener(OnFriendLongClickListener);

		// Fills mList as the view is created. The adapter reads mList directly, so no notify is
		// needed before the list is first laid out.
		ArrangeFriendList();
		return view;
	}

	@Override
	public void onDestroy() {
		// 關閉資料庫
		if (mUserDB != null) {
			if (mUserDB.isOpen())
				mUserDB.close();
		}
		if (mDB != null) {
			if (mDB.isOpen())
				mDB.close();
		}
		// Cleared before super so instance() stops returning a destroyed fragment.
		instance = null;
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener OnFriendClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DQUser user = mList.get(position);
			// A positive groupId marks a group. Groups open the chat room directly, while single
			// users get the action dialog.
			if (user.groupId > 0) { // 表示为群组
				Intent intent = new Intent(mContext, MyChatroomActivity.class);
				intent.putExtra("Idx", user.idx);
				intent.putExtra("Address", user.address);
				intent.putExtra("Displayname", user.displayname);
				startActivity(intent);
				friendListAdapter.notifyDataSetChanged();

				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification posted under the R.string.app_name id.
				notificationManager.cancel(R.string.app_name);
			} else {
				((MainActivity) getActivity()).refreshStatus();
				chooseAction(user);
			}

		}
	};

	private AdapterView.OnItemLongClickListener OnFriendLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			DQUser user = mList.get(position);
			showDeleteConfirmDialog(user);
			// Returning true consumes the long press, so the normal click does not also fire.
			return true;
		}
	};

	/**
	 * Reads the fragment's mList without a copy. Any change to mList must be followed by
	 * notifyDataSetChanged.
	 */
	public class FriendListAdpater extends BaseAdapter {
		private Context mContext = null;
		private AsyncImageLoader asyncImageLoader;

		public FriendListAdpater(Context context) {
			this.mContext = context;
			this.asyncImageLoader = new AsyncImageLoader(context);
		}

		class ViewHolder {
			ImageView photo;
			TextView displayname;
			TextView address;
			TextView vUnread;

		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int index) {
			return mList.get(index);
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DQUser user = mList.get(position);
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.user_cell, null);
				holder.photo = (ImageView) convertView
						.findViewById(R.id.contactsimg);
				holder.displayname = (TextView) convertView
						.findViewById(R.id.displayname);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.vUnread = (TextView) convertView
						.findViewById(R.id.unread);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 如果有未读讯息就显示

			int unread = mDB.getUnreadCountByAddress(user.address);
			if (unread > 0) {
				holder.vUnread.setText("" + unread);
				holder.vUnread.setVisibility(View.VISIBLE);
			} else
				holder.vUnread.setVisibility(View.INVISIBLE);
			// 若是群组的话
			if (user.groupId > 0) {
				holder.displayname.setText(user.displayname);
				holder.address.setText(R.string.group);

			} else {
				holder.displayname.setText(user.displayname);
				holder.address.setText(user.address);
			}

			String imagePath = ImageUtil.getUserPhoto(user.idx);
			// The tag must be set before loadBitmap. Rows are recycled, and the callback finds its
			// target by this path.
			holder.photo.setTag(imagePath);
			Bitmap cachedImage = asyncImageLoader.loadBitmap(imagePath,
					new AsyncImageLoader.ImageBitmapCallback() {

						@Override
						public void imageBitmapLoaded(Bitmap imageBitmap,
								String imagePath) {
							// Looked up by tag rather than using holder.photo. A bitmap that
							// arrives late lands only on a row that still shows this path, and it
							// is dropped if that row was rebound.
							ImageView imageViewByTag = (ImageView) listview
									.findViewWithTag(imagePath);
							if (imageViewByTag != null && imageBitmap != null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					});

			// Fallback icons. Here group status comes from an address prefix "g", not from
			// groupId.
			if ((cachedImage == null) || (imagePath == null)) {
				if (user.address.startsWith("g")) {// is a group
					holder.photo.setImageResource(R.drawable.group_default_icon);
				} else {// is a normal user
					holder.photo.setImageResource(R.drawable.contact_icon);
				}
			} else {
				holder.photo.setImageBitmap(cachedImage);
			}

			return convertView;

		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (friendListAdapter != null) {
			// Refreshes when the tab becomes visible. The adapter is null until onCreate has run.
			friendListAdapter.notifyDataSetChanged();
		}

	}

	public void chooseAction(DQUser user) {
		Dialog alg = new Dialog(getActivity());
		alg.show();
		Window window = alg.getWindow();
		window.setContentView(R.layout.ask_phone_action_dialog);

		Button btnChat = (Button) window.findViewById(R.id.dialog_button_chat);
		Button btnP2P = (Button) window.findViewById(R.id.dialog_button_p2p);
		Button btn070 = (Button) window.findViewById(R.id.dialog_button_070);

		TextView text_phone = (TextView) window.findViewById(R.id.callnumber);

		final int user_idx = user.idx;
		final String user_address = user.address;
		final String user_displayname = user.displayname;
		final String user_extra_number = mUserDB
				.getExtraNumberByAddress(user.address);

		// Shown as address plus extra number, e.g. "0912345678(0212345678)".
		String text_phone1 = user_address;
		if (user_extra_number != null) {
			text_phone1 += "(" + user_extra_number + ")";
		}

		text_phone.setText(text_phone1);
		window.setTitle(user_displayname);

		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start chat room
				Intent intent = new Intent(getActivity(),
						MyChatroomActivity.class);
				intent.putExtra("Idx", user_idx);
				intent.putExtra("Address", user_address);
				intent.putExtra("Displayname", user_displayname);
				startActivity(intent);

				friendListAdapter.notifyDataSetChanged();

				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.app_name);
				alg.dismiss();
			}
		});

		btnP2P.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String p2p_number = mPref.read("myUsernameDQP2P", "");
				// P2P calls need the user's own P2P username to be stored. Without it only a toast
				// is shown.
				if (p2p_number.length() > 0) {
					Intent intent = new Intent(getActivity(),
							MyDialerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("CallType", 0);// 0:P2P 1:O911
					intent.putExtra("CallTo", user_address);
					intent.putExtra("VideoCall", false);
					intent.putExtra("DialerActivity",
							MyDialerActivity.class.getName());
					// Every dial launch in this class uses the same request code, ActivityReturnCall.
					FriendFragment.this.startActivityForResult(intent, MainActivity.ActivityReturnCall);
					alg.dismiss();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.off_line_service),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		String o911_number = mPref.read("myUsername070", "");
		// The 070 button is offered only when a 070 username is stored, and is hidden otherwise.
		if (o911_number.length() > 0) {

			btn070.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ((user_extra_number == null) || (user_address == null)) {

						String extra_number = user_extra_number;
						if (extra_number == null) {
							extra_number = user_address;
						}

						// Turns the +886 country prefix into a leading 0, e.g. "+886212345678"
						// becomes "0212345678".
						if (extra_number.startsWith("+886")) {
							extra_number = "0" + extra_number.substring(4);
						}

						Intent intent = new Intent(getActivity(),
								MyDialerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("CallType", 1);// 0:P2P 1:O911
						intent.putExtra("CallTo", extra_number);
						intent.putExtra("VideoCall", false);
						intent.putExtra("DialerActivity",
								MyDialerActivity.class.getName());
						FriendFragment.this.startActivityForResult(intent, MainActivity.ActivityReturnCall);

					} else {
						choose070Phone(user_extra_number, user_address);
					}
					alg.dismiss();
				}
			});
		} else {
			btn070.setVisibility(View.GONE);
		}

	}

	private void showDeleteConfirmDialog(final DQUser user) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		if (user.groupId > 0) {
			alertDialog.setTitle(R.string.title_delete_group);
			alertDialog.setMessage(getString(R.string.group_name) + ":"
					+ user.displayname);
		} else {
			alertDialog.setTitle(getString(R.string.title_delete_friend) + " "
					+ user.displayname + " ?");
			alertDialog.setMessage(user.address);
		}

		alertDialog.setPositiveButton(R.string.button_submit_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (user.groupId > 0) {
							if (DQCService.instance != null) {
								// Leaving a group goes through the running service, and nothing
								// happens if the service has no instance. Friends are deleted
								// straight from the database.
								DQCService.instance.quitGroup(user.groupId);
							}
						} else {
							mUserDB.deleteFriendByAddress(user.address);
						}

						// Rebuilt from the database after the delete so the removed row
						// disappears.
						ArrangeFriendList();
						friendListAdapter.notifyDataSetChanged();
					}
				});

		alertDialog.setNegativeButton(R.string.button_submit_cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	/**
	 * Builds a member line like " nickA , nickB". The member whose idx equals the stored myIdx
	 * shows the group_myself text instead of a nickname.
	 */
	private String getMembersDisplayname(int groupID) {
		String result = "";

		GroupDB gdb = new GroupDB(mContext);
		// Opened here and closed at the end of the method.
		gdb.open(true);
		int myIdx = mPref.readInt("myIdx");

		ArrayList<Integer> members = gdb.getGroupMembersByGroupIdx(groupID);

		for (int m : members) {
			if (result.length() > 0)
				result += " ,";

			if (m == myIdx)
				result += " " + getString(R.string.group_myself);
			else {
				String nickname = mUserDB.getNicknameByIdx(m);
				result += " " + nickname;
			}
		}

		gdb.close();
		return result;
	}

	/**
	 * Dialog for choosing between two numbers. Each number is dialed through MyDialerActivity as
	 * call type 1.
	 */
	public void choose070Phone(final String phone1, final String phone2) {

		Dialog alg = new Dialog(getActivity());
		alg.show();
		Window window = alg.getWindow();
		window.setContentView(R.layout.ask_070_phone_dialog);

		Button btnPhone1 = (Button) window
				.findViewById(R.id.dialog_button_phone1);
		Button btnPhone2 = (Button) window
				.findViewById(R.id.dialog_button_phone2);

		window.setTitle(getString(R.string.message_call));

		// push 兩個電話，外線付費，市內電話免費
		btnPhone1
				.setText(phone1.startsWith("+886") ? "0" + phone1.substring(4)
						: phone1 + getString(R.string.message_free));
		btnPhone2
				.setText(phone2.startsWith("+886") ? "0" + phone2.substring(4)
						: phone2 + getString(R.string.message_free));

		btnPhone1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String extra_number = phone1;
				// Same +886 to 0 rewrite as on the button label, so the number dialed matches the
				// number shown.
				if (extra_number.startsWith("+886")) {
					extra_number = "0" + extra_number.substring(4);
				}

				Intent intent = new Intent(getActivity(),
						MyDialerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("CallType", 1);// 0:P2P 1:O911
				intent.putExtra("CallTo", extra_number);
				intent.putExtra("VideoCall", false);
				intent.putExtra("DialerActivity",
						MyDialerActivity.class.getName());
				FriendFragment.this.startActivityForResult(intent, MainActivity.ActivityReturnCall);

				alg.dismiss();
			}
		});

		// call number 2
		btnPhone2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String extra_number = phone2;

				if (extra_number.startsWith("+886")) {
					extra_number = "0" + extra_number.substring(4);
				}

				Intent intent = new Intent(getActivity(),
						MyDialerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("CallType", 1);// 0:P2P 1:O911
				intent.putExtra("CallTo", extra_number);
				intent.putExtra("VideoCall", false);
				intent.putExtra("DialerActivity",
						MyDialerActivity.class.getName());
				FriendFragment.this.startActivityForResult(intent, MainActivity.ActivityReturnCall);

				alg.dismiss();
			}
		});

	}

}
