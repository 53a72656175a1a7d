/*
 * Exercises GlobalApplication's startup against IptvServer, which starts once for the class. Each
 * test gets the app, a started Activity and a TextView. It sets a registration code in the
 * settings, configures that code on the server, and calls wistEntrance or the checkme steps. The
 * EventListener from listener() writes its outcome into one field, which enter and the asserts
 * read after await. Channel order is compared through the chID lists built by the two ids helpers.
 */
package com.jp.iptv;

import static com.jp.iptv.Await.await;
import static com.jp.iptv.Await.awaitAppThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.jp.iptv.bean.Channel;
import com.jp.iptv.db.DB;
import com.jp.iptv.listener.EventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class GlobalApplicationTest {
    private GlobalApplication ga;
    private Activity activity;
    private TextView text;
    /**
     * Volatile so the test thread's polling sees an outcome written from another thread.
     */
    private volatile String outcome;

    @BeforeClass
    public static void startServer() throws Exception {
        IptvServer.start();
    }

    @Before
    public void setUp() {
        ga = (GlobalApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        text = new TextView(activity);
    }

    @Test
    public void loadsChannelsAndGroupsThenReadsThemBackFromDbOnALaterStart() throws Exception {
        enter("success");
        // A first entrance loads 4 channels and writes the same 4 rows to the database. Group 0
        // holds all of them in list order, and groups 1 and 2 split them.
        assertEquals(1, ga.state);
        assertEquals(4, GlobalApplication.getChannelList().size());
        assertEquals(ids(2, 1, 3, 4), ids(GlobalApplication.getMyGroupChannelList(0)));
        assertEquals(ids(1, 2), ids(GlobalApplication.getMyGroupChannelList(1)));
        assertEquals(ids(3, 4), ids(GlobalApplication.getMyGroupChannelList(2)));
        assertEquals(3, ga.getChannelGroupList().length);
        DB db = new DB(ga);
        assertEquals(4, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DB.Channel_TABLE));
        db.close();

        // the user reorders the list; the next start gets the same updatetime and keeps that order from the DB
        Collections.reverse(GlobalApplication.getMyGroupChannelList(0));
        // Saves the reversed order; the second entrance then finds the same updatetime and must
        // read 4, 3, 1, 2 back from the database.
        ga.updateList();
        enter("success");
        assertEquals(ids(4, 3, 1, 2), ids(GlobalApplication.getMyGroupChannelList(0)));
        // a list of a newer version keeps it too
        GlobalApplication.updateTime = -2;
        // Feeds the stored ch_list straight to setBaseData.
        ga.setBaseData(ga.getSettings().getString("ch_list", ""), null);
        assertEquals(ids(4, 3, 1, 2), ids(GlobalApplication.getMyGroupChannelList(0)));
    }

    @Test
    public void expiredReplyZeroesTheTimeAndShowsTheMessage() throws Exception {
        ga.getSettings().edit().putString("appCode", "EXPIRED7").commit();
        // The first grant lets one entrance succeed; the negative grant then makes the next
        // entrance get the expired reply.
        IptvServer.grant("EXPIRED7", 30);
        enter("success");
        IptvServer.grant("EXPIRED7", -31);
        ga.wistEntrance(listener(), activity, text);
        AlertDialog d = awaitDialog();
        assertEquals(0, ga.getRemain());
        // The stored updatetime must become 0; the default -9 would show a missing key.
        assertEquals(0, ga.getSettings().getLong("updatetime", -9));
        assertEquals("Your subscription has expired.", shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void deviceLockReplyLocksTheDevice() throws Exception {
        ga.getSettings().edit().putString("appCode", "LOCKED01").commit();
        // The code is registered to another device's address, so the server answers with the lock
        // reply.
        IptvServer.addCode("LOCKED01", "0a:0b:0c:0d:0e:0f");
        ga.wistEntrance(listener(), activity, text);
        AlertDialog d = awaitDialog();
        String msg = "This registration code is in use on another device.";
        assertEquals(msg, shadowOf(d).getTitle());
        // The lock message is kept in the settings for later entrances.
        assertEquals(msg, ga.getSettings().getString("lockMassage", ""));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The snapshot is taken before the second entrance, so awaitAppThreads waits only for
        // threads that entrance starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ga.wistEntrance(listener(), activity, text);
        // The locked device fails at once, before wistEntrance returns, and shows the stored
        // message after the lock prefix.
        assertEquals("fail", outcome);
        assertEquals("This device is locked. " + msg, text.getText().toString());
        // the entrance still loads the list in the background: let it end before the next test's start resets the statics
        awaitAppThreads(before);
    }

    @Test
    public void checkmeAnswersUnpaidThenAppliesTheGrantedTime() throws Exception {
        ga.getSettings().edit().putString("appCode", "PAYME001").commit();
        IptvServer.addCode("PAYME001", null);
        // A nonzero starting value proves that the unpaid reply is what sets remain to 0.
        GlobalApplication.remain = 99;
        checkme();
        await(() -> !ga.getSettings().getString("massage", "").isEmpty());
        assertEquals(0, ga.getRemain());
        // the next start shows the unpaid message once
        ga.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No viewing time left. Please buy more time.", ShadowToast.getTextOfLatestToast());

        // After the server grants 90, a new checkme cycle must apply it to remain.
        IptvServer.grant("PAYME001", 90);
        checkme();
        await(() -> ga.getRemain() == 90);
    }

    @Test
    public void locationUpdateSetsTheCountry() throws Exception {
        GlobalApplication.mylocationUpdate("35.6,139.7");
        // The country is set asynchronously from the coordinates.
        await(() -> "JP".equals(GlobalApplication.country));
    }

    private void checkme() {
        // Replaces any earlier checkme with a new one bound to this activity before starting it
        // and its thread.
        ga.setAvtivity(activity);
        ga.removeCheckme();
        ga.newCheckme(activity);
        ga.startCheckme();
        ga.startThread();
    }

    private void enter(String expected) throws Exception {
        // Cleared first, so await cannot pass on the previous entrance's outcome.
        outcome = null;
        ga.wistEntrance(listener(), activity, text);
        await(() -> outcome != null);
        assertEquals(expected, outcome);
    }

    private AlertDialog awaitDialog() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }



    private static List<Integer> ids(int... ids) {
        List<Integer> l = new ArrayList<>();
        for (int id : ids)
            l.add(id);
        return l;
    }

    private static List<Integer> ids(List<Channel> channels) {
        List<Integer> l = new ArrayList<>();
        for (Channel c : channels)
            l.add(c.chID);
        return l;
    }

    private EventListener listener() {
        // Only success, fail, offLine and backError set outcome; the login and back success
        // callbacks are ignored.
        return new EventListener() {
            public void success() { outcome = "success"; }
            public void fail() { outcome = "fail"; }
            public void offLine() { outcome = "offLine"; }
            public void loginSuccess(String loginName, String pwd) { }
            public void backSuccess(String comeFrom) { }
            public void backError(String comeFrom) { outcome = "backError"; }
        };
    }
}
