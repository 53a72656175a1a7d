/*
 * Shows the device's contacts that have a phone number in a list, with one extra header row for a
 * support number, a slide-in search box that filters by display name, and dialogs that route a
 * tapped contact to chat or a call. Contacts are read off the UI thread through an
 * AsyncQueryHandler. Each result cursor replaces the shown one in a single ContactAdapter, which
 * is built together with its header when the first result arrives. A tap turns the row into a
 * local number and a prefixed number and hands both to chooseAction. chooseAction picks its
 * buttons from the user database's friend list and two stored account names. The search panel and
 * search button move by view animations, and the list's bottom margin changes so rows stay clear
 * of the open panel.
 */
package com.syrarel.wi.ui.phone.contact;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.Log;
import com.dorranix.chat.MyTelephony;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.adapter.ContactAdapter;
import com.syrarel.wi.ui.chat.chatroom.MyChatroomActivity;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

public class AddressBookFragment extends AbstractAppFragment {

	private QueryContactHandler mContactQueryHandler;
	/**
	 * Cursor now shown by the adapter. It is swapped in onQueryComplete and closed and cleared
	 * when the view is destroyed.
	 */
	private Cursor mContactCursor = null;
	private ListView listview;
	private ContactAdapter mContactCursorAdapter;
	/**
	 * Current name filter. It is null when there is no filter and is never set to an empty string,
	 * because empty input and hideSearchText both store null.
	 */
	private String mSearchTerm;
	/**
	 * Static, so it is shared by every instance of this fragment and reassigned in each onCreate.
	 * The content resolver, ContactsQuery, DQUserDB and adapter are all built from it.
	 */
	private static Context mContext;
	private DQUserDB mUserDB;
	/**
	 * Looks up a contact's primary number and name by contact id when a row is tapped.
	 */
	private ContactsQuery cq;
	private MyData mPref;
	
