/*
 * First step of password recovery: it validates a phone number, asks the server for an SMS code on
 * a worker thread, and opens SendSMS with the number, the code and type "settingpwd". Server
 * callbacks post to a Handler created on the UI thread. Code 1 moves on to SendSMS, and code 0
 * shows msg.obj as a toast.
 */
package com.syrarel.wi.ui.forgetpwd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jp.iptv.listener.EventListener;
import com.syrarel.wi.R;
import com.syrarel.wi.dao.settingdao.SettingDao;
import com.syrarel.wi.support.gesturepassword.StringUtil;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.register.SendSMS;

public class ForgetPwd extends BaseActivity {
	private EditText edtPhoneNum,edtConCode;
	private Button btnSubmit;
	private String smsCode;
	
	@Override
	protected int getLayoutId() {
		return R.layout.forgetpwd;
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.actionbar_title_backpwd;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		initView();
	}

	private void initView() {
		edtPhoneNum = (EditText) findViewById(R.id.edtinputphonenum);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtil.isEmpty(edtPhoneNum.getText().toString())) {
					Toast.makeText(ForgetPwd.this,getString(R.string.message_username_alert), Toast.LENGTH_SHORT).show();
				}else if (edtPhoneNum.getText().toString().length() != 10) {// Phone Number length is 10
					Toast.makeText(ForgetPwd.this,getString(R.string.message_phonenum_not_true),Toast.LENGTH_SHORT).show();
				} else {
					sendSMS(edtPhoneNum.getText().toString());
				}
			}
		});
	}

	private void sendSMS(final String phoneNum) {
		// Created inside onClick, so it is bound to the main thread and can safely touch views and
		// start activities.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if(smsCode != "0"){
						// msg.obj carries the code text that backSuccess received from the server.
						smsCode=(String)msg.obj;
					}
					Intent intent = new Intent(ForgetPwd.this, SendSMS.class);
					// The number is read again from the field and trimmed here, not taken from the
					// phoneNum parameter.
					intent.putExtra("phoneNum", edtPhoneNum.getText().toString().trim());
					intent.putExtra("smsCode", smsCode);
					intent.putExtra("type", "settingpwd");
					startActivity(intent);
				} else if (msg.what == 0) {
					Toast.makeText(ForgetPwd.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				} else if (msg.what == -1) {
				}
			}
		};

		// The network call runs off the main thread, and each callback reports back only through
		// handler messages.
		new Thread() {
			public void run() {

				GlobalContext.getInstance().wistGetSmsCode(new EventListener() {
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
						msg.obj = getString(R.string.massage_nodata);
						handler.sendMessage(msg);
					}

					@Override
					public void loginSuccess(String token, String timeStamp) {
					}

					@Override
					public void backSuccess(String msgBack) {
						Message msg = new Message();
						// Sends the received code to the phone; a non-zero result counts as sent
						// (code 1), while 0 becomes code 0 with a send-error toast.
						int smRes = SettingDao.sendSMS(phoneNum,"Wistron", "SmsWiStr070", msgBack);

						if (smRes != 0) {
							msg.what = 1;
							msg.obj = msgBack;
						} else {
							msg.what = 0;
							msg.obj = getString(R.string.message_send_code_error);
						}

						handler.sendMessage(msg);
					}

					@Override
					public void backError(String msg_111) {
						// Only error code "111" produces a toast; any other code is dropped
						// without feedback.
						if (msg_111.equals("111")) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = getString(R.string.message_internet_error);
							handler.sendMessage(msg);
						}
					}

				}, Constants.PRE_REGISTER_CH2U, phoneNum,"1");
			}
		}.start();
	}
}
