package com.syrarel.wi.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorranix.chat.DQCService;
import com.dorranix.sdk.network.MyNet;
import com.dorranix.sdk.voip.DQCallService;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.Utility;
import com.syrarel.wi.ui.UserInfo.UserInfoActivity;
import com.syrarel.wi.ui.forgetpwd.ForgetPwd;
import com.syrarel.wi.ui.forgetpwd.SettingNewPwd;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;
import com.syrarel.wi.ui.register.RegisterChat;
import com.syrarel.wi.ui.register.RegisterNew;
import com.syrarel.wi.ui.register.SendSMS;
import com.syrarel.wi.ui.setting.About;
import com.syrarel.wi.ui.setting.MoreSetting;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;
import standin.Accounts;
import standin.CallSupportServer;
import standin.ChatServer;
import standin.SmsGateway;
import standin.StandIns;

/** The account screens, from the main screen's menus, against the sign-in, SMS and chat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * TEL is typed into the screens, and the app stores it in international form as ME, as the
     * login test asserts. NEW is a number with no account.
     */
    private static final String TEL = "0912345678", ME = "+886912345678", NEW = "0933000003";
    private final GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a fresh instance per test, so this is the thread set as each test begins.
     */
    private final Set<Thread> before = Thread.getAllStackTraces().keySet();
    /**
     * Set only by startChat, so tearDown destroys the service only when a test started it.
     */
    private ServiceController<DQCService> chat;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        // Each test starts with no accounts, while the servers stay up across tests.
        Accounts.clear();
    }

    @After
    public void tearDown() throws Exception {
        // the app's threads end before the chat service closes its databases; its socket reader stays till then
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
                && Arrays.toString(t.getValue()).matches(".*(com\\.syrarel|com\\.dorranix|com\\.jp\\.iptv)\\..*")
                && !Arrays.toString(t.getValue()).contains("SocketCommThread")));
        if (chat != null)
            chat.destroy();
        // A static flag outlives the test instance, so it is reset for the next test.
        MainActivity.isDebug = false;
        AccountServer.start();
    }

    @Test
    public void logsInFromTheAccountMenuStoresTheP2PAccountAndStartsTheServices() throws Exception {
        Accounts.Member m = Accounts.addMember(TEL, "pw-amy", "Amy", "amy@example.com", null);
        // Tab 1 is where the account menu that account() opens lives.
        MainActivity main = main(1);
        Intent login = account(main, R.id.main_submenu_account_pwd);
        assertEquals(1, logIn(open(LoginActivity.class, login), TEL, "pw-amy"));

        MyData pref = new MyData(app);
        assertEquals(ME, pref.read("myUsernameDQP2P", ""));
        // "9123" equals ME.substring(4, 8), the chat password stored next to ME.
        assertEquals("9123", pref.read("myPasswordDQP2P", ""));
        assertEquals("Amy", pref.read("myNickname", ""));
        assertEquals("amy@example.com", app.getSpUtil().getEmail());
        assertEquals(m.sec, app.getSettings().getString("appCode", ""));

        // Handing login's result 1 back to main makes it start the services, which are then read
        // with services().
        shadowOf(main).receiveResult(login, 1, null);
        Map<String, Intent> started = services();
        assertEquals(3, started.size());
        assertEquals(ME, started.get("com.dorranix.sdk.voip.DQCallService").getStringExtra("Username"));
        // the chat server knows the new account: the chat service logs in with the stored one
        startChat(started.get(DQCService.class.getName()));
    }

    @Test
    public void aWrongPasswordAndAnUnknownAccountShowTheirMessages() throws Exception {
        Accounts.addMember(TEL, "pw-amy", "Amy", "amy@example.com", null);
        LoginActivity login = open(LoginActivity.class, null);
        submit(login, TEL, "pw-bob");
        toast(R.string.message_pwd_error);
        submit(login, "0987654321", "pw-amy");
        toast(R.string.message_acc_error);
        // After both refusals the screen stays open and the progress spinner is not left showing.
        assertFalse(login.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
        // No chat account is stored after a failed login.
        assertEquals("", new MyData(app).read("myUsernameDQP2P", ""));
    }

    @Test
    public void anAccountInUseOnAnotherDeviceAsksToLogInAgainThenMovesHere() throws Exception {
        Accounts.Member m = Accounts.addMember(TEL, "pw-amy", "Amy", "amy@example.com", "another-install");
        LoginActivity login = open(LoginActivity.class, null);
        submit(login, TEL, "pw-amy");
        // The spinner is shown first, so the wait returns the first dialog that is not a
        // ProgressDialog, which is the "log in again?" question.
        AlertDialog ask = (AlertDialog) await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog ? null
                : ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.login_ask_massage), shadowOf(ask).getTitle());
        // The neutral button accepts moving the account here, after which login finishes with
        // result 1.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        // The member's device is now this install's id.
        assertEquals(app.getInstallid(), m.device);
    }

    @Test
    public void registersANewNumberWithTheSmsCodeAndIsLoggedInOnTheMainScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, account(main(1), R.id.main_submenu_account_pwd));
        click(login, R.id.btnRegister);
        RegisterNew reg = open(RegisterNew.class, next());
        type(reg, R.id.edtinputphonenum, NEW);
        type(reg, R.id.edtpwd, "pw-bo");
        type(reg, R.id.edtinputpwdconfirm, "pw-bo");
        // Counting the texts before submitting lets code() pick the one this submit causes.
        int sent = SmsGateway.outbox(NEW).size();
        click(reg, R.id.btnSubmit);
        SendSMS sms = open(SendSMS.class, next());
        type(sms, R.id.edtcode, code(NEW, sent));
        click(sms, R.id.btnSubmit);
        RegisterChat name = open(RegisterChat.class, next());
        type(name, R.id.edtname, "Bo");
        type(name, R.id.edtmail, "bo@example.com");
        click(name, R.id.btnSubmit);

        Intent home = next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The main screen is opened with register set to true.
        assertTrue(home.getBooleanExtra("register", false));
        MyData pref = new MyData(app);
        assertEquals("+886933000003", pref.read("myUsernameDQP2P", ""));
        // "9330" is digits 4 to 7 of "+886933000003", the number stored for NEW.
        assertEquals("9330", pref.read("myPasswordDQP2P", ""));
        assertEquals("Bo", pref.read("myNickname", ""));
        assertFalse(app.getSettings().getString("appCode", "").isEmpty());
        MainActivity main = open(MainActivity.class, home);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // After registering, the account menu offers user info instead of login.
        assertEquals(UserInfoActivity.class.getName(), account(main, R.id.main_submenu_account_info).getComponent().getClassName());
    }

    @Test
    public void aWrongCodeAndEmptyOrBadFieldsAreRefused() throws Exception {
        Accounts.addMember(TEL, "pw-amy", "Amy", "amy@example.com", null);
        // Empty account and password extras, so the first submit is refused for a missing number.
        RegisterNew reg = open(RegisterNew.class, new Intent().putExtra("account", "").putExtra("password", ""));
        click(reg, R.id.btnSubmit);
        assertEquals(app.getString(R.string.message_username_alert), appMsg(reg));
        type(reg, R.id.edtinputphonenum, TEL);
        type(reg, R.id.edtpwd, "pw");
        type(reg, R.id.edtinputpwdconfirm, "pw");
        click(reg, R.id.btnSubmit);
        // TEL already belongs to a member, so registering it is refused.
        assertEquals(app.getString(R.string.massage_hasdata), appMsg(reg));

        // The expected code comes in the extras. An empty entry and "246811", which differs in its
        // last digit, get the same message.
        SendSMS sms = open(SendSMS.class, new Intent().putExtra("phoneNum", NEW).putExtra("smsCode", "246810"));
        click(sms, R.id.btnSubmit);
        assertEquals(app.getString(R.string.hint_input_code), appMsg(sms));
        type(sms, R.id.edtcode, "246811");
        click(sms, R.id.btnSubmit);
        assertEquals(app.getString(R.string.hint_input_code), appMsg(sms));

        RegisterChat name = open(RegisterChat.class, new Intent());
        click(name, R.id.btnSubmit);
        assertEquals(app.getString(R.string.message_input_name), appMsg(name));
        type(name, R.id.edtname, "Bo");
        type(name, R.id.edtmail, "bo at example");
        click(name, R.id.btnSubmit);
        assertEquals(app.getString(R.string.message_input_email_error), appMsg(name));
        // None of the refused submits started a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCodeAndTheNewOneLogsIn() throws Exception {
        Accounts.addMember(TEL, "pw-old", "Amy", "amy@example.com", null);
        click(open(LoginActivity.class, null), R.id.txtforgetpwd);
        ForgetPwd forget = open(ForgetPwd.class, next());
        type(forget, R.id.edtinputphonenum, TEL);
        int sent = SmsGateway.outbox(TEL).size();
        click(forget, R.id.btnSubmit);
        SendSMS sms = open(SendSMS.class, next());
        type(sms, R.id.edtcode, code(TEL, sent));
        click(sms, R.id.btnSubmit);
        SettingNewPwd reset = open(SettingNewPwd.class, next());
        type(reset, R.id.edtnewpwd, "pw-new");
        click(reset, R.id.btnSubmit);
        toast(R.string.massage_new_pwd_success);
        // The new password is accepted on the login screen that the reset starts.
        assertEquals(1, logIn(open(LoginActivity.class, next()), TEL, "pw-new"));
    }

    @Test
    public void outOfReachOrNonsenseRepliesCloseTheSpinnerWithAMessage() throws Exception {
        AccountServer.stop();
        LoginActivity login = open(LoginActivity.class, null);
        submit(login, TEL, "pw-amy");
        toast(R.string.message_internet_error);
        // the spinner is closed and no "log in again?" question follows it
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        RegisterNew reg = open(RegisterNew.class, new Intent().putExtra("account", NEW).putExtra("password", "pw"));
        type(reg, R.id.edtinputpwdconfirm, "pw");
        click(reg, R.id.btnSubmit);
        // The send-code error and the connection error are shown together, joined by " : ".
        assertEquals(app.getString(R.string.message_send_code_error) + " : " + app.getString(R.string.message_internet_error),
                appMsg(reg));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getByName("account.example"), 80), 0);
        busy.createContext("/", ex -> {
            byte[] b = "<html>Busy</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        busy.start();
        try {
            submit(login, TEL, "pw-amy");
            toast(R.string.message_login_error);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stopped in finally so the port is free again for tearDown's restart even if an
            // assertion fails.
            busy.stop(0);
        }
    }

    @Test
    public void userInfoChangesTheNicknameAndEmailAndUploadsAPickedPhoto() throws Exception {
        Accounts.Member m = loggedIn();
        MainActivity main = main(1);
        Intent open = account(main, R.id.main_submenu_account_info);
        UserInfoActivity info = open(UserInfoActivity.class, open);
        assertEquals("Amy", text(info, R.id.edtnicknaame));

        // The profile picture starts a picker, and the test answers it with a 40×30 PNG's file
        // URI.
        click(info, R.id.profile);
        File png = new File(app.getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(info).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The app uploads the photo under the member's idx; the GET returns content only once the
        // upload has landed.
        String photo = "http://php-server.example/onduty/profiles/photo_" + Accounts.get(ME).idx + ".png";
        await(() -> !new MyNet(app).doGetHttps(photo).isEmpty());

        type(info, R.id.edtnicknaame, "Amy Lin");
        type(info, R.id.edtemail, "amy.lin@example.com");
        click(info, R.id.btnSave);
        await(info::isFinishing);
        // RESULT_FIRST_USER tells the caller that something changed.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(info).getResultCode());
        assertEquals("Amy Lin", new MyData(app).read("myNickname", ""));
        assertEquals("amy.lin@example.com", app.getSpUtil().getEmail());
        assertEquals("Amy Lin", m.name);
        shadowOf(main).receiveResult(open, Activity.RESULT_FIRST_USER, null);
        // Only after main receives the result does the chat server's copy of the nickname change.
        await(() -> "Amy Lin".equals(Accounts.get(ME).nickname));
    }

    @Test
    public void settingsOpenLoginOrUserInfoClearTheCacheCheckTheVersionAndOfferTheContactNumber() throws Exception {
        click(main(0), R.id.main_menu_more);
        MoreSetting set = open(MoreSetting.class, next());
        assertEquals(app.getString(R.string.app_version) + Utility.getVersionName(app), text(set, R.id.textVersion));
        click(set, R.id.tbluserinfo);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        new MyData(app).write("myUsernameDQP2P", ME);
        click(set, R.id.tbluserinfo);
        assertEquals(UserInfoActivity.class.getName(), next().getComponent().getClassName());

        File cached = new File(app.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        click(set, R.id.tblclearcache);
        // Clearing the cache deletes files in the cache directory.
        assertFalse(cached.exists());
        toast(R.string.message_state_cleared);
        click(set, R.id.tblcheckversion);
        toast(R.string.update_latest_version);
        click(set, R.id.tblaboutus);
        assertEquals(About.class.getName(), next().getComponent().getClassName());

        click(set, R.id.tblcontactus);
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) contact.findViewById(R.id.callnumber)).getText().toString().contains("02-1234-5678"));
        contact.findViewById(R.id.dialog_button_entry).performClick();
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The contact number is dialled without its hyphens.
        assertEquals("tel:0212345678", call.getDataString());
    }

    @Test
    public void aboutShowsTheVersionTapsTurnOnTheStatusIconsAndALongPressUploadsTheLogs() throws Exception {
        loggedIn();
        About about = open(About.class, null);
        assertEquals(app.getString(R.string.app_version) + Utility.getVersionName(app), text(about, R.id.version));
        // Eleven taps on the icon turn on the status icon, which a main screen built afterwards
        // shows.
        for (int i = 0; i < 11; i++)
            click(about, R.id.icon);
        assertEquals(View.VISIBLE, main(1).findViewById(R.id.ic_state).getVisibility());
        // The call service is built from the Intent that main started and is run until isready.
        ServiceController<DQCallService> call = Robolectric.buildService(DQCallService.class, services().get(DQCallService.class.getName())).create().startCommand(0, 1);
        await(DQCallService::isready);

        // The log counts taken before the long press make the entries it uploads the next ones on
        // each server.
        int logs = ChatServer.logs().size(), callLogs = CallSupportServer.logs().size();
        about.findViewById(R.id.icon).performLongClick();
        assertEquals("Thank you very much", ShadowToast.getTextOfLatestToast());
        List<String> all = await(() -> ChatServer.logs().size() > logs ? ChatServer.logs() : null);
        // Each uploaded chat log entry starts with the user's number and ": ".
        assertTrue(all.get(logs).startsWith(ME + ": "));
        assertEquals(ME, await(() -> CallSupportServer.logs().size() > callLogs ? CallSupportServer.logs().get(callLogs) : null).get("u"));
        call.destroy();
    }

    /** A member logged in on this device as LoginActivity leaves it, with the chat service up. */
    private Accounts.Member loggedIn() throws Exception {
        Accounts.Member m = Accounts.addMember(TEL, "pw-amy", "Amy", "amy@example.com", null);
        // The chat account uses password "9123", the same one stored below.
        Accounts.add(ME, "9123", "Amy");
        MyData pref = new MyData(app);
        pref.write("myUsernameDQP2P", ME);
        pref.write("myPasswordDQP2P", "9123");
        pref.write("myNickname", "Amy");
        app.getSpUtil().saveEmail(m.mail);
        // commit() writes at once, so the appCode is present before the chat service starts.
        app.getSettings().edit().putString("appCode", m.sec).commit();
        startChat(new Intent(app, DQCService.class).putExtra("ChatDomain", Constants.CHAT_SERVER)
                .putExtra("HttpDomain", Constants.HTTP_SERVER).putExtra("Username", ME).putExtra("Password", "9123"));
        return m;
    }

    private void startChat(Intent intent) throws Exception {
        chat = Robolectric.buildService(DQCService.class, intent).create().startCommand(0, 1);
        await(DQCService::isConnected);
    }

    private MainActivity main(int tab) {
        // Built outside any list, so main screens from this helper are never destroyed by
        // tearDown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    /** Picks the item of the phone tab's account menu; returns the screen it starts. */
    private Intent account(MainActivity main, int item) throws Exception {
        click(main, R.id.main_menu_user_setting);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails if the menu hides the item for the current login state, as with the login and
        // user-info items.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // Calls the popup's listener directly with the item and returns the screen it starts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return next();
    }

    private Intent next() throws Exception {
        // Activities may be started from the app's threads, so the queue is polled until it has
        // one.
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    private static <A extends Activity> A open(Class<A> screen, Intent intent) {
        // Not recorded for teardown; these activities stay as the test leaves them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static int logIn(LoginActivity login, String tel, String pwd) throws Exception {
        submit(login, tel, pwd);
        await(login::isFinishing);
        // Returns the result code once the login screen has finished.
        return shadowOf(login).getResultCode();
    }

    private static void submit(LoginActivity login, String tel, String pwd) {
        type(login, R.id.edtusername, tel);
        type(login, R.id.edtpassword, pwd);
        click(login, R.id.btnSubmit);
    }

    /** The code in the next text that the SMS gateway delivered to the number. */
    private static String code(String tel, int sent) throws Exception {
        // The code is the first space-separated word of the text delivered after the first sent
        // texts.
        return await(() -> SmsGateway.outbox(tel).size() > sent ? SmsGateway.outbox(tel).get(sent) : null).split(" ")[0];
    }

    /** The services started within a second, by class name. */
    private Map<String, Intent> services() throws InterruptedException {
        Map<String, Intent> started = new HashMap<>();
        // 100 rounds of 10 ms gather the service Intents; a later Intent for the same class
        // replaces the earlier one.
        for (int i = 0; i < 100; i++, Thread.sleep(10))
            for (Intent it; (it = shadowOf(app).getNextStartedService()) != null;)
                started.put(it.getComponent().getClassName(), it);
        return started;
    }

    private void toast(int text) throws Exception {
        await(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of the message shown across the top of the screen (AppMsg). */
    private static String appMsg(Activity a) throws Exception {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // The message is added as an extra child of the content view, so the wait lasts until
        // there is more than one and then reads the last child as a TextView.
        String text = await(() -> content.getChildCount() > 1 ? text(content.getChildAt(content.getChildCount() - 1)) : null);
        // Removed after reading so the next call waits for a new message instead of reading this
        // one again.
        content.removeViewAt(content.getChildCount() - 1);
        return text;
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Runs the main looper until the value is there (not null nor false), for up to 10 s. */
    private static <T> T await(Callable<T> value) throws Exception {
        // Up to 500 rounds with a 20 ms sleep, so about 10 s plus the looper's work.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // null and Boolean.FALSE both mean not yet, and any other value is returned, so a
            // Callable<Boolean> and a lookup can share this helper.
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
