/*
 * A started, unbound service that turns chat broadcasts about new messages and group invitations
 * into a status-bar notification and a toast, and refreshes the friend and message lists. onCreate
 * registers the broadcast receiver and a contacts observer, then asks DQCService to search friends
 * and sync profile photos. A contacts change triggers another friend search. Every notification
 * uses R.string.app_name as its id, so a new one replaces the last, and onDestroy cancels it and
 * unregisters both listeners.
 */
package com.syrarel.wi.support.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.dorranix.chat.DQCService;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.AppLogger;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.chat.chatroom.MyChatroomActivity;
import com.syrarel.wi.ui.chat.friend.FriendFragment;
import com.syrarel.wi.ui.chat.message.MessageFragment;
import com.syrarel.wi.ui.main.MainActivity;

public class MyService extends Service {
		/**
		 * Set in onCreate; every handler below uses it for cancel and notify.
		 */
		private NotificationManager mNM;
		
		/**
		 * Stays null if creating or registering the observer throws, which is why onDestroy checks
		 * it.
		 */
		private AddressBookChange abc;
		
		@Override
	    public void onCreate() {
			super.onCreate();
			
	        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        
	        // Exceptions while registering are ignored; the service keeps running either way.
	        try {
	        	IntentFilter intentToReceiveFilter = new IntentFilter();
	        	intentToReceiveFilter.addAction("com.dorranix.sdk.chat.message.update");
	        	intentToReceiveFilter.addAction("com.dorranix.sdk.chat.group.invitation");
	        	registerReceiver(messageListener, intentToReceiveFilter);
	        } catch (Exception e) {}
	        
	        //Address book change
			try {
				abc = new AddressBookChange(new Handler());
				// With notifyForDescendants false, only notifications for the Contacts URI itself
				// reach the observer.
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, abc);
			} catch (Exception e) {}
			
