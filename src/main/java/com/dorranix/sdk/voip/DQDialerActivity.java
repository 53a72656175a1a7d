/*
 * Runs the in-call screen for one voice or video call, driven through the shared call service's
 * VoipCore. A subclass calls initDialerActivity, which inserts a call-log row and starts setup on
 * a background thread; when no call type is set yet, the service is started first. Setup prepares
 * audio, the proximity sensor and the wake lock, then either reports the incoming call or
 * schedules startOutgoingCall on the main-thread handler. Core state events come in through
 * onStateChanged, which maps them to DQ_ codes for the overridable onDQCallStateChanged and ends
 * in exitCallMode. onDestroy writes the final call-log row and restores the audio, codec and proxy
 * settings.
 */
package com.dorranix.sdk.voip;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.LogFile;
import com.dorranix.sdk.Util;
import com.dorranix.sdk.db.CallLogDB;
import com.dorranix.sdk.network.NetInfo;
import com.dorranix.sdk.voip.core.Version;
import com.dorranix.sdk.voip.core.VideoSize;
import com.dorranix.sdk.voip.core.VoipAddress;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCore;
import com.dorranix.sdk.voip.core.VoipCoreException;

import java.util.Date;

/**
 * Base activity that subclasses extend with their own layout and callbacks; it also listens to the
 * proximity sensor so the layout is hidden while a voice call is held to the ear.
 */
public class DQDialerActivity extends Activity implements SensorEventListener {

	// Call State
	public static final int DQ_CallingOut_Audio = 1;
	/**
	 * Each video code is its audio counterpart plus two (1 and 3 when calling out, 9 and 11 when
	 * receiving); onStateChanged picks between them from videoCall.
	 */
	public static final int DQ_CallingOut_Video = 3;
	public static final int DQ_Received_Call_Audio = 9;
	public static final int DQ_Received_Call_Video = 11;
	public static final int DQ_Call_Connected = 13;
	public static final int DQ_Call_End = 5;
	public static final int DQ_Call_Rejected = 17;
	public static final int DQ_Call_Error = 15;
	public static final int DQ_Call_Talking = 19;
	public static final int DQ_Call_VideoReady = 21;

	/**
	 * Starts from the bundle's "IncomingCall" flag and is overwritten by the OutgoingInit and
	 * IncomingReceived states; it sets the call-log direction.
	 */
	public boolean incomingCall;
	/**
	 * Set only by the Connected state and cleared in onDestroy; it gates DTMF keys, error
	 * reporting, the end vibration and call-log success.
	 */
	public boolean Connected;
	public boolean videoCall = false;
	/**
	 * Copied from the service only when the service already had a call type at init; when true,
	 * speaker routing and audio-mode changes are skipped.
	 */
	private boolean isSTB = false;

	private PowerManager.WakeLock mWakeLock;
	private SensorManager mSensorManager;
	private Sensor proximitySensor;
	private AudioManager mAudioManager;
	private Handler mHandler = new Handler();

	private Bundle mBundle;
	private String mDisplayname;
	private String mUsername;
	private String msgString;
	private ViewGroup mMainFrame;
	private Vibrator mVibrator;
	// save the dialer instance for other activity calling.
	private static Object theDialer;
	/**
	 * True for outgoing calls from init until allowHangingup runs 3 s after the call is placed;
	 * while it is true, endCall defers instead of terminating.
	 */
	public static boolean rejectHangingup = false;
	/**
	 * registerOnServerIfNot waits on this monitor; a notify on it ends that wait early, otherwise
	 * the wait times out after 3000 ms.
	 */
	public static Object lock_restart = new Object();

	/**
	 * Twelve keypad view ids: indexes 0-9 are the digits, 10 is '*' and 11 is '#'.
	 */
	private int[] resKeys;

	/**
	 * Static, so the largest proximity reading seen carries over to later call screens; it starts
	 * at 1.
	 */
	static float maxRange = 1;

	private TextView mDebugInfo;

	/**
	 * Returns the dialer from the most recent initDialerActivity, or null once that screen has
	 * been destroyed.
	 */
	public static Object getDialer() {
		return theDialer;
	}

	/**
	 * Initialize the DQDialerActivity and the relative data.
	 * 
	 * @param dialer
	 * @param extras
	 * @param layout_id
	 * @param keytoneResId
	 */
	public void initDialerActivity(DQDialerActivity dialer, Bundle extras, int layout_id, int[] keytoneResId) {
		// Same as the five-argument form without a debug statistics view.
		initDialerActivity(dialer, extras, layout_id, keytoneResId, null);
	}

