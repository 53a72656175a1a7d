/*
 * Acts as the process-wide hub for an IPTV client: it downloads the channel list and the group
 * list, parses them into shared static lists and keeps them in SharedPreferences and the local DB.
 * init() fetches both JSON documents on a background thread and passes them to setBaseData(),
 * which builds the group arrays, merges the user's stored sort and favorite order, and hands the
 * lists to setListData() and setGroupListData(). The int field state is shared by these methods: 0
 * while loading, 1 when lists are ready, -1 on failure, and wistInit() polls it to decide between
 * success and an error dialog. The same object also runs a periodic "checkme" heartbeat on the
 * current player activity's handler, looks up the country from location updates, starts and stops
 * the DLNA service, and sends the register, login and password requests whose results go to an
 * EventListener. onCreate() must run before any static helper is used, because they read
 * mApplication and settings.
 */
package com.jp.iptv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dlna.dmc.engine.DLNAContainer;
import com.dlna.dmc.engine.MultiPointController;
import com.jp.iptv.bean.Channel;
import com.jp.iptv.bean.VideoGroup;
import com.jp.iptv.db.DB;
import com.jp.iptv.listener.EventListener;
import com.jp.iptv.sender.TVDonkey;
import com.jp.iptv.service.DLNAService;
import com.jp.iptv.tools.AsyncImageLoader;
import com.jp.iptv.tools.Installation;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.MyLocation;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import com.jp.iptv.ui.live.LiveIPTV;
import com.jp.iptv.ui.vod.VideoPlay;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.ControlPoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static, so it outlives activities, and every activity reads the same channel lists
 * and counters through this class.
 */
public class GlobalApplication extends Application {
	/**
	 * Base address of the service; each request URL is this value followed by one of the path
	 * suffixes below, for example SERVER_PATH + CHANNEL_LIST in init().
	 */
	public static final String SERVER_PATH = "http://tvservice.example/iptv";
	public static final String USER_CHECK = "/checkUserData";
	public static final String USER_VERIFY = "/verify";
	public static final String USER_REGISTER = "/register";
	public static final String CHANNEL_LIST = "/channelList";
	public static final String GET_VIDEOS = "/getVideo";
	public static final String SYSTEM_BULLETIN = "/bulletin";
	public static final String INTERACTIV = "/interactive";
	public static final String CHECKME = "/checkme";
	public static final String CHECK_TIME = "/checkTime";
	public static final String GET_lIVE_EPG = "/liveEPG";
	public static final String GET_VIDEO_GROUP = "/getVideoGroup";
	public static final String GET_GROUP_VIDEOS = "/getGroupVideos";
	public static final String GET_AD_VIDEOS = "/advideos";
	/**
	 * Passed to EventListener.backError when a request gets no answer at all (doPost returned
	 * null), so callers can tell a network failure apart from a refusal.
	 */
	public static final String INTERNET_ERROR = "111";

	/* WiStart */
	public static final String WIST_REGISTER = "http://tvservice.example/wist/regist";
	public static final String S_PHONE_KET = "register_phone";

	/**
	 * Message codes for the player activity's handler: checkmeRunnable sends CHECTME when the
	 * heartbeat is due, and startThread sends NETWORK_CHECK after each heartbeat request.
	 */
	public static final int CHECTME = 7001;
	public static final int NETWORK_CHECK = 7002;
	/**
	 * Compared with the first comma-separated field of the checkme response in startThread:
	 * success, quota used up, or security-code error.
	 */
	public static final String checkme_remain_0 = "0";
	public static final String checkme_sec_error = "-1";
	public static final String checkme_sucess = "1";
	public static final int device_lock = -1;
	/**
	 * Durations in milliseconds: hour = 60 * minute, minute = 60 * second.
	 */
	public static final int hour = 3600000;
	public static final int minute = 60000;
	public static final int second = 1000;
	public static final int set_set = 0;
	public static final int set_time = 1;
	public static final int under_24h = 1440;
	public static final int update_time_sec_error = 0;

	private static final String LOGTAG = GlobalApplication.class.getSimpleName();
	public static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final String ACRC_KEY = "YOUR_ACRC_KEY";
	/**
	 * Position in the list the live screen currently shows (the group list for LiveIPTV.gid, or
	 * the whole ChannelList). setListData restores it from "last_time_choose" and updateList saves
	 * it back as a channel id.
	 */
	public static int ChannelIndex = 0;
	/**
	 * Channel-list version from the server, stored as "updatetime" and sent back as "t" in init().
	 * setBaseData treats 0 and -1 as account states rather than versions: 0 ends playback, -1
	 * locks the device.
	 */
	public static long updateTime = 0;
	/**
	 * Remaining quota reported by the server, taken from the list JSON "remain" or from the second
	 * field of a successful checkme reply; it is forced to 0 when the account is reported as
	 * expired.
	 */
	public static long remain = 0;
	public static long userUpdateTime = 0L;

	/**
	 * These three lists share the same Channel objects. ChannelList is ordered by chID,
	 * MyChannelList by the user's sort value and FavoritesList by favorite order. setListData
	 * replaces all three together.
	 */
	private static ArrayList<Channel> ChannelList = new ArrayList<Channel>();
	private static ArrayList<Channel> MyChannelList = new ArrayList<Channel>();
	private static ArrayList<Channel> FavoritesList = new ArrayList<Channel>();

	/**
	 * Built by setBaseData. ChannelGroupList always ends with a synthetic group of gid 0 and no
	 * channel ids, which stands for "all channels".
	 */
	static VideoGroup[] ChannelGroupList;
	static VideoGroup[] VodGroupList;

	/**
	 * Foreground activity used to show dialogs from background threads through runOnUiThread; it
	 * is set by setAvtivity and wistEntrance, and the dialog code expects it to be non-null.
	 */
	public static Activity activity;
	private static AsyncImageLoader asyncIconLoader = new AsyncImageLoader();
	/**
	 * Activities registered with addActivity, so that quit() can finish them all at once.
	 */
	private List<Activity> activities;
	public static MultiPointController mDlnaController = null;
	public static TVDonkey mTVDonkey = new TVDonkey();
	/**
	 * Makes a server message show only once. It is kept in prefs as "massageShow", and onCreate
	 * uses it to show a stored message as a toast on the next launch.
	 */
	private static boolean massageShow = true;
	public static String mac = "";
	private static String installid = "";
	public static String imei = "";
	private static String versionName = "ver 1.39";

	public static boolean shouldUpdateList = false;
	private static GlobalApplication mApplication;
	private static SharedPreferences settings;
	public ControlPoint mControlPoint;
	/**
	 * Loading status shared across threads: 0 loading, 1 lists ready, -1 download or parse failed.
	 * wistInit's waiting thread polls it.
	 */
	public int state = 0;
	static LocationManager locationManager;
	static MyLocation gpsListener = null;
	static MyLocation networkListner = null;
	public static String country = "TW";

	/**
	 * Group versions compared with "cupdate" and "vupdate" in setBaseData; the group arrays are
	 * rebuilt whenever either value differs from what the server sends.
	 */
	public static long CGupdateTime = -1;
	public static long VGupdateTime = -1;
	/**
	 * Maps from group gid to that group's channels and favorites. setBaseData creates an empty
	 * list for every gid, and setGroupListData refills them.
	 */
	static Map<Integer, ArrayList<Channel>> MyGroupChannelList = new HashMap<Integer, ArrayList<Channel>>();
	static Map<Integer, ArrayList<Channel>> GroupFavoritesList = new HashMap<Integer, ArrayList<Channel>>();

	/**
	 * Lazily parses the cached JSON saved by init() the first time the array is needed. If nothing
	 * has been cached yet, the parse throws a JSONException inside setBaseData and this returns
	 * null.
	 */
	public VideoGroup[] getChannelGroupList() {
		if (ChannelGroupList == null) {
			setBaseData(getSettings().getString("ch_list", ""), getSettings().getString("ch_group", ""));
		}
		return ChannelGroupList;
	}

	public VideoGroup[] getVodGroupList() {
		if (VodGroupList == null) {
			setBaseData(getSettings().getString("ch_list", ""), getSettings().getString("ch_group", ""));
		}
		return VodGroupList;
	}

