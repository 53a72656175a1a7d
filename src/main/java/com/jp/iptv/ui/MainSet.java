/*
 * Shows a full-screen settings screen whose WebView posts form data (app, sec, mac, uid) to remote
 * pages for bulletins, remaining time and user data. When no sec code exists, it falls back to an
 * activation-code panel. Layouts, views and strings are looked up by name through getIdentifier
 * rather than through generated ids. A seven-character code starts a worker thread that verifies
 * the code, stores the returned appCode, registers to obtain URL, fetches a channel list into
 * GlobalApplication and then signals myNetHandler. On the main thread, the handler dismisses the
 * progress dialog and opens URL through firstReg.
 */
package com.jp.iptv.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSet extends Activity implements OnClickListener {
	private static final String LOGTAG = MainSet.class.getSimpleName();
	ImageButton btn_back, btn_cust, btn_time, btn_bulletin;
	WebView mWebView;
	LinearLayout activation_code_Layout;
	TextView versionText;
	/**
	 * Sent by the worker thread once verification returned a code. It is the only case
	 * myNetHandler acts on.
	 */
	static final int ACTCODESUCCESS = 0x1f5;
	EditText code;
	Button btn_activation_code_enter;
	/**
	 * Static, so it outlives this activity. It is filled from the register reply's "url" field,
	 * and firstReg treats an empty value as not registered.
	 */
	public static String URL = "";
	/**
	 * Shown on the main thread for the length of an activation. It is dismissed by myNetHandler on
	 * success or by showMassage on a timeout or connection error.
	 */
	private ProgressDialog pd;

	/**
	 * Built with the activity, so it runs on the main thread and lets the worker thread reach UI
	 * code. Returning false also lets the Handler's own handleMessage run.
	 */
	Handler myNetHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ACTCODESUCCESS:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				firstReg();
				break;
			default:
				break;
			}
			return false;
		}

	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getResources().getIdentifier("set_main", "layout",
				getPackageName()));
		activation_code_Layout = (LinearLayout) findViewById(getResources()
				.getIdentifier("linearLayout_activation_code", "id",
						getPackageName()));
		mWebView = (WebView) findViewById(getResources().getIdentifier(
				"webView1", "id", getPackageName()));
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Every clicked link loads inside this WebView instead of leaving the screen.
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		btn_back = (ImageButton) findViewById(getResources().getIdentifier(
				"btn_set_back", "id", getPackageName()));
		btn_back.setOnClickListener(this);
		btn_cust = (ImageButton) findViewById(getResources().getIdentifier(
				"btn_cust", "id", getPackageName()));
		// Hidden from the start, but its click branch in onClick still calls userReg.
		btn_cust.setVisibility(View.GONE);
		btn_time = (ImageButton) findViewById(getResources().getIdentifier(
				"brn_check_time", "id", getPackageName()));
		btn_time.setOnClickListener(this);
		btn_bulletin = (ImageButton) findViewById(getResources().getIdentifier(
				"btn_bulletin", "id", getPackageName()));
		btn_bulletin.setOnClickListener(this);
		// The intent's "state" extra picks the first page. A state of 0 or no extras shows the
		// bulletin, 1 shows remaining time, and any other value loads nothing. These calls use
		// views looked up above, so they must stay after those lookups.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			int state = bundle.getInt("state", 0);
			switch (state) {
			case 0:
				userBulletin(Util.getSecCode());
				break;
			case 1:
				userCheckTime(Util.getSecCode());
				break;
			default:
				break;
			}
		} else {
			userBulletin(Util.getSecCode());
		}

		versionText = (TextView) findViewById(getResources().getIdentifier(
				"version_Name", "id", getPackageName()));

		code = (EditText) findViewById(getResources().getIdentifier(
				"edit_activation_code", "id", getPackageName()));
		btn_activation_code_enter = (Button) findViewById(getResources()
				.getIdentifier("btn_activation_code_enter", "id",
						getPackageName()));
		btn_activation_code_enter.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Every tab highlight is cleared first. The page method that runs next marks its own
		// button, so at most one stays highlighted.
		btn_back.setActivated(false);
		btn_cust.setActivated(false);
		btn_time.setActivated(false);
		btn_bulletin.setActivated(false);
		if (v.getId() == getResources().getIdentifier("btn_set_back", "id",
				getPackageName())) {
			back();
		} else if (v.getId() == getResources().getIdentifier("btn_cust", "id",
				getPackageName())) {
			userReg();
		} else if (v.getId() == getResources().getIdentifier("brn_check_time",
				"id", getPackageName())) {
			userCheckTime(Util.getSecCode());
		} else if (v.getId() == getResources().getIdentifier("btn_bulletin",
				"id", getPackageName())) {
			userBulletin(Util.getSecCode());
		} else if (v.getId() == getResources().getIdentifier(
				"btn_activation_code_enter", "id", getPackageName())) {
			// Spaces are stripped before the length check, so "123 4567" passes as "1234567". Any
			// other length shows an error toast and clears the field.
			String tamp = code.getText().toString();
			tamp = tamp.replaceAll(" ", "");
			final String actcode = tamp;
			if (actcode.length() != 7) {
				Toast.makeText(
						getBaseContext(),
						getString(getResources().getIdentifier(
								"activation_code_error", "string",
								getPackageName())), Toast.LENGTH_LONG).show();
				code.setText("");
				code.clearFocus();
			} else {
				try {
					pd = ProgressDialog.show(
							this,
							/* title */getString(getResources().getIdentifier(
									"connection_in", "string", getPackageName())),/* message */
							getString(getResources().getIdentifier(
									"activation_ing", "string", getPackageName())),
							true,/* indeterminate */
							false);
					// Once made cancelable, a back-key cancel reaches NetUtil.stopupload through
					// the listener below.
					pd.setCancelable(true); // can be cancel
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							/** 要取消脫離CallBack的阻塞 */
							NetUtil.stopupload();

						}
					});
				} catch (Exception e) {
					e.getMessage();
				}
				// The requests block, so they run off the main thread. Results return to the UI
				// only through showMassage, which uses runOnUiThread, or through myNetHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String r = NetUtil
								.doPost("http://iptv.example/iptv/verify",
										new String[] { "ma",
										"uid", "code" }, new String[] {
										GlobalApplication.getInstance()
												.getMac(),
										GlobalApplication.getInstance()
												.getInstallid(),
										actcode.toString() }, true);
						// A null or empty verify reply is a connection error. A reply of "0" shows
						// the activation_code_timeout message. Any other reply is kept as the app
						// code.
						if (r != null && !r.equals("")) {
							if (r.equals("0")) {
								showMassage(getString(getResources()
										.getIdentifier("activation_code_timeout",
												"string", getPackageName())));
							} else if (r.length() != 0) {
								// commit writes synchronously, which here blocks only the worker
								// thread.
								GlobalApplication.getInstance().getSettings()
										.edit().putString("appCode", r)
										.commit();
								String secCode = Util.getSecCode();
								String secResponse = NetUtil
										.doPost("http://iptv.example/iptv/register",
												new String[] { "sec" },
												new String[] { secCode }, true);
								// If the register reply is not JSON or lacks "url", URL keeps its
								// previous value. If that value is empty, firstReg then shows the
								// activation panel.
								try {
									MainSet.URL = new JSONObject(secResponse)
											.getString("url");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								GlobalApplication ga = GlobalApplication
										.getInstance();
								ArrayList<String> key = new ArrayList<String>();
								ArrayList<String> value = new ArrayList<String>();
								// Pairs are placed by index. After t and sec, country goes in at
								// 2. Inserting mc at 2 pushes country to 3, and inserting im at 3
								// pushes it to 4. The final order is t, sec, mc, im, country, with
								// keys and values shifting alike so the pairs stay aligned.
								key.add(0, "t");
								value.add(0, String.valueOf(ga.getUpdateTime()));
								key.add(1, "sec");
								value.add(1, secCode);

								key.add(2, "country");
								value.add(2, GlobalApplication.getInstance().country);
								key.add(2, "mc");
								value.add(2, GlobalApplication.getInstance().mac);
								key.add(3, "im");
								value.add(3, GlobalApplication.getInstance().imei);

								String ssid = NetUtil
										.getWIFISSID(getApplicationContext());
								// The w pair is appended at the end only when a Wi-Fi SSID is
								// available.
								if (ssid != null) {
									key.add(key.size(), "w");
									value.add(value.size(), ssid);
								}
								String channelListResponse = NetUtil.doPost(
										"http://iptv.example/iptv/channelList",
										key.toArray((new String[key.size()])),
										value.toArray((new String[value.size()])),
										true);
								// A null or empty channel list leaves the current data alone.
								// Success is still signalled below, because verify already
								// returned a code.
								if (channelListResponse != null
										&& channelListResponse.length() != 0) {
									ga.updateData(channelListResponse);
								}
								myNetHandler.sendEmptyMessage(ACTCODESUCCESS);
							}
						} else {
							showMassage(getString(getResources()
									.getIdentifier("connection_err", "string",
											getPackageName())));
						}
					}
				}).start();
			}
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * startCheckme runs before finish, both for the on-screen back button and for the system back
	 * key.
	 */
	public void back() {
		GlobalApplication.getInstance().startCheckme();
		finish();
	}

	/**
	 * With a sec code, this marks its button and posts to the user-data page. With an empty one,
	 * it shows the activation panel instead.
	 */
	public void userReg() {
		btn_cust.setActivated(true);
		String secCode = Util.getSecCode();
		if (secCode.length() != 0) {
			setWVV(View.VISIBLE);
			activation_code_Layout.setVisibility(View.GONE);
			String value = "app=wist" + "&sec=" + secCode + "&mac="
					+ GlobalApplication.getInstance().getMac() + "&uid="
					+ GlobalApplication.getInstance().getInstallid();
			mWebView.postUrl("http://iptv.example/iptv/checkUserData",
					EncodingUtils.getBytes(value, "UTF-8"));
		} else {
			notReg();
		}

	}

	/**
	 * Requires both a sec code and URL from registration. It raises
	 * GlobalApplication.shouldUpdateList before loading that URL.
	 */
	public void firstReg() {
		String secCode = Util.getSecCode();
		if (secCode.length() != 0 && URL.length() != 0) {
			setWVV(View.VISIBLE);
			activation_code_Layout.setVisibility(View.GONE);
			GlobalApplication.shouldUpdateList = true;
			String value = "app=wist" + "&sec=" + secCode + "&mac="
					+ GlobalApplication.getInstance().getMac() + "&uid="
					+ GlobalApplication.getInstance().getInstallid();
			mWebView.postUrl(URL, EncodingUtils.getBytes(value, "UTF-8"));
		} else {
			notReg();
		}

	}

	/**
	 * Hides the WebView and shows the activation panel. LinkMovementMethod makes links inside
	 * text_link clickable.
	 */
	public void notReg() {
		setWVV(View.GONE);
		activation_code_Layout.setVisibility(View.VISIBLE);
		TextView textview_registation = (TextView) activation_code_Layout
				.findViewById(getResources().getIdentifier("text_link", "id",
						getPackageName()));
		textview_registation.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Without a sec code, the request leaves out sec but still sends app, mac and uid, so the time
	 * page is requested either way.
	 */
	public void userCheckTime(String sec) {
		btn_time.setActivated(true);
		setWVV(View.VISIBLE);
		activation_code_Layout.setVisibility(View.GONE);
		String value;
		if (sec.length() > 0) {
			value = "app=wist" + "&sec=" + sec + "&mac="
					+ GlobalApplication.getInstance().getMac() + "&uid="
					+ GlobalApplication.getInstance().getInstallid();
			mWebView.postUrl("http://iptv.example/iptv/checkTime",
					EncodingUtils.getBytes(value, "UTF-8"));
		} else {
			value = "app=wist" + "&mac="
					+ GlobalApplication.getInstance().getMac() + "&uid="
					+ GlobalApplication.getInstance().getInstallid();
			mWebView.postUrl("http://iptv.example/iptv/checkTime",
					EncodingUtils.getBytes(value, "UTF-8"));
		}

	}

	/**
	 * sec only chooses the branch. The posted sec value comes from a fresh Util.getSecCode call.
	 */
	public void userBulletin(String sec) {
		btn_bulletin.setActivated(true);
		setWVV(View.VISIBLE);
		activation_code_Layout.setVisibility(View.GONE);
		String value;
		if (sec.length() > 0) {
			value = "app=wist" + "&sec=" + Util.getSecCode() + "&mac="
					+ GlobalApplication.getInstance().getMac() + "&uid="
					+ GlobalApplication.getInstance().getInstallid();
			mWebView.postUrl("http://iptv.example/iptv/bulletin",
					EncodingUtils.getBytes(value, "UTF-8"));
		} else {
			value = "app=wist" + "&mac="
					+ GlobalApplication.getInstance().getMac() + "&uid="
					+ GlobalApplication.getInstance().getInstallid();
			mWebView.postUrl("http://iptv.example/iptv/bulletin",
					EncodingUtils.getBytes(value, "UTF-8"));
		}

	}

	/**
	 * Callers here pass View.VISIBLE or View.GONE. The WebView is changed only when its visibility
	 * differs.
	 */
	public void setWVV(int i) {
		if (mWebView.getVisibility() != i) {
			mWebView.setVisibility(i);
		}
	}

	/**
	 * Called from the worker thread, so all UI work is posted to the main thread. It clears the
	 * code field and dismisses the dialog so the user can retry.
	 */
	private void showMassage(final String string) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), string,
						Toast.LENGTH_LONG).show();
				code.setText("");
				code.clearFocus();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		});

	}

	/**
	 * Each lifecycle hook only logs at verbose level, which prints only when LogUtil.LOG_LEVEL
	 * exceeds 5.
	 */
	@Override
	public void onPause() {
		LogUtil.v(LOGTAG, "~~~ onPause ~~~");
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtil.v(LOGTAG, "~~~ onStop ~~~");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		LogUtil.v(LOGTAG, "~~~ onDestroy ~~~");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		LogUtil.v(LOGTAG, "~~~ onStart ~~~");
		super.onStart();
	}

	@Override
	public void onResume() {
		LogUtil.v(LOGTAG, "~~~ onResume ~~~");
		super.onResume();
	}

}
