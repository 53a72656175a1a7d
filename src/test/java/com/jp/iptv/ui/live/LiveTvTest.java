/*
 * Drives the app's launch, home, account and live-player screens under Robolectric against
 * IptvServer, which is started once for the whole class. The PostRecorder shadow replaces
 * WebView.postUrl, so tests can read what a page would have posted. setUp gives every MediaPlayer
 * a day-long duration and keeps the newest one in player. The helpers load the channel list the
 * way the launch screen does, bind MediaService before opening LiveIPTV, and let the 500 ms
 * channel-change delay pass before checking which stream the player has. Most tests begin by
 * writing the settings they depend on, such as appCode and last_time_choose.
 */
package com.jp.iptv.ui.live;

import static com.jp.iptv.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Channel;
import com.jp.iptv.db.DB;
import com.jp.iptv.service.MediaService;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;
import com.jp.iptv.ui.MainSet;
import com.jp.iptv.ui.Main_logo_page;
import com.jp.iptv.ui.main.LiveFragment;
import com.jp.iptv.ui.main.MainIPTV;
import com.jp.iptv.ui.main.VodFragment;
import com.jp.iptv.ui.vod.VodIPTV;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class, shadows = LiveTvTest.PostRecorder.class)
public class LiveTvTest {
    /** Robolectric's WebView loads nothing: this one keeps the last page posted. */
    @Implements(WebView.class)
    public static class PostRecorder extends ShadowWebView {
        /**
         * The fields are static because Robolectric creates the shadow itself. setUp clears url,
         * so a null value means nothing was posted during the test.
         */
        static String url, body;

        @Implementation
        protected void postUrl(String u, byte[] data) {
            url = u;
            body = new String(data, StandardCharsets.UTF_8);
        }
    }