	/**
	 * Treats an empty map as "not parsed yet" and rebuilds it from the cached group and channel
	 * JSON.
	 */
	public Map<Integer, ArrayList<Channel>> getMyGroupChannelList() {
		if (MyGroupChannelList.size() == 0) {
			setBaseData(getSettings().getString("ch_list", ""), getSettings().getString("ch_group", ""));
		}
		return MyGroupChannelList;
	}

	public Map<Integer, ArrayList<Channel>> getGroupFavoritesList() {
		if (MyGroupChannelList.size() == 0) {
			setBaseData(getSettings().getString("ch_list", ""), getSettings().getString("ch_group", ""));
		}
		return GroupFavoritesList;
	}

	@Override
	public void onCreate() {
		// Every later read and write of "PREF_IPTV" goes through this static field, so it must be
		// set before any other method in this class runs.
		settings = getSharedPreferences("PREF_IPTV", 0);
		installid = Installation.id(getBaseContext());
		// The MAC address comes from the Wi-Fi connection info. A missing service or missing
		// connection info leaves mac as the empty string.
		try {
			WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		} catch (NullPointerException ne) {
			ne.getMessage();
		}

		// A null device id becomes "", so that the "im" and "imei" request values are never null.
		imei = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (imei == null) {
			imei = "";
		}

		// Restores the last list version, so that init() asks the server for changes since then.
		updateTime = settings.getLong("updatetime", 0L);
		massageShow = settings.getBoolean("massageShow", true);

		// A message stored by startThread is shown once as a toast on the next launch, unless the
		// device is locked. The pref is cleared and the flag reset before the toast is posted, so
		// the message does not come back on the launch after.
		boolean isDeviceLocked = settings.getBoolean("deviceLocked", false);
		if (!isDeviceLocked && massageShow) {
			final String msg = settings.getString("massage", "");
			if (msg.length() > 0) {
				settings.edit().putString("massage", "").commit();
				settings.edit().putBoolean("massageShow", false).commit();
				massageShow = false;
				// Posting to the main looper shows the toast after onCreate returns, not while the
				// application is still being created.
				new Handler().post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		if (activities != null) {
			activities = null;
		}

		// Starts with an empty activity list; quit() sets it to null again.
		activities = new ArrayList<Activity>();
		// Must be set before the lines below, because getResourcesString resolves names through
		// mApplication.
		mApplication = this;

		// Quality labels and stream-quality strings are resolved by resource name once and kept in
		// static fields for the player screens.
		txt_auto = getString(GlobalApplication.getResourcesString("jpiptv_quality_auto_show"));
		txt_low = getString(GlobalApplication.getResourcesString("jpiptv_quality_low_show"));
		txt_middle = getString(GlobalApplication.getResourcesString("jpiptv_quality_middle_show"));
		txt_high = getString(GlobalApplication.getResourcesString("jpiptv_quality_high_show"));

		m3u8_low = getString(GlobalApplication.getResourcesString("jpiptv_quality_low"));
		m3u8_middle = getString(GlobalApplication.getResourcesString("jpiptv_quality_middle"));
		m3u8_high = getString(GlobalApplication.getResourcesString("jpiptv_quality_high"));

		// Location listeners are registered after onCreate through a posted Runnable; locate()
		// registers them only once, however often it is called.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				locate((LocationManager) getSystemService(Context.LOCATION_SERVICE));
			}
		});
	}

	// 撈取頻道清單與群組資料
	public void init() {
		state = 0;
		new Thread(new Runnable() {
			public void run() {
				String sec = Util.getSecCode();
				final ArrayList<String> key = new ArrayList<String>();
				final ArrayList<String> value = new ArrayList<String>();
				// Fixed positions 0 to 3 for t, country, mc and im; keys and values are always
				// added at matching indexes so the two arrays stay aligned for doPost.
				key.add(0, "t");
				value.add(0, String.valueOf(updateTime));
				key.add(1, "country");
				value.add(1, getInstance().country);
				key.add(2, "mc");
				value.add(2, mac);
				key.add(3, "im");
				value.add(3, imei);
				// The security code and the Wi-Fi SSID are added at the end only when present,
				// using key.size() so that both lists grow together.
				if (sec.length() != 0) {
					key.add(key.size(), "sec");
					value.add(value.size(), sec);
				}
				String ssid = NetUtil.getWIFISSID(getApplicationContext());
				if (ssid != null) {
					key.add(key.size(), "w");
					value.add(value.size(), ssid);
				}
				String r = NetUtil.doPost(SERVER_PATH + CHANNEL_LIST, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
				String r2 = NetUtil.doPost(SERVER_PATH + GET_VIDEO_GROUP, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
				// If either answer is missing or empty, state becomes -1; wistInit then calls
				// init() again, or shows the download error dialog.
				if (r == null || r2 == null || r.length() == 0 || r2.length() == 0) {
					state = -1;
					return;
				}
				// Raw answers are cached so that the lazy getters can rebuild the lists later
				// without a network request.
				getSettings().edit().putString("ch_list", r).commit();
				getSettings().edit().putString("ch_group", r2).commit();
				new Thread(new Runnable() {
					public void run() {
						setBaseData(r, r2);
					}
				}).start();
			}
		}).start();
	}

	/**
	 * Starts the DLNA service unless it is already running; see startDLNAService.
	 */
	public void NsdServiceInit() {
		this.startDLNAService();
	}

	public void NsdServiceStop() {
		this.stopDLNAService();
	}

	/**
	 * Works in two phases. First the group JSON rebuilds the group arrays when their version
	 * changed; a parse error there sets state to -1 and returns false. Then the channel JSON is
	 * applied: version changes are merged with the local DB order, the special updatetime values 0
	 * and -1 raise dialogs, and an unchanged version reloads from the DB. Returns true when the
	 * channel JSON was parsed.
	 */
	public boolean setBaseData(String ch_list, String ch_group) {
		if (ch_group != null) {
			LogUtil.d(LOGTAG, ch_group);
			ArrayList<VideoGroup> cgTempList = new ArrayList<VideoGroup>();
			ArrayList<VideoGroup> vgTempList = new ArrayList<VideoGroup>();
			JSONArray jsonArr_cg;
			JSONArray jsonArr_vg;
			try {
				JSONObject json_g = new JSONObject(ch_group);
				if ((getInstance().CGupdateTime != json_g.getLong("cupdate") || getInstance().VGupdateTime != json_g.getLong("vupdate"))) {
					jsonArr_cg = json_g.getJSONArray("cgroup");
					jsonArr_vg = json_g.getJSONArray("vgroup");
					int cgl = jsonArr_cg.length();
					int vgl = jsonArr_vg.length();
					// Both group arrays must be non-empty; otherwise the previous arrays and maps
					// are kept unchanged.
					if (cgl != 0 && vgl != 0) {
						for (int i = 0; i < cgl; i++) {
							VideoGroup temp = new VideoGroup();
							JSONObject oj = jsonArr_cg.getJSONObject(i);
							temp.gid = oj.getInt("gid");
							temp.icon = oj.getString("icon");
							temp.name = oj.getString("name");
							temp.channels = Util.getJSONArrayToIntArray(oj.getJSONArray("channels"));
							cgTempList.add(temp);
						}

						for (int i = 0; i < vgl; i++) {
							VideoGroup temp = new VideoGroup();
							JSONObject oj = jsonArr_vg.getJSONObject(i);
							temp.gid = oj.getInt("gid");
							temp.icon = oj.getString("icon");
							temp.name = oj.getString("name");
							vgTempList.add(temp);
						}

						// The "all" group (gid 0, channels null) is appended last.
						// getMyGroupChannelList(0) maps it to the full MyChannelList, and
						// setGroupListData skips it because it has no channel ids.
						VideoGroup temp = new VideoGroup();
						temp.gid = 0;
						temp.name = getString(getResourcesString("jpiptv_live_all"));
						cgTempList.add(temp);
						ChannelGroupList = cgTempList.toArray(new VideoGroup[0]);
						VodGroupList = vgTempList.toArray(new VideoGroup[0]);
						// Every gid gets fresh empty lists, so setGroupListData can call get(gid)
						// without a null check.
						for (VideoGroup vg : ChannelGroupList) {
							MyGroupChannelList.put(vg.gid, new ArrayList<Channel>());
							GroupFavoritesList.put(vg.gid, new ArrayList<Channel>());
						}
					}
				}
			} catch (JSONException e) {
				state = -1;
				e.printStackTrace();
				return false;
			}
		}
		boolean ret = false;
		userUpdateTime = System.currentTimeMillis();
		final ArrayList<Channel> chTempList = new ArrayList<Channel>();
		final ArrayList<Channel> mychTempList = new ArrayList<Channel>();
		final ArrayList<Channel> faTempList = new ArrayList<Channel>();
		JSONObject json_c;
		JSONArray jsonArr;
		try {
			json_c = new JSONObject(ch_list);
			remain = json_c.getLong("remain");
			LogUtil.d(LOGTAG, "~~~ user remain  ~~~" + remain);
			LogUtil.d(LOGTAG, "~~~ updatetime  ~~~" + updateTime);
			LogUtil.d(LOGTAG, "~~~ serverupdatetime  ~~~" + json_c.getLong("updatetime"));
			// The channel list is only re-parsed when the server version differs from the stored
			// one; the new version is saved at once, even when it is a status value of 0 or -1.
			if (updateTime != json_c.getLong("updatetime")) {
				updateTime = json_c.getLong("updatetime");
				settings.edit().putLong("updatetime", updateTime).commit();
				if (updateTime <= 0) {
					final String msg = json_c.getString("msg");
					// Version 0 means the account has no remaining quota. remain is forced to 0,
					// and confirming the dialog shuts down the player activity that checkme is
					// bound to.
					if (updateTime == 0) {
						remain = 0;
						if (msg.length() != 0) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									GlobalApplication.getDialog(GlobalApplication.activity, msg, "", GlobalApplication.getAndroidResourcesDrawable("ch2u_dialog_alert"), GlobalApplication.getResourcesString("enter"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (main.get() != null && main.get() instanceof LiveIPTV) {
												((LiveIPTV) main.get()).shutdown();
											}
											if (main.get() != null && main.get() instanceof VideoPlay) {
												((VideoPlay) main.get()).shutdown();
											}
										}
									}, 0, null
									).show();
								}
							});
						}
					} else if (updateTime == -1) {
						if (msg.length() != 0) {
							settings.edit().putBoolean("deviceLocked", true).commit();
							settings.edit().putString("lockMassage", msg).commit();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									GlobalApplication.getDialog(GlobalApplication.activity, msg, "", GlobalApplication.getAndroidResourcesDrawable("ch2u_dialog_alert"), GlobalApplication.getResourcesString("exit"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (main.get() != null && main.get() instanceof LiveIPTV) {
												((LiveIPTV) main.get()).shutdown();
											}
											if (main.get() != null && main.get() instanceof VideoPlay) {
												((VideoPlay) main.get()).shutdown();
											}
										}
									}, 0, null
									).show();
								}
							});
						}
					}
				} else {
					jsonArr = json_c.getJSONArray("chs");
					int a = jsonArr.length();
					if (a > 0) {
						// The DB gives each chID a pair {sort, favorite}. For example, a stored
						// pair {3, 2} for channel 12 overrides the server's sort with 3 and marks
						// the channel as favorite number 2.
						Map<Integer, int[]> sort = new HashMap<Integer, int[]>();
						DB db = new DB(getApplicationContext());
						db.getAllChannelSort(db.getWritableDatabase(), sort);
						db.close();

						for (int i = 0; i < a; i++) {
							Channel temp = new Channel();
							JSONObject oj = jsonArr.getJSONObject(i);
							temp.chID = oj.getInt("ch");
							temp.icon = oj.getString("logo");
							temp.chname = oj.getString("title");
							temp.uri = oj.getString("src");
							temp.type = oj.getString("type");
							temp.sort = oj.getInt("sort");
							int[] nowCh = sort.get(temp.chID);
							if (nowCh != null) {
								temp.sort = nowCh[0];
								temp.favorite = nowCh[1];
								// Only a positive stored favorite order makes the channel a
								// favorite; 0 leaves it out of FavoritesList.
								if (nowCh[1] > 0)
									temp.isFavorires = true;
							}
							if (oj.getInt("free") == 1)
								temp.isFree = true;
							// "free" equal to 1 marks the channel free, and "active" equal to 2
							// marks it inactive; any other value keeps the Channel defaults.
							if (oj.getInt("active") == 2)
								temp.isActive = false;
							// The same Channel object goes into every list, so changing sort or
							// favorite through one list is visible in the others.
							chTempList.add(temp);
							mychTempList.add(temp);
							if (temp.isFavorires)
								faTempList.add(temp);
						}
						// The merged channels are written back, so the DB holds the current server
						// list together with the user's order.
						db.insertChannel(db.getWritableDatabase(), chTempList);
						db.close();
						setListData(chTempList, mychTempList, faTempList);
					} else {
						final String msg = json_c.getString("msg");
						if (msg.length() != 0 && activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									GlobalApplication.getDialog(GlobalApplication.activity, msg, "", GlobalApplication.getAndroidResourcesDrawable("ch2u_dialog_alert"), GlobalApplication.getResourcesString("enter"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											state = 1;
										}
									}, 0, null
									).show();
								}
							});
						}
						DB db = new DB(getApplicationContext());
						db.deleteChannel(db.getWritableDatabase());
						db.close();
						state = 0;
					}
				}
				ret = true;
			} else {
				// Version unchanged: the channel data is read back from the DB instead of the
				// JSON.
				DB db = new DB(getApplicationContext());
				db.getChannelListAll(db.getWritableDatabase());
				db.close();
				ret = true;
			}
		} catch (JSONException e) {
			state = -1;
			mychTempList.clear();
			MyChannelList.clear();
			faTempList.clear();
			FavoritesList.clear();
			chTempList.clear();
			ChannelList.clear();
			e.printStackTrace();
		}
		LogUtil.d(LOGTAG, "~~~ Finish size = " + ChannelList);
		return ret;
	}

	/* 將 ArrayList 排序後套用 */
	public void setListData(ArrayList<Channel> Ch, ArrayList<Channel> myCh, ArrayList<Channel> Fa) {
		Collections.sort(Ch, new Comparator<Channel>() {
			public int compare(Channel c1, Channel c2)
			{
				return c1.chID - c2.chID;
			}
		});
		ChannelList = Ch;
		Collections.sort(myCh, new Comparator<Channel>() {
			public int compare(Channel c1, Channel c2)
			{
				return c1.sort - c2.sort;
			}
		});
		MyChannelList = myCh;
		// Only favorites are sorted by favorite order, from 1 upward as updateList numbers them.
		if (Fa.size() != 0) {
			Collections.sort(Fa, new Comparator<Channel>() {
				public int compare(Channel c1, Channel c2)
				{
					return c1.favorite - c2.favorite;
				}
			});
		}
		FavoritesList = Fa;

		int lastid = settings.getInt("last_time_choose", 0);
		setGroupListData();
		// The index is looked up in the list the live screen shows: the whole ChannelList before
		// LiveIPTV.myMediaFragment exists, otherwise the list of the current group.
		ArrayList<Channel> now = LiveIPTV.myMediaFragment == null ? ChannelList : getMyGroupChannelList(LiveIPTV.gid);
		// The loop does not stop at the first match. If no channel matches the saved chID,
		// ChannelIndex keeps its previous value.
		for (int i = 0; i < now.size(); i++) {
			if (lastid == now.get(i).chID)
				ChannelIndex = i;
		}
		state = 1;
	}

	/* 將直播的清單，由group 區分 */
	public void setGroupListData() {
		// No groups yet when the group answer held an empty list.
		if (ChannelGroupList != null && ChannelGroupList.length > 0) {
			// The per-group lists are cleared in place, so code that holds a reference to one sees
			// the refreshed contents.
			for (VideoGroup cg : ChannelGroupList) {
				MyGroupChannelList.get(cg.gid).clear();
				GroupFavoritesList.get(cg.gid).clear();
			}
			// Each channel goes only into the first group, in ChannelGroupList order, whose id
			// array contains it. A channel listed by groups A and B appears in A only.
			for (Channel c : ChannelList) {
				for (VideoGroup cg : ChannelGroupList) {
					boolean get = false;
					if (cg.channels != null) {
						for (int id : cg.channels) {
							if (c.chID == id) {
								MyGroupChannelList.get(cg.gid).add(c);
								get = true;
								break;
							}
						}
					}
					if (get)
						break;
				}
			}
			// Favorites are grouped by the same first-match rule, so a favorite shows in the same
			// group as its channel.
			for (Channel c : FavoritesList) {
				for (VideoGroup cg : ChannelGroupList) {
					boolean get = false;
					if (cg.channels != null) {
						for (int id : cg.channels) {
							if (c.chID == id) {
								GroupFavoritesList.get(cg.gid).add(c);
								get = true;
								break;
							}
						}
					}
					if (get)
						break;
				}
			}
		}
	}

	/**
	 * Applies a channel-list JSON string the same way as the channel phase of setBaseData, but
	 * without comparing versions, so a server answer is always applied. Differences: an empty
	 * "chs" array sets state to 1 directly without a dialog, and a parse error also shows the
	 * download error dialog before the lists are cleared.
	 */
	public boolean updateData(String result) {
		boolean ret = false;
		userUpdateTime = System.currentTimeMillis();
		final ArrayList<Channel> chTempList = new ArrayList<Channel>();
		final ArrayList<Channel> mychTempList = new ArrayList<Channel>();
		final ArrayList<Channel> faTempList = new ArrayList<Channel>();
		JSONObject json;
		JSONArray jsonArr;
		try {
			json = new JSONObject(result);
			remain = json.getLong("remain");
			LogUtil.d(LOGTAG, "~~~ user remain  ~~~" + remain);
			LogUtil.d(LOGTAG, "~~~ updatetime  ~~~" + updateTime);
			LogUtil.d(LOGTAG, "~~~ serverupdatetime  ~~~" + json.getLong("updatetime"));
			// The new version is stored unconditionally, even when it is one of the status values
			// 0 or -1.
			updateTime = json.getLong("updatetime");
			settings.edit().putLong("updatetime", updateTime).commit();
			if (updateTime <= 0) {
				final String msg = json.getString("msg");
				if (updateTime == 0) {
					remain = 0;
					if (msg.length() != 0) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								GlobalApplication.getDialog(GlobalApplication.activity, msg, "", GlobalApplication.getAndroidResourcesDrawable("ch2u_dialog_alert"), GlobalApplication.getResourcesString("enter"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (main.get() != null && main.get() instanceof LiveIPTV) {
											((LiveIPTV) main.get()).shutdown();
										}
										if (main.get() != null && main.get() instanceof VideoPlay) {
											((VideoPlay) main.get()).shutdown();
										}
									}
								}, 0, null
								).show();
							}
						});
					}
				} else if (updateTime == -1) {
					if (msg.length() != 0) {
						settings.edit().putBoolean("deviceLocked", true).commit();
						settings.edit().putString("lockMassage", msg).commit();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								GlobalApplication.getDialog(GlobalApplication.activity, msg, "", GlobalApplication.getAndroidResourcesDrawable("ch2u_dialog_alert"), GlobalApplication.getResourcesString("exit"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (main.get() != null && main.get() instanceof LiveIPTV) {
											((LiveIPTV) main.get()).shutdown();
										}
										if (main.get() != null && main.get() instanceof VideoPlay) {
											((VideoPlay) main.get()).shutdown();
										}
									}
								}, 0, null
								).show();
							}
						});
					}
				}
			} else {
				jsonArr = json.getJSONArray("chs");
				int a = jsonArr.length();
				if (a > 0) {
					Map<Integer, int[]> sort = new HashMap<Integer, int[]>();
					DB db = new DB(getApplicationContext());
					db.getAllChannelSort(db.getWritableDatabase(), sort);
					db.close();

					for (int i = 0; i < a; i++) {
						Channel temp = new Channel();
						JSONObject oj = jsonArr.getJSONObject(i);
						temp.chID = oj.getInt("ch");
						temp.icon = oj.getString("logo");
						temp.chname = oj.getString("title");
						temp.uri = oj.getString("src");
						temp.type = oj.getString("type");
						temp.sort = oj.getInt("sort");
						int[] nowCh = sort.get(temp.chID);
						if (nowCh != null) {
							temp.sort = nowCh[0];
							temp.favorite = nowCh[1];
							if (nowCh[1] > 0)
								temp.isFavorires = true;
						}
						if (oj.getInt("free") == 1)
							temp.isFree = true;
						if (oj.getInt("active") == 2)
							temp.isActive = false;
						chTempList.add(temp);
						mychTempList.add(temp);
						if (temp.isFavorires)
							faTempList.add(temp);
					}
					db.insertChannel(db.getWritableDatabase(), chTempList);
					db.close();
					setListData(chTempList, mychTempList, faTempList);
				} else {
					DB db = new DB(getApplicationContext());
					db.deleteChannel(db.getWritableDatabase());
					db.close();
					// Unlike setBaseData, an empty list counts as loaded, so waiting code proceeds
					// at once.
					state = 1;
				}
			}
			ret = true;
		} catch (JSONException e) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					GlobalApplication.getDialog(GlobalApplication.activity, GlobalApplication.getInstance().getString(GlobalApplication.getResourcesString("download_error")), "", GlobalApplication.getAndroidResourcesDrawable("ch2u_dialog_alert"), GlobalApplication.getResourcesString("enter"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, 0, null
					).show();
				}
			});
			state = -1;
			mychTempList.clear();
			MyChannelList.clear();
			faTempList.clear();
			FavoritesList.clear();
			chTempList.clear();
			ChannelList.clear();
			e.printStackTrace();
		}
		LogUtil.d(LOGTAG, "~~~ updateData Finish size = " + ChannelList.size());
		return ret;
	}

	public static ArrayList<Channel> getChannelList() {
		return ChannelList;
	}

	public static int getChannelSize() {
		return ChannelList.size();
	}

	private static ArrayList<Channel> getMyChannelList() {
		return MyChannelList;
	}

	private static int getMyChannelSize() {
		return MyChannelList.size();
	}

	private static ArrayList<Channel> getFavoritesList() {
		return FavoritesList;
	}

	private static int getFavoritesSize() {
		return FavoritesList.size();
	}

	/**
	 * gid 0 stands for all channels. Any other gid must be one that setBaseData created; an
	 * unknown gid gives null here, and the size methods below would throw.
	 */
	public static ArrayList<Channel> getMyGroupChannelList(int gid) {
		return gid != 0 ? MyGroupChannelList.get(gid) : getMyChannelList();
	}

	public static int getMyGroupChannelSize(int gid) {
		return gid != 0 ? MyGroupChannelList.get(gid).size() : getMyChannelSize();
	}

	public static ArrayList<Channel> getGroupFavoritesList(int gid) {
		return gid != 0 ? GroupFavoritesList.get(gid) : getFavoritesList();
	}

	public static int getGroupFavoritesSize(int gid) {
		return gid != 0 ? GroupFavoritesList.get(gid).size() : getFavoritesSize();
	}

	public AsyncImageLoader getAsyncImageLoader() {
		return asyncIconLoader;
	}

	/**
	 * Re-adding an activity moves it to the end instead of duplicating it. After quit() the list
	 * is null and calls are ignored.
	 */
	public void addActivity(Activity activity) {
		if (activities != null) {
			if (activities.contains(activity)) {
				activities.remove(activity);
			}
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		if (activities != null) {
			if (activities.contains(activity)) {
				activities.remove(activity);
			}
		}
	}

	/**
	 * Null until onCreate has run.
	 */
	public static GlobalApplication getInstance() {
		return mApplication;
	}

	/**
	 * Builds a dialog that cannot be cancelled. The message is set only when non-empty (so it must
	 * not be null), and the second button is added only when btn2 is not 0. Callers must call
	 * show() themselves.
	 */
	public static AlertDialog.Builder getDialog(Activity a, String title, String massage, int Icon, int btn1, DialogInterface.OnClickListener click1, int btn2, DialogInterface.OnClickListener click2

	) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(a);
		dialog.setTitle(title);
		if (massage.length() > 0) {
			dialog.setMessage(massage);
		}
		dialog.setIcon(Icon);
		dialog.setCancelable(false);
		dialog.setPositiveButton(btn1, click1);
		if (btn2 != 0) {
			dialog.setNegativeButton(btn2, click2);
		}
		return dialog;
	}

	/**
	 * Heartbeat state. main holds the player activity weakly, so the application does not keep a
	 * closed activity alive; once it has been collected, the runnables stop rescheduling
	 * themselves.
	 */
	private static boolean isCheckme = false;
	private static checkmeRunnable chmr = null;
	private static gcRunnable gcr = null;
	private static WeakReference<Activity> main = new WeakReference<Activity>(null);

	/**
	 * Sets the activity that background dialogs in this class attach to.
	 */
	public void setAvtivity(Activity a) {
		activity = a;
	}

	/**
	 * Finishes every registered activity. The list is then dropped, so activities registered
	 * afterwards are not tracked.
	 */
	public void quit() {
		if (activities != null) {
			for (Activity activity : activities) {
				activity.finish();
			}
			activities = null;
		}
	}

	public void setControlPoint(ControlPoint controlPoint) {
		mControlPoint = controlPoint;
	}

	public ControlPoint getControlPoint() {
		return mControlPoint;
	}

	/**
	 * Scans up to 30 running services for DLNAService, so the service is not started a second
	 * time.
	 */
	void startDLNAService() {
		ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);
		if (serviceList.size() > 0) {
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName().equals(DLNAService.class.getName())) {
					LogUtil.d(LOGTAG, "DLNAService has started...");
					return;
				}
			}
			this.startDLNA();
		} else {
			this.startDLNA();
		}
	}

	/**
	 * Clears the stored DLNA device state before the service starts.
	 */
	private void startDLNA() {
		DLNAContainer.getInstance().clear();
		Intent intent = new Intent(mApplication, DLNAService.class);
		this.startService(intent);
	}

	/**
	 * Clears the DLNA devices and stops the service on a worker thread instead of the caller's.
	 */
	public void stopDLNAService() {
		new Thread(new Runnable() {
			public void run() {
				DLNAContainer.getInstance().clear();
				Intent intent = new Intent(mApplication, DLNAService.class);
				stopService(intent);
			}
		}).start();
	}

	/**
	 * Ends the whole process at once; no activity lifecycle callbacks follow.
	 */
	public static void stop() {
		System.exit(0);
	}

	/**
	 * Saves the current channel as "last_time_choose" when the index is inside the current group
	 * list. It then renumbers sort and favorite from 1 in list order and writes only the rows that
	 * changed. For example, if the user moved A (sort 2) ahead of B (sort 1), A gets 1 and B gets
	 * 2, and both are written.
	 */
	public void updateList() {
		if (ChannelList.size() != 0) {
			if (ChannelIndex < getMyGroupChannelSize(LiveIPTV.gid)) {
				settings.edit().putInt("last_time_choose", getMyGroupChannelList(LiveIPTV.gid).get(ChannelIndex).chID).commit();
			}
		}
		if (MyChannelList.size() != 0) {
			for (int i = 0; i < MyChannelList.size(); i++) {
				if (MyChannelList.get(i).sort != i + 1) {
					MyChannelList.get(i).sort = i + 1;
					DB db = new DB(getApplicationContext());
					db.updateChannelDetail(db.getWritableDatabase(), MyChannelList.get(i));
					db.close();
				}
			}
		}
		if (FavoritesList.size() != 0) {
			for (int i = 0; i < FavoritesList.size(); i++) {
				if (FavoritesList.get(i).favorite != i + 1) {
					FavoritesList.get(i).favorite = i + 1;
					DB db = new DB(getApplicationContext());
					db.updateChannelDetail(db.getWritableDatabase(), FavoritesList.get(i));
					db.close();
				}
			}
		}
	}

	public Date getUserUpdateTime() {
		Date date = new Date();
		date.setTime(this.userUpdateTime);
		return date;
	}

	/**
	 * Binds the heartbeat to the first activity passed in. Later calls change nothing until
	 * removeCheckme clears chmr.
	 */
	public void newCheckme(Activity act) {
		if (chmr == null) {
			chmr = new checkmeRunnable(act);
			gcr = new gcRunnable();
			main = new WeakReference<Activity>(act);
		}

	}

	/**
	 * First start posts chmr after 60 s and gcr after 300 s on the bound activity's handler.
	 * isCheckme prevents a second schedule. Wrapping gcr in a Thread only serves as a Runnable:
	 * the handler calls its run() on the handler's thread, which runs gcr.
	 */
	public void startCheckme() {
		if (!this.isCheckme) {
			if (main.get() != null && chmr != null) {
				if (main.get() instanceof LiveIPTV) {
					((LiveIPTV) main.get()).myHandler.postDelayed(chmr, 60 * 1000);
					((LiveIPTV) main.get()).myHandler.postDelayed(new Thread(gcr), 300 * 1000);
				} else if (main.get() instanceof VideoPlay) {
					((VideoPlay) main.get()).myHandler.postDelayed(chmr, 60 * 1000);
					((VideoPlay) main.get()).myHandler.postDelayed(new Thread(gcr), 300 * 1000);
				}
				this.isCheckme = true;
			} else {
				chmr = null;
				main = null;
				this.isCheckme = false;
			}
		}
	}

	/**
	 * Does one heartbeat request on a new thread. It sends mac, install id, the current channel or
	 * video number, the security code, cast flags and the SSID, then handles a reply of the form
	 * "status,value[,flag]". Whatever the outcome, including exceptions, it posts chmr again after
	 * 30 s and sends NETWORK_CHECK while the activity is alive, so the cycle continues.
	 */
	public void startThread() {
		if (this.isCheckme && main.get() != null) {
			new Thread(new Runnable() {
				public void run() {
					final Activity ma = (Activity) main.get();
					if (ma != null) {
						try {
							String sec = Util.getSecCode();
							LogUtil.d(LOGTAG, "~~~ checkmeRunnable~~~");
							final ArrayList<String> key = new ArrayList<String>();
							final ArrayList<String> value = new ArrayList<String>();
							key.add(0, "ma");
							key.add(1, "uid");
							value.add(0, mac);
							value.add(1, installid);
							if (ma instanceof LiveIPTV) {
								key.add(2, "ch");
								// Uses ChannelIndex in the current group list; an index out of
								// range throws, the outer catch logs it, and the reschedule still
								// runs.
								value.add(2, String.valueOf(getMyGroupChannelList(LiveIPTV.gid).get(ChannelIndex).chID));
							} else if (ma instanceof VideoPlay) {
								key.add(2, "vno");
								value.add(2, String.valueOf(((VideoPlay) main.get()).getNowVno()));
							}
							if (sec.length() != 0) {
								key.add(key.size(), "sec");
								value.add(value.size(), sec);
							}

							if (ma instanceof LiveIPTV) {
								LiveIPTV iptv = (LiveIPTV) ma;
								// "air" marks cast playback. "disc" is added only when the
								// selected DLNA device reports a transport state.
								if (iptv.isDlnaMode || iptv.isTVMode) {
									key.add(key.size(), "air");
									value.add(value.size(), "D");
									if (mDlnaController != null && mDlnaController.getTransportState(DLNAContainer.getInstance().getSelectedDevice()) != null) {
										key.add(key.size(), "disc");
										value.add(value.size(), "1");
									}
								}

							} else if (ma instanceof VideoPlay) {
								VideoPlay play = (VideoPlay) ma;
								if (play.isDlnaMode) {
									key.add(key.size(), "air");
									value.add(value.size(), "D");
									if (mDlnaController.getTransportState(DLNAContainer.getInstance().getSelectedDevice()) != null) {
										key.add(key.size(), "disc");
										value.add(value.size(), "1");
									}
								}
							}

							String ssid = NetUtil.getWIFISSID(main.get());
							if (ssid != null) {
								key.add(key.size(), "w");
								value.add(value.size(), ssid);
							}

							LogUtil.d(LOGTAG, "~~~ key: " + key.toString());
							LogUtil.d(LOGTAG, "~~~ value count: " + value.size());
							String r = NetUtil.doPost(SERVER_PATH + CHECKME, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
							if (r != null) {
								LogUtil.d(LOGTAG, "~~~ r: " + r.toString());
								// Replies are ignored unless the device has a security code.
								if (r.length() != 0 && sec.length() != 0) {
									final String[] returnData = r.split(",");
									// Example: "1,120" sets remain to 120 and, if a message was
									// hidden, makes messages showable again. A non-numeric second
									// field sets remain to 0.
									if (checkme_sucess.equals(returnData[0])) {
										try {
											remain = Integer.valueOf(returnData[1]);
										} catch (NumberFormatException e) {
											remain = 0;
											LogUtil.e(LOGTAG, "~~~ Integer.valueOf error: " + e.getMessage());
										}
										if (!massageShow) {
											settings.edit().putBoolean("massageShow", true).commit();
											settings.edit().putString("massage", "").commit();
											massageShow = true;
										}
									} else if (checkme_remain_0.equals(returnData[0])) {
										remain = 0;
										if (massageShow) {
											settings.edit().putBoolean("massageShow", true).commit();
											final String massage = returnData[1];
											if (massage.length() != 0) {
												if (massageShow) {
													settings.edit().putString("massage", massage).commit();
													AlertDialog.Builder mDialog = getDialog(ma, massage, "", getAndroidResourcesDrawable("ch2u_dialog_alert"), getResourcesString("enter"), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}, 0, null
													);
													if (ma instanceof LiveIPTV) {
														LiveIPTV a = ((LiveIPTV) ma);
														a.showDialog(mDialog);
													} else if (ma instanceof VideoPlay) {
														VideoPlay a = ((VideoPlay) ma);
														a.showDialog(mDialog);
													}
													massageShow = false;
												}
											}
										}
									} else if (checkme_sec_error.equals(returnData[0])) {
										if (massageShow) {
											settings.edit().putBoolean("massageShow", true).commit();
											final String massage = returnData[1];
											if (massage.length() != 0) {
												if (massageShow) {
													settings.edit().putString("massage", massage).commit();
													AlertDialog.Builder mDialog = getDialog(ma, massage, "", getAndroidResourcesDrawable("ch2u_dialog_alert"), getResourcesString("exit"), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															if (main.get() != null) {
																if (main.get() != null && main.get() instanceof LiveIPTV) {
																	((LiveIPTV) main.get()).shutdown();
																}
																if (main.get() != null && main.get() instanceof VideoPlay) {
																	((VideoPlay) main.get()).shutdown();
																}
															}
														}
													}, 0, null
													);
													if (ma instanceof LiveIPTV) {
														LiveIPTV a = ((LiveIPTV) ma);
														a.showDialog(mDialog);
													} else if (ma instanceof VideoPlay) {
														VideoPlay a = ((VideoPlay) ma);
														a.showDialog(mDialog);
													}
													massageShow = false;
												}
											}
										}
									} else {
										AlertDialog.Builder mDialog = getDialog(ma, ma.getString(getResourcesString("download_error")), "", getResourcesDrawable("ch2u_dialog_alert"), getResourcesString("enter"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}, 0, null
										);
										if (ma instanceof LiveIPTV) {
											LiveIPTV a = ((LiveIPTV) ma);
											a.showDialog(mDialog);
										} else if (ma instanceof VideoPlay) {
											VideoPlay a = ((VideoPlay) ma);
											a.showDialog(mDialog);
										}
									}
									// On the live screen the user time is checked after every
									// reply, and a third field of "2" sends handler message 12.
									if (ma instanceof LiveIPTV) {
										((LiveIPTV) main.get()).checkUserTime();
										if (returnData.length > 2 && "2".equals(returnData[2])) {
											LiveIPTV a = ((LiveIPTV) main.get());
											a.myHandler.sendEmptyMessage(12);
										}
									}

								} else {
									LogUtil.d(LOGTAG, "~~~ no sec or return '' ~~~");
								}
							} else {
								LogUtil.d(LOGTAG, "~~~ doPost return null ~~~");
							}

						} catch (Exception e) {
							LogUtil.e(LOGTAG, "~~~ error ~~~" + e.getMessage());
						}
						// Rescheduling is outside the try block, so network or parse errors do not
						// stop the heartbeat.
						LogUtil.v(LOGTAG, "checkmeRunnable next at 30 second ");
						if (main.get() != null) {
							if (main.get() instanceof LiveIPTV) {
								LiveIPTV a = ((LiveIPTV) main.get());
								a.myHandler.postDelayed(chmr, 30 * 1000);
								a.myHandler.sendEmptyMessage(NETWORK_CHECK);
							} else if (main.get() instanceof VideoPlay) {
								VideoPlay a = ((VideoPlay) main.get());
								a.myHandler.postDelayed(chmr, 30 * 1000);
								a.myHandler.sendEmptyMessage(NETWORK_CHECK);
							}
						}
					} else {
						LogUtil.v(LOGTAG, "checkmeRunnable finish ");
					}
				}
			}
			).start();
		}
	}

	/**
	 * Delayed task for the heartbeat. It holds its own weak reference to the activity, runs the
	 * collector and asks that activity's handler to do the check through CHECTME.
	 */
	private static class checkmeRunnable implements Runnable {
		private WeakReference<Activity> main = null;

		public checkmeRunnable(Activity act) {
			this.main = new WeakReference<Activity>(act);
		}

		public synchronized void run() {
			final Activity ma = (Activity) this.main.get();
			if (ma != null) {
				Runtime.getRuntime().gc();
				if (this.main.get() instanceof LiveIPTV) {
					((LiveIPTV) this.main.get()).myHandler.sendEmptyMessage(CHECTME);
				}
				if (this.main.get() instanceof VideoPlay) {
					((VideoPlay) this.main.get()).myHandler.sendEmptyMessage(CHECTME);
				}
			} else {
				LogUtil.v(LOGTAG, "checkmeRunnable finish ");
			}
		}
	}

	/**
	 * Runs every 300 s while the bound activity is alive: it triggers the collector and posts the
	 * static gcr again. It reads the outer static main, not a reference of its own.
	 */
	private static class gcRunnable implements Runnable {
		public synchronized void run() {
			Activity ma = null;
			if (main != null)
				ma = main.get();
			if (ma != null) {
				Runtime.getRuntime().gc();
				if (main.get() instanceof LiveIPTV) {
					((LiveIPTV) main.get()).myHandler.postDelayed(gcr, 300 * 1000);
				}
				if (main.get() instanceof VideoPlay) {
					((VideoPlay) main.get()).myHandler.postDelayed(gcr, 300 * 1000);
				}
				LogUtil.v(LOGTAG, "gcRunnable next at 5 minute ");
			} else {
				LogUtil.v(LOGTAG, "gcRunnable finish ");
			}
		}
	}

	/**
	 * Cancels only the pending chmr and clears isCheckme, so startCheckme can schedule it again;
	 * the binding to the activity is kept.
	 */
	public void stopCheckme() {
		if (main.get() != null && chmr != null) {
			if (main.get() instanceof LiveIPTV) {
				((LiveIPTV) main.get()).myHandler.removeCallbacks(chmr);
			} else if (main.get() instanceof VideoPlay) {
				((VideoPlay) main.get()).myHandler.removeCallbacks(chmr);
			}
			Runtime.getRuntime().gc();
			this.isCheckme = false;
		}
	}

	/**
	 * Full reset: cancels chmr, drops both runnables and the activity reference, so the next
	 * newCheckme can bind a new activity.
	 */
	public void removeCheckme() {
		if (chmr != null) {
			if (main.get() instanceof LiveIPTV) {
				((LiveIPTV) main.get()).myHandler.removeCallbacks(chmr);
			} else if (main.get() instanceof VideoPlay) {
				((VideoPlay) main.get()).myHandler.removeCallbacks(chmr);
			}
			chmr = null;
			gcr = null;
			main.clear();
			this.isCheckme = false;
		}
	}

	/**
	 * Registers a network-provider listener (3 s interval) and a GPS listener (5 s interval) only
	 * when neither exists. A provider that is not available throws IllegalArgumentException, and
	 * that listener stays null.
	 */
	protected static void locate(LocationManager lm) {
		locationManager = lm;
		if (gpsListener == null && networkListner == null) {
			try {
				networkListner = new MyLocation(locationManager, new MyLocation.LocationCallback() {
					@Override
					public void locationUpdate(String location) {
						mylocationUpdate(location);
					}
				});
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3 * 1000, 0, networkListner);
			} catch (IllegalArgumentException e) {
				networkListner = null;
				e.getMessage();
			}
			try {
				gpsListener = new MyLocation(locationManager, new MyLocation.LocationCallback() {
					@Override
					public void locationUpdate(String location) {
						mylocationUpdate(location);
					}
				});
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 0, gpsListener);
			} catch (IllegalArgumentException e) {
				gpsListener = null;
				e.getMessage();
			}
		}
	}

	/**
	 * Counts location updates; mylocationUpdate stops listening after five have been counted.
	 */
	private static int locationcount = 0;

	/**
	 * Each update starts a reverse-geocoding request and stores the short name of the first
	 * address component of the last result in country, which init() sends. The first five calls
	 * only count; the sixth call unregisters both listeners, though it still sends its own lookup.
	 */
	public static void mylocationUpdate(String latlng) {
		LogUtil.v("Gl", "locationUpdate  " + locationcount);
		String u = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latlng + "&sensor=false&language=zh-tw";
		new Thread(new Runnable() {
			public void run() {
				String result = NetUtil.doGet(u, true);
				if (result != null) {
					JSONObject json;
					JSONArray locationList;
					try {
						json = new JSONObject(result);
						locationList = json.getJSONArray("results");
						// An empty "results" array makes get(-1) throw JSONException, which is
						// ignored, so country keeps its previous value.
						JSONObject temp = (JSONObject) locationList.get(locationList.length() - 1);
						JSONArray icon = temp.getJSONArray("address_components");
						JSONObject name = (JSONObject) icon.get(0);
						String short_name = name.getString("short_name");
						LogUtil.v("Gl", "short_name  " + short_name);
						country = short_name;
					} catch (JSONException je) {
						je.getMessage();
					}
				}
			}
		}).start();
		if (locationcount < 5) {
			locationcount++;
		} else {
			if (gpsListener != null) {
				locationManager.removeUpdates(gpsListener);
				gpsListener = null;
			}
			if (networkListner != null) {
				locationManager.removeUpdates(networkListner);
				networkListner = null;
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty or ChannelIndex is past its end.
	 */
	public Channel getChannelNow() throws IndexOutOfBoundsException {
		return ChannelList.get(ChannelIndex);
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public long getRemain() {
		return remain;
	}

	/**
	 * mac only becomes null when the earlier lookup returned null; in that case the Wi-Fi lookup
	 * is tried again here.
	 */
	public String getMac() {

		if (mac == null) {
			mac = "";
			try {
				WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
				if (info != null) {
					mac = info.getMacAddress();
				}
			} catch (NullPointerException ne) {
				ne.getMessage();
			}
		}
		return mac;
	}

	public String getInstallid() {
		if (installid == null)
			installid = "";
		return installid;
	}

	public String getImei() {
		if (imei == null)
			imei = "";
		return imei;
	}

	public String getVersionName() {
		return versionName;
	}

	public SharedPreferences getSettings() {
		return settings;
	}

	/**
	 * Resource ids are looked up by name in this package, so they need mApplication to be set.
	 * getIdentifier returns 0 for an unknown name.
	 */
	public static int getResourcesLayout(String name) {
		return mApplication.getResources().getIdentifier(name, "layout", mApplication.getPackageName());
	}

	public static int getResourcesString(String name) {
		return mApplication.getResources().getIdentifier(name, "string", mApplication.getPackageName());
	}

	public static int getResourcesDrawable(String name) {
		return mApplication.getResources().getIdentifier(name, "drawable", mApplication.getPackageName());
	}

	public static int getResourcesId(String name) {
		return mApplication.getResources().getIdentifier(name, "id", mApplication.getPackageName());
	}

	public static int getResourcesColor(String name) {
		return mApplication.getResources().getIdentifier(name, "color", mApplication.getPackageName());
	}

	public static int getResourcesAnim(String name) {
		return mApplication.getResources().getIdentifier(name, "anim", mApplication.getPackageName());
	}

	public static int getResourcesAnimator(String name) {
		return mApplication.getResources().getIdentifier(name, "animator", mApplication.getPackageName());
	}

	public static int getResourcesStyleable(String name) {
		return mApplication.getResources().getIdentifier(name, "styleable", mApplication.getPackageName());
	}

	public static int getResourcesStyl(String name) {
		return mApplication.getResources().getIdentifier(name, "style", mApplication.getPackageName());
	}

	/**
	 * Same lookup, but in the Android framework package instead of the app's.
	 */
	public static int getAndroidResourcesId(String name) {
		return mApplication.getResources().getIdentifier(name, "id", "android");
	}

	public static int getAndroidResourcesDrawable(String name) {
		return mApplication.getResources().getIdentifier(name, "drawable", "android");
	}

	/**
	 * Unregisters any location listeners that are still active; locate() can register new ones
	 * afterwards.
	 */
	public void destroy() {
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
			gpsListener = null;
		}
		if (networkListner != null) {
			locationManager.removeUpdates(networkListner);
			networkListner = null;
		}

	}

	static boolean isAcrcDebug = false;

	/**
	 * Returns true only when NetUtil.doGetUrlCheck returns a non-empty string. The request runs on
	 * the caller's thread.
	 */
	public static boolean checkUrl(String strUrl) {
		final boolean useful;
		String re = NetUtil.doGetUrlCheck(strUrl, true, 1000, 1000);
		if (re != null)
			if (re.length() > 0) {
				useful = true;
			} else {
				useful = false;
			}
		else {
			useful = false;
		}
		return useful;
	}

	/**
	 * Filled from string resources in onCreate; the labels are for display and the m3u8_* values
	 * match the stream quality choices.
	 */
	public static String txt_auto = "";
	public static String txt_low = "";
	public static String txt_middle = "";
	public static String txt_high = "";

	public static String m3u8_low = "";
	public static String m3u8_middle = "";
	public static String m3u8_high = "";
	public static int m3u8QuilityChoose = 2;

	/**
	 * MycallBack holds the wistEntrance callback until wistInit reports success, then it is
	 * cleared so success fires only once. sms keeps the code from wistGetSmsCode for the register
	 * and password-reset calls that follow.
	 */
	EventListener MycallBack;
	String sms = "";

	/**
	 * Does the request on the caller's thread. No answer calls backError, "-1" calls fail, and any
	 * other reply is passed through Util.getSms with its first four characters dropped; the result
	 * is stored in sms and returned through backSuccess.
	 */
	public void wistGetSmsCode(final EventListener callBack, String url, String tel, String f) {
		if (NetUtil.isNetAvailable(getApplicationContext())) {
			if (tel.length() == 0) {
				callBack.fail();
			} else {
				final ArrayList<String> key = new ArrayList<String>();
				final ArrayList<String> value = new ArrayList<String>();
				key.add(0, "imei");
				value.add(0, imei);
				key.add(1, "mac");
				value.add(1, mac);
				key.add(2, "uid");
				value.add(2, getInstance().getInstallid());
				key.add(3, "tel");
				value.add(3, tel);
				if (f.length() > 0) {
					key.add(3, "f");
					value.add(3, f);
				}
				final String r = NetUtil.doPost(url, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
				if (r == null || r.length() == 0) {
					callBack.backError(INTERNET_ERROR);
				} else if ("-1".equals(r)) {
					callBack.fail();
				} else {
					sms = Util.getSms(r).substring(4);
					callBack.backSuccess(sms);
				}
			}
		} else {
			callBack.offLine();
		}
	}

	/**
	 * The path depends on whether a security code is already stored. With one, at least one of
	 * password, name or email must be given, and only those given are sent as an update. Without
	 * one, a new account needs name, email and an earlier SMS code, and the saved "appCode" comes
	 * from the reply.
	 */
	public void wistRegister(final EventListener callBack, String url, String tel, String pwd, String name, String email) {
		if (NetUtil.isNetAvailable(getApplicationContext())) {
			if (tel.length() == 0) {
				callBack.fail();
			} else {
				String m2 = Util.getSecCode();
				if (m2.length() != 0) { // 已註冊過
					if (pwd.length() <= 0 && name.length() <= 0 && email.length() <= 0) { // 都沒填寫
						callBack.fail();
					} else {
						final ArrayList<String> key = new ArrayList<String>();
						final ArrayList<String> value = new ArrayList<String>();
						key.add(0, "imei");
						value.add(0, imei);
						key.add(1, "mac");
						value.add(1, mac);
						key.add(2, "uid");
						value.add(2, getInstance().getInstallid());
						key.add(3, "tel");
						value.add(3, tel);
						key.add(4, "sec");
						value.add(4, m2);
						if (pwd.length() > 0) {
							key.add(key.size(), "pwd");
							value.add(value.size(), pwd);
						}
						if (name.length() > 0) {
							key.add(key.size(), "name");
							value.add(value.size(), name);
						}
						if (email.length() > 0) {
							key.add(key.size(), "mail");
							value.add(value.size(), email);
						}
						final String r = NetUtil.doPost(url, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
						if (r == null) {
							callBack.backError(INTERNET_ERROR);
						} else if ("-1".equals(r)) {
							callBack.fail();
						} else {
							callBack.success();
						}
					}
				} else { // 未註冊过 (手机已獲取驗證碼)
					// The password is not checked here and is sent as given.
					if (name.length() > 0 && email.length() > 0 && sms.length() > 0) {
						final ArrayList<String> key = new ArrayList<String>();
						final ArrayList<String> value = new ArrayList<String>();
						key.add(0, "imei");
						value.add(0, imei);
						key.add(1, "mac");
						value.add(1, mac);
						key.add(2, "uid");
						value.add(2, getInstance().getInstallid());
						key.add(3, "tel");
						value.add(3, tel);
						key.add(4, "pwd");
						value.add(4, pwd);
						key.add(5, "name");
						value.add(5, name);
						key.add(6, "mail");
						value.add(6, email);
						key.add(7, "ckc");
						value.add(7, sms);
						final String r = NetUtil.doPost(url, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
						if (r == null || r.length() == 0) {
							if (r == null) {
								callBack.backError(INTERNET_ERROR);
							} else {
								callBack.fail();
							}
						} else {
							if ("-1".equals(r)) {
								callBack.fail();
							} else {
								try {
									String c = Util.getSms(r);
									// The last eight characters of the Util.getSms result are
									// dropped before saving as "appCode". A result shorter than
									// eight characters throws and is reported as fail.
									c = c.substring(0, c.length() - 8);
									getSettings().edit().putString("appCode", c).commit();
									callBack.success();
								} catch (Exception e) {
									callBack.fail();
									e.printStackTrace();
								}
							}
						}
					} else {
						callBack.fail();
					}
				}
			}
		} else {
			callBack.offLine();
		}
	}

	/**
	 * Codes "-1" to "-4" go unchanged to backSuccess for the caller to interpret. A JSON reply
	 * with non-empty sec, name and mail stores "appCode" and calls loginSuccess. Parse problems
	 * call backSuccess with "getSms", "length" or "JSONException". An empty phone number only
	 * shows a toast and calls no callback.
	 */
	public void wistLogin(final EventListener callBack, String url, String tel, String pwd, String f) {
		if (NetUtil.isNetAvailable(getApplicationContext())) {
			if (tel.length() > 0) {
				final ArrayList<String> key = new ArrayList<String>();
				final ArrayList<String> value = new ArrayList<String>();
				key.add(0, "imei");
				value.add(0, imei);
				key.add(1, "mac");
				value.add(1, mac);
				key.add(2, "uid");
				value.add(2, getInstance().getInstallid());
				key.add(3, "tel");
				value.add(3, tel);
				key.add(4, "pwd");
				value.add(4, pwd);
				key.add(5, "f");
				value.add(5, f);
				final String r = NetUtil.doPost(url, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
				if (r == null || r.length() == 0) {
					if (r == null) {
						callBack.backError(INTERNET_ERROR);
					} else {
						callBack.fail();
					}
				} else {
					if ("-1".equals(r)) {
						callBack.backSuccess(r);
					} else if ("-2".equals(r)) {
						callBack.backSuccess(r);
					} else if ("-3".equals(r)) {
						callBack.backSuccess(r);
					} else if ("-4".equals(r)) {
						callBack.backSuccess(r);
					} else {
						JSONObject json;
						try {
							json = new JSONObject(r);
							String appcode = json.getString("sec");
							String name = json.getString("name");
							String email = json.getString("mail");
							if (appcode.length() > 0 && name.length() > 0 && email.length() > 0) {
								try {
									String c = Util.getSms(appcode);
									c = c.substring(0, c.length() - 8);
									getSettings().edit().putString("appCode", c).commit();
									callBack.loginSuccess(name, email);
								} catch (Exception e) {
									callBack.backSuccess("getSms");
									e.printStackTrace();
								}
							} else {
								callBack.backSuccess("length");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callBack.backSuccess("JSONException");
						}
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "Illegal attempt", Toast.LENGTH_SHORT).show();
				LogUtil.d(LOGTAG, "no tel");
			}
		} else {
			callBack.offLine();
		}
	}

	/**
	 * Needs a phone number, a new password and an SMS code, and is refused when a security code is
	 * already stored. "1" calls success, "-1" calls fail, and any other reply goes to backSuccess.
	 */
	public void wistForgetPass(final EventListener callBack, String url, String tel, String pwd) {
		if (NetUtil.isNetAvailable(getApplicationContext())) {
			if (tel.length() == 0 || pwd.length() == 0 || sms.length() == 0) {
				callBack.fail();
			} else {
				String m2 = Util.getSecCode();
				if (m2.length() != 0) { // 已註冊過
					callBack.fail();
				} else { // 未註冊过 (手机已獲取驗證碼)
					final ArrayList<String> key = new ArrayList<String>();
					final ArrayList<String> value = new ArrayList<String>();
					key.add(0, "imei");
					value.add(0, imei);
					key.add(1, "mac");
					value.add(1, mac);
					key.add(2, "uid");
					value.add(2, getInstance().getInstallid());
					key.add(3, "tel");
					value.add(3, tel);
					key.add(4, "pwd");
					value.add(4, pwd);
					key.add(5, "ckc");
					value.add(5, sms);
					final String r = NetUtil.doPost(url, key.toArray(new String[key.size()]), value.toArray(new String[value.size()]), true);
					if (r == null || r.length() == 0) {
						if (r == null) {
							callBack.backError(INTERNET_ERROR);
						} else {
							callBack.fail();
						}
					} else {
						if ("-1".equals(r)) {
							callBack.fail();
						} else if ("1".equals(r)) {
							callBack.success();
						} else {
							callBack.backSuccess(r);
						}
					}
				}
			}
		} else {
			callBack.offLine();
		}
	}

	/**
	 * Entry check for the first screen. init() starts the download before the checks, so it runs
	 * while they happen. The install id saved on first run must match Installation.id and the
	 * device must not be locked; otherwise the text view shows the reason and fail is called. When
	 * the checks pass, wistInit waits for the download and then calls success.
	 */
	public void wistEntrance(EventListener callBack, Activity aty, TextView txtv) {
		state = 0;
		setAvtivity(aty);
		init();
		// "0" is the default that marks a first run, on which the current install id is saved.
		String installid = getSettings().getString("installid", "0");
		if (installid.equals("0")) {
			getSettings().edit().putString("installid", getInstallid()).commit();
			installid = getInstallid();
		}
		boolean isDeviceLocked = getSettings().getBoolean("deviceLocked", false);
		if (NetUtil.isNetAvailable(getApplicationContext())) {
			if (!installid.equals(Installation.id(getBaseContext())) || isDeviceLocked) {
				if (isDeviceLocked) {
					String msg = getSettings().getString("lockMassage", "");
					txtv.setText(getString(getResourcesString("devices_locked")) + msg);
					callBack.fail();
				} else {
					txtv.setText(getString(getResourcesString("devices_error")));
					callBack.fail();
				}
			} else {
				if (NetUtil.isNetAvailable(getApplicationContext())) {
					MycallBack = callBack;
					wistInit();
				}
			}
		} else {
			txtv.setText(getString(getResourcesString("off_line")));
			callBack.offLine();
		}
	}
	/**
	 * Starts DLNA, then waits on a worker thread, polling state every second. A state already at
	 * -1 triggers one more init(), which resets state to 0 so the loop waits for the new attempt.
	 * Ready calls the saved callback once; failure shows the retry dialog.
	 */
	private void wistInit() {
		NsdServiceInit();
		if (NetUtil.isNetAvailable(getApplicationContext())) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (state == -1) {
						init(); // 嘗試連線
					}
					while (state == 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (state == 1) { // 連線成功
						if (MycallBack != null)
							MycallBack.success();
						MycallBack = null;
					} else if (state == -1) { // 連線失敗
						showDialog(getString(getResourcesString("download_error")));
					}
				}
			};

			Thread thread = new Thread(runnable);
			thread.start();
		} else {
			offLine();
		}
	}

	public void offLine() {
		showDialog(getString(getResourcesString("off_line")));
	}

	/**
	 * Shows an error dialog on the foreground activity. Retry runs wistInit again; the second
	 * button has an empty handler, so pressing it just closes the dialog.
	 */
	public void showDialog(final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				getDialog(GlobalApplication.activity, getString(getResourcesString("error_title")), text, getResourcesDrawable("ch2u_dialog_alert"), getResourcesString("retry"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						wistInit();
					}
				}, getResourcesString("exit"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		});
	}
}
