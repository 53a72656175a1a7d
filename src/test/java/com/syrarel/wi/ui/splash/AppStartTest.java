/*
 * Drives the AppStart splash under Robolectric through three launches: the notice and its "don't
 * show again" box, a missing network, and a newer published version. Each test builds the activity
 * and moves the main looper past the 2.1 s fade-in. It then polls with await until a dialog,
 * toast, finishing state or started intent appears. VersionServer starts once for the class, and
 * its version goes back to 0 after every test, so only the update test gets the update dialog
 * first.
 */
package com.syrarel.wi.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.syrarel.wi.R;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.ui.main.MainActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VersionServer;

/** The splash: version check, notice, main screen; from the launcher as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The cast holds only while the application Robolectric builds is a GlobalContext; it serves
     * strings, system services and the started-activity queue.
     */
    private final GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();

    /**
     * JUnit requires a static method here; one server serves every test in the class.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        VersionServer.start();
    }

    @After
    public void tearDown() {
        // The other tests expect the notice as the first dialog, so a version published by one
        // test must not reach the next, whatever order they run in.
        VersionServer.publish(0);
    }

    /** Starts the splash and lets its fade-in end; returns the first dialog it shows. */
    private Dialog splash() throws Exception {
        Robolectric.buildActivity(AppStart.class).setup();
        // 2100 ms of looper time covers the fade-in; anything that arrives later, such as the
        // version check's outcome, is left to await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return await(ShadowDialog::getLatestDialog);
    }

    /**
     * Polls up to 500 rounds and returns the first result that is neither null nor Boolean.FALSE,
     * so one helper serves both object lookups and boolean conditions; a check still false after
     * about 5 s of looper time and 5 s of real time fails with AssertionError.
     */
    static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T v = check.call();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            // idleFor only moves the paused looper's clock, so this real sleep gives work on other
            // threads time to post its results.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private Intent next() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees only starts not
        // yet consumed.
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theNoticeLeadsToTheMainScreenAndATickedBoxKeepsItAway() throws Exception {
        Dialog notice = splash();
        assertEquals(app.getString(R.string.message_dialog_nos6), text(notice, R.id.test));
        // The box is ticked before OK, and the second launch below relies on that choice;
        // Robolectric gives each test a fresh application, so the choice lasts only within this
        // test.
        notice.findViewById(R.id.checkBox).performClick();
        notice.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // next start: no notice, straight to the main screen
        ShadowDialog.reset();
        Robolectric.buildActivity(AppStart.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The first start's intent was already consumed above, so this one comes from the second
        // launch.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // Without the reset above, this would still see the first launch's notice.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNetworkItSaysSoAndCloses() throws Exception {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<AppStart> c = Robolectric.buildActivity(AppStart.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Dialog notice = await(ShadowDialog::getLatestDialog);
        notice.findViewById(R.id.dialog_button_ok).performClick();
        // The toast comes only after the notice is confirmed; equals stays false until its text
        // matches, so await keeps polling.
        await(() -> app.getString(R.string.network_not_connected).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> c.get().isFinishing());
        // Read directly instead of through await, because no started activity is the expected
        // result.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionAsksToUpdateAndNotNowGoesOn() throws Exception {
        VersionServer.publish(1000);
        Dialog update = splash();
        update.findViewById(R.id.dialog_button_not).performClick();
        // Right after the click the update dialog is still the latest one, so only a different
        // dialog counts.
        Dialog notice = await(() -> ShadowDialog.getLatestDialog() != update ? ShadowDialog.getLatestDialog() : null);
        assertFalse(update.isShowing());
        // The notice is recognised by its checkbox.
        assertTrue(notice.findViewById(R.id.checkBox) != null);
    }

    private static String text(Dialog d, int id) {
        return ((android.widget.TextView) d.findViewById(id)).getText().toString();
    }
}
