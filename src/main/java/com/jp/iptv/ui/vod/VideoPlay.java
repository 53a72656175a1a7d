/*
 * Plays one episode of a video-on-demand title in an embedded playback fragment, with overlay
 * controls, gestures, a quality picker and handing playback to a DLNA renderer. onCreate reads the
 * episode list, the episode index and a resume time from the intent, then adds a hidden
 * episode-list fragment and the playback fragment. getLatesVideoTime, once given the duration in
 * seconds, seeks or asks about resuming and starts a one-second progress loop. Timed work runs
 * through myHandler: the spinner, a debounced seek, a DLNA position poll, and a network check that
 * flashes warnings and saves the position. The episode, index, URL, DLNA mode and fragment
 * references are public static fields, so they outlive this activity instance and other classes
 * can read them. Each DLNA command runs on a new thread and posts its UI changes back with
 * runOnUiThread.
 */
package com.jp.iptv.ui.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dlna.dmc.engine.DLNAContainer;
import com.dlna.dmc.engine.MultiPointController;
import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Episode;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.db.DB;
import com.jp.iptv.sender.TVDonkey;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;

import java.util.ArrayList;

import org.cybergarage.upnp.Device;

public class VideoPlay extends Activity implements View.OnTouchListener,
	GestureDetector.OnGestureListener

	, View.OnClickListener {
	/**
	 * Set in onCreate so that w is the shorter screen side and h the longer one, whatever the
	 * orientation. onFling compares against w / 2 to choose between brightness and volume; on a
	 * 1080x1920 screen that split is at x = 540.
	 */
	private static int VideoPlayer_w, VideoPlayer_h;

	private static final String LOGTAG = VideoPlay.class.getSimpleName();

	private AudioManager am = null;
	/**
	 * When true, the title shows the episode's eno followed by a dot before the episode title.
	 */
	public static boolean showEno = true;
	/**
	 * Position in mEpisodeData of the episode now playing. The title, the saved history, quality
	 * switching and DLNA playback all read the episode through it.
	 */
	private static int index;
	public static JVideo mJVideo;
	public static ArrayList<Episode> mEpisodeData;

	private View btn_layout = null;
	private Button btnMenu , btnInteractiveRed , btnInteractiveYellow;
	private TextView txtInteractiveRed;

	private View myVideoLayout = null;

	private View myControllerLayout = null;

	private View myActionBarLayout = null;
	private View myVideoCtrl = null;
	private TextView myTitleText = null;

	private SeekBar myVoiceSeekBar = null;
	private Button btnMediaState, btnAir, btnQuility;
	public static FrameLayout tabFrame_land;

	/**
	 * Static, so a reference can outlive the activity; onCreate sets it again on every start, from
	 * the saved state or as a new fragment.
	 */
	public static Fragment myEpisodeLisrFragment = null;

	public static VideoPlaybackFragment myVideoPlaybackFragment = null;


	/**
	 * 定时动作,进度条动作
	 */
	public Handler myHandler = new Handler(new Handler.Callback() {
		// Returning false lets the Handler also run its own handleMessage, which is the default
		// empty one here.
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

				// Sent once local playback has its duration or a DLNA play succeeds. The title is
				// rebuilt here because setIndex may have changed the episode.
				case PROGRESS_STOP:

					// 关闭progressbar
					if (myProgressBar != null && myProgressBar.isShown() == true)
						myProgressBar.setVisibility(ProgressBar.GONE);

					setTitleText();

					break;

				// bringToFront runs even if the bar was already showing, so it stays above views
				// that were raised later.
				case PROGRESS_START:

					// 打开progressbar
					if (myProgressBar != null && myProgressBar.isShown() == false) {
						myProgressBar.setVisibility(ProgressBar.VISIBLE);
						myProgressBar.bringToFront();
					}
					myProgressBar.bringToFront();

					break;

				case 7001:
					GlobalApplication.getInstance().startThread();
					break;

				// Sent two seconds after a renderer is chosen, when the volume bar's range is
				// switched to the renderer's volume.
				case FDLNA_GET_VOICE:
					getMaxDeviceVolumn();
					break;

				// Removing pending ticks before polling and queuing one new tick keeps a single
				// chain at one poll per second. stopAutoIncreasing anywhere breaks the chain until
				// startAutoIncreasing is called again.
				case AUTO_INCREASING:
					stopAutoIncreasing();
					getPositionInfo();
					startAutoIncreasing();
					break;

				// Besides flashing a warning, this records the current episode and position in
				// settings and in the database whenever a playback fragment exists.
				case GlobalApplication.NETWORK_CHECK:

					System.out.println("Total elapsed http request/response time in milliseconds: "
						+ NetUtil.elapsedTime);

					// slow connection: red above 800 ms, yellow above 500 ms
					if (NetUtil.elapsedTime > 500 && NetUtil.elapsedTime > 500) {
						// With 650 ms only the yellow warning flashes; with 900 ms the red one
						// does.
						if (NetUtil.elapsedTime > 800) {
							showInteractiveRed();
						} else {
							showInteractiveYellow();
						}
					}

					// Each key is written with its own edit and commit. The saved episode is
					// identified by its no, not by its list index.
					if (myVideoPlaybackFragment != null) {
						GlobalApplication.getInstance().getSettings().edit()
							.putInt("last_vod_vid", mJVideo.vid).commit();

						GlobalApplication.getInstance().getSettings().edit()
							.putInt("last_vod_Episode", mEpisodeData.get(index).no).commit();

						GlobalApplication.getInstance().getSettings().edit().putString("last_vod_name", vod_name)
							.commit();

						// Positions are stored in whole seconds; 95,400 ms becomes 95.
						int timeNow = myVideoPlaybackFragment.videoView.getCurrentPosition() / 1000;
						GlobalApplication.getInstance().getSettings().edit().putInt("last_vod_time", timeNow).commit();

						int timeTotal = myVideoPlaybackFragment.videoView.getDuration() / 1000;
						GlobalApplication.getInstance().getSettings().edit().putInt("last_vod_total", timeTotal)
							.commit();

						System.out.println("Total timeNow: " + timeNow);

						// The history row is keyed by title vid and episode no. onCreate reads the
						// same pair back through getlastVodTime when no time is passed in.
						DB db = new DB(GlobalApplication.getInstance()
							.getApplicationContext());
						db.insertVod(db.getWritableDatabase(), mJVideo.vid,
							mEpisodeData.get(index).no, timeNow);
						db.close();
					}
					break;

				default:
					break;

			}
			return false;
		}
	});

	/**
	 * True while a debounced seek is queued. A further tap or fling only adds to seekTime and does
	 * not queue a second runnable.
	 */
	public static boolean isSeek = false;

	/**
	 * Debounces seeks: each tap or fling stamps seekActionTime, and the seek runs only after 500
	 * ms with no new action. If the last action came 200 ms ago, it re-posts itself for the
	 * remaining 300 ms.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {

			long timeDifference = System.currentTimeMillis() - seekActionTime;
			if (timeDifference >= 500) {
				seek();
				seekActionTime = 0;
			} else {
				myHandler.postDelayed(this, (500 - timeDifference));
			}
		}
	};

	/**
	 * Window brightness as a fraction, moved in steps of 0.1 by flings and clamped by
	 * setBrightness.
	 */
	float screen = (float) 0.4;

	private PopupWindow mPopupMenu = null;
	private boolean fdlnacheck = false;
	private QuilityAdapter mQuilityAdapter;

	/**
	 * The intent carries showEno, the episode index under "tag", the title, the episode list and
	 * an optional resume time in seconds under "time".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(GlobalApplication.getResourcesLayout("vod_play"));

		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
		} else {

			showEno = getIntent().getExtras().getBoolean("showEno");
			index = getIntent().getExtras().getInt("tag");
			mJVideo = (JVideo) getIntent().getParcelableExtra("mJVideo");
			mEpisodeData = (ArrayList<Episode>) getIntent().getSerializableExtra("mEpisodeData");
			// The starting URL comes from the selected episode's getQuilityUrl. The quality picker
			// changes GlobalApplication.m3u8QuilityChoose and then reads this URL again.
			url = mEpisodeData.get(index).getQuilityUrl();



			// For title "Drama", episode title "Pilot", eno 1 and showEno true this gives "Drama :
			// 1.Pilot". If the episode title equals the title and showEno is false, it is just the
			// title.
			vod_name = (mJVideo.title.equals(mEpisodeData.get(index).title) ? ""
				: mJVideo.title + " : ")
				+ (showEno ? mEpisodeData.get(index).eno + "." : "")
				+ mEpisodeData.get(index).title;


			// Resume point in seconds; zero means none, and the database is then asked.
			last_look_time = getIntent().getExtras().getInt("time", 0);

			// no time passed in: take the last watched time from the database
			if (last_look_time == 0) {
				DB db = new DB(GlobalApplication.getInstance().getApplicationContext());
				last_look_time = db.getlastVodTime(db.getReadableDatabase(), mJVideo.vid,
					mEpisodeData.get(index).no);
				db.close();
			}

		}

		// After a re-creation the episode list is taken back from the saved state under its class
		// name, and the playback fragment from VideoPlaybackFragment.instance().
		if (savedInstanceState != null) {
			myEpisodeLisrFragment = getFragmentManager().getFragment(savedInstanceState,
				EpisodeListFragment.class.getName());

			myVideoPlaybackFragment = VideoPlaybackFragment.instance();
		} else {
			myEpisodeLisrFragment = myVideoPlaybackFragment = null; // a fresh start: those of an earlier player are not in this one
		}

		/* 获取屏幕尺寸 */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Swapping keeps the shorter side in VideoPlayer_w, so the fling split is the same
		// whichever way the device is held.
		if (dm.widthPixels > dm.heightPixels) {
			VideoPlayer_w = dm.heightPixels;
			VideoPlayer_h = dm.widthPixels;
		} else {
			VideoPlayer_w = dm.widthPixels;
			VideoPlayer_h = dm.heightPixels;
		}

		try {
			int curBrightnessValue = android.provider.Settings.System.getInt(
				getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
			// The system brightness is divided by 100, so 40 becomes 0.4; setBrightness clamps the
			// value when it is next applied.
			screen = (float) curBrightnessValue / 100;

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// findView must run first, because every later step uses the views it looks up.
		// initEpisodeList and initideoPlaybackFragment then add the two fragments.
		findView();
		initView();
		initEpisodeList();
		initideoPlaybackFragment();

		// The spinner stays until PROGRESS_STOP arrives from updateVideoTime or from a successful
		// DLNA play.
		myHandler.sendEmptyMessage(PROGRESS_START);
	}

	/**
	 * Seek offset in milliseconds gathered from taps and flings at 15,000 per step. seek reads it
	 * and resets it to 0.
	 */
	public static int seekTime = 0;
	public static long seekActionTime = 0;

	/**
	 * Stream address handed to the playback fragment; the quality picker replaces it.
	 */
	public static String url;


	/**
	 * Position in seconds captured before a quality switch; getLatesVideoTime uses it once and
	 * then clears it.
	 */
	int quility_look_time = 0;

	/**
	 * Cleared by updateVideoTime, so the resume dialog is offered at most once per value.
	 */
	int last_look_time = 0;

	public static final int PROGRESS_STOP = 2;

	public static final int PROGRESS_START = 3;

	public static String vod_name;


	/**
	 * While true, the play button, the seek bar, volume changes and seeks drive the renderer
	 * instead of the local player.
	 */
	public static boolean isDlnaMode = false;

	/**
	 * menuController only toggles the episode list while this is true.
	 */
	public static boolean isScreenLand = true;

	/**
	 * Returns the episode's no field, not its index in the list.
	 */
	public int getNowVno() {

		return mEpisodeData.get(index).no;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Shows the spinner; the title follows the new index when PROGRESS_STOP is next handled.
	 */
	public void setIndex(int i) {
		index = i;
		myHandler.sendEmptyMessage(PROGRESS_START);
	}

	/**
	 * Only the episode list is stored here; the playback fragment is found again through
	 * VideoPlaybackFragment.instance().
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getFragmentManager().putFragment(outState, EpisodeListFragment.class.getName(),
			myEpisodeLisrFragment);
	}

	// 取得最初值
	private void findView() {

		// Every id is looked up by name through GlobalApplication, so a renamed layout id shows up
		// as a missing view at run time rather than at build time.
		myVideoLayout = findViewById(
			GlobalApplication.getResourcesId("container"));

		/** content bar layout **/
		myActionBarLayout = findViewById(
			GlobalApplication.getResourcesId("myActionBarLayout"));
		myTitleText = (TextView) myActionBarLayout
			.findViewById(GlobalApplication.getResourcesId("title_text"));

		btn_layout = myActionBarLayout
			.findViewById(GlobalApplication.getResourcesId("btn_menu_layout"));

		btnMenu = (Button) btn_layout
			.findViewById(GlobalApplication.getResourcesId("btn_menu"));

		// The menu button layout slides in with the h_right_left animation when the screen is
		// first laid out.
		Animation header_in = AnimationUtils.loadAnimation(this,
			GlobalApplication.getResourcesAnim("h_right_left"));
		btn_layout.setAnimation(header_in);
		/** content bar layout **/

		/** Controller bar layout **/
		myControllerLayout = findViewById(
			GlobalApplication.getResourcesId("myControllerLayout"));

		myVoiceSeekBar = (SeekBar) myControllerLayout
			.findViewById(GlobalApplication.getResourcesId("VoiceSeekBar"));

		btnMediaState = (Button) myControllerLayout
			.findViewById(GlobalApplication.getResourcesId("btn_play_state"));

		btnAir = (Button) myControllerLayout
			.findViewById(GlobalApplication.getResourcesId("btn_dlna"));

		btnQuility = (Button) myControllerLayout
			.findViewById(GlobalApplication.getResourcesId("btn_quility_choose"));

		/** Controller bar layout **/

		myProgressBar = (ProgressBar) findViewById(
			GlobalApplication.getResourcesId("progressBar"));

		myVideoCtrl = findViewById(
			GlobalApplication.getResourcesId("myVideoControllerLayout"));

		myVideoSeekBar = (SeekBar) myVideoCtrl
			.findViewById(GlobalApplication.getResourcesId("VideoSeekBar"));

		myVideoTime = (TextView) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("txt_time"));

		btnForward = (Button) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("btn_forward"));
		btnBackward = (Button) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("btn_backeard"));
		btnInteractiveRed = (Button) findViewById(GlobalApplication.getResourcesId("btn_interactive_red"));
		txtInteractiveRed = (TextView) findViewById(GlobalApplication.getResourcesId("txt_interactive_red"));
		btnInteractiveYellow = (Button) findViewById(GlobalApplication.getResourcesId("btn_interactive_yellow"));




		tabFrame_land = (FrameLayout) findViewById(
			GlobalApplication.getResourcesId("tabFrameLand"));


	}




	/**
	 * Must follow findView. It wires the listeners, sizes the volume bar from the music stream,
	 * labels the quality button and restarts the application's check with this activity.
	 */
	public void initView() {

		myTitleText.setFocusable(false);
		setTitleText();

		btnMenu.setFocusable(false);

		// 下面
		myVoiceSeekBar.setFocusable(false);
		btnMediaState.setFocusable(false);
		btnAir.setFocusable(false);
		btnQuility.setFocusable(false);
		myProgressBar.setFocusable(false);

		myVideoSeekBar.setFocusable(false);
		// While playing locally, the bar's progress is in seconds; releasing it seeks to progress
		// × 1000 ms. playDlna later replaces this listener with one that seeks the renderer.
		myVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				myVideoPlaybackFragment.videoView.seekTo(seekBar.getProgress() * 1000);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean seekFromUser) {

				// The label puts the total time before the slash and the current time after it,
				// both formatted against maxtime.
				setVideoTime(progress, Util.secToTime_hasMax(maxtime, maxtime)
					+ "/" + Util.secToTime_hasMax(progress, maxtime));

			}
		});

		btnForward.setFocusable(false);
		btnBackward.setFocusable(false);

		btnBackward.setOnClickListener(this);
		btnForward.setOnClickListener(this);

		btnInteractiveRed.setFocusable(false);
		// GestureDetector
		mGestureDetector = new GestureDetector(this, this);

		myVideoLayout.setOnTouchListener(this);
		// Being long-clickable makes the view's own touch handling accept ACTION_DOWN. The later
		// move and up events then still reach onTouch, even though the gesture callbacks return
		// false.
		myVideoLayout.setLongClickable(true);

		// With no episodes or a single one there is nothing to choose, so the menu button is
		// hidden and gets no listener.
		if (mEpisodeData == null || mEpisodeData.size() <= 1) {
			btnMenu.setVisibility(View.INVISIBLE);
		} else {
			btnMenu.setOnClickListener(this);
			btnMenu.setVisibility(View.VISIBLE);
			btnMenu.bringToFront();
		}

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		getMaxSystemVolumn();

		myVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isDlnaMode) setAirVoice(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean seekFromUser) {

				// Writes directly to STREAM_MUSIC. The bar's range was set from the stream maximum
				// in getMaxSystemVolumn; while casting it is the renderer's volume instead.
				if (!isDlnaMode) am.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);

			}
		});

		btnMediaState.setOnClickListener(this);
		btnAir.setOnClickListener(this);
		btnQuility.setOnClickListener(this);

		// tag and data are parallel arrays. If m3u8QuilityChoose is 2, index 1 matches and the
		// button reads the middle label; if no tag matches, the button keeps its layout text.
		for (int i = 0; i < tag.length; i++) {

			if (tag[i] == GlobalApplication.m3u8QuilityChoose) {
				btnQuility.setText(data[i]);
				break;
			}

		}

		// Registers this activity with the application object.
		GlobalApplication.getInstance().setAvtivity(VideoPlay.this);

		// Any earlier check is dropped and a new one bound to this activity is started. onStop
		// stops it unless casting, and onResume starts it again.
		GlobalApplication.getInstance().removeCheckme();
		GlobalApplication.getInstance().newCheckme(VideoPlay.this);
		GlobalApplication.getInstance().startCheckme();

	}

	/**
	 * Rebuilds vod_name with the same rule as onCreate, so the title follows index after setIndex.
	 */
	private void setTitleText() {

		vod_name = (mJVideo.title.equals(mEpisodeData.get(index).title) ? ""
			: mJVideo.title + " : ")
			+ (showEno ? mEpisodeData.get(index).eno + "." : "")
			+ mEpisodeData.get(index).title;

		myTitleText.setText(vod_name);
	}

	/**
	 * If a list fragment already exists it is removed, and executePendingTransactions finishes the
	 * removal before the method calls itself once to add a fresh one.
	 */
	public void initEpisodeList() {

		if (myEpisodeLisrFragment != null) {
			getFragmentManager().beginTransaction().remove(myEpisodeLisrFragment).commit();
			getFragmentManager().executePendingTransactions();
			myEpisodeLisrFragment = null;

			initEpisodeList();
		} else {
			myEpisodeLisrFragment = new EpisodeListFragment();
			getFragmentManager().beginTransaction()
				.add(GlobalApplication.getResourcesId("tabFrameLand"), myEpisodeLisrFragment).commit();
			// Added and hidden in two transactions, so the list starts hidden; isMemuShow(false)
			// below records that state.
			getFragmentManager().beginTransaction().hide(myEpisodeLisrFragment).commit();

			if (mEpisodeData == null || mEpisodeData.size() <= 1) {
				btnMenu.setVisibility(View.INVISIBLE);
			} else {
				btnMenu.setVisibility(View.VISIBLE);
				btnMenu.bringToFront();
			}
		}

		isMemuShow(false);

	}

	/**
	 * Follows the same remove-then-recreate pattern as initEpisodeList. The new fragment gets this
	 * activity and the current url.
	 */
	private void initideoPlaybackFragment() {
		if (myVideoPlaybackFragment != null) {
			getFragmentManager().beginTransaction().remove(myVideoPlaybackFragment)
				.commit();
			getFragmentManager().executePendingTransactions();
			myVideoPlaybackFragment = null;

			initideoPlaybackFragment();
		} else {
			myVideoPlaybackFragment = VideoPlaybackFragment
				.newInstance(this, url);
			getFragmentManager()
				.beginTransaction()
				.add(GlobalApplication.getResourcesId("container"),
					myVideoPlaybackFragment).commit();

		}
	}

	/**
	 * maxtime is the duration in seconds. A pending quality-switch position wins, so 95 seeks to
	 * 95,000 ms with no question asked. Otherwise a saved resume point opens the ask dialog, and
	 * otherwise playback simply starts its clock.
	 */
	public void getLatesVideoTime(int maxtime) {

		if (quility_look_time != 0) {

			myVideoPlaybackFragment.videoView.seekTo(quility_look_time * 1000);
			updateVideoTime(maxtime);
			quility_look_time = 0;
		} else if (last_look_time != 0) {
			showAskPlayTimeDialog(maxtime);

		} else {

			updateVideoTime(maxtime);
		}

	}

	/**
	 * Clearing last_look_time keeps the resume dialog from coming back. The bar's maximum becomes
	 * the duration in seconds, and the one-second updateVideoTime loop is posted.
	 */
	public void updateVideoTime(int maxtime) {

		last_look_time = 0;
		myHandler.sendEmptyMessage(PROGRESS_STOP);

		btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
		isVideoPlay = true;
		myVideoSeekBar.setMax(maxtime);
		this.maxtime = maxtime;

		myHandler.post(updateVideoTime);
	}

	// 初始系统音量的最大值
	public void getMaxSystemVolumn() {

		// The bar's range equals the music stream's steps, so its progress can be written straight
		// back as a volume index.
		myVoiceSeekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * True while the episode list is showing. The header, footer and video-control logic read it
	 * to keep the bars hidden under the list.
	 */
	public static boolean isMemuShow = false;

	public void isMemuShow(boolean isShow) {
		isMemuShow = isShow;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);

	}

	GestureDetector mGestureDetector;

	/**
	 * Every touch on the video area goes to the gesture detector. The pointer count is only
	 * logged.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointerCount = event.getPointerCount();

		LogUtil.d(LOGTAG, " ~~~ pointerCount"+ pointerCount);

		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {

		LogUtil.v(LOGTAG, "~~~ onDown");

		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		LogUtil.v(LOGTAG, "~~~ onShowPress");

	}

	/**
	 * A tap toggles the header, video and footer bars together.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		LogUtil.v(LOGTAG, "~~~ onSingleTapUp");

		myActBarCtrl();
		return false;

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		LogUtil.v(LOGTAG, "~~~ onScroll");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

		LogUtil.v(LOGTAG, "~~~ onLongPress");

	}

	/**
	 * A horizontal move of more than 200 px is checked first and seeks by 15 s. Otherwise a
	 * vertical move of more than 100 px changes brightness on the left half or volume on the
	 * right. Going from x = 800 to x = 500 is 300 px left, which seeks back. Every branch also
	 * needs a non-zero horizontal velocity, because FLING_MIN_VELOCITY is 0.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		LogUtil.v(LOGTAG, "~~~ onFling");

		// e1 -> The down motion event of the touch screen. 開始
		// e2 -> The move motion event that trigger the current onFling. 結束

		// 向左滑
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

			// Seeks are only queued while isVideoPlay is set. The runnable fires 500 ms after the
			// last of a burst of flings.
			if (isVideoPlay) {
				seekTime = seekTime - 15 * 1000;
				seekActionTime = System.currentTimeMillis();
				if (!isSeek) {
					isSeek = true;
					myHandler.postDelayed(seekRunnable, 500);
				}

			}
		}
		// 向右滑
		else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			if (isVideoPlay) {
				seekTime = seekTime + 15 * 1000;
				seekActionTime = System.currentTimeMillis();
				if (!isSeek) {
					isSeek = true;
					myHandler.postDelayed(seekRunnable, 500);
				}

			}
		}
		else if (e1.getX() < VideoPlayer_w / 2) {

			// 向上滑，則亮度提高
			if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE_S && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				// From 0.4 one upward fling gives 0.5; setBrightness keeps the result between 0.01
				// and 1.
				screen = screen + (float) 0.1;
				setBrightness(screen);

			}
			// 向下滑，變暗
			else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE_S && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				screen = screen - (float) 0.1;
				setBrightness(screen);

			}

		} else {// right voice

			// 向上滑，聲音增加
			if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE_S && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				// Moves the music stream by one step, then copies the new level to the volume bar.
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_PLAY_SOUND);

				myVoiceSeekBar.setProgress(am
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
			// 向下滑，聲音減少
			else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE_S && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_PLAY_SOUND);
				myVoiceSeekBar.setProgress(am
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
		return false;
	}

	/** ************************** video controller ********************************************* */

	public static boolean isVideoPlay = true;
	private Button btnBackward;
	private Button btnForward;
	private ProgressBar myProgressBar;
	private TextView myVideoTime;
	int maxtime;
	private SeekBar myVideoSeekBar;

	/**
	 * Picks the button image from the local player's real state.
	 */
	public void updateButtonState() {

		if (myVideoPlaybackFragment.videoView.isPlaying()) {

			btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
		} else {
			btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
		}

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == GlobalApplication.getResourcesId("btn_play_state")) {

			// DLNA
			if (isDlnaMode) {
				// DLNA play button: playing pauses, paused resumes, and anything else starts
				// casting the current episode.
				if (dlnaPlaying) {
					pauseDlna();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
				} else if (dlnaPaused) {
					// The resume position is whatever the time label shows. In DLNA mode it is set
					// from Util.secToTime of the bar's progress.
					String pausePosition = myVideoTime.getText().toString().trim();
					goonDlna(pausePosition);
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				} else {
					// first play
					playDlna(mEpisodeData.get(index).getQuilityUrl());
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				}
			}
			// local
			else {
				// Local mode toggles the video view and sets the image for the next action: pause
				// while playing, play while paused.
				if (myVideoPlaybackFragment.videoView.isPlaying()) {
					myVideoPlaybackFragment.videoView.pause();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));

				} else {
					myVideoPlaybackFragment.videoView.start();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));

				}
			}

		}

		else if (v.getId() == GlobalApplication.getResourcesId("btn_menu")) {

			menuController();
		}

		else if (v.getId() == GlobalApplication.getResourcesId("btn_dlna")) {

			// airplay pop
			if (mPopupMenu == null || !mPopupMenu.isShowing()) {
				// A new popup is built each time it opens, which also sets popup_h before it is
				// used in the offset below.
				getPopupMenuInstance();
				// showAsDropDown places the popup under the button. Moving it up by the button
				// height plus popup_h puts it above instead; a 60 px button gives popup_h 120 and
				// an offset of -180.
				mPopupMenu.showAsDropDown(btnAir, 0, -(btnAir.getHeight() + popup_h));
			} else {
				mPopupMenu.dismiss();
			}
		}

		else if (v.getId() == GlobalApplication.getResourcesId("btn_forward")) {

			// Forward and backward buttons share the debounced path with flings, so three quick
			// taps give one 45 s seek.
			if (isVideoPlay) {
				seekTime = seekTime + 15 * 1000;
				seekActionTime = System.currentTimeMillis();
				if (!isSeek) {
					isSeek = true;
					myHandler.postDelayed(seekRunnable, 500);
				}
			}

		}

		else if (v.getId() == GlobalApplication.getResourcesId("btn_backeard")) {

			if (isVideoPlay) {
				seekTime = seekTime - 15 * 1000;
				seekActionTime = System.currentTimeMillis();
				if (!isSeek) {
					isSeek = true;
					myHandler.postDelayed(seekRunnable, 500);
				}

			}
		}

		else if (v.getId() == GlobalApplication.getResourcesId("btn_quility_choose")) {

			// Toggles the quality list; it opens above btnQuility, sized by q_popup_h.
			if (mQuilityPopupMenu == null || !mQuilityPopupMenu.isShowing()) {
				getQuilityPopupMenuInstance();
				mQuilityPopupMenu.showAsDropDown(btnQuility, 0, -(btnQuility.getHeight() + q_popup_h));
			} else {
				mQuilityPopupMenu.dismiss();
			}

		}

	}

	/**
	 * Called from seekRunnable. It shares the activity lock with the DLNA helpers, which only
	 * guards starting their threads.
	 */
	public synchronized void seek() {

		// Does nothing when the taps cancel out, for example one forward and one back giving
		// seekTime 0. The flags are cleared either way, so the next tap schedules a seek.
		if (seekTime != 0 && isSeek) {

			if (isDlnaMode) {

				// In DLNA mode the target is in seconds, from the bar's progress plus the offset.
				// Progress 100 with seekTime -30,000 gives 70, kept within 0 and the bar's
				// maximum.
				int target = myVideoSeekBar.getProgress() + seekTime / 1000;

				if (target > myVideoSeekBar.getMax())
					target = myVideoSeekBar.getMax();
				if (target < 0)
					target = 0;

				seekDlna(Util.secToTime(target));

			} else {

				// Locally the target is in milliseconds. At 10,000 ms with seekTime -15,000 it
				// would be -5,000, so it is clamped to 0.
				int target = myVideoPlaybackFragment.videoView.getCurrentPosition() + seekTime;

				if (target > myVideoPlaybackFragment.videoView.getDuration())
					target = myVideoPlaybackFragment.videoView.getDuration();

				if (target < 0)
					target = 0;

				myVideoPlaybackFragment.videoView.seekTo(target);

				int tar = target / 1000;

				// The bar and label move right away, without waiting for the next one-second tick.
				setVideoTime(tar, Util.secToTime_hasMax(maxtime, maxtime)
					+ "/" + Util.secToTime_hasMax(target / 1000, maxtime));

			}
		}
		seekTime = 0;
		isSeek = false;

	}

	/**
	 * Both the progress and the label are updated; the label goes through runOnUiThread.
	 */
	public void setVideoTime(int progress, String vTime) {
		myVideoSeekBar.setProgress(progress);

		setCurrentTime(vTime);

	}

	/**
	 * The header goes first: videoControl and footerController read its visibility, and hiding the
	 * header also runs menuController.
	 */
	public void myActBarCtrl() {

		headerController();
		videoControl();
		footerController();
	}

	/**
	 * It reposts itself every second only while not casting, so entering DLNA mode ends the loop.
	 * A caught exception also ends it, because no repost follows.
	 */
	private Runnable updateVideoTime = new Runnable() {
		@Override
		public void run() {

			try {
				int position = myVideoPlaybackFragment.videoView.getCurrentPosition() / 1000;
				if (!isDlnaMode) {

					setVideoTime(position,
						Util.secToTime_hasMax(maxtime, maxtime)
							+ "/" + Util.secToTime_hasMax(position, maxtime));

					myHandler.postDelayed(updateVideoTime, 1000);
				}
			} catch (NullPointerException npe) {
				LogUtil.e(LOGTAG, "updateVideoTime ~~~~~ null" + npe.getMessage());
			} catch (IllegalStateException ise) {
				LogUtil.e(LOGTAG, "~~~ updateVideoTime ~~~" + ise.getMessage());
			}

		}
	};

	/** ******** header ******** */

	public void headerController() {

		// show the header_bar action bar when hide ,and hide when show
		if (myActionBarLayout.getVisibility() == View.VISIBLE) {

			// With the header now invisible, menuController takes its hide branch and shows the
			// footer. footerController then hides the footer again because the header is gone.
			myActionBarLayout.setVisibility(View.INVISIBLE);
			menuController();
		} else {

			myActionBarLayout.setVisibility(View.VISIBLE);
			myActionBarLayout.bringToFront();
		}
	}

	/**
	 * Goes through runOnUiThread because playDlna calls it from a worker thread.
	 */
	public void videoControl() {

		if (myVideoCtrl != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// isShow?videoctl才需要顯示
					// 沒有videoctl 一定不show
					if (!isMemuShow && ((isVideoPlay) | isDlnaMode)
						&& myActionBarLayout.getVisibility() == View.VISIBLE) {
						myVideoCtrl.setVisibility(View.VISIBLE);
						myVideoCtrl.bringToFront();
					} else {
						myVideoCtrl.setVisibility(View.INVISIBLE);
					}
				}
			});

		}

	}

	// isShow?隱藏headerContrl
	// 沒有header 一定不show曲目
	public void menuController() {

		// With one episode or none, the list is never shown.
		if (mEpisodeData == null || mEpisodeData.size() <= 1) {
			btnMenu.setVisibility(View.INVISIBLE);
		} else {

			if (isScreenLand) {
				FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
				ft.setCustomAnimations(GlobalApplication.getResourcesAnimator("move_in"),
					GlobalApplication.getResourcesAnimator("move_out"));

				// The list opens only when it is closed and the header is visible; the footer is
				// hidden while it shows.
				if (!isMemuShow && myActionBarLayout.getVisibility() != View.INVISIBLE) {
					ft.show(myEpisodeLisrFragment).commit();
					myControllerLayout.setVisibility(View.INVISIBLE);

					isMemuShow(true);

					footerController();
					videoControl();

				} else {
					// Closing the list brings the footer back and resyncs the volume bar with the
					// music stream.
					ft.hide(myEpisodeLisrFragment).commit();

					myControllerLayout.setVisibility(View.VISIBLE);
					myControllerLayout.bringToFront();

					myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

					isMemuShow(false);

					footerController();
					videoControl();
				}
			}

		}
	}

	/**
	 * The footer shows only when the header is visible and the list is closed.
	 */
	public void footerController() {
		if (myControllerLayout != null) {

			if (!isMemuShow && myActionBarLayout.getVisibility() == View.VISIBLE) {
				myControllerLayout.setVisibility(View.VISIBLE);
				myControllerLayout.bringToFront();
			} else {
				myControllerLayout.setVisibility(View.INVISIBLE);

			}

		}

	}

	/**
	 * Values below 0.01 are raised to 0.01 and values above 1 become 1. The clamp is written back
	 * to screen, so after 1.05 the next fling starts from 1. Only this window's brightness
	 * changes.
	 */
	public void setBrightness(float brightness) {

		if (brightness < (float)0.01)
			screen = brightness = (float) 0.01;
		else if (brightness > 1)
			screen = brightness = 1;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	/** ******************************** play ************************************** */

	public void showExitDialog() {

		// Only casting asks first; local playback closes at once.
		if (isDlnaMode) {

			showDialog(GlobalApplication.getDialog(this,
				getString(GlobalApplication.getResourcesString("info_title")),
				getString(GlobalApplication.getResourcesString("jpiptv_vod_exit_ask")),
				GlobalApplication.getResourcesDrawable("ch2u_dialog_alert"),
				GlobalApplication.getResourcesString("jpiptv_vod_exit_reuse"),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}, GlobalApplication.getResourcesString("exit"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						shutdown();
					}
				}));

		} else {
			shutdown();
		}
	}

	/**
	 * Pauses until the user answers. Yes seeks to last_look_time seconds, so 300 goes to 300,000
	 * ms; no clears it. Both then start the clock and the player.
	 */
	public void showAskPlayTimeDialog(final int maxtime) {

		myVideoPlaybackFragment.videoView.pause();
		showDialog(GlobalApplication.getDialog(this,
			getString(GlobalApplication.getResourcesString("info_title")),
			getString(GlobalApplication.getResourcesString("jpiptv_vod_ask_lesttime")),
			GlobalApplication.getResourcesDrawable("ch2u_dialog_alert"),
			GlobalApplication.getResourcesString("jpiptv_ask_yes"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					myVideoPlaybackFragment.videoView
						.seekTo(last_look_time * 1000);
					updateVideoTime(maxtime);
					myVideoPlaybackFragment.videoView.start();

					dialog.dismiss();
				}
			},
			GlobalApplication.getResourcesString("jpiptv_ask_no"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					last_look_time = 0;

					updateVideoTime(maxtime);
					myVideoPlaybackFragment.videoView.start();
					dialog.dismiss();

				}
			}));

	}

	static {

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * In DLNA mode the renderer is stopped first. Then every pending handler message and runnable
	 * is dropped, including the clock, the seek, the poll and the network check, and the activity
	 * finishes.
	 */
	public void shutdown() {

		if (isDlnaMode) stopAir();
		myHandler.removeCallbacksAndMessages(null);
		finish();
		System.gc();
		Runtime.getRuntime().gc();
	}

	/** ********************* fdlna connect info ********************** */

	public void showInteractiveRed() {

		// A second call while the warning still shows does nothing.
		if (btnInteractiveRed.getVisibility() != View.VISIBLE) {
			// 顯示紅色時間
			txtInteractiveRed.setVisibility(View.VISIBLE);
			btnInteractiveRed.setVisibility(View.VISIBLE);
			btnInteractiveRed.bringToFront();

			/** 閃爍後消失 **/
			Animation a1 = new AlphaAnimation(0.1f, 1.0f);
			// One second per pass with 12 repeats is 13 passes, about 13 seconds of blinking. The
			// end listener then hides the button and its text.
			a1.setDuration(1000);// 設定動畫的時間
			a1.setRepeatCount(12);// 設定反覆次數
			a1.setRepeatMode(Animation.REVERSE);

			btnInteractiveRed.setAnimation(a1);
			a1.start();

			a1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					btnInteractiveRed.setVisibility(View.INVISIBLE);
					txtInteractiveRed.setVisibility(View.INVISIBLE);
				}
			});

		}

	}

	/**
	 * Same blink as the red warning but with no text view; it hides itself when the animation
	 * ends.
	 */
	public void showInteractiveYellow() {

		if (btnInteractiveYellow.getVisibility() != View.VISIBLE) {

			btnInteractiveYellow.setVisibility(View.VISIBLE);
			btnInteractiveYellow.bringToFront();

			/** 閃爍後消失 **/
			Animation a1 = new AlphaAnimation(0.1f, 1.0f);
			a1.setDuration(1000);// 設定動畫的時間
			a1.setRepeatCount(12);// 設定反覆次數
			a1.setRepeatMode(Animation.REVERSE);

			btnInteractiveYellow.setAnimation(a1);
			a1.start();

			a1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					btnInteractiveYellow.setVisibility(View.INVISIBLE);
				}
			});

		}
	}

	/**
	 * Posts the toast to the UI thread, so the DLNA worker threads can call it.
	 */
	public void showMassage(final String str, final int time) {
		runOnUiThread(new Runnable() {
			// 子執行緒裡想要彈出Toast需要先執行Looper.prepare()
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), str, time).show();
			}
		});
	}

	/**
	 * Shows the builder on the UI thread, so it can be called from any thread.
	 */
	public void showDialog(final AlertDialog.Builder dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				dialog.show();

			}
		});
	}

	/**
	 * Fling thresholds in pixels: 200 for horizontal seeks and 100 for vertical brightness and
	 * volume.
	 */
	private static final int FLING_MIN_DISTANCE = 200;
	private static final int FLING_MIN_DISTANCE_S = 100;
	private static final int FLING_MIN_VELOCITY = 0;



	// ******************** AIR PLAY **********************************

	public static final int PLAYER_START = 5;
	public static final int BUILD_LIST = 4;

	/**
	 * dlnaPlaying and dlnaPaused drive the DLNA play button: playDlna clears dlnaPaused, a
	 * successful pause sets it, and goonDlna sets dlnaPlaying.
	 */
	private boolean dlnaPaused, dlnaPlaying;
	/**
	 * Renderer duration parsed by Util.getIntLength; 0 until getMediaDuration succeeds.
	 * getPositionInfo ignores positions while it is 0.
	 */
	private int mMediaDuration;

	/**
	 * Set once when the polled position comes within three of the end.
	 */
	private boolean mStartAutoPlayed;


	private static final int FDLNA_GET_VOICE = 6002;
	private static final int FDLNA_GET_VIDEO = 6003;

	private static final int FDLNA_CHECK = 6001;

	private static final int AUTO_INCREASING = 8001;

	/**
	 * Reply from the renderer meaning the query has no answer; position and duration replies equal
	 * to it are ignored.
	 */
	private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";

	private static final String ZEROTIME = "00:00:00";

	private DeviceAdapter mDeviceAdapter;

	/**
	 * A new device popup is built on each call.
	 */
	public void getPopupMenuInstance() {

		initPopupMenu();
		mPopupMenu.setAnimationStyle(GlobalApplication.getResourcesStyl("AnimationIn_Out"));

	}

	/**
	 * Detaches the device-change listener and dismisses the popup. It also stops mTVDonkey, which
	 * initPopupMenu started with the adapter.
	 */
	public void removePopupMenuInstance() {

		DLNAContainer.getInstance().setDeviceChangeListener(null);
		mPopupMenu.dismiss();
		GlobalApplication.getInstance();
		GlobalApplication.mTVDonkey.stop();

	}

	/**
	 * Popup sizes in pixels, taken from btnAir each time a popup is built.
	 */
	int popup_h, popup_w , q_popup_h, q_popup_w;

	/**
	 * Row 0 is a "Local Device" header and the renderers from DLNAContainer follow it. Device
	 * changes refresh the adapter on the UI thread while the popup is open.
	 */
	public void initPopupMenu() {

		LayoutInflater layoutInflater = LayoutInflater
			.from(this);
		View popUpview = layoutInflater.inflate(GlobalApplication.getResourcesLayout("popup_list"),
			null);
		ListView listView = (ListView) popUpview.findViewById(GlobalApplication.getResourcesId("devices_listView"));

		// The adapter is kept between popups; on reuse it is only told to redraw.
		if (mDeviceAdapter == null) {
			mDeviceAdapter = new DeviceAdapter();
		} else {
			refresh();
		}

		GlobalApplication.getInstance();
		GlobalApplication.mTVDonkey.run(mDeviceAdapter);

		LogUtil.d(LOGTAG, "mDevices size:" + DLNAContainer.getInstance().getDevices().size());

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(GlobalApplication.getResourcesLayout("item_devices"), null, false);
		TextView tv = (TextView) layout.findViewById(GlobalApplication.getResourcesId("tv_name_item"));
		tv.setText("Local Device");
		listView.addHeaderView(layout);

		// Tapping the local row while casting stops the renderer and restarts the local player.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isDlnaMode) {
					stopAir();
					myVideoPlaybackFragment.videoView.start();
				}
				removePopupMenuInstance();
			}
		});

		listView.setAdapter(mDeviceAdapter);

		DLNAContainer.getInstance().setDeviceChangeListener(
			new DLNAContainer.DeviceChangeListener() {
				@Override
				public void onDeviceChange(Device device) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				}
			});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Because of the header row, the renderer index is position - 1. If A is selected
				// and position 2 picks B at index 1, A is stopped before B is selected.
				Device d = DLNAContainer.getInstance().getSelectedDevice();

				// position 0 is the "Local Device" header
				int d_position = position - 1;
				int dlandsize = DLNAContainer.getInstance().getDevices().size();

				if (d != null) {
					// A position past the list's end means the list shrank; the selected renderer
					// is stopped.
					if (d_position >= dlandsize) {
						stopDlna(d);
					} else if (d != DLNAContainer.getInstance().getDevices().get(d_position)) {
						stopDlna(d);
					}
				}

				DLNAContainer.getInstance().setSelectedDevice(DLNAContainer.getInstance().getDevices().get(d_position));
				// The controller is created only once and then kept in GlobalApplication.
				setController(new MultiPointController());

				// Without a controller or a selected renderer, only a toast appears and nothing is
				// cast.
				if (GlobalApplication.mDlnaController == null
					|| DLNAContainer.getInstance().getSelectedDevice() == null) {
					showMassage("Invalidate operation please try again", Toast.LENGTH_SHORT);
					LogUtil.d(LOGTAG + "~~~ DLNA ~~~", "Controller or Device is null, finish this activity");
				} else {

						playDlna(mEpisodeData.get(index).getQuilityUrl());
						myVideoPlaybackFragment.videoView.pause();


						// The renderer's volume range is read two seconds later through
						// FDLNA_GET_VOICE.
						myHandler.sendEmptyMessageDelayed(FDLNA_GET_VOICE, 2000);

						btnAir.setBackgroundResource(GlobalApplication.getResourcesDrawable("airplay_blue"));
				}

				removePopupMenuInstance();
			}
		});

		mPopupMenu = new PopupWindow(popUpview, ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

		// The device list is twice as tall and three times as wide as the cast button.
		popup_h = btnAir.getHeight() * 2;
		popup_w = btnAir.getWidth() * 3;

		mPopupMenu.setHeight(popup_h);
		mPopupMenu.setWidth(popup_w);


		mPopupMenu.setOutsideTouchable(true);
		// A touch outside closes the popup through removePopupMenuInstance, which also stops
		// discovery.
		mPopupMenu
			.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						removePopupMenuInstance();
						return true;
					}
					return false;
				}
			});

		mPopupMenu.setFocusable(true);
		mPopupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}


	private void refresh() {

		if (mDeviceAdapter != null) {
			mDeviceAdapter.notifyDataSetChanged();
		}
	}

	public void isDlnaMode(boolean isDlna) {
		isDlnaMode = isDlna;
	}



	/**
	 * An existing controller is kept; the argument is used only when none is set.
	 */
	private void setController(MultiPointController mMultiPointController) {

		if (GlobalApplication.mDlnaController == null) {
			GlobalApplication.mDlnaController = mMultiPointController;
		}
	}

	/**
	 * Called on the UI thread; the network call runs on its own thread.
	 */
	synchronized void playDlna(final String path) {

		// The surface is switched on top and transparent, then back below other windows and
		// opaque.
		VideoPlaybackFragment.instance().videoView.setZOrderOnTop(true);
		VideoPlaybackFragment.instance().videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		VideoPlaybackFragment.instance().videoView.setZOrderOnTop(false);
		VideoPlaybackFragment.instance().videoView.getHolder().setFormat(PixelFormat.OPAQUE);

		dlnaPaused = false;
		btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));

		setCurrentTime(ZEROTIME);
		// The bar's maximum stays 0 until getMediaDuration gets the renderer's length. The time
		// label shows zero meanwhile.
		myVideoSeekBar.setMax(0);
		// Replaces the local seek listener. Dragging stops the poll so it cannot move the thumb,
		// and releasing seeks the renderer to the progress sent through Util.secToTime and
		// restarts the poll.
		myVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				startAutoIncreasing();
				int progress = seekBar.getProgress();
				seekDlna(Util.secToTime(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopAutoIncreasing();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setCurrentTime(Util.secToTime(progress));
				if (fromUser) {
					stopAutoIncreasing();
				}
			}
		});
		stopAutoIncreasing();

		new Thread() {
			@Override
			public void run() {

				// DLNA mode is switched on from this worker thread, and only on success.
				final boolean isSuccess = GlobalApplication.mDlnaController.play(DLNAContainer.getInstance().getSelectedDevice(), path);
				if (isSuccess) {
					LogUtil.d(LOGTAG + "~~~ DLNA ~~~", "play success");
					isDlnaMode(true);

					// On success the spinner goes away and videoControl re-checks the controls; on
					// failure stopAir runs on the UI thread.
					myHandler.sendEmptyMessage(PROGRESS_STOP);
					videoControl();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							stopAir();
						}
					});
					LogUtil.d(LOGTAG + "~~~ DLNA ~~~", "play failed..");
				}

				// Runs after success and after failure. getMediaDuration only asks the renderer
				// while isDlnaMode is set.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						LogUtil.d(LOGTAG + "~~~ DLNA ~~~", "play success and start to get media duration");
						if (isSuccess) {
							dlnaPlaying = true;
							startAutoIncreasing();
						}
						getMediaDuration();
					}
				});
			}
		}.start();
	}

	/**
	 * Stops the poll first. If the pause fails the poll is restarted, so the position keeps
	 * updating.
	 */
	private synchronized void pauseDlna() {
		stopAutoIncreasing();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
			}
		});

		new Thread() {
			@Override
			public void run() {
				final boolean isSuccess = GlobalApplication.mDlnaController.pause(DLNAContainer.getInstance().getSelectedDevice());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							dlnaPaused = true;
							dlnaPlaying = false;
						} else {
							startAutoIncreasing();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Returns to local playback. It restores the cast icon, shows the spinner through setIndex,
	 * restarts the current episode at the chosen quality and gives the volume bar back to the
	 * music stream.
	 */
	private synchronized void stopAir() {

		btnAir.setBackgroundResource(GlobalApplication.getResourcesDrawable("airplay"));
		setIndex(index);

		VideoPlaybackFragment.instance().newPlay(mEpisodeData.get(index).getQuilityUrl());
		getMaxSystemVolumn();

		stopAutoIncreasing();
		// isDlnaMode is still set at this point; stopDlna clears it later from its own thread.
		if (isDlnaMode) {
			stopDlna(DLNAContainer.getInstance().getSelectedDevice());
		}

	}

	private synchronized void stopDlna(final Device d) {
		new Thread() {
			@Override
			public void run() {

				// Only the first stop result decides whether DLNA mode is cleared, and only while d
				// is still the selected renderer: after a switch the new one goes on casting.
				final boolean isSuccess = GlobalApplication.mDlnaController.stop(d);
				GlobalApplication.mDlnaController.stop(d);
				GlobalApplication.mDlnaController.stop(d);

				if (isSuccess && d == DLNAContainer.getInstance().getSelectedDevice()) {
					isDlnaMode(false);
				}
			}
		}.start();
	}

	/**
	 * The pause position is sent as text, taken from the time label by onClick.
	 */
	private synchronized void goonDlna(final String pausePosition) {
		new Thread() {
			@Override
			public void run() {
				final boolean isSuccess = GlobalApplication.mDlnaController.goon(DLNAContainer.getInstance().getSelectedDevice(), pausePosition);
				if (isSuccess) {
					// dlnaPlaying is set from the worker thread; the poll is restarted on the UI
					// thread and only on success.
					dlnaPlaying = true;

					LogUtil.d(LOGTAG, "~~~ Go on to play success. ~~~");
				} else {
					dlnaPlaying = false;
					LogUtil.d(LOGTAG, "~~~ Go on to play failed. ~~~");
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {

							startAutoIncreasing();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The bar's range is taken from one of two sources. If mTVDonkey has a selected IP, command
	 * "5" is sent and the reply parsed; otherwise the range and level come from the DLNA
	 * controller.
	 */
	private synchronized void getMaxDeviceVolumn() {
		new Thread() {
			@Override
			public void run() {
				GlobalApplication.getInstance();
				if (GlobalApplication.mTVDonkey.getSelectIp().length() > 0) {
					GlobalApplication.getInstance();
					// reply has the form "max/current"
					GlobalApplication.mTVDonkey.sendreturn("5", new TVDonkey.sendCallback() {
						@Override
						public void get(String result) {
							// A reply of "30/12" gives a maximum of 30 and a level of 12. A
							// non-numeric part sets both to 0.
							String[] values = result.split("/");
							try {
								myVoiceSeekBar.setMax(Integer.parseInt(values[0]));
								myVoiceSeekBar.setProgress(Integer.parseInt(values[1]));
							} catch (NumberFormatException e) {
								LogUtil.d(LOGTAG, "~~~ get max volumn value failed.. ~~~");
								myVoiceSeekBar.setMax(0);
								myVoiceSeekBar.setProgress(0);
							}
						}
					});
				} else {
					int maxVolumnValue = GlobalApplication.mDlnaController.getMaxVolumeValue(
						DLNAContainer.getInstance().getSelectedDevice());
					if (maxVolumnValue <= 0) {
						LogUtil.d(LOGTAG, "~~~ get max volumn value failed.. ~~~");
						// When the renderer gives no positive maximum, 15 steps are assumed.
						myVoiceSeekBar.setMax(15);
					} else {
						LogUtil.d(LOGTAG, "~~~ get max volumn value success, the value is ~~~" + maxVolumnValue);
						myVoiceSeekBar.setMax(maxVolumnValue);
					}
					myVoiceSeekBar.setProgress(GlobalApplication.mDlnaController.getVoice(
						DLNAContainer.getInstance().getSelectedDevice()));
				}
			}
		}.start();
	}



	/**
	 * Reads the live DLNAContainer list on every call, so notifyDataSetChanged is enough to show
	 * added or lost renderers.
	 */
	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			// A missing list counts as empty.
			return DLNAContainer.getInstance().getDevices() == null ? 0
				: DLNAContainer.getInstance().getDevices().size();
		}

		@Override
		public Object getItem(int i) {

			return DLNAContainer.getInstance().getDevices() == null ? null
				: DLNAContainer.getInstance().getDevices().get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = View.inflate(
					getApplicationContext(), GlobalApplication.getResourcesLayout("item_devices"), null);

				holder = new ViewHolder();

				holder.tv_name_item = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("tv_name_item"));
				holder.iv_device_item = (ImageView) convertView.findViewById(GlobalApplication.getResourcesId("iv_device_item"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The renderer now being cast to is drawn in gray; while not casting, every row is
			// black.
			if (DLNAContainer.getInstance().getDevices().get(i) == DLNAContainer
				.getInstance().getSelectedDevice() && isDlnaMode) {
				holder.tv_name_item.setTextColor(Color.GRAY);
			} else {
				holder.tv_name_item.setTextColor(Color.BLACK);
			}

			holder.tv_name_item.setText(DLNAContainer.getInstance().getDevices().get(i).getFriendlyName());

			return convertView;
		}
	}

	/**
	 * Row labels for the quality list, in the same order as tag.
	 */
	String[] data = new String[] {
		GlobalApplication.txt_high,
		GlobalApplication.txt_middle,
		GlobalApplication.txt_low,
		GlobalApplication.txt_auto,
	};
	/**
	 * Quality codes compared with GlobalApplication.m3u8QuilityChoose; row 0 (high) is 3, and the
	 * last row (auto) is 0.
	 */
	int[] tag = {3, 2, 1, 0};

	static class ViewHolder {
		private TextView tv_name_item;
		private ImageView iv_device_item;
	}

	/**
	 * The four quality rows reuse the device row layout; the current choice is drawn in gray.
	 */
	private class QuilityAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return data.length;
		}

		@Override
		public Object getItem(int i) {

			return data[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			quilityViewHolder holder;

			if (convertView == null) {
				convertView = View.inflate(
					getApplicationContext(), GlobalApplication.getResourcesLayout("item_devices"), null);

				holder = new quilityViewHolder();

				holder.tv_item = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("tv_name_item"));
				holder.iv_item = (ImageView) convertView.findViewById(GlobalApplication.getResourcesId("iv_device_item"));

				convertView.setTag(holder);
			} else {
				holder = (quilityViewHolder) convertView.getTag();
			}

			if (tag[i] == GlobalApplication.m3u8QuilityChoose) {
				holder.tv_item.setTextColor(Color.GRAY);
			} else {
				holder.tv_item.setTextColor(Color.BLACK);
			}

			holder.tv_item.setText(data[i]);

			return convertView;
		}
	}

	static class quilityViewHolder {
		private TextView tv_item;
		private ImageView iv_item;
	}

	/**
	 * Only sent while casting. The bar is moved to the value only after the renderer accepts it.
	 */
	private synchronized void setAirVoice(final int voice) {
		if (isDlnaMode) {
			new Thread() {
				@Override
				public void run() {
					final boolean isSuccess = GlobalApplication.mDlnaController.setVoice(
						DLNAContainer.getInstance().getSelectedDevice(), voice);
					if (isSuccess) {
						myVoiceSeekBar.setProgress(voice);
					}
				}
			}.start();
		}
	}

	/**
	 * Posts to the UI thread because the DLNA listeners and threads also set the label.
	 */
	private void setCurrentTime(final String currentTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myVideoTime.setText(currentTime);
			}
		});
	}

	/**
	 * One poll tick after one second; the handler runs getPositionInfo and queues the next tick.
	 */
	private void startAutoIncreasing() {
		myHandler.sendEmptyMessageDelayed(AUTO_INCREASING, 1000);
	}

	private void stopAutoIncreasing() {
		myHandler.removeMessages(AUTO_INCREASING);
	}

	/**
	 * Positions are accepted only when above 0 and no greater than mMediaDuration. With a duration
	 * of 1800, position 1798 passes and, being at least 1797, sets mStartAutoPlayed once.
	 */
	private synchronized void getPositionInfo() {
		new Thread() {
			@Override
			public void run() {
				if (isDlnaMode) {
					final String position = GlobalApplication.mDlnaController.getPositionInfo(
						DLNAContainer.getInstance().getSelectedDevice());

					LogUtil.d(LOGTAG, "~~~ Get position info and the value is ~~~" + position);

					if (!TextUtils.isEmpty(position) && !NOT_IMPLEMENTED.equals(position)) {
						final int currentPosition = Util.getIntLength(position);
						if (currentPosition > 0 && currentPosition <= mMediaDuration) {
							myVideoSeekBar.setProgress(Util.getIntLength(position));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (currentPosition >= mMediaDuration - 3 && mMediaDuration > 0 && !mStartAutoPlayed) {
										mStartAutoPlayed = true;

										LogUtil.d(LOGTAG, "~~~ start auto play next video ~~~");
									}
								}
							});

						}
					}
				}
			}
		}.start();
	}

	/**
	 * On a missing, NOT_IMPLEMENTED or non-positive reply only an error is logged, one second
	 * later. The bar's maximum stays at 0.
	 */
	private synchronized void getMediaDuration() {
		new Thread() {
			@Override
			public void run() {
				if (isDlnaMode) {
					final String mediaDuration = GlobalApplication.mDlnaController.getMediaDuration(
						DLNAContainer.getInstance().getSelectedDevice());
					mMediaDuration = Util.getIntLength(mediaDuration);
					LogUtil.d(LOGTAG, "~~~ Get media duration and the value is ~~~" + mMediaDuration);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (TextUtils.isEmpty(mediaDuration) || NOT_IMPLEMENTED.equals(mediaDuration) || mMediaDuration <= 0) {
								myHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										LogUtil.e(LOGTAG, "~~~ Get media duration failed, retry later. ~~~" + "Duration:"
											+ mediaDuration + "intLength:" + mMediaDuration);
									}
								}, 1000);
							} else {
								myVideoSeekBar.setMax(mMediaDuration);
							}

						}
					});

				}
			}
		}.start();
	}

	/**
	 * On success the bar jumps to the target. Afterwards the poll runs only if the renderer is
	 * playing.
	 */
	private synchronized void seekDlna(final String targetPosition) {
		new Thread() {
			@Override
			public void run() {
				if (isDlnaMode) {

					final boolean isSuccess = GlobalApplication.mDlnaController.seek(DLNAContainer.getInstance().getSelectedDevice(), targetPosition);
					if (isSuccess) {
						LogUtil.d(LOGTAG, "~~~ seek success ~~~");
						myVideoSeekBar.setProgress(Util.getIntLength(targetPosition));
					} else {
						LogUtil.d(LOGTAG, "~~~ seek failed.. ~~~");
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (dlnaPlaying) {

								startAutoIncreasing();
							} else {
								stopAutoIncreasing();
							}
						}
					});

				}
			}
		}.start();
	}

	private PopupWindow mQuilityPopupMenu = null;

	/**
	 * A new quality popup is built on each call.
	 */
	public void getQuilityPopupMenuInstance() {

		initQuilityPopupMenu();
		mQuilityPopupMenu.setAnimationStyle(GlobalApplication.getResourcesStyl("AnimationIn_Out"));
	}

	public void removeQuilityPopupMenuInstance() {

		mQuilityPopupMenu.dismiss();
	}

	/**
	 * Choosing a different quality records the position in whole seconds (125,300 ms gives 125)
	 * and restarts the stream. getLatesVideoTime then seeks to 125,000 ms. Choosing the current
	 * quality only closes the list.
	 */
	public void initQuilityPopupMenu() {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View popUpview = layoutInflater.inflate(GlobalApplication.getResourcesLayout("popup_list"),
			null);
		ListView listView = (ListView) popUpview.findViewById(GlobalApplication.getResourcesId("devices_listView"));

		if (mQuilityAdapter == null) mQuilityAdapter = new QuilityAdapter();

		listView.setAdapter(mQuilityAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (tag[position] != GlobalApplication.m3u8QuilityChoose) {
					GlobalApplication.m3u8QuilityChoose = tag[position];
					url = mEpisodeData.get(index).getQuilityUrl();
					quility_look_time = VideoPlaybackFragment.instance().videoView.getCurrentPosition() / 1000;

					VideoPlaybackFragment.instance().newPlay(mEpisodeData.get(index).getQuilityUrl());
					btnQuility.setText(data[position]);
				}
				removeQuilityPopupMenuInstance();
			}

		});

		mQuilityPopupMenu = new PopupWindow(popUpview, ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

		// Four rows tall and as wide as the cast button. The height also sets the upward offset in
		// onClick.
		q_popup_h = btnAir.getHeight() * 4;
		q_popup_w = btnAir.getWidth();

		mQuilityPopupMenu.setHeight(q_popup_h);
		mQuilityPopupMenu.setWidth(q_popup_w);

		mQuilityPopupMenu.setOutsideTouchable(true);
		mQuilityPopupMenu
			.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						removeQuilityPopupMenuInstance();
						return true;
					}
					return false;
				}
			});
		mQuilityPopupMenu.setFocusable(true);
		mQuilityPopupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Back goes through showExitDialog, which asks only while casting.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}



	@Override
	public void onPause() {
		LogUtil.v(LOGTAG, "~~~ onPause ~~~");
		// Only the local player pauses; casting goes on in the background.
		if (!isDlnaMode && myVideoPlaybackFragment != null) {
			myVideoPlaybackFragment.videoView.pause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtil.v(LOGTAG, "~~~ onStop ~~~");

		// The application's check keeps running while casting.
		if (!isDlnaMode) {
			GlobalApplication.getInstance().stopCheckme();
		}
		super.onStop();
	}

	/**
	 * Shuts down on every destroy, so leaving while casting also stops the renderer.
	 */
	@Override
	public void onDestroy() {
		shutdown();
		LogUtil.v(LOGTAG, "~~~ onDestroy ~~~");

		super.onDestroy();
	}


	@Override
	public void onStart() {
		LogUtil.v(LOGTAG, "~~~ onStart ~~~");
		super.onStart();
	}


	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		LogUtil.v(LOGTAG, "~~~ onResume ~~~");

		// Resyncs the volume bar with the music stream.
		myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

		GlobalApplication.getInstance().startCheckme();

		// A local video that is not playing, even one the user paused, starts again when the
		// activity returns.
		if (!isDlnaMode && !myVideoPlaybackFragment.videoView.isPlaying()) {
			myVideoPlaybackFragment.videoView.start();
			btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
		}

		super.onResume();
	}

}
