/*
 * Logs a user in with a phone number and password, then registers the prefixed number with a chat
 * service before closing. The submit handler validates the input and starts loginWist on a worker
 * thread. Listener callbacks turn into handler codes on the UI thread. Code 1 leads to
 * registerChatAccountService, which runs doRegister on another thread. Code -4 with an empty
 * payload asks whether to retry with flag "1". On success the activity stores the credentials in
 * MyData, sets result 1 or 2 and finishes. On failure it clears the stored values and shows an
 * alert.
 */
package com.syrarel.wi.ui.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.chat.DQCService;
import com.dorranix.chat.MyTelephony;
import com.dorranix.chat.MyUtil;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.util.DQUtil;
import com.jp.iptv.listener.EventListener;
import com.syrarel.wi.R;
import com.syrarel.wi.support.http.HttpMethod;
import com.syrarel.wi.support.http.HttpUtility;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.DialogUtil;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.support.utils.StringUtility;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.forgetpwd.ForgetPwd;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;
import com.syrarel.wi.ui.register.RegisterNew;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
private EditText edtusername;
private EditText edtpassword;
private Button btnSubmit;
private Button btnRegister;
private TextView txtforgetpwd;

/**
 * Set to the "+"-prefixed number when submit is pressed, replaced by globalNumber once
 * registration succeeds.
 */
private String myUsername;
private String myPassword;
private String myNickname;
/**
 * The number sent as "u" to the registration request; it is computed from myUsername just before
 * doRegister starts.
 */
private String globalNumber;
private MyData mPref;
/**
 * Shown before each login attempt and cancelled on every end path except a result-less success
 * callback.
 */
