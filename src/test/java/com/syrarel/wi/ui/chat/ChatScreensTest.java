package com.syrarel.wi.ui.chat;

import static com.dorranix.chat.ChatPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.chat.ChatPeer;
import com.dorranix.chat.DQCService;
import com.dorranix.chat.ImageUtil;
import com.dorranix.chat.SmsDB;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.network.MyNet;
import com.syrarel.wi.R;
import com.syrarel.wi.support.services.MyService;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.chat.chatroom.MyChatroomActivity;
import com.syrarel.wi.ui.chat.friend.FriendFragment;
import com.syrarel.wi.ui.chat.group.GroupDetail;
import com.syrarel.wi.ui.chat.group.PickupActivity;
import com.syrarel.wi.ui.chat.message.MessageFragment;
import com.syrarel.wi.ui.main.MainActivity;
import com.syrarel.wi.ui.phone.calllog.MyData;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Accounts;
import standin.ChatServer;

/** The chat tab's jobs, signed in as me, with another user of the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Texts sent by YOU with GROUP in front show up, by the assertions below, under the group row
     * "Pals" whose address is g4242; ME and YOU are the two users' numbers.
     */
    private static final String ME = "+886911000001", YOU = "+886922000002", GROUP = "`[4242]\n";

    private final GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
    /**
     * Every activity and service a test builds is recorded here so tearDown can end it.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The threads alive before the test. tearDown counts any other thread that runs app code as
     * left over.
     */
    private Set<Thread> before;
    private Accounts.Account me;
    private ChatPeer you;
    private DQUserDB users;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        before = Thread.getAllStackTraces().keySet();
        ChatServer.start();
        Accounts.clear();
        me = Accounts.add(ME, ME.substring(4, 8), "Me");
        you = new ChatPeer(YOU);
        MyData pref = new MyData(app);
        pref.write("myUsernameDQP2P", ME);
        pref.write("myPasswordDQP2P", me.password);
        // Opened before any screen so tests can insert friends first; it is closed in tearDown
        // after the activities and services that use it.
        users = new DQUserDB(app).open();
        app.MainGroupJsonStr = "{\"groups\":[]}"; // the ad tab's groups, as cached: the ad service is not asked
    }

    @After
    public void tearDown() throws Exception {
        // Only activities not yet destroyed are ended, since a test may close one itself, as the
        // notification test does with the room.
        for (ActivityController<?> a : activities)
            if (!a.get().isDestroyed())
                a.pause().stop().destroy();
        for (ServiceController<?> s : services)
            s.destroy();
        users.close();
        ChatPeer.closeAll();
        // the app's threads end before the next test; those still waiting on the closed connection are woken
        for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
            List<Thread> left = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).matches(".*com\\.(dorranix|syrarel).*"))
                    left.add(t.getKey());
            if (left.isEmpty())
                break;
            assertTrue("threads left: " + left, System.currentTimeMillis() < end);
            for (Thread t : left)
                if (t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING)
                    t.interrupt();
        }
    }

    /** Opens the main screen on the chat tab and starts the chat and notification services it asks for. */
    private void openChatTab(boolean notifierFirst) throws Exception {
        main = open(MainActivity.class, null);
        Map<String, Intent> started = new HashMap<>();
        // Each poll drains every started-service Intent into the map by class name, until the
        // notifier MyService shows up; the DQCService Intent is gathered in the same passes.
        await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
                started.put(i.getComponent().getClassName(), i);
            return started.containsKey(MyService.class.getName());
        });
        Intent notifier = started.get(MyService.class.getName());
        if (notifierFirst) // as after a boot (BootReceiver), while the chat service is not running yet
            services.add(Robolectric.buildService(MyService.class, notifier).create());
        // create() alone does not deliver the Intent, so startCommand(0, 1) runs onStartCommand
        // with it, as Android would.
        services.add(Robolectric.buildService(DQCService.class, started.get(DQCService.class.getName())).create()
                .startCommand(0, 1));
        if (!notifierFirst)
            services.add(Robolectric.buildService(MyService.class, notifier).create());
        // Tests send to me.idx and expect replies, so they go on only once the service is
        // connected and the app has stored a non-empty myID.
        await(() -> DQCService.isConnected() && new MyData(app).read("myID", "").length() > 0);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume; the controller is kept so
        // tearDown can destroy it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        idle();
        return c.get();
    }

    private static void idle() {
        // Runs main-looper work due within the next 100 ms of looper time, which includes delayed
        // posts such as adapter refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Works for an activity, through its decor view, or for a support Fragment, through its view,
     * and returns the first of the four list ids found, or null.
     */
    private static AbsListView list(Object fragment) {
        View root = fragment instanceof Activity ? ((Activity) fragment).getWindow().getDecorView()
                : ((Fragment) fragment).getView();
        for (int id : new int[] { R.id.recents, R.id.list, R.id.chat_list, R.id.gvmodem })
            if (root.findViewById(id) != null)
                return (AbsListView) root.findViewById(id);
        return null;
    }

    /** The texts shown in each row, "|" after each text and ";" after each row. */
    private static String rows(Object screen) {
        idle();
        AbsListView list = list(screen);
        String s = "";
        // Only rows laid out as children are read, so entries scrolled out of view never appear in
        // the string.
        for (int i = 0; i < list.getChildCount(); i++)
            s += texts(list.getChildAt(i)) + ";";
        return s;
    }

    private static String texts(View v) {
        // Hidden views and empty TextViews add nothing, so a row whose unread badge is gone reads
        // "You|+886922000002|" rather than ending in a count.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "";
        String s = "";
        // The ViewGroup test sits in the loop condition, so a view that is neither a TextView nor
        // a group yields "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private static void click(Object screen, int row, boolean longPress) {
        AbsListView list = list(screen);
        // row is a child index and is also passed as position and id. A long press calls the item
        // long-click listener directly, while a tap goes through performItemClick; both then idle
        // so dialogs and started screens appear.
        if (longPress)
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        else
            list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    private Intent nextStarted(Class<?> cls) {
        // Each call consumes one entry from the app's queue of started activities and checks it is
        // of class cls.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static Intent room(int idx, String address, String name) {
        // These are the extras a room is opened with: Idx is the user or group index, Address is
        // the number or group address, and Displayname is the title.
        return new Intent(RuntimeEnvironment.getApplication(), MyChatroomActivity.class).putExtra("Idx", idx)
                .putExtra("Address", address).putExtra("Displayname", name);
    }

    private Notification notification() {
        // The app's notification is looked up by the id R.string.app_name; the result is null when
        // none is posted, which notification tests rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
    }

    private void yesToTheLatestDialog() {
        // Taps the positive button of the most recent AlertDialog, then idles so its effect
        // reaches the screens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void friendListShowsTheFriendsFoundInTheContactsAndTheGroupsWithUnreadCountsAndPhotos() throws Exception {
        String photo = app.getCacheDir() + "/me.png";
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8×8 PNG, so the width check below can tell the downloaded photo from the default
            // icon.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new MyNet(app).doPostAttach("uploadphoto_aire.php", you.user.idx, 0, photo, "php-server.example");
        // %2B is the URL-encoded plus sign, so a is YOU; the number sent as o appears in brackets
        // after YOU in the actions dialog.
        new MyNet(app).doAnyPostHttp("http://php-server.example/onduty/addobc.php", "a=%2B886922000002&o=07010900002");
        openChatTab(true);
        FriendFragment friends = FriendFragment.instance();
        // Empty because no contacts provider exists yet, so the app has found no friends.
        assertEquals("", rows(friends));

        // Registering ChatPeer.Contacts under the contacts authority and then signalling a change
        // makes the app read the contacts again and find YOU.
        Robolectric.buildContentProvider(ChatPeer.Contacts.class).create(ContactsContract.AUTHORITY);
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        await(() -> users.isFriend(YOU) && new File(ImageUtil.getUserPhoto(you.user.idx)).exists());
        you.text(me.idx, "hi");
        you.text(me.idx, GROUP + "[<GROUP>]<U>Pals<U>" + you.user.idx + "," + me.idx);
        // The 1 is YOU's unread "hi"; the invite adds the Pals row, which shows no count.
        await(() -> rows(friends).equals("You|" + YOU + "|1|;Pals|Group|;"));
        ImageView photoView = (ImageView) list(friends).getChildAt(0).findViewById(R.id.contactsimg);
        // the photo downloaded from the server (8 px wide), in place of the icon
        await(() -> ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth() == 8);

        // Row 1 is the group, whose room opens straight away; row 0 opens the actions dialog
        // instead.
        click(friends, 1, false);
        assertEquals("g4242", nextStarted(MyChatroomActivity.class).getStringExtra("Address"));
        click(friends, 0, false);
        Dialog actions = ShadowDialog.getLatestDialog();
        assertEquals(YOU + "(07010900002)", ((TextView) actions.findViewById(R.id.callnumber)).getText().toString());
        assertEquals(View.GONE, actions.findViewById(R.id.dialog_button_070).getVisibility()); // no 070 account
        actions.findViewById(R.id.dialog_button_chat).performClick();
        Intent chat = nextStarted(MyChatroomActivity.class);
        assertEquals(you.user.idx, chat.getIntExtra("Idx", 0));
        assertEquals("You", chat.getStringExtra("Displayname"));
        // Pressing chat both starts the room and closes the dialog.
        assertFalse(actions.isShowing());
    }

    @Test
    public void aLongPressLeavesAGroupOrDeletesAFriend() throws Exception {
        // Seeding the friend and group rows directly makes the list show them without any
        // contacts.
        users.insertUser(YOU, you.user.idx, "You");
        users.insertUser("g4242", 100004242, "Pals");
        openChatTab(false);
        FriendFragment friends = FriendFragment.instance();
        assertEquals("You|" + YOU + "|;Pals|Group|;", rows(friends));

        // Long-pressing the group row and confirming removes the row and sends a quit notice that
        // YOU receives.
        click(friends, 1, true);
        yesToTheLatestDialog();
        assertEquals("You|" + YOU + "|;", rows(friends));
        await(() -> you.received("[<QUITGROUP>]4242"));

        click(friends, 0, true);
        yesToTheLatestDialog();
        assertEquals("", rows(friends));
        assertFalse(users.isFriend(YOU));
    }

    @Test
    public void conversationsShowTheLastMessageAndUnreadCountAndOpenTheRoom() throws Exception {
        users.insertUser(YOU, you.user.idx, "You");
        users.insertUser("g4242", 100004242, "Pals");
        openChatTab(false);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        MessageFragment messages = MessageFragment.instance();
        you.text(me.idx, "hi");
        await(() -> rows(messages).equals("You|hi|1|;"));
        you.text(me.idx, "(iMG)");
        // "(iMG)" is shown as [Image], and the unread count 2 appears both in the name and in the
        // badge.
        await(() -> rows(messages).equals("You (2)|[Image]|2|;"));
        you.text(me.idx, GROUP + "hello all");
        // The newest conversation, the group message, comes first.
        await(() -> rows(messages).equals("Pals|hello all|1|;You (2)|[Image]|2|;"));

        click(messages, 1, false);
        Intent chat = nextStarted(MyChatroomActivity.class);
        assertEquals(YOU, chat.getStringExtra("Address"));
        open(MyChatroomActivity.class, chat);
        // Pausing and resuming the main screen (index 0) re-reads the list. Opening YOU's room
        // cleared its unread badge, while Pals keeps its 1.
        activities.get(0).pause().resume();
        assertEquals("Pals|hello all|1|;You (2)|[Image]|;", rows(messages));
    }

    @Test
    public void chatRoomShowsTheConversationMarksItReadSendsATextAndRefreshes() throws Exception {
        users.insertUser(YOU, you.user.idx, "You");
        openChatTab(false);
        you.text(me.idx, "hi");
        SmsDB sms = new SmsDB(app).open();
        // Waiting until "hi" is stored as unread shows that opening the room is what clears it.
        await(() -> sms.getUnreadCountByAddress(YOU) == 1);

        MyChatroomActivity room = open(MyChatroomActivity.class, room(you.user.idx, YOU, "You"));
        // Room rows read "sender: text". The group-detail button stays hidden in a one-to-one
        // room.
        assertEquals("You: hi|;", rows(room));
        assertEquals(0, sms.getUnreadCountByAddress(YOU));
        assertEquals(View.GONE, room.findViewById(R.id.chat_group_detail).getVisibility());
        room.findViewById(R.id.chat_send).performClick(); // nothing typed: nothing sent
        // An empty input sends nothing, so the thread still holds one message.
        assertEquals(1, sms.getThreadCountByAddress(YOU));

        ((EditText) room.findViewById(R.id.chat_input)).setText("hello you");
        room.findViewById(R.id.chat_send).performClick();
        // The sent text shows at once and the input is cleared, before the peer has it.
        assertEquals("You: hi|;Me: hello you|;", rows(room));
        assertEquals("", ((EditText) room.findViewById(R.id.chat_input)).getText().toString());
        await(() -> you.received("<Z>hello you/`"));
        await(() -> sms.fetchMessageByStatus(-2).getCount() == 1); // acknowledged

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification left by "hi", so the assertNull below judges only "fine".
        nm.cancelAll();
        you.text(me.idx, "fine");
        await(() -> rows(room).equals("You: hi|;Me: hello you|;You: fine|;"));
        // With the room in front, an incoming message is shown and marked read without any
        // notification.
        assertNull(notification());
        assertEquals(0, sms.getUnreadCountByAddress(YOU));
        sms.close();
    }

    @Test
    public void aGroupCreatedFromTheChatTabMenuReachesItsMembers() throws Exception {
        users.insertUser(YOU, you.user.idx, "You");
        // A second friend, so the picker lists two rows and checking one can be told from the
        // other.
        users.insertUser("+886933000003", 99, "Third");
        openChatTab(false);
        main.onOptionsItemClick(main.findViewById(R.id.main_menu_add_group));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        PickupActivity pickup = open(PickupActivity.class, pick);
        assertEquals("You|" + YOU + "|;Third|+886933000003|;", rows(pickup));
        click(pickup, 0, false);
        View row = list(pickup).getChildAt(0);
        assertTrue(((CheckBox) row.findViewById(R.id.pick)).isChecked());
        // a recycled row shows its own user's state
        View recycled = list(pickup).getAdapter().getView(1, row, list(pickup));
        assertFalse(((CheckBox) recycled.findViewById(R.id.pick)).isChecked());

        pickup.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(name).getView()).getChildAt(0)).setText("Team");
        yesToTheLatestDialog();
        assertTrue(pickup.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(pickup).getResultCode(), shadowOf(pickup).getResultIntent());

        // The invite names ME first, then YOU, and reaches YOU through the chat server.
        await(() -> you.received("[<GROUP>]<U>Team<U>" + me.idx + "," + you.user.idx));
        // Two seconds of looper time let the friend list refresh. The new group's row is the last
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(rows(FriendFragment.instance()).endsWith("Team|Group|;"));
    }

    @Test
    public void groupDetailShowsTheMembersAndLeavesTheGroup() throws Exception {
        users.insertUser(YOU, you.user.idx, "You");
        openChatTab(false);
        you.text(me.idx, GROUP + "[<GROUP>]<U>Pals<U>" + you.user.idx + "," + me.idx);
        // The invite is handled once the database knows ME's nickname, so the group exists before
        // its room opens.
        await(() -> "Me".equals(users.getNicknameByIdx(me.idx)));

        MyChatroomActivity room = open(MyChatroomActivity.class, room(100004242, "g4242", "Pals"));
        room.findViewById(R.id.chat_group_detail).performClick();
        Intent detail = shadowOf(room).getNextStartedActivityForResult().intent;
        // The detail screen gets the group id without the g of the room address.
        assertEquals("4242", detail.getStringExtra("groupId"));
        GroupDetail group = open(GroupDetail.class, detail);
        // Members are listed in the invite's order, YOU then ME.
        assertEquals("You|;Me|;", rows(group));

        group.findViewById(R.id.btndel).performClick();
        assertEquals(GroupDetail.DELETE_RETURN, shadowOf(group).getResultCode());
        // Handing DELETE_RETURN to the room makes it finish, send the quit notice and drop the
        // group row.
        shadowOf(room).receiveResult(detail, GroupDetail.DELETE_RETURN, null);
        assertTrue(room.isFinishing());
        await(() -> you.received("[<QUITGROUP>]4242"));
        assertFalse(users.isFriend("g4242"));
    }

    @Test
    public void notificationsOpenTheRoomOrThePhoneTab() throws Exception {
        users.insertUser(YOU, you.user.idx, "You");
        openChatTab(false);
        you.text(me.idx, "hi");
        await(() -> notification() != null);
        assertEquals("You: hi", shadowOf(notification()).getContentText());
        // The notification's content Intent opens YOU's room, with Idx set to YOU's index.
        Intent chat = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(you.user.idx, chat.getIntExtra("Idx", 0));
        assertEquals("You: hi|;", rows(open(MyChatroomActivity.class, chat)));
        // Index 1 is this room, since index 0 is the main screen; closing it keeps the room from
        // being in front when the next notifications arrive.
        activities.get(1).pause().stop().destroy(); // the room is closed

        app.sendBroadcast(new Intent("com.dorranix.sdk.chat.InternalCommand").putExtra("Command", 78)
                .putExtra("address", YOU)); // as the call screen does for a missed call
        // The missed-call notice takes the place of the chat one under the same id, and its Intent
        // opens the main screen on tab 1.
        await(() -> shadowOf(notification()).getContentText().toString().contains("missed call from You"));
        MainActivity phone = open(MainActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
        assertEquals(1, phone.getCurrentTab());

        you.text(me.idx, GROUP + "[<GROUP>]<U>Pals<U>" + you.user.idx + "," + me.idx);
        await(() -> "Pals: invited you to a group".equals(shadowOf(notification()).getContentText()));
        // The group invite's notification opens the group's room.
        assertEquals("g4242", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("Address"));
    }
}
