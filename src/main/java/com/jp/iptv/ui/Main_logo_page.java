/*
 * Shows a loading screen that decides whether the app may continue to the live TV screen. onCreate
 * first checks the network, then that the saved install id matches Installation.id and that the
 * device is not locked. If Util.getSecCode already returns a code, it goes straight to init.
 * Otherwise it posts a registration form into a WebView, and the page replies by navigating to an
 * iptv: URL, which calls init on success. init starts the application's loading and runs a
 * background thread that polls GlobalApplication.state once a second, opening LiveIPTV on 1 or an
 * error dialog with a retry button on -1.
 */
package com.jp.iptv.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.Installation;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import com.jp.iptv.ui.live.LiveIPTV;

import org.apache.http.util.EncodingUtils;

public class Main_logo_page extends Activity {
    
    private static final String LOGTAG = Main_logo_page.class.getSimpleName();
	
	/**
	 * Made visible before init runs, or later by showProgress while the polling thread waits.
	 */
	ProgressBar loadingProgressBar;
	
	WebView adview;

	/**
	 * Phone number used for registration, taken from the launching intent's "register_phone"
	 * extra, or else from saved settings.
	 */
	String tel = "";
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("main_loading", "layout", getPackageName()));
        
        final GlobalApplication ga = GlobalApplication.getInstance();
        
        loadingProgressBar= (ProgressBar)findViewById(getResources().getIdentifier("loadingProgressBar", "id", getPackageName()));
        
        // "0" is the default that means no id has been saved; on first run the application's
        // install id is stored, so later launches compare against that value.
        String installid=ga.getSettings().getString("installid", "0");
        if(installid.equals("0")){
       		ga.getSettings().edit().putString("installid", ga.getInstallid()).commit();
       		installid=ga.getInstallid();
       	}
        boolean isDeviceLocked = ga.getSettings().getBoolean("deviceLocked", false);
        if(NetUtil.isNetAvailable(getApplicationContext()))
        {
           // The saved id must equal Installation.id for this context and the lock flag must be
           // false; otherwise a toast is shown and nothing is loaded.
           if(installid.equals(Installation.id(getBaseContext())) && !isDeviceLocked) 
           {
        	   if(NetUtil.isNetAvailable(getApplicationContext()))
               {
            	   adview =(WebView)findViewById(getResources().getIdentifier("LoadingWeb", "id", getPackageName()));
            	   
                   // Takes over every navigation in the page: URLs starting with "iptv:" are
                   // handled in the app and all others are loaded into the same WebView. Returning
                   // true stops the WebView from handling the load itself.
                   adview.setWebViewClient(new WebViewClient() {
                	    @Override
                	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	    	if (url.startsWith("iptv:"))
                	    	{
                	    		// Drops the five-character "iptv:" prefix, so "iptv:ABC123" passes
                	    		// "ABC123" and "iptv:fail" passes "fail".
                	    		dolink(url.substring(5));
                	    	}
                	    	else
                	    	{
                	    		view.loadUrl(url);
                	    	}
                	    		
                	        return true;
                	    }
                	    
                	    
                	    public void dolink(String mUrl)
                	    {
                	    	if (mUrl.equals("fail"))
                	    	{
                	    		Toast.makeText(getApplicationContext(), "Register fail", Toast.LENGTH_SHORT).show();
                	    	}
                	    	else
                	    	{
                	    		// Any reply other than "fail" is stored as appCode and loading
                	    		// starts at once.
                	    		ga.getSettings().edit().putString("appCode", mUrl).commit();
                	    		init();
                	    	}
                	    }
                	    
                	});
                    adview.getSettings().setJavaScriptEnabled(true);
                    
                   
                    String secCode  = Util.getSecCode();
                    // A non-empty security code means loading can start without showing the
                    // registration form.
                    if (secCode.length() != 0)
                    {
                    	loadingProgressBar.setVisibility(View.VISIBLE);
                		findViewById(getResources().getIdentifier("channel_loading", "id", getPackageName())).setVisibility(View.VISIBLE);
                    	init();
                    }
                    else
                    {
                    	Bundle bundle = getIntent().getExtras();  
                    	if (bundle!=null)
                    	{
                    		tel  = bundle.getString("register_phone", "");
                    	}
                    	
                    	if(tel.length()==0)
                    	{
                    		tel = GlobalApplication.getInstance().getSettings().getString("register_phone", "");
                    	}
                    	
                    	// The number is saved so that a later launch without the extra still finds
                    	// it; the form body carries app, imei, mac, uid and tel fields, sent as
                    	// UTF-8 bytes.
                    	if (tel.length()>0)
                    	{
                    		ga.getSettings().edit().putString("register_phone", tel).commit();
                    		
                    		String value = "app=wist&imei=" + ga.getImei() + "&mac=" + ga.getMac() + "&uid=" + ga.getInstallid() + "&tel=" + tel;
                    		adview.postUrl("https://register.example/wist/regist", EncodingUtils.getBytes(value, "UTF-8"));
                    		// Returns before the closing log line; the rest of the flow continues
                    		// when the page navigates to an iptv: URL.
                    		return;
                    	}
                    	else
                    	{
                    		// No phone number came from either source, so the activity stays on
                    		// the loading screen.
                    		Toast.makeText(getApplicationContext(), "Illegally attempts", Toast.LENGTH_SHORT).show();
                    	}
                    }
               }
           }
           else
           {
           	if(isDeviceLocked)
           	{
           		// The lock message from settings is added after the localized devices_locked text.
           		String msg = ga.getSettings().getString("lockMassage", "");
           		Toast.makeText(getApplicationContext(), this.getString(getResources().getIdentifier("devices_locked", "string", getPackageName()))+msg, Toast.LENGTH_LONG).show();
           	}
           	else
           	{
           		Toast.makeText(getApplicationContext(), this.getString(getResources().getIdentifier("devices_error", "string", getPackageName())), Toast.LENGTH_LONG).show();
           	}
           }
        }else{
            Toast.makeText(getApplicationContext(), this.getString(getResources().getIdentifier("off_line", "string", getPackageName())), Toast.LENGTH_LONG).show();
            // Without a network the activity closes at once, unlike init's offline path, which
            // offers a retry dialog.
            finish();
        }
        
        LogUtil.d(LOGTAG, "~~~ id ~~~ " + Installation.id(getBaseContext()));
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Runs when a security code exists, after a successful registration, and from the dialog's
     * retry button; each call registers this activity with the application again and starts a new
     * polling thread.
     */
    public void init(){
    	GlobalApplication.getInstance().setAvtivity(this);
    	GlobalApplication.getInstance().NsdServiceInit();
    	GlobalApplication.getInstance().init();
    	if(NetUtil.isNetAvailable(getApplicationContext()))
    	{
	    	Runnable runnable=new Runnable() {
				@Override
				public void run() {
		            int tmpState=GlobalApplication.getInstance().state;
					// wait until the application has finished loading
					while(GlobalApplication.getInstance().state==0){
						showProgress();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// State 1 opens LiveIPTV with FLAG_ACTIVITY_CLEAR_TOP and closes this screen,
					// -1 shows the download_error dialog, and any other non-zero value ends the
					// thread with no action.
					if(GlobalApplication.getInstance().state==1){
						Intent intent = new Intent();
	                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.setClass(Main_logo_page.this, LiveIPTV.class);
	                    startActivity(intent);
	                    finish();
					}else if (GlobalApplication.getInstance().state==-1){
						showDialog(getString(getResources().getIdentifier("download_error", "string", getPackageName())));
					}
					
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();
    	}else{
    		offLine();
    	}
		
	}
    
    //off line
    public void offLine(){
    	showDialog(getString(getResources().getIdentifier("off_line", "string", getPackageName())));
    }
    
  //Set Dialog
    public void showDialog(final String text){
    	
    	// showDialog is called from init's polling thread, so the dialog is built inside
    	// runOnUiThread.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GlobalApplication.getDialog(Main_logo_page.this, 
    		    		Main_logo_page.this.getString(Main_logo_page.this.getResources().getIdentifier("error_title", "string", Main_logo_page.this.getPackageName())),
    		    		text,
    		    		Main_logo_page.this.getResources().getIdentifier("ch2u_dialog_alert", "drawable", "android"), 
    		    		Main_logo_page.this.getResources().getIdentifier("retry", "string", getPackageName()), 
    		    		new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry runs init again, which starts a fresh poll of the
								// application state.
								init();
							}
						},//Retry
    		    		Main_logo_page.this.getResources().getIdentifier("exit", "string", getPackageName()), 
    		    		new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}//exit
    					).show();
			}
		});
		
    }
    
    //show loadingProgressBar
	public void showProgress(){
		// The visibility check avoids posting a new UI task on every one-second poll once the bar
		// is already shown.
		if(loadingProgressBar.getVisibility()!=View.VISIBLE){
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadingProgressBar.setVisibility(View.VISIBLE);
					
				}
			});
		}
	}
    
}