	RelativeLayout layout_search;
	ImageButton btn_search;
	ImageButton btn_add;
	EditText edit_search;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = GlobalContext.getInstance();
        // cq, mUserDB and mPref must exist before onCreateView, since the first query and its
        // adapter use cq and mUserDB.
        cq = new ContactsQuery(mContext);
		mUserDB = new DQUserDB(mContext);
		mUserDB.open();
		mPref = new MyData(mContext);
    }
	
	@Override
	public void onDestroy() {
		// The database is opened in onCreate and again on each resume, but closed only here, and
		// only if it is still open.
		if(mUserDB!=null&&mUserDB.isOpen()){
			mUserDB.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {		
		// Reopened on every resume, so friend lookups in chooseAction and the adapter run against
		// an open database.
		mUserDB.open();
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_addressbook, container, false);
		listview = (ListView) view.findViewById(R.id.listview);
		listview.setEmptyView(view.findViewById(R.id.empty));
		// Hides the search button while the user drags the list and brings it back when scrolling
		// stops.
		listview.setOnScrollListener(myScrollListener);
		
		layout_search = (RelativeLayout) view.findViewById(R.id.layout_search);
		btn_search = (ImageButton) view.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onSearch tells which way the button toggles: an open panel is closed and a
				// closed panel is opened.
				if(onSearch){
					hideSearchText();
				}
				else{
					showSearchText();
				}
			}
		});
		btn_add = (ImageButton) view.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the contacts provider's list for viewing; any change made there reaches
				// this list on the next query.
				Intent i = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
				startActivity(i);
			}
		});
		edit_search = (EditText) view.findViewById(R.id.edit_search);
		edit_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text becomes null, so clearing the box and never typing look the same to
				// the checks below.
				String newFilter = !TextUtils.isEmpty(s.toString()) ? s.toString() : null;
				if (mSearchTerm== null && newFilter== null) {
					return;
				}
				// Skips a repeat of the same term, for example an edit that leaves "Al" as "Al",
				// so no duplicate query starts.
				if (mSearchTerm!= null && mSearchTerm.equals(newFilter)) {
					return;
				}
				mSearchTerm = newFilter;
				// An empty or null term reloads the full list. Any other term filters by name, for
				// example "Al" runs with the argument "%Al%".
				if (mSearchTerm == null || mSearchTerm.length() == 0) 
					onContactQuery();
				else
					onContactQuerySearch(mSearchTerm);
			}
		});
		
		// Starts the first, unfiltered load. The adapter and header are attached when it
		// completes.
		onContactQuery();
		
		// Runs 200 ms later. Before the first layout getWidth returns 0, and the panel would then
		// move only by its margins.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				hideSearchText();
	        }
		}, 200);
		
		// The panel is made visible at 1200 ms, one second after its slide-out was started at 200
		// ms.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				layout_search.setVisibility(View.VISIBLE);
	        }
		}, 1200);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Closes the cursor and drops references tied to the old view; the next query builds a new
		// handler, adapter and header.
		mContactQueryHandler = null;
		mContactCursorAdapter = null;
		if (mContactCursor != null)
			mContactCursor.close();
		mContactCursor = null;
		super.onDestroyView();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mContactCursorAdapter != null) {
			mContactCursorAdapter.notifyDataSetChanged();;
		}
	}
	
	/**
	 * Loads only contacts with a phone number, with just _ID and DISPLAY_NAME, most recently
	 * contacted first. A missing handler, as after onDestroyView, is created first.
	 */
	public void onContactQuery() {
		if (mContactQueryHandler == null)
			mContactQueryHandler = new QueryContactHandler(mContext.getContentResolver());

		mContactQueryHandler.startQuery(0, null, android.provider.ContactsContract.Contacts.CONTENT_URI,
			new String[] {android.provider.ContactsContract.Contacts._ID, android.provider.ContactsContract.Contacts.DISPLAY_NAME},
			android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, android.provider.ContactsContract.Contacts.LAST_TIME_CONTACTED + " desc");
	}
	
	/**
	 * Same query as onContactQuery plus a LIKE on the display name. The term is passed as a bound
	 * argument wrapped in "%", so it matches anywhere in the name.
	 */
	public void onContactQuerySearch(String search) {
		if (mContactQueryHandler == null)
			mContactQueryHandler = new QueryContactHandler(mContext.getContentResolver());

		mContactQueryHandler.startQuery(0, null, android.provider.ContactsContract.Contacts.CONTENT_URI,
			new String[] {android.provider.ContactsContract.Contacts._ID, android.provider.ContactsContract.Contacts.DISPLAY_NAME},
			android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1 AND " + android.provider.ContactsContract.Contacts.DISPLAY_NAME + " like ?", new String[] {"%" + search + "%"}, android.provider.ContactsContract.Contacts.LAST_TIME_CONTACTED + " desc");
	}
	
	/**
	 * Inner class, so its callbacks reach the fragment's cursor, adapter and list directly. Both
	 * query methods use token 0 and no cookie, so the callbacks don't tell a full load from a
	 * search.
	 */
	private class QueryContactHandler extends AsyncQueryHandler {

		public QueryContactHandler(ContentResolver cr) {
			super(cr);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			try{
				if (mContactCursor != null) {
					try {
						// The old cursor is closed here only on API levels below 14; on newer
						// levels it is left to changeCursor.
						if (Integer.parseInt(Build.VERSION.SDK) < 14) {
							mContactCursor.close();
						}
					}
					catch(Exception e) { Log.e("error:" + e.toString()); }
				}
				mContactCursor = c;
				// A null adapter means this is the first result since the view was created. The
				// header, adapter and click listener are then attached once, and later results
				// only swap the cursor.
				if (mContactCursorAdapter == null) {
					mContactCursorAdapter = new ContactAdapter(mContext, mContactCursor, cq, mUserDB);

					// Builds the fixed support-number row from the same cell layout as contacts.
					// Its tag is the number string, which the click listener compares against the
					// same resource.
					View head = LayoutInflater.from(getActivity()).inflate(R.layout.contact_cell, null);
					ImageView vPhoto = (ImageView) head.findViewById(R.id.photo);
					TextView vDisplayName = (TextView) head.findViewById(R.id.displayname);
					TextView vAddress = (TextView) head.findViewById(R.id.address);
					vDisplayName.setText(R.string.friend_contactus_number_name);
					vPhoto.setImageDrawable(getResources().getDrawable(R.drawable.contact_default_icon));
					String number = getString(R.string.about_contactus_number);
					vAddress.setText(number);
					head.setTag(number);
					// The header is added before setAdapter, as older ListView versions require.
					listview.addHeaderView(head);
					
					listview.setAdapter(mContactCursorAdapter);
					listview.setOnItemClickListener(OnContactClickListener);
				} else {
					mContactCursorAdapter.changeCursor(mContactCursor);
				}
			}catch(Exception e){}
		}
		
		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			// Any insert, update or delete started through this handler reloads the full list,
			// even while a search term is set.
			onContactQuery();
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			onContactQuery();
		}
		
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			onContactQuery();
		}
	}
	
	
	
	public void showMsg(final String txt) {
		// Posted to the UI thread so it can be called from background callbacks. getActivity()
		// must still be non-null when it runs.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppMsg.makeText(getActivity(), txt, AppMsg.STYLE_ALERT).show();
			}
		});
	}
	
	/**
	 * Three layouts are possible. A friend in the user database gets chat, P2P and 070 buttons. A
	 * non-friend gets only the 070 button when a 070 account is stored. Otherwise a confirm dialog
	 * offers a SIM call instead.
	 */
	public void chooseAction(String displayname, String globalNumber, String number) {			
		final Dialog alg = new Dialog(getActivity());
		alg.show();
		Window window = alg.getWindow();
		window.setContentView(R.layout.ask_phone_action_dialog);
		
		Button btnChat = (Button) window.findViewById(R.id.dialog_button_chat);
		Button btnP2P = (Button) window.findViewById(R.id.dialog_button_p2p);
		Button btn070 = (Button) window.findViewById(R.id.dialog_button_070);
		TextView text_phone = (TextView) window.findViewById(R.id.callnumber);
		
		if (mUserDB.isFriend(globalNumber)) {
			final int user_idx = mUserDB.getIdxByAddress(globalNumber);
			final String user_address = globalNumber;
			final String user_displayname = mUserDB.getNicknameByAddress(user_address);
			final String user_extra_number = mUserDB.getExtraNumberByAddress(user_address);
			// Shows the address alone, or the address followed by the extra number in parentheses
			// when one is stored.
			text_phone.setText((user_extra_number==null||user_extra_number.length()==0)?user_address:user_address + "(" + user_extra_number + ")");
			window.setTitle(displayname + " (" + user_displayname + ")");
			
			btnChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MyChatroomActivity.class);
					intent.putExtra("Idx", user_idx);
					intent.putExtra("Address", user_address);
					intent.putExtra("Displayname", user_displayname);
					startActivity(intent);
					alg.dismiss();
				}
			});
			btnP2P.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A P2P call needs a non-empty stored P2P username; without one an alert is
					// shown and the dialog stays open.
					if(mPref.read("myUsernameDQP2P", "").length() > 0) {
						Intent intent = new Intent(getActivity(), MyDialerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("CallType", 0);
						intent.putExtra("CallTo", user_address);
						intent.putExtra("VideoCall", false);
						intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
						startActivityForResult(intent, MainActivity.ActivityReturnCall);			
						alg.dismiss();
					} else {
						showMsg(getString(R.string.off_line_service));
					}
				}
			});
			// Without a stored 070 username the 070 button is hidden, so only chat and P2P remain.
			if(mPref.read("myUsername070", "").length() > 0) {
				btn070.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With both an extra number and an address the user picks one in a second
						// dialog. Otherwise the one present is dialled, with a leading "+886"
						// replaced by "0", for example "+886912345678" becomes "0912345678".
						if ((user_extra_number != null) && (user_address != null)) {
							choose070Phone(user_extra_number, user_address);
						} else {
							String phone070 = (user_extra_number!=null?user_extra_number:user_address);
							if(phone070.startsWith("+886")) phone070="0" + phone070.substring(4);
							Intent intent = new Intent(getActivity(), MyDialerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("CallType", 1);
							intent.putExtra("CallTo", phone070);
							intent.putExtra("VideoCall", false);
							intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
							startActivityForResult(intent, MainActivity.ActivityReturnCall);			
						}
						alg.dismiss();
					}
				});
			} else btn070.setVisibility(View.GONE);
		} else {			
			window.setTitle(displayname);
			// A local number starting with "070" is used with spaces removed, for example "070
			// 1234 5678" becomes "07012345678". Any other number uses the prefixed global form.
			String showNumber = (number.startsWith("070"))?number.replaceAll(" ", "").trim():globalNumber;
			
			if(mPref.read("myUsername070", "").length() > 0) {
				btnChat.setVisibility(View.GONE);
				btnP2P.setVisibility(View.GONE);
				text_phone.setText(showNumber);
				final String user_address = showNumber;
				btn070.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phone070 = user_address;
						if(phone070.startsWith("+886")) phone070="0" + phone070.substring(4);
						Intent intent = new Intent(getActivity(), MyDialerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("CallType", 1);
						intent.putExtra("CallTo", phone070);
						intent.putExtra("VideoCall", false);
						intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
						startActivityForResult(intent, MainActivity.ActivityReturnCall);			
						alg.cancel();
					}
				});
				
			} else {
				// Swaps the button row for the confirm and cancel row and appends a warning that
				// the SIM will be used.
				window.findViewById(R.id.layout_first).setVisibility(View.GONE);
				window.findViewById(R.id.layout_second).setVisibility(View.VISIBLE);
				
				Button btnEntry = (Button) window.findViewById(R.id.dialog_button_entry);
				Button btnCancle = (Button) window.findViewById(R.id.dialog_button_cancle);
				text_phone.setText(showNumber + getString(R.string.message_warning_use_sim));
				final String s1 = showNumber;
				
				btnEntry.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {			
						Uri uri = Uri.parse("tel:" + s1);
						// ACTION_CALL dials at once without the system dialer, so it needs the
						// CALL_PHONE permission.
						Intent it = new Intent(Intent.ACTION_CALL, uri);
						startActivity(it);
						alg.dismiss();
					}
				});
				btnCancle.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {			
						alg.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Offers the two numbers as separate buttons, and each starts a 070 call to its own number
	 * with a leading "+886" turned into "0".
	 */
	public void choose070Phone(String phone1, String phone2) {
		final Dialog alg = new Dialog(getActivity());
		alg.show();
		Window window = alg.getWindow();
		window.setContentView(R.layout.ask_070_phone_dialog);
		
		final String s1 = phone1;
		final String s2 = phone2;
		Button btnPhone1 = (Button) window.findViewById(R.id.dialog_button_phone1);
		Button btnPhone2 = (Button) window.findViewById(R.id.dialog_button_phone2);
		window.setTitle(getString(R.string.message_call));		
		// The ternary takes the whole concatenation as its else branch, so the free-call text is
		// appended only to numbers without the "+886" prefix.
		btnPhone1.setText((s1.startsWith("+886"))?"0" + s1.substring(4):s1 + getString(R.string.message_free));
		btnPhone2.setText((s2.startsWith("+886"))?"0" + s2.substring(4):s2 + getString(R.string.message_free));
		
		btnPhone1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String phone070 = s1;
				if(phone070.startsWith("+886")) phone070="0" + phone070.substring(4);
				Intent intent = new Intent(getActivity(), MyDialerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("CallType", 1);
				intent.putExtra("CallTo", phone070);
				intent.putExtra("VideoCall", false);
				intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
				startActivityForResult(intent, MainActivity.ActivityReturnCall);			
				alg.dismiss();
			}
		});
		btnPhone2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String phone070 = s2;
				if(phone070.startsWith("+886")) phone070="0" + phone070.substring(4);
				Intent intent = new Intent(getActivity(), MyDialerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("CallType", 1);
				intent.putExtra("CallTo", phone070);
				intent.putExtra("VideoCall", false);
				intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
				startActivityForResult(intent, MainActivity.ActivityReturnCall);			
				alg.dismiss();
			}
		});
	}
	
	private AdapterView.OnItemClickListener OnContactClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((MainActivity)getActivity()).refreshStatus();
			
			// The tagged view's string decides the route. A "g" prefix only does a nickname
			// lookup, and the header's support number opens chooseAction for that number.
			String address = (String) view.getTag();
			if(address.startsWith("g")){ //group chatroom
				mUserDB.getNicknameByAddress(address);
			}
			else if (address.equals(getString(R.string.about_contactus_number))) { // contact us
				boolean[] isMobileNumber = new boolean[1];
				String number = getString(R.string.about_contactus_number);
				String globalNumber = MyTelephony.smartAddingPrefix(mContext, number, isMobileNumber);
				String displayname = getString(R.string.friend_contactus_number_name);
				chooseAction(displayname, globalNumber, number);
			}
			else {
				// For contact rows the adapter's row id is the contact id, which is used to look
				// up the primary number and the name.
				String number = cq.getPrimaryNumberByContactId(id);
				boolean[] isMobileNumber = new boolean[1];
				String globalNumber = MyTelephony.smartAddingPrefix(mContext, number, isMobileNumber);
				String displayname = cq.getNameByContactId(id);
				chooseAction(displayname, globalNumber, number);
			}
		};
	};
	
	/**
	 * True while the search panel is open. It flips the search button's action and stops the
	 * button hiding during scrolls.
	 */
	boolean onSearch = false;
	private void hideSearchButton() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btn_search.getLayoutParams();
		int offset = lp.bottomMargin;
		// Moves the button down by its height plus its bottom margin, so it ends just past the
		// bottom edge.
		btn_search.animate().translationY(btn_search.getHeight() + offset)
	    .setInterpolator(new AccelerateInterpolator(2.0f)).start();
	}
	private void showSearchButton() {
		btn_search.animate().translationY(0)
	    .setInterpolator(new DecelerateInterpolator(2.0f)).start();
	}
	@SuppressLint("NewApi")
	private void hideSearchText() {
		// Slides the panel right by its width plus its own right margin, the button's side margins
		// and its width again. For example width 600, right margin 16 and button margins 8 and 8
		// give 600 + 632 = 1232 px.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_search.getLayoutParams();
		int offset = lp.rightMargin;
		lp = (RelativeLayout.LayoutParams) btn_search.getLayoutParams();
		offset += lp.leftMargin + lp.rightMargin; 
		offset += layout_search.getWidth(); 
		layout_search.animate().translationX(layout_search.getWidth() + offset)
	    .setInterpolator(new AccelerateInterpolator(2.0f)).start();
		
		btn_search.setImageResource(R.drawable.btn_search);
		
		lp = (RelativeLayout.LayoutParams) listview.getLayoutParams();
		// Drops the list's bottom margin to 0, as nothing covers the bottom once the panel is
		// gone.
		lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
		listview.setLayoutParams(lp);
		
		onSearch = false;
		// Closing the panel while filtering clears the term and the box and reloads the full list.
		// mSearchTerm is nulled first, so the watcher sees no change and doesn't start a second
		// query.
		if(mSearchTerm!=null){
			mSearchTerm = null;
			edit_search.setText("");
			onContactQuery();
		}
	}
	@SuppressLint("NewApi")
	private void showSearchText() {
		layout_search.animate().translationX(0)
	    .setInterpolator(new DecelerateInterpolator(2.0f)).start();

		btn_search.setImageResource(R.drawable.btn_search_back);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btn_search.getLayoutParams();
		// Bottom margin for the list, equal to the button's height plus its top and bottom
		// margins. For example 120 + 10 + 10 = 140 px keeps rows above the panel.
		int offset = lp.topMargin + lp.bottomMargin + btn_search.getHeight(); 
		
		lp = (RelativeLayout.LayoutParams) listview.getLayoutParams();
		lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, offset);
		listview.setLayoutParams(lp);
		onSearch = true;
	}
	
	AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {

		private boolean scrollFlag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: //当滚动停止
					scrollFlag = false;
					showSearchButton();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// The button is hidden only when the search panel is closed, so an open search
					// keeps its toggle in reach.
					if(!onSearch) hideSearchButton();
					scrollFlag = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					scrollFlag = false;
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view,
				int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};
}