    private GlobalApplication ga;
    /**
     * The field is volatile because the create listener may run on a thread other than the one
     * polling in playing.
     */
    private volatile MediaPlayer player;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class answers the requests of every test.
        IptvServer.start();
    }

    @Before
    public void setUp() {
        ga = GlobalApplication.getInstance();
        PostRecorder.url = null;
        // 86400000 ms is 24 h, so every source reports as a long live stream.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86400000, 0)); // live: a day long
        // Keeps the most recently created player, so the checks always look at the one now in use.
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
    }

    @Test
    public void launchRegistersTheDeviceThenOpensTheLivePlayer() throws Exception {
        Intent intent = new Intent(ga, Main_logo_page.class).putExtra("register_phone", "0912345678");
        Main_logo_page page = Robolectric.buildActivity(Main_logo_page.class, intent).setup().get();
        // The register_phone extra makes the launch page post the registration form. The form ends
        // with the install id and the phone number.
        assertEquals("https://register.example/wist/regist", PostRecorder.url);
        assertTrue(PostRecorder.body, PostRecorder.body.endsWith("&uid=" + ga.getInstallid() + "&tel=0912345678"));
        WebView web = page.findViewById(id("LoadingWeb"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An iptv:fail link only shows a toast. iptv:REG0001 stores REG0001 as the security code,
        // and the page then finishes and opens LiveIPTV with the 4 channels loaded.
        client.shouldOverrideUrlLoading(web, "iptv:fail");
        assertEquals("Register fail", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(web, "iptv:REG0001");
        assertEquals("REG0001", Util.getSecCode());
        await(page::isFinishing);
        assertEquals(LiveIPTV.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, GlobalApplication.getChannelList().size());

        // registered now: the next launch loads and goes on without the registration page
        PostRecorder.url = null;
        // This launch has no phone extra and a stored code. The loading view shows at once, and
        // url, reset just above, stays null because nothing is posted.
        page = Robolectric.buildActivity(Main_logo_page.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(id("channel_loading")).getVisibility());
        await(page::isFinishing);
        assertNull(PostRecorder.url);
        assertEquals(LiveIPTV.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coldLaunchWithALockedCodeShowsTheLockDialogOnTheLaunchScreen() throws Exception {
        // Ties LOCKED02 to the given hardware address. The dialog title checked below shows that
        // the server refuses this device.
        IptvServer.addCode("LOCKED02", "0a:0b:0c:0d:0e:0f");
        ga.getSettings().edit().putString("appCode", "LOCKED02").commit();
        // With no activity set, the dialog has to be hosted by the launch page. The assertion
        // below unwraps the dialog's context to prove that it is.
        ga.setAvtivity(null); // a cold start: no screen has used the live TV yet
        Main_logo_page page = Robolectric.buildActivity(Main_logo_page.class).setup().get();
        await(() -> "This registration code is in use on another device.".equals(dialogTitle()));
        assertSame(page, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        assertTrue(ga.getSettings().getBoolean("deviceLocked", false));
        // load runs init again and reaches state 1, which the launch page is still waiting for
        // before it finishes.
        load("", 1); // ends the launch screen's wait
        await(page::isFinishing);
    }

    @Test
    public void homeLoopsTheAdvertsWithMuteAndShowsTheLiveAndVodGroups() throws Exception {
        load("", 3);
        AudioManager audio = (AudioManager) ga.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the value the mute button must bring back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainIPTV home = Robolectric.buildActivity(MainIPTV.class).setup().get();
        VideoView ad = (VideoView) home.findViewById(id("video_ad"));
        String ads = "http://media.example/ads/";
        // The adverts play in turn. Each completion moves to the next one, and after the second
        // the list wraps back to the first.
        await(() -> (ads + "1/index.m3u8").equals(shadowOf(ad).getVideoURIString()));
        assertEquals(ShadowVideoView.START, shadowOf(ad).getCurrentVideoState());
        shadowOf(ad).getOnCompletionListener().onCompletion(null);
        assertEquals(ads + "2/index.m3u8", shadowOf(ad).getVideoURIString());
        shadowOf(ad).getOnCompletionListener().onCompletion(null);
        assertEquals(ads + "1/index.m3u8", shadowOf(ad).getVideoURIString());
        View mute = home.findViewById(id("btn_ad_volume"));
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(GlobalApplication.getResourcesDrawable("ch2u_ad_volume_off"), shadowOf(mute.getBackground()).getCreatedFromResId());
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The second click, made after a key press, restores the volume of 5 saved by the first
        // click, and it does not use 0.
        mute.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // LIVE: the last channel's header, then one cell a group
        RecyclerView grid = LiveFragment.instance().getView().findViewById(id("recycler_view"));
        // 4 items is the header plus one cell for each of three groups.
        assertEquals(4, grid.getAdapter().getItemCount());
        View header = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cinema", text(header, "text_view2"));
        assertEquals("Entertainment", text(grid.findViewHolderForAdapterPosition(2).itemView, "text_view"));
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The cell at position 2 passes group 2, while the header passes group 0 and opens
        // LiveIPTV directly.
        assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("group", -1));
        header.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveIPTV.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("group", -1));

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1); // VOD
        // Idling the main looper lets the tab switch create VodFragment's view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        grid = VodFragment.instance().getView().findViewById(id("recycler_view"));
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Film", text(grid.findViewHolderForAdapterPosition(1).itemView, "text_view"));
        // In VOD the cell at position 1 passes group 2, so grid positions and group numbers differ
        // here.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(VodIPTV.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("group", -1));
    }

    @Test
    public void accountPageShowsTimeAndBulletinAndChecksActivationCodes() throws Exception {
        ga.getSettings().edit().putString("appCode", "SET00001").commit();
        // State 1 opens the time page. It posts checkTime at once with the app name, the code, the
        // MAC and the install id.
        MainSet set = Robolectric.buildActivity(MainSet.class, new Intent(ga, MainSet.class).putExtra("state", 1)).setup().get();
        assertEquals("http://iptv.example/iptv/checkTime", PostRecorder.url);
        assertEquals("app=wist&sec=SET00001&mac=" + ga.getMac() + "&uid=" + ga.getInstallid(), PostRecorder.body);
        set.findViewById(id("btn_bulletin")).performClick();
        assertEquals("http://iptv.example/iptv/bulletin", PostRecorder.url);

        EditText code = set.findViewById(id("edit_activation_code"));
        // "ABC 123" is refused locally with activation_code_error. "ABC 1234", seven characters
        // without the space, goes to the server, and its refusal shows activation_code_timeout. In
        // both cases the stored code stays SET00001.
        code.setText("ABC 123"); // six characters without the space
        set.findViewById(id("btn_activation_code_enter")).performClick();
        assertEquals(set.getString(GlobalApplication.getResourcesString("activation_code_error")), ShadowToast.getTextOfLatestToast());
        code.setText("ABC 1234");
        set.findViewById(id("btn_activation_code_enter")).performClick();
        String refused = set.getString(GlobalApplication.getResourcesString("activation_code_timeout"));
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SET00001", Util.getSecCode());
        // an activation's channel list answer of expiry shows its message on the screen
        ga.setAvtivity(set);
        // updateData runs off the main thread here. remain 0 together with a msg makes the screen
        // given to setAvtivity show the msg as a dialog title.
        new Thread(() -> ga.updateData("{\"remain\":0,\"updatetime\":0,\"msg\":\"Expired.\"}")).start();
        await(() -> "Expired.".equals(dialogTitle()));
        set.findViewById(id("btn_set_back")).performClick();
        assertTrue(set.isFinishing());
    }

    @Test
    public void playerPlaysTheGroupsChannelsAndSwitchesByFlingAndKeys() throws Exception {
        load("", 1);
        // Binds MediaService and then opens group 0.
        ActivityController<LiveIPTV> c = live(0);
        LiveIPTV a = c.get();
        playing("ch1-2"); // group 0 is 2, 1, 3, 4 by sort; the last channel, 1, is the second
        assertEquals("News 24", text(a, "title_text"));
        assertEquals(4, a.getChannelData().getCount());

        // each change names the channel at once; the stream follows the last one after 500 ms
        swipe(a, 300, 50); // next
        assertEquals("Cinema", text(a, "title_text"));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sports", text(a, "title_text"));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT); // wraps to the first
        assertEquals("Weather", text(a, "title_text"));
        key(a, KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last
        assertEquals("Sports", text(a, "title_text"));
        swipe(a, 50, 300); // previous
        assertEquals("Cinema", text(a, "title_text"));
        playing("ch3-2");

        View play = a.findViewById(id("btn_play_state"));
        // While paused, the button shows the play drawable.
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(GlobalApplication.getResourcesDrawable("play"), shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertTrue(player.isPlaying());

        View header = a.findViewById(id("myActionBarLayout")), controls = a.findViewById(id("myControllerLayout"));
        int shown = header.getVisibility();
        // Equal x values skip the move event, so this touch is a tap. A tap toggles the header and
        // the controls together, and a second tap restores their starting state.
        swipe(a, 100, 100); // a tap
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, header.getVisibility());
        assertEquals(header.getVisibility(), controls.getVisibility());
        swipe(a, 100, 100);
        assertEquals(shown, header.getVisibility());

        a.findViewById(id("btn_quility_choose")).performClick();
        ListView list = shadowOf(ga).getLatestPopupWindow().getContentView().findViewById(id("devices_listView"));
        // Position 2 in the quality list is auto, and the button then shows txt_auto.
        list.performItemClick(null, 2, 2); // auto: the stream as listed
        assertEquals(GlobalApplication.txt_auto, text(a, "btn_quility_choose"));
        // The activity is destroyed right after the choice. The next start still shows auto and
        // plays ch3-1, so the channel and the quality outlive the activity.
        c.pause().stop().destroy(); // left at once
        c = live(0); // the next start: the same channel and quality
        assertEquals(GlobalApplication.txt_auto, text(c.get(), "btn_quility_choose"));
        playing("ch3-1");
        c.pause().stop().destroy();
    }

    @Test
    public void channelListGuideFavouritesOverlayAndRefresh() throws Exception {
        load("", 3);
        ActivityController<LiveIPTV> c = live(2);
        LiveIPTV a = c.get();
        // Waits until the guide has been fetched, because the rows checked below read it.
        await(() -> !LiveIPTV.epgMap.isEmpty());
        playing("ch3-2");
        // the overlay asks for the playing channel's page after 5 s; the page answers with an iptv: link
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("http://media.example/iptv/interactive", PostRecorder.url);
        assertTrue(PostRecorder.body, PostRecorder.body.endsWith("&ch=3"));
        // The saved last channel is now 3, the one that is playing.
        assertEquals(3, ga.getSettings().getInt("last_time_choose", 0));
        WebView web = a.findViewById(id("interactive_webView"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "iptv://media.example/iptv/bulletin");
        View open = a.findViewById(id("btn_interactive"));
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        assertEquals("http://media.example/iptv/bulletin", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(player.isPlaying());
        a.findViewById(id("btn_x")).performClick();
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(player.isPlaying());
        client.shouldOverrideUrlLoading(web, "iptv:hidden");
        assertEquals(View.INVISIBLE, open.getVisibility());
        // the network indicator reads the last request's time
        NetUtil.elapsedTime = 600;
        a.myHandler.dispatchMessage(Message.obtain(a.myHandler, 7002)); // the looper would end the blinking
        assertEquals(View.VISIBLE, a.findViewById(id("btn_interactive_yellow")).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(id("btn_interactive_red")).getVisibility());
        NetUtil.elapsedTime = 900;
        a.myHandler.dispatchMessage(Message.obtain(a.myHandler, 7002));
        assertEquals(View.VISIBLE, a.findViewById(id("btn_interactive_red")).getVisibility());

        // the guide: now and next of each channel, kept in the DB
        BaseAdapter list = a.getChannelData();
        // Group 2 holds channels 3 and 4, and row 1 is channel 4.
        assertEquals(2, list.getCount());
        View row = list.getView(1, null, ChannelListFragment.instance().myList);
        // The pattern accepts either programme in either field, so the check holds whichever
        // programme is current.
        String show = "(Match of the Day|Highlights)";
        assertTrue(text(row, "item_textNow").matches("Now: " + show));
        assertTrue(text(row, "item_textNext").matches("Next: " + show));
        SQLiteDatabase db = new DB(ga).getReadableDatabase();
        assertTrue(DatabaseUtils.queryNumEntries(db, DB.Epg_TABLE) > 0);
        String guide = LiveIPTV.epgMap.get(4)[0];
        // Both in-memory maps are cleared, so channel 4's entry can only come back through the DB
        // read.
        LiveIPTV.myEpgHashMap.clear();
        LiveIPTV.epgMap.clear();
        a.myHandler.sendEmptyMessage(LiveIPTV.GETEPG); // the version is current: read back from the DB
        await(() -> guide.equals(LiveIPTV.epgMap.containsKey(4) ? LiveIPTV.epgMap.get(4)[0] : null));

        tap(row); // choose channel 4
        assertEquals("Sports", text(a, "title_text"));
        row = list.getView(0, null, ChannelListFragment.instance().myList);
        // Row 0 is channel 3. Its radio button sets _FAVORITE to 1.
        row.findViewById(id("item_radioButton")).performClick(); // channel 3 a favourite
        assertEquals(1, favourite(db, 3));
        ((LiveTabFragment) LiveIPTV.myChannelTabFragment).change();
        shadowOf(Looper.getMainLooper()).idle();
        ListView favs = FavoritesListFragment.instance().getListView();
        assertEquals(1, a.getFavoritesData().getCount());
        favs.performItemClick(null, 1, 1); // below the pull header
        playing("ch3-2");
        assertSame(FavoritesListFragment.instance(), favs.getOnItemLongClickListener()); // a long press sorts

        // pull to refresh: the same lists, favourites from the DB
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 300 pulls the list to refresh it. The await below waits
        // until group 2's first Channel is a new object, which means the list was rebuilt.
        favs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        favs.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        favs.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        Channel before = GlobalApplication.getMyGroupChannelList(2).get(0);
        await(() -> GlobalApplication.getMyGroupChannelList(2).get(0) != before);
        assertEquals(2, list.getCount());
        assertEquals(1, a.getFavoritesData().getCount());
        assertEquals(3, GlobalApplication.getMyGroupChannelList(2).get(GlobalApplication.ChannelIndex).chID); // still the playing one
        row = a.getFavoritesData().getView(0, null, favs);
        // Clicking the radio button in the favourites list clears the flag, and the row leaves
        // that list.
        row.findViewById(id("item_radioButton")).performClick(); // and no longer
        assertEquals(0, a.getFavoritesData().getCount());
        assertEquals(0, favourite(db, 3));
        db.close();
        c.pause().stop().destroy();
    }

    @Test
    public void subscriptionIsCheckedEvery30sForTheTimeButtonAndClosedChannels() throws Exception {
        // Registers the code with no address tied to it.
        IptvServer.addCode("SUB00001", null);
        load("SUB00001", 4);
        ActivityController<LiveIPTV> c = live(2);
        LiveIPTV a = c.get();
        await(() -> !LiveIPTV.epgMap.isEmpty());
        // Group 2 with last channel 4 plays ch4.
        playing("ch4-2");
        View more = a.findViewById(id("btn_lack_of_time"));
        assertEquals(View.VISIBLE, more.getVisibility()); // unpaid
        // 60 s of looper time covers two of the 30 s checks. With no time left, a dialog asks for
        // more, and its positive button dismisses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> "No viewing time left. Please buy more time.".equals(dialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        IptvServer.grant("SUB00001", 2000);
        // After the grant, one more 30 s check hides the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> more.getVisibility() == View.INVISIBLE); // 24 h or more
        // the answer also closes channel 4 until its next programme
        Channel ch4 = GlobalApplication.getMyGroupChannelList(2).get(1);
        await(() -> !ch4.isActive);
        // Lets the change delay pass, so the closed channel's text is shown.
        tuned();
        await(() -> text(a, "channel_text").matches("Channel closed\\. Next showing: \\d\\d/\\d\\d \\d\\d:\\d\\d(Match of the Day|Highlights)"));

        IptvServer.grant("SUB00001", -1000);
        // The negative grant brings the button back. Clicking it opens MainSet on the time page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainSet.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("state", 0)); // the time page
        c.pause().stop().destroy();
    }

    private static long favourite(SQLiteDatabase db, int ch) {
        // longForQuery throws when no row matches, so an unknown channel fails the test instead of
        // reading as 0.
        return DatabaseUtils.longForQuery(db, "SELECT _FAVORITE FROM channel_table WHERE _NO=?", new String[] {String.valueOf(ch)});
    }

    /** A short press on a channel row. */
    private static void tap(View row) {
        // A 50 ms press at one point, with no move in between, counts as a short click on the row.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Loads the channels as the launch screen does, with this registration code and last channel. */
    private void load(String sec, int lastChannel) throws Exception {
        // commit writes the settings synchronously, so init reads the code and the last channel
        // set here.
        ga.getSettings().edit().putString("appCode", sec).putInt("last_time_choose", lastChannel).commit();
        // The quality choice is fixed before init, so every test starts with the same one.
        GlobalApplication.m3u8QuilityChoose = 2;
        ga.init();
        // state 1 marks the end of loading. Callers rely on the channel list being ready after
        // this.
        await(() -> ga.state == 1);
    }

    private ActivityController<LiveIPTV> live(int group) {
        // the player service, as the system creates it when the player binds it
        shadowOf(ga).setComponentNameAndServiceForBindService(new ComponentName(ga, MediaService.class),
                Robolectric.setupService(MediaService.class).onBind(null));
        return Robolectric.buildActivity(LiveIPTV.class, new Intent(ga, LiveIPTV.class).putExtra("group", group)).setup();
    }

    /** Lets the 500 ms channel-change delay pass. */
    private static void tuned() throws Exception {
        // Sleeps past 500 ms of real time and also advances the main looper by 500 ms, so the
        // delay passes on whichever clock it is measured.
        Thread.sleep(510);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void playing(String stream) throws Exception {
        tuned();
        String url = "http://media.example/live/" + stream + "/index.m3u8";
        // The await needs a player that is playing this exact URL. String.valueOf turns a missing
        // URI into "null" instead of throwing.
        await(() -> player != null && player.isPlaying() && url.equals(String.valueOf(shadowOf(player).getSourceUri())));
    }

    private static void swipe(LiveIPTV a, float fromX, float toX) {
        View v = a.findViewById(id("myVideoLayout1"));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // A move at the midpoint is sent only when x changes. Equal values give a plain down and
        // up, which counts as a tap.
        if (fromX != toX)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void key(LiveIPTV a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static String text(Activity a, String name) {
        return text(a.findViewById(android.R.id.content), name);
    }

    private static String text(View v, String name) {
        return ((TextView) v.findViewById(id(name))).getText().toString();
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog exists, so the equals checks in the awaits fail until one
        // appears.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private static int id(String name) {
        // Views are looked up through resource ids resolved by name.
        return GlobalApplication.getResourcesId(name);
    }

}
