/*
 * Starts the app from one of two launchers and walks it as a user would, printing each screen. For
 * AppStart it waits out the splash, dismisses the update dialog with "not now" if one appears,
 * then confirms the notice. After that, follow opens every activity the app starts, and a screen
 * with a FragmentTabHost has tabs 1 to 3 shown in turn. All pauses go through wait, which moves
 * looper time and real time together, so both posted tasks and other threads can progress. The
 * toast field is the only state shared between calls.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jp.iptv.ui.Main_logo_page;
import com.syrarel.wi.R;
import com.syrarel.wi.ui.splash.AppStart;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * Runs the app in Robolectric from a launcher (-Dlauncher=AppStart, the default, or Main_logo_page) with the
 * stand-ins up, goes on as a user would and prints what each screen shows. Not a test: run it by name (README, Start).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Text of the last toast printed, null until one shows; a later toast with the same text is
     * not printed again.
     */
    private String toast;

    @Test
    public void run() throws Exception {
        StandIns.startAll();
        // Any other value, or none, selects AppStart.
        boolean tv = "Main_logo_page".equals(System.getProperty("launcher"));
        Class<? extends Activity> launcher = tv ? Main_logo_page.class : AppStart.class;
        Activity a = show(Robolectric.buildActivity(launcher).setup().get());
        if (!tv) {
            wait(2100); // the splash fades in, then checks the version
            // null accepts any dialog that is showing.
            Dialog d = dialog(null);
            if (d.findViewById(R.id.dialog_button_not) != null) { // a newer version: "not now"
                d.findViewById(R.id.dialog_button_not).performClick();
                // Passing the update dialog skips it, since right after the click it is still the
                // latest dialog.
                d = dialog(d);
            }
            d.findViewById(R.id.dialog_button_ok).performClick(); // the notice: OK
        }
        // Waits up to about 10 s for the first activity the app starts.
        a = follow(a);
        // instanceof is false for a missing view, so screens without a tab host skip the tab walk.
        if (a.findViewById(android.R.id.tabhost) instanceof FragmentTabHost) {
            FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
            for (int i = 1; i < 4; i++) {
                tabs.setCurrentTab(i);
                // Each tab gets 1 s to load before it is printed.
                wait(1000);
                show(a);
            }
            // Catches any activity a tab started; the returned screen is not needed.
            follow(a);
        }
    }

    /** Prints the screen's visible texts, and the toast if a new one is up. */
    private Activity show(Activity a) {
        // Lets posted work settle for 300 ms so the print shows the loaded screen.
        wait(300);
        System.out.println("== " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
        String t = ShadowToast.getTextOfLatestToast();
        // No toast yet gives null.
        if (t != null && !t.equals(toast))
            System.out.println("== toast: " + (toast = t));
        return a;
    }

    /** Waits up to 10 s for a dialog other than the given one, and prints it. */
    private Dialog dialog(Dialog old) {
        // wait(100) runs after each failed check: 100 rounds make about 10 s before the exception.
        for (int i = 0; i < 100; i++, wait(100)) {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dismissed dialog can remain the latest one, so isShowing filters it out.
            if (d != null && d != old && d.isShowing()) {
                System.out.println("== dialog: " + texts(d.getWindow().getDecorView()));
                return d;
            }
        }
        throw new IllegalStateException("no dialog");
    }

    /** Opens and prints each screen the app starts next (up to 10 s for the first); returns the last one. */
    private Activity follow(Activity a) {
        // Each round pops one started intent and builds that activity with the intent, so its
        // extras arrive as the app sent them.
        for (int i = 0; i < 100; i++, wait(100)) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                try {
                    a = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                } catch (ClassNotFoundException e) {
                    System.out.println("== started: " + next);
                }
                // After each start, about 9 more rounds (roughly 1 s) remain to catch a further
                // start, while the first start has the full 10 s.
                i = 90;
            } else if (a.isFinishing()) {
                show(a);
                System.out.println("== " + a.getClass().getSimpleName() + " closed");
                break;
            }
        }
        return a;
    }

    /**
     * Walks the views depth-first; non-visible views and all their children give "", and each
     * non-empty TextView (buttons included) gives "[text] ", e.g. "[OK] [Cancel] ".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText().length() > 0 ? "[" + ((TextView) v).getText() + "] " : "";
        String s = "";
        // The instanceof test in the condition makes a plain View contribute nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Runs ms/10 rounds, so 2100 gives 210 rounds of 10 ms looper time plus 10 ms real sleep;
     * values under 10 do nothing.
     */
    private static void wait(int ms) {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
