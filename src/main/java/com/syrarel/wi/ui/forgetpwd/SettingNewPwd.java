/*
 * Last step of password recovery: it reads a new password, takes the phone number from the
 * "phoneNum" intent extra, shows a progress dialog and calls wistForgetPass on a worker thread.
 * Callbacks post integer codes to a main-thread Handler, which closes the dialog and reacts. Code
 * 1 shows a success toast and returns to LoginActivity. Code 0 (offline) shows a network toast, -1
 * (fail or backSuccess) shows a failure toast, and -2 (error "111") adds the reason.
 */
package com.syrarel.wi.ui.forgetpwd;

import android.app.Dialog;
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
import com.syrarel.wi.support.gesturepassword.StringUtil;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.DialogUtil;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.login.LoginActivity;

public class SettingNewPwd extends BaseActivity {
	private EditText edtNewPwd;
	private Button btnSubmit;

	private SharePreferenceUtil sharePreferenceUtil;
	/**
	 * Created anew for each submit and cancelled first in handleMessage, so every posted result
	 * closes it.
	 */
	private Dialog requestDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.settingnewpwd;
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
		sharePreferenceUtil = GlobalContext.getInstance().getSpUtil();
		initView();

	}

	private void initView() {
		edtNewPwd = (EditText) findViewById(R.id.edtnewpwd);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtil.isEmpty(edtNewPwd.getText().toString())) {
					Toast.makeText(SettingNewPwd.this,getString(R.string.hint_setting_new_pwd),Toast.LENGTH_SHORT).show();
				} else {
					requestDialog = DialogUtil.getRequestDialogForBlack(
							SettingNewPwd.this,
							getString(R.string.progress_setting));
					requestDialog.show();
					// The phone number comes from the launching intent; if that extra is missing,
					// null is passed on.
					SettingNewPwd(getIntent().getStringExtra("phoneNum"),edtNewPwd.getText().toString());

				}
			}
		});
	}

	
	private void SettingNewPwd(final String phoneNum,final String pwd) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Cancelled before any branch so the dialog closes whatever the result code is.
				requestDialog.cancel();
				if (msg.what == 1) {
					Toast.makeText(GlobalContext.getInstance(), getString(R.string.massage_new_pwd_success), Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent(SettingNewPwd.this,LoginActivity.class);
					
					// 添加标志位，自定义如何启动一个Activity
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task is
					// brought forward and the screens above it are cleared; finish() also removes
					// this one.
					startActivity(intent);
					finish();
				} else if (msg.what == 0) {
					Toast.makeText(SettingNewPwd.this,
							getString(R.string.http_exception_error),
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == -1) {
					Toast.makeText(SettingNewPwd.this,getString(R.string.massage_new_pwd_fail),Toast.LENGTH_SHORT).show();
				
				} else if (msg.what == -2) {
					// msg.obj here is the localized internet-error text set in backError.
					Toast.makeText(SettingNewPwd.this,getString(R.string.massage_new_pwd_fail)+" : "+msg.obj.toString(),Toast.LENGTH_SHORT).show();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				GlobalContext.getInstance().wistForgetPass(new EventListener() {
					@Override
					public void offLine() {
						handler.sendEmptyMessage(0);
					}

					@Override
					public void success() {
						handler.sendEmptyMessage(1);
					}

					@Override
					public void fail() {
						handler.sendEmptyMessage(-1);
					}

					@Override
					public void loginSuccess(String token, String timeStamp) {
					}

					@Override
					public void backSuccess(String msg) {
						Message m = new Message();
						// backSuccess is reported as code -1, giving the same toast as fail(); the
						// text placed in obj is not shown by the -1 branch.
						m.what = -1;
						m.obj = msg;
						handler.sendMessage(m);
					}

					@Override
					public void backError(String errorCode) {
						// Only error code "111" posts a message; other codes post nothing, so
						// handleMessage never runs for them.
						if (errorCode.equals("111")) {
							Message msg = new Message();
							msg.what = -2;
							msg.obj = getString(R.string.message_internet_error);
							handler.sendMessage(msg);
						}
					}

				}, Constants.FORGET_PASSWORD, phoneNum, pwd);
			}
		}).start();
	}
}
