/*
 * Robolectric tests drive the VOD screens end to end against IptvServer: the VOD tab, VodIPTV's
 * group browser, VideoDetial's episode table and VideoPlay's player. The helpers chain these
 * screens together. A tap makes the app start an activity, next() takes that intent from the
 * shadow application and checks its target, and Robolectric then builds the activity from it.
 * Nothing really streams: prepared() waits until the URL reaches the ShadowVideoView and fires the
 * prepared callback by hand with a 600000 ms duration. Static state is reset around each test, and
 * tearDown waits for the threads the app started since setUp.
 */
package com.jp.iptv.ui.vod;

import static com.jp.iptv.Await.await;
import static com.jp.iptv.Await.awaitAppThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.JVideo;
import com.jp.iptv.ui.main.VodFragment;

import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class VodTest {
    /**
     * Device code that play() and the last test write to the settings as "appCode"; play() also
     * registers it with IptvServer, and the resume test grants it on the server before playing.
     */
    private static final String SEC = "VODSEC01";
    private GlobalApplication ga;
    /**
     * Threads alive when the test began; awaitAppThreads compares against this set, so background
     * loads from one test cannot land in the next.
     */
    private Set<Thread> before;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, so its state is shared across them.
        IptvServer.start();
    }

    @Before
    public void setUp() {
        // Taken before anything in the test can start a thread, so every app thread counts as new.
        before = Thread.getAllStackTraces().keySet();
        ga = (GlobalApplication) RuntimeEnvironment.getApplication();
        GlobalApplication.m3u8QuilityChoose = 2; // a new process starts at "middle"
    }

    @After
    public void tearDown() throws Exception {
        awaitAppThreads(before);
        // Restored here as well as in setUp, so a test that switched quality leaves no trace for
        // whatever runs next.
        GlobalApplication.m3u8QuilityChoose = 2;
        VodFragment.instance = null; // vodTab() hosted it outside MainIPTV's pager
    }

    @Test
    public void groupsOpenTheBrowserWhichSwitchesGroupsLoadsMoreAndOpensAVideo() throws Exception {
        RecyclerView groups = vodTab();
        click(groups, 1); // "Film"; no header while nothing was watched
        Intent i = next(VodIPTV.class);
        VodIPTV vod = Robolectric.buildActivity(VodIPTV.class, i).setup().get();
        assertEquals("Film", vod.getSupportActionBar().getTitle().toString());
        RecyclerView list = VideoListFragment.instance().mRecyclerView;
        // The first page of this group holds 12 videos. Scrolling to the last one and idling 2
        // simulated seconds lets the list ask for more, and the count then reaches 13.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        list.smoothScrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> list.getAdapter().getItemCount() == 13);

        RecyclerView types = TypeFragment.instance().mRecyclerView;
        click(types, 0); // "Drama"
        assertEquals("Drama", vod.getSupportActionBar().getTitle().toString());
        // The card of the group being shown has radius 0, while the others keep 4.
        assertEquals(0, ((CardView) types.getChildAt(0)).getRadius(), 0); // the group shown is marked
        assertEquals(4, ((CardView) types.getChildAt(1)).getRadius(), 0);
        await(() -> list.getAdapter().getItemCount() == 2);
        click(list, 0);
        VideoDetial detail = Robolectric.buildActivity(VideoDetial.class, next(VideoDetial.class)).setup().get();
        await(() -> detail.eps_table.getChildCount() == 1);
        assertEquals("Harbour Lights", detail.getSupportActionBar().getTitle().toString());
        assertEquals("A family runs a harbour cafe.", detail.txt_des.getText().toString());
        assertEquals("A. Chen, B. Lin", detail.txt_credits.getText().toString());
        assertEquals(1, detail.viewPager.getAdapter().getCount());
        ImageView picture = detail.viewPager.getChildAt(0).findViewById(id("image_view"));
        await(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64); // 101l.png, not the placeholder
        Button b = episode(detail, 1);
        assertEquals("1", b.getText().toString());
        // This test never stored an appCode, so the tap only shows the registration toast and
        // starts no player.
        b.performClick();
        assertEquals("Register this device to watch videos.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ga).getNextStartedActivity());
    }

    @Test
    public void anEpisodePlaysWithItsControlsQualitiesEpisodeListAndGoesOnToTheNext() throws Exception {
        // play() registers SEC first, so this episode tap does start VideoPlay.
        ActivityController<VideoPlay> c = play(1);
        VideoPlay play = c.get();
        VideoView v = VideoPlay.myVideoPlaybackFragment.videoView;
        assertEquals("Harbour Lights : 1.Harbour Lights 1", text(play, "title_text"));
        Button state = play.findViewById(id("btn_play_state"));
        state.performClick();
        assertFalse(v.isPlaying());
        state.performClick();
        assertTrue(v.isPlaying());

        // Each forward or back tap moves 15 s, and the seek waits for a pause. Forward then back
        // nets 0, two forwards give 30000 ms, and a leftward fling takes 15000 ms off.
        play.findViewById(id("btn_forward")).performClick();
        play.findViewById(id("btn_backeard")).performClick();
        afterSeekPause(); // taps that cancel out seek nowhere
        play.findViewById(id("btn_forward")).performClick();
        play.findViewById(id("btn_forward")).performClick();
        afterSeekPause();
        assertEquals(30000, v.getCurrentPosition()); // two taps, one seek
        View screen = play.findViewById(id("container"));
        // The event at step k is at time k*20 ms and x 400-k*150 (400, 250, 100): a 300 px move to
        // the left in 40 ms.
        int[] fling = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}; // to the left
        for (int k = 0; k < 3; k++)
            screen.dispatchTouchEvent(MotionEvent.obtain(0, k * 20, fling[k], 400 - k * 150, 100, 0));
        afterSeekPause();
        assertEquals(15000, v.getCurrentPosition());
        // Seek bar progress is in seconds, so 200 becomes 200000 ms on the player.
        seekBar(play, 200);
        assertEquals(200000, v.getCurrentPosition());

        play.findViewById(id("btn_quility_choose")).performClick();
        ((ListView) shadowOf(ga).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals("High", ((Button) play.findViewById(id("btn_quility_choose"))).getText().toString());
        // Changing quality hands the player a new URL under the same episode id, and playback
        // resumes at the same point.
        v = prepared("1011/high.m3u8");
        assertEquals(200000, v.getCurrentPosition()); // the same point in the new quality

        // Completion, fired by hand, loads episode 2 (1012) and keeps the chosen quality.
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        prepared("1012/high.m3u8");
        assertEquals("Harbour Lights : 2.Harbour Lights 2", text(play, "title_text"));

        play.findViewById(id("btn_menu")).performClick();
        // Row 1 of the episode list plays episode 1 (1011) again.
        click(((EpisodeListFragment) VideoPlay.myEpisodeLisrFragment).mRecyclerView, 1);
        prepared("1011/high.m3u8");
        assertEquals("Harbour Lights : 1.Harbour Lights 1", text(play, "title_text"));
        leave(c);
    }

    @Test
    public void leavingKeepsTheResumePointThatTheContinueHeaderAndTheResumeQuestionUse() throws Exception {
        IptvServer.grant(SEC, 60);
        ActivityController<VideoPlay> c = play(1);
        seekBar(c.get(), 83);
        // 61 simulated seconds let the periodic check run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the subscription check cycle saves the point
        // The save reaches the settings asynchronously, so the test polls rather than asserting at
        // once.
        await(() -> ga.getSettings().getInt("last_vod_time", 0) == 83);
        leave(c);

        RecyclerView tab = vodTab();
        // Once something was watched, adapter position 0 is the continue header. Its bar shows 83
        // of 600, which is seconds of the 600000 ms duration.
        View header = tab.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Harbour Lights : 1.Harbour Lights 1", ((TextView) header.findViewById(id("text_view2"))).getText().toString());
        ProgressBar p = header.findViewById(id("progress1"));
        assertEquals(83, p.getProgress());
        assertEquals(600, p.getMax());
        // The header ignores taps until its video has loaded (see the last test), so the tab's
        // loads must finish first.
        awaitAppThreads(before);
        header.performClick();
        Intent i = next(VideoPlay.class);
        assertEquals(83, i.getIntExtra("time", 0));
        c = Robolectric.buildActivity(VideoPlay.class, i).setup();
        // setUp reset the quality to 2, so the resumed stream is the middle one.
        VideoView v = prepared("1011/middle.m3u8");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resume from where you stopped?", shadowOf(ask).getMessage().toString());
        assertEquals(GlobalApplication.getResourcesDrawable("ch2u_dialog_alert"), shadowOf(ask).getIconId());
        // The player holds until the question is answered.
        assertFalse(v.isPlaying());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 83 s from the intent becomes 83000 ms on the player.
        assertEquals(83000, v.getCurrentPosition());
        assertTrue(v.isPlaying());

        shadowOf(v).getOnCompletionListener().onCompletion(null); // the next episode is then the one to continue
        prepared("1012/middle.m3u8");
        leave(c);
        tab = vodTab();
        awaitAppThreads(before);
        tab.findViewHolderForAdapterPosition(0).itemView.performClick();
        // After completion the header's intent carries a "tag" extra of 0 instead of the -1
        // fallback.
        assertEquals(0, next(VideoPlay.class).getIntExtra("tag", -1));
    }

    @Test
    public void theContinueHeaderDoesNothingUntilItsVideoIsLoaded() throws Exception {
        // The settings point the header at video 999 and episode 9991.
        ga.getSettings().edit().putString("appCode", SEC).putInt("last_vod_vid", 999).putInt("last_vod_Episode", 9991).commit();
        RecyclerView tab = vodTab();
        awaitAppThreads(before); // the server knows no video 999
        tab.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The header tap started no activity.
        assertNull(shadowOf(ga).getNextStartedActivity());
    }

    /** The VOD tab as MainIPTV shows it, once the app's data is loaded. */
    private RecyclerView vodTab() throws Exception {
        // A bare FragmentActivity hosts the fragment, because MainIPTV's pager is not used.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // State 1 marks the app's data as loaded. Otherwise wistEntrance starts the load with this
        // activity, and the test waits for it.
        if (ga.state != 1)
            ga.wistEntrance(null, a, new TextView(a));
        await(() -> ga.state == 1);
        // commitNow creates the fragment's view at once. Its root view is the RecyclerView
        // returned below.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, VodFragment.newInstance(a, VodFragment.TYPE_GRID_LAYOUT)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) VodFragment.instance().getView();
    }

    /** Registers the device, opens the first video's detail and plays its episode button {@code n}. */
    private ActivityController<VideoPlay> play(int n) throws Exception {
        ga.getSettings().edit().putString("appCode", SEC).commit();
        // Registering the code with the server is what lets playback start, unlike the toast in
        // the first test.
        IptvServer.addCode(SEC, null);
        // Opens detail for JVideo 101 with an "id" extra of 0, as a list tap would.
        VideoDetial detail = Robolectric.buildActivity(VideoDetial.class, new Intent().putExtra("id", 0).putExtra("data", new JVideo(101))).setup().get();
        await(() -> detail.eps_table.getChildCount() == 1);
        episode(detail, n).performClick();
        ActivityController<VideoPlay> c = Robolectric.buildActivity(VideoPlay.class, next(VideoPlay.class)).setup();
        // Any episode matches here; the quality is middle because of setUp.
        prepared("/middle.m3u8");
        return c;
    }

    private static void leave(ActivityController<VideoPlay> c) {
        // Back must finish the activity. The rest of the lifecycle is then run so that its timers
        // and threads end before tearDown waits for them.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    private static Button episode(VideoDetial detail, int n) {
        // The first row of eps_table holds the buttons. Child n's "btn_txt" is the button; in the
        // first test child 1 is labelled "1".
        return ((ViewGroup) detail.eps_table.getChildAt(0)).getChildAt(n).findViewById(id("btn_txt"));
    }

    /** Waits for the stream check to hand the URL to the player, then reports a 10-minute video prepared. */
    static VideoView prepared(String url) throws Exception {
        VideoView v = VideoPlay.myVideoPlaybackFragment.videoView;
        ShadowVideoView s = shadowOf(v);
        await(() -> s.getVideoURIString() != null && s.getVideoURIString().endsWith(url));
        // Both the shadow and the MediaPlayer handed to the listener report 600000 ms, whichever
        // one the app reads.
        s.setDuration(600000);
        s.getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getDuration() {
                return 600000;
            }
        });
        // Runs what the prepared callback posted, such as starting playback or a seek.
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /** Seeks wait for half a second (wall clock) without another tap or fling. */
    private static void afterSeekPause() throws InterruptedException {
        // Both steps are needed: the sleep covers a wall-clock timer, and idleFor runs work posted
        // on the looper with a delay.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void seekBar(VideoPlay play, int sec) {
        SeekBar bar = play.findViewById(id("VideoSeekBar"));
        // Setting the progress is not enough: the stop-tracking callback, called as a finger
        // release would, is what the tests rely on to seek.
        bar.setProgress(sec);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void click(RecyclerView rv, int position) {
        // Idling first lays the list out so the holder exists. Idling after runs the work the
        // click posted.
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next(Class<?> activity) {
        // The intent is taken off the queue, so each started activity can be read only once.
        Intent i = shadowOf(ga).getNextStartedActivity();
        assertEquals(activity.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(VideoPlay play, String name) {
        return ((TextView) play.findViewById(id(name))).getText().toString();
    }

    private static int id(String name) {
        // Ids are looked up by name through GlobalApplication, as the app does.
        return GlobalApplication.getResourcesId(name);
    }


}
