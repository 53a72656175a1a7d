/*
 * Exercises the phone features of the app under Robolectric: the dial pad, call log and contacts
 * pages of the main screen's phone tab, the 070 binding in the account menu, the boot and power
 * broadcasts, and the call screens against a second user's engine. setUp starts the chat server
 * and stores my P2P account. main() opens the main screen on the phone tab. start() also builds
 * the chat and call services the app asked for, because Robolectric only records started services
 * and never runs them. All waiting goes through waitFor, which polls while iterating every peer
 * engine and advancing the main looper, and fails after 10 s. Services, screens and peer engines
 * are collected in lists, so tearDown can destroy them in a fixed order.
 */
package com.syrarel.wi.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorranix.chat.DQCService;
import com.dorranix.chat.ImageUtil;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.db.CallLogDB;
import com.dorranix.sdk.db.CallLogItem;
import com.dorranix.sdk.network.MyNet;
import com.dorranix.sdk.voip.DQCallService;
import com.dorranix.sdk.voip.DQCallServiceTest.Peer;
import com.dorranix.sdk.voip.DQDialerActivity;
import com.dorranix.sdk.voip.DQVideoCallActivity;
import com.dorranix.sdk.voip.core.VoipCall.State;
import com.dorranix.sdk.voip.core.VoipCoreFactory;
import com.dorranix.sdk.voip.core.VoipProxyConfig;
import com.syrarel.wi.R;
import com.syrarel.wi.support.services.MyService;
import com.syrarel.wi.ui.chat.chatroom.MyChatroomActivity;
import com.syrarel.wi.ui.interfaces.IPagerFragment;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calling.MyDialerActivity;
import com.syrarel.wi.ui.phone.calling.MyVideoCallActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Accounts;
import standin.ChatServer;
import standin.ContactsProvider;

