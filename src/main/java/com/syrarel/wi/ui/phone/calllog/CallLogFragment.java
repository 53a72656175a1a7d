/*
 * Shows the stored call log as a list and lets the user call back an entry through a choice
 * dialog. onCreate opens the user and call-log databases and builds the adapter, and
 * ArrangeCallLogs refills mList from every call-log row; the adapter draws from mList, and the
 * click listener indexes it by the same position. A click needs a stored P2P username, then
 * chooseAction offers P2P, 070 or a plain SIM call, depending on friendship and the stored
 * usernames. The P2P and 070 paths start MyDialerActivity with CallType 0 or 1. onDestroy closes
 * both databases.
 */
package com.syrarel.wi.ui.phone.calllog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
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

import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.db.CallLogDB;
import com.dorranix.sdk.db.CallLogItem;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.interfaces.AbstractAppFragment;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;

import java.util.ArrayList;

public class CallLogFragment extends AbstractAppFragment {
	public static CallLogFragment instance = null;
    private ListView      listview;
    private DQUserDB      mUserDB;
    private CallLogDB     mCLDB;
    /**
     * Static, so it is shared by every instance of this fragment; it is set in onCreate from
     * GlobalContext.
     */
    private static Context mContext;
    private CallLogListAdpater callLogListAdapter;
	/**
	 * The single backing list; ArrangeCallLogs clears and refills this same object, so adapter
	 * positions and click positions always refer to it.
	 */
	private ArrayList<CallLogItem> mList = new ArrayList<CallLogItem>();
    /**
     * Read for "myUsernameDQP2P" and "myUsername070"; a non-empty value enables the matching call
     * path.
     */
    private MyData        mPref;

	public CallLogFragment() {
		
	}
	 public static CallLogFragment instance() {
     return (instance);
 	}
	/**
	 * Reloads mList and redraws; the null check covers a call made before onCreate has built the
	 * adapter.
	 */
	public void updateItems(){
		ArrangeCallLogs();
	
		if(callLogListAdapter !=null)
			callLogListAdapter .notifyDataSetChanged();

	}
	@Override
    public void onResume() {
		// getView looks up nicknames in mUserDB, so it is opened before the refresh redraws rows.
		mUserDB.open();
    	updateItems();
    	   
        super.onResume();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The databases, preferences and adapter all use this application-wide context, not the
		// hosting activity.
		mContext = (Context) GlobalContext.getInstance();
    	
    	mUserDB = new DQUserDB(mContext);
    	mUserDB.open();
    	mCLDB   = new CallLogDB(mContext);
    	mCLDB.open();
    	mPref   = new MyData(mContext);
        
    	// Built here so onCreateView can attach it to the list.
    	callLogListAdapter = new CallLogListAdpater(mContext);
    }
	/**
	 * Row order follows the cursor from fetchAll; a null cursor leaves mList empty, which makes
	 * the list show its empty view.
	 */
	void ArrangeCallLogs() {
		mList.clear();
		
		Cursor c = mCLDB.fetchAll();
		if(c!=null){
			if (c.moveToFirst()) {
				do {
					CallLogItem user = new CallLogItem(c);
					mList.add(user);
				} while (c.moveToNext());
			}
			// The cursor is closed after all rows are read, and also when it had no rows.
			if(c!=null && !c.isClosed()){ c.close(); }
		}
		
		
	}
	public class CallLogListAdpater extends BaseAdapter {
		private Context mContext;
		
		public CallLogListAdpater(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The id is just the position; no database key is exposed.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// getView reads mList directly, so any change to mList must be followed by
			// notifyDataSetChanged.
			CallLogItem item = mList.get(position);
			ViewHolder viewHolder;
			
			// Children are looked up only for newly inflated rows; recycled rows reuse the holder
			// stored in the tag.
			if(convertView==null) {
				viewHolder = new ViewHolder();
				
				convertView=View.inflate(mContext,R.layout.calllog_cell, null);
				viewHolder.displayname =(TextView) convertView.findViewById(R.id.displayname);
				viewHolder.address =(TextView) convertView.findViewById(R.id.address);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);	
				viewHolder.status = (ImageView) convertView.findViewById(R.id.status);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder=(ViewHolder) convertView.getTag();
			}
			
			// The nickname is queried on every redraw, so mUserDB must be open whenever the list
			// draws.
			String displayname = mUserDB.getNicknameByAddress(item.address);
			viewHolder.displayname.setText(displayname);
			viewHolder.address.setText(item.address);
			
