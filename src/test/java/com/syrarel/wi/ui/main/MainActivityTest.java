/*
 * Drives the main screen under Robolectric and checks its tab bar, the menu buttons each tab
 * shows, the paged screens under the phone and chat tabs, and which services start depending on
 * the stored account. The looper is paused, so every step is followed by idle(), which runs the
 * fragment transactions that tab and page changes post before anything is asserted. current()
 * finds the shown fragment through the tab host's current tag. startedServices() drains the
 * services the application recorded as started. The Live TV test builds its activity only after
 * the server it needs is up.
 */
package com.syrarel.wi.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorranix.chat.DQCService;
import com.dorranix.sdk.voip.DQCallService;
import com.jp.iptv.ui.main.MainIPTV;
import com.syrarel.wi.R;
import com.syrarel.wi.support.services.MyService;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.adwall.AdWallFragment;
import com.syrarel.wi.ui.chat.friend.FriendFragment;
import com.syrarel.wi.ui.chat.message.MessageFragment;
import com.syrarel.wi.ui.interfaces.IPagerFragment;
import com.syrarel.wi.ui.phone.calllog.CallLogFragment;
import com.syrarel.wi.ui.phone.calllog.MyData;
import com.syrarel.wi.ui.phone.contact.AddressBookFragment;
import com.syrarel.wi.ui.phone.keyboard.CallFragment;
import com.syrarel.wi.ui.tab.PagerTabFragment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import standin.IptvServer;

/** The main screen: its four tabs, the pages of the phone and chat tabs, the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The cast means the tests need GlobalContext as the configured application; shadowOf(app)
     * reads the queue of service starts it records.
     */
    private final GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();

    private MainActivity open() {
        // setup() runs create through resume and visible; the idle afterwards runs what those
        // callbacks posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Posted tasks run only when the paused main looper's clock is advanced; 100 ms also
        // covers tasks delayed up to that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Fragment current(MainActivity main) {
        FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // FragmentTabHost adds each tab's fragment under its tab tag, so this finds the shown
        // fragment; it is null until the switch's transaction has run.
        return main.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
    }

    private static void tab(MainActivity main, int i) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(i);
        // Lets the tab switch's transaction commit before current() is read.
        idle();
    }

    /** The tab titles shown (Robolectric hangs the indicators on the tab host itself). */
    private static String titles(View v) {
        // A title view ends the recursion, and each title adds a trailing comma, so four tabs give
        // "Ads,Phone,Chat,Live TV,". Any other non-group view yields "" because the loop condition
        // fails at once.
        if (v.getId() == R.id.tab_titile)
            return ((TextView) v).getText() + ",";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += titles(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The services started within a second, by class name. */
    private Map<String, Intent> startedServices() throws InterruptedException {
        Map<String, Intent> started = new HashMap<>();
        // There are 100 rounds with a 10 ms sleep in the update, so about a second of wall time
        // covers starts from other threads. Each round drains the whole queue, and a later start
        // of the same class replaces the earlier intent.
        for (int i = 0; i < 100; i++, Thread.sleep(10))
            for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; )
                started.put(it.getComponent().getClassName(), it);
        return started;
    }

    @Test
    public void showsFourTabsAndSwitchesBetweenThemStartingNoServiceWithoutAnAccount() throws Exception {
        MainActivity main = open();
        assertEquals("Ads,Phone,Chat,Live TV,", titles(main.findViewById(android.R.id.tabhost)));
        assertTrue(current(main) instanceof AdWallFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_more).getVisibility());

        // Tab indices are 0 ads, 1 phone, 2 chat and 3 live TV. The chat tab shows add-group and
        // hides the more button.
        tab(main, 2);
        assertTrue(current(main) instanceof PagerTabFragment.Chat);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_add_group).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_menu_more).getVisibility());
        tab(main, 1);
        assertTrue(current(main) instanceof PagerTabFragment.Phone);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_user_setting).getVisibility());
        tab(main, 0);
        assertTrue(current(main) instanceof AdWallFragment);

        // This test stores no account, so no service may start.
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void withAStoredAccountItStartsTheCallChatAndNotificationServices() throws Exception {
        MyData pref = new MyData(app);
        // With both preference keys present, the main screen starts exactly three services, whose
        // intents carry the stored name and password.
        pref.write("myUsernameDQP2P", "+886911000001");
        pref.write("myPasswordDQP2P", "9110");
        open();
        Map<String, Intent> started = startedServices();
        assertEquals(3, started.size());
        Intent call = started.get(DQCallService.class.getName());
        assertEquals(Constants.VOIP_SERVER, call.getStringExtra("VoipDomain"));
        assertEquals("+886911000001", call.getStringExtra("Username"));
        Intent chat = started.get(DQCService.class.getName());
        assertEquals(Constants.CHAT_SERVER, chat.getStringExtra("ChatDomain"));
        assertEquals("9110", chat.getStringExtra("Password"));
        assertTrue(started.containsKey(MyService.class.getName()));

        // Building and destroying MyService must leave the number of observers on the contacts URI
        // as it was before.
        ShadowContentResolver contacts = shadowOf(app.getContentResolver());
        int observers = contacts.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size();
        Robolectric.buildService(MyService.class).create().destroy();
        assertEquals(observers, contacts.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    }

    @Test
    public void thePhoneAndChatTabsPageThroughTheirScreens() throws Exception {
        MainActivity main = open();
        tab(main, 1);
        IPagerFragment phone = (IPagerFragment) current(main);
        assertEquals(3, phone.getPagerAdapter().getCount());
        assertEquals("Call log", phone.getPagerAdapter().getPageTitle(1));
        assertTrue(phone.getCurrentFragment() instanceof CallFragment);
        phone.getViewPager().setCurrentItem(1);
        idle();
        assertTrue(phone.getCurrentFragment() instanceof CallLogFragment);
        phone.getViewPager().setCurrentItem(2);
        idle();
        assertTrue(phone.getCurrentFragment() instanceof AddressBookFragment);

        tab(main, 2);
        IPagerFragment chat = (IPagerFragment) current(main);
        assertEquals("Messages", chat.getPagerAdapter().getPageTitle(1));
        assertTrue(chat.getCurrentFragment() instanceof FriendFragment);
        chat.getViewPager().setCurrentItem(1);
        idle();
        assertTrue(chat.getCurrentFragment() instanceof MessageFragment);
        // Both pages have been shown, so each fragment's static instance accessor must return one.
        assertTrue(MessageFragment.instance() != null && FriendFragment.instance() != null);
    }

    @Test
    public void theLiveTvTabOpensTheLiveTvHomeAndComingBackReturnsToTheTabBefore() throws Exception {
        // The server must be running before the activity is built.
        IptvServer.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        tab(main, 2);
        tab(main, 3);
        Intent next = null;
        // Polls up to 500 times with 20 ms sleeps, about 10 s, running the looper each time,
        // because the live TV screen is launched only after work off the main thread.
        for (int i = 0; i < 500 && (next = shadowOf(main).getNextStartedActivity()) == null; i++, Thread.sleep(20))
            idle();
        assertEquals(MainIPTV.class.getName(), next.getComponent().getClassName());
        // Returning from the live TV screen runs pause through resume. The screen must then show
        // the chat tab, which was selected before tab 3.
        c.pause().stop().restart().start().resume();
        idle();
        assertTrue(current(main) instanceof PagerTabFragment.Chat);
    }
}
