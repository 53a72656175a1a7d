/*
 * Checks casting from LiveIPTV and VideoPlay to the DLNA renderer and the TV box, which are
 * started once for the class together with IptvServer. Each test first calls enter, which loads
 * the channels through wistEntrance and, when asked, creates DLNAService so that the renderer is
 * found. The test then opens a player, picks a device from the btn_dlna popup and compares what
 * that device reports. Actions that start app threads go through settle, which waits for those
 * threads. tearDown destroys the player and the search, clears the chosen box, stops its search
 * and waits until every thread started during the test has ended.
 */
package com.jp.iptv.ui.vod;

import static com.jp.iptv.Await.await;
import static com.jp.iptv.Await.awaitAppThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dlna.dmc.engine.DLNAContainer;
import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.service.DLNAService;
import com.jp.iptv.service.MediaService;
import com.jp.iptv.ui.live.LiveIPTV;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.DlnaRenderer;
import standin.IptvServer;
import standin.TvBox;

/** Casting from the live player and the video player to the renderer and the TV box found on the LAN. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class CastTest {
    /**
     * This code is registered with IptvServer and is expected at the end of the first command the
     * box receives.
     */
    private static final String SEC = "CAST0001";
    private GlobalApplication ga;
    /**
     * Threads alive at setUp. tearDown waits only for threads that are not in this set.
     */
    private Set<Thread> before;
    private volatile MediaPlayer player;
    private ServiceController<DLNAService> search;
    /**
     * Kept in a field so that tearDown can destroy it even after a failed assertion.
     */
    private ActivityController<LiveIPTV> live;

    @BeforeClass
    public static void startDevices() throws Exception {
        IptvServer.start();
        DlnaRenderer.start();
        TvBox.start();
    }

    @Before
    public void setUp() {
        before = Thread.getAllStackTraces().keySet();
        ga = GlobalApplication.getInstance();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86400000, 0)); // live: a day long
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
    }

    @After
    public void tearDown() throws Exception {
        if (live != null)
            live.pause().stop().destroy();
        if (search != null)
            search.destroy();
        GlobalApplication.mTVDonkey.deleteIp(); // after a failure: no box left chosen, no search left running
        GlobalApplication.mTVDonkey.stop();
        awaitAppThreads(before);
    }

    @Test
    public void castPopupListsTheRendererAndTheTvBoxFound() throws Exception {
        enter(1, true);
        LiveIPTV a = live(1);
        playing("ch1-2");
        ListView list = popup(a);
        // 3 rows: the local device, the renderer and the box.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Local Device", name(list, 0));
        assertEquals(DlnaRenderer.NAME, name(list, 1));
        assertEquals(TvBox.NAME, name(list, 2));
        settle(() -> list.getAdapter().getView(0, null, list).performClick()); // nothing cast: it just closes
        assertFalse(shadowOf(ga).getLatestPopupWindow().isShowing());
        assertTrue(player.isPlaying());
    }

    @Test
    public void liveHlsChannelPlaysOnTheRendererWithPauseResumeVolumeThenComesBack() throws Exception {
        enter(4, true);
        LiveIPTV a = live(2); // Sports, a channel of another type
        ListView list = popup(a);
        await(() -> list.getAdapter().getCount() == 3);
        // The action count before the attempt shows that the refused channel sends nothing to the
        // renderer.
        int calls = DlnaRenderer.actions().size();
        settle(() -> list.performItemClick(null, 1, 1));
        assertEquals("This channel cannot be cast.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, DlnaRenderer.actions().size());

        key(a, KeyEvent.KEYCODE_DPAD_RIGHT); // Cinema, an HLS channel
        playing("ch3-2");
        ListView list2 = popup(a);
        await(() -> list2.getAdapter().getCount() == 3);
        settle(() -> list2.performItemClick(null, 1, 1));
        assertEquals("http://media.example/live/ch3-2/index.m3u8", DlnaRenderer.uri());
        assertEquals("PLAYING", DlnaRenderer.state());
        assertFalse(player.isPlaying());
        // While casting, btn_dlna shows the blue icon.
        assertEquals(GlobalApplication.getResourcesDrawable("airplay_blue"), icon(a, "btn_dlna"));
        SeekBar voice = a.findViewById(id("VoiceSeekBar"));
        settle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))); // the renderer's volume is read
        assertEquals(100, voice.getMax());
        assertEquals(DlnaRenderer.volume(), voice.getProgress());
        // slide calls onStopTrackingTouch itself, which is when the new volume is sent.
        settle(() -> slide(voice, 55));
        assertEquals(55, DlnaRenderer.volume());

        View state = a.findViewById(id("btn_play_state"));
        settle(state::performClick);
        assertEquals("PAUSED_PLAYBACK", DlnaRenderer.state());
        calls = DlnaRenderer.actions().size();
        settle(state::performClick);
        assertEquals("PLAYING", DlnaRenderer.state());
        assertEquals(Arrays.asList("Seek", "Play"), DlnaRenderer.actions().subList(calls, calls + 2)); // at the position shown when paused

        localDevice(a);
        // Choosing the local device stops the renderer and leaves DLNA mode, so the phone plays
        // the channel again and shows the plain icon.
        assertEquals("STOPPED", DlnaRenderer.state());
        assertFalse(LiveIPTV.isDlnaMode);
        playing("ch3-2");
        assertEquals(GlobalApplication.getResourcesDrawable("airplay"), icon(a, "btn_dlna"));
    }

    @Test
    public void liveChannelGoesToTheTvBoxWithItsCommandsThenComesBack() throws Exception {
        enter(1, false);
        LiveIPTV a = live(0); // News 24, the second of all channels by their order
        playing("ch1-2");
        ListView list = popup(a);
        // Without the renderer search only two rows appear: the local device and the box.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(TvBox.NAME, name(list, 1));
        settle(() -> list.performItemClick(null, 1, 1));
        await(() -> ("1,1," + SEC).equals(TvBox.last()));
        assertEquals("PLAYING", TvBox.state());
        // Once the box plays the channel, the local player is paused.
        assertFalse(player.isPlaying());

        SeekBar voice = a.findViewById(id("VoiceSeekBar"));
        settle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))); // asks the box: "5"
        await(() -> voice.getMax() == 100 && voice.getProgress() == TvBox.volume());
        settle(() -> slide(voice, 70));
        await(() -> TvBox.volume() == 70);
        View state = a.findViewById(id("btn_play_state"));
        settle(state::performClick);
        await(() -> "PAUSED".equals(TvBox.state()));
        settle(state::performClick);
        await(() -> "PLAYING".equals(TvBox.state()));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT); // Cinema
        // tuned runs inside settle, so the command the channel change sends to the box has
        // finished before the await.
        settle(CastTest::tuned);
        await(() -> TvBox.channel() == 3);
        settle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50)));
        await(() -> "0".equals(TvBox.last())); // keep-alive

        localDevice(a);
        await(() -> "STOPPED".equals(TvBox.state()));
        assertFalse(LiveIPTV.isTVMode);
        playing("ch3-2");
    }

    @Test
    public void videoPlaysOnTheRendererWithSeekVolumeAndPositionThenComesBack() throws Exception {
        enter(4, true); // the live channel last watched can't be cast: no matter for a video
        // Opens the detail page of video 101. Its single episode row holds the button clicked
        // next.
        VideoDetial detail = Robolectric.buildActivity(VideoDetial.class, new Intent().putExtra("id", 0).putExtra("data", new JVideo(101))).setup().get();
        await(() -> detail.eps_table.getChildCount() == 1);
        ((ViewGroup) detail.eps_table.getChildAt(0)).getChildAt(1).findViewById(id("btn_txt")).performClick();
        // Builds VideoPlay from the intent that the episode button started.
        ActivityController<VideoPlay> c = Robolectric.buildActivity(VideoPlay.class, shadowOf(ga).getNextStartedActivity()).setup();
        VideoPlay play = c.get();
        VideoView v = VodTest.prepared("1011/middle.m3u8");
        AudioManager audio = (AudioManager) ga.getSystemService(android.content.Context.AUDIO_SERVICE);
        int phoneVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        ListView list = popup(play);
        await(() -> list.getAdapter().getCount() == 2); // renderers only
        settle(() -> list.performItemClick(null, 1, 1));
        assertEquals("http://vod.example/vod/1011/middle.m3u8", DlnaRenderer.uri());
        assertEquals("PLAYING", DlnaRenderer.state());
        assertFalse(v.isPlaying());
        SeekBar bar = play.findViewById(id("VideoSeekBar")), voice = play.findViewById(id("VoiceSeekBar"));
        assertEquals(10, bar.getMax()); // the playlist's length
        settle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)));
        assertEquals(100, voice.getMax());
        assertEquals(DlnaRenderer.volume(), voice.getProgress());
        settle(() -> slide(voice, 20));
        assertEquals(20, DlnaRenderer.volume());
        // The volume slider changes only the renderer. The phone's own stream volume stays as it
        // was.
        assertEquals(phoneVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        long t = System.currentTimeMillis();
        // After the seek, the renderer's position must lie between 3 and 3 plus the whole seconds
        // elapsed since t. For example, 2.4 s elapsed allows 3 to 5.
        settle(() -> slide(bar, 3));
        int p = DlnaRenderer.position(); // it plays on from there
        assertTrue(p >= 3 && p <= 3 + (System.currentTimeMillis() - t) / 1000);
        Thread.sleep(1000); // the renderer plays on
        settle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
        // The seek bar follows the renderer's position once the looper polls it.
        assertTrue(bar.getProgress() > 3);

        localDevice(play);
        assertEquals("STOPPED", DlnaRenderer.state());
        assertFalse(VideoPlay.isDlnaMode);
        assertTrue(v.isPlaying());
        // Leaves the player before the controller destroys it.
        play.onBackPressed();
        c.pause().stop().destroy();
    }

    /** Enters live TV as the app does (which starts the renderer search), with this last channel. */
    private void enter(int lastChannel, boolean renderers) throws Exception {
        IptvServer.addCode(SEC, null);
        // commit writes the settings synchronously, so wistEntrance reads this code and this last
        // channel.
        ga.getSettings().edit().putString("appCode", SEC).putInt("last_time_choose", lastChannel).commit();
        GlobalApplication.m3u8QuilityChoose = 2;
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // wistEntrance gets a plain activity and a TextView. It reaches state 1 and starts
        // DLNAService, which Robolectric only records.
        ga.wistEntrance(null, a, new TextView(a));
        await(() -> ga.state == 1);
        Intent i = shadowOf(ga).getNextStartedService();
        assertEquals(DLNAService.class.getName(), i.getComponent().getClassName());
        if (renderers) { // as the system creates it
            // The service is created from the recorded intent. The test then waits until exactly
            // one renderer has been found.
            search = Robolectric.buildService(DLNAService.class, i).create();
            await(() -> DLNAContainer.getInstance().getDevices().size() == 1);
        }
    }

    private LiveIPTV live(int group) throws Exception {
        // The binder is registered before setup, so the bind made by LiveIPTV receives it.
        shadowOf(ga).setComponentNameAndServiceForBindService(new ComponentName(ga, MediaService.class),
                Robolectric.setupService(MediaService.class).onBind(null));
        live = Robolectric.buildActivity(LiveIPTV.class, new Intent(ga, LiveIPTV.class).putExtra("group", group)).setup();
        return live.get();
    }

    private static ListView popup(android.app.Activity a) {
        a.findViewById(id("btn_dlna")).performClick();
        // The popup is tracked on the application's shadow, so the latest one is read from there.
        return shadowOf(GlobalApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(id("devices_listView"));
    }

    private static void localDevice(android.app.Activity a) throws Exception {
        ListView list = popup(a);
        // The row view is clicked directly instead of through performItemClick. The popup must
        // then be closed.
        settle(() -> list.getAdapter().getView(0, null, list).performClick());
        assertFalse(shadowOf(GlobalApplication.getInstance()).getLatestPopupWindow().isShowing());
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id("tv_name_item"))).getText().toString();
    }

    private static int icon(android.app.Activity a, String button) {
        return shadowOf(a.findViewById(id(button)).getBackground()).getCreatedFromResId();
    }

    private static void slide(SeekBar bar, int to) {
        // setProgress alone does not call the stop-tracking callback, so slide calls the listener
        // itself.
        bar.setProgress(to);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void key(LiveIPTV a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Lets the 500 ms channel-change delay pass. */
    private static void tuned() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            // The checked exception is rethrown as an AssertionError, so tuned fits the Runnable
            // that settle takes.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void playing(String stream) throws Exception {
        tuned();
        String url = "http://media.example/live/" + stream + "/index.m3u8";
        await(() -> player != null && player.isPlaying() && url.equals(String.valueOf(shadowOf(player).getSourceUri())));
    }


    /** Runs the action, then waits until the app threads it started have ended and their results are shown. */
    private static void settle(Runnable action) throws Exception {
        // Takes a snapshot of the threads before the action, so only threads started by the action
        // are waited for.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        action.run();
        awaitAppThreads(running);
    }



    private static int id(String name) {
        return GlobalApplication.getResourcesId(name);
    }
}
