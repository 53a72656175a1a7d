/*
 * Collects a phone number and a password entered twice, validates them when submit is pressed, and
 * then requests a verification code on a worker thread. Callbacks from GlobalContext's
 * wistGetSmsCode are turned into Messages and handed to a Handler that runs on the UI thread. On
 * backSuccess, the returned code is passed to SettingDao.sendSMS. If that returns non-zero, the
 * number, the prefixed username, the code and the password go to SendSMS and this screen finishes.
 * The click handler sets myUsername and requestDialog before sendSMS runs, and the handler reads
 * them later.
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

import com.dorranix.chat.MyTelephony;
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

public class RegisterNew extends BaseActivity {

	private EditText edtPhoneNum;
	private EditText edtPwd;
	private EditText edtConfirmPwd;
	private String myUsername;
	private String smsCode;
	Dialog requestDialog;
	private Button btnSubmit;
	private SharePreferenceUtil util;

	@Override
	protected int getLayoutId() {
		return R.layout.register_new;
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
		initView();
	}

	/**
	 * Goes through runOnUiThread, so it can be called from any thread.
	 */
	public void showMsg(final String txt) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppMsg.makeText(RegisterNew.this, txt, AppMsg.STYLE_ALERT)
						.show();
			}
		});
	}

	private void initView() {
		// The starting Intent must carry "account" and "password" string extras, because length()
		// is called on both below; an empty string leaves its field blank.
		Bundle bundle = this.getIntent().getExtras();
		String account = bundle.getString("account");
		String password = bundle.getString("password");

		TextView register_status_2 = (TextView) findViewById(R.id.register_status_2);
		// LinkMovementMethod makes links inside these status texts respond to taps.
		register_status_2.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

		TextView register_status_3 = (TextView) findViewById(R.id.register_status_3);
		register_status_3.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

		edtPhoneNum = (EditText) findViewById(R.id.edtinputphonenum);
		if (account.length() > 0) {
			edtPhoneNum.setText(account);
		}

		edtPwd = (EditText) findViewById(R.id.edtpwd);
		if (password.length() > 0) {
			edtPwd.setText(password);
		}
		edtConfirmPwd = (EditText) findViewById(R.id.edtinputpwdconfirm);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// Checks run in order: empty number, then a format of exactly 10 characters
				// starting with "0", then an empty password, then a password mismatch. For
				// example, "0912345678" passes the format check, while "912345678" (9 characters)
				// falls through to the last else.
				String phoneNumber = edtPhoneNum.getText().toString();
				if (StringUtil.isEmpty((phoneNumber))) {
					showMsg(getString(R.string.message_username_alert));
				} else if (edtPhoneNum.getText().toString().length() == 10
						&& edtPhoneNum.getText().toString().startsWith("0")) {
					if (StringUtil.isEmpty(edtPwd.getText().toString())) {
						showMsg(getString(R.string.message_password_alert));
					} else {
						if (!edtPwd.getText().toString()
								.equals(edtConfirmPwd.getText().toString())) {
							showMsg(getString(R.string.message_password_not_same));
						} else {
							// smartAddingPrefix fills this one-element array as an out-parameter;
							// its value is not read here.
							boolean[] isMobileNumber = new boolean[1];
							myUsername = MyTelephony.smartAddingPrefix(RegisterNew.this,
									edtPhoneNum.getText().toString(),
									isMobileNumber);
							// Only a result starting with "+" is accepted; otherwise myUsername is
							// cleared so no earlier value is passed on.
							if (myUsername.startsWith("+")) {
								requestDialog = DialogUtil
										.getRequestDialogForBlack(
												RegisterNew.this,
												getString(R.string.progress_sending));
								requestDialog.show();
								// The number is sent as typed, not the prefixed myUsername.
								sendSMS(edtPhoneNum.getText().toString());
							} else {
								myUsername = "";
								showMsg(getString(R.string.message_phonenum_not_true));
							}
						}
					}
				} else {
					showMsg(getString(R.string.message_phonenum_not_true));
				}
			}
		});

	}

	private void sendSMS(final String phoneNum) {
		// Created on the UI thread from the click handler, so handleMessage runs there. The what
		// codes are 1 for a code in obj, 0 for a ready-made message, and -1 for error text that
		// gets the send-error prefix.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {

					requestDialog.cancel();
					smsCode = (String) msg.obj;
					Intent intent = new Intent(RegisterNew.this,
							com.syrarel.wi.ui.register.SendSMS.class);
					intent.putExtra("phoneNum", edtPhoneNum.getText()
							.toString().trim());
					intent.putExtra("myUsername", myUsername);
					intent.putExtra("smsCode", smsCode);
					intent.putExtra("password", edtPwd.getText().toString()
							.trim());
					startActivity(intent);
					// Finishing removes this screen, so going back from SendSMS does not return
					// here.
					finish();
				} else if (msg.what == 0) {
					requestDialog.cancel();
					showMsg(msg.obj.toString());
				} else if (msg.what == -1) {
					requestDialog.cancel();
					showMsg(getString(R.string.message_send_code_error) + " : "
							+ msg.obj.toString());
				}
			}
		};
		// wistGetSmsCode runs off the UI thread. Its last argument is "" here, while SendSMS
		// passes typeFlag.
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

							// success and loginSuccess send nothing to the handler.
							@Override
							public void success() {

							}

							@Override
							public void fail() {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = getString(R.string.massage_hasdata);
								handler.sendMessage(msg);
							}

							@Override
							public void loginSuccess(String username,
									String password) {

							}

							@Override
							public void backSuccess(String message) {
								Message msg = new Message();
								// backSuccess's message is the code itself. A status of 0 from
								// SettingDao.sendSMS is treated as failure and any other value as
								// sent; the same message then becomes smsCode for SendSMS.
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
								Message msg = new Message();
								msg.what = -1;
								// The error "111" is replaced by the internet-error string; any
								// other text is shown as received.
								msg.obj = error.equals("111") ? getString(R.string.message_internet_error) : error;
								handler.sendMessage(msg);
							}
						}, Constants.PRE_REGISTER_CH2U, phoneNum, "");
			}
		}.start();
	}

}