			// formatDateTime takes milliseconds since the epoch and here shows both date and time
			// with capitalised AM/PM.
			String timeStr = DateUtils.formatDateTime(mContext,item.time,DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM );  
			viewHolder.time.setText(timeStr);
			// formatElapsedTime takes seconds; for example 75 is shown as 01:15.
			viewHolder.duration.setText(DateUtils.formatElapsedTime(item.duration));
			// status 0 with direction 1 gives the missed icon and with any other direction the
			// failed-outgoing icon; a non-zero status gives the incoming icon for direction 1 and
			// the outgoing icon otherwise.
			if(item.status==0) {
				if(item.direction==1){
				   viewHolder.status.setImageResource(R.drawable.miss_call);
				} else {
				   viewHolder.status.setImageResource(R.drawable.outgoing_fail);	
				}
			} else {
			   if(item.direction==1) {
			     viewHolder.status.setImageResource(R.drawable.incoming_call);
			   } else {
				 viewHolder.status.setImageResource(R.drawable.outgoing_call);
			   }
			}
			
			
			return convertView;
		}
		
		class ViewHolder {
			TextView    displayname;
			TextView    address;
			TextView    time ;
			TextView    duration;
			ImageView   status;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calllog_fragment,container,false);
		listview = (ListView) view.findViewById(R.id.listview);
		// The empty view replaces the list while the adapter count is zero.
		listview.setEmptyView(view.findViewById(R.id.empty));

		listview.setAdapter(callLogListAdapter);
		listview.setOnItemClickListener(OnLogClickListener);
	
