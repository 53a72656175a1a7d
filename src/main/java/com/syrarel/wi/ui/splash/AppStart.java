/*
 * Runs the splash screen that decides whether to open `MainActivity`. A two-second fade-in posts
 * `GO_CHECK` when it ends. `mHandler` then polls `GlobalContext.checkState` every 500 ms while it
 * is 1, shows an exit dialog when it is 2, and otherwise calls `init`. `init` compares version
 * codes on a worker thread, then either posts `SHOW_UPDATE_DIALOG` or calls `checkMassage`. That
 * method reads the "isShow" preference to choose between the notice dialog and `GO_HOME`.
 * `GO_HOME` opens `MainActivity` only when a network connection exists, and otherwise finishes
 * after a second.
 */
package com.syrarel.wi.ui.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jp.iptv.tools.Util;
import com.syrarel.wi.R;
import com.syrarel.wi.dao.settingdao.SettingDao;
import com.syrarel.wi.support.utils.DialogUtil;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.SharePreferenceUtil;
import com.syrarel.wi.support.utils.Utility;
import com.syrarel.wi.ui.main.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AppStart extends Activity {
    /**
     * Message codes dispatched by `mHandler`; the workers and dialogs talk to the UI only by
     * posting these.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_CHECK = 1002;
    private static final int SHOW_DIALOG = 1003;
    private static final int SHOW_UPDATE_DIALOG = 1004;
    /**
     * The delay before `GO_HOME` is handled; it is 10 ms, so the handoff is nearly immediate.
     */
    private static final long SPLASH_DELAY_MILLIS = 10;
    private static final long CHECK_DELAY_MILLIS = 500;
    /**
     * Preferences file that holds the "isShow" flag deciding whether the notice dialog appears.
     */
    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    CheckBox cb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.appstart, null);
        setContentView(view);

        AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
        aa.setDuration(2000);
        view.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The whole check sequence starts only after the fade-in finishes.
                mHandler.sendEmptyMessage(GO_CHECK);
            }
        });

    }

    private Dialog requestDialog;

    private void init() {
        // The version lookup runs off the main thread. It reaches the UI only by posting to
        // `mHandler`, or through `checkMassage`, which here also runs on this thread and only
        // posts messages.
        new Thread() {
            public void run() {
                int now = Utility.getVersionCode(GlobalContext.getInstance());
                int update = SettingDao.getAppVersion();
                // With installed code 5 and `SettingDao` code 6, the update dialog is shown. Equal
                // or lower values go on to `checkMassage`.
                if (update > now) {
                    mHandler.sendEmptyMessage(SHOW_UPDATE_DIALOG);
                }else{
                    checkMassage();
                }

            }

            ;
        }.start();
    }

    private void checkMassage(){
        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, 0);
        // "isShow" defaults to false, so on a first start the notice dialog path is considered.
        isShow = preferences.getBoolean("isShow", false);
        if (!isShow) {
            // When `display` differs from this exact string, the notice is shown whenever "isShow"
            // is false. When it matches, the notice is shown only if `Util.getSecCode()` is empty.
            // Otherwise "isShow" is saved as true, so later starts go straight to `GO_HOME`.
            if (!GlobalContext.display.equals("Blade_S6_Plus_B01")) {
                //If the machine is not s6, pop-up window
                mHandler.sendEmptyMessage(SHOW_DIALOG);

            } else {
                if(Util.getSecCode().length()<=0){
                    mHandler.sendEmptyMessage(SHOW_DIALOG);
                }else{
                    preferences.edit().putBoolean("isShow", true).commit();
                    mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
                }
            }
        } else {
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        }
    }

    SharedPreferences preferences;
    boolean isFirstIn = false;
    boolean isShow = false;

    /**
     * Created with the no-argument `Handler` constructor during activity construction, so messages
     * are handled on the main thread. Each case may start dialogs or activities.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    // Connectivity is checked when `GO_HOME` is handled, not when it was posted.
                    if (Utility.isConnected(GlobalContext.getInstance()) == true) {
                        Intent intent = new Intent(AppStart.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Utility.ToastMessage(AppStart.this, getString(R.string.network_not_connected));
                        // `finish` waits 1000 ms so the toast is visible before the screen closes.
                        new Timer().schedule(new TimerTask() {

                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                    break;
                case SHOW_DIALOG:
                    showDialog();
                    break;
                case GO_CHECK:
                    if (GlobalContext.checkState == 1) {

                        // A new progress dialog is made only when none exists or the last one is
                        // hidden, so the 500 ms polls don't stack dialogs.
                        if (requestDialog == null || requestDialog.isShowing() == false) {
                            requestDialog = DialogUtil.getRequestDialogForBlack(AppStart.this, AppStart.this.getString(R.string.progress_authenticating_checking));
                            requestDialog.show();
                        }
                        // Re-posting `GO_CHECK` keeps polling until `checkState` changes. The
                        // `break` then skips `init`.
                        mHandler.sendEmptyMessageDelayed(GO_CHECK, CHECK_DELAY_MILLIS);
                        break;
                    } else if (GlobalContext.checkState == 2) {
                        showExitDialog();
                        // Resetting to 0 after the exit dialog is shown means the state 2 dialog
                        // appears once.
                        GlobalContext.checkState = 0;
                        break;
                    }
                    // Every `checkState` other than 1 or 2 proceeds to the version check.
                    init();
                    break;
                case SHOW_UPDATE_DIALOG:
                    showUpdateDialog();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private void loadGuide() {
    }

    private SharePreferenceUtil mSpUtil;

    public void showDialog() {

        final Dialog alg = new Dialog(this);
        alg.show();
        Window window = alg.getWindow();
        window.setContentView(R.layout.check_dialog);
        window.setTitle(getString(R.string.friendly_notice));

        // On other devices, the text in `R.id.test` is replaced with `message_dialog_nos6`. On the
        // matching device, the layout's own text stays.
        if (!GlobalContext.display.equals("Blade_S6_Plus_B01")) {
            TextView text_email = (TextView) window.findViewById(R.id.test);
            text_email.setText(R.string.message_dialog_nos6);
        }

        Button btnOk = (Button) window.findViewById(R.id.dialog_button_ok);
        cb = (CheckBox) window.findViewById(R.id.checkBox);
        // The box starts unchecked, so pressing OK without ticking it stores false, and the notice
        // returns on the next start.
        cb.setChecked(false);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // `preferences` was set in `checkMassage` before `SHOW_DIALOG` was posted, so it
                // is available here.
                preferences.edit().putBoolean("isShow", cb.isChecked()).commit();
                mHandler.sendEmptyMessage(GO_HOME);

            }
        });

    }

    public void showUpdateDialog() {

        final Dialog alg = new Dialog(this);
        alg.show();
        Window window = alg.getWindow();
        window.setContentView(R.layout.update_dialog);
        window.setTitle(getString(R.string.friendly_notice));

        Button btnOk = (Button) window.findViewById(R.id.dialog_button_ok);
        Button btnNot = (Button) window.findViewById(R.id.dialog_button_not);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the store listing through the `market:` scheme. The intent is started from
                // the application context, which requires `FLAG_ACTIVITY_NEW_TASK`.
                Uri uri = Uri.parse("market://details?id=com.syrarel.wi");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GlobalContext.getInstance().startActivity(it);
                AppStart.this.finish();
                alg.cancel();
            }
        });
        btnNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alg.cancel();
                // Declining the update continues the normal start path, here called on the main
                // thread.
                checkMassage();
            }
        });

    }

    /**
     * The only button closes the splash screen, so the app stops here when `checkState` was 2.
     */
    private void showExitDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.massage_cleared_finish);

        alertDialog.setNeutralButton(R.string.button_submit_enter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }
}
