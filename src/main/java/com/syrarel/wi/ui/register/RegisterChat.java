/*
 * Collects a nickname and an email, registers them remotely, then creates a chat account and moves
 * the user on to the next screen. On submit the fields are checked, and registerWist runs
 * GlobalContext.wistRegister on a worker thread. The listener callbacks post result codes to a
 * Handler on the UI thread; code 1 saves the nickname and email and starts
 * registerChatAccountService. That method builds globalNumber from the username passed in the
 * Intent and runs doRegister on another thread. doRegister posts to Constants.REGIST_PHP and opens
 * MainActivity on success or LoginActivity otherwise. A new requestDialog is created for each
 * stage, and the previous one is cancelled first.
 */
package com.syrarel.wi.ui.register;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.login.LoginActivity;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

import java.util.HashMap;
import java.util.Map;

public class RegisterChat extends BaseActivity {

    private Button btnSubmit;
    private EditText edtname;
    private EditText edtmail;
    private MyData mPref;
    private Dialog requestDialog;
    private String myNickname;
    private String myEmail;
    /**
     * Built in registerChatAccountService and read by doRegister on its worker thread.
     */
    private String globalNumber;
    private String myUsername;
    private String phoneNum;
    private String passWord;
    private SharePreferenceUtil util;

    @Override
    protected int getLayoutId() {
        return R.layout.register_chat;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.title_chat_service_setting;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        util = GlobalContext.getInstance().getSpUtil();
        mPref = new MyData(this);
        // These three extras come from the starting Intent. phoneNum and password are forwarded to
        // wistRegister and then to whichever activity opens next.
        myUsername = getIntent().getStringExtra("myUsername");
        phoneNum = getIntent().getStringExtra("phoneNum");
        passWord = getIntent().getStringExtra("password");
        initView();
    }

    private void initView() {
        edtname = (EditText) findViewById(R.id.edtname);
        edtmail = (EditText) findViewById(R.id.edtmail);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty name, empty email, then email pattern. The first
                // failure shows its message and nothing is sent.
                if (StringUtility.isEmpty(edtname.getText().toString()))
                    showMsg(getString(R.string.message_input_name));
                else if (StringUtility.isEmpty(edtmail.getText().toString()))
                    showMsg(getString(R.string.message_input_email));
                else if (!Patterns.EMAIL_ADDRESS.matcher(edtmail.getText().toString()).matches()) {
                    showMsg(getString(R.string.message_input_email_error));
                } else {
                    // The dialog is shown before the nickname and email are captured and before
                    // the worker thread starts.
                    requestDialog = DialogUtil.getRequestDialogForBlack(RegisterChat.this, getString(R.string.progress_registering));
                    requestDialog.show();
                    myNickname = edtname.getText().toString();
                    myEmail = edtmail.getText().toString();

                    registerWist();
                }
            }
        });
    }

    private void registerWist() {
        // The no-argument Handler binds to the looper of the thread that creates it. registerWist
        // is called from the click handler, so handleMessage runs on the UI thread and may touch
        // the dialog.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The codes are 1 for success, 0 for offline, -1 for failure, and -2 for a backend
                // error whose text is carried in msg.obj.
                if (msg.what == 1) {
                    mPref.write("myNickname", myNickname);
                    util.saveEmail(myEmail);
                    requestDialog.cancel();
                    registerChatAccountService();
                } else if (msg.what == 0) {
                    requestDialog.cancel();
                    showMsg(getString(R.string.off_line));
                } else if (msg.what == -1) {
                    requestDialog.cancel();
                    showMsg(getString(R.string.message_register_error));
                } else if (msg.what == -2) {
                    requestDialog.cancel();
                    // Only the -2 code carries an obj, so only this branch reads it.
                    showMsg(getString(R.string.message_register_error) + " : " + msg.obj.toString());
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalContext.getInstance().wistRegister(new EventListener() {
                    @Override
                    public void success() {
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void fail() {
                        handler.sendEmptyMessage(-1);
                    }

                    @Override
                    public void offLine() {
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void loginSuccess(String s, String s1) {

                    }

                    @Override
                    public void backSuccess(String s) {

                    }

                    @Override
                    public void backError(String s) {
                        // Only error code "111" is turned into a message; any other error string
                        // posts nothing to the handler.
                        if (s.equals("111")) {
                            Message msg = new Message();
                            msg.what = -2;
                            msg.obj = getString(R.string.message_internet_error);
                            handler.sendMessage(msg);
                        }
                    }
                }, Constants.NEW_REGISTER_CH2U, phoneNum, passWord, myNickname, myEmail);
            }
        }).start();
    }

    private void registerChatAccountService() {

        // The one-element array lets smartAddingPrefix report a flag back to the caller.
        boolean[] isMobileNumber = new boolean[1];
        // globalNumber is derived from the username passed in the Intent, not from the fields on
        // this screen.
        globalNumber = MyTelephony.smartAddingPrefix(this, myUsername, isMobileNumber);

        requestDialog = DialogUtil.getRequestDialogForBlack(this, getString(R.string.progress_registersuccess_autologin));
        requestDialog.show();

        (new Thread(doRegister)).start();
    }

    Runnable doRegister = new Runnable() {
        @Override
        public void run() {
            String resultRegist = "";
            // up to four attempts
            for (int i = 0; i <= 3; i++) {
                // The loop stops at the first non-empty reply. An empty reply waits one second
                // before the next try, while an exception resets the reply to empty and retries at
                // once. Four empty replies in a row therefore cost about four seconds and leave
                // resultRegist empty.
                try {
                    Map<String, String> paramsMap = new HashMap<String, String>();
                    // The derived number is the only parameter sent.
                    paramsMap.put("u", globalNumber);
                    resultRegist = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post,
                            Constants.REGIST_PHP, paramsMap);
                    if (resultRegist.length() > 0)
                        break;
                    else
                        MyUtil.Sleep(1000);
                } catch (Exception e) {
                    resultRegist = "";
                    e.getMessage();
                }
            }

            Log.d("Return=" + resultRegist);

            // Any reply that starts with "Done" counts as success. An empty result after failed
            // attempts takes the else branch.
            if (resultRegist.startsWith("Done")) {
                myUsername = globalNumber;
                mPref.write("myUsernameDQP2P", globalNumber);
                // The stored password is the characters at indexes 4 to 7 of globalNumber, so
                // "1234567890" gives "5678". The number needs at least eight characters.
                String realPass = myUsername.substring(4, 8);
                mPref.write("myPasswordDQP2P", realPass);
                if (myNickname.length() > 0) {
                    mPref.write("myNickname", myNickname);
                }

                // The thread pauses for one second before the dialog is cancelled and MainActivity
                // is opened.
                DQUtil.Sleep(1000);
                requestDialog.cancel();
                Intent intent = new Intent(RegisterChat.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
                // removed and receives this intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                // The register flag and the credentials tell MainActivity that it was reached
                // straight after registration.
                bundle.putBoolean("register", true);
                bundle.putString("phoneNum", phoneNum);
                bundle.putString("passWord", passWord);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                // On failure the user is sent to LoginActivity with the same phoneNum and passWord
                // but without the register flag.
                showMsg(getString(R.string.message_auto_login_error));
                Intent intent = new Intent(RegisterChat.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("phoneNum", phoneNum);
                bundle.putString("passWord", passWord);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * doRegister calls this from a worker thread, so the alert is posted to the UI thread.
     */
    public void showMsg(final String txt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppMsg.makeText(RegisterChat.this, txt, AppMsg.STYLE_ALERT).show();
            }
        });
    }
}
