/*
 * Runs the app's SIP engine as a sticky Android service: it owns one VoipCore, feeds it the
 * accounts handed in by the start intent or saved in preferences, and turns the core's callbacks
 * into ringing, vibration, broadcasts and dialer updates. onStartCommand reads the extras, picks
 * the outbound server from the shape of the outbound username, then starts startVoIP on a worker
 * thread. startVoIP resolves the DQ domain, creates the core, runs initFromConf, starts a 100 ms
 * iterate timer and only then publishes the instance. A repeating alarm and the debounced
 * reconnect command both re-run initFromConf through sip_relogin, and changeDefaultProxy re-points
 * the default proxy per call type. Static fields (call type, instance, domains, registration
 * flags, destroying) are shared by every caller in the process.
 */
package com.dorranix.sdk.voip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.dorranix.sdk.DQPreference;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.LogFile;
import com.dorranix.sdk.R;
import com.dorranix.sdk.network.MyNet;
import com.dorranix.sdk.network.NetInfo;
import com.dorranix.sdk.network.upnpc;
import com.dorranix.sdk.util.DQUtil;
import com.dorranix.sdk.video.capture.AndroidVideoApi5JniWrapper;
import com.dorranix.sdk.video.capture.hwconf.AndroidCameraConfiguration;
import com.dorranix.sdk.voip.core.PayloadType;
import com.dorranix.sdk.voip.core.Version;
import com.dorranix.sdk.voip.core.VideoSize;
import com.dorranix.sdk.voip.core.VoipAuthInfo;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCall.State;
import com.dorranix.sdk.voip.core.VoipCore;
import com.dorranix.sdk.voip.core.VoipCore.GlobalState;
import com.dorranix.sdk.voip.core.VoipCore.RegistrationState;
import com.dorranix.sdk.voip.core.VoipCoreException;
import com.dorranix.sdk.voip.core.VoipCoreFactory;
import com.dorranix.sdk.voip.core.VoipCoreListener;
import com.dorranix.sdk.voip.core.VoipProxyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the core as its listener. Callbacks that touch the dialer UI from here either
 * post to mHandler or call the dialer directly.
 */
public class DQCallService extends Service implements VoipCoreListener {
	static final boolean forceUC_Only = false;
	static final boolean forceLifeSize_Only = false;

	/**
	 * Call types 0 to 4 also index serverRegistered; CALLTYPE_UNDEFINED falls outside that array.
	 */
	public static final int CALLTYPE_UNDEFINED = -1;
	public static final int CALLTYPE_DQP2P = 0;
	public static final int CALLTYPE_OUTBOUNDCALL = 1;
	public static final int CALLTYPE_CHATROOM = 2;
	public static final int CALLTYPE_OUTBOUNDCALL2 = 3;
	public static final int CALLTYPE_TRUNK_SAVECOM = 4;

	/**
	 * Per-provider SIP servers. onStartCommand copies one of them into _Server_OutBound according
	 * to the outbound username.
	 */
	private static final String _Server_IPTONE = "203.0.113.10";
	private static final String _Server_UC = "203.0.113.11";
	public static final String _Server_KingTel = "203.0.113.12";
	public static final String _Server_ChiefCall = "203.0.113.13";
	public static final String _Server_LifeSize = "203.0.113.14";
	public static final String _Server_Symphox = "203.0.113.15";

	/**
	 * User domains paired with the servers above; these go after the "@" in identities and into
	 * auth infos.
	 */
	private static final String _Domain_IPTONE = "203.0.113.10";
	private static final String _Domain_UC = "203.0.113.11";
	public static final String _Domain_KingTel = "203.0.113.12";
	public static final String _Domain_ChiefCall = "partner-c.example";
	public static final String _Domain_LifeSize = "203.0.113.14";
	public static final String _Domain_Symphox = "203.0.113.15";

	/**
	 * Not final: onStartCommand replaces both with the DomainOutBound2 extra, or its saved copy,
	 * when that value is longer than 5 characters.
	 */
	public static String _Server_Sop = "203.0.113.16";
	public static String _Domain_Sop = "203.0.113.16";

	public static String _Domain_SaveCom = "203.0.113.17";
	public static String _Server_SaveCom = "203.0.113.17";

	/**
	 * Start value only; onStartCommand reassigns the pair, and a username that matches no rule
	 * leaves the previous values in place.
	 */
	public static String _Domain_OutBound = _Server_IPTONE;
	public static String _Server_OutBound = _Server_IPTONE;

	/**
	 * Identity used for the trunk call type. restoreProxy and checkIfNeedChange recognise trunk
	 * mode by finding this string inside the default proxy identity, because trunk and P2P share
	 * the DQ proxy.
	 */
	private static final String _OperatorUsername = "0900000000";
	// The operator account's password is no part of the code: the start intent hands it in
	// (extra "OperatorPassword") and the preferences keep it for later starts.
	private static String _OperatorPassword;
	/**
	 * Replaced by the VoipDomain extra, and later by resolveDomainName with the resolved IP
	 * literal, so identities built after startup carry an address rather than a host name.
	 */
	public static String _Domain_DQ = "voip-core.example";

	/**
	 * Extra keys read from the start intent; several are reused when building the dialer launch
	 * intent for an incoming call.
	 */
	public static final String _DisplayName = "DisplayName";
	public static final String _Username = "Username";
	public static final String _KEY = "Key";
	public static final String _Password = "Password";

	public static final String _DialerActivity = "DialerActivity";
	public static final String _IncomingCall = "IncomingCall";
	public static final String _CallType = "CallType";
	public static final String _CallTo = "CallTo";
	public static final String _ShowLog = "ShowLog";
	public static final String _AutoPopupDialer = "AutoPopupDialer";
	public static final String _VideoSize = "VideoSize";
	public static final String _CheckInterval = "CheckInterval";
	public static final String _VideoCall = "VideoCall";
	public static final String _IsSetTopBox = "IsSetTopBox";

	public static final String _UsernameOutBound = "UsernameOutBound";
	public static final String _PasswordOutBound = "PasswordOutBound";
	public static final String _DomainOutBound2 = "DomainOutBound2";
	public static final String _UsernameOutBound2 = "UsernameOutBound2";
	public static final String _PasswordOutBound2 = "PasswordOutBound2";

	public static final String _SSRC = "SSRC";
	public static final String _RingbackResourceId = "RingbackResourceId";

	/**
	 * Passed to VideoSize.createStandard as preferedVideoSize; onStartCommand takes the value from
	 * the VideoSize extra without checking its range.
	 */
	public static final int VS_VGA = 4;
	public static final int VS_HD720p = 8;
	public static final int VS_HD1080p = 9;

	/**
	 * Default STUN server for createVoipCore when no "StunServer" preference exists; initFromConf
	 * then clears STUN on every configuration pass.
	 */
	private static final String _StunServer = "203.0.113.18";

	/**
	 * Makes resolveDomainName look up the DQ domain only once; a new VoipDomain extra resets it so
	 * the new name gets resolved.
	 */
	private boolean resolved = false;
	private DQPreference mPref;
	private Timer mTimer;
	private PendingIntent pendingInt;
	/**
	 * Milliseconds between re-registration alarms; the default is 600000 (10 minutes), and
	 * onStartCommand resets values outside 30 s to 1 h to that default.
	 */
	private int alarmInterval = 1000 * 60 * 10;
	private int preferedVideoSize = VS_VGA;
	/**
	 * Set-top-box flag: read from the extra, saved to preferences, and handed to the core as 1 or
	 * 0.
	 */
	public boolean isSTB = false;

	/**
	 * Three account pairs (outbound, DQ, second outbound). They can become null when read from
	 * empty preferences, so every user checks both null and length.
	 */
	private String myUsernameOutBound = "";
	private String myPasswordOutBound = "";
	private String myUsernameDQ = "";
	private String myPasswordDQ = "";
	private String myUsernameOutBound2 = "";
	private String myPasswordOutBound2 = "";

	/**
	 * Static so it survives across service instances; it drives the video choice in initFromConf,
	 * the proxy restore, and whether UPnP starts.
	 */
	private static int CallType = CALLTYPE_UNDEFINED;
	private static boolean autoPopupDialer;

