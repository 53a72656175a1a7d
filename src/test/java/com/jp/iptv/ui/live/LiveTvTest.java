package com.jp.iptv.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.service.MediaService;
import com.jp.iptv.tools.Util;
import com.jp.iptv.ui.Main_logo_page;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class, shadows = LiveTvTest.PostRecorder.class)
public class LiveTvTest {
    /** Robolectric's WebView loads nothing: this one keeps the last page posted. */
    @Implements(WebView.class)
    public static class PostRecorder extends ShadowWebView {
        static String url, body;

        @Implementation
        protected void postUrl(String u, byte[] data) {
            url = u;
            body = new String(data, StandardCharsets.UTF_8);
        }
    }

    private GlobalApplication ga;
    private volatile MediaPlayer player;

    @BeforeClass
    public static void startServer() throws Exception {
        IptvServer.start();
    }

    @Before
    public void setUp() {
        ga = GlobalApplication.getInstance();
        PostRecorder.url = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86400000, 0)); // live: a day long
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        shadowOf(ga).setComponentNameAndServiceForBindService(new ComponentName(ga, MediaService.class),
                Robolectric.setupService(MediaService.class).onBind(null));
    }

    @Test
    public void launchRegistersTheDeviceThenOpensTheLivePlayer() throws Exception {
        Intent intent = new Intent(ga, Main_logo_page.class).putExtra("register_phone", "0912345678");
        Main_logo_page page = Robolectric.buildActivity(Main_logo_page.class, intent).setup().get();
        assertEquals("https://register.example/wist/regist", PostRecorder.url);
        assertTrue(PostRecorder.body, PostRecorder.body.endsWith("&uid=" + ga.getInstallid() + "&tel=0912345678"));
        WebView web = page.findViewById(id("LoadingWeb"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "iptv:fail");
        assertEquals("Register fail", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(web, "iptv:REG0001");
        assertEquals("REG0001", Util.getSecCode());
        await(page::isFinishing);
        assertEquals(LiveIPTV.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, GlobalApplication.getChannelList().size());

        // registered now: the next launch loads and goes on without the registration page
        PostRecorder.url = null;
        page = Robolectric.buildActivity(Main_logo_page.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(id("channel_loading")).getVisibility());
        await(page::isFinishing);
        assertNull(PostRecorder.url);
        assertEquals(LiveIPTV.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerPlaysTheGroupsChannelsAndSwitchesByFlingAndKeys() throws Exception {
        load("", 1);
        ActivityController<LiveIPTV> c = live(0);
        LiveIPTV a = c.get();
        playing("ch1-2"); // group 0 is 2, 1, 3, 4 by sort; the last channel, 1, is the second
        assertEquals("News 24", text(a, "title_text"));
        assertEquals(4, a.getChannelData().getCount());
        await(() -> !LiveIPTV.epgMap.isEmpty());

        swipe(a, 300, 50); // next
        playing("ch3-2");
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        playing("ch4-2");
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT); // wraps to the first
        playing("ch2-2");
        key(a, KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last
        playing("ch4-2");
        swipe(a, 50, 300); // previous
        playing("ch3-2");

        a.findViewById(id("btn_quility_choose")).performClick();
        android.widget.ListView list = shadowOf(ga).getLatestPopupWindow().getContentView().findViewById(id("devices_listView"));
        list.performItemClick(null, 0, 0); // high
        playing("ch3-1");
        assertEquals(GlobalApplication.txt_high, text(a, "btn_quility_choose"));

        a.findViewById(id("btn_play_state")).performClick();
        assertTrue(!player.isPlaying());
        a.findViewById(id("btn_play_state")).performClick();
        assertTrue(player.isPlaying());

        View header = a.findViewById(id("myActionBarLayout")), controls = a.findViewById(id("myControllerLayout"));
        int shown = header.getVisibility();
        swipe(a, 100, 100); // a tap
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, header.getVisibility());
        assertEquals(header.getVisibility(), controls.getVisibility());
        swipe(a, 100, 100);
        assertEquals(shown, header.getVisibility());
        c.pause().stop().destroy();
    }

    /** Loads the channels as the launch screen does, with this registration code and last channel. */
    private void load(String sec, int lastChannel) throws Exception {
        ga.getSettings().edit().putString("appCode", sec).putInt("last_time_choose", lastChannel).commit();
        GlobalApplication.m3u8QuilityChoose = 2;
        ga.init();
        await(() -> ga.state == 1);
    }

    private ActivityController<LiveIPTV> live(int group) {
        return Robolectric.buildActivity(LiveIPTV.class, new Intent(ga, LiveIPTV.class).putExtra("group", group)).setup();
    }

    /** Lets the 500 ms channel-change delay pass. */
    private static void tuned() throws Exception {
        Thread.sleep(510);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void playing(String stream) throws Exception {
        tuned();
        String url = "http://media.example/live/" + stream + "/index.m3u8";
        await(() -> player != null && player.isPlaying() && url.equals(String.valueOf(shadowOf(player).getSourceUri())));
    }

    private static void swipe(LiveIPTV a, float fromX, float toX) {
        View v = a.findViewById(id("myVideoLayout1"));
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        if (fromX != toX)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void key(LiveIPTV a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static String text(android.app.Activity a, String name) {
        return ((android.widget.TextView) a.findViewById(id(name))).getText().toString();
    }

    private static int id(String name) {
        return GlobalApplication.getResourcesId(name);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
