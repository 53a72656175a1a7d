/*
 * Robolectric tests of MainActivity's ad wall tab, run against AdServer, whose ad list the tests
 * edit and which they can stop. open() builds MainActivity, takes the current tab fragment's view
 * and list, and waits for the first ads. Assertions compare whole strings read back from the
 * screen: rows() through row() and page() for the ads, and groups() through popup() for the group
 * menu. Every wait goes through await, which alternates real sleeps with looper idling so
 * background loads can finish and post results. After each test, awaitAdThreads waits for the ad
 * wall's threads to end.
 */
package com.syrarel.wi.ui.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.main.MainActivity;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/** The ad wall, MainActivity's first tab, against the ad service stand-in (stubs/standin/ads.json). */
@RunWith(RobolectricTestRunner.class)
public class AdWallFragmentTest {
    /**
     * Prefix of the image URLs the server returns; the tests use it to build cache keys in
     * awaitImage.
     */
    private static final String IMG = "http://ads.example/img/";
    private final GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View root;
    private ListView list;
    /**
     * JUnit makes one instance per test, so this holds the threads alive as that test starts.
     */
    private final Set<Thread> before = Thread.getAllStackTraces().keySet();

    @BeforeClass
    public static void startServer() throws Exception {
        AdServer.start();
    }

