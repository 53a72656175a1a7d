/*
 * Runs as a long-lived Android service that logs the user into a chat server over one MySocket
 * connection, keeps that login alive, and uses an HTTP server for contacts, profiles, groups and
 * offline messages. onStartCommand saves credentials and server names to preferences, then a
 * worker thread reads them back (getUserInfo), builds the socket (new_tcp_socket), logs in, arms a
 * repeating alarm, and pulls offline and pending messages. Other components reach the service
 * through the static instance and the InternalCommand broadcast receiver, whose integer commands
 * dispatch to sending, reconnecting and message parsing. Results go back out as broadcasts. Most
 * network work runs on fresh threads that share fields such as tcpSocket, tried, msgGot and the
 * stranger queues.
 */
package com.dorranix.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.dorranix.sdk.DQPreference;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.LogFile;
import com.dorranix.sdk.network.MyNet;
import com.dorranix.sdk.network.NetInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class DQCService extends Service
{
	/**
	 * Set in onCreate and cleared in onDestroy; every static helper checks it for null, so calls
	 * made while the service is not running do nothing.
	 */
	public static DQCService instance = null;
	/**
	 * 1000 * 60 * 9 = 540,000 ms. buildAlarmReceiver uses this both as the first delay and as the
	 * repeat interval.
	 */
	private final int TIMER_10_MIN_INTERVAL = (1000 * 60 * (10 - 1)); // 9 min
	
	/**
	 * onStartCommand replaces this, together with MySocket.ServerIP, whenever a ChatDomain extra
	 * longer than five characters arrives.
	 */
	public static String myFafaServer_default = "chat-server.example";
	public static String myPhpServer_default  = "php-server.example";
	/**
	 * getUserInfo overwrites this with the resolved IP of myPhpServer_default. It is the host used
	 * for the profile photo upload.
	 */
	public static String myLocalPhpServer     = "203.0.113.2";
	/**
	 * Host of every HTTP URL built below except the log upload; it is replaced by an HttpDomain
	 * extra longer than five characters.
	 */
	public static String myPhpServer          = myPhpServer_default;
	
	/***********************************************************************************/
	public static boolean notifying    = false;	
	/***********************************************************************************/
	// for TCP server
	public Handler mHandler = new Handler();
	/**
	 * Filled by getUserInfo from preferences and null until then. MySocket is built from these
	 * values, so getUserInfo must run before new_tcp_socket.
	 */
	public String myUsername;
	public String myPasswd;
	private String myNickname;
	/**
	 * Own id, parsed as hexadecimal from the "myID" preference, for example "1A" gives 26. A value
	 * of 0 means it is not yet known: OnlineConnection then logs in again, and the profile upload
	 * returns early.
	 */
	private int myIdx;
	private int versionCode;
	/**
	 * Written by startBindingOutboundNumber just before the bindOutboundNumber thread reads it.
	 */
	private String myOutboundNumber;
	public boolean attemptCall = false;
	public boolean calleeGotCallRequest;
	/**
	 * Replaced only in new_tcp_socket. It is null until the start thread or do10mJobs builds it,
	 * which is why so many paths test it first.
	 */
	private MySocket tcpSocket = null;
	/***********************************************************************************/
	// Database connection
	private DQPreference mPref;
	/**
	 * Both databases are opened in onCreate and closed in onDestroy, and only if they are still
	 * open at that point.
	 */
	private DQUserDB   mUserDB;
	private SmsDB      mSmsDB;
	/***********************************************************************************/
	private String MissedCallRemider = null;
	/***********************************************************************************/
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind; callers use startService extras, the static
		// helpers and broadcasts instead.
		return null;
	}

	public static DQCService getInstance()
	{
		return instance;
	}
	
	public MySocket tcpSocket()
	{
		return tcpSocket;
	}
	
	public boolean isLogged()
	{
		// Reports false rather than failing while the socket has not been built yet.
		return tcpSocket != null ? tcpSocket.isLogged() : false;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned first so the static helpers and the receiver registered below can already find
		// the service.
		instance = this;
		mPref 	 = new DQPreference(this);
		
		mUserDB	 = new DQUserDB(this);
		mUserDB.open();
		
		mSmsDB	 = new SmsDB(this);
		mSmsDB.open();
		
		// The "last_dlf_status" preference is reset to 0 on every creation of the service.
		mPref.writeLong("last_dlf_status", 0);
		
		try
		{
			// Four actions are registered, but onReceive acts only on the InternalCommand action;
			// broadcasts with the other three arrive and are ignored.
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction("com.dorranix.sdk.chat.InternalCommand");
			intentToReceiveFilter.addAction("com.dorranix.sdk.chat.ContactUpdate");
			intentToReceiveFilter.addAction("com.dorranix.sdk.chat.sdavailable");
			intentToReceiveFilter.addAction("com.dorranix.sdk.chat.filedownload");
			registerReceiver(InternalCommand, intentToReceiveFilter);
		}
		catch (Exception e)
		{}
		
		// File.mkdir creates a single level, so the base SD card directory is made before its
		// subfolders. An existing directory, or any failure, is silently passed over.
		try
		{
			(new File(Global.SdcardPath)).mkdir();
			(new File(Global.SdcardPath_inbox)).mkdir();
			(new File(Global.SdcardPath_sent)).mkdir();
			(new File(Global.SdcardPath_downloads)).mkdir();
		}
		catch (Exception e)
		{}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent skips all setup, but the method still returns START_REDELIVER_INTENT.
		if (intent != null)
		{
			boolean show = intent.getBooleanExtra("ShowLog", false);
			Log.enableLog(show);
			
			String username = intent.getStringExtra("Username");
			// A username of five characters or fewer, or a password shorter than four, is not
			// saved, and the value already in preferences stays in use.
			if (username != null && username.length() > 5)
			{
				mPref.write("myUsernameChat", username);
			}
			
			String password = intent.getStringExtra("Password"); 
			if (password != null && password.length() >= 4)
			{
				mPref.write("myPasswordChat", password);
			}
			
			String chatDomain = intent.getStringExtra("ChatDomain");
			if (chatDomain != null && chatDomain.length() > 5)
			{
				// The chained assignment updates both the socket's server and the default host in
				// one step.
				MySocket.ServerIP = myFafaServer_default = chatDomain;
			}
			
			String httpDomain = intent.getStringExtra("HttpDomain");
			if (httpDomain != null && httpDomain.length() > 5)
			{
				myPhpServer = myPhpServer_default  = httpDomain;
			}
			
			// Only the presence of both extras is checked here. If either was too short to be
			// saved above, the start thread still runs with whatever credentials preferences
			// already hold, because getUserInfo reads them back from there.
			if (username != null && password != null)
			{
				MissedCallRemider = intent.getStringExtra("MissedCallRemider");
				
				// Runs off the main thread because getUserInfo does a blocking DNS lookup. The
				// order matters: credentials are read, the socket is built from them, and only
				// then is a login started.
				new Thread(new Runnable(){

					@Override
					public void run()
					{
						getUserInfo();
						new_tcp_socket();
						
						try
						{
							// onReconnect starts yet another thread for the login, so
							// getOfflineMessages and sendPendingSMS below can begin before the
							// login has finished.
							onReconnect(startConnection_beginning);
							buildAlarmReceiver();
						}
						catch (Exception e)
						{}
						
						getOfflineMessages();
						sendPendingSMS();
					}
					
				}, "onStartCommand").start();
			}
			else
			{
				Log.w("username==null || password==null");		
			}
		}
		
		// If the system kills the service, it is restarted and the last intent is delivered again,
		// so credentials and domains are applied once more.
		return START_REDELIVER_INTENT;
	}
	
	private PendingIntent pendingInt;
	/**
	 * Schedules AmpAlarmReceiver on a repeating wakeup alarm. The first alarm fires one interval
	 * from now. Request code 0 and flags 0 give a PendingIntent that matches the same one each
	 * time, which lets onDestroy and reconnectDebounce cancel it.
	 */
	private void buildAlarmReceiver()
	{
		int interval = TIMER_10_MIN_INTERVAL;
		AlarmManager mgr =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, AmpAlarmReceiver.class);
		pendingInt = PendingIntent.getBroadcast(this, 0, i, 0);
		// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device when the
		// alarm fires.
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval, interval, pendingInt);
	}
	
	Runnable startConnection_beginning = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("(3) startConnection_beginning");
			OnlineConnection(true);
		}
	};
	
	@Override
	public void onDestroy()
	{
		// The receiver was registered inside a try in onCreate; here it is unregistered before the
		// socket and databases are torn down.
		unregisterReceiver(InternalCommand);
		instance=null;
		if(tcpSocket!=null) tcpSocket.disconnect();
		if (mUserDB != null && mUserDB.isOpen())
		{
			mUserDB.close();
		}
		
		if (mSmsDB != null && mSmsDB.isOpen())
		{
			mSmsDB.close();
		}
		
		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// pendingInt stays null when the start thread never reached buildAlarmReceiver, for
		// example when credentials were missing; in that case there is nothing to cancel.
		if (pendingInt != null)
			am.cancel(pendingInt);
		super.onDestroy();
	}
	
	public void onReconnect(Runnable thr) 
	{
		Log.d("(2) onReconnect");
		// Returns at once; the runnable runs on its own thread named "onReconnect".
		Thread thr_connection = new Thread(thr,"onReconnect");
		thr_connection.start();
	}
	
	public void getUserInfo()
	{
		Log.d("(1) getUserInfo");
		myUsername   = mPref.read("myUsernameChat","");
		// Defaults are used only when nothing has been stored under these keys yet.
		myPasswd     = mPref.read("myPasswordChat","1111");
		
		try
		{
            // Blocking DNS resolution. If it fails, the host name itself is kept as
            // myLocalPhpServer.
            myLocalPhpServer = InetAddress.getByName(myPhpServer_default).getHostAddress();
            Log.d("myLocalPhpServer=" + myLocalPhpServer);
		}
		catch (UnknownHostException e)
		{
			myLocalPhpServer = myPhpServer_default;
		}
	}
	
	public void new_tcp_socket()
	{
		// Any previous connection is closed and dropped first, so at most one MySocket is ever
		// held.
		if (tcpSocket != null)
		{
			Log.e("disconnect from TCP server...");
			tcpSocket.disconnect();
			tcpSocket = null;
		}
		
		Log.d("new_tcp_socket.. [" + myUsername + "]");
		tcpSocket = new MySocket(myUsername, myPasswd, this, mUserDB, mSmsDB);
	}
	
	/**
	 * Logs in if needed, then logs in a second time if the stored "myID" still parses to 0. It
	 * ends by calling mInstantQueryOnlineFriends, which queries friends on a thread of its own.
	 */
	private void OnlineConnection(boolean forceCheck)
	{
		Log.d("(4) OnLineConnection");
		if (!tcpSocket.isLogged())
		{
			tcpSocket.Login();
		}
		
		try
		{
			// A missing or non-hex "myID" throws NumberFormatException, which is swallowed; myIdx
			// then keeps its previous value and the second login is skipped.
			myIdx = Integer.parseInt(mPref.read("myID", "0"), 16);
			Log.i("**OnlineConnection 2**");
			if (myIdx == 0)
			{
				tcpSocket.Login();
			}
		}
		catch (Exception e)
		{}
        
		mInstantQueryOnlineFriends.run();
		Log.d("(5) OnLineConnection done");
	}
	
	/** 
	 * My routines
	 */
	
	public void notifyReconnectTCP()
	{
		// Removing the pending copy before posting means several calls within 3 s collapse into a
		// single TryToConnectTCP run.
		Log.d("Try to connect after 3 sec");
		mHandler.removeCallbacks(TryToConnectTCP);
		mHandler.postDelayed(TryToConnectTCP, 3000);
	}
	
	/**
	 * Posted 4 s after command 4 (reconnect), and any earlier pending copy is removed first, so a
	 * burst of commands triggers one attempt. It runs on the handler's thread and moves the
	 * network work onto a new thread. That thread logs in, queries friends and flushes pending
	 * messages, then rebuilds the alarm so the next one comes a full interval from now.
	 */
	final Runnable reconnectDebounce = new Runnable(){
		@Override
		public void run()
		{
			Log.d("reconnectDebounce");
			
			Thread thr_connection = new Thread(new Runnable(){

				@Override
				public void run()
				{
					Log.i("**reconnectDebounce**");
					
					if(tcpSocket!=null && !tcpSocket.isLogged()) tcpSocket.Login(versionCode);
					if (tcpSocket != null && tcpSocket.isLogged())
					{
						tcpSocket.queryFriendsOnlineStatus();
						sendPendingSMS();
					}
					
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.cancel(pendingInt);
					buildAlarmReceiver();
				}
				
			},"onReconnect");
			thr_connection.start();
		}
	};
	
	/**
	 * Static check that needs no reference to the service: true only when the service exists, has
	 * a socket, and that socket reports it is logged in.
	 */
	public static boolean isConnected()
	{
		return (instance != null && instance.tcpSocket != null && instance.tcpSocket.isLogged());
	}
	
	/**
	 * Runs do10mJobs directly on the caller's thread. The retry branch can block for up to about
	 * 90 s (three 30 s sleeps), so the caller must tolerate that.
	 */
	public void do8mConnection()
	{
		do10mJobs.run();
	}
	
	final Runnable do10mJobs = new Runnable()
	{
		@Override
		public void run()
		{
			// The socket is built lazily from the current myUsername and myPasswd if none exists.
			if (tcpSocket == null) new_tcp_socket();
			
			Log.d("Do... 10 min jobs");
			if (tcpSocket.isLogged())
			{
				sendPendingSMS();
				
				// A failed friend query while logged in schedules TryToConnectTCP 3 s later,
				// replacing any run already pending.
				if (!tcpSocket.queryFriendsOnlineStatus())
				{
					mHandler.removeCallbacks(TryToConnectTCP);
					mHandler.postDelayed(TryToConnectTCP, 3000);
				}
			}
			else
			{
				int c = 0;
				// Because of the pre-increment, c takes the values 1, 2 and 3, so there are at
				// most three attempts. The loop also ends early as soon as isLogged turns true.
				while (!tcpSocket.isLogged() && ++c < 4)
				{
					Log.e("In do10mJobs, not logged...");
					
					// A login is tried only when disconnect reports true and NetInfo sees a
					// network. On success the shared tried counter is reset, so
					// mInstantQueryOnlineFriends starts counting again from zero.
					if (tcpSocket.disconnect())
					{
						NetInfo ni = new NetInfo(DQCService.this);
						if (ni.isConnected())
						{
							if (tcpSocket.Login(versionCode))
							{
							    tried = 0;
								sendPendingSMS();
								break;
							}
						}
					}
					
					// The 30 s pause also runs after the last failed attempt, before the loop
					// exits.
					MyUtil.Sleep(30000);
				}
			}
		}
	};
	
	/**
	 * Currently only logs when a socket exists; it does no network work.
	 */
	public void do30mConnection()
	{
		if (tcpSocket != null)
		{
			do30mJobs.run();
		}
	}
	
	public final Runnable do30mJobs = new Runnable()
	{
		@Override
		public void run()
		{
			if (tcpSocket != null)
			{
				Log.d("Do... 30 min jobs");
			}
		}
	};
	
	/**
	 * Runs on the handler's thread. Only when NetInfo reports a connection does it start a thread
	 * that runs mInstantQueryOnlineFriends, which in turn starts its own worker.
	 */
	final Runnable TryToConnectTCP = new Runnable()
	{
		@Override
		public void run()
		{
			NetInfo ni = new NetInfo(DQCService.this);
			if (ni.isConnected())
			{
				Log.d("Try to connectTCP...");
				
				Thread thr = new Thread(mInstantQueryOnlineFriends, "mInstantQueryOnlineFriends-TryToConnectTCP");
				thr.start();
			}
		}
	};
	
	/**
	 * Public entry point for the same login-and-query pass; it returns as soon as the worker
	 * thread is started.
	 */
	public void refreshStatus()
	{
		mInstantQueryOnlineFriends.run();
	}
	
	/**
	 * Counts failed-state login attempts across runs of mInstantQueryOnlineFriends. Any successful
	 * Login here or in do10mJobs resets it to 0.
	 */
	int tried = 0;
	/**
	 * A failed login raises tried, and a failed friend query then drives the retry policy. While
	 * tried is below 4, TryToConnectTCP is scheduled 30 s later, which re-enters this runnable, so
	 * a down server gets retries with tried at 1, 2 and 3. At tried 4, 24, 44 and so on,
	 * credentials are re-read and a forced disconnect and login are tried. Other values schedule
	 * nothing, and recovery then waits for the alarm or a command. If the socket is logged in but
	 * queries keep failing, tried stays where it is and the 30 s retries continue.
	 */
	final Runnable mInstantQueryOnlineFriends = new Runnable()
	{
		@Override
		public void run()
		{
			if (tcpSocket != null)
			{
				Thread queryFriends_thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (tcpSocket != null)
						{
							if (!tcpSocket.isLogged()) 
							{
								tried++;
								Log.d("Login Tried:" + tried);
								if (tcpSocket.Login(versionCode)) tried = 0;
							}
							
							if (!tcpSocket.queryFriendsOnlineStatus())
							{
								Log.d("Query Tried:" + tried);
								
								// Worked example: tried=3 gives a retry in 30 s; tried=4 fails
								// this test, and 4 % 20 == 4 triggers the reset branch; tried=5
								// through 23 match neither branch, so no retry is scheduled.
								if (tried < 4)
								{
									// try again after 30 sec
									Log.d("tcpSocket tried=" + tried + " try again after 30 sec");
									mHandler.removeCallbacks(TryToConnectTCP);
									mHandler.postDelayed(TryToConnectTCP, 30000);
								}
								else if (tried % 20 == 4)
								{
									getUserInfo();
									
									if (!tcpSocket.isLogged())
									{
										if (tcpSocket.disconnect())
										{
											if (tcpSocket.Login(versionCode)) tried = 0;
										}
									}
								}
							}
						}
					}
				}, "queryFriends_thread");
				queryFriends_thread.start();
				
				System.gc();
				System.gc();
			}
		}
	};
	
	/** 
	 * Handling Incoming Messages
	 */
	
	private SMS msgGot;
	private String msgToParse;
	
	/**
	 * Turns a missed call reported by the VoIP library into a "[<MISSEDCALL>]" message stamped
	 * with the current time. It broadcasts that message with the same extras as
	 * processIncomingSMS. Nothing is written to the databases here; the SMS object only stages the
	 * values.
	 */
	public void processMsgFromVoipJAR(String address)
	{
		try
		{
			// If either lookup throws, the whole broadcast is skipped without notice.
			int idx             = mUserDB.getIdxByAddress(address);
			String displayname  = mUserDB.getNicknameByAddress(address);
			
			SMS msg = new SMS();
            msg.address     = address;
            msg.idx         = idx;
            msg.displayname = displayname;
            msg.content     = "[<MISSEDCALL>]";
            msg.time        = (new Date()).getTime();
            msg.attached    = 0;
            
            Intent it2 = new Intent("com.dorranix.sdk.chat.message.update");
            it2.putExtra("Address",      msg.address);
            it2.putExtra("Idx",          msg.idx);
            it2.putExtra("Displayname",  msg.displayname);
            it2.putExtra("Content",      msg.content);
            it2.putExtra("Attachment",   msg.attached);
            it2.putExtra("Time",         msg.time);
            sendBroadcast(it2);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Parses the raw signal on a worker thread, then hands the result to the handler. That way
	 * msgGot is assigned and processIncomingSMS reads it on the same thread, one message at a
	 * time.
	 */
	public void handleIncomingMessage(final String msg)
	{
		if (msg != null)
		{
			
			Thread thr_processIncomingSMS = new Thread(new Runnable(){
				@Override
				public void run()
				{
					ArrayList<SMS> smslist = SmsParser.Parse2(DQCService.this, msg);
					if (smslist.size() > 0)
					{
						// Only the last parsed message is broadcast; earlier entries in the list
						// produce no broadcast here.
						final SMS got = smslist.get(smslist.size()-1);
						
						// msgGot is set on the handler's thread, right before each broadcast.
						mHandler.post(new Runnable() {
							public void run() {
								msgGot = got;
								processIncomingSMS.run();
							}
						});
					}
				}
			},"processIncomingSMS");
			thr_processIncomingSMS.start();
		}
	}
	
	/**
	 * Reads msgGot at the moment it runs, so the extras reflect whatever value was assigned last.
	 * Receivers of "message.update" rely on these extra keys.
	 */
	private Runnable processIncomingSMS = new Runnable()
	{
		@Override
		public void run()
		{
			Intent it2 = new Intent("com.dorranix.sdk.chat.message.update");
			it2.putExtra("Address",     msgGot.address);
			it2.putExtra("Idx",         msgGot.idx);
			it2.putExtra("Displayname", msgGot.displayname);
			it2.putExtra("Content",     msgGot.content);
			it2.putExtra("Attachment",  msgGot.attached);
			it2.putExtra("Time",        msgGot.time);
			sendBroadcast(it2);
		}
	};
	
	/**
	 * Stores a message on the HTTP server when socket delivery failed. The anonymous pThread casts
	 * the values it holds in p to p4 back to their types, then posts them URL-encoded to
	 * store.php. The reply is only logged, and there is no retry.
	 */
	private void storeMessageInServer(final String toAddress, String msgContent, Integer attach, String path)
	{
		new Thread(new pThread(toAddress, msgContent, attach, path)
		{
			final String to   = (String) p;
			final String m    = (String) p2;
			final int attach  = (Integer) p3;
			final String path = (String) p4;
			
			@Override
			public void run()
			{
				String Return = "";
				
				Log.d("/onduty/store.php...");
				
				try
				{
					MyNet net = new MyNet(instance);
					// URLEncoder.encode throws on null, so a null path, recipient or text aborts
					// the post inside the try. Command 80 therefore passes an empty path.
					Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/store.php", 
							                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
							                   "&p=" + URLEncoder.encode(myPasswd, "UTF-8") +
							                   "&att=" + attach +
							                   "&t=" + URLEncoder.encode(to, "UTF-8") +
							                   "&m=" + URLEncoder.encode(m, "UTF-8") +
							                   "&path=" + URLEncoder.encode(path, "UTF-8"));
					
				}
				catch (Exception e){}
				
				Log.d("store.php Return=" + Return);
			}
		}).start();
	}
	
	/**
	 * Like the other static entry points below, it silently does nothing when the service is not
	 * running; otherwise it starts the work on a new thread.
	 */
	public static void reloadFriends()
	{
		if (instance != null)
		{
			instance.startReloadFriends();
		}
	}
	
	private void startReloadFriends()
	{
		if (instance != null)
		{
			new Thread(reloadUsers).start();
		}		
	}
	
	public static void searchFriends()
	{
		if (instance != null)
		{
			instance.startSearchFriends();
		}
	}
	
	/**
	 * The timestamp is saved before the thread starts, and it lives in preferences, so the
	 * throttle survives service restarts. Example: a previous search at 100,000 ms and a call at
	 * 112,000 ms gives a gap of 12,000, below 15,000, so the call is dropped.
	 */
	private void startSearchFriends()
	{
		if (instance != null)
		{
			long last = mPref.readLong("lastsearchFriends", 0);
			long now = (new Date()).getTime();
			
			if (now - last >= 15000) // 15 sec interval
			{
				mPref.writeLong("lastsearchFriends", now);
				new Thread(searchUsers).start();
			}
		}
	}
	
	public static void syncFriendProfilePhotos()
	{
		if (instance != null)
		{
			instance.startCheckingProfilePhotos();
		}
	}
	
	/**
	 * Guards only on the database being open; repeated calls each start a full pass.
	 */
	public void startCheckingProfilePhotos()
	{
		if (mUserDB.isOpen())
		{
			new Thread(checkingProfilePhotos).start();
		}
	}
	
	public static void bindOutboundNumber(String outboundNumber)
	{
		// Numbers of ten characters or fewer are ignored.
		if (instance != null && outboundNumber != null && outboundNumber.length() > 10)
		{
			instance.startBindingOutboundNumber(outboundNumber);
		}
	}
	
	public static void removeOutboundNumber()
	{
		if (instance != null)
		{
			instance.startRemoveOutboundNumber();
		}
	}
	
	private void startBindingOutboundNumber(String outboundNumber)
	{
		// Stored in a field because the runnable takes no arguments; a second call before the
		// thread reads it replaces the number.
		myOutboundNumber = outboundNumber;
		
		new Thread(bindOutboundNumber).start();
	}
	
	private void startRemoveOutboundNumber()
	{
		new Thread(removeOutboundNumber).start();
	}
	
	/**
	 * Offline Message Pulling
	 */
	
	public void getOfflineMessages()
	{
		// mHandler was created while the service was being constructed, so this delayed post runs
		// on that thread and only launches the network thread after 5 s.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(onReceiveOfflineMessage, "onReceiveSMSFromHttp").start();				
			}
		}, 5000); // delay 5 sec
	}
	
	/********************************************************************************************************/
	
	BroadcastReceiver InternalCommand = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The integer "Command" extra selects the action; an unknown value, or a missing one
			// (which defaults to 0), does nothing.
			if (intent.getAction().equals("com.dorranix.sdk.chat.InternalCommand"))
			{
				int command = intent.getIntExtra("Command",0);
				switch(command)
				{
				case 10: // network suddenly lost
					
					Log.e("CMD_SUDDENLY_NO_NETWORK");
					if (tcpSocket != null) tcpSocket.disconnect();
					
					break;
				// The reminder text comes from MissedCallRemider when one was supplied, with %1$s
				// as the username and %2$s as the formatted time. If tcpSocket.send returns false,
				// the text is stored on the HTTP server instead. Any exception, including a
				// missing socket, ends the case with nothing sent or stored.
				case 80: // missed call reminder
					try
					{
						String address = intent.getStringExtra("address");
						
						int idx = mUserDB.getIdxByAddress(address);
						// Formats the current time showing time, weekday and date according to the
						// device locale.
						String tFormat = DateUtils.formatDateTime(DQCService.this, (new Date()).getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
						String sentence;
						
						if (MissedCallRemider != null)
						     sentence = String.format(MissedCallRemider, myUsername, tFormat);
						else sentence = String.format("You have a missed call from %1$s at %2$s.", myUsername, tFormat);
						
						if (!tcpSocket.send(idx, sentence, 0, null, 0, null, true))
						{
							storeMessageInServer(address, sentence, 0, "");
						}
					}
					catch (Exception e)
					{}
					break;
				// Drops the connection now and leaves the new login to reconnectDebounce 4 s
				// later.
				case 4: // reconnect
					if (tcpSocket != null)
					    tcpSocket.disconnect();
					
					mHandler.removeCallbacks(reconnectDebounce);
					mHandler.postDelayed(reconnectDebounce, 4000);
					break;
					
				// Logs in synchronously on the receiver's thread if needed, then sends. The row id
				// is kept in mRow_id and passed along with the message.
				case 2: // send a message
					{
						if (tcpSocket != null)
						{
							Log.i("** CMD_TRIGGER_SENDEE **");

							if (!tcpSocket.isLogged())
							{
								tcpSocket.Login(versionCode);
							}
							
							int         to_idx          = intent.getIntExtra("to_idx",         0);
							mRow_id                     = intent.getLongExtra("row_id",         0);
							int         GroupID         = intent.getIntExtra("GroupID",         0);
							
							tcpSocket.send(to_idx,
									       intent.getStringExtra("MsgText"),
									       intent.getIntExtra("Attached",         0),
									       intent.getStringExtra("remoteAttachPath"),
									       mRow_id,
									       intent.getStringExtra("phpIP"),
									       GroupID, false);
						}
					}
					break;
				case 30: // incoming message
					// The unparsed signal string is handed to handleIncomingMessage, which parses
					// it off this thread.
					handleIncomingMessage(intent.getStringExtra("originalSignal"));
					break;
				// Queues the unknown sender's idx (0 when the extra is missing) and, optionally,
				// the message that referenced it. queryStranger consumes one idx per run and later
				// re-broadcasts the held message as command 30, so it is parsed again once the
				// sender is known.
				case 56: // query a stranger
					unknownIdx.add(intent.getIntExtra("Idx", 0));
					String m = intent.getStringExtra("msgToParse");
					if (m != null)
					{
						msgToParseList.add(m);
					}
					(new Thread(queryStranger)).start();
					break;
				case 78: // missed call from the VoIP library
					{
						// The address may be null here; processMsgFromVoipJAR catches any
						// resulting failure.
						processMsgFromVoipJAR(intent.getStringExtra("address"));
					}
					break;
				}
			}
        }
    };
    
    // **************************************************************************************
	// Thread for User DB
    // **************************************************************************************

	private Runnable searchUsers = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads every phone number in the device contacts and keeps those that
			// MyTelephony.smartAddingPrefix marks as mobile, in their prefixed form. The kept
			// numbers are joined with spaces, URL-encoded and posted to getuserinfo.php. The reply
			// is then written into mUserDB, and photo syncing starts.
			if (instance != null)
			{
				DQPreference pref = new DQPreference(DQCService.instance);
				String myUsername = pref.read("myUsernameChat", "");
				String myPassword = pref.read("myPasswordChat", "");
				
				String Return = "";
				ArrayList<String> queryList = new ArrayList<String>();
				try
				{
					Cursor c = DQCService.instance.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
					if (c != null)
					{
						if (c.moveToFirst())
						{
							do
							{ 
								String number = c.getString(1);
								boolean[] isMobileNumber = new boolean[1];
								String globalNumber = MyTelephony.smartAddingPrefix(DQCService.instance, number, isMobileNumber);
								// isMobileNumber is a one-element array so smartAddingPrefix can
								// report a second result alongside the returned number.
								if (isMobileNumber[0])
								{
									queryList.add(globalNumber);
								}
							}
							while (c.moveToNext());
						}
						c.close();
					}
				}
				catch (Exception e)
				{}
				
				String qList = "";
				for (String item : queryList)
				{
					try
					{
						if (qList.length() > 0)
							qList += " " + item;
						else qList = item;
					}
					catch (Exception e)
					{}
				}
				
				try
				{
					qList = URLEncoder.encode(qList, "UTF-8");
				}
				catch (Exception e)
				{}
				
				// count runs 0, 1, 2, 3, so there are at most four posts, with a 1 s pause after
				// each empty reply. An exception skips the pause and goes straight to the count
				// check.
				for (int count = 0; ; count++)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/getuserinfo.php",
								                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
								                   "&p=" + URLEncoder.encode(myPassword, "UTF-8") +
								                   "&q=" + qList);
						if (Return.length() > 0) break;
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					if (count >= 3)
					{
						break;
					}
				}
				
				// The reply must start with "Done"; substring(5) drops those four letters and the
				// one separator after them.
				if (Return.length() > 0 && Return.startsWith("Done"))
				{
					Return = Return.substring(5);
					
					int n = 0;
					String[] items = Return.split("\\s");
					for (String r : items)
					{
						int idx = 0;
						String name = "";
						String extra = "";
						// Reply tokens are taken in the same order as queryList: token n belongs
						// to queryList.get(n), so n also advances for skipped "X" tokens and
						// unparsable ones. Example: "42<Ann%20Lee><5550100>" gives idx 42, name
						// "Ann Lee" and extra "5550100". A token without '<' past position 0 skips
						// parsing and stores idx 0 with an empty name.
						int ltIdx = r.indexOf("<");
						if (ltIdx > 0)
						{
							String strIDX = r.substring(0, ltIdx);
							if (strIDX.equals("X"))
							{
								n++;
								continue;
							}
							
							try
							{
								idx = Integer.parseInt(strIDX);
								int gtIdx = r.indexOf(">", ltIdx + 1);
								name = r.substring(ltIdx + 1, gtIdx);
								name = URLDecoder.decode(name, "UTF-8");
								
								if (r.contains("><") && gtIdx > 0)
								{
									try
									{
										ltIdx = r.lastIndexOf("><");
										gtIdx = r.indexOf(">", ltIdx + 1);
										extra = r.substring(ltIdx + 2, gtIdx);
									}
									catch (Exception e)
									{}
								}
							}
							catch (Exception e)
							{
								n++;
								continue;
							}
						}
						
						try
						{
							String address = queryList.get(n);
							
							Log.d("[address=" + address + " idx=" + idx + " name=" + name + "]"); 
							
							// When the token had no extra number, null is written so any earlier
							// extra number is cleared.
							mUserDB.insertUser(address, idx, name);
							if (extra.length() > 0)
							     mUserDB.setExtraNumber(address, extra);
							else mUserDB.setExtraNumber(address, null);
						}
						catch (Exception e)
						{}
						
						n++;
					}
										
					// Runs only after a "Done" reply, once every token has been stored.
					startCheckingProfilePhotos();
				}
			}
		}
	};
	
	/**
	 * Two FIFO queues filled by command 56 on the receiver's thread. Each queryStranger run
	 * removes the head idx and, after a "Done" reply, the head message.
	 */
	private ArrayList<Integer> unknownIdx  = new ArrayList<Integer>();
	private ArrayList<String>  msgToParseList = new ArrayList<String>();
	
	/**
	 * Resolves one unknown idx through getuserinfo_aire.php. Here each token starts with the
	 * address, in the form address<name><extra>, and the queued idx applies to every token.
	 * Strangers are stored with insertStranger, and their photos are fetched on this same thread.
	 */
	Runnable queryStranger = new Runnable()
	{
		@Override
		public void run()
		{
			if (instance != null && unknownIdx.size() != 0)
			{
				String myUsername = mPref.read("myUsernameChat", "");
				String myPassword = mPref.read("myPasswordChat", "");
				
				String Return = "";
				int idx;
				
				// remove(0) returns the head of the queue, so the earliest unknown sender is
				// resolved first.
				idx = unknownIdx.remove(0);
				
				String qList = "" + idx;
				for (int count = 0; ; count++)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/getuserinfo_aire.php",
								                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
								                   "&p=" + URLEncoder.encode(myPassword, "UTF-8") +
								                   "&q=" + qList);
						if (Return.length() > 0) break;
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					if (count >= 3)
					{
						break;
					}
				}
				
				if (Return.length() > 0 && Return.startsWith("Done"))
				{
					Log.d("Return=" + Return);
					Return = Return.substring(5);
					
					String[] items = Return.split("\\s");
					for (String r : items)
					{
						String name = "";
						String extra = "";
						String address = "";
						int ltIdx = r.indexOf("<");
						if (ltIdx > 0)
						{
							address = r.substring(0, ltIdx);
							if (address.equals("X"))
							{
								continue;
							}
							
							try
							{
								int gtIdx = r.indexOf(">", ltIdx + 1);
								name = r.substring(ltIdx + 1, gtIdx);
								name = URLDecoder.decode(name, "UTF-8");
								
								if (r.contains("><") && gtIdx > 0)
								{
									try
									{
										ltIdx = r.lastIndexOf("><");
										gtIdx = r.indexOf(">", ltIdx + 1);
										extra = r.substring(ltIdx + 2, gtIdx);
									}
									catch (Exception e)
									{}
								}
							}
							catch (Exception e)
							{
								continue;
							}
						}
						
						try
						{
							Log.d("[address=" + address + " idx=" + idx + " name=" + name + "]"); 
							
							long ret = mUserDB.insertStranger(address, idx, name);
							Log.d("ret=" + ret + " extra=" + extra);
							
							if (extra.length() > 0)
							{
								mUserDB.setExtraNumber(address, extra);
							}
						}
						catch (Exception e)
						{
							Log.e("fail to insertStranger");
						}
						
						// Runs for every token that was not skipped, even one that had no '<' and
						// so left the address empty.
						downloadPhotoRightAway(idx);
					}
					
					// Re-sending the held signal as command 30 routes it back through
					// handleIncomingMessage now that the stranger is in the database.
					if (msgToParseList.size() > 0)
					{
						String originalSignal = msgToParseList.remove(0);
						
						Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
						it.putExtra("Command", 30);
						it.putExtra("originalSignal", originalSignal);
						sendBroadcast(it);
					}
				}
			}
		}
	};
	
	/**
	 * Static hand-off from loadUsersByAddressList to the loadUsers thread; a later call overwrites
	 * it, even before that thread reads it.
	 */
	static String mAddressList;
	
	public static void loadUsersByAddressList(String list)
	{
		if (instance != null)
		{
			mAddressList = list;
			instance.startloadUsersByAddressList();
		}
	}
	
	private void startloadUsersByAddressList()
	{
		if (instance != null && mAddressList != null)
		{
			new Thread(loadUsers).start(); 
		}
	}
	
	/**
	 * Same reply parsing as searchUsers, but the addresses come from the caller's comma-separated
	 * list and the post goes to /cpc/getusers.php.
	 */
	private Runnable loadUsers = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("loadUsers thread start.");
			
			if (instance != null)
			{
				DQPreference pref = new DQPreference(DQCService.instance);
				String myUsername = pref.read("myUsernameChat", "");
				String myPassword = pref.read("myPasswordChat", "");
				
				String Return = "";
				ArrayList<String> queryList = new ArrayList<String>();
				String qList = mAddressList;
				
				// Empty entries are dropped from queryList only; q still carries the full original
				// string, commas included. For example, "a,,b" gives queryList [a, b] while the
				// server receives "a,,b".
				String[] qListItems = qList.split(",");
				for (String address : qListItems)
				{
					if (address.length() > 0)
					{
						queryList.add(address);
					}
				}
				
				try
				{
					qList = URLEncoder.encode(qList, "UTF-8");
				}
				catch (Exception e)
				{}
				
				for (int count = 0; ; count++)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						Return = net.doAnyPostHttp("http://" + myPhpServer + "/cpc/getusers.php",
								                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
								                   "&p=" + URLEncoder.encode(myPassword, "UTF-8") +
								                   "&q=" + qList);
						if (Return.length() > 0) break;
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					if (count >= 3)
					{
						break;
					}
				}
				
				if (Return.length() > 0 && Return.startsWith("Done"))
				{	
					Log.d("Return=" + Return);
					Return = Return.substring(5);
					
					int n = 0;
					String[] items = Return.split("\\s");
					for (String r : items)
					{
						int idx = 0;
						String name = "";
						String extra = "";
						int ltIdx = r.indexOf("<");
						if (ltIdx > 0)
						{
							String strIDX = r.substring(0, ltIdx);
							if (strIDX.equals("X"))
							{
								n++;
								continue;
							}
							
							try
							{
								idx = Integer.parseInt(strIDX);
								int gtIdx = r.indexOf(">", ltIdx + 1);
								name = r.substring(ltIdx + 1, gtIdx);
								name = URLDecoder.decode(name, "UTF-8");
								
								if (r.contains("><") && gtIdx > 0)
								{
									try
									{
										ltIdx = r.lastIndexOf("><");
										gtIdx = r.indexOf(">", ltIdx + 1);
										extra = r.substring(ltIdx + 2, gtIdx);
									}
									catch (Exception e)
									{}
								}
							}
							catch (Exception e)
							{
								n++;
								continue;
							}
						}
						
						try
						{
							String address = queryList.get(n);
							
							Log.d("[address=" + address + " idx=" + idx + " name=" + name + "]"); 
							
							mUserDB.insertUser(address, idx, name);
							if (extra.length() > 0)
							     mUserDB.setExtraNumber(address, extra);
							else mUserDB.setExtraNumber(address, null);
						}
						catch (Exception e)
						{}
						
						n++;
					}
										
					startCheckingProfilePhotos();
				}
			}
		}
	};
	
	/**
	 * Refreshes idx, name and extra number for every non-group user already stored: their
	 * addresses (column 1) are sent space-separated to getuserinfo.php and parsed as in
	 * searchUsers.
	 */
	private Runnable reloadUsers = new Runnable()
	{
		@Override
		public void run()
		{
			if (instance != null)
			{
				DQPreference pref = new DQPreference(DQCService.instance);
				String myUsername = pref.read("myUsernameChat", "");
				String myPassword = pref.read("myPasswordChat", "");
				
				String Return = "";
				ArrayList<String> queryList = new ArrayList<String>();
				try
				{
					// fetchAllWithoutGroups returns the same user rows as the loops below, which
					// read column 3 as the friend's idx.
					Cursor c = mUserDB.fetchAllWithoutGroups();
					if (c != null)
					{
						if (c.moveToFirst())
						{
							do
							{
								String address = c.getString(1);
								queryList.add(address);
							}
							while (c.moveToNext());
						}
						c.close();
					}
				}
				catch (Exception e)
				{}
				
				String qList = "";
				for (String item : queryList)
				{
					try
					{
						if (qList.length() > 0)
							qList += " " + item;
						else qList = item;
					}
					catch (Exception e)
					{}
				}
				
				try
				{
					qList = URLEncoder.encode(qList, "UTF-8");
				}
				catch (Exception e)
				{}
				
				for (int count = 0; ; count++)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/getuserinfo.php",
								                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
								                   "&p=" + URLEncoder.encode(myPassword, "UTF-8") +
								                   "&q=" + qList);
						if (Return.length() > 0) break;
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					if (count >= 3)
					{
						break;
					}
				}
				
				if (Return.length() > 0 && Return.startsWith("Done"))
				{
					Return = Return.substring(5);
					
					int n = 0;
					String[] items = Return.split("\\s");
					for (String r : items)
					{
						int idx = 0;
						String name = "";
						String extra = "";
						int ltIdx = r.indexOf("<");
						if (ltIdx > 0)
						{
							String strIDX = r.substring(0, ltIdx);
							if (strIDX.equals("X"))
							{
								n++;
								continue;
							}
							
							try
							{
								idx = Integer.parseInt(strIDX);
								int gtIdx = r.indexOf(">", ltIdx + 1);
								name = r.substring(ltIdx + 1, gtIdx);
								name = URLDecoder.decode(name, "UTF-8");
								
								if (r.contains("><") && gtIdx > 0)
								{
									try
									{
										ltIdx = r.lastIndexOf("><");
										gtIdx = r.indexOf(">", ltIdx + 1);
										extra = r.substring(ltIdx + 2, gtIdx);
									}
									catch (Exception e)
									{}
								}
							}
							catch (Exception e)
							{
								n++;
								continue;
							}
						}
						
						try
						{
							String address = queryList.get(n);
							
							Log.d("[address=" + address + " idx=" + idx + " name=" + name + "]"); 
							
							mUserDB.insertUser(address, idx, name);
							if (extra.length() > 0)
							     mUserDB.setExtraNumber(address, extra);
							else mUserDB.setExtraNumber(address, null);
						}
						catch (Exception e)
						{}
						
						n++;
					}
										
					startCheckingProfilePhotos();
				}
			}
		}
	};
	
	/**
	 * For each stored user whose full photo_<id>.jpg is missing, starts a separate thread that
	 * downloads the thumbnail and then the full photo from .png URLs into .jpg file names. Only
	 * the full photo's existence is checked, so a user whose full download fails is tried again on
	 * every pass.
	 */
	Runnable checkingProfilePhotos = new Runnable()
	{
		@Override
		public void run()
		{
			Cursor c = mUserDB.fetchAllWithoutGroups();
			if (c != null)
			{
				// The if governs the whole do-while statement, so an empty cursor skips the loop
				// while the cursor is still closed below.
				if (c.moveToFirst())
				do
				{
					String remoteId = "" + c.getInt(3);
					String localFilename = Global.SdcardPath_inbox + "photo_" + remoteId + ".jpg";
					
					if (!(new File(localFilename)).exists())
					{
						new Thread(new pThread(remoteId)
						{
							@Override
							public void run()
							{
								String remoteId = (String)p;
								
								String urlString = "profiles/thumb_photo_" + remoteId + ".png";
								String localFilename = Global.SdcardPath_inbox + "thumb_photo_" + remoteId + ".jpg";
								
								int success = 0;
								try
								{
									success = new MyNet(DQCService.this).Download(urlString, localFilename, null);
								}
								catch (Exception e)
								{}
								
								urlString = "profiles/photo_" + remoteId + ".png";
								localFilename = Global.SdcardPath_inbox + "photo_" + remoteId + ".jpg";
								
								try
								{
									success = new MyNet(DQCService.this).Download(urlString, localFilename, null);
								}
								catch (Exception e)
								{}
								
								// success holds only the second download's result, so the
								// timestamp reflects the full photo even if the thumbnail failed.
								if (success == 1)
								{
									mPref.writeLong("LastDownload_" + remoteId, (new Date()).getTime());
								}
							}
						}).start();
					}
				}
				while (c.moveToNext());
				
				c.close();
			}
		}
	};
	
	/**
	 * Registers myOutboundNumber through addobc.php, then, whatever the reply, tells every stored
	 * friend with a "[<BIND070>]" message. The messages go out 500 ms apart and only while the
	 * socket is logged in.
	 */
	Runnable bindOutboundNumber = new Runnable()
	{
		@Override
		public void run()
		{
			if (instance != null)
			{
				int count = 0;
				
				while (true)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						
						String Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/addobc.php",
			                                              "a=" + URLEncoder.encode(myUsername, "UTF-8") +
			                                              "&o=" + URLEncoder.encode(myOutboundNumber, "UTF-8"));
						
						if (Return.length() > 0) break;
						
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					// The post-increment compares the old value, so attempts run at count 0, 1, 2
					// and 3, four in all, before giving up.
					if (count++ >= 3)
					{
						break;
					}
				}
				
				if (tcpSocket != null && tcpSocket.isLogged() && mUserDB.isOpen())
				{
					Cursor c = mUserDB.fetchAllWithoutGroups();
					if (c != null)
					{
						if (c.moveToFirst())
						do
						{
							tcpSocket.send(c.getInt(3), "[<BIND070>]", 0, null, 0, null, 0, false);							
							MyUtil.Sleep(500);
						}
						while (c.moveToNext());
						
						c.close();
					}
				}
			}
		}
	};
	
	/**
	 * Mirror of bindOutboundNumber: deletes the number through deleteobc.php and then sends
	 * "[<REMOVE070>]" to each stored friend.
	 */
	Runnable removeOutboundNumber = new Runnable()
	{
		@Override
		public void run()
		{
			if (instance != null)
			{
				int count = 0;
				
				while (true)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						
						String Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/deleteobc.php",
			                                              "a=" + URLEncoder.encode(myUsername, "UTF-8"));
						
						if (Return.length() > 0) break;
						
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					if (count++ >= 3)
					{
						break;
					}
				}
				
				if (tcpSocket != null && tcpSocket.isLogged() && mUserDB.isOpen())
				{
					Cursor c = mUserDB.fetchAllWithoutGroups();
					if (c != null)
					{
						if (c.moveToFirst())
						do
						{
							tcpSocket.send(c.getInt(3), "[<REMOVE070>]", 0, null, 0, null, 0, false);
							MyUtil.Sleep(500);
						}
						while (c.moveToNext());
						
						c.close();
					}
				}
			}
		}
	};
	
        /**
         * Fetches offline messages with one post to olm.php. Only a reply starting with "MSG:" is
         * parsed, and only its first message is broadcast through processIncomingSMS. After a 1 s
         * pause, a "stranger.info" broadcast goes out for each entry in SmsParser.unknownList, 2 s
         * apart, and the list is then cleared. Any exception ends the run early, which leaves the
         * list uncleared.
         */
        private final Runnable onReceiveOfflineMessage = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Log.d("onReceiveOfflineMessage");
			
				MyNet net = new MyNet(DQCService.this);
				
				String Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/olm.php",
						                          "id=" + URLEncoder.encode(myUsername, "UTF-8") +
						                          "&password=" + URLEncoder.encode(myPasswd, "UTF-8"));
				
                Log.d("Receive: "+Return);
                if(Return!=null && !Return.equals("None") && Return.startsWith("MSG:"))
                {
                    // indexOf returns -1 when there is no '=', and substring(0) then passes the
                    // whole reply, prefix included, to the parser.
                    String msg = Return.substring(Return.indexOf('=') + 1);
                    ArrayList<SMS> smslist = SmsParser.Parse(DQCService.this, msg , mUserDB, mPref);
                    if(smslist.size()>0)
                    {
                            // Unlike handleIncomingMessage, msgGot is assigned here on the worker
                            // thread before the handler runs the broadcast.
                            msgGot = smslist.get(0);
                            mHandler.post(processIncomingSMS);
                    }
                }
                MyUtil.Sleep(1000);
                
                // The address doubles as the display name because unknown senders have no stored
                // name yet.
                for(int i=0;i<SmsParser.unknownList.size();i++)
                {
                        SMS m = SmsParser.unknownList.get(i);
                        Intent intent = new Intent("com.dorranix.sdk.chat.stranger.info");
                        intent.putExtra("Address", m.address);
                        intent.putExtra("Idx", m.idx);
                        intent.putExtra("Displayname", m.address);
                        sendBroadcast(intent);
                        MyUtil.Sleep(2000);
                }
                SmsParser.unknownList.clear();
			}
			catch (Exception e)
			{}
		}
	};
	
	/**
	 * For Profile
	 */
	
	public static void setMyNickname(String nickname)
	{
		// Nicknames of two characters or fewer are ignored.
		if (instance != null && nickname != null && nickname.length() > 2)
		{
			instance.startSettingMyNickname(nickname);
		}
	}
	
	private void startSettingMyNickname(String nickname)
	{
		myNickname = nickname;
		
		(new Thread(setMyNickname)).start();
	}
	
	/**
	 * Sends the new nickname to setusernickname.php with up to four tries. Only a "Done" reply
	 * leads to "[<NEWNICKNAME>]" plus the name being sent to each stored friend; if every try
	 * returns empty, Return stays empty and nobody is told.
	 */
	Runnable setMyNickname = new Runnable()
	{
		@Override
		public void run()
		{
			if (instance != null)
			{
				String Return = "";
				
				int count = 0;
				
				while (true)
				{
					try
					{
						MyNet net = new MyNet(DQCService.instance);
						Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/setusernickname.php",
								                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
								                   "&n=" + URLEncoder.encode(myNickname, "UTF-8"));
						
						if (Return.length() > 0) break;
						
						MyUtil.Sleep(1000);
					}
					catch (Exception e)
					{}
					
					if (count++ >= 3)
					{
						break;
					}
				}
				
				if (Return.startsWith("Done"))
				{
					if (tcpSocket != null && tcpSocket.isLogged() && mUserDB.isOpen())
					{
						Cursor c = mUserDB.fetchAllWithoutGroups();
						if (c != null)
						{
							if (c.moveToFirst())
							do
							{
								tcpSocket.send(c.getInt(3), "[<NEWNICKNAME>]" + myNickname, 0, null, 0, null, 0, false);								
								MyUtil.Sleep(500);
							}
							while (c.moveToNext());
							
							c.close();
						}
					}
				}
			}
		}
	};
	
	/**
	 * For SMS pending 
	 */
	
	public void sendPendingSMS()
	{
		(new Thread(sendPendingSMS,"sendPendingSMS")).start();
	}
	
	/**
	 * Re-sends messages that mSmsDB lists under status 2, through a SendAgent per message, 500 ms
	 * apart. Each attempt raises fail_count by one, so a message is skipped for good after 30
	 * attempts. A thrown exception stops the remaining messages, and the finally block still
	 * closes the cursor.
	 */
	private Runnable sendPendingSMS = new Runnable()
	{
		@Override
		public void run()
		{
			Cursor cursor = mSmsDB.fetchMessageByStatus(2);
			if (cursor != null)
			{
				try
				{
					// A "myID" that fails to parse throws here, inside the try, so nothing is
					// re-sent on that pass.
					myIdx = Integer.parseInt(mPref.read("myID", "0"), 16);
					if (cursor.getCount() > 0)
					{
						Log.d("sendPendingSMS....Start Count:"+cursor.getCount());
						// A fresh cursor sits before the first row, so moveToNext alone visits
						// every row.
						while (cursor.moveToNext())
						{
							int fail_count = cursor.getInt(cursor.getColumnIndexOrThrow("fail_count"));
							if (fail_count < 30)
							{
								// retry 30 times
								String SendeeNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
								String mMsgText		= cursor.getString(cursor.getColumnIndexOrThrow("body"));
								int mAttached		= cursor.getInt(cursor.getColumnIndex("attach_type"));
								String SrcAudioPath = cursor.getString(cursor.getColumnIndexOrThrow("vmemo_path")); 
								String SrcImagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
								
								int idx  = mUserDB.getIdxByAddress(SendeeNumber);
								SendAgent agent = new SendAgent(DQCService.this, myIdx, idx);
								
								Log.d("sendPendingSMS....(" + mMsgText+")");
								agent.onSend(mMsgText, mAttached, SrcAudioPath, SrcImagePath);
								agent.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
								
								// Column 0 is used as the row id here, while setRowId above reads
								// the "_id" column by name.
								mSmsDB.updateFailCountById(cursor.getInt(0), ++fail_count);
								
								Thread.sleep(500);
							}
						}
					}
				}
				catch (Exception e)
				{}
				finally
				{
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
				
				Log.d("sendPendingSMS....Over");
			}
		}
	};
	
	/**
	 * Holds the row id from the latest command 2; it is only written there and passed straight to
	 * send.
	 */
	private long mRow_id;
	
	/**
	 * For Group construction 
	 */
	
	public void createGroup(String name, ArrayList<Integer> members)
	{
		// Handed to registerGroup through fields; calling again before that thread reads them
		// replaces the name and members.
		groupName  = name;
		memberList = members;
		
		(new Thread(registerGroup,"registerGroup")).start();
	}
	
	private String groupName;
	private ArrayList<Integer> memberList;
	
	/**
	 * Builds a comma list of idx values starting with myIdx and picks a random 8-digit group id.
	 * It stores one group row per member plus one for self, and adds the group as a user. The
	 * group's own user idx is 100,000,000 plus the group id, the same offset quitGroup removes.
	 * Example: myIdx 7, members [9, 12], name "Team" gives the message
	 * "[<GROUP>]<U>Team<U>7,9,12".
	 */
	Runnable registerGroup = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				myIdx = Integer.parseInt(mPref.read("myID", "0"), 16);
			}
			catch (Exception e)
			{}
			
			// ********** IDX list of group **********
			String members = "" + myIdx;
			
			for (int i=0; i<memberList.size(); i++)
			{
				Integer idx = memberList.get(i);
				members += "," + idx;
			}
			
			// ********** Random Group ID **********
			int groupidx = 0;
			try
			{
				// nextInt(89999999) yields 0 to 89,999,998, so the id falls between 10,000,000 and
				// 99,999,998. Adding 100,000,000 stays far below the int limit.
				groupidx = (new Random()).nextInt(89999999) + 10000000;
			}
			catch (Exception e)
			{}
			
			try
			{
				// Local DB update
				GroupDB gdb = new GroupDB(DQCService.this);
				gdb.open();
				gdb.insertGroup(groupidx, groupName, myIdx);
				for (int idx : memberList)
				{
					gdb.insertGroup(groupidx, groupName, idx);
				}
				gdb.close();
				
				int userIdx = 100000000 + groupidx;
				mUserDB.insertUser("g" + groupidx, userIdx, groupName);
				
				SendAgent agent = new SendAgent(DQCService.this, myIdx, userIdx);
				agent.onMultipleSend("[<GROUP>]<U>" + groupName + "<U>" + members, 0, null, null);
			}
			catch (Exception e)
			{}
		}
	};
	
	/**
	 * For my Profile photo
	 */
	
	public static void setMyProfileImage(String imagePath)
	{
		if (instance != null && imagePath != null)
		{
			instance.startUploadMyProfileImage(imagePath);
		}
	}
	
	/**
	 * Resizes the chosen image on the caller's thread into thumb_photo and photo files named by
	 * myIdx, with 80 and 720 as the size arguments. Only the larger file is uploaded. Its path is
	 * kept under "UnfinishedUpload" until an upload succeeds.
	 */
	private void startUploadMyProfileImage(String imagePath)
	{	
		String outFilename = Global.SdcardPath_inbox + "thumb_photo_" + myIdx + ".jpg";
		ResizeImage.ResizeXY(this, imagePath, outFilename, 80, 100);

		outFilename = Global.SdcardPath_inbox + "photo_" + myIdx + ".jpg";
		ResizeImage.ResizeXY(this, imagePath, outFilename, 720, 100);
		
		mProfileImagePath = outFilename;
		mPref.write("UnfinishedUpload", mProfileImagePath);
		
		(new Thread(setMyProfileImageThread)).start();
	}
	
	private String mProfileImagePath;
	
	/**
	 * Uploads the photo to myLocalPhpServer with up to three tries, 2.5 s apart. On "Done" it
	 * clears "UnfinishedUpload" and sends "[<PROFILEUPDATED>]" to each stored friend, 500 ms
	 * apart.
	 */
	Runnable setMyProfileImageThread = new Runnable()
	{
		@Override
		public void run()
		{
			String Return = "";
			
			try
			{
				// The return happens inside the try, before any upload attempt, so an unknown own
				// id sends nothing.
				if (myIdx == 0) return;
				
				for (int i = 0; i < 3; i++)
				{
					MyNet net = new MyNet(DQCService.this);
		            Return = net.doPostAttach("uploadphoto_aire.php", myIdx, 0, mProfileImagePath, myLocalPhpServer);
		            Log.d("uploadphoto_aire.php: " + Return);
		            
		            if (Return.startsWith("Done"))
		            	break;
		            
		            MyUtil.Sleep(2500);
				}
			}
			catch (Exception e)
			{}
			
			if (Return.startsWith("Done"))
			{
				mPref.delect("UnfinishedUpload"); // done properly
				
				// Inform friends that the profile photo was updated.
				
				if (tcpSocket != null && tcpSocket.isLogged() && mUserDB.isOpen())
				{
					Cursor c = mUserDB.fetchAllWithoutGroups();
					if (c != null)
					{
						if (c.moveToFirst())
						do
						{
							tcpSocket.send(c.getInt(3), "[<PROFILEUPDATED>]", 0, null, 0, null, 0, false);							
							MyUtil.Sleep(500);
						}
						while (c.moveToNext());
						
						c.close();
					}
				}
			}
		}
	};
	
	/****************************************************************************************************/
	
	public void quitGroup(final int groupId)
	{
		// The local rows are deleted synchronously on the caller's thread; the group's user entry
		// uses the same 100,000,000 offset as registerGroup.
		boolean friendDeleted = mUserDB.deleteFriendByIdx(100000000 + groupId);
		Log.d(groupId + "  friendDeleted=" + friendDeleted);
		
		GroupDB gdb = new GroupDB(DQCService.this);
		gdb.open();
		boolean groupDeleted = gdb.deleteGroup(groupId);
		Log.d("groupDeleted=" + groupDeleted);
		gdb.close();
		
		// the friends are told off the caller's (UI) thread
		new Thread(new Runnable() {
			public void run() {
				if (tcpSocket != null && tcpSocket.isLogged() && mUserDB.isOpen())
				{
					Cursor c = mUserDB.fetchAllWithoutGroups();
					if (c != null)
					{
						if (c.moveToFirst())
						do
						{
							tcpSocket.send(c.getInt(3), "[<QUITGROUP>]" + groupId, 0, null, 0, null, 0, false);					
							MyUtil.Sleep(500);
						}
						while (c.moveToNext());
				
						c.close();
					}
				}
			}
		}, "quitGroup").start();
	}
	
	/**
	 * Blocks the caller for up to four posts to searchuser.php. Returns the first usable token as
	 * a DQUser carrying the queried address, after downloading that user's photos synchronously.
	 * Returns null on a non-"Done" reply, or when every token is "X" or fails to parse. A token
	 * without '<' past position 0 yields idx 0 and an empty name.
	 */
	public DQUser searchUserByAddress(String address)
	{
		DQPreference pref = new DQPreference(instance);
		String myUsername = pref.read("myUsernameChat", "");
		String myPassword = pref.read("myPasswordChat", "");
		
		String Return = "";
		for (int count = 0; ; count++)
		{
			try
			{
				MyNet net = new MyNet(instance);
				Return = net.doAnyPostHttp("http://" + myPhpServer + "/onduty/searchuser.php",
						                   "a=" + URLEncoder.encode(myUsername, "UTF-8") +
						                   "&p=" + URLEncoder.encode(myPassword, "UTF-8") +
						                   "&q=" + URLEncoder.encode(address, "UTF-8"));
				if (Return.length() > 0) break;
				MyUtil.Sleep(1000);
			}
			catch (Exception e)
			{}
			
			if (count >= 3)
			{
				break;
			}
		}
		
		if (Return.length() > 0 && Return.startsWith("Done"))
		{
			Log.d("Return=" + Return);
			Return = Return.substring(5);
			
			String[] items = Return.split("\\s");
			for (String r : items)
			{
				int idx = 0;
				String name = "";
				String extra = "";
				int ltIdx = r.indexOf("<");
				if (ltIdx > 0)
				{
					String strIDX = r.substring(0, ltIdx);
					if (strIDX.equals("X"))
					{
						continue;
					}
					
					try
					{
						idx = Integer.parseInt(strIDX);
						int gtIdx = r.indexOf(">", ltIdx + 1);
						name = r.substring(ltIdx + 1, gtIdx);
						name = URLDecoder.decode(name, "UTF-8");
						
						if (r.contains("><") && gtIdx > 0)
						{
							try
							{
								ltIdx = r.lastIndexOf("><");
								gtIdx = r.indexOf(">", ltIdx + 1);
								extra = r.substring(ltIdx + 2, gtIdx);
							}
							catch (Exception e)
							{}
						}
					}
					catch (Exception e)
					{
						continue;
					}
				}
				
				// The loop returns on the first token that gets here, so later tokens in the reply
				// are never read.
				DQUser user = new DQUser();
				user.idx = idx;
				user.address = address;
				user.displayname = name;
				user.extra_number = extra;
				
				downloadPhotoRightAway(idx);
				
				return user;
			}
		}
		
		return null;
	}
	
	/**
	 * Same two-step thumbnail-then-photo download as checkingProfilePhotos, but on the caller's
	 * thread, without a new thread per user, and without recording LastDownload_ in preferences.
	 */
	private void downloadPhotoRightAway(int idx)
	{
		String localFilename = Global.SdcardPath_inbox + "photo_" + idx + ".jpg";
		
		if (!(new File(localFilename)).exists())
		{
			String urlString = "profiles/thumb_photo_" + idx + ".png";
			localFilename = Global.SdcardPath_inbox + "thumb_photo_" + idx + ".jpg";
			
			try
			{
				new MyNet(DQCService.this).Download(urlString, localFilename, null);
			}
			catch (Exception e)
			{}
			
			urlString = "profiles/photo_" + idx + ".png";
			localFilename = Global.SdcardPath_inbox + "photo_" + idx + ".jpg";
			
			try
			{
				new MyNet(DQCService.this).Download(urlString, localFilename, null);
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Addresses of six characters or fewer are ignored.
	 */
	public static void sendFriendshipRequest(DQUser user)
	{
		if (instance != null && user != null && user.address.length() > 6)
		{
			instance.sendMakeFriendRequest(user);
		}
	}
	
	/**
	 * Sends "[<MAKEFRIEND>]" to the user's idx on a new thread, only when logged in; otherwise the
	 * request is dropped without a retry.
	 */
	private void sendMakeFriendRequest(DQUser user)
	{
		(new Thread(new pThread(user)
		{
			@Override
			public void run()
			{
				if (tcpSocket != null && tcpSocket.isLogged())
				{
					DQUser user = (DQUser)p;
					tcpSocket.send(user.idx, "[<MAKEFRIEND>]", 0, null, 0, null, 0, false);
				}
			}
		})).start();
	}
	
	/**
	 * Raises the same "stranger.info" broadcast used for unknown senders; the intent is built
	 * either way but is only sent while the service exists.
	 */
	public static void handleMakeFreindRequest(String address, int idx, String displayname)
	{
		Intent intent = new Intent("com.dorranix.sdk.chat.stranger.info");
        intent.putExtra("Address",     address);
        intent.putExtra("Idx",         idx);
        intent.putExtra("Displayname", displayname);
        if (instance != null) instance.sendBroadcast(intent);
	}
	
	public static void outputLog()
	{
		if (instance != null)
		{
			instance.doUploadLogFile();
		}
	}
	
	/**
	 * Uploads the collected log text with up to three posts, 500 ms apart; the reply is only
	 * logged.
	 */
	private void doUploadLogFile()
	{
		(new Thread()
		{
			@Override
			public void run()
			{
				String data = LogFile.output();
				
				int count = 0;
				try
				{
					String Return;
					
					do
					{
						MyNet net = new MyNet(DQCService.this);
						// Uses a fixed host instead of myPhpServer, so an HttpDomain extra does
						// not change where logs go.
						Return = net.doAnyPostHttp("http://php-server.example/onduty/collectlog.php",
								                   "u=" + URLEncoder.encode(myUsername, "UTF-8") +
								                   "&d=" + URLEncoder.encode(data, "UTF-8") +
								                   "&t=" + 1);
						if (Return.length() > 0) break;
						MyUtil.Sleep(500);
					}
					while (++count < 3);
					
					Log.d("collectlog.php:" + Return);
				}
				catch (Exception e){}
			}
		}).start();
	}
}
