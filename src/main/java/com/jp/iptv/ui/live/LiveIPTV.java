/*
 * Runs the live TV player screen. It hosts a V2_MediaFragment for local playback and a
 * LiveTabFragment channel list, and changes channel in response to swipes, D-pad keys and list
 * taps. Playback can also be handed to a DLNA renderer or to a TVDonkey device. Most work goes
 * through myHandler, whose messages build the lists, start the player, fade the loading cover,
 * poll the remote position every second and refresh the programme guide. changeChannelRunnable and
 * seekRunnable turn bursts of input into one action. Many fields are static and shared with the
 * fragments and adapters, so shutdown and a JVM shutdown hook clear them.
 */
package com.jp.iptv.ui.live;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.jp.iptv.bean.Channel;
import com.jp.iptv.bean.Epg;
import com.jp.iptv.db.DB;
import com.jp.iptv.sender.TVDonkey;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import com.jp.iptv.ui.MainSet;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.cybergarage.upnp.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own touch, gesture, seek bar and click listener. The video layout, the
 * volume bar and the control buttons all report back to the methods below.
 */
public class LiveIPTV extends FragmentActivity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private static final String LOGTAG = LiveIPTV.class.getSimpleName();
	/**
	 * Static so that fragments and adapters can reach the current player and tab list. shutdown
	 * and the shutdown hook set them back to null.
	 */
	public static V2_MediaFragment myMediaFragment=null;
	public static Fragment myChannelTabFragment=null;
	private AudioManager am = null;

	/**
	 * Size of the player area in pixels. The width is the screen's long side in landscape and its
	 * short side in portrait. The height is always width * 10 / 16, so a width of 1280 gives 800.
	 * calculateInSampleSize and onFling read these values.
	 */
	private static int VideoPlayer_w;
	private static int VideoPlayer_h;
	/**
	 * Set once in onCreate from the display metrics as the shorter and longer side, so they do not
	 * depend on the current orientation.
	 */
	private static int screenShortSide;
	private static int screenLongSide;
	private static final String ZEROTIME = "00:00:00";

	private View btn_layout = null;
	private View myVideoLayout = null;
	private View myControllerLayout = null;
	private View myActionBarLayout = null;
	private View myVideoCtrl = null;

	private TextView myTitleText = null;
	private TextView myChannelText = null;
	private TextView myVideoTime = null;

	private SeekBar myVoiceSeekBar = null;
	private SeekBar myVideoSeekBar = null;

	private Button btnMenu;
	private Button btnSet;
	private Button btnMediaState;
	private Button btnLock;
	private Button btnTurn;
	private Button btnAir;
	private Button btnQuility;
	private Button btnForward;
	private Button btnBackward;
	private Button btnLackOfTime;
	private Button btnInteractive;
	private Button btnInteractiveRed;
	private Button btnInteractiveYellow;
	private Button btnX;

	private ImageView myImageView;
	private ProgressBar myProgressBar;
	private TextView txtInteractiveRed;
	private static WebView interactiveView;
	/**
	 * Message codes for myHandler. Each what value selects one case in handleMessage.
	 */
	public static final int BUILD_LIST = 4;
	private static final int AUTO_INCREASING = 8001;
	public static final int PLAYER_START = 5;
	public static final int DATA_SET_CHANGED = 6;
	public static final int GETEPG=7;
	public static final int GETEPG_BY_DB=8;
	public static final int GETEPG_BY_JSON=9;
	public static final int GETEPG_NULL=10;
	public static final int CHANNEL_NOT_ACTIVE=11;
	public static final int CHANNEL_CLOSE_ACTIVE=12;
	private static final int FDLNA_CHECK=6001;
	private static final int FDLNA_GET_VOICE=6002;
	private static final int FDLNA_GET_VIDEO=6003;

	public static final int IMAGE_DARK = 0;
	public static final int IMAGE_LIGHT = 1;
	/**
	 * Thresholds used by onFling. A horizontal move of more than 200 px changes channel. A
	 * vertical move of more than 100 px changes brightness or volume.
	 */
	private static final int FLING_MIN_DISTANCE = 200;
	private static final int FLING_MIN_DISTANCE_S = 100;
	private static final int FLING_MIN_VELOCITY = 0;
	public static final int PROGRESS_STOP = 2;
	public static final int PROGRESS_START = 3;
	private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
	private static String actUrl;

	public static BaseAdapter myChannelAdapter;
	public static BaseAdapter myFavoritesAdapter;
	/**
	 * Channel group on display, read from the "group" extra in onCreate. Every ChannelIndex lookup
	 * refers to this group's list.
	 */
	public static int gid = 0;
	public static FrameLayout tabFrame_land;
	public static FrameLayout tabFrame_portrait;
	GestureDetector mGestureDetector;
	/**
	 * Set on the first window focus, so the player size is measured only once.
	 */
	private boolean screenSeted = false;
	/**
	 * When false, onWindowFocusChanged hands the orientation back to the sensor.
	 */
	private boolean screenLock = true;
	/**
	 * Earliest end time, as a yyyyMMddHHmmss number, among the programmes now on air. setEpgData
	 * schedules the next guide refresh from it.
	 */
	long updateEpgTimeMins = 0;
	/**
	 * Maps a channel id to a two-item array {now text, next text}. setEpgData and GETEPG_NULL fill
	 * it for the list adapters.
	 */
	public static HashMap<Integer, String[]> epgMap = new HashMap<Integer, String[]>();
	/**
	 * Maps a channel id to the yyyyMMddHHmmss number at which the channel was marked inactive.
	 * checkChannelOpen reopens the channel once the clock has passed that value.
	 */
	HashMap<Integer, Long> channelActivyState = new HashMap<Integer, Long>();
	/*
	 * ====================================================================
	 * Dlna Parameters Block Start 
	 * ====================================================================
	 */
	static {
		// Registered once, when the class loads. At JVM shutdown it dismisses the exit dialog and
		// nulls the shared static fields.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				if (PDialog !=null) {
					PDialog.dismiss();
				}
				myMediaFragment = null;
				myChannelTabFragment = null;
				myMediaFragment=null;
				myChannelAdapter=null;
				myFavoritesAdapter=null;
				myEpgHashMap=null;
				epgMap = null;
				Runtime.getRuntime().gc();
			}
		});
		
	}
	/**
	 * Created on first use by initDlnaPopupMenu and reused after that. Later popups only refresh
	 * it.
	 */
	private DlnaDeviceAdapter mDlnaDeviceAdapter;
	private PopupWindow mDlnaPopupMenu = null;
	/**
	 * Duration of the DLNA media in seek-bar units, which seekDlna treats as seconds through
	 * Util.secToTime. Position readings above it are ignored.
	 */
	private int mMediaDuration;
	private boolean mStartAutoPlayed;
	/**
	 * Play state shared by DLNA and TVDonkey. When neither flag is set, nothing has started yet,
	 * so the play button starts the current channel.
	 */
	private boolean dlnaPaused;
	private boolean dlnaPlaying;
	public static boolean isChange=false;
	/**
	 * State for the channel-change debounce. isChange is true while changeChannelRunnable is
	 * pending, and changeChannelTime holds the time of the last request.
	 */
	public static long changeChannelTime=0;
	public static boolean stop=false;
	/**
	 * Seek accumulator. seekTime collects signed milliseconds from the forward and back buttons,
	 * seekActionTime holds the time of the last tap, and isSeek is true while seekRunnable is
	 * pending.
	 */
	public static long seekActionTime=0;
	public static int seekTime=0;
	public static boolean isSeek=false;
	/**
	 * True while the TVDonkey device is the output. The local player calls are skipped while this
	 * flag or isDlnaMode is set.
	 */
	public static boolean isTVMode=false;
	/**
	 * Keeps the FDLNA_CHECK message chain alive. stopFDlna clears it.
	 */
	private boolean fdlnacheck=false;
	public static boolean isDlnaMode = false;
	public static boolean isScreenLand=false;
	public static boolean isMemuShow=false;
	public static boolean isVideoPlay=false;
	/**
	 * Exit progress dialog. It is static so the shutdown hook can dismiss it.
	 */
	public static ProgressDialog PDialog=null;
	
	/**
	 * Lists DLNA devices first and TVDonkey.deviceList entries after them. A position below the
	 * DLNA count is a Device. Any higher position is an entry whose [0] is compared with the
	 * selected IP and whose [1] is shown. With 2 DLNA devices, position 3 is deviceList entry 1.
	 */
	private class DlnaDeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 whenever the DLNA list is null. Otherwise it returns the DLNA count plus
			// mTVDonkey's count.
			return DLNAContainer.getInstance().getDevices() == null ? 0 : DLNAContainer.getInstance().getDevices().size()+GlobalApplication.getInstance().mTVDonkey.getSize();
		}

		@Override
		public Object getItem(int position) {
			// Returns null only when the DLNA list is null and TVDonkey reports no devices.
			if(DLNAContainer.getInstance().getDevices() == null){
				if (GlobalApplication.getInstance().mTVDonkey.getSize()<=0) {
					return null;
				}
			}
			if (position < DLNAContainer.getInstance().getDevices().size()) {
				return DLNAContainer.getInstance().getDevices().get(position);
			}else {
				return TVDonkey.deviceList.get(position-DLNAContainer.getInstance().getDevices().size());
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), GlobalApplication.getResourcesLayout("item_devices"), null);
				holder = new ViewHolder();
				holder.tv_name_item = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("tv_name_item"));
				holder.iv_device_item = (ImageView) convertView.findViewById(GlobalApplication.getResourcesId("iv_device_item"));
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position < DLNAContainer.getInstance().getDevices().size()) {
				// The renderer in use is drawn grey, but only while DLNA mode is on. In every
				// other case the row is black.
				if (DLNAContainer.getInstance().getDevices().get(position) == DLNAContainer.getInstance().getSelectedDevice()&&LiveIPTV.isDlnaMode) {
					holder.tv_name_item.setTextColor(Color.GRAY);
				}else {
					holder.tv_name_item.setTextColor(Color.BLACK);
				}
				holder.tv_name_item.setText(DLNAContainer.getInstance().getDevices().get(position).getFriendlyName());
			}else {
				// A TVDonkey row is grey when its IP is the selected one and TV mode is on.
				if (GlobalApplication.getInstance().mTVDonkey.getSelectIp().equals(TVDonkey.deviceList.get(position-DLNAContainer.getInstance().getDevices().size())[0])&&LiveIPTV.isTVMode) {
					holder.tv_name_item.setTextColor(Color.GRAY);
				}else {
					holder.tv_name_item.setTextColor(Color.BLACK);
				}
				// Only the first TVDonkey row gets a black icon background. The others are set to
				// transparent, so a recycled row does not keep the black background.
				if (position-DLNAContainer.getInstance().getDevices().size()==0) {
					holder.iv_device_item.setBackgroundColor(Color.BLACK);
				}else {
					holder.iv_device_item.setBackgroundColor(Color.TRANSPARENT);
				}
				holder.tv_name_item.setText(TVDonkey.deviceList.get(position-DLNAContainer.getInstance().getDevices().size())[1]);
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's views, stored as the view's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private TextView tv_name_item;
		private ImageView iv_device_item;
	}
	
	static class quilityViewHolder {
		private TextView tv_item;
		private ImageView iv_item;
	}
	private QuilityAdapter mQuilityAdapter;
	/**
	 * Shows the quality labels in data. The row whose tag equals m3u8QuilityChoose is drawn grey
	 * to mark the current choice.
	 */
	private class QuilityAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			quilityViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), GlobalApplication.getResourcesLayout("item_devices"), null);
				holder = new quilityViewHolder();
				holder.tv_item = (TextView) convertView.findViewById(GlobalApplication.getResourcesId("tv_name_item"));
				holder.iv_item = (ImageView) convertView.findViewById(GlobalApplication.getResourcesId("iv_device_item"));
				convertView.setTag(holder);
			}else {
				holder = (quilityViewHolder) convertView.getTag();
			}
			// data and tag share an index: tag[position] is the quality code for the label
			// data[position].
			if (tag[position]==GlobalApplication.getInstance().m3u8QuilityChoose) {
				holder.tv_item.setTextColor(Color.GRAY);
			}else {
				holder.tv_item.setTextColor(Color.BLACK);
			}
				
			holder.tv_item.setText(data[position]);
			return convertView;
		}
		
	}

	
	
	/*
	 * ======= Dlna Parameters Block End ======
	 */
	final String[] data;
	/**
	 * Parallel to data. The codes 3, 2 and 0 pair with the high, middle and auto labels, and
	 * m3u8QuilityChoose holds one of these codes.
	 */
	final int[] tag;
	private PopupWindow mQuilityPopupMenu = null;
	/**
	 * Popup sizes, taken from btnAir when a popup is built. onClick uses them in a negative y
	 * offset so each popup opens above its button.
	 */
	int q_popup_h;
	int q_popup_w;
	int popup_h;
	int popup_w;
	/**
	 * Maps a channel id to its programme list in the order it was loaded. setEpgData removes
	 * finished entries from the front, so index 0 is the current or the next programme.
	 */
	static HashMap<Integer, ArrayList<Epg>> myEpgHashMap;
	/**
	 * Reads the quality labels from GlobalApplication, so the application instance must exist
	 * before this activity is created.
	 */
	public LiveIPTV(){
		data = new String[]{GlobalApplication.getInstance().txt_high, GlobalApplication.getInstance().txt_middle, GlobalApplication.getInstance().txt_auto};
		tag = new int[]{3, 2, 0};
	}
	/**
	 * Brightness fraction. Fling gestures step it by 0.1, and onCreate seeds it from the system
	 * brightness divided by 100.
	 */
	float screen=0.4f;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If the intent delivered to this running activity has that flag bit set, the whole
		// process exits instead of handling it.
		if ((0x4000000 & intent.getFlags()) != 0) {
			System.exit(0);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs only on the first focus, when the layout has been measured. The stored sizes are
		// then replaced with the long or short side and its 16:10 height.
		if (hasFocus && !screenSeted) {
			VideoPlayer_h = myVideoLayout.getHeight();
			VideoPlayer_w = myVideoLayout.getWidth();
			screenSeted = true;
			Configuration newConfig = getResources().getConfiguration();
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isScreenLand(true);
				VideoPlayer_w = screenLongSide;
				VideoPlayer_h = VideoPlayer_w * 10 / 16;
			} else {
				isScreenLand(false);
				VideoPlayer_w = screenShortSide;
				VideoPlayer_h = VideoPlayer_w * 10 / 16;
			}
			LayoutReset();
		}
		// While rotation is unlocked, the requested orientation is handed back to the sensor
		// through myHandler.
		if (!screenLock) {
			myHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 500);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skipped while stopped, because onStop sets stop and onStart clears it. Rotations in the
		// background therefore do not rebuild the tab.
		if (!stop) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				isScreenLand(true);
				VideoPlayer_w = screenLongSide;
				VideoPlayer_h = VideoPlayer_w * 10/16;
				btnTurn.setBackgroundResource(GlobalApplication.getResourcesDrawable("shrink"));
				// The tab fragment goes into a different frame in each orientation, so it is
				// rebuilt on every change.
				initChannelTab();
				// LayoutReset needs the measured layout, which only exists after the first window
				// focus.
				if (screenSeted) {
					LayoutReset();
				}
			} else {
				isScreenLand(false);
				VideoPlayer_w = screenShortSide;
				VideoPlayer_h = VideoPlayer_w * 10 / 16;
				btnTurn.setBackgroundResource(GlobalApplication.getResourcesDrawable("enlarge"));
				initChannelTab();
				if (screenSeted) {
					LayoutReset();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(GlobalApplication.getResourcesLayout("live_main"));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		txt_now = getString(GlobalApplication.getResourcesString("jpiptv_channel_title_now"));
		txt_next = getString(GlobalApplication.getResourcesString("jpiptv_channel_title_next"));
		txt_null = getString(GlobalApplication.getResourcesString("jpiptv_channel_title_null"));
		// If there is no channel list yet, it is fetched on a worker thread. key and value are
		// parallel lists, so entry i of one pairs with entry i of the other. "sec" and "w" are
		// appended only when they have values.
		if (GlobalApplication.getChannelList() ==null||GlobalApplication.getChannelList().size()==0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String sec = Util.getSecCode();
						GlobalApplication ga = GlobalApplication.getInstance();
						ArrayList<String> key = new ArrayList<String>();
						ArrayList<String> value = new ArrayList<String>();
						key.add(0, "t");
						value.add(0, String.valueOf(ga.getUpdateTime()));
						key.add(1, "country");
						value.add(1, GlobalApplication.country);
						key.add(2, "mc");
						value.add(2, GlobalApplication.mac);
						key.add(3, "im");
						value.add(3, GlobalApplication.imei);
						
						if (sec.length()!=0) {
							key.add(key.size(), "sec");
							value.add(value.size(), sec);
						}
						String ssid = NetUtil.getWIFISSID(LiveIPTV.this);
						if (ssid!=null) {
							key.add(key.size(), "w");
							value.add(value.size(), ssid);
						}
						String r = NetUtil.doPost("http://media.example/iptv/channelList", key.toArray(new String[key.size()]), value.toArray(new String[value.size()]),true);
						if (r!=null&&r.length()!=0) {
							ga.setBaseData(r,null);
						}else {
							// state -1 records the failed download in GlobalApplication. The toast
							// goes through runOnUiThread because this code runs on a worker
							// thread.
							ga.state=-1;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(LiveIPTV.this, GlobalApplication.getResourcesString("download_error"), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					// Sent after success, failure or an exception alike, so the adapters redraw
					// with whatever data exists.
					myHandler.sendEmptyMessage(DATA_SET_CHANGED);
				}
			}).start();
		}
		if (getIntent() != null && getIntent().getExtras() != null) {
			gid = getIntent().getExtras().getInt("group", 0);
		}
		// Finds the current channel's position in the chosen group. If nothing matches,
		// ChannelIndex ends at 0. If the group is empty, ChannelIndex is left unchanged. If
		// getChannelNow throws IndexOutOfBoundsException, glid stays 0.
		int glid = 0;
		try {
			glid = GlobalApplication.getInstance().getChannelNow().chID;
		} catch (IndexOutOfBoundsException e) {
			e.getMessage();
		}
		for (int i = 0; i < GlobalApplication.getInstance().getMyGroupChannelList(gid).size(); i++) {
			if (glid == GlobalApplication.getInstance().getMyGroupChannelList(gid).get(i).chID) {
				GlobalApplication.getInstance().ChannelIndex = i;
				break;
			} else {
				GlobalApplication.getInstance().ChannelIndex = 0;
			}
		}
		
		// findView must run before the metrics check, because btnTurn is used there.
		findView();
		// The short and long sides are stored independently of orientation. Starting in landscape
		// also sets isScreenLand and shows the shrink icon.
		if (metrics.widthPixels > metrics.heightPixels) {
			screenShortSide = metrics.heightPixels;
			screenLongSide = metrics.widthPixels;
			isScreenLand(true);
			btnTurn.setBackgroundResource(GlobalApplication.getResourcesDrawable("shrink"));
		} else {
			screenShortSide = metrics.widthPixels;
			screenLongSide = metrics.heightPixels;
		}

		// Restores the tab fragment saved by onSaveInstanceState, under the same key.
		if (savedInstanceState != null) {
			myChannelTabFragment = getSupportFragmentManager().getFragment(savedInstanceState,
					LiveTabFragment.class.getName());
		}
		initView();
		initChannelList();
		try {
			// Seeds the fling brightness from the system setting. If the setting is missing,
			// screen keeps its 0.4 default.
			int curBrightnessValue = android.provider.Settings.System
					.getInt(getContentResolver(),
							android.provider.Settings.System.SCREEN_BRIGHTNESS);
			screen = (float) curBrightnessValue / 100;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Starts loading the guide; see the GETEPG case.
		myHandler.sendEmptyMessage(GETEPG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the tab fragment only when one exists. onCreate reads it back under
		// LiveTabFragment's class name.
		if (getSupportFragmentManager() != null&&myChannelTabFragment!=null) {
			getSupportFragmentManager().putFragment(outState,
					LiveTabFragment.class.getName(), myChannelTabFragment);
		}
	}

	/**
	 * Looks up every view by name through GlobalApplication.getResourcesId. Action bar and
	 * controller children are searched inside their parent layouts.
	 */
	private void findView() {
		myVideoLayout = findViewById(GlobalApplication.getResourcesId("myVideoLayout1"));
		myActionBarLayout = findViewById(GlobalApplication.getResourcesId("myActionBarLayout"));
		myTitleText = (TextView) myActionBarLayout
				.findViewById(GlobalApplication.getResourcesId("title_text"));
		btn_layout = myActionBarLayout
				.findViewById(GlobalApplication.getResourcesId("btn_menu_layout"));
		btnMenu = (Button) btn_layout
				.findViewById(GlobalApplication.getResourcesId("btn_menu"));
		btnSet = (Button) myActionBarLayout
				.findViewById(GlobalApplication.getResourcesId("btn_set"));
		btn_layout.setAnimation(AnimationUtils.loadAnimation(this, GlobalApplication.getResourcesAnim("h_right_left")));

		myControllerLayout = findViewById(GlobalApplication.getResourcesId("myControllerLayout"));
		myVoiceSeekBar = (SeekBar) myControllerLayout
				.findViewById(GlobalApplication.getResourcesId("VoiceSeekBar"));
		btnMediaState = (Button) myControllerLayout
				.findViewById(GlobalApplication.getResourcesId("btn_play_state"));
		btnLock = (Button) myControllerLayout
				.findViewById(GlobalApplication.getResourcesId("btn_screen_lock"));
		btnTurn = (Button) myControllerLayout
				.findViewById(GlobalApplication.getResourcesId("btn_screen_state"));
		btnAir = (Button) myControllerLayout
				.findViewById(GlobalApplication.getResourcesId("btn_dlna"));
		btnQuility= (Button) myControllerLayout.findViewById(GlobalApplication.getResourcesId("btn_quility_choose"));

		myImageView = (ImageView) findViewById(GlobalApplication.getResourcesId("mediaImageView"));
		myProgressBar = (ProgressBar) findViewById(GlobalApplication.getResourcesId("progressBar"));
		myChannelText = (TextView) findViewById(GlobalApplication.getResourcesId("channel_text"));
		myImageView.setBackgroundColor(Color.BLACK);
		myImageView.setVisibility(View.GONE);
		myVideoCtrl = findViewById(GlobalApplication.getResourcesId("myVideoControllerLayout"));
		myVideoCtrl.setVisibility(View.INVISIBLE);
		myVideoSeekBar = (SeekBar) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("VideoSeekBar"));
		myVideoTime =(TextView) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("txt_time"));
		btnForward = (Button) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("btn_forward"));
		btnBackward=(Button) myVideoCtrl.findViewById(GlobalApplication.getResourcesId("btn_backeard"));
		tabFrame_land = (FrameLayout) findViewById(GlobalApplication.getResourcesId("tabFramePort"));
		tabFrame_portrait = (FrameLayout) findViewById(GlobalApplication.getResourcesId("tabFrameLand"));
		btnLackOfTime = (Button)findViewById(GlobalApplication.getResourcesId("btn_lack_of_time"));
		btnInteractive = (Button)findViewById(GlobalApplication.getResourcesId("btn_interactive"));
		btnInteractiveRed = (Button)findViewById(GlobalApplication.getResourcesId("btn_interactive_red"));
		btnInteractiveYellow = (Button)findViewById(GlobalApplication.getResourcesId("btn_interactive_yellow"));
		txtInteractiveRed = (TextView)findViewById(GlobalApplication.getResourcesId("txt_interactive_red"));
		interactiveView = (WebView)findViewById(GlobalApplication.getResourcesId("interactive_webView"));
		btnX=(Button) findViewById(GlobalApplication.getResourcesId("btn_x"));
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initView() {
		myTitleText.setFocusable(false);
		btnMenu.setFocusable(false);
		btnSet.setFocusable(false);
		myVoiceSeekBar.setFocusable(false);
		btnMediaState.setFocusable(false);
		btnLock.setFocusable(false);
		btnTurn.setFocusable(false);
		btnAir.setFocusable(false);
		btnQuility.setFocusable(false);
		myProgressBar.setFocusable(false);
		myVideoSeekBar.setFocusable(false);
		btnForward.setFocusable(false);
		btnBackward.setFocusable(false);
		btnLackOfTime.setFocusable(false);
		btnInteractive.setFocusable(false);
		btnInteractiveRed.setFocusable(false);
		btnX.setFocusable(false);
		mGestureDetector = new GestureDetector(this, this);
		myVideoLayout.setOnTouchListener(this);
		myVideoLayout.setLongClickable(true);
		btnMenu.setOnClickListener(this);
		btnSet.setOnClickListener(this);
		if (isScreenLand) {
			btnMenu.setVisibility(View.VISIBLE);
			btnMenu.bringToFront();
			btnSet.setVisibility(View.GONE);
		} else {
			btnMenu.setVisibility(View.GONE);
			btnSet.setVisibility(View.VISIBLE);
			btnSet.bringToFront();
		}
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getMaxSystemVolumn();
		myVoiceSeekBar.setOnSeekBarChangeListener(this);
		btnMediaState.setOnClickListener(this);
		btnLock.setOnClickListener(this);
		btnTurn.setOnClickListener(this);
		btnAir.setOnClickListener(this);
		btnQuility.setOnClickListener(this);
		// Shows the label for the stored quality code. If no tag matches, for example a stored
		// value of 1, the choice is forced to 2 and the middle label is shown.
		for (int i = 0; i < tag.length; i++) {
			if (tag[i] ==GlobalApplication.getInstance().m3u8QuilityChoose) {
				btnQuility.setText(data[i]);
				break;
			}else if (i == tag.length - 1) {
				GlobalApplication.getInstance().m3u8QuilityChoose=2;
				btnQuility.setText(data[1]);
			}
		}
		btnLackOfTime.setOnClickListener(this);
		checkUserTime();
		initChannelTab();
		
		// The static field can still hold a fragment from an earlier instance. In that case the
		// old fragment is removed, and executePendingTransactions completes the removal before a
		// new fragment for the current ChannelIndex is added.
		if (myMediaFragment == null) {
			V2_MediaFragment ff = V2_MediaFragment.newInstance(this,GlobalApplication.getInstance().ChannelIndex);
			LogUtil.d(LOGTAG, "~~~ onCreate ~~~ getSupportFragmentManager().beginTransaction().add");
			getSupportFragmentManager().beginTransaction()
					.add(GlobalApplication.getResourcesId("container"),ff).commit();
			myMediaFragment = ff;
		} else {
			getSupportFragmentManager().beginTransaction().remove(myMediaFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			V2_MediaFragment ff = V2_MediaFragment.newInstance(this,GlobalApplication.getInstance().ChannelIndex);
			LogUtil.d(LOGTAG, "~~~ onCreate ~~~ getSupportFragmentManager().beginTransaction().add");
			getSupportFragmentManager().beginTransaction()
					.add(GlobalApplication.getResourcesId("container"),ff).commit();
			myMediaFragment = ff;
		}
		interactiveView.setWebViewClient(myWebViewClient);
		interactiveView.getSettings().setJavaScriptEnabled(true);
		btnX.setOnClickListener(this);
		GlobalApplication.getInstance().setAvtivity(this);
		GlobalApplication.getInstance().removeCheckme();
		GlobalApplication.getInstance().newCheckme(this);
		GlobalApplication.getInstance().startCheckme();
	}

	/**
	 * Always ends with a new LiveTabFragment tagged "tabTag". Any old one is removed and flushed
	 * first. In landscape the new fragment is added hidden for menuController to show later. In
	 * portrait it stays visible and btnSet takes btnMenu's place. isMemuShow is reset to false to
	 * match.
	 */
	public void initChannelTab() {
		myChannelTabFragment = (LiveTabFragment) getSupportFragmentManager().findFragmentByTag("tabTag");
		if (myChannelTabFragment!=null) {
			getSupportFragmentManager().beginTransaction().remove(myChannelTabFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			myChannelTabFragment = new LiveTabFragment();
		}else {
			myChannelTabFragment = new LiveTabFragment();
		}
		
		if (isScreenLand) {
			getSupportFragmentManager().beginTransaction().replace(GlobalApplication.getResourcesId("tabFrameLand"), myChannelTabFragment,"tabTag").commit();
			getSupportFragmentManager().beginTransaction().hide(myChannelTabFragment).commit();
			btnMenu.setVisibility(View.VISIBLE);
			btnMenu.bringToFront();
			btnSet.setVisibility(View.GONE);
		} else {
			getSupportFragmentManager().beginTransaction().replace(GlobalApplication.getResourcesId("tabFramePort"), myChannelTabFragment,"tabTag").commit();
			btnMenu.setVisibility(View.GONE);
			btnSet.setVisibility(View.VISIBLE);
			btnSet.bringToFront();
		}
		isMemuShow(false);
	}
	
	/**
	 * Starts playback of the stored ChannelIndex through the normal debounced channel change.
	 */
	public void initPlayer() {
		changeChannel(GlobalApplication.getInstance().ChannelIndex);
	}

	public void initChannelList() {
		// Builds the adapters over the group's channel and favourites lists. BUILD_LIST then
		// refreshes them and starts the player if the group is not empty.
		myChannelAdapter = new ChannelListAdapter(this, GlobalApplication.getInstance().getMyGroupChannelList(gid),gid);
		myFavoritesAdapter = new FavoritesListAdapter(this, GlobalApplication.getInstance().getGroupFavoritesList(gid),gid);
		myHandler.sendEmptyMessage(BUILD_LIST);
	}

	/**
	 * Updates the UI at once but defers the actual switch. Each call records the current time, and
	 * only the first call while isChange is false posts changeChannelRunnable. Example: taps at 0,
	 * 300 and 600 ms post the runnable once. At 500 ms it sees 200 ms since the last tap and
	 * reposts. At 1000 ms it sees 400 ms and reposts. At 1500 ms it switches once, to the last
	 * index.
	 */
	public void changeChannel(int index) {
		btnInteractive.setVisibility(View.INVISIBLE);
		// In local mode this restarts the interactive check and resumes the player. The casting
		// modes leave the local player alone.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				if (!isDlnaMode && !isTVMode) {
					startCheckInteractive();
					myMediaFragment.UserPlay();
				}
			}
		});
		GlobalApplication.getInstance().ChannelIndex = index;
		changeChannelTime=System.currentTimeMillis();
		setChannelTitle(index);
		if (!isChange) {
			isChange = true;
			myHandler.postDelayed(changeChannelRunnable, 500);
		}
	}

	/**
	 * Performs the switch only after 500 ms with no new request. In DLNA or TVDonkey mode the
	 * channel goes to the remote target; otherwise the media fragment changes stream.
	 * isVideo(false) hides the seek controls until the new source reports a duration.
	 */
	private Runnable changeChannelRunnable =new Runnable() {

		@Override
		public void run() {
			if (myMediaFragment!=null) {
				long t=System.currentTimeMillis()-changeChannelTime;
				if (t>=500) {
					isVideo(false);
					Channel channel =GlobalApplication.getInstance().getMyGroupChannelList(gid).get(GlobalApplication.getInstance().ChannelIndex);
					if (isDlnaMode|isTVMode) {
						changeDlnaFDlna();
					}else {
						myMediaFragment.changeChannel();
					}
					changeChannelTime =0;
					isChange=false;
				}else {
					myHandler.postDelayed(this, 500);
				}
			}
		}
	};

	/**
	 * Reads the chID at m_index, finds that chID's index in the group, and then follows the same
	 * debounced path as changeChannel. Unlike changeChannel, it does not restart the interactive
	 * check.
	 */
	public void changeChannelFromMyChannel(int m_index) {
		btnInteractive.setVisibility(View.INVISIBLE);
		int cid=GlobalApplication.getInstance().getMyGroupChannelList(gid).get(m_index).chID;
		int index = 0;
		for (int i = 0; i <= GlobalApplication.getInstance().getMyGroupChannelList(gid).size(); i++) {
			if (GlobalApplication.getInstance().getMyGroupChannelList(gid).get(i).chID==cid) {
				index = i;
				break;
			}
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				if (!isDlnaMode && !isTVMode) {
					myMediaFragment.UserPlay();
				}
			}
		});
		GlobalApplication.getInstance().ChannelIndex = index;
		changeChannelTime=System.currentTimeMillis();
		setChannelTitle(index);
		if (!isChange) {
			isChange = true;
			myHandler.postDelayed(changeChannelRunnable, 500);
		}
	}
	
	/**
	 * f_index points into the favourites list. The channel is matched by chID in the group list,
	 * or index 0 is used if it is not there, and then the same debounced switch runs.
	 */
	public void changeChannelFromFavorites(int f_index) {
		btnInteractive.setVisibility(View.INVISIBLE);
		int cid=GlobalApplication.getInstance().getGroupFavoritesList(gid).get(f_index).chID;
		int index = 0;
		for (int i = 0; i < GlobalApplication.getInstance().getMyGroupChannelList(gid).size(); i++) {
			if (GlobalApplication.getInstance().getMyGroupChannelList(gid).get(i).chID==cid) {
				index = i;
				break;
			}
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				if (!isDlnaMode && !isTVMode) {
					myMediaFragment.UserPlay();
				}
			}
		});
		GlobalApplication.getInstance().ChannelIndex = index;
		changeChannelTime=System.currentTimeMillis();
		setChannelTitle(index);
		if (!isChange) {
			isChange = true;
			myHandler.postDelayed(changeChannelRunnable, 500);
		}
	}

	/**
	 * If ChannelIndex is out of range, for example because the group shrank, both ChannelIndex and
	 * index are reset to 0. The titles are set on the UI thread.
	 */
	public void setChannelTitle(int index) {
		if (GlobalApplication.getInstance().getMyGroupChannelList(gid).size()<=GlobalApplication.getInstance().ChannelIndex) {
			GlobalApplication.getInstance().ChannelIndex=index=0;
		}
		final Channel myCh = GlobalApplication.getInstance().getMyGroupChannelList(gid).get(index);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myTitleText.setText(myCh.chname);
				myChannelText.setText(myCh.chname);
			}
		});
		LogUtil.d(LOGTAG,"~~~~~~" + myCh.getQuilityUrl());
	}

	public BaseAdapter getChannelData() {
		return myChannelAdapter;
	}

	public BaseAdapter getFavoritesData() {
		return myFavoritesAdapter;
	}

	/**
	 * Created on the activity's main thread, so every case runs on the UI thread. Worker threads
	 * send messages here instead of touching views. handleMessage always returns false.
	 */
	public Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BUILD_LIST:
				createList();
				break;
			case PROGRESS_STOP:
				// Hides the spinner and the channel name, then calls handleMessage directly with
				// IMAGE_LIGHT so the cover fades out in the same pass.
				if (myProgressBar != null && myProgressBar.isShown())
					myProgressBar.setVisibility(View.GONE);
				myChannelText.setVisibility(View.GONE);
				Message lightMsg = new Message();
				lightMsg.what =IMAGE_LIGHT;
				handleMessage(lightMsg);
				break;
			case PROGRESS_START:
				// Darkens the cover first and then puts the spinner in front of it.
				Message darkMsg = new Message();
				darkMsg.what =IMAGE_DARK;
				handleMessage(darkMsg);
				if (myProgressBar != null && !myProgressBar.isShown()) {
					myProgressBar.setVisibility(View.VISIBLE);
					myProgressBar.bringToFront();
				}
				myProgressBar.bringToFront();
				break;
			case PLAYER_START:
				initPlayer();
				break;
			case DATA_SET_CHANGED:
				channelListNotifyChanged();
				break;
			case IMAGE_LIGHT:
				// Fades the cover from 1 to 0.1 alpha over 1 s while setting it GONE. The check
				// for VISIBLE keeps repeated messages from restarting the fade.
				if (myImageView != null && myImageView.getVisibility() == View.VISIBLE) {
					Animation am = new AlphaAnimation(1, 0.1f);
					am.setDuration(1000);
					myImageView.startAnimation(am);
					myImageView.setVisibility(View.GONE);
				}
				break;
			case IMAGE_DARK:
				// Fades the black cover in over 600 ms, hides the seek controls and shows the
				// channel name on top.
				if (myImageView != null && myImageView.getVisibility() != View.VISIBLE) {
					myImageView.setBackgroundColor(Color.BLACK);
					Animation am = new AlphaAnimation(0.1f, 1);
					am.setDuration(600);
					myImageView.startAnimation(am);
					myImageView.setVisibility(View.VISIBLE);
					myVideoCtrl.setVisibility(View.INVISIBLE);
					myChannelText.setVisibility(View.VISIBLE);
					myChannelText.bringToFront();
				}
				break;
			case GETEPG:
				// If the guide is empty, a worker thread checks the server for it. If the guide is
				// already loaded, setEpgData recomputes the texts; the timed refresh works this
				// way.
				if (myEpgHashMap==null||myEpgHashMap.size()==0) {
					new Thread(new getEpgRunnable(LiveIPTV.this)).start();
				}else {
					setEpgData();
				}
				break;
			case GETEPG_BY_DB:
				getEpgDataByDB();
				break;
			case GETEPG_BY_JSON:
				getEpgDataByJSON((JSONObject)msg.obj);
				break;
			case GETEPG_NULL:
				// Fills every channel of group 0, not only gid, with an empty now text and the
				// no-data text.
				String txt_null = getString(GlobalApplication.getResourcesString("jpiptv_channel_title_null"));
				for (Channel ch : GlobalApplication.getInstance().getMyGroupChannelList(0)) {
					epgMap.put(ch.chID, new String[]{"",txt_null});
				}
				channelListNotifyChanged();
				break;
			case CHANNEL_NOT_ACTIVE:
				// Marks the current channel closed and shows when it may come back. startTime is a
				// yyyyMMddHHmmss number, so substring(4, 12) keeps MMddHHmm, which is shown as
				// "MM/dd HH:mm" followed by the programme name. Entry 0 is used if it has not
				// started yet, otherwise entry 1. With no usable entry, a fixed string resource is
				// shown instead.
				String not_activit = getString(GlobalApplication.getResourcesString("jpiptv_channel_not_activity"));
				if (myProgressBar != null && myProgressBar.isShown())
					myProgressBar.setVisibility(View.GONE);
				Channel ch = GlobalApplication.getInstance().getMyGroupChannelList(gid).get(GlobalApplication.getInstance().ChannelIndex);
				addChannelCloseMap(ch.chID);
				String time_long;
				if (myEpgHashMap!=null&&myEpgHashMap.containsKey(ch.chID)&&myEpgHashMap.get(ch.chID).size()>0) {
					long dateNow = Long.parseLong(GlobalApplication.yyyyMMddHHmmss.format(new Date()));
					String time = "";
					String name = "";
					if (myEpgHashMap.get(ch.chID).get(0).startTime>dateNow) {
						time = String.valueOf(myEpgHashMap.get(ch.chID).get(0).startTime).substring(4, 12);
						name = myEpgHashMap.get(ch.chID).get(0).pgname;
					}else {
						if (myEpgHashMap.get(ch.chID).size()>1) {
							time = String.valueOf(myEpgHashMap.get(ch.chID).get(1).startTime).substring(4, 12);
							name = myEpgHashMap.get(ch.chID).get(1).pgname;
						}
					}
					
					if (time.length()>0) {
						time_long = new StringBuilder(time.substring(0, 2)).append("/").
								append(time.substring(2, 4)).append(" ").
								append(time.substring(4, 6)).append(":").
								append(time.substring(6)).append(name).toString();
					}else {
						time_long = getString(GlobalApplication.getResourcesString("jpiptv_channel_tow_day_long"));
					}
				}else {
					time_long = getString(GlobalApplication.getResourcesString("jpiptv_channel_tow_day_long"));
				}
				myChannelText.setText(not_activit+time_long);
				break;
			case CHANNEL_CLOSE_ACTIVE:
				// Marks the current channel inactive and requests it again. The debounced change
				// then shows the not-active message in casting modes.
				setChannelClose();
				changeChannel(GlobalApplication.getInstance().ChannelIndex);
				break;
			case FDLNA_CHECK:
				// Repeats every 30 s while fdlnacheck is set. stopFDlna clears the flag, which
				// ends the chain at the next tick.
				if (fdlnacheck) {
					GlobalApplication.getInstance().mTVDonkey.ConnectionCheck();
					myHandler.sendEmptyMessageDelayed(FDLNA_CHECK, 30000);
				}
				break;
			case FDLNA_GET_VOICE:
				getMaxDeviceVolumn();
				break;
			case 7001:
				GlobalApplication.getInstance().startThread();
				break;
			case GlobalApplication.NETWORK_CHECK:
				System.out.println("Total elapsed http request/response time in milliseconds: " + NetUtil.elapsedTime);
				// If NetUtil.elapsedTime is above 800 ms, the red warning is shown. From 501 to
				// 800 ms the yellow one is shown, and at 500 ms or less nothing is shown.
				if (NetUtil.elapsedTime >500) {
					if (NetUtil.elapsedTime>800) {
						showInteractiveRed();
					}else {
						showInteractiveYellow();
					}
				}
				break;
			case AUTO_INCREASING:
				// Polls the remote position once a second. Pending messages are removed first, so
				// only one chain exists even if startAutoIncreasing was also called elsewhere.
				stopAutoIncreasing();
				getPositionInfo();
				startAutoIncreasing();
				break;
			default:
				break;
			}
			return false;
		}
	});

	private void createList() {
		// An empty group starts nothing. The list refresh also depends on the tab frame having
		// been found.
		if (GlobalApplication.getInstance().getMyGroupChannelList(gid).size() != 0) {
			if (tabFrame_land != null) {
				channelListNotifyChanged();
			}
			myHandler.sendEmptyMessage(PLAYER_START);
		}
	}

	public void channelListNotifyChanged() {
		// Both adapters may be null after shutdown, so each one is checked.
		if (myChannelAdapter != null) {
			myChannelAdapter.notifyDataSetChanged();
		}
		if (myFavoritesAdapter != null) {
			myFavoritesAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onBackPressed() {
		if (interactiveView.getVisibility()==View.VISIBLE) {
			if (interactiveView.canGoBack()) {
				interactiveView.goBack();
			}else {
				closeInteractive();
			}
		}else {
			showExitDialog();
		}
	}

	@Override
	public void onPause() {
		LogUtil.v(LOGTAG, "~~~ onPause ~~~");
		// Only local playback pauses. A remote device keeps playing while the activity is hidden.
		if (!isDlnaMode && !isTVMode && myMediaFragment != null) {
			myMediaFragment.SystemPause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtil.v(LOGTAG, "~~~ onStop ~~~");
		// stop blocks onConfigurationChanged and the DLNA-mode reset in stopDlna until onStart. In
		// TV mode the Wi-Fi lock is kept so the device link stays up. Otherwise it is released.
		stop = true;
		GlobalApplication.getInstance().updateList();
		if (!isDlnaMode&&!isTVMode) {
			GlobalApplication.getInstance().stopCheckme();
		}
		if (isTVMode) {
			NetUtil.takeWifiLock(getApplicationContext());
		}else {
			NetUtil.releaseWifiLock();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// While this screen runs, ChannelIndex is an index into the group. Before shutdown it is
		// converted to the same channel's index in the full channel list.
		if (GlobalApplication.getInstance().getMyGroupChannelList(gid).size()>0) {
			int glid=GlobalApplication.getInstance().getMyGroupChannelList(gid).get(GlobalApplication.getInstance().ChannelIndex).chID;
			for (int i = 0; i < GlobalApplication.getInstance().getChannelList().size(); i++) {
				if (glid==GlobalApplication.getInstance().getChannelList().get(i).chID) {
					GlobalApplication.getInstance().ChannelIndex = i;
					break;
				}
			}
		}
		shutdown();
		LogUtil.v(LOGTAG, "~~~ onDestroy ~~~");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		LogUtil.v(LOGTAG, "~~~ onStart ~~~");
		stop = false;
		super.onStart();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		LogUtil.v(LOGTAG, "~~~ onResume ~~~");
		// The volume bar is re-read because the volume may have changed while the activity was in
		// the background.
		myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Low-profile system UI and the sensor orientation are applied only on API 14 and later.
		// Rotation is locked again (screenLock is reset) on every resume.
		if (Build.VERSION.SDK_INT >= 14) {
			if (isScreenLand) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				btnTurn.setBackgroundResource(GlobalApplication.getResourcesDrawable("shrink"));
			}else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				btnTurn.setBackgroundResource(GlobalApplication.getResourcesDrawable("enlarge"));
			}
		}
		screenLock = true;
		btnLock.setBackgroundResource(GlobalApplication.getResourcesDrawable("unlockturn"));
		GlobalApplication.getInstance().startCheckme();
		// Resumes local playback that onPause or the settings button paused, and sets the pause
		// icon to match.
		if (!isDlnaMode&&!isTVMode&&!myMediaFragment.isPlay()) {
			myMediaFragment.SystemPlay();
			btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
		}
		if (NetUtil.isWIFIActivate(this)) {
			NetUtil.takeWifiLock(this);
		}
		
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointerCount = event.getPointerCount();
		LogUtil.d(LOGTAG, " ~~~ pointerCount" + pointerCount);
		// The gesture detector drives onSingleTapUp and onFling for the video layout.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		LogUtil.v(LOGTAG, "~~~ onDown");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		LogUtil.v(LOGTAG, "~~~ onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		LogUtil.v(LOGTAG, "~~~ onSingleTapUp");
		// A single tap toggles the action bar and recomputes the video and footer controls.
		myActBarCtrl();
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		LogUtil.v(LOGTAG, "~~~ onScroll");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		LogUtil.v(LOGTAG, "~~~ onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		LogUtil.v(LOGTAG, "~~~ onFling");
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Changing channel needs at least two channels, and ChannelIndex wraps. With 5
			// channels, a left swipe from 4 goes to 0 and a right swipe from 0 goes to 4.
			if (GlobalApplication.getInstance().getMyGroupChannelSize(gid) > 1) {
				GlobalApplication.getInstance().ChannelIndex++;
				GlobalApplication.getInstance().ChannelIndex %= GlobalApplication.getInstance().getMyGroupChannelSize(gid);
				changeChannel(GlobalApplication.getInstance().ChannelIndex);
			}
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			if (GlobalApplication.getInstance().getMyGroupChannelSize(gid) > 1) {
				GlobalApplication.getInstance().ChannelIndex--;
				if (GlobalApplication.getInstance().ChannelIndex < 0) {
					GlobalApplication.getInstance().ChannelIndex = GlobalApplication.getInstance().getMyGroupChannelSize(gid) - 1;
				} else {
					GlobalApplication.getInstance().ChannelIndex %= GlobalApplication.getInstance().getMyGroupChannelSize(gid);
				}
				changeChannel(GlobalApplication.getInstance().ChannelIndex);
			}
		}else if (e1.getX()<VideoPlayer_w/2) {
			// Each upward or downward fling steps brightness by 0.1. setBrightness clamps the
			// result.
			if (e1.getY()-e2.getY()>FLING_MIN_DISTANCE_S&&Math.abs(velocityX)>FLING_MIN_VELOCITY) {
				screen=screen+0.1f;
				setBrightness(screen);
			}else if(e2.getY()-e1.getY()>FLING_MIN_DISTANCE_S&&Math.abs(velocityX)>FLING_MIN_VELOCITY){
				screen=screen-0.1f;
				setBrightness(screen);
			}
		}else {
			if (e1.getY()-e2.getY()>FLING_MIN_DISTANCE_S&&Math.abs(velocityX)>FLING_MIN_VELOCITY){
				// Remote volume steps by 1 when the device maximum is 20 or less, and by 10
				// otherwise, clamped to 0..max. With max 100 at 95, one step goes to 100. A max of
				// 0 means the maximum is unknown, so in TV mode it is fetched instead of changing
				// the volume.
				if (isDlnaMode||isTVMode) {
					if (myVoiceSeekBar.getMax()==0) {
						if (isTVMode) {
							getMaxDeviceVolumn();
						}
					} else {
						int v = 0;
						if (myVoiceSeekBar.getMax()<=20) {
							v=myVoiceSeekBar.getProgress()+1; 
						}else {
							v = myVoiceSeekBar.getProgress()+10;
						}
						if (myVoiceSeekBar.getMax()>=v) {
							setAirVoice(v);
						}else {
							setAirVoice(myVoiceSeekBar.getMax());
						}
					}
				} else {
					// Local volume uses the system stream, and the bar is re-read to show the new
					// level.
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
					myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			} else if (e2.getY() - e1.getY() >FLING_MIN_DISTANCE_S && Math.abs(velocityX) > FLING_MIN_VELOCITY){
				if (isDlnaMode||isTVMode) {
					if (myVoiceSeekBar.getMax()==0) {
						if (isTVMode) {
							getMaxDeviceVolumn();
						}
					} else {
						int v;
						if (myVoiceSeekBar.getMax()<=20) {
							v=myVoiceSeekBar.getProgress() - 1; 
						}else {
							v = myVoiceSeekBar.getProgress() - 10;
						}
						if (v>=0) {
							setAirVoice(v);
						}else {
							setAirVoice(0);
						}
					}
				} else {
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,  AudioManager.FLAG_PLAY_SOUND);
					myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}
		}
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The volume is applied only when the drag ends, not on every progress change.
		if (!isDlnaMode && !isTVMode) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
		} else {
			setAirVoice(seekBar.getProgress());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu shows the action bar and toggles the landscape menu. Left and right change channel
		// with wraparound while the menu is closed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				myActionBarLayout.setVisibility(View.VISIBLE);
				myActionBarLayout.bringToFront();
				menuController();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// With the menu open, left and right call LiveTabFragment.change() and then fall
				// through to the default key handling.
				if (!isMemuShow) {
					GlobalApplication.getInstance().ChannelIndex--;
					if (GlobalApplication.getInstance().ChannelIndex < 0) {
						GlobalApplication.getInstance().ChannelIndex = GlobalApplication.getInstance()
								.getMyGroupChannelSize(gid) - 1;
					} else {
						GlobalApplication.getInstance().ChannelIndex %= GlobalApplication
								.getInstance().getMyGroupChannelSize(gid);
					}
					changeChannel(GlobalApplication.getInstance().ChannelIndex);
					return true;
				} else {
					((LiveTabFragment) myChannelTabFragment).change();
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (!isMemuShow) {
					GlobalApplication.getInstance().ChannelIndex++;
					GlobalApplication.getInstance().ChannelIndex %= GlobalApplication
							.getInstance().getMyGroupChannelSize(gid);
					changeChannel(GlobalApplication.getInstance().ChannelIndex);
					return true;
				} else {
					((LiveTabFragment) myChannelTabFragment).change();
				}
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (!isMemuShow) {
					myActBarCtrl();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// In local mode this hides the overlays, then falls through to super so the system
				// still changes the volume.
				if (!isDlnaMode && !isTVMode && myActionBarLayout.getVisibility() == View.VISIBLE) {
					myActionBarLayout.setVisibility(View.INVISIBLE);
					menuController();
					videoControl();
					footerController();
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back with the menu open shows the action bar and calls menuController, which
				// closes the menu; the key is consumed.
				if (isMemuShow) {
					myActionBarLayout.setVisibility(View.VISIBLE);
					myActionBarLayout.bringToFront();
					menuController();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == GlobalApplication.getResourcesId("btn_play_state")) {
			// Each casting mode has three states. While playing, the button pauses. While paused,
			// it resumes; DLNA resumes from the time shown in myVideoTime. When neither, it starts
			// the current channel.
			if (isDlnaMode) {
				if (dlnaPlaying) {
					pauseDlna();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
				} else if (dlnaPaused) {
					String pausePosition = myVideoTime.getText().toString().trim();
					goonDlna(pausePosition);
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				} else {
					playDlna(GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).getQuilityUrl());
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				}
			} else if (isTVMode) {
				if (dlnaPlaying) {
					pauseFDlna();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
				} else if (dlnaPaused) {
					goonFDlna();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				} else {
					playFDlna(GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).chID);
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				}
			} else {
				if (myMediaFragment.isPlay()) {
					myMediaFragment.UserPause();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
				} else {
					myMediaFragment.UserPlay();
					btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
				}

			}
		} else if (v.getId() == GlobalApplication.getResourcesId("btn_screen_state")) {
			// Forcing an orientation locks rotation. onWindowFocusChanged hands it back to the
			// sensor only when screenLock is false.
			if (isScreenLand) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				((Button) v).setBackgroundResource(GlobalApplication.getResourcesDrawable("shrink"));
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				((Button) v).setBackgroundResource(GlobalApplication.getResourcesDrawable("enlarge"));
			}
			screenLock = true;
			btnLock.setBackgroundResource(GlobalApplication.getResourcesDrawable("lockturn"));
		} else if (v.getId() == GlobalApplication.getResourcesId("btn_menu")) {
			menuController();
		} else if (v.getId() == GlobalApplication.getResourcesId("btn_set")) {
			// Leaving for settings cancels the pending interactive check, stops the checkme task
			// and pauses local playback.
			myHandler.removeCallbacks(checkInteractiveRunnable);
			GlobalApplication.getInstance().stopCheckme();
			if (!isDlnaMode && !isTVMode && myMediaFragment.isPlay()) {
				myMediaFragment.SystemPause();
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
			}
			startActivity(new Intent().setClass(this, MainSet.class));
		} else if (v.getId() == GlobalApplication.getResourcesId("btn_dlna")) {
			if (mDlnaPopupMenu != null && mDlnaPopupMenu.isShowing()) {
				mDlnaPopupMenu.dismiss();
			} else {
				getDlnaPopupMenuInstance();
				// A y offset of minus (button height + popup height) opens the popup above btnAir.
				// popup_h is set by initDlnaPopupMenu, which is called just before.
				mDlnaPopupMenu.showAsDropDown(btnAir, 0, -(btnAir.getHeight() + popup_h));
			}
		}else if (v.getId() == GlobalApplication.getResourcesId("btn_forward")) {
			// Each tap adds 15 s to seekTime, and seekRunnable applies the total 500 ms after the
			// last tap. Three quick taps seek 45 s once. Taps count only while isVideoPlay is
			// true.
			if (isVideoPlay) {
				myMediaFragment.PlayerPause();
				seekTime+=15000;
				seekActionTime=System.currentTimeMillis();
				if (!isSeek) {
					isSeek=true;
					myHandler.postDelayed(seekRunnable, 500);
				}
			}
		}else if (v.getId() == GlobalApplication.getResourcesId("btn_backeard")) {
			if (isVideoPlay) {
				myMediaFragment.PlayerPause();
				seekTime-=15000;
				seekActionTime=System.currentTimeMillis();
				if (!isSeek) {
					isSeek=true;
					myHandler.postDelayed(seekRunnable, 500);
				}
			}
		}else if (v.getId() == GlobalApplication.getResourcesId("btn_x")) {
			closeInteractive();
		}else if (v.getId() == GlobalApplication.getResourcesId("btn_lack_of_time")) {
			myHandler.removeCallbacks(checkInteractiveRunnable);
			GlobalApplication.getInstance().stopCheckme();
			Intent intent = new Intent();
			intent.setClass(this, MainSet.class);
			Bundle bundle = new Bundle();
			bundle.putInt("state", 1);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if (v.getId() == GlobalApplication.getResourcesId("btn_quility_choose")) {
			if (mQuilityPopupMenu != null && mQuilityPopupMenu.isShowing()) {
				mQuilityPopupMenu.dismiss();
			} else {
				getQuilityPopupMenuInstance();
				mQuilityPopupMenu.showAsDropDown(btnQuility, 0, -(btnQuility.getHeight() + q_popup_h));
			}
		}
	}

	/**
	 * Waits until 500 ms have passed since the last seek tap, reposting itself for the remaining
	 * 500 - t ms.
	 */
	private Runnable seekRunnable=new Runnable() {
		@Override
		public void run() {
			long t=System.currentTimeMillis()-seekActionTime;
			if (t>=500) {
				seek();
				seekActionTime=0;
			}else {
				myHandler.postDelayed(this, 500-t);
			}
		}
	};
	
    
	/* 
	 * DLNA Function Start
	 */
	
	public synchronized void seek(){
		// Applies the accumulated seekTime, in milliseconds, in one step, clamped to 0..max. DLNA
		// works in seek-bar seconds (seekTime / 1000). TV mode adds the raw value to the bar's
		// progress. Local playback adds it to the binder's millisecond position. A total of zero
		// does nothing.
		if(seekTime==0)return;
		if (!isSeek) {
			return;
		}
		if (isDlnaMode) {
			int t= myVideoSeekBar.getProgress()+seekTime/1000;
			if (t>myVideoSeekBar.getMax()) {
				t=myVideoSeekBar.getMax();
			}
			if (t<0) {
				t=0;
			}
			seekDlna(Util.secToTime(t));
		}else if (isTVMode) {
			int t= myVideoSeekBar.getProgress()+seekTime;
			if (t>myVideoSeekBar.getMax()) {
				t=myVideoSeekBar.getMax();
			}
			if (t<0) {
				t=0;
			}
			seekFDlna(t);
		}else {
			// Local example: at 10,000 ms with seekTime -15,000, the target clamps to 0 and the
			// bar shows second 0.
			int t=V2_MediaFragment.myBinder.getCurrentPosition()+seekTime;
			if (t>V2_MediaFragment.myBinder.getDuration()) {
				t=V2_MediaFragment.myBinder.getDuration();
			}
			if (t<0) {
				t=0;
			}
			V2_MediaFragment.myBinder.seekTo(t);
			setVideoTime(t/1000, Util.secToTime(t/1000));
		}
		seekTime=0;
		isSeek=false;
	}
	
	/**
	 * Builds a new popup on every call, so the device list always reflects the latest discovery.
	 */
	public void getDlnaPopupMenuInstance() {
		initDlnaPopupMenu();
		mDlnaPopupMenu.setAnimationStyle(GlobalApplication.getResourcesStyl("AnimationIn_Out"));
	}
	
	/**
	 * Unregisters the device listener and calls mTVDonkey.stop whenever the popup closes.
	 */
	public void removeDlnaPopupMenuInstance() {
		DLNAContainer.getInstance().setDeviceChangeListener(null);
		mDlnaPopupMenu.dismiss();
		GlobalApplication.getInstance().mTVDonkey.stop();
	}
	
	public void initDlnaPopupMenu() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View popupMenu = layoutInflater.inflate(GlobalApplication.getResourcesLayout("popup_list"), null);
		ListView list = (ListView) popupMenu.findViewById(GlobalApplication.getResourcesId("devices_listView"));
		if (mDlnaDeviceAdapter == null) {
			mDlnaDeviceAdapter = new DlnaDeviceAdapter();
		} else {
			// An existing adapter is kept and only redrawn, so its rows follow the current device
			// lists.
			refresh();
		}
		GlobalApplication.getInstance().mTVDonkey.run(mDlnaDeviceAdapter);
		LogUtil.d(LOGTAG,"mDevices size:" + DLNAContainer.getInstance().getDevices().size());
		View instructionsView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(GlobalApplication.getResourcesLayout("item_devices"), null, false);
		((TextView) instructionsView.findViewById(GlobalApplication.getResourcesId("tv_name_item"))).setText("Local Device");
		// The header row at list position 0 returns to local playback. This is why item clicks
		// subtract 1 from the position.
		list.addHeaderView(instructionsView);
		instructionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDlnaMode||isTVMode) {
					stopAir();
					myMediaFragment.UserPlay();
				}
				removeDlnaPopupMenuInstance();
			}
		});
		list.setAdapter(mDlnaDeviceAdapter);
		
		// Device changes may arrive on another thread, so the refresh is posted to the UI thread.
		DLNAContainer.getInstance().setDeviceChangeListener(new DLNAContainer.DeviceChangeListener() {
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

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Device d =DLNAContainer.getInstance().getSelectedDevice();
				String ip= GlobalApplication.getInstance().mTVDonkey.getSelectIp();
				int p=position-1;
				int dlandsize=DLNAContainer.getInstance().getDevices().size();
				if (d!=null) {
					if (p>=dlandsize) {
						stopDlna(d);
					}else {
						if (d!=DLNAContainer.getInstance().getDevices().get(p)) {
							stopDlna(d);
						}
					}
				}
				// An empty IP means no TVDonkey device is selected, so nothing needs stopping
				// there.
				if (ip.length()>0) {
					if (p-dlandsize<0) {
						GlobalApplication.getInstance().mTVDonkey.deleteIp();
						stopFDlna();
					} else {
						if (!ip.equals(TVDonkey.deviceList.get(p-dlandsize)[0])) {
							GlobalApplication.getInstance().mTVDonkey.deleteIp();
							stopFDlna();
						}
					}
				}
				// Only channels of type "H" are cast over DLNA; other channels show the
				// unsupported message. The device volume is read 2 s later.
				if (p<dlandsize) {
					DLNAContainer.getInstance().setSelectedDevice(DLNAContainer.getInstance().getDevices().get(p));
					setController(new MultiPointController());

					if (GlobalApplication.mDlnaController == null || DLNAContainer.getInstance().getSelectedDevice() == null) {
						LiveIPTV.this.showMassage("Invalidate operation please try again", Toast.LENGTH_SHORT);
						LogUtil.d(LOGTAG + "~~~ DLNA ~~~", "Controller or Device is null, finish this activity");
					}else {
						if (GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).type.equals("H")) {
							playDlna(GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).getQuilityUrl());
							myMediaFragment.change2DlnaMode();
							myHandler.sendEmptyMessageDelayed(FDLNA_GET_VOICE, 2000);
							btnAir.setBackgroundResource(GlobalApplication.getResourcesDrawable("airplay_blue"));
						
						}else {
							showMassage( getString(GlobalApplication.getResourcesString("dlna_unsupported")), Toast.LENGTH_LONG);
						}
					}
				}else {
					// After the TVDonkey device is selected, the channel id is sent to it. This
					// branch closes the popup itself and returns early.
					GlobalApplication.getInstance().mTVDonkey.selectIp(TVDonkey.deviceList.get(p-dlandsize)[0]);
					if (GlobalApplication.getInstance().mTVDonkey==null||GlobalApplication.getInstance().mTVDonkey.getSelectIp().length()==0) {
						LiveIPTV.this.showMassage("Invalidate operation please try again", Toast.LENGTH_SHORT);
						LogUtil.d(LOGTAG + "~~~ TVDonkey ~~~", "Controller or Device is null, finish this activity");
					}else {
						playFDlna(GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).chID);
						myMediaFragment.change2DlnaMode();
						myHandler.sendEmptyMessageDelayed(FDLNA_GET_VOICE, 2000);
						btnAir.setBackgroundResource(GlobalApplication.getResourcesDrawable("airplay_blue"));
						removeDlnaPopupMenuInstance();
						return;
					}
				}
				removeDlnaPopupMenuInstance();
			}
		});
		mDlnaPopupMenu = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is three buttons wide and two buttons high. popup_h is also used for the
		// offset in onClick.
		popup_h=btnAir.getHeight()* 2;
		popup_w=btnAir.getWidth() * 3;
		mDlnaPopupMenu.setHeight(popup_h);
		mDlnaPopupMenu.setWidth(popup_w);
		mDlnaPopupMenu.setOutsideTouchable(true);
		mDlnaPopupMenu.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside closes the popup through removeDlnaPopupMenuInstance, which also
				// unregisters the listener.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					removeDlnaPopupMenuInstance();
					return true;
				}
				return false;
			}
		});
		mDlnaPopupMenu.setFocusable(true);
		mDlnaPopupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	private void refresh() {
		if (mDlnaDeviceAdapter != null) {
			mDlnaDeviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * May be called from worker threads, so the channel name change is posted to the UI thread.
	 */
	public void isDlnaMode(boolean isDlna) {
		isDlnaMode = isDlna;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myChannelText.setVisibility(View.VISIBLE);
				myChannelText.bringToFront();
			}
		});
	}
	public void isFDlnaMode(boolean isFDlna) {
		isTVMode = isFDlna;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myChannelText.setVisibility(View.VISIBLE);
				myChannelText.bringToFront();
			}
		});
	}

	/**
	 * Keeps the first controller ever set. Once GlobalApplication.mDlnaController exists, later
	 * calls do nothing.
	 */
	private void setController(MultiPointController controller) {
		if (GlobalApplication.mDlnaController == null) {
			GlobalApplication.mDlnaController = controller;
		}
	}
	
	/**
	 * An inactive channel only shows the not-active message. Otherwise DLNA plays the URL of an
	 * "H" channel and TV mode plays by channel id. Either way the interactive check restarts.
	 */
	private void changeDlnaFDlna() {
		Channel ch =GlobalApplication.getInstance().getMyGroupChannelList(gid).get(GlobalApplication.getInstance().ChannelIndex);
		if (!ch.isActive) {
			myHandler.sendEmptyMessage(CHANNEL_NOT_ACTIVE);
		}else {
			if (isDlnaMode) {
				if (ch.type.equals("H")) {
					playDlna(ch.getQuilityUrl());
					startCheckInteractive();
				}else {
					showMassage( getString(GlobalApplication.getResourcesString("dlna_unsupported")), Toast.LENGTH_LONG);
				}
			}else if (isTVMode) {
				playFDlna(ch.chID);
				startCheckInteractive();
			}
		}
		
	}

	private synchronized void playDlna(final String path) {
		dlnaPaused = false;
		btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
		setCurrentTime(ZEROTIME);
		myVideoSeekBar.setMax(0);
		// While the user drags, this listener pauses polling. Releasing the bar seeks to the
		// chosen second and restarts polling.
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
		
		// The controller's play call blocks, so it runs on a worker thread. On success, DLNA mode
		// turns on and 1 s polling starts. On failure, stopAir returns to local playback. The
		// duration is requested either way.
		new Thread() {
			@Override
			public void run() {
				final boolean isSuccess = GlobalApplication.mDlnaController.play(DLNAContainer.getInstance().getSelectedDevice(), path);
				if (isSuccess) {
					LogUtil.d(LOGTAG+"~~~ DLNA ~~~", "play success");
					isDlnaMode(true);
					videoControl();
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
							stopAir();
						}
					});
					LogUtil.d(LOGTAG+"~~~ DLNA ~~~", "play failed..");
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtil.d(LOGTAG+"~~~ DLNA ~~~", "play success and start to get media duration");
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
	 * Switches to TV mode and starts polling without waiting for any reply from the device.
	 */
	private synchronized void playFDlna(final int chid) {
		btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
		setCurrentTime(ZEROTIME);
		myVideoSeekBar.setMax(0);
		myVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				startAutoIncreasing();
				int progress = seekBar.getProgress();
				seekFDlna(progress);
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
		isFDlnaMode(true);
		// Sends the start command: "1," followed by the channel id and the sec code.
		GlobalApplication.getInstance().mTVDonkey.send("1,"+chid+","+Util.getSecCode());
		videoControl();
		// The connection check is first scheduled 50 s after the first start while fdlnacheck is
		// off. Later starts do not add a second chain.
		if (!fdlnacheck) {
			myHandler.sendEmptyMessageDelayed(FDLNA_CHECK, 50000);
			fdlnacheck=true;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d(LOGTAG+"~~~ FDLNA ~~~", "play success and start to get media duration");
				dlnaPlaying = true;
				startAutoIncreasing();
				getMediaDuration();
			}
		});
		
	}
	
	/**
	 * Stops polling at once and restarts it only if the remote pause fails.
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
						}else {
							startAutoIncreasing();
						}
					}
				});
			}
		}.start();
	}
	
	private synchronized void pauseFDlna(){
		stopAutoIncreasing();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
			}
		});
		// Sends "3" and marks the state as paused without waiting for confirmation.
		GlobalApplication.getInstance().mTVDonkey.send("3");
		dlnaPaused = true;
		dlnaPlaying = false;
	}
	
	/**
	 * Restores the airplay icon, requests the current channel again, resets the volume bar to the
	 * system stream, stops polling, and then stops whichever remote target is active.
	 */
	private synchronized void stopAir() {
		btnAir.setBackgroundResource(GlobalApplication.getResourcesDrawable("airplay"));
		changeChannel(GlobalApplication.getInstance().ChannelIndex);
		getMaxSystemVolumn();
		stopAutoIncreasing();
		if (isDlnaMode) {
			stopDlna(DLNAContainer.getInstance().getSelectedDevice());
		}
		if (isTVMode) {
			stopFDlna();
		}
	}
	
	private synchronized void stopDlna(final Device d) {
			new Thread() {
				@Override
				public void run() {
					final boolean isSuccess = GlobalApplication.mDlnaController.stop(d);
					// DLNA mode is cleared only when the stop succeeds and the activity is not
					// stopped.
					if((isSuccess&&!stop)){
						isDlnaMode(false);
					}
				}
			}.start();
	}

	/**
	 * Clearing fdlnacheck ends the FDLNA_CHECK chain at its next tick.
	 */
	protected void stopFDlna() {
		GlobalApplication.getInstance().mTVDonkey.deleteIp();
		isTVMode=false;
		fdlnacheck=false;
	}

	/**
	 * pausePosition is the time text taken from myVideoTime. Polling restarts only after a
	 * successful resume.
	 */
	private synchronized void goonDlna(final String pausePosition) {
		new Thread() {
			@Override
			public void run() {
				final boolean isSuccess = GlobalApplication.mDlnaController.goon(DLNAContainer.getInstance().getSelectedDevice(), pausePosition);
				if (isSuccess) {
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
	
	private synchronized void goonFDlna() {
		GlobalApplication.getInstance().mTVDonkey.send("2");
		dlnaPlaying = true;
		LogUtil.d(LOGTAG, "~~~ Go on to play success. ~~~");
		startAutoIncreasing();
	}

	private synchronized void getMaxDeviceVolumn() {
		new Thread() {
			@Override
			public void run() {
				if (GlobalApplication.getInstance().mTVDonkey.getSelectIp().length()>0) {
					GlobalApplication.getInstance().mTVDonkey.sendreturn("5", new TVDonkey.sendCallback() {
						@Override
						public void get(String data) {
							// The TVDonkey reply is "max/current"; for example "30/12" sets the
							// bar's max to 30 and its progress to 12. A part that cannot be parsed
							// resets both to 0.
							String[] s = data.split("/");
							try {
								myVoiceSeekBar.setMax(Integer.valueOf(s[0]));
								myVoiceSeekBar.setProgress(Integer.valueOf(s[1]));
							}catch (NumberFormatException e) {
								LogUtil.d(LOGTAG, "~~~ get max volumn value failed.. ~~~");
								myVoiceSeekBar.setMax(0);
								myVoiceSeekBar.setProgress(0);
							}
						}
					});
				}else {
					// If the DLNA device reports no maximum (0 or less), 15 is used instead.
					final int maxVolumnValue = GlobalApplication.mDlnaController.getMaxVolumeValue(DLNAContainer.getInstance().getSelectedDevice());
					if (maxVolumnValue <= 0) {
						LogUtil.d(LOGTAG, "~~~ get max volumn value failed.. ~~~");
						myVoiceSeekBar.setMax(15);
					} else {
						LogUtil.d(LOGTAG, "~~~ get max volumn value success, the value is ~~~" + maxVolumnValue);
						myVoiceSeekBar.setMax(maxVolumnValue);
					}
					myVoiceSeekBar.setProgress(GlobalApplication.mDlnaController.getVoice(DLNAContainer.getInstance().getSelectedDevice()));
				}
			}
		}.start();

	}

	private synchronized void setAirVoice(final int voice) {
		if (isDlnaMode) {
			new Thread() {
				@Override
				public void run() {
					// The bar moves only after the renderer accepts the new volume.
					final boolean isSuccess = GlobalApplication.mDlnaController.setVoice(DLNAContainer.getInstance().getSelectedDevice(), voice);
					if (isSuccess) {
						myVoiceSeekBar.setProgress(voice);
					}
				}
			}.start();
		}else if (isTVMode) {
			GlobalApplication.getInstance().mTVDonkey.send("6,"+voice);
			myVoiceSeekBar.setProgress(voice);
			// Re-reads the device volume 2 s after the last change. The pending read is removed
			// first, so a burst of swipes causes only one read.
			myHandler.removeMessages(FDLNA_GET_VOICE);
			myHandler.sendEmptyMessageDelayed(FDLNA_GET_VOICE, 2000);
		}
	}

	private void setCurrentTime(final String time) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread because callers include worker threads.
				myVideoTime.setText(time);
			}
		});
	}

	private void startAutoIncreasing() {
		// A message 1 s later starts the polling chain that the AUTO_INCREASING case keeps going.
		myHandler.sendEmptyMessageDelayed(AUTO_INCREASING, 1000);
	}

	private void stopAutoIncreasing() {
		myHandler.removeMessages(AUTO_INCREASING);
	}

	/**
	 * Get Position Info
	 */
	private synchronized void getPositionInfo() {
		// Reads the remote position off the UI thread: from the DLNA controller in DLNA mode, or
		// from TVDonkey.nowVideo in TV mode.
		new Thread() {
			@Override
			public void run() {
				if (isDlnaMode) {
					final String position = GlobalApplication.mDlnaController.getPositionInfo(DLNAContainer.getInstance().getSelectedDevice());
					LogUtil.d(LOGTAG, "~~~ Get position info and the value is ~~~" + position);
					// Readings that are empty, NOT_IMPLEMENTED, zero or past mMediaDuration are
					// dropped, so the bar never jumps past the end.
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
				} else if (isTVMode) {
					// TVDonkey.nowVideo holds "max/now"; "3600/125" sets max 3600 and progress
					// 125. A first field of "0" resets progress to 0, and a missing or non-numeric
					// part sets 0.
					String[] s = TVDonkey.nowVideo.split("/");
					if ("0".equals(s[0])) {
						myVideoSeekBar.setProgress(0);
					}else {
						try {
							int max=Integer.valueOf(s[0]);
							if (myVideoSeekBar.getMax()!=max) {
								myVideoSeekBar.setMax(max);
							}
						}catch (NumberFormatException|IndexOutOfBoundsException e) {
							myVideoSeekBar.setMax(0) ;
						}
						try {
							int now = Integer.valueOf(s[1]);
							myVideoSeekBar.setProgress(now);							
						}catch (NumberFormatException|IndexOutOfBoundsException e) {
							myVideoSeekBar.setProgress(0);
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Get Media Duration
	 */
	private synchronized void getMediaDuration() {
		// Decides whether the remote stream is seekable. A usable DLNA duration, or a non-zero
		// first field of TVDonkey.nowVideo, sets isVideo(true) and the bar's max. Otherwise
		// isVideo(false) hides the seek controls.
		new Thread() {
			@Override
			public void run() {
				if (isDlnaMode) {
					final String mediaDuration = GlobalApplication.mDlnaController.getMediaDuration(DLNAContainer.getInstance().getSelectedDevice());
					mMediaDuration = Util.getIntLength(mediaDuration);
					LogUtil.d(LOGTAG, "~~~ Get media duration and the value is ~~~" + mMediaDuration);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(mediaDuration) || NOT_IMPLEMENTED.equals(mediaDuration) || mMediaDuration <= 0) {
								myHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										LogUtil.e(LOGTAG, "~~~ Get media duration failed, retry later. ~~~" + "Duration:" + mediaDuration + "intLength:"
												+ mMediaDuration);
									}
								}, 1000);
								isVideo(false);
							} else {
								isVideo(true);
								myVideoSeekBar.setMax(mMediaDuration);
							}
						}
					});
				}else if (isTVMode) {
					String[] s = TVDonkey.nowVideo.split("/");
					if ("0".equals(s[0])) {
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 1000);
						isVideo(false);
					}else{
						try {
							isVideo(true);
							myVideoSeekBar.setMax(Integer.valueOf(s[0])) ;
						}catch (NumberFormatException e) {
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Seek
	 * 
	 * @param targetPosition
	 */
	private synchronized void seekDlna(final String targetPosition) {
		new Thread() {
			@Override
			public void run() {
				if (isDlnaMode) {
					// On success the bar jumps to the target second straight away instead of
					// waiting for the next poll.
					boolean isSuccess = GlobalApplication.mDlnaController.seek(DLNAContainer.getInstance().getSelectedDevice(), targetPosition);
					if (isSuccess) {
						LogUtil.d(LOGTAG, "~~~ seek success ~~~");
						myVideoSeekBar.setProgress(Util.getIntLength(targetPosition));
					} else {
						LogUtil.d(LOGTAG, "~~~ seek failed.. ~~~");
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Polling resumes only if playback is running, so a paused stream does
							// not move the bar.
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

	private synchronized void seekFDlna(final int progress){
		new Thread() {
			@Override
			public void run() {
				if (isTVMode) {
					// Sends "8," followed by the target and moves the bar without waiting for a
					// reply.
					GlobalApplication.getInstance().mTVDonkey.send("8,"+progress);
					myVideoSeekBar.setProgress(progress);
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
	
	public void myActBarCtrl() {
		headerController();
		videoControl();
		footerController();
	}
	
	@SuppressLint("NewApi")
	public void isScreenLand(boolean isLand) {
		isScreenLand=isLand;
		if (Build.VERSION.SDK_INT >= 14) {
			if (isScreenLand) {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}else {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}
	
	public void isMemuShow(boolean isShow) {
		isMemuShow=isShow;
	}
	
	public void isVideo(boolean isVideo) {
		isVideoPlay=isVideo;
	}
	
	/**
	 * Called with the stream's length and seek listener. The forward and back buttons get click
	 * handlers only for seekable content.
	 */
	public void isVideo(boolean isVideo,int maxtime,SeekBar.OnSeekBarChangeListener listener) {
		isVideoPlay=isVideo;
		myVideoSeekBar.setMax(maxtime);
		myVideoSeekBar.setOnSeekBarChangeListener(listener);
		videoControl();
		if (isVideo) {
			btnBackward.setOnClickListener(this);
			btnForward.setOnClickListener(this);
		}
	}	
	
	public void setVideoTime(int progress,String time){
		myVideoSeekBar.setProgress(progress);
		setCurrentTime(time);
	}
	
	/**
	 * Hiding the action bar also calls menuController. Because the bar is no longer visible, that
	 * call closes any open landscape menu.
	 */
	public void headerController() {
		if (myActionBarLayout.getVisibility() == View.VISIBLE) {
			myActionBarLayout.setVisibility(View.INVISIBLE);
			menuController();
		} else {
			myActionBarLayout.setVisibility(View.VISIBLE);
			myActionBarLayout.bringToFront();
		}
	}
	
	/**
	 * The seek controls are visible only when the menu is closed, the content is seekable or cast,
	 * and the action bar is visible. The update is posted so worker threads can call this method.
	 */
	public void videoControl() {
		if (myVideoCtrl != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isMemuShow&&(isVideoPlay|isDlnaMode|isTVMode)
							&&myActionBarLayout.getVisibility() == View.VISIBLE) {
						myVideoCtrl.setVisibility(View.VISIBLE);
						myVideoCtrl.bringToFront();
					} else {
						myVideoCtrl.setVisibility(View.INVISIBLE);
					}
				}
			});
			
		}
	}
	/**
	 * Does anything only in landscape. It opens the menu when the menu is closed and the action
	 * bar is visible, and closes it otherwise.
	 */
	public void menuController() {
		if (isScreenLand) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(GlobalApplication.getResourcesAnim("t_right_left"), GlobalApplication.getResourcesAnim("t_left_right"));
			// Opening the menu hides the controller, fades btnSet in and hides the lack-of-time
			// button while the animation starts.
			if (!isMemuShow&&myActionBarLayout.getVisibility() != View.INVISIBLE) {
				ft.show(myChannelTabFragment).commit();
				myControllerLayout.setVisibility(View.INVISIBLE);
				isMemuShow(true);
				footerController();
				videoControl();
				Animation myAnim = AnimationUtils.loadAnimation(this, GlobalApplication.getResourcesAnim("alpha_in"));
				myAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (btnLackOfTime.getVisibility()==View.VISIBLE) {
							btnLackOfTime.setVisibility(View.INVISIBLE);
						}
						btnSet.setVisibility(View.VISIBLE);
						btnSet.bringToFront();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				btnSet.startAnimation(myAnim);
			} else {
				ft.hide(myChannelTabFragment).commit();
				myControllerLayout.setVisibility(View.VISIBLE);
				myControllerLayout.bringToFront();
				myVoiceSeekBar.setProgress(am
						.getStreamVolume(AudioManager.STREAM_MUSIC));
				isMemuShow(false);
				footerController();
				videoControl();
				// Closing the menu fades btnSet out and runs checkUserTime again once the fade
				// ends.
				if (btnSet.getVisibility() == View.VISIBLE) {
					Animation myAnim = AnimationUtils.loadAnimation(this, GlobalApplication.getResourcesAnim("alpha_out"));
					myAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							btnSet.setVisibility(View.GONE);
							checkUserTime();
						}
					});
					btnSet.startAnimation(myAnim);
				}
			}
		}
	}	
	
	public void footerController(){
		if (myControllerLayout != null) {
			// The controller bar is shown only while the action bar is visible and the menu is
			// closed.
			if (isMemuShow||myActionBarLayout.getVisibility()!=View.VISIBLE) {
				myControllerLayout.setVisibility(View.INVISIBLE);
			} else {
				myControllerLayout.setVisibility(View.VISIBLE);
				myControllerLayout.bringToFront();
			}
		}
	}
	
	/**
	 * Saves the current chID as last_time_choose, then posts a form body to the interactive
	 * endpoint in the WebView. The sec field is included only when Util.getSecCode() is non-empty.
	 * myWebViewClient handles the links the loaded page opens.
	 */
	private Runnable checkInteractiveRunnable = new Runnable() {
		@Override
		public void run() {
			GlobalApplication.getInstance().getSettings().edit().putInt("last_time_choose", GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).chID).commit();
			String m2 = Util.getSecCode();
			if (m2.length()!=0){
				String value = "app=wist&sec="+m2+"&mac="+GlobalApplication.getInstance().getMac()+
						"&uid="+GlobalApplication.getInstance().getInstallid()+
						"&ch="+GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).chID;
				interactiveView.postUrl("http://media.example/iptv/interactive", EncodingUtils.getBytes(value, "UTF-8"));
			}else{
				String value = "app=wist&mac="+GlobalApplication.getInstance().getMac()+
						"&uid="+GlobalApplication.getInstance().getInstallid()+
						"&ch="+GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex).chID;
				interactiveView.postUrl("http://media.example/iptv/interactive", EncodingUtils.getBytes(value, "UTF-8"));
			}
		}
	};
	
	WebViewClient myWebViewClient = new WebViewClient() {  
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// A URL containing "iptv:" runs the command made of the text after the first five
			// characters, so "iptv:hidden" gives "hidden". Every other URL loads in the same
			// WebView. Returning true keeps navigation inside it.
			if (url.indexOf("iptv:")!=-1) {
				dolink(url.substring(5));
			}else {  
				interactiveView.loadUrl(url);
			}
		return true;  
		}  
		
		// "hidden" hides both the button and the page. "closed" blanks the page and hides it but
		// leaves the button. Any other value becomes the target of the interactive button.
		public void dolink(String mUrl){
			if (mUrl.equals("hidden")) {
				btnInteractive.setVisibility(View.INVISIBLE);
				if (interactiveView.getVisibility() !=View.INVISIBLE) {
					interactiveView.setVisibility(View.INVISIBLE);
					btnX.setVisibility(View.INVISIBLE);
				}
			}else if(mUrl.equals("closed")){
				interactiveView.loadUrl("about:blank");
				if (interactiveView.getVisibility() !=View.INVISIBLE) {
					interactiveView.setVisibility(View.INVISIBLE);
					btnX.setVisibility(View.INVISIBLE);
				}
			}else {
				// The value is stored as actUrl, and the button blinks from 0.1 to 1 alpha every
				// 500 ms for six reverses. Tapping it loads "http:" + actUrl, shows the page,
				// shows btnX after 3 s and pauses local playback. A button that is already visible
				// is left unchanged.
				if (btnInteractive.getVisibility() != View.VISIBLE) {
					btnInteractive.setVisibility(View.VISIBLE);
					btnInteractive.bringToFront();
					AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
					alphaAnimation1.setDuration(500);
					alphaAnimation1.setRepeatCount(6);
					alphaAnimation1.setRepeatMode(Animation.REVERSE);
					btnInteractive.setAnimation(alphaAnimation1);
					alphaAnimation1.start();
					actUrl=mUrl;
					btnInteractive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							interactiveView.loadUrl("http:"+actUrl);
							if (interactiveView.getVisibility() !=View.VISIBLE) {
								interactiveView.setVisibility(View.VISIBLE);
								interactiveView.bringToFront();
								LiveIPTV.this.myHandler.postDelayed(new Thread(new Runnable() {
									@Override
									public void run() {
										Animation myAnim = AnimationUtils.loadAnimation(getBaseContext(), GlobalApplication.getResourcesAnim("alpha_in"));
										myAnim.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {
											}

											@Override
											public void onAnimationRepeat(Animation animation) {
											}

											@Override
											public void onAnimationEnd(Animation animation) {
												btnX.setVisibility(View.VISIBLE);
												btnX.bringToFront();
											}
										});
										btnX.startAnimation(myAnim);
									}
								}), 3000);
							}
							if (!isDlnaMode && !isTVMode && myMediaFragment.isPlay()) {
								myMediaFragment.UserPause();
								btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("play"));
							}
						}
					});
				}
			}
		}
	};
	
	public void startCheckInteractive(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnInteractive.setVisibility(View.INVISIBLE);
			}
		});
		myHandler.removeCallbacks(checkInteractiveRunnable);
		// Any earlier pending check is cancelled, so the request is sent 5 s after the last
		// channel change.
		myHandler.postDelayed(checkInteractiveRunnable, 1000*5);
	}
	
	public void closeInteractive(){
		// Does nothing unless the page is visible. When it is, it blanks the page, clears its
		// history and cache, and resumes local playback.
		if (interactiveView.getVisibility() ==View.VISIBLE) {
			interactiveView.setVisibility(View.INVISIBLE);
			btnX.setVisibility(View.INVISIBLE);
			interactiveView.loadUrl("about:blank");
			interactiveView.clearHistory();
			interactiveView.clearCache(true);
			if (!isDlnaMode && !isTVMode && !myMediaFragment.isPlay()) {
				myMediaFragment.UserPlay();
				btnMediaState.setBackgroundResource(GlobalApplication.getResourcesDrawable("pause"));
			}
		}
	}
	
	public void showInteractiveRed(){
		// Blinks the red warning for one run plus 12 reverse repeats of 1 s each, about 13 s, then
		// hides it. A warning that is already showing is not restarted.
		if (btnInteractiveRed.getVisibility() != View.VISIBLE) {
			txtInteractiveRed.setVisibility(View.VISIBLE);
			btnInteractiveRed.setVisibility(View.VISIBLE);
			btnInteractiveRed.bringToFront();
			AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
			alphaAnimation1.setDuration(1000);
			alphaAnimation1.setRepeatCount(12);
			alphaAnimation1.setRepeatMode(Animation.REVERSE);
			btnInteractiveRed.setAnimation(alphaAnimation1);
			alphaAnimation1.start();
			alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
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
	
	public void showInteractiveYellow(){
		// Same blink as the red warning, but without the extra text view.
		if (btnInteractiveYellow.getVisibility() != View.VISIBLE) {
			btnInteractiveYellow.setVisibility(View.VISIBLE);
			btnInteractiveYellow.bringToFront();
			AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
			alphaAnimation1.setDuration(1000);
			alphaAnimation1.setRepeatCount(12);
			alphaAnimation1.setRepeatMode(Animation.REVERSE);
			btnInteractiveYellow.setAnimation(alphaAnimation1);
			alphaAnimation1.start();
			alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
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
	
	public void addChannelCloseMap(int cid){
		// Stores the current time as a yyyyMMddHHmmss number under the channel id.
		long dateNow = Long.parseLong(GlobalApplication.yyyyMMddHHmmss.format(new Date()));
		channelActivyState.put(cid, dateNow);
	}
	
	public void removeChannelCloseMap(int cid){
		if (channelActivyState.containsKey(cid)) {
			channelActivyState.remove(cid);
		}
	}
	
	public void setChannelClose(){
		// Records the close time for the current channel and marks it inactive, so changeDlnaFDlna
		// shows the not-active message.
		Channel ch = GlobalApplication.getInstance().getMyGroupChannelList(gid).get(GlobalApplication.getInstance().ChannelIndex);
		addChannelCloseMap(ch.chID);
		ch.isActive=false;
	}
	
	public void checkChannelOpen(Channel ch){
		// A channel closed at a time number ending in 120000 reopens on the first check whose time
		// number is larger, so at least one second later. A channel that was never closed is
		// simply marked active.
		if (channelActivyState.containsKey(ch.chID)) {
			long dateNow = Long.parseLong(GlobalApplication.yyyyMMddHHmmss.format(new Date()));
			if (channelActivyState.get(ch.chID)<dateNow) {
				ch.isActive=true;
				removeChannelCloseMap(ch.chID);
			}
		}else {
			ch.isActive=true;
		}
	}
	
	
	//===============EPG Check Block Start===========================================
	String txt_now = "" ;
	String txt_next = "" ;
	String txt_null = "" ;
	/**
	 * Fetches the guide version check off the UI thread and answers through myHandler.
	 */
	class getEpgRunnable implements Runnable {
		/**
		 * A weak reference, so this thread does not keep a finished activity in memory. It is
		 * checked before and after the network call.
		 */
		WeakReference<LiveIPTV> myActivity;
		
		public getEpgRunnable(LiveIPTV a) {
			myActivity = new WeakReference<LiveIPTV>(a);
		}
		
		@Override
		public void run() {
			if (myActivity.get() != null ) {
				// "0" means no guide is stored, so the server is asked for everything.
				String epg_version = GlobalApplication.getInstance().getSettings().getString("epg_version", "0");
				String r = NetUtil.doPost("http://media.example/iptv/liveEPG", new String[]{"ver"}, new String[]{epg_version},true);
				if (myActivity.get() != null) {
					if (r!=null&&r.length()!=0) {
						// A reply of "1" means the stored guide is used. A JSON reply is parsed on
						// the UI thread. Invalid JSON falls back to the database if a version
						// exists, otherwise to the no-data texts.
						if ("1".equals(r)) {
							myActivity.get().myHandler.sendEmptyMessage(GETEPG_BY_DB);
						}else {
							JSONObject epgJson;
							try {
								epgJson = new JSONObject(r);
								Message msg=new Message();
								msg.what=GETEPG_BY_JSON;
								msg.obj=epgJson;
								myActivity.get().myHandler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
								if (!epg_version.equals("0")) {
									myActivity.get().myHandler.sendEmptyMessage(GETEPG_BY_DB);	
								}else{
									myActivity.get().myHandler.sendEmptyMessage(GETEPG_NULL);
								}
							}
						}
					}else {
						// An empty or failed reply falls back to the database copy.
						myActivity.get().myHandler.sendEmptyMessage(GETEPG_BY_DB);
					}
				}
			} 
		}
	}
	
	
	public void getEpgDataByDB(){
		DB db= new DB(getApplicationContext());
		// Loads every stored entry grouped by channel. A non-empty result goes to setEpgData.
		myEpgHashMap = db.getEpgListAll(db.getWritableDatabase());
		db.close();
		if (myEpgHashMap.size()==0) {
			// with no version the guide was just asked for in full: no guide, no asking again
			boolean asked = "0".equals(GlobalApplication.getInstance().getSettings().getString("epg_version", "0"));
			// The version is reset so that the next request asks for the full guide.
			GlobalApplication.getInstance().getSettings().edit().putString("epg_version", "0").commit();
			myHandler.sendEmptyMessage(asked ? GETEPG_NULL : GETEPG);
		}else {
			setEpgData();
		}
	}
	
	public void getEpgDataByJSON(JSONObject epgJson){
		// A reply without "ver" or "epgs" falls back to the database copy.
		if (epgJson.isNull("ver")||epgJson.isNull("epgs")) {
			myHandler.sendEmptyMessage(GETEPG_BY_DB);
		}else {
			try {
				// The new version is stored before the entries are parsed.
				GlobalApplication.getInstance().getSettings().edit().putString("epg_version", epgJson.getString("ver")).commit();
				JSONArray arr = epgJson.getJSONArray("epgs");
				if (arr.length() > 0) {
					JSONObject[] epgList = Util.getJSONArrayToJSONObjectArray(arr);
					myEpgHashMap = new HashMap<>();
					Epg temp;
					ArrayList<Epg>addToDBList= new ArrayList<>();
					// Groups entries by channel in server order. An entry missing a field is
					// skipped, and the rest still load.
					for (JSONObject epg : epgList) {
						temp=new Epg();
						try {
							temp.chID = epg.getInt("ch");
							temp.startTime=epg.getLong("st");
							temp.endTime=epg.getLong("et");
							temp.dura=epg.getInt("dura");
							temp.pgname=epg.getString("pgname");
							if (myEpgHashMap.get(temp.chID)!=null) {
								myEpgHashMap.get(temp.chID).add(temp);
							}else {
								ArrayList<Epg> tempArr=new ArrayList<>();
								tempArr.add(temp);
								myEpgHashMap.put(temp.chID, tempArr);
							}
							addToDBList.add(temp);
						} catch (JSONException e) {
							LogUtil.d(LOGTAG, "JSONException :" + e.getMessage());
						}
					}
					DB db= new DB(getApplicationContext());
					int n = db.insertEpg(db.getWritableDatabase(),addToDBList);
					// If nothing was written to the database, the version goes back to "0" so the
					// next check downloads the full guide.
					if (n==0) {
						GlobalApplication.getInstance().getSettings().edit().putString("epg_version", "0").commit();
					}
					db.close();
				}else {
					// An empty list shows the no-data texts. setEpgData still runs below.
					myHandler.sendEmptyMessage(GETEPG_NULL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setEpgData();
	}
	
	/**
	 * Builds the now and next texts for every channel in group 0 and schedules the next refresh
	 * for the earliest programme end.
	 */
	public void setEpgData(){
		if (myEpgHashMap!=null&&myEpgHashMap.size()>0) {
			long dateNow = Long.parseLong(GlobalApplication.yyyyMMddHHmmss.format(new Date()));
			updateEpgTimeMins=0;
			for (Channel ch : GlobalApplication.getInstance().getMyGroupChannelList(0)) {
				ArrayList<Epg> temp = myEpgHashMap.get(ch.chID);
				if (temp !=null) {
					// Removes started entries that have already ended. With entries 10:00–11:00
					// and 11:00–12:00 at 11:30, the first is removed and the second becomes "now".
					while (temp.size()>0&&temp.get(0).startTime <=dateNow&&
							(temp.get(0).endTime<=dateNow||temp.get(0).startTime>dateNow)) {
						temp.remove(0);
					}
					if (temp !=null) {
						if (temp.size()>0) {
							// Four cases: only a future entry (next text only), current plus next,
							// current only, or nothing (the no-data text).
							if (temp.get(0).startTime>dateNow) {
								epgMap.put(ch.chID, new String[]{"",getEpgShowTextNext(temp.get(0))});
							}else{
								// A programme on air reopens a channel that was closed earlier,
								// once its stored close time has passed.
								if (!ch.isActive) {
									checkChannelOpen(ch);
								}
								if (temp.size()>1) {
									epgMap.put(ch.chID, new String[]{getEpgShowTextNow(temp.get(0)),getEpgShowTextNext(temp.get(1))});
								}else if (temp.size()==1) {
									epgMap.put(ch.chID, new String[]{getEpgShowTextNow(temp.get(0)),txt_null});
								}
							}
						}else {
							epgMap.put(ch.chID, new String[]{"",txt_null});
						}
					}else{
						epgMap.put(ch.chID, new String[]{txt_null,txt_null});
					}
					if (temp.size()==0) {
						continue;
					}
					// Keeps the smallest end time among the current entries across all channels.
					if (updateEpgTimeMins==0) {
						updateEpgTimeMins=temp.get(0).endTime;
					}else if (temp.get(0).endTime<updateEpgTimeMins){
						updateEpgTimeMins=temp.get(0).endTime;
					}
				}
			}
			if (updateEpgTimeMins !=0) {
				try {
					// Both values are parsed to epoch milliseconds, and 15 s is added. If the
					// earliest end is 90 s from now, GETEPG fires in 105 s.
					long delayTime =transferStringDateToLong("yyyyMMddHHmmss", updateEpgTimeMins+"")-transferStringDateToLong("yyyyMMddHHmmss", dateNow+"")+1000*15;
					myHandler.sendEmptyMessageDelayed(GETEPG, delayTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			myHandler.sendEmptyMessage(DATA_SET_CHANGED);
		}else {
			// No guide at all shows the no-data texts.
			myHandler.sendEmptyMessage(GETEPG_NULL);
		}
	}
	
	public String getEpgShowTextNow(Epg epg){
		String s;
		// startTime is a yyyyMMddHHmmss number, so substring(8, 12) is HHmm; 2030 plus "News"
		// shows "2030:News". Without times, the localized "now" prefix is used.
		if (ChannelListFragment.instance().isShowTime) {
			String timeNow=String.valueOf(epg.startTime).substring(8, 12);
			s = new StringBuilder(timeNow).append(":").append(epg.pgname).toString();
		}else {
			s = new StringBuilder(txt_now).append(epg.pgname).toString();
		}
		return s;
	}
	
	public String getEpgShowTextNext(Epg epg){
		String s;
		// Same format as the now text, with the "next" prefix when times are off.
		if (ChannelListFragment.instance().isShowTime) {
			String timeNext=String.valueOf(epg.startTime).substring(8, 12);
			s = new StringBuilder(timeNext).append(":").append(epg.pgname).toString();
		}else {
			s = new StringBuilder(txt_next).append(epg.pgname).toString();
		}
		return s;
	}
	
	private static Long transferStringDateToLong(String formatDate,String date)throws ParseException {   
		// Parses with the default time zone and returns epoch milliseconds. A malformed string
		// throws ParseException to the caller.
		SimpleDateFormat sdf = new SimpleDateFormat(formatDate);   
		Date dt=sdf.parse(date);  
		return dt.getTime();
	}
	//===============EPG Check Block End===========================================
	
	
	//===============Quility Check Block Start===========================================
	public void getQuilityPopupMenuInstance() {
		initQuilityPopupMenu();
		mQuilityPopupMenu.setAnimationStyle(GlobalApplication.getResourcesStyl("AnimationIn_Out"));
	}
	
	public void removeQuilityPopupMenuInstance() {
		mQuilityPopupMenu.dismiss();
	}
	
	/**
	 * Choosing a different code stores it and requests the current channel again, so the stream
	 * restarts at the new quality. Choosing the current code only closes the popup.
	 */
	public void initQuilityPopupMenu(){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View popupMenu = layoutInflater.inflate(GlobalApplication.getResourcesLayout("popup_list"), null);
		ListView list = (ListView) popupMenu.findViewById(GlobalApplication.getResourcesId("devices_listView"));
		if (mQuilityAdapter == null) {
			mQuilityAdapter = new QuilityAdapter();
		}
		list.setAdapter(mQuilityAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (tag[position]!=GlobalApplication.getInstance().m3u8QuilityChoose) {
					GlobalApplication.getInstance().m3u8QuilityChoose=tag[position];
					changeChannel(GlobalApplication.getInstance().ChannelIndex);
					btnQuility.setText(data[position]);
				}
				removeQuilityPopupMenuInstance();
			}
		});
		mQuilityPopupMenu = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is as wide as btnAir and three times its height; q_popup_h is also used for
		// the offset in onClick.
		q_popup_h=btnAir.getHeight()* 3;
		q_popup_w=btnAir.getWidth();
		mQuilityPopupMenu.setHeight(q_popup_h);
		mQuilityPopupMenu.setWidth(q_popup_w);
		mQuilityPopupMenu.setOutsideTouchable(true);
		mQuilityPopupMenu.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
	//===============Quility Check Block End===========================================
	
	
	public void showMassage(final String str, final int time) {
		// Posts the toast to the UI thread so worker threads can call this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), str, time).show();
			}
		});
	}
	
	public void showDialog(final AlertDialog.Builder dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	public void getMaxSystemVolumn() {
		// Puts the volume bar back on the local music stream's range and level.
		myVoiceSeekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		myVoiceSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	public void LayoutReset() {
		// The fragment re-lays its video first, then the overlays are recomputed.
		if (myMediaFragment!=null) {
			myMediaFragment.LayoutReset();
		}
		footerController();
		videoControl();
	}

	public static ViewGroup.LayoutParams calculateInSampleSize(int width, int height,
			ViewGroup.LayoutParams params) {
		// Fits a video of width x height into the player. A zero dimension fills both directions.
		if (height == 0 || width == 0) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			// Ratios are compared as height * 16 / width in integers. For a 1280x720 stream on a
			// 1280x800 player, x is 9 and y is 10, so y > x. hh = (int)(800 / 720 * 10) = 11 and
			// the height becomes 720 * 11 / 10 = 792, with the width filling the player.
			int x = height * 16 / width;
			int y = VideoPlayer_h * 16 / VideoPlayer_w;
	
			// A taller source keeps the full height and scales the width by VideoPlayer_w / width
			// in tenths. Equal integer ratios fill both directions.
			if (x > y) {
				int ww = (int) (((double) VideoPlayer_w / (double) width) * 10);
				params.width = width * ww / 10;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else if (y > x) {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				int hh = (int) (((double) VideoPlayer_h / (double) height) * 10);
				params.height = height * hh / 10;
			} else {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}
		return params;
	}

	public void shutdown(){
		
		if (myProgressBar != null && myProgressBar.isShown())
			myProgressBar.setVisibility(View.GONE);
		CharSequence strDialogTitle = getString(GlobalApplication.getResourcesString("jpiptv_exit_waiting"));
		CharSequence strDialogBody = getString(GlobalApplication.getResourcesString("jpiptv_exiting"));
		try {
			// Showing the dialog may throw once the window is going away, so failures are ignored.
			PDialog = ProgressDialog.show(this, strDialogTitle, strDialogBody, true);
		} catch (Exception e) {
			e.getMessage();
		}
		// Stops any casting before the local player is stopped.
		if (isDlnaMode||isTVMode) {
			stopAir();
		}
		V2_MediaFragment.instance().stop();
		myChannelTabFragment=null;
		V2_MediaFragment.octoshapeReady=false;
		myMediaFragment = null;
		myChannelAdapter=null;
		myFavoritesAdapter=null;
		// Dropping all queued messages ends the polling, guide-refresh and connection-check
		// chains.
		myHandler.removeCallbacksAndMessages(null);
		isChange=false;
		if (myEpgHashMap!=null) {
			myEpgHashMap.clear();
		}
		if (epgMap!=null) {
			epgMap.clear();
		}
		System.gc();
		Runtime.getRuntime().gc();
		// finish runs 3 s later on a separate thread, even if the sleep is interrupted, giving the
		// stop calls above time to complete while the dialog shows.
		new Thread(){
			@Override
			public void run() {
				try {
					sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					finish();
				}
			}
		}.start();
	}
	
	public void setBrightness(float brightness) {
		// Clamps to 0.01..1.0 and writes the clamped value back to screen, so the next fling
		// starts from the limit. 0.95 + 0.1 becomes 1.0.
		if (brightness < 0.01f) {
			brightness = 0.01f;
			screen=brightness;
		}else if (brightness > 1.0f) {
			brightness = 1.0f;
			screen=brightness;
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}
	
	@SuppressLint("InlinedApi")
	private void initOrientation(){
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			Util.DeviceOrientationHelper.disableRotation(this);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}
	
	public void checkUserTime(){
		// A remaining value of 0 with no sec code hides the button. Otherwise a value below 1440
		// shows it, and 1440 or more hides it.
		if (GlobalApplication.getInstance().getRemain()==0&&Util.getSecCode().length()==0) {
			btnLackOfTime.setVisibility(View.INVISIBLE);
		}else {
			if (GlobalApplication.getInstance().getRemain()<1440&&btnLackOfTime.getVisibility()!=View.VISIBLE) {
				btnLackOfTime.setVisibility(View.VISIBLE);
				btnLackOfTime.bringToFront();
			}else if (GlobalApplication.getInstance().getRemain()>=1440) {
				btnLackOfTime.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Exits straight away by calling shutdown; no dialog is built here.
	 */
	public void showExitDialog(){
		shutdown();
	}
}