	/**
	 * Must run after the layout is set, because findViewById resolves layout_id here and the
	 * keypad ids during setup; extras must not be null.
	 */
	public void initDialerActivity(DQDialerActivity dialer, Bundle extras, int layout_id, int[] keytoneResId, TextView debugInfo) {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		theDialer = dialer;
		mBundle = extras;
		mMainFrame = ((ViewGroup) findViewById(layout_id));
		resKeys = keytoneResId;
		mCLDB = new CallLogDB(this);
		mCLDB.open();

		String Brand = Build.BRAND.toLowerCase();
		String Product = Build.PRODUCT.toLowerCase();
		String Model = Build.MODEL.toLowerCase();
		Log.i("BRAND:" + Brand + " PRODUCT:" + Product + " MODEL:" + Model);
		LogFile.d("BRAND:" + Brand + " PRODUCT:" + Product + " MODEL:" + Model);
		// Device-model flags found by substring match on the lowercased model; they choose the
		// routing path in routeAudioToSpeaker and routeAudioToReceiver.
		bGalaxyNexus = Model.contains("galaxy nexus") || Model.contains("mb8") || Model.contains("droidx");
		htcm8 = Model.contains("htc_m8");

		// The remote address comes from "CallTo", falling back to "Username"; it goes to
		// onDQCallingInformation and to the call-log row, and can stay null when both are missing.
		String address = mBundle.getString("CallTo");
		if (address != null)
			onDQCallingInformation(address);
		else {
			address = mBundle.getString("Username");
			if (address != null)
				onDQCallingInformation(address);
		}
		incomingCall = mBundle.getBoolean("IncomingCall");

		// An existing service with a call type other than -1 lets setup start at once; otherwise
		// the bundle's CallType is stored and the service is started before setup.
		if (DQCallService.instance() != null && DQCallService.getCallType() != -1) {
			isSTB = DQCallService.instance().isSTB;
			new Thread(startDialerStuff).start();
		} else {
			DQCallService.setCallType(mBundle.getInt("CallType"));
			new Thread(registerOnServerIfNot).start();
		}

		// When a debug view is given, audio calls refresh it every second once streams are
		// running.
		if (debugInfo != null)
			mDebugInfo = debugInfo;

		// direction: 1 = incoming, 2 = outgoing
		callLogRowId = mCLDB.insert(address, incomingCall ? 1 : 2, 0, 0);

		// Outgoing calls begin with hangup deferred, while incoming ones can be ended at once.
		rejectHangingup = !incomingCall;

	}

	/**
	 * Starts DQCallService and waits for it before setting up the call.
	 */
	Runnable registerOnServerIfNot = new Runnable() {

		@Override
		public void run() {
			try {
				Intent intentNew = new Intent(DQDialerActivity.this, DQCallService.class);
				intentNew.putExtras(mBundle);
				// The service receives the whole call bundle as its extras.
				startService(intentNew);

				// Do not try to create authinfo and domain setting instantly, otherwise it will fail to register.
				// We have to wait DQCallService ready.
				synchronized (lock_restart) {
					try {
						// Holding the monitor is required for wait; an interrupt is ignored and
						// simply ends the wait early.
						lock_restart.wait(3000);
					} catch (InterruptedException e) {
					}
				}

				// Setup runs on its own thread, so none of it runs on the main thread.
				new Thread(startDialerStuff).start();

			} catch (Exception e1) {
				Log.e("Failed to start DQCallService");
			}

		}

	};

	/**
	 * Callback when getting the call information, such as remote number or sources text.
	 * 
	 * @param information
	 */
	public void onDQCallingInformation(String information) {

	}

	/**
	 * Repeats the Error branch of onStateChanged using msgString and the service's core: the three
	 * listed prefixes report DQ_Call_Error only before connection, any other message reports
	 * DQ_Call_End, and an unconnected call is terminated and the screen closed.
	 */
	Runnable callAbnormal = new Runnable() {

		@Override
		public void run() {
			if (msgString.startsWith("Not found") || msgString.startsWith("No response") || msgString.startsWith("Request Timeout")) {
				if (!Connected)
					onDQCallStateChanged(DQ_Call_Error);
			} else {
				onDQCallStateChanged(DQ_Call_End);
			}

			// terminate call if the call is on-going
			if (!Connected) {
				if (DQCallService.instance() != null) {
					VoipCore lVoipCore = DQCallService.instance().getVoipCore();
					if (lVoipCore != null) {
						VoipCall myCall = lVoipCore.getCurrentCall();
						if (myCall != null) {
							lVoipCore.terminateCall(myCall);
						}
					}
				}
				exitCallMode();
			}
		}
	};