	private VoipCore mVoipCore;

	/**
	 * Set only at the end of startVoIP, after the core exists and is configured, and cleared in
	 * onDestroy. Until then isready and instance report no service.
	 */
	private static DQCallService theVoip = null;

	private upnpc m_upnpc = null;
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the service;
	 * delayed call-state work and UI updates run there.
	 */
	private Handler mHandler = new Handler();

	public static boolean isready() {
		return theVoip != null;
	}

	public static DQCallService instance() {
		return theVoip;
	}

	public static void setCallType(int callType) {
		CallType = callType;
	}

	public static int getCallType() {
		return CallType;
	}

	/**
	 * When true, OutgoingInit skips the local ringback; initFromConf resets it to false.
	 */
	private boolean incomingChatroom = false;

	// Ringtone
	private MediaPlayer mRingerPlayer;
	private Vibrator mVibrator;
	/**
	 * Last state seen by callState. Each event that follows Connected (other than CallEnd) takes
	 * the in-call branch.
	 */
	private State mPrevCallState;

	/**
	 * Raw resource played as ringback; R.raw.ringback unless the start intent supplies another id.
	 */
	private int ringbackResourceId;

	/**
	 * Indexed by call type; displayStatus writes slots 0, 1 and 3, and the rest stay false.
	 */
	static boolean[] serverRegistered = new boolean[5];

	/**
	 * Checked before starting the core and before handling an incoming call.
	 */
	private static boolean authorized = true;

	public boolean isAuthorized() {
		return authorized;
	}

	/**
	 * Fully qualified activity class launched for incoming calls; cached in preferences so a
	 * sticky restart can recover it.
	 */
	private static String ClassNameForDialer = null;

	/**
	 * Makes at most three HTTPS GETs and stops at the first non-empty body. After each empty reply
	 * it sleeps 500 ms and bumps count, so three empty replies mean three requests and three
	 * sleeps. Any exception ends the attempts quietly.
	 */
	Runnable authorizationCheck = new Runnable() {
		@Override
		public void run() {
			try {
				int count = 0;
				do {
					MyNet net = new MyNet(DQCallService.this);

					String data = net
							.doGetHttps("https://auth.example/home/spa/xspa.php?attredirects=0&d=1");
					if (data.length() > 0) {
						break;
					}
					DQUtil.Sleep(500);
					if (++count >= 3)
						break;
				} while (true);
			} catch (Exception ne) {
			}
		}
	};

	/**
	 * Re-registration hook run on the alarm interval; it repeats the whole configuration through
	 * sip_relogin.
	 */
	public void alarmDoVoipConnectionCheck() {
		Log.i("alarmDoVoipConnectionCheck");
		LogFile.d("alarmDoVoipConnectionCheck");
		sip_relogin();
		Log.i("sip_relogin done");
	}

	/**
	 * Returns false when no published instance exists (before startVoIP finishes or after
	 * onDestroy); otherwise returns the result of sipProxyChange, which is always true.
	 */
	public static boolean sip_relogin() {
		if (instance() != null) {
			return instance().sipProxyChange();
		}
		return false;
	}

	@Override
	public void authInfoRequested(VoipCore voipCore, String realm,
			String username) {
		Log.d("authInfoRequested >> username:" + username + "  realm:" + realm);
	}

	public void byeReceived(VoipCore voipCore, String from) {
		Log.d("byeReceived >> from:" + from);
	}

	@Override
	public void displayMessage(VoipCore voipCore, String message) {
		Log.d("displayMessage >> :" + message);
	}

	/**
	 * Any index outside 0..4, such as CALLTYPE_UNDEFINED, throws ArrayIndexOutOfBoundsException,
	 * which is caught, so the method reports false.
	 */
	public static boolean isServerRegistered(int callType) {
		boolean reg = false;
		try {
			reg = serverRegistered[callType];
		} catch (Exception e) {
		}
		return reg;
	}

	/*
	 * register status
	 */
	@Override
	public void displayStatus(VoipCore voipCore, String message) {
		Log.i("status from core: " + message);
		// Registration texts are matched by substring: first the outbound server, then the DQ
		// domain, then the Sop server. A text that contains more than one of them is credited only
		// to the first match. Success means the text contains "successful"; registration texts
		// that match none of the three are only logged.
		if (message.contains("Registration")) {
			if (message.contains(_Server_OutBound))
				serverRegistered[CALLTYPE_OUTBOUNDCALL] = message
						.contains("successful");
			else if (message.contains(_Domain_DQ))
				serverRegistered[CALLTYPE_DQP2P] = message
						.contains("successful");
			else if (message.contains(_Server_Sop))
				serverRegistered[CALLTYPE_OUTBOUNDCALL2] = message
						.contains("successful");
			LogFile.d("StatusFromCore=" + message);
		}
	}