private Dialog requestDialog = null;
private SharePreferenceUtil util;
	@Override
	protected int getLayoutId() {
		return R.layout.login;
	}
	
	@Override
	protected boolean hasBackButton() {
		return true;
	}
	
	@Override
	protected int getActionBarTitle() {
		return R.string.actionbar_title_login;
	}
	
	@Override
	protected boolean hasActionBar() {
		return true;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		util=GlobalContext.getInstance().getSpUtil();
		setActionBarTitle(getActionBarTitle());
		mPref = new MyData(LoginActivity.this);
		initView();
	}
	
	private void initView(){
		btnSubmit=(Button) this.findViewById(R.id.btnSubmit);
		btnRegister=(Button) this.findViewById(R.id.btnRegister);
		edtusername=(EditText)this.findViewById(R.id.edtusername);
		// Prefills the username when the caller passed a "phoneNum" extra. The same presence of
		// extras later selects result code 2 instead of 1.
		if(getIntent() !=null && getIntent().getExtras() !=null){
			edtusername.setText(getIntent().getExtras().getString("phoneNum", ""));	
		}
		
		edtpassword=(EditText)this.findViewById(R.id.edtpassword);
		txtforgetpwd=(TextView)this.findViewById(R.id.txtforgetpwd);
		
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (StringUtility.isEmpty(edtusername.getText().toString())) {
					Toast.makeText(LoginActivity.this, getString(R.string.message_username_alert), Toast.LENGTH_SHORT).show();
				} else if(StringUtility.isEmpty(edtpassword.getText().toString())){
					Toast.makeText(LoginActivity.this, getString(R.string.message_password_alert), Toast.LENGTH_SHORT).show();
				} else if (edtusername.getText().toString().length() == 10 && edtusername.getText().toString().startsWith("0")) {
					boolean[] isMobileNumber = new boolean[1];
					myUsername = MyTelephony.smartAddingPrefix(LoginActivity.this, edtusername.getText().toString(), isMobileNumber);
					// The prefixing helper must return a "+" form, otherwise the number is
					// rejected and myUsername is reset.
					if (myUsername.startsWith("+")) {
						requestDialog=DialogUtil.getRequestDialogForBlack(LoginActivity.this, getString(R.string.progress_logging));
						requestDialog.show();
						// The login call gets the number as typed, not the prefixed myUsername,
						// with flag "0" for a first attempt.
						loginWist(edtusername.getText().toString(),edtpassword.getText().toString(),"0");
					}
					else {
						myUsername = "";
						Toast.makeText(LoginActivity.this,getString(R.string.message_phonenum_not_true), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(LoginActivity.this,getString(R.string.message_phonenum_not_true), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty fields are passed on as empty strings under "account" and "password" so
				// the registration screen can prefill them.
				String acc = edtusername.getText().toString();
				if(StringUtility.isEmpty(acc))
					acc = "";
				String pwd = edtpassword.getText().toString();
				if(StringUtility.isEmpty(pwd))
					pwd = "";
				Intent intent=new Intent(LoginActivity.this, RegisterNew.class);
				Bundle bundle=new Bundle();
				bundle.putString("account", acc);
				bundle.putString("password", pwd);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		txtforgetpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LoginActivity.this, ForgetPwd.class);
				startActivity(intent);
			}
		});
		
	}
	

	/**
	 * Defined on the UI thread, so the Handler runs its messages there. The network call happens
	 * on a new thread that only posts codes back to it.
	 */
	private void loginWist(final String phoneNum,final String pwd,final String f){
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Codes: 1 is success, 0 is offline, -1 is a bad password, -2 is a bad account, -3
				// is a general failure, and -4 carries a string in obj.
				if (msg.what == 1) {
					registerChatAccountService();
				}else if(msg.what == 0){
					requestDialog.cancel();
					Toast.makeText(LoginActivity.this, R.string.off_line, Toast.LENGTH_SHORT).show();
				}else if(msg.what == -1){
					requestDialog.cancel();
					Toast.makeText(LoginActivity.this, R.string.message_pwd_error, Toast.LENGTH_SHORT).show();
				}else if(msg.what == -2){
					requestDialog.cancel();
					Toast.makeText(LoginActivity.this, R.string.message_acc_error, Toast.LENGTH_SHORT).show();
				}else if(msg.what == -3){
					requestDialog.cancel();
					Toast.makeText(LoginActivity.this, R.string.message_login_error, Toast.LENGTH_SHORT).show();
				}else if(msg.what == -4){
					// A non-empty -4 text is shown as a toast. An empty one, from backSuccess
					// "-4", opens the retry question instead.
					if(msg.obj.toString().length()>0)
						Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					requestDialog.cancel();
					if(msg.obj.toString().length()==0)
						showDialog();
				}
			}
		};
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				GlobalContext.getInstance().wistLogin(new EventListener() {
					
					@Override
					public void success() {
						
					}
					@Override
					public void offLine() {
						handler.sendEmptyMessage(0);
					}
					@Override
					public void fail() {
						handler.sendEmptyMessage(-3);
					}
					// Stores the nickname and email before posting 1, so registration can read
					// myNickname.
					@Override
					public void loginSuccess(String name, String email) {
						myNickname=name;
						mPref.write("myNickname", myNickname);
						util.saveEmail(email);
						handler.sendEmptyMessage(1);
					}
					
					// Maps server status strings to handler codes. Any unrecognised string is
					// printed and treated as -3.
					@Override
					public void backSuccess(String s) {
						if("-1".equals(s)){
							handler.sendEmptyMessage(-1);
						}else if("-2".equals(s)){
							handler.sendEmptyMessage(-2);
						}else if("-3".equals(s)){
							handler.sendEmptyMessage(-3);
						}else if("-4".equals(s)){
							Message msg = new Message();
							msg.what = -4;
							msg.obj = "";
							handler.sendMessage(msg);
						}else{
							System.out.println(s);
							handler.sendEmptyMessage(-3);
						}
					}
					
					// Only "111" is acted on; it becomes a -4 message carrying the network-error
					// text, so a toast shows and no retry dialog opens.
					@Override
					public void backError(String s) {
						if(s.equals("111")){
							Message msg = new Message();
							msg.what = -4;
							msg.obj = LoginActivity.this.getString(R.string.message_internet_error);
							handler.sendMessage(msg);
						}
					}
					
				}, Constants.LOGIN_CH2U, phoneNum, pwd, f);
			}
		}).start();
	}
	
	/**
	 * Lets the user repeat the same login with flag "1" after the server answers "-4"; declining
	 * just closes the question.
	 */
	private void showDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.login_ask_massage);
		alertDialog.setNeutralButton(R.string.button_submit_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestDialog=DialogUtil.getRequestDialogForBlack(LoginActivity.this, getString(R.string.progress_logging));
						requestDialog.show();
						loginWist(edtusername.getText().toString(),edtpassword.getText().toString(),"1");
					}
				});
		alertDialog.setNegativeButton(R.string.button_submit_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here still passes the item to the superclass, and the method returns its
			// result.
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs on the UI thread from the handler. myUsername is already prefixed here, and the result
	 * lands in globalNumber for doRegister.
	 */
	private void registerChatAccountService() {
		boolean[] isMobileNumber = new boolean[1];
		globalNumber = MyTelephony.smartAddingPrefix(LoginActivity.this, myUsername, isMobileNumber);
		new Thread(doRegister).start();
	}
	
	Runnable doRegister = new Runnable() {
		@Override
		public void run() {
			String Return = "";			
			// Up to four attempts. An empty reply sleeps 1000 ms before the next try. An exception
			// skips the sleep and retries at once with Return reset to "".
			for (int i = 0; i < 4; i++) {
				try {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("u", globalNumber);
					Return = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, Constants.REGIST_PHP, paramsMap);
				    if (Return.length() > 0)
				        break;
				    MyUtil.Sleep(1000);
				} catch (Exception e) {
					e.getMessage();
					Return = "";
				}
				
			}	
			Log.d("Return="+Return);
			// Only a reply beginning with "Done" counts as registered; a reply left empty after
			// all attempts fails too.
			if(Return.startsWith("Done")){
				myUsername = globalNumber;
				mPref.write("myUsernameDQP2P", myUsername);
				// The stored chat password is the four characters at indices 4 to 7. For
				// "+1234567890" that is "4567".
				String pwd=myUsername.substring(4, 8);
				mPref.write("myPasswordDQP2P", pwd);
				myPassword =pwd;
				// Nickname comes from loginSuccess; it is pushed to DQCService and saved again
				// only when non-empty.
				if(myNickname.length() > 0){
					DQCService.setMyNickname(myNickname);
					mPref.write("myNickname", myNickname);
				}
				DQUtil.Sleep(1000);
				requestDialog.cancel();
				// Result 2 tells a caller that supplied extras, such as "phoneNum", that login
				// finished; otherwise the result is 1.
				if(getIntent() !=null && getIntent().getExtras() !=null)
					setResult(2);
				else
					setResult(1);
				finish();
			}else{
				// Clears every stored credential so a failed registration leaves no partial login
				// behind.
				mPref.write("myUsernameDQP2P", "");
				mPref.write("myPasswordDQP2P", "");
				mPref.write("myNickname", "");
				util.saveEmail("");
				showMsg(getString(R.string.message_login_register_error));
				requestDialog.cancel();
				
			}
		}
	};
	
	/**
	 * Safe to call from doRegister's worker thread because the alert is posted to the UI thread.
	 */
	public void showMsg(final String txt) {
		runOnUiThread(new Runnable() { public void run() {
			AppMsg.makeText(LoginActivity.this, txt, AppMsg.STYLE_ALERT).show();		
		}});
	}
	
	
}
