/*
 * Drives DQCService end to end against ChatServer. Each test adds my account, starts the service
 * with the extras the app gives it, and waits for the connection.update broadcast with Status 1.
 * ChatPeer plays the other user as a second client of the same server, sending raw frames and
 * reading what it receives. A receiver registered in setUp collects every chat broadcast into one
 * list. The tests poll that list, the SmsDB rows and DQUserDB or GroupDB with await until the
 * expected state appears. tearDown destroys the service and closes the peers and the user
 * database, so no connection carries over to the next test.
 */
package com.dorranix.chat;

import static com.dorranix.chat.ChatPeer.await;
import static com.dorranix.chat.ChatPeer.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;

import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.network.MyNet;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Accounts;
import standin.ChatServer;

/** The chat jobs, through DQCService started as MainActivity starts it, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DQCServiceTest {
    private static final String ME = "+886911000001", YOU = "+886922000002";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so broadcast() iterates a snapshot and a receiver adding an intent meanwhile
     * cannot make the loop throw.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private ServiceController<DQCService> service;
    private Accounts.Account me;
    private DQUserDB users;

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
        Accounts.clear();
        // Passwords follow the number: characters 4 to 7 of +886911000001 give 9110, the same rule
        // that makes 9220 right for YOU.
        me = Accounts.add(ME, ME.substring(4, 8), "Me");
        users = new DQUserDB(app).open();
        IntentFilter filter = new IntentFilter();
        // Only the three chat actions under the com.dorranix.sdk.chat. prefix are recorded.
        for (String action : new String[] { "connection.update", "message.update", "group.invitation" })
            filter.addAction("com.dorranix.sdk.chat." + action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws IOException {
        // Null when startChat never got as far as building the service.
        if (service != null)
            service.destroy();
        users.close();
        ChatPeer.closeAll();
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        startChat();
        assertTrue(DQCService.isConnected());

        Accounts.add(YOU, "9220", "You");
        // Built directly with 0000 while YOU's password is 9220, so Login must fail and leave the
        // socket not logged in.
        MySocket wrong = new MySocket(YOU, "0000", app, users, new SmsDB(app).open());
        assertFalse(wrong.Login());
        assertFalse(wrong.isLogged());
    }

    @Test
    public void textsGoBothWaysAndTheSentRowIsMarked() throws Exception {
        ChatPeer you = new ChatPeer(YOU);
        users.insertStranger(YOU, you.user.idx, "");
        SmsDB sms = new SmsDB(app).open();
        // A pending outgoing row stored before the service starts; after login the service must
        // send it to YOU as a 210 frame from my idx and mark the row with status -2.
        sms.insertMessage(you.user.idx, YOU, 1000, 1, 2, 2, "", "hello you", 0, null, null, 0, 0, 0, 0, "", "", 0);
        startChat();

        assertTrue(await(() -> you.received("hello you")).startsWith("210/" + hex(me.idx) + "/"));
        await(() -> rows(-2, "hello you") == 1);

        // A 200 frame carries sender idx, receiver idx, text and a trailing number. The service
        // must broadcast the text with YOU's address, store it with status -1, and answer with a
        // 230 frame repeating the number 5.
        you.send("200/" + hex(you.user.idx) + "/" + hex(me.idx) + "/hi me/`5");
        Intent update = await(() -> broadcast("message.update", "Content", "hi me"));
        assertEquals(YOU, update.getStringExtra("Address"));
        assertEquals(1, rows(-1, "hi me"));
        assertNotNull(await(() -> you.received("230/" + hex(you.user.idx) + "/" + hex(me.idx) + "/5/")));
        // Receiving from a stranger must not make them a friend.
        assertFalse(users.isFriend(you.user.idx));
    }

    @Test
    public void twoTextsInARowAreBothBroadcast() throws Exception {
        ChatPeer you = new ChatPeer(YOU);
        startChat();

        // Two frames sent back to back must give two stored rows and two broadcasts, not just the
        // last.
        you.send("200/" + hex(you.user.idx) + "/" + hex(me.idx) + "/first/`8");
        you.send("200/" + hex(you.user.idx) + "/" + hex(me.idx) + "/second/`9");
        await(() -> rows(-1, "second") + rows(-1, "first") == 2);
        assertNotNull(await(() -> broadcast("message.update", "Content", "first")));
        assertNotNull(await(() -> broadcast("message.update", "Content", "second")));
    }

    @Test
    public void aTextForAnOfflineUserArrivesWhenTheyLogIn() throws Exception {
        ChatPeer you = new ChatPeer(YOU);
        you.send("200/" + hex(you.user.idx) + "/" + hex(me.idx) + "/while you were out: 100%/`7");
        await(() -> you.received("240/" + hex(you.user.idx) + "/" + hex(me.idx) + "/7/"));
        startChat();

        // Advances the main looper's clock by 5 s so work the service posted with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent update = await(() -> broadcast("message.update", "Content", "while you were out: 100%"));
        assertEquals(YOU, update.getStringExtra("Address"));
        assertEquals(1, rows(-1, "while you were out: 100%"));
    }

    @Test
    public void friendsFoundFromPhoneNumbersAreStoredWithTheirExtraNumbers() throws Exception {
        Accounts.Account you = Accounts.add(YOU, "9220", "Yu Lin");
        // Binds the extra number 07010900002 to YOU on the HTTP server before the search.
        new MyNet(app).doAnyPostHttp("http://php-server.example/onduty/addobc.php", "a=%2B886922000002&o=07010900002");
        // Registers ChatPeer.Contacts as the contacts provider, so searchFriends reads its phone
        // numbers from there.
        Robolectric.buildContentProvider(ChatPeer.Contacts.class).create(ContactsContract.AUTHORITY);
        startChat();

        DQCService.searchFriends();
        // The search must store YOU's idx, account nickname and extra number; +886933000003 has no
        // account, so no idx is stored for it.
        await(() -> "07010900002".equals(users.getExtraNumberByAddress(YOU)));
        assertEquals(you.idx, users.getIdxByAddress(YOU));
        assertEquals("Yu Lin", users.getNicknameByAddress(YOU));
        assertEquals(YOU, users.getAddressByExtraNumber("07010900002"));
        assertEquals(0, users.getIdxByAddress("+886933000003"));
    }

    @Test
    public void groupsAreCreatedJoinedAndQuit() throws Exception {
        ChatPeer you = new ChatPeer(YOU);
        users.insertUser(YOU, you.user.idx, "You");
        startChat();

        DQCService.getInstance().createGroup("Team", new ArrayList<>(Arrays.asList(you.user.idx)));
        // The invitation lists members as decimal idx values, creator first, separated by a comma.
        await(() -> you.received("]\n[<GROUP>]<U>Team<U>" + me.idx + "," + you.user.idx + "/`0"));

        you.send("200/" + hex(you.user.idx) + "/" + hex(me.idx) + "/`[4242]\n[<GROUP>]<U>Pals<U>" + you.user.idx
                + "," + me.idx + "/`0");
        // An incoming invitation for group 4242 named Pals must broadcast group.invitation, store
        // the members in the order sent, and store the name in groupdb.db.
        assertEquals("Pals", await(() -> broadcast("group.invitation", "GroupId", 4242)).getStringExtra("Displayname"));
        GroupDB groups = new GroupDB(app).open();
        assertEquals(Arrays.asList(you.user.idx, me.idx), groups.getGroupMembersByGroupIdx(4242));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("groupdb.db").getPath(), null, 0);
        assertEquals("Pals", DatabaseUtils.stringForQuery(db, "SELECT name FROM groups WHERE group_id=4242", null));

        DQCService.getInstance().quitGroup(4242);
        // Quitting must send QUITGROUP, empty the member list and remove the g4242 entry, so its
        // idx reads 0.
        await(() -> you.received("/<Z>[<QUITGROUP>]4242/`0"));
        assertTrue(groups.getGroupMembersByGroupIdx(4242).isEmpty());
        assertEquals(0, users.getIdxByAddress("g4242"));
    }

    @Test
    public void outboundNumberIsBoundAndRemoved() throws Exception {
        ChatPeer you = new ChatPeer(YOU);
        users.insertUser(YOU, you.user.idx, "You");
        startChat();

        DQCService.bindOutboundNumber("07010900001");
        await(() -> you.received("[<BIND070>]"));
        // lookUp shows my entry as the server holds it: the bound number follows the nickname in
        // angle brackets and is gone after removal.
        assertTrue(you.lookUp(ME).endsWith("<Me><07010900001>"));

        DQCService.removeOutboundNumber();
        await(() -> you.received("[<REMOVE070>]"));
        assertTrue(you.lookUp(ME).endsWith("<Me>"));
    }

    /** Starts the service with MainActivity's extras and waits until it is logged in as me. */
    private void startChat() throws Exception {
        Intent intent = new Intent(app, DQCService.class).putExtra("ChatDomain", "chat-server.example")
                .putExtra("HttpDomain", "php-server.example").putExtra("Username", ME)
                .putExtra("Password", me.password).putExtra("ShowLog", true)
                .putExtra("MissedCallRemider", "%1$s called you at %2$s");
        service = Robolectric.buildService(DQCService.class, intent).create().startCommand(0, 1);
        // The service is ready once a connection.update with Status 1 arrives, and its Idx extra
        // must be my account's idx.
        assertEquals(me.idx, await(() -> broadcast("connection.update", "Status", 1)).getIntExtra("Idx", 0));
    }

    /**
     * Returns the first recorded intent whose action ends with the given name and whose extra
     * equals value, or null if none does.
     */
    private Intent broadcast(String action, String key, Object value) {
        for (Intent i : broadcasts)
            if (i.getAction().endsWith(action) && value.equals(i.getExtras().get(key)))
                return i;
        return null;
    }

    /** My messages of that status and text. */
    private int rows(int status, String body) {
        // A fresh SmsDB on each call, so every poll reads the rows as stored now; the tests use -1
        // for received and -2 for sent.
        SmsDB sms = new SmsDB(app).open();
        Cursor c = sms.fetchMessageByStatus(status);
        int n = 0;
        while (c.moveToNext())
            n += body.equals(c.getString(c.getColumnIndexOrThrow("body"))) ? 1 : 0;
        c.close();
        sms.close();
        return n;
    }
}