    /** The ad wall's loads and image fetches end within the test. */
    @After
    public void awaitAdThreads() throws Exception {
        // A thread is still pending if it is new since the test began and its stack text names
        // AdWallFragment or AsyncImageLoader.
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> !before.contains(e.getKey())
                && Arrays.toString(e.getValue()).matches(".*(AdWallFragment|AsyncImageLoader).*")));
    }

    /** Opens the main screen on the ad wall and waits for its list. */
    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // The ad wall fragment is found by the tag of the tab that is currently shown.
        root = main.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag()).getView();
        list = (ListView) root.findViewById(R.id.main_listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /** Idles the main looper until the check holds, for at most 10 s. */
    private static void await(Callable<Boolean> check) throws Exception {
        // Each round sleeps 10 ms of real time so worker threads progress, and idles the looper 10
        // ms so their posted results apply. The test fails with "timed out" after 10000 ms.
        for (long end = System.currentTimeMillis() + 10000; !check.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits for the list to be rebuilt or to grow after a tap. */
    private void awaitList(Object oldAdapter, int count) throws Exception {
        // Reloads install a new adapter, so identity is checked as well as the count. This also
        // lets a count of 0 be awaited.
        await(() -> list.getAdapter() != oldAdapter && list.getAdapter().getCount() == count);
    }

    /** The row of item i, scrolled into view. */
    private View row(int i) {
        return item(list, i);
    }

    private static View item(ListView l, int i) {
        l.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible row. For example, i=5 with row 2 first
        // visible gives child 3.
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    /** The page a row shows. */
    private static View page(View row) {
        ViewPager vp = (ViewPager) row.findViewById(R.id.mViewPager);
        for (int i = 0; i < vp.getChildCount(); i++)
            if (vp.getChildAt(i).getLeft() == vp.getScrollX())
                return vp.getChildAt(i);
        throw new AssertionError("no page");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Each row's shown page: "title (view) page/pages", and the dots when there is more than one page. */
    private String rows(int from) {
        String s = "";
        for (int i = from; i < list.getAdapter().getCount(); i++) {
            View r = row(i);
            ViewPager vp = (ViewPager) r.findViewById(R.id.mViewPager);
            View p = page(r);
            // One line looks like "Noodle Bar (120) 1/2 dots": title, view count, then the 1-based
            // current page over the page count.
            s += text(p, R.id.txt_title) + " (" + text(p, R.id.txt_view) + ") " + (vp.getCurrentItem() + 1) + "/" + vp.getAdapter().getCount()
                    + (r.findViewById(R.id.mCircleIndicator).getVisibility() == View.VISIBLE ? " dots" : "") + "\n";
        }
        return s;
    }

    private String title() {
        return text(main, R.id.btn_menu_main_group);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the image view shows the image fetched from url. */
    private void awaitImage(ImageView iv, String url) throws Exception {
        await(() -> {
            SoftReference<Drawable> d = app.getLoader().imageCache.get(url);
            // The cache maps each URL to a SoftReference. The view must hold that exact drawable,
            // not just any image.
            return d != null && d.get() != null && iv.getDrawable() == d.get();
        });
    }

    /** Drags the list up a little, as a finger does, and lets go. */
    private void drag() {
        long t = SystemClock.uptimeMillis();
        // The finger starts at 80% of the height, rises 40 px every 100 ms to 160 px, and lifts at
        // 1000 ms.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 160, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the group popup from the toolbar; returns its list (two headers, then the groups). */
    private ListView popup() {
        main.findViewById(R.id.btn_menu_main_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is read from the shadow application, which records the latest one shown.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return (ListView) w.getContentView().findViewById(R.id.menu_list);
    }

    /** The popup's rows: "name", with "+" when ticked. */
    private static String groups(ListView menu) {
        String s = "";
        for (int i = 0; i < menu.getCount(); i++) {
            View c = item(menu, i);
            CheckBox b = (CheckBox) c.findViewById(R.id.chback_group);
            // Header rows have no checkbox, hence the null check.
            s += text(c, R.id.tvCust) + (b != null && b.isChecked() ? "+" : "") + ",";
        }
        return s;
    }

    @Test
    public void showsTheAdsOfTheChosenGroupsWithTheirPagesTitlesPhotosAndViewCounts() throws Exception {
        // The state for G_7 is stored off before the activity starts.
        app.getSpUtil().setGroupState("G_7", false);
        open();
        assertEquals("My groups", title());
        assertEquals("Noodle Bar (120) 1/2 dots\nCorner Books sale (64) 2/3 dots\nTea House (51) 1/1\n"
                + "Dumpling Stand (97) 1/1\nBike Repair (14) 1/1\nBakery (40) 1/2 dots\n", rows(0));
        View p = page(row(0));
        assertEquals("Hand-pulled noodles, open late", text(p, R.id.txt_about));
        awaitImage((ImageView) p.findViewById(R.id.img_photo), IMG + "photo-3.png");
        awaitImage((ImageView) p.findViewById(R.id.img_icon), IMG + "group-3.png");
        p = page(row(4));
        awaitImage((ImageView) p.findViewById(R.id.img_photo), IMG + "photo-9.png");
        // This ad has a photo but no group icon.
        assertNull(((ImageView) p.findViewById(R.id.img_icon)).getDrawable());
        // no bookmark yet: no count
        assertEquals(View.INVISIBLE, root.findViewById(R.id.btn_bookmark).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextAds() throws Exception {
        open();
        assertEquals(6, list.getAdapter().getCount());
        // Bringing the last row into view before the drag makes the list append the next 6 ads.
        row(5);
        drag();
        await(() -> list.getAdapter().getCount() == 12);
        assertEquals("Bike Repair (14) 1/1\nNight Train (66) 1/1\nBakery (40) 1/2 dots\nPhone Cases (9) 1/1\n"
                + "Harbour Tour (35) 1/1\nFruit Market (58) 1/1\n", rows(6));
    }

    @Test
    public void theGroupPopupShowsAllChosenGroupsOneGroupOrTheBookmarksAndKeepsTheTicks() throws Exception {
        open();
        ListView menu = popup();
        // Rows 0 and 1 are the "My groups" and "Bookmarks" headers; the ticked groups follow.
        assertEquals("My groups,Bookmarks,Food+,Travel+,Shops+,", groups(menu));
        // one group
        Object adapter = list.getAdapter();
        // Tapping a group's name, not its box, shows that group alone: 4 Travel ads.
        item(menu, 3).findViewById(R.id.tvCust).performClick();
        awaitList(adapter, 4);
        assertEquals("Travel", title());
        assertEquals("Island Ferry", text(page(row(0)), R.id.txt_title));
        // the bookmarks (none yet)
        adapter = list.getAdapter();
        item(popup(), 1).performClick();
        awaitList(adapter, 0);
        assertEquals("Bookmarks", title());
        // all chosen groups again
        adapter = list.getAdapter();
        item(popup(), 0).performClick();
        awaitList(adapter, 6);
        assertEquals("My groups", title());

        // tick Food and Travel out; Shops, the last one, stays ticked
        menu = popup();
        for (int i = 2; i < 5; i++)
            item(menu, i).findViewById(R.id.chback_group).performClick();
        assertEquals("My groups,Bookmarks,Food,Travel,Shops+,", groups(menu));
        adapter = list.getAdapter();
        ((View) menu.getParent()).findViewById(R.id.btn_group_back).performClick();
        awaitList(adapter, 3);
        assertEquals("Corner Books sale (64) 2/3 dots\nBike Repair (14) 1/1\nPhone Cases (9) 1/1\n", rows(0));

        // the choice is kept for the next start, when the groups are fetched again
        app.MainGroupJsonStr = "";
        open();
        // Three rows again shows the Shops-only choice survived the restart.
        assertEquals(3, list.getAdapter().getCount());
        menu = popup();
        // ticking Travel in reloads on close
        item(menu, 3).findViewById(R.id.chback_group).performClick();
        assertEquals("My groups,Bookmarks,Food,Travel+,Shops+,", groups(menu));
        adapter = list.getAdapter();
        ((View) menu.getParent()).findViewById(R.id.btn_group_back).performClick();
        awaitList(adapter, 6);
        assertEquals("Island Ferry", text(page(row(0)), R.id.txt_title));
    }

    @Test
    public void bookmarkedAdsAreCountedAndShownInTheBookmarksViewUntilUnbooked() throws Exception {
        open();
        Button mark = (Button) root.findViewById(R.id.btn_bookmark);
        // The first bookmark makes the counter visible with "1".
        row(4).findViewById(R.id.btn_add_bookmark).performClick();
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals("1", mark.getText().toString());
        row(0).findViewById(R.id.btn_add_bookmark).performClick();
        assertTrue(row(0).findViewById(R.id.btn_add_bookmark).isSelected());
        assertEquals("2", mark.getText().toString());

        // the bookmarks view, newest ad first
        Object adapter = list.getAdapter();
        mark.performClick();
        awaitList(adapter, 2);
        assertEquals("Bookmarks", title());
        // Inside the bookmarks view the counter is blank.
        assertEquals("", mark.getText().toString());
        // Noodle Bar, bookmarked last, is listed first.
        assertEquals("Noodle Bar (120) 1/2 dots\nMountain Hostel (73) 1/2 dots\n", rows(0));
        // unbooked there, and back to the groups
        row(0).findViewById(R.id.btn_add_bookmark).performClick();
        adapter = list.getAdapter();
        mark.performClick();
        awaitList(adapter, 6);
        assertEquals("My groups", title());
        assertEquals("1", mark.getText().toString());
        // Only row 4 is still marked.
        assertFalse(row(0).findViewById(R.id.btn_add_bookmark).isSelected());
        assertTrue(row(4).findViewById(R.id.btn_add_bookmark).isSelected());
        row(4).findViewById(R.id.btn_add_bookmark).performClick();
        // Removing the last bookmark hides the counter again.
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }

    @Test
    public void tappingAnAdOpensItsPageWithItsNumberAndImage() throws Exception {
        open();
        // Tapping a row's current page starts MainAdPage for that ad.
        page(row(2)).performClick();
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAdPage.class.getName(), it.getComponent().getClassName());
        MainAdPage ad = Robolectric.buildActivity(MainAdPage.class, it).setup().get();
        assertEquals("Ad 9012", ((TextView) ad.findViewById(R.id.ad_sub_no)).getText().toString());
        awaitImage((ImageView) ad.findViewById(R.id.ad_image), IMG + "photo-9.png");
    }

    @Test
    public void anAdWithoutPagesDropsNoOtherAndAFailedRequestShowsPlaceholders() throws Exception {
        // A pageless ad for gid 3 is inserted at the head. open() then shows 5 rows, and row 0 is
        // still Noodle Bar.
        AdServer.ads.add(0, new JSONObject().fluentPut("gid", 3).fluentPut("infoNo", 300).fluentPut("time", 1718003600000L));
        try {
            open();
            assertEquals(5, list.getAdapter().getCount());
            assertEquals("Noodle Bar", text(page(row(0)), R.id.txt_title));

            // With the server stopped, reloading through "My groups" still gives 5 rows, but row
            // 0's pager has no pages.
            AdServer.stop();
            Object adapter = list.getAdapter();
            item(popup(), 0).performClick();
            awaitList(adapter, 5);
            assertEquals(0, ((ViewPager) row(0).findViewById(R.id.mViewPager)).getAdapter().getCount());
        } finally {
            // Stopping first covers an exit before the stop in the try block. Restarting gives
            // later tests a running server.
            AdServer.stop();
            AdServer.start();
        }
    }
}