/** The phone jobs from the main screen's phone tab and menu; the call screens with another user's engine. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * Passwords are characters 4 to 7 of the number, so ME's is "9123". OUT is the 070 number
     * stored under "myUsername070" to enable the 070 options.
     */
    private static final String ME = "+886912345678", PEER = "+886922334455", OTHER = "+886933000003", OUT = "07010912345";
    private Application app;
    /**
     * These engines are iterated by waitFor and destroyed in tearDown.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Filled by runServices and destroyed first in tearDown; screens holds the controllers created
     * by open().
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Intent callStart; // the call service's last start
    private boolean chat = true; // whether the chat service runs

    @Before
    public void setUp() throws Exception {
        // The chat server must be up before any chat service connects.
        ChatServer.start();
        app = RuntimeEnvironment.getApplication();
        // Reports a microphone so code that checks for one finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // This flag is static and outlives a single test, so each test resets it.
        DQDialerActivity.rejectHangingup = false;
        signIn();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) // first, so that the call screens upload no log on closing
            s.destroy();
        // Screens are destroyed only after the services are gone, and engines after the screens.
        for (ActivityController<?> c : screens)
            c.destroy();
        for (Peer p : peers)
            p.core.destroy();
        screens.clear();
        peers.clear();
        services.clear();
        // Clears the accounts so the next test's signIn and friend register afresh.
        Accounts.clear();
    }

    @Test
    public void theDialPadTypesDeletesAndHandsTheNumberToTheSimDialerOrTo070() {
        View pad = phoneTab(main(), 0);
        // Taps 0, 9, both symbol keys and delete, which drops the last symbol; the long press on 0
        // then adds '+', giving "09*+".
        tap(pad, R.id.dialNum0, R.id.dialNum9, R.id.dialx, R.id.dialj, R.id.dialdel);
        pad.findViewById(R.id.dialNum0).performLongClick();
        assertEquals("09*+", text(pad, R.id.phone));
        // With "09*+" in the field, neither the video key nor the call key opens a dialog or a
        // screen.
        tap(pad, R.id.dialvideo, R.id.dialCall);
        assertNull(dialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(pad, R.id.dialNum0, R.id.dialNum2, R.id.dialNum2, R.id.dialNum3, R.id.dialCall);
        // Without a 070 account, calling "0223" offers only the SIM call in a dialog.
        simCall(dialog(), "0223");
        // Once a 070 account is stored, the call key goes straight to the call screen with call
        // type 1.
        new MyData(app).write("myUsername070", OUT);
        tap(pad, R.id.dialCall);
        call(1, "0223");
    }

    @Test
    public void theCallLogListsTheCallsNewestFirstWithTheirIconsAndOffersACallBack() throws Exception {
        friend();
        CallLogDB log = new CallLogDB(app).open();
        // Rows with direction 1 are with PEER and rows with direction 2 are with OTHER. The 5 ms
        // sleep gives each row its own time, so the newest-first list reverses this order. Row 0
        // is {1,0,0} with the missed icon, row 1 is {2,1,5}, row 2 is {1,1,75} shown as "01:15",
        // and row 3 is {2,0,0} with the failed icon.
        for (int[] c : new int[][] { { 2, 0, 0 }, { 1, 1, 75 }, { 2, 1, 5 }, { 1, 0, 0 } }) { // direction, status, duration
            // insert creates the row and update then sets its status, direction and duration.
            log.update(log.insert(c[0] == 1 ? PEER : OTHER, c[0], 0, 0), c[1], c[0], c[2], 0, 0);
            Thread.sleep(5);
        }
        ListView list = (ListView) phoneTab(main(), 1).findViewById(R.id.listview);
        int[] icons = { R.drawable.miss_call, R.drawable.outgoing_call, R.drawable.incoming_call, R.drawable.outgoing_fail };
        for (int i = 0; i < 4; i++)
            assertEquals(icons[i], shadowOf(((ImageView) row(list, i).findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        assertEquals(PEER, text(row(list, 0), R.id.address));
        assertEquals("Peer", text(row(list, 0), R.id.displayname));
        assertEquals("01:15", text(row(list, 2), R.id.duration));

        // The friend's row offers only the P2P call: chat is not offered here, and 070 needs a
        // stored 070 account.
        list.performItemClick(null, 0, 0);
        assertTrue(shown(dialog(), R.id.dialog_button_p2p));
        assertFalse(shown(dialog(), R.id.dialog_button_chat) || shown(dialog(), R.id.dialog_button_070));
        // Position 1 is OTHER, who is no friend, so only the SIM call is offered.
        list.performItemClick(null, 1, 1);
        simCall(dialog(), OTHER);
    }

    @Test
    public void contactsListThePhonesNumbersMarkAppUsersSearchByNameAndOfferTheirCalls() throws Exception {
        friend();
        // PEER's extra 070 number is what makes the has_070 marker show on PEER's contact row.
        new DQUserDB(app).open().setExtraNumber(PEER, "07010900002");
        // Registers the contacts provider under the contacts authority so that contact() inserts
        // reach it.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        contact("Bob", 2, "0933 000 003");
        contact("Yu Lin", 1, "0922-334-455");
        View page = phoneTab(main(), 2);
        ListView list = (ListView) page.findViewById(R.id.listview);
        // The list fills asynchronously: the app's own contact-us row plus the two phone contacts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        String us = app.getString(R.string.friend_contactus_number_name);
        assertEquals(us, text(row(list, 0), R.id.displayname));
        assertEquals("Bob", text(row(list, 1), R.id.displayname));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.wi_user).getVisibility());
        // A contact whose number matches a friend shows the friend's name in parentheses and
        // PEER's number, even though it was stored as "0922-334-455".
        assertEquals("Yu Lin (Peer)", text(row(list, 2), R.id.displayname));
        assertEquals(PEER, text(row(list, 2), R.id.address));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.wi_user).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.has_070).getVisibility());

        tapRow(list, 2);
        click(dialog(), R.id.dialog_button_chat);
        assertEquals(PEER, started(MyChatroomActivity.class).getStringExtra("Address"));
        tapRow(list, 2);
        click(dialog(), R.id.dialog_button_p2p);
        // The P2P call is type 0 to PEER; the 070 call below is type 1 to the stored number
        // without separators.
        call(0, PEER);
        tapRow(list, 1);
        // Bob's spaced number is handed to the SIM dialer as OTHER.
        simCall(dialog(), OTHER);
        tapRow(list, 0);
        // The contact-us row opens a dialog titled with that row's name.
        assertEquals(us, dialog().getWindow().getAttributes().accessibilityTitle);
        new MyData(app).write("myUsername070", OUT);
        tapRow(list, 2);
        click(dialog(), R.id.dialog_button_070);
        click(dialog(), R.id.dialog_button_phone2);
        call(1, "0922334455");

        page.findViewById(R.id.btn_search).performClick();
        ((TextView) page.findViewById(R.id.edit_search)).setText("lin");
        // Searching "lin" leaves the contact-us row and Yu Lin.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Yu Lin (Peer)", text(row(list, 1), R.id.displayname));
        page.findViewById(R.id.btn_add).performClick();
        Intent book = shadowOf(app).getNextStartedActivity();
        // The add button opens the system contacts list.
        assertEquals(Intent.ACTION_VIEW, book.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, book.getData());
    }

    @Test
    public void a070AccountIsBoundFromTheMenuRegisteredShownAndRemoved() throws Exception {
        MainActivity main = start();
        // The 070 menu item opens a dialog whose binding button opens the input dialog.
        click(menu(main, R.id.main_submenu_070account), R.id.dialog_button_binding);
        Dialog input = dialog();
        ((TextView) input.findViewById(R.id.actinputcallUsername)).setText(OUT);
        ((TextView) input.findViewById(R.id.actinputcallPwd)).setText("12345");
        click(input, R.id.dialog_button_entry);
        // Waits until the call service has restarted with OUT as its outbound name and the chat
        // server reports OUT bound to me.
        restarted(OUT);
        assertTrue(DQCallService.isServerRegistered(1));

        Dialog shown = menu(main, R.id.main_submenu_070_info);
        assertEquals(OUT, text(shown.getWindow().getDecorView(), R.id.actinputcallUsername));
        // Cancelling in the info dialog unbinds the account, after which the outbound name and the
        // server's record fall back to none.
        click(shown, R.id.dialog_button_cancle);
        restarted("");
    }

    @Test
    public void afterBootAndOnPowerTheServicesStartForAStoredAccountOnly() {
        // An empty password counts as no stored account, so boot starts nothing even after 20 s.
        new MyData(app).write("myPasswordDQP2P", "");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedIn(20000).isEmpty());
        signIn();
        new MyData(app).write("myUsername070", OUT);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // startedIn(0) only drains starts that are already queued, so MyService starts at once.
        // The call and chat services follow within 20 s.
        assertTrue(startedIn(0).containsKey(MyService.class.getName()));
        Map<String, Intent> started = startedIn(20000);
        assertEquals(ME, started.get(DQCallService.class.getName()).getStringExtra("Username"));
        assertEquals(MyDialerActivity.class.getName(), started.get(DQCallService.class.getName()).getStringExtra("DialerActivity"));
        assertEquals(ME, started.get(DQCService.class.getName()).getStringExtra("Username"));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Power connection restarts only the call service, now carrying the 070 name, and does not
        // start the chat service.
        assertEquals(OUT, startedIn(5000).get(DQCallService.class.getName()).getStringExtra("UsernameOutBound"));
        assertNull(startedIn(0).get(DQCService.class.getName()));
    }

    @Test
    public void aCallBackFromTheLogRingsConnectsSendsKeysAndEndsWhenTheOtherHangsUp() throws Exception {
        Peer peer = peer(false);
        new CallLogDB(app).open().insert(PEER, 1, 0, 0);
        ((ListView) phoneTab(start(), 1).findViewById(R.id.listview)).performItemClick(null, 0, 0);
        click(dialog(), R.id.dialog_button_p2p);
        // Builds the dialer from the intent the app recorded, since Robolectric does not launch
        // it.
        MyDialerActivity d = open(MyDialerActivity.class, started(MyDialerActivity.class));

        waitFor(() -> peer.states.contains(State.IncomingReceived));
        waitForStatus(d, R.string.call_making_call);
        assertEquals("Peer", text(d, R.id.txtphoneName));
        assertEquals(PEER, text(d, R.id.txtphoneNum));
        // The friend's photo written by friend() ends up as the header bitmap.
        waitFor(() -> ((ImageView) d.findViewById(R.id.img_head)).getDrawable() instanceof BitmapDrawable);
        peer.core.acceptCall(peer.call);
        waitForStatus(d, R.string.call_connected);
        long connected = System.currentTimeMillis();
        waitForStatus(d, R.string.call_start);

        d.findViewById(R.id.imgkeyboard).performClick();
        // Key down sends '5' as DTMF to the engine; the digit appears in the field only after key
        // up and an idle.
        touch(d.findViewById(R.id.dialNum5), MotionEvent.ACTION_DOWN);
        assertEquals('5', engine("dtmf"));
        touch(d.findViewById(R.id.dialNum5), MotionEvent.ACTION_UP);
        idle(200);
        assertEquals("5", text(d, R.id.phone));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker key turns the speaker on and raises the voice volume to the maximum; a
        // second press turns it off and restores the volume of 2 set here.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        d.findViewById(R.id.imgmaxvoice).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        d.findViewById(R.id.imgmaxvoice).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        d.findViewById(R.id.imgnovice).performClick();
        assertEquals(true, engine("micMuted"));
        d.findViewById(R.id.imgnovice).performClick();
        assertEquals(false, engine("micMuted"));

        Thread.sleep(Math.max(0, 1100 - (System.currentTimeMillis() - connected))); // a call of a second at least
        peer.core.terminateCall(peer.call);
        waitForStatus(d, R.string.call_end);
        waitFor(d::isFinishing);
        // Closes everything before the log is read. The row must be outgoing (2), answered (1) and
        // at least a second long.
        tearDown();
        CallLogItem row = lastCall();
        assertEquals(2, row.direction);
        assertEquals(1, row.status);
        assertTrue(row.duration >= 1);
    }

    @Test
    public void anIncomingCallOpensTheScreenWithTheCallerUnansweredItIsMissedAnsweredItIsHungUp() throws Exception {
        Peer peer = peer(false);
        start();
        // Unanswered, the peer hangs up, the screen finishes, and it is then destroyed; it is the
        // only screen so far.
        MyDialerActivity d = incoming(peer, false);
        peer.core.terminateCall(peer.call);
        waitFor(d::isFinishing);
        screens.remove(0).destroy();
        // The missed call is announced by a broadcast carrying PEER and the missed-call marker.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PEER.equals(i.getStringExtra("Address"))
                && "[<MISSEDCALL>]".equals(i.getStringExtra("Content"))));
        CallLogItem row = lastCall();
        assertEquals(1, row.direction);
        assertEquals(0, row.status);

        MyDialerActivity answered = incoming(peer, false);
        answered.findViewById(R.id.btnanswer).performClick();
        waitForStatus(answered, R.string.call_start);
        assertEquals(View.GONE, answered.findViewById(R.id.btnanswer).getVisibility());
        // Clears the states so the CallEnd waited for below comes from this hangup.
        peer.states.clear();
        answered.findViewById(R.id.btncall).performClick();
        assertTrue(answered.isFinishing());
        waitFor(() -> peer.states.contains(State.CallEnd));
        tearDown();
        // The answered call is logged with status 1.
        assertEquals(1, lastCall().status);
    }

    @Test
    public void aVideoCallOpensTheVideoScreenThatMutesSwitchesCameraAndHangsUp() throws Exception {
        // Two cameras are registered so that switching has a second device.
        for (int i = 0; i < 2; i++)
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        Peer peer = peer(true);
        start();
        MyDialerActivity d = incoming(peer, true);
        d.findViewById(R.id.btnanswer).performClick();
        MyVideoCallActivity v = open(MyVideoCallActivity.class, started(MyVideoCallActivity.class));

        // The last screen is the video screen. After a pause and resume, its private wake lock,
        // read by reflection, must still be held.
        screens.get(screens.size() - 1).pause().resume();
        Field lock = DQVideoCallActivity.class.getDeclaredField("mWakeLock");
        lock.setAccessible(true);
        assertTrue("screen kept on after a pause", ((PowerManager.WakeLock) lock.get(v)).isHeld());

        v.findViewById(R.id.mute).performClick();
        assertEquals(true, engine("micMuted"));
        v.findViewById(R.id.switchcamera).performClick();
        // After the switch, the engine reports device 0 and rotation 0.
        assertEquals(0, engine("videoDevice"));
        assertEquals(0, engine("rotation"));
        v.findViewById(R.id.hangup).performClick();
        // Hanging up in the video screen must end the peer's call and finish both screens.
        waitFor(() -> peer.states.contains(State.CallEnd) && v.isFinishing() && d.isFinishing());
    }

    @Test
    public void withoutTheChatConnectionACallIsNotPlacedAndTheScreenCloses() throws Exception {
        Peer peer = peer(false);
        // runServices now drops the chat service's start, and start() stops waiting for a chat
        // connection.
        chat = false;
        start();
        MyDialerActivity d = open(MyDialerActivity.class, new Intent(app, MyDialerActivity.class)
                .putExtra("CallType", 0).putExtra("CallTo", PEER).putExtra("VideoCall", false));
        waitForStatus(d, R.string.call_try_again);
        waitFor(d::isFinishing);
        // Three more seconds show that the peer never received any call state.
        idle(3000);
        assertTrue(peer.states.isEmpty());
    }

    /** The main screen, opened on the phone tab (as after a missed call), so that the ad wall stays closed. */
    private MainActivity main() {
        // The "misscall" extra opens the main screen on the phone tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("misscall", true)).setup().get();
        idle(100);
        return main;
    }

    /** The main screen with its services up: chat logged in (if it runs), calls registered. */
    private MainActivity start() {
        MainActivity main = main();
        waitFor(() -> {
            runServices();
            // runServices runs inside the condition, so services started late are still built
            // before the next check.
            return (DQCService.isConnected() || !chat) && DQCallService.isready() && DQCallService.instance().registered;
        });
        return main;
    }

    /** The view of the phone tab's page: 0 dial pad, 1 call log, 2 contacts. */
    private static View phoneTab(MainActivity main, int page) {
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Selects the phone tab on every call. Each idle lets the tab transaction, then the page
        // change, run before the page's view is read.
        tabs.setCurrentTab(1);
        idle(100);
        IPagerFragment phone = (IPagerFragment) main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        phone.getViewPager().setCurrentItem(page);
        idle(100);
        return phone.getCurrentFragment().getView();
    }

    private <T extends Activity> T open(Class<T> screen, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
        screens.add(c);
        return c.get();
    }

    /** Waits for the app to start a screen of that class. */
    private Intent started(Class<?> screen) {
        Intent[] i = new Intent[1];
        // The array carries the lambda's result out. Activity starts of other classes are drained
        // and dropped while waiting.
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && i[0].getComponent() != null
                && i[0].getComponent().getClassName().equals(screen.getName()));
        return i[0];
    }

    private static void tap(View page, int... keys) {
        for (int k : keys)
            page.findViewById(k).performClick();
    }

    private static void touch(View key, int action) {
        // A single event with down and event time 0 at (0, 0) and no meta state.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter rather than the one on screen, which is enough
        // for reading its texts.
        return list.getAdapter().getView(i, null, list);
    }

    private static void tapRow(ListView list, int i) {
        // Passes the row, position and id, as a real click on the list would.
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
    }

    private static String text(Object screen, int id) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static Dialog dialog() {
        // This is the newest dialog shown anywhere, so each caller reads the dialog its last step
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Runs what the click posted before the next step.
        idle(10);
    }

    private static boolean shown(Dialog d, int id) {
        return d.findViewById(id).isShown();
    }

    /** Chooses the item of the toolbar's account menu; the dialog it opens. */
    private static Dialog menu(MainActivity main, int item) {
        // Opens the popup through the activity's own handler, then checks the item is visible
        // before choosing it.
        main.onOptionsItemClick(main.findViewById(R.id.main_menu_user_setting));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return dialog();
    }

    /** The dialog's SIM call, handed to the phone's dialer. */
    private void simCall(Dialog d, String number) {
        assertTrue(shown(d, R.id.dialog_button_entry));
        click(d, R.id.dialog_button_entry);
        // Confirming the dialog must launch the system dialer with ACTION_CALL and a tel: URI of
        // exactly the number.
        Intent sim = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, sim.getAction());
        assertEquals("tel:" + number, sim.getDataString());
    }

    private void call(int type, String number) {
        Intent call = started(MyDialerActivity.class);
        // A default of -1 makes a missing call type fail the check.
        assertEquals(type, call.getIntExtra("CallType", -1));
        assertEquals(number, call.getStringExtra("CallTo"));
    }

    private void waitForStatus(MyDialerActivity d, int status) {
        waitFor(() -> text(d, R.id.txtstatus).equals(d.getString(status)));
    }

    /** The other user calls me: the call screen that the call service opens. */
    private MyDialerActivity incoming(Peer peer, boolean video) throws Exception {
        // The peer invites ME at the call domain. The screen the call service starts is then built
        // and must show the incoming status and the friend's name.
        peer.core.invite(peer.core.interpretUrl(ME + "@" + DQCallService._Domain_DQ), video);
        MyDialerActivity d = open(MyDialerActivity.class, started(MyDialerActivity.class));
        waitForStatus(d, video ? R.string.call_incoming_video_call : R.string.call_incoming_call);
        assertEquals("Peer", text(d, R.id.txtphoneName));
        return d;
    }

    /** Stores my P2P account, as signing in does. */
    private void signIn() {
        // The account goes to the server side and the same name and password go to the app's
        // preferences.
        Accounts.add(ME, ME.substring(4, 8), "Me");
        new MyData(app).write("myUsernameDQP2P", ME);
        new MyData(app).write("myPasswordDQP2P", ME.substring(4, 8));
    }

    /** Adds PEER to my friends as "Peer", with a photo. */
    private void friend() throws Exception {
        // The index from Accounts keys both the user database row and the photo path; the 4×4 PNG
        // is what the call screen loads as a bitmap.
        int idx = Accounts.add(PEER, PEER.substring(4, 8), "Peer").idx;
        new DQUserDB(app).open().insertUser(PEER, idx, "Peer");
        File photo = new File(ImageUtil.getUserPhoto(idx));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void contact(String name, long lastContacted, String number) {
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        c.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, lastContacted);
        // The phone row is tied to the contact through the id in the last segment of the URI that
        // the contact insert returned.
        Uri id = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c);
        ContentValues p = new ContentValues();
        p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, Long.parseLong(id.getLastPathSegment()));
        p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
    }

    /** The newest row of the call log. */
    private CallLogItem lastCall() {
        // The first row of fetchAll is taken as the newest, as the log tests rely on.
        Cursor c = new CallLogDB(app).open().fetchAll();
        c.moveToFirst();
        return new CallLogItem(c);
    }

    /** Runs the services that the app started (Robolectric only records them); the call service starts anew. */
    private void runServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            String c = i.getComponent().getClassName();
            if (c.equals(DQCallService.class.getName())) {
                // Destroys the controller that holds the running call service before building the
                // new one, so only one call service runs. The copy lets the loop remove from
                // services.
                for (ServiceController<?> s : new ArrayList<>(services))
                    if (s.get() == DQCallService.instance() && services.remove(s))
                        s.destroy();
                // startCommand is given flags 0 and start id 1; callStart keeps the newest intent
                // for restarted().
                services.add(Robolectric.buildService(DQCallService.class, i).create().startCommand(0, 1));
                callStart = i;
            } else if (chat && c.equals(DQCService.class.getName()))
                services.add(Robolectric.buildService(DQCService.class, i).create().startCommand(0, 1));
        }
    }

    /** The call service restarted with the 070 account and registered; the chat server has it bound to me. */
    private void restarted(String out) {
        // Form body naming me with the encoded number and password. The response must end with the
        // bound 070 number followed by ">", or with "<Me>" once unbound.
        String me = "a=" + Uri.encode(ME) + "&p=" + ME.substring(4, 8) + "&q=" + Uri.encode(ME);
        waitFor(() -> {
            runServices();
            return out.equals(callStart.getStringExtra("UsernameOutBound")) && DQCallService.isready() && DQCallService.instance().registered
                    && new MyNet(app).doAnyPostHttp("http://php-server.example/onduty/getuserinfo.php", me).endsWith(out.isEmpty() ? "<Me>" : out + ">");
        });
        // The preference must hold the bound number, or "" once unbound.
        assertEquals(out, new MyData(app).read("myUsername070", ""));
    }

    /** The services started within the time, by class name. */
    private Map<String, Intent> startedIn(long ms) {
        // Advances the looper by ms and then drains the queue; with 0, only starts already queued
        // are returned.
        idle(ms);
        Map<String, Intent> started = new HashMap<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
            started.put(i.getComponent().getClassName(), i);
        return started;
    }

    /** PEER, a friend, on their own engine, registered. */
    private Peer peer(boolean video) throws Exception {
        friend();
        Peer p = new Peer();
        VoipCoreFactory f = VoipCoreFactory.instance();
        String domain = DQCallService._Domain_DQ;
        // The engine gets PEER's credentials and a registering proxy config at the call domain.
        // The method returns once that registration succeeds, so the peer can take and place
        // calls.
        p.core = f.createVoipCore(p, null, 0, 0, 0, 0);
        p.core.enableVideo(video, video);
        p.core.addAuthInfo(f.createAuthInfo(PEER, PEER.substring(4, 8), domain));
        VoipProxyConfig cfg = f.createProxyConfig("sip:" + PEER + "@" + domain, "sip:" + domain, null, true);
        p.core.addProxyConfig(cfg);
        p.core.setDefaultProxyConfig(cfg);
        peers.add(p);
        waitFor(cfg::isRegistered);
        return p;
    }

    /** A field of the engine stand-in, whose media and devices are state only. */
    private static Object engine(String field) throws Exception {
        // Reads a private field by reflection from the engine of the running call service.
        Field f = DQCallService.getLc().getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(DQCallService.getLc());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Polls, running the other user's engine and the main looper, for at most 10 s. */
    private void waitFor(BooleanSupplier ok) {
        // Deadline of 10 s of wall time. Each round iterates the peers, advances the looper by 50
        // ms, and sleeps 20 ms so other threads get to run.
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean();) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Peer p : peers)
                p.core.iterate();
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }
}