		// mList is filled before the view is returned, so the first layout already sees the
		// current rows.
		ArrangeCallLogs();
		return view; 
	}
	@Override 
	public void onDestroy(){
		// Each database is closed only if it exists and is still open.
		if(mUserDB!=null && mUserDB.isOpen()) { mUserDB.close(); }
		if(mCLDB!=null && mCLDB.isOpen()) { mCLDB.close(); } 
		super.onDestroy();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Redraws rows from the current mList without reloading from the database.
		if(callLogListAdapter!=null)
			callLogListAdapter.notifyDataSetChanged();
	}
	
	public void showMsg(final String txt)
	{
		// Posting to the UI thread lets this be called from any thread; it needs an attached
		// activity.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppMsg.makeText(getActivity(), txt, AppMsg.STYLE_ALERT).show();
			}
		});
	}
	
	/**
	 * address is always shown; extra_number may be null, which means the entry has no extra
	 * number.
	 */
	public void chooseAction(String displayname,String address,String extra_number)
    {
    	final String user_address = address;
    	final String user_displayname = displayname;
    	final String user_extra_number = extra_number;
    	final Dialog alg = new Dialog(getActivity());
    	// The dialog is shown first and its content view is set on its window afterwards.
    	alg.show();
    	Window window = alg.getWindow();
    	window.setContentView(R.layout.ask_phone_action_dialog);

    	Button btnChat = (Button)window.findViewById(R.id.dialog_button_chat);
    	Button btnP2P = (Button)window.findViewById(R.id.dialog_button_p2p);
    	Button btn070 = (Button)window.findViewById(R.id.dialog_button_070);
    	TextView text_phone = (TextView)window.findViewById(R.id.callnumber);

		// The index found for the address decides below whether the P2P button is offered.
		int user_idx = mUserDB.getIdxByAddress(user_address);
    	// For example, address 12345 with extra 0701 is shown as 12345(0701); with a null extra
    	// only 12345 is shown.
    	String callnumber = user_extra_number ==null ? user_address: user_address + "(" + user_extra_number +")";
    	text_phone.setText(callnumber);
    	window.setTitle(user_displayname);
    	// The chat button is always hidden in this dialog.
    	btnChat.setVisibility(View.GONE);

    	if(mUserDB.isFriend(user_idx))
    	{
    		btnP2P.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// Without a P2P username an offline message is shown and the dialog stays
					// open.
					if(mPref.read("myUsernameDQP2P", "").length()>0)
					{
						Intent intent = new Intent(getActivity(), MyDialerActivity.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				        intent.putExtra("CallType",0);	
			       	 	intent.putExtra("CallTo", user_address);
			       	 	intent.putExtra("VideoCall", false);		       
			        	intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
			        	startActivityForResult(intent, MainActivity.ActivityReturnCall);
				    	alg.dismiss();
					}
					else
						showMsg(getString(R.string.off_line));
				}
  		 	});
    	}
    	else
    		btnP2P.setVisibility(View.GONE);

    	// The 070 button is offered only when a 070 username is stored.
    	if(mPref.read("myUsername070", "").length()>0)
    	{
    		btn070.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v)
    			{
    				// With both numbers known, a second dialog lets the user pick one; this dialog
    				// is closed either way at the end of the handler.
    				if(user_extra_number!=null && user_address !=null)
    				{
    					choose070Phone(user_extra_number,user_address);
    				}
    				else
    				{
    					// Uses the extra number if present, else the address; a leading +886 is
    					// replaced by 0, so +886212345 becomes 0212345.
    					String phone070 = user_extra_number==null? user_address : user_extra_number;
        				if(phone070.startsWith("+886")) 
        					phone070 = "0"+phone070.substring(4);
        				Intent intent = new Intent(getActivity(), MyDialerActivity.class);
    			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    			        intent.putExtra("CallType",1);	// 1 for 070.
    		       	 	intent.putExtra("CallTo", phone070);
    		       	 	intent.putExtra("VideoCall", false);	       
    		        	intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
    		        	startActivityForResult(intent, MainActivity.ActivityReturnCall);
    				}
    				alg.dismiss();
				}
 		 	});
    	}
    	else
    		btn070.setVisibility(View.GONE);

    	// When neither P2P nor 070 is available, the first layout is swapped for one offering a
    	// direct SIM call with a warning.
    	if(btnP2P.getVisibility()==View.GONE && btn070.getVisibility()==View.GONE)
    	{
    		window.findViewById(R.id.layout_first).setVisibility(View.GONE); 
    		window.findViewById(R.id.layout_second).setVisibility(View.VISIBLE);
    		// For SIM Call.
    		Button btnEntry = (Button)window.findViewById(R.id.dialog_button_entry);
    	    Button btnCancle = (Button)window.findViewById(R.id.dialog_button_cancle);
    	    window.setTitle(displayname);
    	    text_phone.setText(address + getString(R.string.message_warning_use_sim));
    	    btnEntry.setOnClickListener(new View.OnClickListener() {
    	    	public void onClick(View v) {
    	    		// ACTION_CALL dials the tel: URI at once, without a confirmation screen, and
    	    		// needs the CALL_PHONE permission.
    	    		Uri uri = Uri.parse("tel:" + user_address);
    	    		Intent it = new Intent(Intent.ACTION_CALL, uri);
    	    		startActivity(it);
    	    		alg.dismiss();
    	    	}
     	    });
 
    	    btnCancle.setOnClickListener(new View.OnClickListener()
    	    {
    	    	 public void onClick(View v)
    	    	 {
    	    		 alg.dismiss();
    	    	 }
    	    });
    	}
    }
    
    /**
     * Both numbers must be non-null, as chooseAction ensures before calling. A number with the
     * +886 prefix is labelled and dialled in local form with a leading 0. Any other number is
     * dialled unchanged, but its label gets the message_free text appended.
     */
    public void choose070Phone(String phone1, String phone2)
    {
    	final Dialog alg = new Dialog(getActivity());
    	alg.show();
    	Window window = alg.getWindow();
    	window.setContentView(R.layout.ask_070_phone_dialog);

    	Button btnPhone1 = (Button)window.findViewById(R.id.dialog_button_phone1);
    	Button btnPhone2 = (Button)window.findViewById(R.id.dialog_button_phone2);
    	window.setTitle(getString(R.string.message_call));
    	final String p1 = phone1;
    	final String p2 = phone2;
    	btnPhone1.setText(p1.startsWith("+886") ? 
    			("0" + p1.substring(4)) : (p1 + getString(R.string.message_free)));
    	btnPhone2.setText(p2.startsWith("+886") ? 
    			("0" + p2.substring(4)) : (p2 + getString(R.string.message_free)));
    
    	// Each button starts a 070 call (CallType 1) to its own number and closes the dialog.
    	btnPhone1.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			String phone070 = p1;
    			if(phone070.startsWith("+886")) 
    				phone070 = "0"+phone070.substring(4);
    			Intent intent = new Intent(getActivity(), MyDialerActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		        intent.putExtra("CallType",1);	// 1 for 070.
	       	 	intent.putExtra("CallTo", phone070);
	       	 	intent.putExtra("VideoCall", false);	       
	        	intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
	        	startActivityForResult(intent, MainActivity.ActivityReturnCall);
		    	alg.dismiss();
    		}
    	});
    	
    	btnPhone2.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v)
    		{
    			String phone070 = p2;
    			if(phone070.startsWith("+886")) 
    				phone070 = "0"+phone070.substring(4);
    			Intent intent = new Intent(getActivity(), MyDialerActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		        intent.putExtra("CallType",1);	// 1 for 070.
	       	 	intent.putExtra("CallTo", phone070);
	       	 	intent.putExtra("VideoCall", false);	       
	        	intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
	        	startActivityForResult(intent, MainActivity.ActivityReturnCall);
	        	alg.dismiss();
    		}
    	});
    }
    
    /**
     * Opens the call-back dialog for the tapped entry, but only when a P2P username is stored.
     */
    private AdapterView.OnItemClickListener OnLogClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		    final CallLogItem item = mList.get(position);
			// May be null, which chooseAction treats as no extra number.
			String user_extra      = mUserDB.getExtraNumberByAddress(item.address);
		    final String user_displayname = mUserDB.getNicknameByAddress(item.address);

		    // Without a P2P username no dialog opens at all, so the 070 and SIM paths in
		    // chooseAction are reached only when P2P is configured; the host activity must be a
		    // MainActivity for this cast.
		    if(mPref.read("myUsernameDQP2P", "").length()>0) 
		    {
		    	((MainActivity)getActivity()).refreshStatus();
		    }
		    else
		    {
		    	showMsg(getString(R.string.off_line_service));
		    	return;
		    }
		    chooseAction(user_displayname,item.address,user_extra);
         }
	};
}
