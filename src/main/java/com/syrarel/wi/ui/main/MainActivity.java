/*
 * Runs the main tabbed screen: it starts the call and chat background services from stored
 * credentials, follows the chat connection state, and manages the 070 outbound account. init
 * builds the tabs, loads the account fields from MyData, starts both services on worker threads
 * and registers a receiver for connection updates; that receiver and onResume both end in
 * refreshStatus, which recolors the two status icons. Each tab change rebuilds the toolbar
 * buttons, which open settings, group creation or a popup menu whose dialogs save or clear the 070
 * account. Worker runnables send message 1 to myHandler so the call service restarts with new
 * credentials, and onActivityResult reloads preferences and restarts services after login or
 * settings screens.
 */
package com.syrarel.wi.ui.main;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.chat.DQCService;
import com.dorranix.chat.MyUtil;
import com.dorranix.sdk.util.DQUtil;
import com.dorranix.sdk.voip.DQCallService;
import com.syrarel.wi.R;
import com.syrarel.wi.support.services.MyService;
import com.syrarel.wi.support.utils.AppLogger;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.DialogUtil;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.StringUtility;
import com.syrarel.wi.support.utils.Utility;
import com.syrarel.wi.support.widgets.appmsg.AppMsg;
import com.syrarel.wi.ui.UserInfo.UserInfoActivity;
import com.syrarel.wi.ui.chat.friend.FriendFragment;
import com.syrarel.wi.ui.chat.group.PickupActivity;
import com.syrarel.wi.ui.chat.message.MessageFragment;
import com.syrarel.wi.ui.interfaces.BaseActivity;
import com.syrarel.wi.ui.interfaces.IMainTab;
import com.syrarel.wi.ui.login.LoginActivity;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;
import com.syrarel.wi.ui.setting.MoreSetting;
import com.syrarel.wi.ui.tab.MainTab;
import com.syrarel.wi.ui.tab.SlidingTabLayout;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements
        TabHost.OnTabChangeListener, IMainTab {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * stay distinct so that a result reaches the right case. A result of 9999 for
     * ActivityReturnCall shows the offline message.
     */
    public static final int ActivityReturnCall = 2200;

    public static final int ActivityReturnCreateGroup = 2201;
    public static final int ActivityReturnUserLogin = 2202;
    public static final int ActivityReturnUserInfo = 2203;
    public static final int ActivityReturnCreate070 = 2207;
    public static final int ActivityReturnMoreSetting = 2208;

    private SlidingTabLayout mSlidingTabLayout;
    private FragmentTabHost mTabHost;
    private View mToolbarView;
    /**
     * Status icons for the chat connection and the 070 registration. refreshStatus does nothing
     * while ic_state is still null, which is the case until init has looked it up.
     */
    static ImageView ic_state;
    static ImageView ic_state_070;
    /**
     * Set by DQSDKStatusReceiver and mirrored into preferences under "connected" on every status
     * change.
     */
    public static boolean connected = false;
    public static boolean isDebug = false;// default:false ; test mode:true

    /**
     * Credentials read from MyData with an empty default, in init and again after login or
     * settings results. startCallService and startChatService test their lengths, so they must be
     * loaded before either runnable runs.
     */
    String myUsername;
    String myPassword;
    String myUsername070;
    String myPassword070;
    String myNickname;
    /**
     * Created in init before initServices, because the runnables and the receiver write through
     * it.
     */
    MyData mPref;

    /**
     * Progress dialog shown while the 070 account is stored or removed; startCallService cancels
     * it once the call service has been restarted, and liveBack cancels it too.
     */
    private Dialog requestDialog;

    /**
     * Runs on a fresh thread from initCallService and starts the call service only when both main
     * credentials are non-empty. The 070 pair goes in as the outbound credentials even when empty,
     * and the check interval is 180000 ms, which is three minutes.
     */
    Runnable startCallService = new Runnable() {
        public void run() {
            if (myUsername.length() > 0 && myPassword.length() > 0) {
                DQCallService.setCallType(0);
                Intent intent = new Intent(MainActivity.this,
                        DQCallService.class);
                intent.putExtra("VoipDomain", Constants.VOIP_SERVER);
                intent.putExtra("CheckInterval", 180000);
                intent.putExtra("Username", myUsername);
                intent.putExtra("Password", myPassword);
                intent.putExtra("ShowLog", true);
                intent.putExtra("UsernameOutBound", myUsername070);
                intent.putExtra("PasswordOutBound", myPassword070);
                intent.putExtra("RingbackResourceId", R.raw.standardringtone);
                intent.putExtra("DialerActivity", MyDialerActivity.class.getName());
                startService(intent);
            }
            // Cancels the progress dialog whether or not the service was started, so a store or
            // remove of the 070 account always ends its spinner after message 1 is handled.
            if (requestDialog != null) {
                requestDialog.cancel();
            }
        }
    };
    /**
     * Runs on a fresh thread from initChatService. Each service starts only when
     * CheckServiceExists reports it is not running, so repeated initServices calls after login or
     * settings do not start it twice.
     */
    Runnable startChatService = new Runnable() {
        public void run() {
            if (myUsername.length() > 0 && myPassword.length() > 0) {
                if (!MyUtil.CheckServiceExists(MainActivity.this,
                        "com.dorranix.chat.DQCService")) {
                    Intent intent = new Intent(MainActivity.this,
                            DQCService.class);
                    intent.putExtra("ChatDomain", Constants.CHAT_SERVER);
                    intent.putExtra("HttpDomain", Constants.HTTP_SERVER);
                    intent.putExtra("Username", myUsername);
                    intent.putExtra("Password", myPassword);
                    intent.putExtra("ShowLog", true);
                    intent.putExtra("MissedCallRemider", getString(R.string.missed_call_reminder));
                    startService(intent);

                    // Sets the nickname right after starting the service when the activity was
                    // opened with the "register" extra; init also schedules delayed retries for
                    // the same nickname.
                    if (getIntent() != null
                            && getIntent().getExtras() != null
                            && getIntent().getExtras().getBoolean("register",
                            false) && myNickname.length() > 0)
                        DQCService.setMyNickname(myNickname);
                }

                if (!MyUtil.CheckServiceExists(MainActivity.this,
                        "com.syrarel.wi.support.services.MyService")) {
                    final Intent intent = new Intent(MainActivity.this,
                            MyService.class);
                    startService(intent);
                }

            }
        }
    };

    /**
     * Handles chat connection updates. Status 1 stores the reported Idx and marks the chat
     * connected, and status 0 marks it disconnected; any other status leaves both untouched but
     * still refreshes the icons. It is registered in initServices and unregistered in onDestroy.
     */
    BroadcastReceiver DQSDKStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dorranix.sdk.chat.connection.update")) {
                int status = intent.getIntExtra("Status", 0);
                if (status == 1) {
                    int myIdx = intent.getIntExtra("Idx", 0);
                    mPref.write("myIdx", myIdx);
                    connected = true;
                    mPref.write("connected", connected);

                } else if (status == 0) {
                    connected = false;
                    mPref.write("connected", connected);
                }
                refreshStatus();
            }
        }
    };

    /*
     * Tab to return to in liveBack()
     */
    int mainTabBackTag = 0;

    // Saves the entered 070 account and restarts the call service
    Runnable store070 = new Runnable() {
        // Runs on a worker thread and reads actAccount and actPwd, so it must start only after
        // showInput070AccountDialog has assigned them. The account is saved and bound only when
        // both fields are non-empty. A running call service is stopped and the thread pauses 5000
        // ms before message 1 restarts it with the new outbound credentials. That restart then
        // cancels requestDialog.
        public void run() {

            myUsername070 = actAccount.getText().toString();
            myPassword070 = actPwd.getText().toString();

            if (myUsername070 != null && myUsername070.length() > 0
                    && myPassword070 != null && myPassword070.length() > 0) {
                mPref.write("myUsername070", myUsername070);
                mPref.write("myPassword070", myPassword070);
                DQCService.bindOutboundNumber(myUsername070);
            }
            if (MyUtil.CheckServiceExists(MainActivity.this,
                    "com.dorranix.sdk.voip.DQCallService")) {
                Intent intent = new Intent(MainActivity.this,
                        DQCallService.class);
                stopService(intent);
                DQUtil.Sleep(5000);
            }
            myHandler.sendEmptyMessage(1);
            invalidateOptionsMenu();

        }
    };

    // Clears the 070 account and restarts the call service
    Runnable unstore070 = new Runnable() {
        // Clears the 070 account in memory, in preferences and in the chat service, then restarts
        // the call service exactly as store070 does: stop, pause 5000 ms, then send message 1. It
        // runs on a worker thread because of the pause.
        public void run() {
            myUsername070 = "";
            myPassword070 = "";
            mPref.write("myUsername070", "");
            mPref.write("myPassword070", "");
            DQCService.removeOutboundNumber();
            if (MyUtil.CheckServiceExists(MainActivity.this,
                    "com.dorranix.sdk.voip.DQCallService")) {
                Intent intent = new Intent(MainActivity.this,
                        DQCallService.class);
                stopService(intent);
                DQUtil.Sleep(5000);
            }
            myHandler.sendEmptyMessage(1);
            invalidateOptionsMenu();
        }
    };

    /**
     * Message 1 restarts the call service, 2 restarts the chat service, and 3 refreshes the friend
     * and message lists when those fragments exist. Returning false lets the Handler's own
     * handleMessage run afterwards.
     */
    Handler.Callback phoneCallback = new Handler.Callback() {
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    initCallService();
                    break;
                case 2:
                    initChatService();
                    break;
                case 3:
                    if (FriendFragment.instance() != null)
                        FriendFragment.instance().updateItems();

                    if (MessageFragment.instance() != null)
                        MessageFragment.instance().updateItems();
                    break;

            }
            return false;
        }
    };
    /**
     * Built during field initialization on the main thread, so it uses the main looper. Messages
     * sent from worker threads are therefore handled on the UI thread.
     */
    Handler myHandler = new Handler(phoneCallback);

    @Override
    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (DQCService.getInstance() != null) {
            DQCService.getInstance().refreshStatus();
            refreshStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        mToolbarView = findViewById(R.id.actionBar);
        setActionBarTitle("");
        getSupportActionBar().setLogo(R.drawable.app_logo);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // setShowDividers exists only from API 11 (Honeycomb), hence the SDK_INT check; 0 is
        // LinearLayout.SHOW_DIVIDER_NONE.
        if (Build.VERSION.SDK_INT > 10) {
            // 隱藏tab之间的分割线android:showDividers:none
            mTabHost.getTabWidget().setShowDividers(0);
        }
        initTabs();

        // A launch carrying the "misscall" extra opens tab 1 instead of tab 0.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean("misscall", false))
            mTabHost.setCurrentTab(1);
        else
            mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(this);

        ic_state = (ImageView) findViewById(R.id.ic_state);
        ic_state_070 = (ImageView) findViewById(R.id.ic_state_070);

        mPref = new MyData(this);
        myUsername = mPref.read("myUsernameDQP2P", "");
        myPassword = mPref.read("myPasswordDQP2P", "");
        myUsername070 = mPref.read("myUsername070", "");
        myPassword070 = mPref.read("myPassword070", "");

        myNickname = mPref.read("myNickname", "");
        initServices();

        // Retries setting the nickname until the chat service is up
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean("register", false)
                && myNickname.length() > 0) {
            // The first try comes after 10000 ms, then up to five more every 5000 ms while
            // DQCService has no instance. Traced: tries run at 10, 15, 20, 25, 30 and 35 seconds,
            // and count reaches 5 at the last one, so no further retry is posted.
            myHandler.postDelayed(new Runnable() {
                int count = 0;
                public void run() {
                    if (DQCService.getInstance() != null)
                        DQCService.setMyNickname(myNickname);
                    else if (count<5){
                        count++;
                        myHandler.postDelayed(this, 5000);
                    }
                }
            }, 10000);
        }
    }

    /**
     * Called from init and again after login or settings results. Each call starts both services
     * on new threads and registers the status receiver; any exception from registerReceiver is
     * caught and ignored.
     */
    private void initServices() {
        initCallService();
        initChatService();
        try {
            IntentFilter intentToReceiveFilter = new IntentFilter();
            intentToReceiveFilter.addAction("com.dorranix.sdk.chat.connection.update");
            registerReceiver(DQSDKStatusReceiver, intentToReceiveFilter);
        } catch (Exception e) {
        }
    }

    private void initCallService() {
        // Every call spawns a new thread, so calls in quick succession can run startCallService
        // concurrently.
        new Thread(startCallService).start();
    }

    private void initChatService() {
        new Thread(startChatService).start();
    }

    /**
     * Adds one tab per MainTab value in enum order, with the localized name as the tag and a
     * custom icon-and-title indicator. The indicator views carry the ids tab_icon and tab_titile
     * that onTabChanged looks up later.
     */
    private void initTabs() {
        MainTab[] tabs = MainTab.values();
        final int size = tabs.length;
        for (int i = 0; i < size; i++) {
            MainTab mainTab = tabs[i];
            TabHost.TabSpec tab = mTabHost.newTabSpec(getString(mainTab
                    .getResName()));

            View indicator = inflateView(R.layout.tab_indicator_for_base);
            ImageView icon = (ImageView) indicator.findViewById(R.id.tab_icon);
            icon.setImageResource(mainTab.getResIcon());

            TextView title = (TextView) indicator.findViewById(R.id.tab_titile);
            title.setText(getString(mainTab.getResName()));

            tab.setIndicator(indicator);
            tab.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {

                    return new View(MainActivity.this);
                }
            });
            // FragmentTabHost places the fragment class from getClz into realtabcontent when this
            // tab is selected.
            mTabHost.addTab(tab, mainTab.getClz(), null);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the receiver is not left attached to a finished
        // activity.
        unregisterReceiver(DQSDKStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tabId) {
        final int size = mTabHost.getTabWidget().getTabCount();
        for (int i = 0; i < size; i++) {
            View v = mTabHost.getTabWidget().getChildAt(i);
            if (i == mTabHost.getCurrentTab()) {
                v.findViewById(R.id.tab_icon).setSelected(true);
                v.findViewById(R.id.tab_titile).setSelected(true);
            } else {
                v.findViewById(R.id.tab_icon).setSelected(false);
                v.findViewById(R.id.tab_titile).setSelected(false);
            }
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public SlidingTabLayout getSlidingTabLayout() {
        return mSlidingTabLayout;
    }

    @Override
    public int getCurrentTab() {
        return mTabHost.getCurrentTab();
    }

    /**
     * Closes any showing progress dialog and returns to mainTabBackTag, the last tab from 0 to 2
     * that onCreateOptionsMenu saw.
     */
    public void liveBack() {
        if (requestDialog != null && requestDialog.isShowing()) {
            requestDialog.cancel();
        }
        mTabHost.setCurrentTab(mainTabBackTag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final int tab = mTabHost.getCurrentTab();
        int ic_state_visibility = View.GONE;
        int main_menu_more_visibility = View.GONE;

        int btn_menu_main_group = View.GONE;
        int main_menu_user_setting = View.GONE;
        int main_menu_add_group = View.GONE;

        if (tab == 0) {
            main_menu_more_visibility = View.VISIBLE;
            btn_menu_main_group = View.VISIBLE;
            mainTabBackTag = 0;
        }
        if (tab == 1) {
            if (isDebug)
                ic_state_visibility = View.VISIBLE;
            main_menu_user_setting = View.VISIBLE;
            mainTabBackTag = 1;
        }
        if (tab == 2) {
            if (isDebug)
                ic_state_visibility = View.VISIBLE;
            main_menu_add_group = View.VISIBLE;
            mainTabBackTag = 2;
        }

        findViewById(R.id.main_menu_more)
                .setVisibility(main_menu_more_visibility);
        findViewById(R.id.btn_menu_main_group).setVisibility(
                btn_menu_main_group);
        ic_state.setVisibility(ic_state_visibility);
        ic_state_070.setVisibility(ic_state_visibility);

        findViewById(R.id.main_menu_user_setting).setVisibility(
                main_menu_user_setting);
        findViewById(R.id.main_menu_add_group)
                .setVisibility(main_menu_add_group);

        refreshStatus();
        return true;
    }

    /**
     * Routes toolbar button clicks by view id, opening settings or group creation for a result or
     * showing the account popup. It always returns false.
     */
    public boolean onOptionsItemClick(View v) {
        switch (v.getId()) {
            case R.id.main_menu_more:
                Intent intent_setting = new Intent(this, MoreSetting.class);
                startActivityForResult(intent_setting, ActivityReturnMoreSetting);
                break;

            case R.id.main_menu_add_group:
                Intent intent_pickup = new Intent(this, PickupActivity.class);
                startActivityForResult(intent_pickup, ActivityReturnCreateGroup);
                break;

            case R.id.main_menu_user_setting:
                popup_window();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Popup visibility depends on stored usernames. With no "myUsernameDQP2P" only the login entry
     * shows. Otherwise account info shows, plus either the 070 account entry when no 070 username
     * is stored or the 070 info entry when one is. For example, a logged-in user without a 070
     * account sees account info and the 070 account entry.
     */
    public void popup_window() {
        PopupMenu popupMenu;
        MenuInflater inflater;
        View menuItemView = findViewById(R.id.main_menu_user_setting);
        popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(),
                menuItemView);
        inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.action_menu_setting, popupMenu.getMenu());
        final boolean REGISTED;
        final boolean REGISTED_V2P;
        boolean is_unregisted_v2p = false;
        boolean unregisted_v2p = false;
        if (mPref.read("myUsernameDQP2P", "").length() == 0) {
            REGISTED = true;
            REGISTED_V2P = false;
        } else {
            REGISTED = false;
            REGISTED_V2P = true;
            if (mPref.read("myUsername070", "").length() == 0) {
                is_unregisted_v2p = true;
            } else {
                unregisted_v2p = true;
            }
        }
        popupMenu.getMenu().findItem(R.id.main_submenu_account_info).setVisible(REGISTED_V2P);
        popupMenu.getMenu().findItem(R.id.main_submenu_account_pwd).setVisible(REGISTED);
        popupMenu.getMenu().findItem(R.id.main_submenu_070account).setVisible(is_unregisted_v2p);
        popupMenu.getMenu().findItem(R.id.main_submenu_070_info).setVisible(unregisted_v2p);

        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.main_submenu_account_pwd:
                                Intent intent_login = new Intent(MainActivity.this,
                                        LoginActivity.class);
                                startActivityForResult(intent_login, ActivityReturnUserLogin);
                                break;
                            case R.id.main_submenu_account_info:
                                Intent intent_UserInfo = new Intent(MainActivity.this,
                                        UserInfoActivity.class);
                                startActivityForResult(intent_UserInfo, ActivityReturnUserInfo);
                                break;
                            case R.id.main_submenu_070account:
                                showDialog();
                                break;
                            case R.id.main_submenu_070_info:
                                showInput070AccountDialog();
                                break;
                        }
                        return true;
                    }
                });

        popupMenu.show();
    }

    /**
     * The dialog is shown before setContentView so that its window exists to take the layout. The
     * register button only shows a not-yet-open toast, while binding closes this dialog and opens
     * the 070 input dialog.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.customer_dialog);
        window.setTitle(getString(R.string.menu_login070));

        Button btnRegister = (Button) window
                .findViewById(R.id.dialog_button_register);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,
                        R.string.message_not_yet_open, Toast.LENGTH_SHORT)
                        .show();
            }
        });

        Button btnBinding = (Button) window
                .findViewById(R.id.dialog_button_binding);
        btnBinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showInput070AccountDialog();
            }
        });
    }

    /**
     * Reloads the 070 pair from preferences first, so the choice follows what is stored now. A
     * stored username leads to the check dialog; otherwise the input dialog opens and assigns
     * actAccount and actPwd for store070 to read.
     */
    public void showInput070AccountDialog() {
        myUsername070 = mPref.read("myUsername070", "");
        myPassword070 = mPref.read("myPassword070", "");

        if (myUsername070.length() != 0) {
            showCheck070AccountDialog(myUsername070, myPassword070);
        } else {

            final Dialog dialog = new Dialog(this);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.input_070key_dialog);
            window.setTitle(getString(R.string.menu_login070));
            Button btnEntry = (Button) window.findViewById(R.id.dialog_button_entry);
            Button btnCancle = (Button) window.findViewById(R.id.dialog_button_cancle);

            actAccount = (AutoCompleteTextView)
                    window.findViewById(R.id.actinputcallUsername);
            actPwd =
                    (AutoCompleteTextView) window.findViewById(R.id.actinputcallPwd);
            btnEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the account before the password, so the user sees one toast at a
                    // time. Only when both are filled does the progress dialog open and store070
                    // start on a new thread; startCallService later cancels that progress dialog.
                    if (StringUtility.isEmpty(actAccount.getText().toString())) {
                        Utility.ToastMessage(MainActivity.this, getString(R.string.message_070_input_key));
                    } else if (StringUtility.isEmpty(actPwd.getText().toString())) {
                        Utility.ToastMessage(MainActivity.this, getString(R.string.message_070_input_pwd));
                    } else {
                        actAccount.clearFocus();
                        actPwd.clearFocus();
                        requestDialog = DialogUtil.getRequestDialogForBlack(MainActivity.this,
                                getString(R.string.progress_logging));
                        requestDialog.show();
                        new Thread(store070).start();
                        dialog.dismiss();
                    }
                }
            });
            btnCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Assigns only actAccount. The stored username appears read-only when both name and pwd are
     * non-empty, and the text comes from myUsername070, which equals name when called from
     * showInput070AccountDialog.
     */
    public void showCheck070AccountDialog(String name, String pwd) {
        final Dialog dialog = new Dialog(this);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.input_check_070_dialog);
        window.setTitle(getString(R.string.menu_login070));

        Button btnShow = (Button) window.findViewById(R.id.dialog_button_show);
        Button btnCancle = (Button) window.findViewById(R.id.dialog_button_cancle);

        actAccount =
                (AutoCompleteTextView) window.findViewById(R.id.actinputcallUsername);

        if (name.length() > 0 && pwd.length() > 0) {
            actAccount.setText(myUsername070);
            actAccount.setEnabled(false);
        }

        // Opens a fixed web page in the default viewer and closes the dialog.
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri
                        .parse("http://phone-service.example/fare.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                dialog.dismiss();
            }
        });
        // This button removes the stored 070 account: it shows a progress dialog and runs
        // unstore070 on a new thread.
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDialog = DialogUtil.getRequestDialogForBlack(MainActivity.this,
                        getString(R.string.progress_removing));
                requestDialog.show();
                new Thread(unstore070).start();
                dialog.dismiss();
            }
        });
    }

    /**
     * Can be called from any thread, because the alert is posted with runOnUiThread.
     */
    public void showMsg(final String txt) {
        this.runOnUiThread(new Runnable() {
            public void run() {

                AppMsg.makeText(MainActivity.this, txt, AppMsg.STYLE_ALERT)
                        .show();
            }
        });
    }

    /**
     * Shared between the 070 dialogs on the UI thread and store070 on a worker thread; they are
     * reassigned each time one of those dialogs opens.
     */
    AutoCompleteTextView actAccount, actPwd;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case ActivityReturnCall:
                if (resultCode == 9999) {
                    showMsg(getString(R.string.off_line_service));
                }
                break;
            case ActivityReturnCreateGroup:
                if (resultCode == RESULT_OK) {
                    AppLogger.d("create group OK");
                    String name = data.getStringExtra("GroupName");

                    ArrayList<Integer> members = (ArrayList<Integer>) data
                            .getSerializableExtra("ChosenIdxes");
                    if (DQCService.getInstance() != null)
                        DQCService.getInstance().createGroup(name, members);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            myHandler.sendEmptyMessage(3);
                        }
                    }, 2000);
                }
                break;

            case ActivityReturnUserLogin:

                if (resultCode >= 1) {

                    mPref = new MyData(this);
                    myUsername = mPref.read("myUsernameDQP2P", "");
                    myPassword = mPref.read("myPasswordDQP2P", "");
                    myUsername070 = mPref.read("myUsername070", "");
                    myPassword070 = mPref.read("myPassword070", "");

                    invalidateOptionsMenu();
                    initServices();

                    if (resultCode == 2) {
                        myNickname = mPref.read("myNickname", "");

                        if (myNickname.length() > 0)
                            myHandler.postDelayed(new Runnable() {
                                int count = 0;

                                @Override
                                public void run() {
                                    if (DQCService.getInstance() != null)
                                        DQCService.setMyNickname(myNickname);
                                    else if (count < 5) {
                                        count++;
                                        myHandler.postDelayed(this, 5000);
                                    }
                                }
                            }, 10000);
                    }

                }
                break;

            case ActivityReturnUserInfo:
                if (resultCode == 1) {
                    myNickname = mPref.read("myNickname", "");
                    DQCService.setMyNickname(myNickname);
                }
                break;
            case ActivityReturnMoreSetting:

                if (resultCode == 1) {

                    mPref = new MyData(this);
                    myUsername = mPref.read("myUsernameDQP2P", "");
                    myPassword = mPref.read("myPasswordDQP2P", "");
                    myUsername070 = mPref.read("myUsername070", "");
                    myPassword070 = mPref.read("myPassword070", "");

                    invalidateOptionsMenu();
                    initServices();

                } else if (resultCode == 2) {
                    myNickname = mPref.read("myNickname", "");
                    DQCService.setMyNickname(myNickname);
                }
                break;

            case ActivityReturnCreate070:
                // Reopens the 070 input dialog whatever resultCode came back.
                showInput070AccountDialog();

                break;

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(ev);
    }

    /**
     * Can be called from any thread because the change is posted with runOnUiThread. ic_state
     * turns green when GlobalContext reports a connection, and ic_state_070 turns green when
     * DQCallService.isServerRegistered(1) is true; each is red otherwise.
     */
    public void refreshStatus() {
        if (ic_state != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ic_state.setImageResource(GlobalContext.getInstance()
                            .isConnected() ? R.drawable.green : R.drawable.red);
                    ic_state_070.setImageResource((!DQCallService.isServerRegistered(1)) ? R.drawable.red : R.drawable.green);
                }
            });
        }
    }

}
