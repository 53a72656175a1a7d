/*
 * Restarts the call service a few seconds after a broadcast if that service is not running. The
 * context and Handler are static, so every receiver instance shares them with one static Runnable.
 * Clearing pending callbacks before posting turns a burst of broadcasts into a single start:
 * broadcasts 2 seconds apart give one run 5 seconds after the last one.
 */
package com.syrarel.wi.support.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dorranix.chat.MyUtil;
import com.dorranix.sdk.voip.DQCallService;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

public class PowerOnReceiver extends BroadcastReceiver {
	/**
	 * The context of the latest qualifying broadcast; the Runnable uses whichever context was
	 * stored last.
	 */
	static Context mContext;
	static Handler mHandler;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!MyUtil.CheckServiceExists(context, "com.dorranix.sdk.voip.DQCallService")){
			mContext = context;
			
			// Created once, on the thread of the first qualifying onReceive, and reused after
			// that.
			if (mHandler == null)
				mHandler = new Handler();
			mHandler.removeCallbacks(startCallServivce);
			 mHandler.postDelayed(startCallServivce, 5000);
		}
	}
	
	/**
	 * Builds the same call-service extras as BootReceiver's delayed start, but reads every
	 * preference at run time.
	 */
	static Runnable startCallServivce = new Runnable() {
         public void run() {
        	 MyData mPref = new MyData(mContext);
         	 final String myUsername = mPref.read("myUsernameDQP2P", "");
     		 final String myPassword = mPref.read("myPasswordDQP2P", "");
     		 String myUsername070 = mPref.read("myUsername070", "");
	         String myPassword070 = mPref.read("myPassword070", "");

     		 // Credentials are checked only when the Runnable fires, so clearing them during the
     		 // 5-second wait means nothing starts.
     		 if (myUsername.length() > 0 && myPassword.length() > 0) {
     			 DQCallService.setCallType(0);
    		 	 Intent service = new Intent(mContext, DQCallService.class);
    		 	
    		 	 service.putExtra("VoipDomain", Constants.VOIP_SERVER);
    		 	 service.putExtra("CheckInterval", 180000);
    		 	 service.putExtra("Username", myUsername);
		         service.putExtra("Password", myPassword);
		         service.putExtra("ShowLog", true);
		        	
   		         service.putExtra("UsernameOutBound", myUsername070);
   		         service.putExtra("PasswordOutBound", myPassword070);
   		         
   		         //Config
   		         service.putExtra("RingbackResourceId", R.raw.standardringtone);
    		 	 service.putExtra("DialerActivity", MyDialerActivity.class.getName());
    		 	 mContext.startService(service);  
    		 }
         }
    };
}