	/**
	 * Posted 2 s after video streams start, moving audio to the speaker.
	 */
	Runnable run_spearkout = new Runnable() {

		@Override
		public void run() {
			routeAudioToSpeaker();
		}

	};

	/**
	 * Runs on a worker thread; the UI-related work it starts, such as placing the call, is posted
	 * to mHandler.
	 */
	Runnable startDialerStuff = new Runnable() {

		@Override
		public void run() {
			VoipCore lVoipCore = null;

			if (DQCallService.instance() != null) {
				lVoipCore = DQCallService.instance().getVoipCore();
				// The current network type is passed to the core together with the value 3.
				int netType = new NetInfo(DQDialerActivity.this).netType;
				lVoipCore.setNetType(netType, 3);
			}

			// Wake lock to keep the screen on during the call
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

			// The wake lock is created once, so a repeated setup reuses the same lock.
			if (mWakeLock == null) {
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DQInCall");
			}

			Bluetooth.init();

			// With a Bluetooth headset, the mode is switched to in-call and back to normal, then
			// speaker, SCO and the mic are enabled; BluetoothSco then stops later code from
			// forcing MODE_IN_CALL and turns enableSpeaker into a no-op.
			if (Bluetooth.isAvailable() && Bluetooth.isSupported()) {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(true);
				mAudioManager.setBluetoothScoOn(true);
				mAudioManager.setMicrophoneMute(false);
				Bluetooth.enable(true);
				BluetoothSco = true;
			}

			// Defaults to audio; the incoming branch below may replace this with the core's own
			// video flag.
			videoCall = mBundle.getBoolean("VideoCall", false);
			mDisplayname = mBundle.getString("DisplayName");

			// A screen left during the wait above takes neither the sensor nor the wake lock.
			if (isDestroyed())
				return;
			// Unregistered again in exitCallMode.
			mSensorManager.registerListener(DQDialerActivity.this, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			// The keypad is wired only when key ids were supplied.
			if (resKeys != null)
				InitDtmfKeyTone(resKeys);

			if (lVoipCore != null) {
				// For an incoming call already known to the core, the state is reported only when
				// the remote user name is non-empty; outgoing calls are placed 1 s later on the
				// handler. An incoming call the core is not yet in reports nothing here.
				if (lVoipCore.isIncall() && incomingCall) {
					String IncomingNumber = lVoipCore.getRemoteAddress().getUserName();
					if (IncomingNumber != null && IncomingNumber.length() > 0) {
						mUsername = IncomingNumber;
						// make sure we have correct video call info
						videoCall = lVoipCore.getVideoEnabled();
						onDQCallStateChanged(videoCall ? DQ_Received_Call_Video : DQ_Received_Call_Audio);
					}
				} else if (!incomingCall) {
					if (!BluetoothSco && !isSTB)
						mAudioManager.setMode(AudioManager.MODE_IN_CALL);

					mHandler.postDelayed(startOutgoingCall, 1000);
				}

				if (DQCallService.instance() != null) {
					int calltype = mBundle.getInt("CallType");
					// Codecs are re-enabled for whenever a core exists; onDestroy restores them
					// with configureCodec.
					DQCallService.instance().reenableCodec(videoCall, calltype);
				}
			}

			if (lVoipCore != null && videoCall) {
				// Sizes outside 4..9 fall back to 8, so 12 becomes 8 while 5 stays 5.
				int videosize = mBundle.getInt("VideoSize", 8);
				if (videosize > 9 || videosize < 4) {
					videosize = 8;
				}
				lVoipCore.setPreferredVideoSize(VideoSize.createStandard(videosize, false));
			}

			// The wake lock is acquired only if the screen still exists, and onDestroy releases
			// it.
			if (!isDestroyed())
				mWakeLock.acquire();
		}

	};

	Runnable startOutgoingCall = new Runnable() {

		@Override
		public void run() {
			// While the service exists but is not registered, the attempt repeats every 3 s; with
			// no service the call proceeds at once.
			if (DQCallService.instance() != null && !DQCallService.instance().registered) {
				mHandler.postDelayed(startOutgoingCall, 3000);
			} else {

				int calltype = mBundle.getInt("CallType");
				String callee = mBundle.getString("CallTo");
				if (callee == null)
					callee = "";

				// A type-1 callee of exactly 11 characters with this prefix is looked up in the
				// user database; a result longer than 6 characters switches the call to type 0.
				if (calltype == 1 && callee.startsWith("070109") && callee.length() == 11) {
					try {
						DQUserDB mUserDb = new DQUserDB(DQDialerActivity.this);
						mUserDb.open(true);
						String to = mUserDb.getAddressByExtraNumber(callee);
						if (to != null && to.length() > 6) {
							Log.d("found, use DQP2P call: " + to);
							callee = to;
							calltype = 0;
							// Written back to the bundle, because a rerun of this runnable and the
							// call-log broadcast read CallType and CallTo from it again.
							mBundle.putInt("CallType", calltype);
							mBundle.putString("CallTo", callee);
						}

						mUserDb.close();
					} catch (Exception e) {
					}
				}

				// check if need to change proxy
				Log.i("current:" + DQCallService.getCallType() + " mBundle:" + calltype);
				// When the service needs a different proxy, it is switched and P2P is begun for
				// type 0 or ended otherwise; the call itself is then placed by a rerun one second
				// later.
				if (DQCallService.instance() != null && DQCallService.instance().checkIfNeedChange(calltype)) {
					Log.d("change proxy");
					LogFile.d("ChangeProxy=true");
					DQCallService.instance().changeDefaultProxy(calltype);
					if (DQCallService.instance() != null) {
						VoipCore lVoipCore = DQCallService.instance().getVoipCore();
						if (lVoipCore != null) {
							if (calltype == 0) {
								lVoipCore.beginP2P();
								Log.d("OutgoingCall beginP2P");
							} else {
								lVoipCore.endP2P();
								Log.d("OutgoingCall endP2P !!");
							}

						}
					}
					mHandler.postDelayed(startOutgoingCall, 1000);
				} else {
					// if not use p2p
					if (calltype != 0) {
						if (DQCallService.instance() != null) {
							VoipCore lVoipCore = DQCallService.instance().getVoipCore();

							if (lVoipCore != null)
								lVoipCore.endP2P();

						}
					}

					// Type 0 appends the service's domain, type 1 appends a domain picked from the
					// outbound server setting, and any other case dials the callee unchanged.
					if (calltype == 0) {
						callee += "@" + DQCallService._Domain_DQ;
					}
					// this outbound server uses its own domain name
					else if (calltype == 1 && DQCallService._Server_OutBound.contains("203.0.113.20")) {
						callee += "@" + "outbound.example";
					} else if (calltype == 1 && DQCallService._Server_OutBound.contains("203.0.113.182")) {
						callee += "@" + "203.0.113.182";
					}

					Log.i("Callee=" + callee);
					LogFile.d("Callee=" + callee);

					// callee is never null here because it was replaced by "" above;
					// allowHangingup then lifts the hangup deferral 3 s after dialing.
					if (callee != null)
						newOutgoingCall(callee, videoCall);
					// workaround for some status not correct.
					mHandler.postDelayed(allowHangingup, 3000);
				}
			}
		}

	};

	/**
	 * restore hanging up function.
	 */
	Runnable allowHangingup = new Runnable() {

		@Override
		public void run() {
			// Lets endCall terminate immediately again.
			rejectHangingup = false;
		}

	};

	/**
	 * Posted to the main handler by answerCall(). On a device without a microphone the current
	 * call is terminated instead of answered; a pending invite is accepted, and if accepting
	 * throws, or no invite is pending, the current call is terminated.
	 */
	Runnable answerCall = new Runnable() {

		@Override
		public void run() {
			if (!BluetoothSco && !isSTB)
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);

			VoipCore lVoipCore = null;
			if (DQCallService.instance() != null) {
				lVoipCore = DQCallService.instance().getVoipCore();
			}

			if (lVoipCore != null) {
				try {
					if (!Util.hasMicrophone(DQDialerActivity.this)) {
						// no mic device, hangup
						if (DQCallService.instance() != null) {
							lVoipCore = DQCallService.instance().getVoipCore();
							VoipCall myCall = lVoipCore.getCurrentCall();
							if (myCall != null) {
								lVoipCore.terminateCall(myCall);
								return;
							}
						}
						return;
					}
				} catch (Exception e) {
				}

				lVoipCore = DQCallService.instance().getVoipCore();
				if (lVoipCore.isInComingInvitePending()) {
					try {
						VoipCall vc = lVoipCore.getCurrentCall();
						lVoipCore.acceptCall(vc);
					} catch (VoipCoreException e) {
						// if accepting call failed, hangup here.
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

	};

	/**
	 * Retries endCall, which posts this again every second while rejectHangingup stays true.
	 */
	Runnable delayedHangup = new Runnable() {

		@Override
		public void run() {
			endCall();
		}

	};
	/**
	 * Opened in initDialerActivity and closed in onDestroy after the final update.
	 */
	private CallLogDB mCLDB;
	boolean bGalaxyNexus;
	boolean htcm8;
	/**
	 * Row from the insert in initDialerActivity; updateCallLog writes only when it is 0 or more.
	 */
	private long callLogRowId;
	/**
	 * Set when the call connects; the call-log duration is measured from here.
	 */
	private long startTime;

	private boolean isHeld = false;
	private boolean isMuted = false;
	private boolean BluetoothSco;

	/**
	 * Maps core call states to DQ_ codes for the subclass and handles the screen side effects each
	 * state needs.
	 */
	protected void onStateChanged(VoipCore lc, VoipCall call, VoipCall.State cstate, String message) {
		if (cstate == VoipCall.State.OutgoingInit) {
			// First state an outgoing call will go through
			incomingCall = false;
			onDQCallStateChanged(videoCall ? DQ_CallingOut_Video : DQ_CallingOut_Audio);
			enterCallMode();
		} else if (cstate == VoipCall.State.OutgoingRinging) {
			// remote side is ringing
			onDQCallStateChanged(videoCall ? DQ_CallingOut_Video : DQ_CallingOut_Audio);
		} else if (cstate == VoipCall.State.IncomingReceived) {
			incomingCall = true;
			// When a call is received
			onDQCallStateChanged(videoCall ? DQ_Received_Call_Video : DQ_Received_Call_Audio);
		} else if (cstate == VoipCall.State.Connected) {
			Connected = true;

			onDQCallStateChanged(DQ_Call_Connected);
			enterCallMode();
			// Marks the start of talk time for the call-log duration.
			startTime = new Date().getTime();
			// When the call is connected
		} else if (cstate == VoipCall.State.Error) {
			msgString = message;
			// The three prefixes report an error only before connection; any other message reports
			// the end of the call. An unconnected call is also terminated and the screen closed,
			// while a connected one is left open.
			if (message.startsWith("Not found") || message.startsWith("No response") || message.startsWith("Request Timeout")) {
				if (!Connected)
					onDQCallStateChanged(DQ_Call_Error);
			} else {
				onDQCallStateChanged(DQ_Call_End);
			}

			// terminate call if the call is on-going
			if (!Connected) {
				if (DQCallService.instance() != null) {
					VoipCall myCall = lc.getCurrentCall();
					if (myCall != null)
						lc.terminateCall(myCall);
				}

				exitCallMode();
			}
		} else if (cstate == VoipCall.State.CallEnd) {
			// A message starting with "Call declined" is reported as a rejection; any other end is
			// DQ_Call_End.
			if (message.startsWith("Call declined")) {
				onDQCallStateChanged(DQ_Call_Rejected);
			} else {
				onDQCallStateChanged(DQ_Call_End);
			}

			if (Connected) {
				// No initial delay, 40 ms of vibration, then a 1000 ms pause; the -1 means the
				// pattern plays once. It runs only for calls that connected.
				long[] patern = { 0, 40, 1000 };
				mVibrator.vibrate(patern, -1);
			}

			exitCallMode();
		} else if (cstate == VoipCall.State.StreamsRunning) {
			// media streams are running
			if (call.getCurrentParamsCopy().getVideoEnabled() && Version.isVideoCapable()) {
				onDQCallStateChanged(DQ_Call_VideoReady);
				mHandler.postDelayed(run_spearkout, 2000);
			} else {
				onDQCallStateChanged(DQ_Call_Talking);
				// periodically show debug statistics
				if (mDebugInfo != null) {
					mHandler.removeCallbacks(debugDisplay);
					mHandler.postDelayed(debugDisplay, 1000);
				}
			}

		}
	}

	public void displayStatus(String msg) {
	}

	/**
	 * Callback when call state changing.
	 * 
	 * @param state
	 */
	public void onDQCallStateChanged(int state) {

	}

	/**
	 * Makes the volume keys adjust the voice-call stream while the call is up.
	 */
	public void enterCallMode() {
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	public boolean isIncomingCall() {
		return incomingCall;
	}

	/**
	 * Cancels a deferred hangup, stops sensor updates and ringing, then finishes the activity 1500
	 * ms later; exceptions are swallowed.
	 */
	public void exitCallMode() {
		mHandler.removeCallbacks(delayedHangup);
		try {
			if (mSensorManager != null)
				mSensorManager.unregisterListener(this);

			if (DQCallService.instance() != null)
				DQCallService.instance().callStopRing();

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					DQDialerActivity.this.finish();
				}

			}, 1500);
		} catch (Exception e) {
			// do not trigger an exception
		}

	}

	@Override
	public void onDestroy() {
		theDialer = null;

		// Runs first because it reads Connected and mCLDB, which are cleared and closed further
		// down.
		updateCallLog();

		mHandler.removeCallbacks(startOutgoingCall);
		mHandler.removeCallbacks(debugDisplay);

		try {
			if (mWakeLock != null)
				mWakeLock.release();
			if (mVibrator != null)
				mVibrator.cancel();
		} catch (Exception e) {
		}

		exitCallMode();

		if (DQCallService.instance() != null) {
			// restore the original codec setting
			DQCallService.instance().configureCodec();
			// Returns the codec and proxy settings changed for this call to their defaults.
			DQCallService.instance().restoreProxy();
		}

		if (mCLDB != null) {
			if (mCLDB.isOpen())
				mCLDB.close();
		}

		Connected = false;

		// Hands the volume keys and audio mode back to normal use.
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		if (mAudioManager != null) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.unloadSoundEffects();
			mAudioManager.setSpeakerphoneOn(false);
		}

		System.gc();
		System.gc();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With a current call, back only terminates it and keeps the screen; without one it exits
		// call mode and performs the default back action.
		if (DQCallService.instance() != null) {
			VoipCore lVoipCore = DQCallService.instance().getVoipCore();
			if (lVoipCore != null) {
				VoipCall myCall = lVoipCore.getCurrentCall();
				if (myCall != null) {
					lVoipCore.terminateCall(myCall);
					return;
				}
			}
		}

		exitCallMode();
		super.onBackPressed();
	}

	/**
	 * Does nothing when the service is missing or not authorized, or when the core is already in a
	 * call; an address the core cannot interpret is logged and dropped.
	 */
	public void newOutgoingCall(String to, boolean withvideo) {
		VoipCore lVoipCore = null;
		if (DQCallService.instance() != null) {
			if (DQCallService.instance().isAuthorized() == false) {
				return;
			}
			lVoipCore = DQCallService.instance().getVoipCore();
			if (lVoipCore.isIncall()) {
				Log.d("in call");
				return;
			}
		}

		if (lVoipCore != null && DQCallService.instance() != null) {
			VoipAddress lAddress = null;
			try {
				lAddress = lVoipCore.interpretUrl(to);
			} catch (VoipCoreException e) {
				Log.e("intpr Exception");
				return;
			}
			Log.d("" + to);
			try {
				DQCallCenter.getInstance().inviteAddress(lVoipCore, lAddress, withvideo);
			} catch (VoipCoreException e) {
				Log.e("inviteAddress Exception, withVideo=" + withvideo);
			}
		}
	}

	/**
	 * Posts the answer work to the main handler, so it can be called from any thread.
	 */
	public void answerCall() {
		mHandler.post(answerCall);

	}

	/**
	 * Returns true only when a current call was terminated. While rejectHangingup is set it
	 * schedules a retry in 1 s and returns false; an exception closes the screen instead.
	 */
	public boolean endCall() {
		mHandler.removeCallbacks(delayedHangup);

		if (rejectHangingup) {
			mHandler.postDelayed(delayedHangup, 1000);
		} else {
			LogFile.d("endCall");

			try {
				if (DQCallService.instance() != null) {
					VoipCore lVoipCore = DQCallService.instance().getVoipCore();
					VoipCall myCall = lVoipCore.getCurrentCall();
					if (myCall != null) {
						lVoipCore.terminateCall(myCall);

						return true;
					}
				}
			} catch (Exception e) {
				exitCallMode();
			}
		}

		return false;
	}

	/**
	 * Ignored while Bluetooth SCO is active. When isSTB is set the routing helpers do nothing and
	 * the core speaker is always turned on.
	 */
	public void enableSpeaker(boolean active) {

		if (!BluetoothSco) {
			if (active) {
				routeAudioToSpeaker();
			} else {
				routeAudioToReceiver();
			}

			try {
				if (DQCallService.instance() != null) {
					VoipCore lVoipCore = DQCallService.instance().getVoipCore();
					VoipCall myCall = lVoipCore.getCurrentCall();
					if (myCall != null) {
						if (isSTB)
							lVoipCore.enableSpeaker(true);
						else
							lVoipCore.enableSpeaker(active);
					}
				}
			} catch (Exception e) {
			}
		}

	}

	public boolean isHeld() {
		return isHeld;
	}

	public boolean isMuted() {
		return isMuted;
	}

	/**
	 * Unmuting leaves the mic muted while the call is held; isMuted records the request so onHold
	 * can honor it. For example, after hold then unmute, the mic opens only when hold is released.
	 */
	public void onMuteMicrophone(boolean enable) {
		if (DQCallService.isready()) {
			if (DQCallService.instance() != null) {
				VoipCore lc = DQCallService.instance().getVoipCore();

				if (enable) {
					lc.muteMic(true);
				} else if (!isHeld()) {
					lc.muteMic(false);
				}
				isMuted = enable;
			}
		}
	}

	/**
	 * Hold mutes both the mic and the speaker; release unmutes the speaker and reopens the mic
	 * only if the user has not muted it.
	 */
	public void onHold(boolean enable) {
		if (DQCallService.isready()) {
			VoipCore lc = DQCallService.instance().getVoipCore();
			if (enable) {
				lc.muteMic(true);
				lc.setMuteSpeaker(1);
			} else {
				if (!isMuted()) {
					lc.muteMic(false);
				}
				lc.setMuteSpeaker(0);
			}
			isHeld = enable;
		}
	}

	/**
	 * For the flagged models the mode is switched to in-call and back to normal before turning the
	 * speakerphone on; the core speaker is switched only while the core is in a call.
	 */
	public void routeAudioToSpeaker() {
		if (!isSTB) {
			if (htcm8) {
				mAudioManager.setSpeakerphoneOn(true);
			} else if (bGalaxyNexus) {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(true);
			} else {
				mAudioManager.setSpeakerphoneOn(true);
			}

			if (DQCallService.instance() != null) {
				VoipCore lc = DQCallService.instance().getVoipCore();
				if (lc != null && lc.isIncall())
					lc.enableSpeaker(true);
			}
		}

	}

	/**
	 * Mirror of routeAudioToSpeaker that turns the speakerphone and the core speaker off.
	 */
	public void routeAudioToReceiver() {
		if (!isSTB) {
			if (htcm8) {
				mAudioManager.setSpeakerphoneOn(false);
			} else if (bGalaxyNexus) {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(false);
			} else {
				mAudioManager.setSpeakerphoneOn(false);
			}

			if (DQCallService.instance() != null) {
				VoipCore lc = DQCallService.instance().getVoipCore();
				if (lc != null && lc.isIncall())
					lc.enableSpeaker(false);
			}
		}

	}

	KeyguardManager mKeyguardManager;
	KeyguardManager.KeyguardLock mKeyguardLock;

	/**
	 * True while the keyguard is in its normal state, and false after this screen has disabled it.
	 */
	boolean enabled;

	/**
	 * Disable keyguard. "DQDialer" is the tag of the disable/enable keyguard.
	 */
	void disableKeyguard() {
		// Skipped whenever Util.IsKindle() is true; the keyguard lock is created on first use and
		// disabled only once until it is re-enabled.
		if (!Util.IsKindle()) {
			if (mKeyguardManager == null) {
				mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				mKeyguardLock = mKeyguardManager.newKeyguardLock("DQDialer");
				enabled = true;
			}

			if (enabled) {
				mKeyguardLock.disableKeyguard();
				enabled = false;
			}
		}
	}

	void reenableKeyguard() {
		// Re-enables only after a matching disable, so a lone call does nothing.
		if (!Util.IsKindle() && !enabled) {
			mKeyguardLock.reenableKeyguard();
			enabled = true;
		}
	}

	protected void hideScreen(boolean shouldhide) {
		if (mMainFrame != null)
			if (shouldhide) {
				mMainFrame.setVisibility(View.INVISIBLE);
			} else {
				mMainFrame.setVisibility(View.VISIBLE);
			}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Video calls ignore the sensor so the screen stays visible.
		if (videoCall)
			return;

		// remember the largest distance reported, it is treated as "far"
		if ((event.values[0] > 0) && (maxRange < event.values[0])) {
			maxRange = event.values[0];
		}

		// A reading below the largest one seen counts as near and hides the layout. For example,
		// readings of 0 and 5 raise maxRange to 5, then 0 hides the layout and 5 shows it.
		if (event.values[0] < maxRange) {
			hideScreen(true);
		} else {
			hideScreen(false);
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Needs at least twelve ids; Character.forDigit(i, 10) gives '0' to '9' for indexes 0-9. Local
	 * tones play at 15 below the maximum volume.
	 */
	void InitDtmfKeyTone(int[] keyarray) {
		// -1: default stream type
		tg = new ToneGenerator(-1, ToneGenerator.MAX_VOLUME - 15);

		for (int i = 0; i < 10; i++) {
			View key = findViewById(keyarray[i]);
			setDigitListener(key, Character.forDigit(i, 10));
		}

		View key = findViewById(keyarray[10]);
		setDigitListener(key, '*');
		key = findViewById(keyarray[11]);
		setDigitListener(key, '#');
	}

	private ToneGenerator tg = null;

	/**
	 * Each key gets its own listener: a press while connected sends the DTMF through the core if
	 * it is in a call and plays a 150 ms local tone, and release stops the core DTMF. The flag
	 * stops a repeated DOWN from restarting the tone before UP, and returning false leaves the
	 * touch for the view's other handling.
	 */
	private void setDigitListener(View view, char dtmf) {
		class DialKeyListener implements View.OnTouchListener {
			final char mKeyCode;
			boolean mIsDtmfStarted = false;

			DialKeyListener(char aKeyCode) {
				mKeyCode = aKeyCode;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (Connected && !mIsDtmfStarted) {
						if (DQCallService.instance() != null) {
							VoipCore lVoipCore = DQCallService.instance().getVoipCore();
							if (lVoipCore != null) {

								mIsDtmfStarted = true;
								if (lVoipCore.isIncall()) {
									lVoipCore.sendDtmf(mKeyCode);
								}

								// '*' plays TONE_DTMF_S and '#' TONE_DTMF_P. Digits map onto the
								// consecutive TONE_DTMF_0 constants, so '7' plays TONE_DTMF_0 + 7.
								if (mKeyCode == '*')
									tg.startTone(ToneGenerator.TONE_DTMF_S, 150);
								else if (mKeyCode == '#')
									tg.startTone(ToneGenerator.TONE_DTMF_P, 150);
								else
									tg.startTone(ToneGenerator.TONE_DTMF_0 + (mKeyCode - '0'), 150);
							}
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					stopDtmf();
				}
				return false;
			}

			private void stopDtmf() {
				if (DQCallService.instance() != null) {
					VoipCore lVoipCore = DQCallService.instance().getVoipCore();
					if (lVoipCore != null)
						lVoipCore.stopDtmf();
				}
				mIsDtmfStarted = false;
			}
		}

		DialKeyListener lListener = new DialKeyListener(dtmf);
		view.setOnTouchListener(lListener);
	}

	/**
	 * Counters from the previous refresh, so the second figure is the change since then; 500 sent
	 * after 420 shows "500/80".
	 */
	int lastPktsRecv = 0;
	int lastPktsSent = 0;

	/**
	 * Refreshes the debug text every second while the core is in a call, and stops rescheduling
	 * once it is not; exceptions only skip that refresh.
	 */
	Runnable debugDisplay = new Runnable() {

		@Override
		public void run() {
			VoipCore lc = DQCallService.getLc();
			if (lc != null) {
				if (lc.isIncall()) {
					try {
						int[] strs = lc.getPorts();
						String info = "p2p-recv:" + strs[1] + " relay-recv:" + strs[2] + "\n" + "p2p-sent:" + strs[3] + " relay-sent:" + strs[4] + "\n" + "codec:" + strs[0] + "\n" + "pkts sent:" + strs[10] + "/" + (strs[10] - lastPktsSent) + "\n(mic:" + strs[16] + " ec:" + strs[17] + " enc:" + strs[15] + ")\n"
								+ "pkts recv:" + strs[11] + "/" + (strs[11] - lastPktsRecv) + " (p2p:" + strs[12] + ")\n" + "pcktinQ:" + strs[14] + "\n" + "cycles:" + strs[19] + "\n";
						mDebugInfo.setText(info);

						lastPktsSent = strs[10];
						lastPktsRecv = strs[11];

					} catch (Exception e) {
					}
					mHandler.postDelayed(debugDisplay, 1000);
				}
			}

		}

	};

	/**
	 * Completes the row inserted at init: direction 1 incoming or 2 outgoing, success 1 only if
	 * connected, and duration in whole seconds (95,400 ms gives 95).
	 */
	private void updateCallLog() {
		try {
			Log.d("updateCallLog....");
			int direction;
			int success;
			int dur = 0;
			// direction: 1 = incoming, 2 = outgoing
			if (incomingCall)
				direction = 1;
			else
				direction = 2;

			if (Connected) {
				success = 1;
			} else
				success = 0;

			if (success != 0) {
				dur = (int) ((new Date().getTime() - startTime) / 1000);
			}

			if (callLogRowId >= 0 && mCLDB != null) {
				if (mCLDB.isOpen())
					mCLDB.update(callLogRowId, success, direction, dur, videoCall ? 1 : 0, 0.0F);
			}

			// special handling for an unanswered incoming call
			if (direction == 1 && !Connected) {
				Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
				it.putExtra("Command", 78);
				it.putExtra("address", mUsername);
				sendBroadcast(it);
			}
			// special handling for an unreachable callee or timeout
			if (direction == 2 && !Connected) {
				if (msgString.startsWith("Not found") || msgString.startsWith("No response") || msgString.startsWith("Request Timeout")) {
					Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
					it.putExtra("Command", 80);
					String callee = mBundle.getString("CallTo");
					it.putExtra("address", callee);
					sendBroadcast(it);
				}
				msgString = "";
			}
		} catch (Exception e) {
			// catch the misc exception.
		}
	}
}
