/*
 * Starts the app's background services when this receiver gets a broadcast, but only if a username
 * and password are stored in MyData. MyService is started at once if it is not already running. A
 * Runnable posted for 20 seconds later then starts the call service and the chat service, each
 * only if it is not already running. Each service gets its server domain, the credentials and some
 * UI settings as intent extras.
 */
package com.syrarel.wi.support.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dorranix.chat.DQCService;
import com.dorranix.chat.MyUtil;
import com.dorranix.sdk.util.DQUtil;
import com.dorranix.sdk.voip.DQCallService;
import com.syrarel.wi.R;
import com.syrarel.wi.support.services.MyService;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

public class BootReceiver extends BroadcastReceiver {
	/**
	 * Saved so the delayed Runnable can still start services after onReceive has returned; each
	 * broadcast overwrites it.
	 */
	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		
		//Check accounts
		final MyData mPref = new MyData(context);
		
		// Both reads default to the empty string, so a missing preference shows up as length zero
		// rather than null.
		final String myUsername = mPref.read("myUsernameDQP2P", "");
		final String myPassword = mPref.read("myPasswordDQP2P", "");
		
		// With either credential missing nothing starts, not even MyService.
		if (myUsername.length() == 0 || myPassword.length() == 0) {
			return;
		}
				
		// The string must equal MyService's fully qualified class name, or the check never finds
		// the running service.
		if (!MyUtil.CheckServiceExists(context, "com.syrarel.wi.support.services.MyService")) {
        	Intent service = new Intent(context, MyService.class);        	
        	context.startService(service);
        }	
		
		//Start Services
		if (myUsername.length() > 0 && myPassword.length() > 0) {
			// A no-argument Handler binds to the Looper of the thread calling onReceive, so the
			// Runnable runs on that thread.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
	             public void run() {
					// The check runs when the Runnable fires, 20 seconds later, so a call service
					// started in the meantime is not started twice.
					if (!DQUtil.CheckServiceExists(mContext, "com.dorranix.sdk.voip.DQCallService")){
						DQCallService.setCallType(0);
		        		
						Intent service = new Intent(mContext, DQCallService.class);
		       		 	
		        		service.putExtra("VoipDomain", Constants.VOIP_SERVER);
		        		service.putExtra("CheckInterval", 180000);
		        		service.putExtra("Username", myUsername);
				        service.putExtra("Password", myPassword);        		
				        service.putExtra("ShowLog", true);
				        
				        // Outbound credentials are read only when the Runnable runs, and are empty
				        // strings if never stored.
				        String myUsername070 = mPref.read("myUsername070", "");
				        String myPassword070 = mPref.read("myPassword070", "");
				        
				        service.putExtra("UsernameOutBound", myUsername070);
				        service.putExtra("PasswordOutBound", myPassword070);
				        
				        //Config
				        service.putExtra("RingbackResourceId", R.raw.standardringtone);
		        		// The dialer activity is passed as a class-name string, not as a Class
		        		// object.
		        		service.putExtra("DialerActivity", MyDialerActivity.class.getName());        		
		        		
		        		mContext.startService(service);        	
					}
					
					// The chat service gets the chat and HTTP domains instead of the VoIP one, and
					// starts right after the call service with no further delay.
					if (!MyUtil.CheckServiceExists(mContext, "com.dorranix.chat.DQCService")) {
						Intent service = new Intent(mContext, DQCService.class);
		        	
			        	service.putExtra("ChatDomain", Constants.CHAT_SERVER);
			        	service.putExtra("HttpDomain", Constants.HTTP_SERVER);
			        	service.putExtra("Username", myUsername);
			        	service.putExtra("Password", myPassword);	        	
			        	service.putExtra("ShowLog", true);        	
			        	service.putExtra("MissedCallRemider", mContext.getString(R.string.missed_call_reminder));
			        	
			        	mContext.startService(service);				
					}
	             }
	        }, 20000);
		}
	}
}
