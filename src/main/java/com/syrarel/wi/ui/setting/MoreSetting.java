/*
 * Runs the settings menu: five table rows get click actions, and the app version is shown. The
 * user-info row checks for a stored username and starts either user info or login for a result.
 * `onActivityResult` then closes with result 1 after a successful login. After user info returns
 * 1, it pushes the stored nickname into `DQCService` and sets result 2. The other rows clear
 * caches, check for updates, open About, or open the contact dialog from `contactUs`, which offers
 * a direct call only when the SIM state is ready.
 */
package com.syrarel.wi.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorranix.chat.DQCService;
import com.syrarel.wi.R;
import com.syrarel.wi.bean.Update;
import com.syrarel.wi.support.utils.DataCleanManager;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.UpdateManager;
import com.syrarel.wi.support.utils.Utility;
import com.syrarel.wi.ui.UserInfo.UserInfoActivity;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.login.LoginActivity;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

public class MoreSetting extends BaseActivity {

    private TableLayout tbluserinfo;
    private TableLayout tblClearCache;
    private TableLayout tblCheckVersion;
    private TableLayout tblAboutus;
    private TableLayout tblcontactus;
    private TextView tvAppVersion;
    /**
     * Key-value store read for `myUsernameDQP2P` and `myNickname`; it is built in `initView` on
     * the application context.
     */
    MyData mPref;
    private String versionName;
    private int versionCode = 0;

    private Update update;

    @Override
    protected int getLayoutId() {
        return R.layout.preference;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.actionbar_title_setting;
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
        tbluserinfo = (TableLayout) findViewById(R.id.tbluserinfo);
        tblClearCache = (TableLayout) findViewById(R.id.tblclearcache);
        tblCheckVersion = (TableLayout) findViewById(R.id.tblcheckversion);
        tblAboutus = (TableLayout) findViewById(R.id.tblaboutus);
        tblcontactus = (TableLayout) findViewById(R.id.tblcontactus);
        tvAppVersion = (TextView) findViewById(R.id.textVersion);
        mPref = new MyData(GlobalContext.getInstance());

        tvAppVersion.setText(getString(R.string.app_version) + Utility.getVersionName(this));
        tbluserinfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged-in users see their info, others are sent to login
                if (mPref.read("myUsernameDQP2P", "").length() > 0) {
                    // The `MainActivity` request codes let `onActivityResult` tell which of the
                    // two screens returned.
                    Intent intent = new Intent(MoreSetting.this, UserInfoActivity.class);
                    startActivityForResult(intent, MainActivity.ActivityReturnUserInfo);
                } else {
                    Intent intent = new Intent(MoreSetting.this, LoginActivity.class);
                    startActivityForResult(intent, MainActivity.ActivityReturnUserLogin);
                }
            }
        });
        tblClearCache.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the internal cache directory and the shared loader's in-memory `imageCache`
                // are cleared, and the toast follows both steps.
                DataCleanManager.cleanInternalCache(getApplicationContext());
                GlobalContext.getInstance().getLoader().imageCache.clear();
                Utility.ToastMessage(getApplicationContext(), R.string.message_state_cleared);
            }
        });
        tblCheckVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpdateManager.getUpdateManager().checkAppUpdate(MoreSetting.this, true);
            }
        });

        tblAboutus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MoreSetting.this, About.class));
            }
        });
        tblcontactus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                contactUs();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.ActivityReturnUserLogin:
                // Result 1 from login is passed on as this screen's own result, and the screen
                // closes so its caller sees the login.
                if (resultCode == 1) {
                    setResult(1);
                    finish();
                }
                break;
            case MainActivity.ActivityReturnUserInfo:
                // The nickname is read again from `mPref` after user info returns 1, so
                // `DQCService` receives the value saved there. Result 2 is set, but this screen
                // stays open.
                if (resultCode == 1) {
                    String myNickname = mPref.read("myNickname", "");
                    DQCService.setMyNickname(myNickname);
                    setResult(2);
                }
                break;
        }
    }

    public void contactUs() {

        final TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(getApplicationContext().TELEPHONY_SERVICE);
        // Only `SIM_STATE_ABSENT` and `SIM_STATE_READY` are matched. Any other state, such as
        // locked or unknown, leaves this false, so the dialog takes the no-SIM branch.
        Boolean hassinCard = false;
        switch (telephonyManager.getSimState()){
            case TelephonyManager.SIM_STATE_ABSENT:
                hassinCard = false;
                break;
            case TelephonyManager.SIM_STATE_READY:
                hassinCard = true;
                break;
        }

        final Dialog alg = new Dialog(this);
        alg.show();
        Window window = alg.getWindow();
        window.setContentView(R.layout.ask_phone_action_dialog);
        TextView text_phone = (TextView) window.findViewById(R.id.callnumber);
        window.setTitle(getString(R.string.setting_contact));

        // The shared dialog layout has two sections; this dialog uses only the second.
        window.findViewById(R.id.layout_first).setVisibility(View.GONE);
        window.findViewById(R.id.layout_second).setVisibility(View.VISIBLE);
        Button btnEntry = (Button) window.findViewById(R.id.dialog_button_entry);
        Button btnCancle = (Button) window.findViewById(R.id.dialog_button_cancle);

        final String callNumber = getString(R.string.about_contactus_number);
        // The number is split as 2-4-rest, so "0123456789" shows as "01-2345-6789". A string
        // shorter than 6 characters makes `substring` throw `StringIndexOutOfBoundsException`.
        String showNumber = callNumber.substring(0, 2) + "-" + callNumber.substring(2, 6) + "-" + callNumber.substring(6);

        if (hassinCard) {
            text_phone.setText(getString(R.string.about_contactus_number_name) + showNumber + getString(R.string.about_contactus_warning_use_sim));
            btnEntry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("tel:" + callNumber);
                    // `ACTION_CALL` places the call directly rather than opening the dialer, which
                    // needs the `CALL_PHONE` permission.
                    Intent it = new Intent(Intent.ACTION_CALL, uri);
                    startActivity(it);
                    alg.dismiss();
                }
            });
        } else {
            text_phone.setText(getString(R.string.about_contactus_nisimcard) + showNumber);
            // Without a ready SIM, the confirm button only closes the dialog.
            btnEntry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alg.dismiss();
                }
            });

        }
        btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alg.dismiss();
            }
        });

    }
}
