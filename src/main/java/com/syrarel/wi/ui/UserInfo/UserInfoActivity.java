/*
 * Shows and edits the user's nickname, email and profile picture. init reads the stored username,
 * nickname and email before initView fills the fields from them. Save validates the inputs, then
 * setInfo sends only the changed values to the server on a worker thread. A Handler turns the
 * listener callbacks back into UI actions: closing, storing the new values, or showing an alert.
 * Tapping the picture opens an image chooser whose result, under request code 120, sets the
 * profile image and redraws it.
 */
package com.syrarel.wi.ui.UserInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorranix.chat.DQCService;
import com.dorranix.chat.ImageUtil;
import com.dorranix.chat.MyUtil;
import com.jp.iptv.listener.EventListener;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.support.utils.StringUtility;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

public class UserInfoActivity extends BaseActivity {

	private MyData mPref;
	private SharePreferenceUtil util;

	private EditText editNickName;

	private EditText editEmail;

	private String myUsername;
	private String myPhoneNum;
	private String myNickname;
	private String myEmail;

	private Button btnSave;

	private Button btnCancel;

	private ImageView mProfileView;

	@Override
	protected int getLayoutId() {
		return R.layout.user;
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.actionbar_title_user_info;
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		util = GlobalContext.getInstance().getSpUtil();
		setActionBarTitle(getActionBarTitle());
		mPref = new MyData(this);
		myUsername = mPref.read("myUsernameDQP2P", "");
		// Turns a username starting with "+886" into a local number, e.g. "+886912345678" gives
		// "0912345678"; any other username is used as is. setInfo sends this number when
		// registering.
		myPhoneNum = myUsername.startsWith("+886") ? "0"
				+ myUsername.substring(4) : myUsername;
		myNickname = mPref.read("myNickname", "");
		myEmail = util.getEmail();
		initView();
	}

	private void initView() {

		btnSave = (Button) findViewById(R.id.btnSave);
		btnCancel = (Button) findViewById(R.id.btnCancle);
		mProfileView = (ImageView) findViewById(R.id.profile);
		mProfileView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPickPicture();
			}
		});

		this.editNickName = (EditText) this.findViewById(R.id.edtnicknaame);
		// A field stays empty when nothing is stored for it.
		if (myNickname.length() > 0) {
			editNickName.setText(myNickname);
		}
		this.editEmail = (EditText) this.findViewById(R.id.edtemail);
		if (myEmail.length() > 0) {
			editEmail.setText(myEmail);
		}
		this.btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure, so only one alert shows per
				// tap; the email must also match the platform's email pattern before anything is
				// sent.
				if (StringUtility.isEmpty(editNickName.getText().toString())) {
					showMsg(getString(R.string.message_input_name));
				} else if (StringUtility.isEmpty(editEmail.getText().toString())) {
					showMsg(getString(R.string.message_input_email));
				} else if (!Patterns.EMAIL_ADDRESS.matcher(
						editEmail.getText().toString()).matches()) {
					showMsg(getString(R.string.message_input_email_error));
				} else {
					setInfo();
				}
			}
		});
		this.btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED without saving anything.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		showProfileImage();
	}

	/**
	 * Posts through runOnUiThread, so it can be called from any thread.
	 */
	public void showMsg(final String txt) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppMsg.makeText(UserInfoActivity.this, txt, AppMsg.STYLE_ALERT)
						.show();
			}
		});
	}

	private void setInfo() {

		// An empty value means unchanged: each field is trimmed and compared with the stored
		// value, so "Amy " against a stored "Amy" leaves nicknameTemp empty, and nothing for it is
		// sent or saved.
		String nicknameTemp = "";
		String emailTemp = "";
		if (!myNickname.equals(editNickName.getText().toString().trim())) {
			nicknameTemp = editNickName.getText().toString().trim();
		}
		if (!myEmail.equals(editEmail.getText().toString().trim())) {
			emailTemp = editEmail.getText().toString().trim();
		}
		final String nicknameValue = nicknameTemp;
		final String mail = emailTemp;
		// Created on the main thread from the Save click, so handleMessage runs there and may
		// finish the activity. what 0 closes as cancelled, 1 stores the sent values locally and
		// returns RESULT_FIRST_USER, and -1 shows msg.obj as an alert.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else if (msg.what == 1) {
					// Values are written locally only after the server reports success, and an
					// empty value leaves the stored one untouched.
					if (nicknameValue.length() > 0) {
						mPref.write("myNickname", nicknameValue);
					}
					if (mail.length() > 0) {
						util.saveEmail(mail);
					}
					setResult(Activity.RESULT_FIRST_USER);
					finish();
				} else if (msg.what == -1) {
					showMsg(msg.obj.toString());
				}
				super.handleMessage(msg);
			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Nothing changed: close without contacting the server
				if (nicknameValue.length() == 0 && mail.length() == 0) {
					handler.sendEmptyMessage(0);
				} else {
					// Registers again with the changed values. fail and offLine close the screen
					// as cancelled, and success leads to the local save. backError alerts only for
					// the code "111"; any other code leaves the screen open with no message.
					GlobalContext.getInstance().wistRegister(
							new EventListener() {

								@Override
								public void success() {
									handler.sendEmptyMessage(1);
								}

								@Override
								public void loginSuccess(String sipAddress,
										String password) {
								}

								@Override
								public void backSuccess(String obj) {
								}

								@Override
								public void fail() {
									handler.sendEmptyMessage(0);
								}

								@Override
								public void backError(String obj) {
									if (obj.equals("111")) {
										Message msg = new Message();
										msg.what = -1;
										msg.obj = getString(R.string.message_internet_error);
										handler.sendMessage(msg);
									}
								}

								@Override
								public void offLine() {
									handler.sendEmptyMessage(0);
								}
							}, Constants.NEW_REGISTER_CH2U, myPhoneNum, "",
							nicknameValue, mail);
				}

			}
		}).start();
	}

	private void showProfileImage() {
		// Without a stored index above 0 the placeholder is shown. Otherwise the large user photo
		// is cropped round, with the placeholder used if no bitmap comes back.
		int myIdx = mPref.readInt("myIdx", 0);
		if (myIdx > 0 && mProfileView != null) {
			Bitmap bmp = ImageUtil.getBitmapAsRoundCorner(1, 360,
					ImageUtil.getUserBigPhoto(myIdx));
			if (bmp != null) {
				mProfileView.setImageBitmap(bmp);
			} else {
				mProfileView.setImageResource(R.drawable.empty);
			}
		} else {
			mProfileView.setImageResource(R.drawable.empty);
		}
	}

	private void onPickPicture() {
		// When the chat service is not connected, the tap does nothing.
		if (DQCService.isConnected()) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			String title = getResources().getString(
					R.string.message_choose_source);
			startActivityForResult(Intent.createChooser(intent, title),
					120);
		}
	}

	/**
	 * Converts the picked content URI to a file path, hands it to the chat service, then redraws
	 * the image; a missing intent or URI is ignored.
	 */
	public void handleProfileImage(Intent data, int requestCode) {
		if (data != null) {
			Uri pick_uri = data.getData();
			if (pick_uri != null) {
				String imagePath = MyUtil.getUriRealPath(pick_uri, this, false);
				DQCService.setMyProfileImage(imagePath);
				showProfileImage();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 120, the one onPickPicture uses, is handled.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 120) {
				handleProfileImage(data, requestCode);
			}
		}
	}
}
