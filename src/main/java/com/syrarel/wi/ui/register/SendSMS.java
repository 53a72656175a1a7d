/*
 * Checks the code typed by the user against the smsCode extra received from the previous screen,
 * and allows a new code to be requested after a 60-second lockout. With no "type" extra, a match
 * forwards the username, number and password to RegisterChat; with one, it forwards only the
 * number to SettingNewPwd. The resend button starts disabled and is disabled again after each
 * successful resend, and myHandler re-enables it when the delayed message 1 arrives. Resending
 * repeats the wistGetSmsCode and SettingDao.sendSMS steps and replaces smsCode with the new code.
 */
package com.syrarel.wi.ui.register;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jp.iptv.listener.EventListener;
import com.syrarel.wi.R;
import com.syrarel.wi.dao.settingdao.SettingDao;
import com.syrarel.wi.support.gesturepassword.StringUtil;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.DialogUtil;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.interfaces.BaseActivity;

public class SendSMS extends BaseActivity {
	private static final int REGISTER_BACK = 1001;
	private TextView txtYourPhone;
	private EditText edtcode;
	private Button btnSubmit;
	private Button btnResend;
	@SuppressWarnings("unused")
	private String smsCode;
	private String myUsername;
	private String passWord;
	private String phoneNum;
	@SuppressWarnings("unused")
	private Dialog requestDialog;
	private String type;
	private SharePreferenceUtil util;

	/**
	 * Stays "" unless a "type" extra is present, then becomes "1"; it is passed as the last
	 * argument to wistGetSmsCode on resend.
	 */
	String typeFlag = "";

	@Override
	protected int getLayoutId() {
		return R.layout.sendsms;
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.actionbar_title_register;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		util = GlobalContext.getInstance().getSpUtil();
		myUsername = getIntent().getStringExtra("myUsername");
		phoneNum = getIntent().getStringExtra("phoneNum");
		smsCode = getIntent().getStringExtra("smsCode");
		type = getIntent().getStringExtra("type");
		passWord = getIntent().getStringExtra("password");
		// Any non-null type, even an empty string, sets the flag and also selects the
		// password-reset branch on submit.
		if (type != null) {
			typeFlag = "1";
		}
		initView();
	}

	private void initView() {
		txtYourPhone = (TextView) findViewById(R.id.txtphoneNum);
		txtYourPhone.setText(getString(R.string.sms_your_phone) + phoneNum);
		edtcode = (EditText) findViewById(R.id.edtcode);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnResend = (Button) findViewById(R.id.btnresend);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// An empty code and a wrong code give the same hint. Both sides are trimmed, so "
				// 1234 " matches "1234", and a null smsCode never matches.
				if (StringUtil.isEmpty(edtcode.getText().toString())) {
					showMsg(getString(R.string.hint_input_code));
				} else if (smsCode == null
						|| !smsCode.trim().equals(edtcode.getText().toString().trim())) {
					showMsg(getString(R.string.hint_input_code));
				} else if (type == null) {
					requestDialog = DialogUtil.getRequestDialogForBlack(
							SendSMS.this,
							getString(R.string.progress_authenticating));
					requestDialog.show();
					registerWist();
				} else {
					Intent intent = new Intent(SendSMS.this,
							com.syrarel.wi.ui.forgetpwd.SettingNewPwd.class);
					intent.putExtra("phoneNum", phoneNum);
					startActivity(intent);
					finish();
				}
			}
		});

		btnResend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				sendSMS(phoneNum);
			}
		});
		// 60 * 1000 = 60000 ms, so resend first becomes available one minute after this screen
		// opens.
		btnResend.setEnabled(false);
		myHandler.postDelayed(new Runnable() {
			public void run() {
				myHandler.sendEmptyMessage(1);
			}

		}, 60 * 1000);

	}

	/**
	 * Built during field initialization on the main thread, so it runs on the main looper.
	 * Returning false leaves message 1 to any default handling, and other what values are ignored.
	 */
	Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				btnResend.setEnabled(true);

				break;
			}

			return false;
		}
	});

	private void registerWist() {
		// Cancels the dialog that the submit click just showed, so this must only be called after
		// requestDialog is set.
		requestDialog.cancel();
		Intent intent = new Intent();
		intent.setClass(this, RegisterChat.class);
		intent.putExtra("myUsername", myUsername);
		intent.putExtra("phoneNum", phoneNum);
		intent.putExtra("password", passWord);
		startActivity(intent);
		finish();

	}

	public void showMsg(final String txt) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AppMsg.makeText(SendSMS.this, txt, AppMsg.STYLE_ALERT).show();
			}
		});
	}

	private void sendSMS(final String phoneNum) {
		// Runs on the UI thread. what 1 carries a new code in obj and what 0 carries text to show;
		// the listener below never sends -1.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Each successful resend restarts the same 60-second lockout used at startup.
					btnResend.setEnabled(false);
					myHandler.postDelayed(new Runnable() {
						public void run() {
							myHandler.sendEmptyMessage(1);
						}

					}, 60 * 1000);

					if ("0" != smsCode) {
						smsCode = (String) msg.obj;
					}
					// Clears the old input so the new code is typed fresh.
					edtcode.setText("");
				} else if (msg.what == 0) {
					// the progress dialog only exists once the code was submitted
					if (requestDialog != null) {
						requestDialog.cancel();
					}
					showMsg(msg.obj.toString());
				} else if (msg.what == -1) {
				}
			}
		};
		new Thread() {
			public void run() {
				GlobalContext.getInstance().wistGetSmsCode(
						new EventListener() {

							@Override
							public void offLine() {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = getString(R.string.off_line);
								handler.sendMessage(msg);
							}

							@Override
							public void success() {

							}

							@Override
							public void fail() {
								Message msg = new Message();
								msg.what = 0;
								// A fail during resend shows the wait string, not the string
								// RegisterNew uses.
								msg.obj = getString(R.string.massage_wait);
								handler.sendMessage(msg);
							}

							@Override
							public void loginSuccess(String username,
									String password) {

							}

							@Override
							public void backSuccess(String message) {
								Message msg = new Message();
								int status = SettingDao.sendSMS(phoneNum,
										"Wistron", "SmsWiStr070", message);
								if (status != 0) {
									msg.what = 1;
									msg.obj = message;
								} else {
									msg.what = 0;
									msg.obj = getString(R.string.message_send_code_error);
								}
								handler.sendMessage(msg);
							}

							@Override
							public void backError(String error) {
								// Only the error "111" reaches the handler; any other error text
								// produces no message.
								if (error.equals("111")) {
									Message msg = new Message();
									msg.what = 0;
									msg.obj = getString(R.string.message_internet_error);
									handler.sendMessage(msg);
								}
							}
						}, Constants.PRE_REGISTER_CH2U, phoneNum, typeFlag);
			}
		}.start();
	}

}