			// Runs on every service creation, whether or not the registrations above worked.
			DQCService.searchFriends();
			DQCService.syncFriendProfilePhotos();
	    }

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
	    public void onDestroy() {
	        mNM.cancel(R.string.app_name);	        
	        unregisterReceiver(messageListener);
	        if (abc != null)
	        	getContentResolver().unregisterContentObserver(abc);
	    }	
		
		//Message listener
		BroadcastReceiver messageListener = new BroadcastReceiver() {
	        // Dispatches on the two actions added to the filter in onCreate; any other action is
	        // ignored.
	        public void onReceive(Context context, Intent intent) {	                
	        	if(intent.getAction().equals("com.dorranix.sdk.chat.message.update")){
	        		handleIncomingMessage(intent);
	        	} else if(intent.getAction().equals("com.dorranix.sdk.chat.group.invitation")){
	        		handleJoinGroupNotification(intent);
	        	}
	        }
	    };
	    
	    private void handleIncomingMessage(Intent intent){
	    	// Idx defaults to 0, and the check below treats 0 as no chatroom.
	    	int idx = intent.getIntExtra("Idx", 0);
			
	    	// If the open chatroom shows this conversation, it is only refreshed and no
	    	// notification is shown; with mIdx 5, an Idx of 5 refreshes and an Idx of 7 notifies.
	    	if (MyChatroomActivity.instance() != null && MyChatroomActivity.mIdx == idx && MyChatroomActivity.mIdx != 0) {
	    		MyChatroomActivity.instance().refresh();
	    	} else {
	    		mNM.cancel(R.string.app_name);
	    		String content = intent.getStringExtra("Content");
	    		
    			Intent it;
    			// This marker turns the message into a missed-call alert; a tap opens MainActivity
    			// with misscall=true instead of a chatroom.
    			if (content.equals("[<MISSEDCALL>]")) {
    				content = "You got a missed call from " + intent.getStringExtra("Displayname");
    				it = new Intent(this, MainActivity.class);
    				Bundle bundle = new Bundle();
    				bundle.putBoolean("misscall", true);
    				it.putExtras(bundle);
    			} else {
	    			//Start new chatroom
	    			it = new Intent(this, MyChatroomActivity.class);				
	    			// Address, name and Idx let the chatroom open on the sender's conversation.
	    			it.putExtra("Address", intent.getStringExtra("Address"));
	    			it.putExtra("Displayname", intent.getStringExtra("Displayname"));
	    			it.putExtra("Idx", idx);	    			
    			}
    	        
    			// The text is "Displayname: content", so a missed call from Ann reads "Ann: You
    			// got a missed call from Ann".
    			showNotification(intent.getStringExtra("Displayname") + ": " + content, it, true, getString(R.string.app_name));
    			onPopupDialog();
	    	} 
	    	
	    	// Both lists refresh whether or not a notification was shown.
	    	if (FriendFragment.instance() != null)
				FriendFragment.instance().updateItems();
			
			if (MessageFragment.instance() != null)
				MessageFragment.instance().updateItems();
	    }
	    
	    /**
	     * Replaces the current notification with one that launches the given intent. The
	     * PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT, so each call overwrites the
	     * extras of the previous pending intent.
	     */
	    public void showNotification(String notificationText, Intent it, boolean bSound, String title) {
	    	 // Use the same text for the ticker and the expanded notification
	        CharSequence text = notificationText;

	        //Remove notification from bar
	        mNM.cancel(R.string.app_name);
	        
        	// Set before the PendingIntent is built, so a tap delivers this extra.
        	it.putExtra("fromNotification", true);
        
	        // The PendingIntent to launch our activity if the user selects this notification
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);	        

	        // Set the icon, scrolling text and timestamp
	        Notification noti = new Notification.Builder(this).setSmallIcon(R.drawable.ic_not_small).setTicker(text).setWhen(System.currentTimeMillis())
	        		.setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
	        
	        //Customize notification
	        noti.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
	        noti.vibrate = new long[] {100L, 250L};
			        
	        // Assigning flags replaces whatever the builder set; FLAG_AUTO_CANCEL removes the
	        // notification once tapped.
	        noti.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
	        // Opaque green LED that blinks 200 ms on and 1000 ms off.
	        noti.ledARGB = 0xFF00FF00;
	        noti.ledOnMS = 200; //Set led blink
	        noti.ledOffMS = 1000;

	        // Send the notification.
	        // The app_name id identifies the notification so it can be cancelled later.
	        mNM.notify(R.string.app_name, noti);
	    }
	
	    //Address change
	    private class AddressBookChange extends ContentObserver {
	    	public AddressBookChange(Handler handler) {
	            super(null);
	        }
	        
	        @Override
	        public void onChange(boolean selfChange) {
	        	super.onChange(selfChange);        	
	        	
	        	AppLogger.d("onChange selfChange=" + selfChange);
	        	// Any contacts change re-runs the friend search; selfChange is only logged.
	        	DQCService.searchFriends();
	        }
	    }
	    
	    private void handleJoinGroupNotification(Intent intent){
	    	// An invitation always notifies, because unlike messages there is no check for an open
	    	// chatroom.
	    	mNM.cancel(R.string.app_name);
	    	    		
			//Start new chatroom
			Intent it = new Intent(this, MyChatroomActivity.class);				
			it.putExtra("Address", intent.getStringExtra("Address"));
			it.putExtra("Displayname", intent.getStringExtra("Displayname"));
			// Idx defaults to 0 when the broadcast does not carry one.
			it.putExtra("Idx", intent.getIntExtra("Idx", 0));            
	        
	        showNotification(intent.getStringExtra("Displayname") + ": " + getString(R.string.notification_group_invitation), it, true, getString(R.string.app_name));	        			
	        
	        onPopupDialog();
	        
	        if (FriendFragment.instance() != null)
				FriendFragment.instance().updateItems();
				
			if (MessageFragment.instance() != null)
				MessageFragment.instance().updateItems();	
	    }
	    
	    private void onPopupDialog() {		
			// The toast uses the context from GlobalContext, not the service itself.
			Toast.makeText(GlobalContext.getInstance(), R.string.notification_get_massage, Toast.LENGTH_SHORT).show();
		}

}
