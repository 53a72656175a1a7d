/*
 * Runs the in-call screen for a voice call on top of DQDialerActivity. onCreate builds the views
 * and continues only when a DQCallService instance exists and GlobalContext reports a connection;
 * it then opens the user database and passes the keypad button ids to initDialerActivity.
 * Call-state codes and caller details arrive through onDQCallStateChanged and
 * onDQCallingInformation. These store text in fields and post display_msg or display_infog to
 * mHandler, so the views change on that Handler's thread. State 21 opens MyVideoCallActivity after
 * a short delay. The keypad buttons share onClick, which inserts each button's tag at the cursor
 * of the number field.
 */
package com.syrarel.wi.ui.phone.calling;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.chat.AsyncImageLoader;
import com.dorranix.chat.AsyncImageLoader.ImageBitmapCallback;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.chat.ImageUtil;
import com.dorranix.chat.MyTelephony;
import com.dorranix.sdk.voip.DQCallService;
import com.dorranix.sdk.voip.DQDialerActivity;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;

public class MyDialerActivity extends DQDialerActivity implements
		SensorEventListener, OnClickListener {
	private String type;
	public static boolean rejectHangingup = false;
	private ImageView imgNovoice, imgMaxVoice, imgKeyboard;
	private Button btnEndCall, btnAnswer;
	private EditText editTextPressNum;
	private TextView mStatus, txtphoneName, txtPhoneNum;
	private FrameLayout keypanel, callopLayout;
	/**
	 * Created with the activity, so the Runnables posted here update views on the thread that
	 * built the activity, whatever thread calls the state and caller callbacks.
	 */
	private Handler mHandler = new Handler();
	private AudioManager audioManager;
	/**
	 * Voice-call volume saved when the speaker is switched on and restored when it is switched
	 * off; it stays 0 until the first speaker-on tap.
	 */
	private int currVolume;
	private ImageView imgHead;
	/**
	 * Name, raw number and user index are filled by onDQCallingInformation and read by
	 * display_infog; an index of 0 or less means no photo is loaded.
	 */
	private String mInformationToDisplay = "";
	private String mInformationNumber = "";
	private int mInformationID = 0;
	private DQUserDB mUserDB;
	private AsyncImageLoader asyncImageLoader;// 加载图片线程
	/**
	 * Set by displayCallingStatusMessage and read by display_msg when it runs, so a newer message
	 * replaces an older one whose post has not run yet.
	 */
	private String mMessageToDisplay = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialer);
		// A null "type" extra makes initView show both the end and answer buttons.
		type = getIntent().getStringExtra("type");

		audioManager = (AudioManager) GlobalContext.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);

		if (DQCallService.instance() != null) {
			DQCallService.instance().SetParameters(3);
		}

		// initView can end by calling onDQCallStateChanged(15): the call is then cancelled and the
		// screen closes.
		if (!initView()) {
			exitCallMode();
			return;
		}
		// Opened only after initView succeeds, so mUserDB is still null when onCreate returned
		// early.
		mUserDB = new DQUserDB(this);
		mUserDB.open();

		initDialerActivity(this, getIntent().getExtras(), R.id.talking_frame,
				new int[] { R.id.dialNum0, R.id.dialNum1, R.id.dialNum2,
						R.id.dialNum3, R.id.dialNum4, R.id.dialNum5,
						R.id.dialNum6, R.id.dialNum7, R.id.dialNum8,
						R.id.dialNum9, R.id.dialx, R.id.dialj, });
	}

	/**
	 * Looks up the views and attaches their listeners first, then returns true only if
	 * DQCallService has an instance and GlobalContext reports a connection. Otherwise it sets
	 * result code 9999 and reports state 15, so the status shows the try-again text, and returns
	 * false.
	 */
	private boolean initView() {
		editTextPressNum = (EditText) findViewById(R.id.phone);
		imgNovoice = (ImageView) findViewById(R.id.imgnovice);
		imgKeyboard = (ImageView) findViewById(R.id.imgkeyboard);
		imgMaxVoice = (ImageView) findViewById(R.id.imgmaxvoice);
		imgHead = (ImageView) findViewById(R.id.img_head);
		btnEndCall = (Button) findViewById(R.id.btncall);
		btnAnswer = (Button) findViewById(R.id.btnanswer);
		keypanel = (FrameLayout) findViewById(R.id.keypad_panel);
		callopLayout = (FrameLayout) findViewById(R.id.call_op_layout);
		if (type == null) {
			btnEndCall.setVisibility(View.VISIBLE);
			btnAnswer.setVisibility(View.VISIBLE);
		}
		// This check runs after the type check, so a "CallTo" extra hides the answer button even
		// when type is null.
		if (getIntent().getStringExtra("CallTo") != null) {
			btnEndCall.setVisibility(View.VISIBLE);
			btnAnswer.setVisibility(View.GONE);
		}

		mStatus = (TextView) findViewById(R.id.txtstatus);
		txtphoneName = (TextView) findViewById(R.id.txtphoneName);
		txtPhoneNum = (TextView) findViewById(R.id.txtphoneNum);
		imgNovoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One tap mutes the call's microphone, the next unmutes it.
				onMuteMicrophone(!isMuted());
				if (isMuted()) {
					imgNovoice
							.setImageResource(R.drawable.call_icon_no_voice_ing);
				} else {
					imgNovoice
							.setImageResource(R.drawable.call_novoice_selector);
				}
			}
		});
		imgMaxVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					audioManager = (AudioManager) GlobalContext.getInstance()
							.getSystemService(Context.AUDIO_SERVICE);

					audioManager.setMode(AudioManager.MODE_IN_CALL);
					if (!audioManager.isSpeakerphoneOn()) {
						// The volume is kept when the speaker goes on, and restored when it goes off.
						currVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
						audioManager.setSpeakerphoneOn(true);
						// Example: at voice-call volume 3 of a maximum of 5, switching the speaker
						// on saves 3 and sets 5; switching it off sets 3 back.
						audioManager.setStreamVolume(
								AudioManager.STREAM_VOICE_CALL, audioManager
										.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
								0);
						imgMaxVoice
								.setImageResource(R.drawable.call_icon_max_voice_ing);
					} else {
						audioManager.setSpeakerphoneOn(false);

						audioManager.setStreamVolume(
								AudioManager.STREAM_VOICE_CALL, currVolume, 0);
						imgMaxVoice
								.setImageResource(R.drawable.calling_speacker_selector);
					}

				} catch (Exception e) {
					// An AudioManager failure is only printed, and the icon keeps the image it had
					// before the tap.
					e.printStackTrace();
				}
			}
		});
		imgKeyboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keypad and the call controls are shown one at a time: whichever is visible
				// fades out while the other fades in.
				if (callopLayout.getVisibility() != View.GONE) {// 拨号盘
					callopLayout.setVisibility(View.GONE);
					callopLayout.setAnimation(AnimationUtils.loadAnimation(
							MyDialerActivity.this, R.anim.alpha_out));
					keypanel.setVisibility(View.VISIBLE);
					keypanel.setAnimation(AnimationUtils.loadAnimation(
							MyDialerActivity.this, R.anim.alpha_in));
				} else {// 操作视图
					keypanel.setVisibility(View.GONE);
					keypanel.setAnimation(AnimationUtils.loadAnimation(
							MyDialerActivity.this, R.anim.alpha_out));
					callopLayout.setVisibility(View.VISIBLE);
					callopLayout.setAnimation(AnimationUtils.loadAnimation(
							MyDialerActivity.this, R.anim.alpha_in));
				}
			}
		});
		btnEndCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The status is set, the listener removed and the screen closed only when endCall
				// reports success. Removing the listener makes a second tap do nothing; on failure
				// the button stays active.
				if (endCall()) {
					mStatus.setText(R.string.call_end);
					btnEndCall.setOnClickListener(null);
					MyDialerActivity.this.finish();
				}
			}
		});
		btnAnswer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// This makes the same button swap as enterCallMode.
				answerCall();
				btnAnswer.setVisibility(View.GONE);
				btnEndCall.setVisibility(View.VISIBLE);

			}
		});
		findViewById(R.id.dialNum0).setOnClickListener(this);
		findViewById(R.id.dialNum1).setOnClickListener(this);
		findViewById(R.id.dialNum2).setOnClickListener(this);
		findViewById(R.id.dialNum3).setOnClickListener(this);
		findViewById(R.id.dialNum4).setOnClickListener(this);
		findViewById(R.id.dialNum5).setOnClickListener(this);
		findViewById(R.id.dialNum6).setOnClickListener(this);
		findViewById(R.id.dialNum7).setOnClickListener(this);
		findViewById(R.id.dialNum8).setOnClickListener(this);
		findViewById(R.id.dialNum9).setOnClickListener(this);
		findViewById(R.id.dialj).setOnClickListener(this);
		findViewById(R.id.dialx).setOnClickListener(this);
		// Returning true keeps the ordinary click from also firing, so a long press on 0 inserts
		// only "+" and not the button's tag.
		findViewById(R.id.dialNum0).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						input("+");
						return true;
					}
				});

		// The soft keyboard is hidden on each tap of the number field.
		findViewById(R.id.phone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		if (DQCallService.instance() != null) {
			if (GlobalContext.getInstance().isConnected()){
				return true;// 连接正常，继续
			}			
		}
		setResult(9999);// 表示dialerActivity推出时通用的状态
		onDQCallStateChanged(15);// cancel this call as something wrong
		return false;
	}

	@Override
	public void enterCallMode() {
		super.enterCallMode();
		btnEndCall.setVisibility(View.VISIBLE);
		btnAnswer.setVisibility(View.GONE);
		DQCallService.setAudioAmplitude(120, 160);
	}

	@Override
	public void onDQCallingInformation(String information) {
		mInformationNumber = information;
		if (information.startsWith("+")) {
			mInformationID = mUserDB.getIdxByAddress(information);
			mInformationToDisplay = mUserDB.getNicknameByAddress(information);
		} else if (information.startsWith("09")) {
			// The array is filled by smartAddingPrefix and is not read afterwards.
			boolean[] isMobileNumber = new boolean[1];//fake entry
			// Only numbers starting with "09" get a prefix added before lookup. The lookups then
			// use the prefixed form, while the number shown stays the raw one kept in
			// mInformationNumber.
			String trueNumber = MyTelephony.smartAddingPrefix(this, information, isMobileNumber);
			mInformationID = mUserDB.getIdxByAddress(trueNumber);
			mInformationToDisplay = mUserDB.getNicknameByAddress(trueNumber);
		} else {
			mInformationID = mUserDB.getIdxByAddress(information);
			mInformationToDisplay = mUserDB.getNicknameByAddress(information);
		}
		// The database lookups run on the calling thread; only the view update is posted.
		mHandler.post(display_infog);
	}

	/**
	 * The string is resolved at once and shown later, when mHandler runs display_msg.
	 */
	public void displayCallingStatusMessage(int resId) {
		mMessageToDisplay = getString(resId);
		mHandler.post(display_msg);
	}

	@Override
	public void onDQCallStateChanged(int state) {
		// Each listed code shows one status string; any code not listed is ignored.
		switch (state) {
		case 1:
			displayCallingStatusMessage(R.string.call_making_call);
			break;
		case 3:
			displayCallingStatusMessage(R.string.call_making_video_call);
			break;
		case 5:
			displayCallingStatusMessage(R.string.call_end);
			break;
		case 9:
			displayCallingStatusMessage(R.string.call_incoming_call);
			break;
		case 11:
			displayCallingStatusMessage(R.string.call_incoming_video_call);
			break;
		case 13:
			displayCallingStatusMessage(R.string.call_connected);
			// When the call connects, the audio mode becomes MODE_IN_COMMUNICATION and the speaker
			// is switched off.
			audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
			// 关闭扬声器
			audioManager.setSpeakerphoneOn(false);
			break;
		case 15:
			displayCallingStatusMessage(R.string.call_try_again);
			break;
		case 17:
			displayCallingStatusMessage(R.string.call_declined);
			break;
		case 19:
			displayCallingStatusMessage(R.string.call_start);
			break;
		case 21:
			// open the video screen unless it is already showing
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// Nothing happens if MyVideoCallActivity.launched is already true. Before a
					// launch, the shared angle is reset so the camera switch treats it as 0.
					if (!MyVideoCallActivity.launched) {
						mHandler.postDelayed(enable_speaker_out, 2000);
						MyVideoCallActivity.mAlwaysChangingPhoneAngle = -1;
						Intent lIntent = new Intent();
						lIntent.setClass(MyDialerActivity.this,
								MyVideoCallActivity.class);
						startActivityForResult(lIntent, 100);
					}
				}
			}, 500);
			break;
		default:
			break;
		}
	}

	Runnable display_msg = new Runnable() {
		public void run() {
			// The empty catch keeps a failing setText from escaping the Handler.
			try {
				mStatus.setText(mMessageToDisplay);
			} catch (Exception e) {
			}
		}
	};

	Runnable display_infog = new Runnable() {
		public void run() {
			try {
				txtphoneName.setText(mInformationToDisplay);
				txtPhoneNum.setText(mInformationNumber);
				// A new loader is made on each run. A bitmap returned at once is set directly, and
				// the callback sets the bitmap again when loading finishes later. A null bitmap on
				// either path leaves the current head image.
				asyncImageLoader = new AsyncImageLoader(MyDialerActivity.this);
				if (mInformationID > 0) {
					String imagePath = ImageUtil.getUserPhoto(mInformationID);
					Bitmap bitmap = asyncImageLoader.loadBitmap(imagePath,
							new ImageBitmapCallback() {

								@Override
								public void imageBitmapLoaded(Bitmap bitmap,
										String srcUrl) {
									if (imgHead != null) {
										if (bitmap != null)
											imgHead.setImageBitmap(bitmap);
									}
								}
							});
					if (bitmap != null) {
						imgHead.setImageBitmap(bitmap);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	Runnable enable_speaker_out = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Inserts text at the cursor, keeps everything after it, and places the cursor one position
	 * after the insertion point. Example: "123" with the cursor at 1 and text "9" becomes "1923"
	 * with the cursor at 2.
	 */
	private void input(String text) {
		int start = editTextPressNum.getSelectionStart();
		String current = editTextPressNum.getText().toString();
		editTextPressNum.setText(current.substring(0, start) + text
				+ current.substring(editTextPressNum.getSelectionStart(), current.length()));
		editTextPressNum.setSelection(start + 1, start + 1);
	}

	@Override
	public void onClick(View v) {
		// Every keypad case inserts the view's tag, so each button needs a tag in the layout; a
		// missing tag throws a NullPointerException on toString.
		switch (v.getId()) {
		case R.id.dialNum1:
			input(v.getTag().toString());
			break;
		case R.id.dialNum2:
			input(v.getTag().toString());
			break;
		case R.id.dialNum3:
			input(v.getTag().toString());
			break;
		case R.id.dialNum4:
			input(v.getTag().toString());
			break;
		case R.id.dialNum5:
			input(v.getTag().toString());
			break;
		case R.id.dialNum6:
			input(v.getTag().toString());
			break;
		case R.id.dialNum7:
			input(v.getTag().toString());
			break;
		case R.id.dialNum8:
			input(v.getTag().toString());
			break;
		case R.id.dialNum9:
			input(v.getTag().toString());
			break;
		case R.id.dialx:
			input(v.getTag().toString());
			break;
		case R.id.dialNum0:
			input(v.getTag().toString());
			break;
		case R.id.dialj:
			input(v.getTag().toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		DQCallService.outputLog();
		// The null check covers the early return in onCreate when initView fails.
		if (null != mUserDB)
			mUserDB.close();
		super.onDestroy();
	}
	
}