	/**
	 * Resource-id status is shown on the main thread. The dialer is checked again inside the
	 * runnable because it may have closed between the post and the run.
	 */
	public void displayStatus(VoipCore voipCore, final int resourceId) {
		if (DQDialerActivity.getDialer() != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (DQDialerActivity.getDialer() != null) {
						String msg = getString(resourceId);
						DQDialerActivity instance = (DQDialerActivity) DQDialerActivity
								.getDialer();
						instance.displayStatus(msg);
					}
				}
			});
		}
	}

	@Override
	public void globalState(VoipCore voipCore,
			GlobalState state, String message) {
		Log.i("VOIP [" + state + "]");
	}

	@Override
	public void registrationState(VoipCore voipCore,
			VoipProxyConfig cfg, RegistrationState state, String message) {
		Log.i("RegistrationState [" + state + "] " + message);
		// registered becomes true only if the default proxy config itself reports registered.
		// Cleared and Failed reset it, and other states leave it as it was.
		if (state == RegistrationState.RegistrationOk) {
			VoipProxyConfig cDefaultProxyConfig = voipCore
					.getDefaultProxyConfig();
			if (cDefaultProxyConfig.isRegistered())
				registered = true;
		}
		if (state == RegistrationState.RegistrationCleared) {
			registered = false;
		}
		if (state == RegistrationState.RegistrationFailed) {
			registered = false;
		}
	}

	/**
	 * True while a call is ringing, starting or connected; quitServiceY stays alive while it is
	 * set.
	 */
	boolean inCall = false;

	/**
	 * Stops the service only when no call is active and no dialer is open; otherwise it re-posts
	 * itself every 170 s. It sets destroying first so callState ignores events that arrive during
	 * shutdown.
	 */
	private Runnable quitServiceY = new Runnable() {
		@Override
		public void run() {
			if (inCall == false && DQDialerActivity.getDialer() == null) {
				Log.i("DQCallService stopSelf...");
				destroying = true;
				stopSelf();
			} else {
				mHandler.postDelayed(quitServiceY, 170000);
			}
		}
	};

	public void callState(VoipCore voipCore, VoipCall call,
			State state, String message) {
		Log.i("CallSate [" + state + "] " + message);
		LogFile.d("CallSate [" + state + "] " + message);

		// While tearing down, every event is dropped, including the update of mPrevCallState.
		if (destroying) {
			return;
		}

		// Only one call is supported: an incoming call that is not the core's current call is
		// terminated at once and none of the later steps run for it.
		if (state == State.IncomingReceived
				&& !call.equals(mVoipCore.getCurrentCall())) {
			Log.w("no multicall supported, just decline");
			LogFile.d("No multicall supported, just decline.");

			mVoipCore.terminateCall(call);
			stopRingBack();
			return;
		} else if (state == State.CallReleased) {
			mPrevCallState = state;
			inCall = false;
			return;
		} else if (state == State.OutgoingEarlyMedia) {
			mPrevCallState = state;
			stopRingBack();
			return;
		} else if (mPrevCallState == State.Connected && state != State.CallEnd) {
			{
				android.os.Process.setThreadPriority(-19);
				boolean w2w = false;
				if (DQDialerActivity.getDialer() != null) {
					w2w = ((DQDialerActivity) DQDialerActivity.getDialer())
							.isIncomingCall();
				}

				// For an incoming call the dialer is told at once. For an outgoing call the notice
				// waits 3200 - netType*1000 ms, for example 3200 ms when netType is 0 and 1200 ms
				// when netType is 2.
				if (w2w) {
					if (DQDialerActivity.getDialer() != null) {
						((DQDialerActivity) DQDialerActivity.getDialer())
								.onStateChanged(voipCore, call, state, message);
					}
					stopRingBack();
					// Pattern {0, 80, 1000} with repeat -1 gives one 80 ms buzz with no repeat.
					long[] patern = { 0, 80, 1000 };
					mVibrator.vibrate(patern, -1);
				} else {
					NetInfo ni = new NetInfo(this);
					int nt = ni.netType;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							stopRingBack();
							long[] patern = { 0, 80, 1000 };
							mVibrator.vibrate(patern, -1);
							if (DQDialerActivity.getDialer() != null) {
								((DQDialerActivity) DQDialerActivity
										.getDialer()).onStateChanged(voipCore,
										call, state, message);
							}
						}
					}, (3200 - nt * 1000));
				}
			}
			inCall = true;
		} else if (state == State.CallEnd) {
			{
				// Ringback and vibration stop first. If another call is current, the end of this
				// older call is not forwarded, and the early return leaves inCall and
				// mPrevCallState unchanged.
				stopRingBack();
				mVibrator.cancel();
				VoipCall c = mVoipCore.getCurrentCall();
				if (c != null && call != null) {
					if (!call.equals(c)) {
						return;
					}
				}

				if (DQDialerActivity.getDialer() != null) {
					((DQDialerActivity) DQDialerActivity.getDialer())
							.onStateChanged(voipCore, call, state, message);
				}
				// Puts this thread back to normal priority after the raise made for the connected
				// call.
				android.os.Process.setThreadPriority(0);
				// after call start to bye
				hangUpDelay = true;
				// For 500 ms after a call ends, hangUpDelay makes new incoming calls get rejected;
				// afterwards the video activity is told to end, but only if it was launched.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hangUpDelay = false;
						if (DQVideoCallActivity.launched == false)
							return;
						if (DQVideoCallActivity.getInstance() != null) {
							DQVideoCallActivity.getInstance().bye();
						}
					}
				}, 500);
			}
			inCall = false;
		} else {
			// Every other state goes to the dialer unchanged.
			if (DQDialerActivity.getDialer() != null) {
				((DQDialerActivity) DQDialerActivity.getDialer()).onStateChanged(
						voipCore, call, state, message);
			}
		}

		State state2 = State.Error;
		// Incoming calls take a second pass after the dispatch above. When not authorized, the
		// method returns without recording the state. Calls arriving inside the hang-up window, or
		// while the phone's own telephony is not idle, are terminated.
		if (state == State.IncomingReceived) {

			if (authorized != true) {
				return;
			}

			TelephonyManager tMgr = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (hangUpDelay || tMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				mVoipCore.terminateCall(call);
				stopRingBack();
			} else {
				// The caller's user part comes from the core's remote address and is sent in both
				// the dialer intent and the broadcast.
				String IncomingNumber = mVoipCore.getRemoteAddress()
						.getUserName();
				Log.d("IncomingNumber=" + IncomingNumber);
				boolean videoEnabled = mVoipCore.getVideoEnabled();

				// The dialer is launched only when auto-popup is on and no dialer is open; the
				// class name is read from preferences if this process has not cached it. A
				// ClassNotFoundException returns early, so no broadcast, ringing or state update
				// happens.
				if (autoPopupDialer
						&& DQDialerActivity.getDialer() == null) {
					Intent lIntent = new Intent();
					try {
						if (ClassNameForDialer == null) {
							ClassNameForDialer = mPref
									.read("ClassNameForDialer");
						}
						Class<?> act = Class.forName(ClassNameForDialer);
						if (act != null) {
							lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							lIntent.setClass(getBaseContext(), act);
							lIntent.putExtra(_CallType, CallType);
							lIntent.putExtra(_IncomingCall, true);
							lIntent.putExtra(_Username, IncomingNumber);
							lIntent.putExtra(_VideoCall, videoEnabled);
							getApplication().startActivity(lIntent);
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						return;
					}
				}

				LogFile.d("IncomingAddress=" + IncomingNumber);
				Intent it;
				// The broadcast action depends on whether the core has video enabled; the caller
				// is passed in the IncomingAddress extra.
				if (videoEnabled)
					it = new Intent("com.dorranix.sdk.incoming.video");
				else
					it = new Intent("com.dorranix.sdk.incoming.call");
				it.putExtra("IncomingAddress", IncomingNumber);
				this.sendBroadcast(it);

				startRinging();
			}
			inCall = true;
		}
		// Ringback and inCall are set for an outgoing call only when a dialer is open.
		if (state == State.OutgoingInit) {
			if (DQDialerActivity.getDialer() != null) {
				if (!incomingChatroom) {
					startRingBack();
				}
				inCall = true;
			}
		}
		mPrevCallState = state;
	}

	public void show(VoipCore voipCore) {
	}

	/**
	 * A null or empty STUN host selects the DEFAULT firewall policy, otherwise UseStun. Always
	 * returns true.
	 */
	public boolean mySetStunServer(VoipCore xVoipCore, String stun) {
		xVoipCore.setStunServer(stun);

		if (stun != null && stun.length() > 0) {
			xVoipCore.setFirewallPolicy(VoipCore.STUNC.UseStun);
		} else {
			xVoipCore.setFirewallPolicy(VoipCore.STUNC.DEFAULT);
		}
		return true;
	}

	/**
	 * Dropping all proxy configs is how the accounts are deregistered; the log line is written
	 * even when no core exists.
	 */
	public void deregisterSip() {
		Log.d("deregisterSip");
		if (mVoipCore != null) {
			mVoipCore.clearProxyConfigs();
		}

		LogFile.d("Proxy Cleared");
	}

	/**
	 * Re-runs the whole configuration. A VoipException (no usable configuration yet) is logged and
	 * swallowed, so callers always get true.
	 */
	public boolean sipProxyChange() {

		try {
			initFromConf();
		} catch (VoipException e) {
			Log.e("no config ready yet");
		}
		return true;
	}

	public boolean sipProxyDel() {
		return false;
	}

	/**
	 * Looks up the payload by MIME name and clock rate. A missing core, an unknown codec or any
	 * exception leaves the codec as it was.
	 */
	public void enableDisableCodec(String codec, int rate, boolean enabled) {
		try {
			if (mVoipCore != null) {
				PayloadType pt = mVoipCore.findPayloadType(codec, rate);
				if (pt != null)
					mVoipCore.enablePayloadType(pt, enabled);
			}
		} catch (VoipCoreException e1) {
		} catch (Exception e) {
		}
	}

	/**
	 * Adjusts the baseline set by configureCodec for one call type. Trunk keeps G729, PCMU and
	 * PCMA of those listed; outbound turns off opus 16k and both G.711 codecs; P2P video uses AMR
	 * without G729; P2P voice uses opus 16k and G729. Chatroom and second-outbound leave the
	 * codecs unchanged.
	 */
	public void reenableCodec(boolean isVideo, int calltype) {
		if (calltype == CALLTYPE_TRUNK_SAVECOM) {
			enableDisableCodec("speex", 16000, false);
			enableDisableCodec("AMR", 8000, false);
			enableDisableCodec("opus", 16000, false);
			enableDisableCodec("opus", 8000, false);
			enableDisableCodec("G729", 8000, true);
			enableDisableCodec("PCMU", 8000, true);
			enableDisableCodec("PCMA", 8000, true);
		} else if (calltype == CALLTYPE_OUTBOUNDCALL) {
			enableDisableCodec("opus", 16000, false);
			enableDisableCodec("PCMU", 8000, false);
			enableDisableCodec("PCMA", 8000, false);
		} else if (isVideo && calltype == CALLTYPE_DQP2P) {
			enableDisableCodec("speex", 16000, false);
			enableDisableCodec("AMR", 8000, true);
			enableDisableCodec("opus", 16000, false);
			enableDisableCodec("opus", 8000, false);
			enableDisableCodec("G729", 8000, false);
		} else if (isVideo == false && calltype == CALLTYPE_DQP2P) {
			enableDisableCodec("speex", 16000, false);
			enableDisableCodec("AMR", 8000, false);
			enableDisableCodec("opus", 16000, true);
			enableDisableCodec("opus", 8000, false);
			enableDisableCodec("G729", 8000, true);
		}

	}

	/**
	 * Baseline codec set for each configuration pass.
	 */
	public void configureCodec()
	{
		Log.i("configureCodec");
		NetInfo ni = new NetInfo(this);
		boolean wideband;
		// Wideband opus 16 kHz is enabled only when NetInfo reports netType 2 or higher.
		if (ni.netType >= 2)
			wideband = true;
		else
			wideband = false;

		enableDisableCodec("opus", 16000, wideband);
		enableDisableCodec("AMR", 8000, true);

		enableDisableCodec("H264", 90000, true);

		enableDisableCodec("speex", 16000, false);

		enableDisableCodec("opus", 8000, false);
		enableDisableCodec("G729", 8000, true);

		// G.711 (PCMU/PCMA) is enabled only when the second outbound account has both a username
		// and a password.
		if (myUsernameOutBound2 != null && myUsernameOutBound2.length() > 0
				&& myPasswordOutBound2 != null
				&& myPasswordOutBound2.length() > 0) {
			enableDisableCodec("PCMU", 8000, true);
			enableDisableCodec("PCMA", 8000, true);
		} else {
			enableDisableCodec("PCMU", 8000, false);
			enableDisableCodec("PCMA", 8000, false);
		}
	}

	/**
	 * In P2P mode, if the default proxy still carries the operator trunk identity, it switches
	 * back to the user's own DQ identity; it does nothing without a DQ username.
	 */
	public void restoreProxy() {
		if (CallType == CALLTYPE_DQP2P && myUsernameDQ != null
				&& myUsernameDQ.length() > 0) {
			VoipProxyConfig lDefaultProxyConfig = mVoipCore
					.getDefaultProxyConfig();
			if (lDefaultProxyConfig != null
					&& lDefaultProxyConfig.getIdentity().contains(
							_OperatorUsername)) {
				Log.d("Restore to " + myUsernameDQ);
				changeDefaultProxy(CALLTYPE_DQP2P);
			}
		}
	}

	/**
	 * Picks the core parameter set by device model: the two listed models get the same set as
	 * SetParameters(1), all others the set of SetParameters(0).
	 */
	private void setup() {
		if (mVoipCore != null) {
			final String Model = Build.MODEL.toLowerCase();
			if (Model.contains("htc_m8") || Model.contains("samsung-sgh-i747")) {
				mVoipCore.setVoipParameter(0, 0, 1, 0);
			} else {
				mVoipCore.setVoipParameter(1, 1, 1, 0);
			}
		}
	}

	/**
	 * Runs in a fixed order: codecs, core parameters, video, STUN reset, auth infos, proxy
	 * configs, route, network reachability. It runs on every startup and relogin, so each step
	 * first clears what the previous run set.
	 */
	public void initFromConf()
			throws VoipConfigException, VoipException {
		incomingChatroom = false;

		configureCodec();
		setup();

		if (mVoipCore != null) {
			// Video needs both a build that supports video and a core that reports video
			// available.
			boolean lSupportVideo = Version.isVideoCapable()
					&& mVoipCore.checkVideoAvailable();
			if (lSupportVideo) {
				// Only P2P and chatroom calls enable video; other call types turn it off.
				if (CallType == CALLTYPE_DQP2P
						|| CallType == CALLTYPE_CHATROOM) {
					AndroidVideoApi5JniWrapper
							.setAndroidSdkVersion(Version.sdk());
					if (AndroidCameraConfiguration.retrieveCameras().length > 0) { // front or back
						mVoipCore.enableVideo(true, true);
						VideoSize vs = VideoSize.createStandard(
								preferedVideoSize, false);
						mVoipCore.setPreferredVideoSize(vs);

						// Camera index 1 modulo the camera count: with one camera this gives 0,
						// with two it gives 1.
						int id = 1;

						id %= AndroidCameraConfiguration.retrieveCameras().length;
						mVoipCore.setVideoDevice(id);
					} else {
						mVoipCore.enableVideo(false, false);
						mPref.write("video_support", false);
					}
				} else {
					mVoipCore.enableVideo(false, false);
				}
				mPref.write("video_support", true);
			} else {
				mVoipCore.enableVideo(false, false);
				mPref.write("video_support", false);
			}

			// Clears the STUN server passed to createVoipCore, so the core runs without STUN after
			// each configuration pass.
			mVoipCore.setStunServer(null);
			mVoipCore.setFirewallPolicy(VoipCore.STUNC.DEFAULT);

			// Identity and proxy for each account; they stay null when that account lacks a
			// username or password.
			String lIdentity = null;
			String lIdentity2 = null;
			String lIdentity3 = null;
			String lProxy = null;
			String lProxy2 = null;
			String lProxy3 = null;

			// All credentials are dropped and re-added from the current fields. The operator
			// credentials, when a start handed them in, are added alongside the DQ user, so
			// changeDefaultProxy can switch to the trunk identity without adding auth again.
			mVoipCore.clearAuthInfos();

			// The outbound account is added only when both its username and its password are
			// non-empty.
			if (myUsernameOutBound != null && myUsernameOutBound.length() > 0
					&& myPasswordOutBound != null
					&& myPasswordOutBound.length() > 0) {
				VoipAuthInfo lAuthInfo = VoipCoreFactory.instance()
						.createAuthInfo(myUsernameOutBound, myPasswordOutBound,
								_Domain_OutBound);// user domain
				mVoipCore.addAuthInfo(lAuthInfo);

				lIdentity = "sip:" + myUsernameOutBound + "@"
						+ _Domain_OutBound;
				lProxy = "sip:" + _Server_OutBound;
			}

			// The DQ account also adds the operator trunk credentials whenever an operator
			// password is known, so a later switch to the trunk identity can authenticate.
			if (myUsernameDQ != null && myUsernameDQ.length() > 0
					&& myPasswordDQ != null && myPasswordDQ.length() > 0) {
				VoipAuthInfo lAuthInfo = VoipCoreFactory.instance()
						.createAuthInfo(myUsernameDQ, myPasswordDQ, _Domain_DQ); // user domain
				mVoipCore.addAuthInfo(lAuthInfo);

				if (_OperatorPassword != null) {
					lAuthInfo = VoipCoreFactory.instance().createAuthInfo(
							_OperatorUsername, _OperatorPassword, _Domain_DQ);
					mVoipCore.addAuthInfo(lAuthInfo);
				}

				lIdentity2 = "sip:" + myUsernameDQ + "@" + _Domain_DQ;
				lProxy2 = "sip:" + _Domain_DQ;
			}

			// The second outbound account registers against the Sop server with its own domain.
			if (myUsernameOutBound2 != null
					&& myUsernameOutBound2.length() > 0
					&& myPasswordOutBound2 != null
					&& myPasswordOutBound2.length() > 0) {
				VoipAuthInfo lAuthInfo = VoipCoreFactory.instance()
						.createAuthInfo(myUsernameOutBound2,
								myPasswordOutBound2, _Domain_Sop);// user domain
				mVoipCore.addAuthInfo(lAuthInfo);

				lIdentity3 = "sip:" + myUsernameOutBound2 + "@" + _Domain_Sop;
				lProxy3 = "sip:" + _Server_Sop;
			}

			// Proxies are added in the order outbound, DQ, Sop. The default becomes outbound if
			// present, otherwise DQ; the Sop proxy never becomes the default here.
			mVoipCore.clearProxyConfigs();
			VoipProxyConfig lDefaultProxyConfig = null; //for outbound
			VoipProxyConfig lDefaultProxyConfig2 = null; //for dqp2p
			lDefaultProxyConfig = mVoipCore.getDefaultProxyConfig();
			try {
				if (lDefaultProxyConfig == null) { //first time
					if (lIdentity != null && lProxy != null) {
						lDefaultProxyConfig = VoipCoreFactory.instance()
								.createProxyConfig(lIdentity, lProxy, lProxy,
										true);
						mVoipCore.addProxyConfig(lDefaultProxyConfig);
						Log.i("** Register by " + lIdentity);
						LogFile.d("Register:" + lIdentity);
					}
					if (lIdentity2 != null && lProxy2 != null) {
						lDefaultProxyConfig2 = VoipCoreFactory
								.instance()
								.createProxyConfig(lIdentity2, lProxy2,
										lProxy2, true);
						mVoipCore.addProxyConfig(lDefaultProxyConfig2);
						Log.i("** Register by " + lIdentity2);
						LogFile.d("Register:" + lIdentity2);
					}

					if (lIdentity3 != null && lProxy3 != null) {
						VoipProxyConfig lDefaultProxyConfig3 = VoipCoreFactory
								.instance()
								.createProxyConfig(lIdentity3, lProxy3,
										lProxy3, true);
						mVoipCore.addProxyConfig(lDefaultProxyConfig3);
						Log.i("** Register by " + lIdentity3);
						LogFile.d("Register:" + lIdentity3);
					}

					if (lDefaultProxyConfig != null) {
						mVoipCore.setDefaultProxyConfig(lDefaultProxyConfig);
						LogFile.d("DefaultProxyConfig:" + lIdentity);
					} else {
						if (lDefaultProxyConfig2 != null) {
							mVoipCore.setDefaultProxyConfig(lDefaultProxyConfig2);
							LogFile.d("DefaultProxyConfig:" + lIdentity2);
						}
					}
				} else {
					// Rewrites an existing default with the outbound identity; when no outbound
					// account exists, lIdentity and lProxy are null at this point.
					lDefaultProxyConfig.edit();
					lDefaultProxyConfig.setIdentity(lIdentity);
					lDefaultProxyConfig.setProxy(lProxy);
					lDefaultProxyConfig.setRoute(lProxy);
					lDefaultProxyConfig.enableRegister(true);
					lDefaultProxyConfig.done();
				}
				// The route is pinned to the outbound proxy only when the outbound server is
				// _Server_ChiefCall or _Server_LifeSize; every other case clears the route, even
				// when the DQ proxy is the default.
				lDefaultProxyConfig = mVoipCore.getDefaultProxyConfig();
				if (lDefaultProxyConfig != null) {
					lDefaultProxyConfig.setDialEscapePlus(false);
					if (_Server_OutBound.contains(_Server_ChiefCall)
							|| _Server_OutBound.contains(_Server_LifeSize)) {
						lDefaultProxyConfig.setRoute(lProxy);
					} else {
						lDefaultProxyConfig.setRoute(null);
					}
				}

				// The core is told the network is reachable only when an active network exists and
				// is CONNECTED; with no active network it gets false.
				ConnectivityManager lConnectivityManager = (ConnectivityManager) this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo lInfo = lConnectivityManager.getActiveNetworkInfo();
				boolean lConnected = lInfo != null ? lConnectivityManager
						.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED
						: false;
				mVoipCore.setNetworkReachable(lConnected);
			} catch (VoipCoreException e) {
				// Core failures while building proxies surface as VoipConfigException with the
				// original as cause.
				throw new VoipConfigException("Wrong setting", e);
			}
		}
	}

	/**
	 * Returns true only when a default proxy exists and does not already serve the requested type.
	 * Trunk is checked by identity, because trunk and P2P share the DQ proxy. Chatroom and
	 * undefined types leave isp2p true, so they never ask for a change.
	 */
	public boolean checkIfNeedChange(int calltype) {
		boolean needChange = false;
		VoipProxyConfig lDefaultProxyConfig = mVoipCore.getDefaultProxyConfig();
		if (lDefaultProxyConfig != null) {
			String proxy = lDefaultProxyConfig.getProxy();
			boolean isp2p = true;
			Log.i("* default Proxy:" + proxy);
			Log.i("* default Domain:" + lDefaultProxyConfig.getDomain());
			Log.i("* default Route:" + lDefaultProxyConfig.getRoute());
			Log.i("* default Identity:" + lDefaultProxyConfig.getIdentity());
			Log.i("* default State:" + lDefaultProxyConfig.getState());

			if (calltype == CALLTYPE_DQP2P) {
				isp2p = proxy.contains(_Domain_DQ);
			} else if (calltype == CALLTYPE_OUTBOUNDCALL) {
				isp2p = proxy.contains(_Server_OutBound);
			} else if (calltype == CALLTYPE_OUTBOUNDCALL2) {
				isp2p = proxy.contains(_Server_Sop);
			} else if (calltype == CALLTYPE_TRUNK_SAVECOM) {
				isp2p = lDefaultProxyConfig.getIdentity().contains(
						_OperatorUsername);
			}

			if (isp2p == false) // for change
				needChange = true;
		}
		return needChange;
	}

	/**
	 * The default proxy is rewritten in place, and the other configured accounts are then added as
	 * extra, non-default proxies, in place of those added before. Trunk and P2P both use the DQ
	 * domain and differ only in identity.
	 */
	public void changeDefaultProxy(int calltype) {
		VoipProxyConfig lDefaultProxyConfig = mVoipCore.getDefaultProxyConfig();
		if (lDefaultProxyConfig != null) {
			// Clears every proxy and re-adds the current default object, so the same config stays
			// the default while it is rewritten and the other accounts are added after it.
			mVoipCore.clearProxyConfigs();
			try {
				mVoipCore.addProxyConfig(lDefaultProxyConfig);
			} catch (VoipCoreException e) {
			}
			mVoipCore.setDefaultProxyConfig(lDefaultProxyConfig);
			// Trunk and P2P both edit the default without a route; for P2P with no DQ username the
			// identity and proxy are set to null.
			if (calltype == CALLTYPE_TRUNK_SAVECOM
					|| calltype == CALLTYPE_DQP2P) {
				String lIdentity = null;
				String lProxy = null;
				if (calltype == CALLTYPE_TRUNK_SAVECOM) {
					lIdentity = "sip:" + _OperatorUsername + "@" + _Domain_DQ;
					lProxy = "sip:" + _Domain_DQ;
				} else if (myUsernameDQ != null && myUsernameDQ.length() > 0) {
					lIdentity = "sip:" + myUsernameDQ + "@" + _Domain_DQ;
					lProxy = "sip:" + _Domain_DQ;
				}

				try {
					lDefaultProxyConfig.edit();
					lDefaultProxyConfig.setIdentity(lIdentity);
					lDefaultProxyConfig.setProxy(lProxy);

					lDefaultProxyConfig.enableRegister(true);
					lDefaultProxyConfig.done();

					if (calltype == CALLTYPE_TRUNK_SAVECOM)
						LogFile.d("Change to DQP2P (Trunking to Savecom)");
					else
						LogFile.d("Change to DQP2P");

				} catch (Exception e) {
				}

				// The other accounts come back as non-default proxies; addOtherProxy skips any
				// whose username is empty.
				addOtherProxy(myUsernameOutBound, _Domain_OutBound,
						_Server_OutBound);
				addOtherProxy(myUsernameOutBound2, _Domain_Sop, _Server_Sop);
			} else if (calltype == CALLTYPE_OUTBOUNDCALL) {
				String lIdentity = "sip:" + myUsernameOutBound + "@"
						+ _Domain_OutBound;
				String lProxy = "sip:" + _Server_OutBound;
				try {
					lDefaultProxyConfig.edit();
					lDefaultProxyConfig.setIdentity(lIdentity);
					lDefaultProxyConfig.setProxy(lProxy);
					lDefaultProxyConfig.setRoute(lProxy);
					lDefaultProxyConfig.enableRegister(true);
					lDefaultProxyConfig.done();

					LogFile.d("Change to " + _Server_OutBound);

				} catch (Exception e) {
				}
				addOtherProxy(myUsernameDQ, _Domain_DQ, _Domain_DQ);
				addOtherProxy(myUsernameOutBound2, _Domain_Sop, _Server_Sop);
			} else if (calltype == CALLTYPE_OUTBOUNDCALL2) {
				String lIdentity = "sip:" + myUsernameOutBound2 + "@"
						+ _Domain_Sop;
				String lProxy = "sip:" + _Server_Sop;
				try {
					lDefaultProxyConfig.edit();
					lDefaultProxyConfig.setIdentity(lIdentity);
					lDefaultProxyConfig.setProxy(lProxy);
					lDefaultProxyConfig.setRoute(lProxy);
					lDefaultProxyConfig.enableRegister(true);
					lDefaultProxyConfig.done();

					LogFile.d("Change to " + _Server_Sop);

				} catch (Exception e) {
				}
				addOtherProxy(myUsernameOutBound, _Domain_OutBound,
						_Server_OutBound);
				addOtherProxy(myUsernameDQ, _Domain_DQ, _Domain_DQ);
			}
		}
	}

	/**
	 * Adds a registering proxy with no route. It is skipped when the username is empty or no core
	 * exists, and a creation failure is swallowed.
	 */
	private void addOtherProxy(String username, String domain, String server) {
		if (mVoipCore != null && username != null && username.length() > 0) {
			String identity = "sip:" + username + "@" + domain;
			String iProxy = "sip:" + server;
			VoipProxyConfig iProxyConfig;
			try {
				iProxyConfig = VoipCoreFactory.instance().createProxyConfig(
						identity, iProxy, null, true);
				mVoipCore.addProxyConfig(iProxyConfig);
			} catch (VoipCoreException e) {
			}
		}

	}

	public VoipCore getVoipCore() {
		return mVoipCore;
	}

	/**
	 * Started-only service: binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private String SSRC;
	private String mKey;

	Runnable UnauthorizedQuit = new Runnable() {
		@Override
		public void run() {
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("startId=" + startId + " flags=" + flags + " intent=" + intent);
		// A repeat start that carries an intent and has flags 0 is ignored apart from returning
		// START_STICKY. For example, startId 2 from a plain startService does nothing, while
		// startId 1, a sticky restart with a null intent, or a redelivery with non-zero flags goes
		// through the setup below.
		if (startId > 1 && intent != null && flags == 0) {
		} else {
			if (mPref == null) {
				mPref = new DQPreference(DQCallService.this);
			}

			if (intent != null) {
				boolean showLog = intent.getBooleanExtra(_ShowLog, false);
				Log.enableLog(showLog);

				// Overwritten even when the extra is absent; the preference is written only for a
				// non-null name, and callState reloads it from there when the field is null.
				ClassNameForDialer = intent.getStringExtra(_DialerActivity);
				if (ClassNameForDialer != null) {
					mPref.write("ClassNameForDialer", ClassNameForDialer);
				}
				autoPopupDialer = intent.getBooleanExtra(_AutoPopupDialer,
						true);

				preferedVideoSize = intent.getIntExtra(_VideoSize, VS_VGA);
				// register check interval
				alarmInterval = intent.getIntExtra(_CheckInterval,
						1000 * 60 * 10);
				// Example: 10000 ms is below 30000 and is reset to 600000, while 3600000 is
				// exactly the upper bound and is kept.
				if (alarmInterval < (30 * 1000)
						|| alarmInterval > (60 * 60 * 1000)) {
					alarmInterval = 1000 * 60 * 10; //default
				}
				Log.d("alarmInterval=" + alarmInterval);

				myUsernameOutBound = intent.getStringExtra(_UsernameOutBound);
				myPasswordOutBound = intent.getStringExtra(_PasswordOutBound);
				// A pair is saved only when both extras are present; if either is missing, both
				// values come from preferences.
				if (myUsernameOutBound != null && myPasswordOutBound != null) {
					mPref.write("s_myUsernameOutBound", myUsernameOutBound);
					mPref.write("s_myPasswordOutBound", myPasswordOutBound);
				} else {
					myUsernameOutBound = mPref.read("s_myUsernameOutBound");
					myPasswordOutBound = mPref.read("s_myPasswordOutBound");
				}

				myUsernameOutBound2 = intent
						.getStringExtra(_UsernameOutBound2);
				myPasswordOutBound2 = intent.getStringExtra(_PasswordOutBound2);

				if (myUsernameOutBound2 != null && myPasswordOutBound2 != null) {
					mPref.write("s_myUsernameOutBound2", myUsernameOutBound2);
					mPref.write("s_myPasswordOutBound2", myPasswordOutBound2);
				} else {
					myUsernameOutBound2 = mPref.read("s_myUsernameOutBound2");
					myPasswordOutBound2 = mPref.read("s_myPasswordOutBound2");
				}

				String d2 = intent.getStringExtra(_DomainOutBound2);
				if (d2 == null) {
					d2 = mPref.read("s__Domain_Sop");
				}

				// A replacement domain must be longer than 5 characters; it sets both the Sop
				// domain and server and is saved for sticky restarts.
				if (d2 != null && d2.length() > 5) {
					_Domain_Sop = d2;
					_Server_Sop = d2;
					mPref.write("s__Domain_Sop", _Domain_Sop);
				}

				myUsernameDQ = intent.getStringExtra(_Username);
				myPasswordDQ = intent.getStringExtra(_Password);
				if (myUsernameDQ != null && myPasswordDQ != null) {
					mPref.write("s_myUsernameDQ", myUsernameDQ);
					mPref.write("s_myPasswordDQ", myPasswordDQ);
				} else {
					myUsernameDQ = mPref.read("s_myUsernameDQ");
					myPasswordDQ = mPref.read("s_myPasswordDQ");
				}

				_OperatorPassword = intent.getStringExtra("OperatorPassword");
				if (_OperatorPassword != null) {
					mPref.write("s_OperatorPassword", _OperatorPassword);
				} else {
					_OperatorPassword = mPref.read("s_OperatorPassword");
				}

				LogFile.d("myUsernameDQ=" + myUsernameDQ);
				// Passwords are masked in the log file; usernames are written in full.
				LogFile.d("myPasswordDQ=########");
				LogFile.d("myUsernameOutBound=" + myUsernameOutBound);
				LogFile.d("myPasswordOutBound=########");

				String output = intent.getStringExtra("VoipDomain");
				Log.i("VoipDomain=" + output);
				// A new DQ domain clears resolved so that the next resolveDomainName call looks it
				// up again.
				if (output != null && output.length() > 5) {
					_Domain_DQ = output;
					resolved = false;
				}

				ringbackResourceId = intent.getIntExtra(_RingbackResourceId,
						R.raw.ringback);
				isSTB = intent.getBooleanExtra(_IsSetTopBox, false);
				mPref.write("isSTB", isSTB);

				SSRC = intent.getStringExtra(_SSRC);
				mKey = intent.getStringExtra(_KEY);
				// The authorization request runs on its own thread for each start that carries an
				// intent.
				new Thread(authorizationCheck, "authorizationCheck").start();
			} else {
				// service is sticky: intent is null
				ClassNameForDialer = mPref.read("ClassNameForDialer", null);
				autoPopupDialer = true;

				myUsernameOutBound = mPref.read("s_myUsernameOutBound");
				myPasswordOutBound = mPref.read("s_myPasswordOutBound");
				myUsernameDQ = mPref.read("s_myUsernameDQ");
				myPasswordDQ = mPref.read("s_myPasswordDQ");
				myUsernameOutBound2 = mPref.read("s_myUsernameOutBound2");
				myPasswordOutBound2 = mPref.read("s_myPasswordOutBound2");
				String d2 = mPref.read("s__Domain_Sop");
				if (d2 != null && d2.length() > 5) {
					_Domain_Sop = d2;
					_Server_Sop = d2;
				}
				_OperatorPassword = mPref.read("s_OperatorPassword");
				isSTB = mPref.readBoolean("isSTB", false);
				ringbackResourceId = R.raw.ringback;
				new Thread(resolveDomainName).start();
			}

			// Picks the outbound server from the username shape. Examples: "0212345678" (10
			// characters, "02") uses the DQ domain; an 11-character "070101..." uses
			// _Server_ChiefCall and "070109..." uses IPTONE; other 11-character "07010..." names
			// keep the previous server and never reach the broader "070" rule; 10-character
			// "09...", 9-character "18866...", 11-character "070..." and "010..." longer than 13
			// use UC; 4 characters starting "5" use KingTel; anything else longer than 5 or
			// starting "0" blanks the credentials; short names like "1234" use LifeSize.
			if (myUsernameOutBound != null && myPasswordOutBound != null
					&& myUsernameOutBound.length() > 0) {
				if (myUsernameOutBound.length() == 10
						&& myUsernameOutBound.startsWith("02")) {	//to 02 phone, use DQP2P
					_Domain_OutBound = _Domain_DQ;
					_Server_OutBound = _Domain_DQ;
				} else if (myUsernameOutBound.length() == 11
						&& myUsernameOutBound.startsWith("07010")) { // chief call
					if (myUsernameOutBound.startsWith("070101")) {
						_Domain_OutBound = _Domain_ChiefCall;
						_Server_OutBound = _Server_ChiefCall;
					} else if (myUsernameOutBound.startsWith("070109")) {
						_Domain_OutBound = _Server_IPTONE;
						_Server_OutBound = _Server_IPTONE;
					}
				} else if ((myUsernameOutBound.length() == 10 && myUsernameOutBound // 09... 0900...
						.startsWith("09"))
						|| (myUsernameOutBound.length() == 9 && myUsernameOutBound
								.startsWith("18866"))
						|| (myUsernameOutBound.length() == 11 && myUsernameOutBound // 070...
								.startsWith("070"))
						|| (myUsernameOutBound.length() > 13 && myUsernameOutBound
								.startsWith("010"))) {// international
					_Domain_OutBound = _Server_UC;
					_Server_OutBound = _Server_UC;
				} else if (myUsernameOutBound.length() == 4
						&& myUsernameOutBound.startsWith("5")) { // kingtel
					_Domain_OutBound = _Server_KingTel;
					_Server_OutBound = _Server_KingTel;
				} else if ((myUsernameOutBound.length() > 5 || myUsernameOutBound
						.startsWith("0")))
				{
					// Blanking drops the outbound account for this run only; the original pair is
					// already saved in preferences and returns on the next start.
					myUsernameOutBound = "";
					myPasswordOutBound = "";
				} else { // LifeSize
					_Domain_OutBound = _Server_LifeSize;
					_Server_OutBound = _Server_LifeSize;
				}

				LogFile.d("_Domain_OutBound=" + _Domain_OutBound);
				LogFile.d("_Server_OutBound=" + _Server_OutBound);
			}

			if (myUsernameOutBound2 != null && myPasswordOutBound2 != null
					&& myUsernameOutBound2.length() > 0) {
				LogFile.d("myUsernameOutBound2=" + myUsernameOutBound2);
				LogFile.d("myPasswordOutBound2=########");
			}

			// The core is started on the first start, on a sticky restart (null intent with flags
			// 0), or whenever no core exists; the alarm is rebuilt in the same cases, even when
			// unauthorized.
			if (startId == 1
					|| (flags == 0 && intent == null) || mVoipCore == null) {
				if (authorized) {
					new Thread(startVoIP, "startVoIP").start();
				}
				try {
					buildAlarmReceiver();
				} catch (Exception e) {
				}
			}
		}
		// START_STICKY asks Android to restart the service with a null intent, which the branch
		// above handles.
		return Service.START_STICKY;
	}

	/**
	 * Replaces the DQ host name with its IP literal. On lookup failure (including an Error) it
	 * falls back to a fixed address and leaves resolved false, so the next call tries again.
	 */
	Runnable resolveDomainName = new Runnable() {
		public void run() {
			if (resolved == false) {
				try {
					Log.i("_Domain_DQ=" + _Domain_DQ);
					InetAddress inet = InetAddress.getByName(_Domain_DQ);
					_Domain_DQ = inet.getHostAddress();
					Log.i("getByName: _Domain_DQ=" + _Domain_DQ);

					resolved = true;
				} catch (UnknownHostException | Error ne) {
					_Domain_DQ = "203.0.113.19";
				}
			}
		}
	};

	/**
	 * Resolves the domain before building identities, creates the core only once using the local
	 * ports saved in preferences (0 when none are saved), runs the configuration, and starts the
	 * iterate timer once. Only then is the instance published and any thread waiting on the
	 * dialer's restart lock woken. An exception here leaves the instance unpublished.
	 */
	Runnable startVoIP = new Runnable() {
		public void run() {
			try {
				resolveDomainName.run();
				if (mVoipCore == null) {
					final String stunserver = mPref.read("StunServer",
							_StunServer);

					Log.d("Use P2P Mode=" + (CallType == CALLTYPE_DQP2P));

					mVoipCore = VoipCoreFactory.instance().createVoipCore(
							DQCallService.this,
							stunserver,
							mPref.readInt("audio_local_port", 0),
							mPref.readInt("video_local_port", 0),
							0,
							0);
				}

				try {
					initFromConf();
				} catch (VoipException e) {
					Log.e("no configure ready yet");
				}

				if (mTimer == null) {
					mTimer = new Timer("voip scheduler");
					mTimer.scheduleAtFixedRate(lTask, 0, 100);
				}

				theVoip = DQCallService.this;

				mVoipCore.setSTB(isSTB ? 1 : 0);
				synchronized (DQDialerActivity.lock_restart) {
					DQDialerActivity.lock_restart.notifyAll();
				}
			} catch (Exception e) {
				Log.e("Cannot start Voip: " + e.getMessage());
			}
		}
	};

	/**
	 * Drives the core every 100 ms. RuntimeExceptions are caught because a java.util.Timer stops
	 * running all its tasks once one throws.
	 */
	TimerTask lTask = new TimerTask() {
		public void run() {
			try {
				mVoipCore.iterate();
			} catch (RuntimeException e) {
				Log.w("iterate Exception " + e.getMessage());
			}
		}
	};

	/**
	 * Written by registrationState to follow whether the default proxy is registered.
	 */
	public boolean registered = false;

	/**
	 * Replaces any earlier alarm and schedules a wakeup repeating every alarmInterval, first
	 * firing one interval after now on the elapsed-realtime clock.
	 */
	private void buildAlarmReceiver() {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (pendingInt != null)
			mgr.cancel(pendingInt);
		Intent i = new Intent(this, DQAlarmReceiver.class);
		pendingInt = PendingIntent.getBroadcast(this, 0, i, 0);
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + alarmInterval, alarmInterval,
				pendingInt);
	}

	/**
	 * True for the 500 ms after a call ends; incoming calls in that window are rejected.
	 */
	private boolean hangUpDelay = false;
	/**
	 * Static and checked by callState and the reconnect thread. It is set in onDestroy and
	 * quitServiceY, and reset at the end of onDestroy and in onCreate.
	 */
	public static boolean destroying = false;

	/**
	 * Relogs in on a worker thread. Then, in P2P mode on WiFi it starts a fresh upnpc; otherwise
	 * it zeroes the saved local ports so a later core creation uses 0.
	 */
	final Runnable reconnectDebounce = new Runnable() {
		public void run() {

			new Thread(new Runnable() {
				public void run() {
					if (instance() != null && destroying == false) {
						DQCallService.sip_relogin();
						LogFile.d("Reconnect Debounce, sip_relogin()");
					}
				}
			}, "onReconnect").start();

			boolean useP2P = (CallType == CALLTYPE_DQP2P);
			if (useP2P && new NetInfo(DQCallService.this).netType == NetInfo.WIFI) {
				m_upnpc = new upnpc(mPref);
				m_upnpc.start();
			} else {
				mPref.write("audio_local_port", 0);
				mPref.write("video_local_port", 0);
			}
		}
	};

	BroadcastReceiver InternalCommand = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dorranix.sdk.InternalCommand")) {
				final int command = intent.getIntExtra("Command", 0);
				// Only command 4 is handled. Each new one cancels the pending debounce and
				// restarts the 4 s delay, so a burst of reconnect broadcasts produces one relogin
				// 4 s after the last of them.
				switch (command) {
				case 4: // reconnect
					mHandler.removeCallbacks(reconnectDebounce);
					mHandler.postDelayed(reconnectDebounce, 4000);
					break;
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("** DQCallService starts **");
		LogFile.d("** DQCallService starts **");

		// Preferences and the vibrator must exist before any start command or call event uses
		// them.
		mPref = new DQPreference(this);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("com.dorranix.sdk.InternalCommand");
		registerReceiver(InternalCommand, intentToReceiveFilter);

		destroying = false;

		// The certificate copy is started off the main thread; copyAssetsToPhone itself starts a
		// further thread for the copy.
		new Thread() {
			public void run() {
				copyAssetsToPhone("rootca.pem");
			}
		}.start();

		// UPnP starts here only when the static call type is already P2P and the device is on
		// WiFi.
		boolean useP2P = (CallType == CALLTYPE_DQP2P);
		if (useP2P) {
			if (new NetInfo(this).netType == NetInfo.WIFI) {

				Log.d("Start upnp");

				m_upnpc = new upnpc(mPref);
				m_upnpc.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Set first so that call events raised by terminating the call below are ignored by
		// callState.
		destroying = true;

		unregisterReceiver(InternalCommand);

		mHandler.removeCallbacks(quitServiceY);
		deregisterSip();

		LogFile.d("DQCallService is destroyed");

		if (m_upnpc != null) {
			m_upnpc.release();
		}
		// The timer is cancelled before the core is destroyed so iterate cannot run on a destroyed
		// core.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		try {
			if (mVoipCore != null) {
				mVoipCore.terminateCall(mVoipCore.getCurrentCall());
				mVoipCore.destroy();
			}
		} catch (RuntimeException e) {
		} catch (Exception e) {
		}

		mVoipCore = null;
		theVoip = null;
		stopRingBack();
		stopRinging();

		if (pendingInt != null) {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(pendingInt);
		}
		super.onDestroy();
		// Cleared again so a later service instance starts with normal event handling.
		destroying = false;
	}

	/**
	 * Static shortcut that returns null while the service is not published.
	 */
	public static VoipCore getLc() {
		return instance() == null ? null : instance().getVoipCore();
	}

	/*
	 * Ringer
	 */
	private void startRinging() {
		try {
			if (mVibrator != null) {
				long[] patern = { 0, 1000, 1000 };
				mVibrator.vibrate(patern, 1);
			}

			if (mRingerPlayer == null) {
				mRingerPlayer = new MediaPlayer();
				try {
					mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					mRingerPlayer.setDataSource(getApplicationContext(),
							RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					mRingerPlayer.prepare();
					mRingerPlayer.setLooping(true);
					mRingerPlayer.start();
				} catch (Exception e) {
					mRingerPlayer = null;
				}
			} else
				Log.w("already ringing");
		} catch (Exception e) {
			Log.e("cannot handle incoming call " + e.getMessage());
		}
	}

	/**
	 * Unlike stopRingBack, this also cancels vibration.
	 */
	public void stopRinging() {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * MediaPlayer.create returns null when it fails; the resulting exception is caught and the
	 * field is reset so a later start can try again.
	 */
	public void startRingBack() {
		try {
			if (mRingerPlayer == null) {
				try {
					mRingerPlayer = MediaPlayer.create(this, ringbackResourceId);
					mRingerPlayer.setLooping(true);
					mRingerPlayer.start();
				} catch (Exception e) {
					mRingerPlayer = null;
				}
			}
		} catch (Exception e) {
			Log.e(e.toString());
		}
	}

	private void stopRingBack() {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}

	}

	/**
	 * Stops both the ringback and the ringtone with its vibration.
	 */
	public void callStopRing() {
		stopRingBack();
		stopRinging();

	}

	private void copyAssetsToPhone(String filename) {
		File file = new File(getFilesDir(), filename);
		Log.d(file.getAbsolutePath());

		// Copies the asset only when the file is missing or empty, reading 1 KB at a time into the
		// app's files directory.
		if (!file.exists() || file.length() <= 0) {
			new Thread() {
				@Override
				public void run() {
					try {
						AssetManager am = getAssets();
						InputStream is = am.open(filename);
						File file = new File(getFilesDir(), filename);
						FileOutputStream fos = new FileOutputStream(file);

						byte[] buffer = new byte[1024];
						int len;
						while ((len = is.read(buffer)) != -1)
							fos.write(buffer, 0, len);
						fos.close();
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("failed to copy rootca");
					}
				};
			}.start();
		}
	}

	/**
	 * Maps set 0 to 3 onto four core parameter sets; any other value, or a missing core, changes
	 * nothing.
	 */
	public void SetParameters(int set) {
		if (mVoipCore != null) {
			if (set == 0)
			{
				mVoipCore.setVoipParameter(1, 1, 1, 0);
			} else if (set == 1)
			{
				mVoipCore.setVoipParameter(0, 0, 1, 0);
			} else if (set == 2)
			{
				mVoipCore.setVoipParameter(1, 1, 0, 0);
			} else if (set == 3)
			{
				mVoipCore.setVoipParameter(1, 1, 1, 1);
			}
		}
	}

	/**
	 * Passes UPnP-mapped local ports straight to the core.
	 */
	public void setLocalPortByUPnP(final int audio_port, final int video_port) {
		mVoipCore.setLocalPortByUPnP(audio_port, video_port);
	}

	/**
	 * Terminates the current call if one exists; any exception is swallowed.
	 */
	public static void endCall() {
		try {
			if (DQCallService.instance() != null) {
				VoipCore lVoipCore = instance().getVoipCore();
				VoipCall myCall = lVoipCore.getCurrentCall();
				if (myCall != null) {
					lVoipCore.terminateCall(myCall);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Accepts a pending incoming invite and terminates the call if accepting throws. With no
	 * pending invite it terminates the current call, so it also serves as hang-up.
	 */
	public static void answerCall() {
		VoipCore lVoipCore = null;
		if (instance() != null)
			lVoipCore = instance().getVoipCore();

		if (lVoipCore != null) {
			lVoipCore = instance().getVoipCore();
			if (lVoipCore.isInComingInvitePending()) {
				try {
					VoipCall vc = lVoipCore.getCurrentCall();
					lVoipCore.acceptCall(vc);
				} catch (VoipCoreException e) {
					VoipCall myCall = lVoipCore.getCurrentCall();
					if (myCall != null) {
						lVoipCore.terminateCall(myCall);
					}
				}

			} else {
				VoipCall myCall = lVoipCore.getCurrentCall();
				if (myCall != null) {
					lVoipCore.terminateCall(myCall);
				}
			}
		}
	}

	/**
	 * Does nothing while the service or its core is missing.
	 */
	public static void setAudioAmplitude(int a0, int a1) {
		if (instance() != null) {
			VoipCore lVoipCore = instance().getVoipCore();
			if (lVoipCore != null) {
				lVoipCore.setAudioAmplitude(a0, a1);
			}
		}
	}

	/**
	 * Uploads the log file only while an instance is published.
	 */
	public static void outputLog() {
		{
			if (theVoip != null) {
				LogFile.d("OutputLog: DQCallService");
				theVoip.doUploadLogFile();

			}
		}
	}

	/**
	 * Posts the log as form fields u, o, d and t=0, trying at most three times, 500 ms apart,
	 * until a non-empty reply. A null username makes URLEncoder.encode throw, and the catch then
	 * ends the upload.
	 */
	private void doUploadLogFile() {
		new Thread() {
			@Override
			public void run() {
				String data = LogFile.output();
				int count = 0;
				try {
					String result;
					do {
						MyNet net = new MyNet(theVoip);
						String api = "https://logs.example/onduty/collectlog.php";
						String param = "u="
								+ URLEncoder.encode(myUsernameDQ, "UTF-8")
								+ "&o="
								+ URLEncoder.encode(myUsernameOutBound, "UTF-8")
								+ "&d=" + URLEncoder.encode(data, "UTF-8")
								+ "&t=0";

						result = net.doAnyPostHttp(api, param);

						if (result.length() > 0) {
							break;
						}
						DQUtil.Sleep(500);
						if (++count >= 3)
							break;
					} while (true);
					Log.d("collectlog.php:" + result);
				} catch (Exception ne) {
				}
			};
		}.start();
	}
}
