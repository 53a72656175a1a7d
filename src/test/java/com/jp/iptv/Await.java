/*
 * Polling helpers for Robolectric tests. await drains the main looper every 10 ms until a
 * condition holds, failing after 20 s. awaitAppThreads uses await to wait for the background
 * threads the app started.
 */
package com.jp.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;

/** Bounded waits for the tests: the main looper runs while the app's threads work. */
public final class Await {

    /** Runs the main looper until the condition holds, for at most 20 s (the machine may be busy). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until every thread started since {@code before} that runs the app's code has ended. */
    public static void awaitAppThreads(Set<Thread> before) throws Exception {
        await(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.isAlive() && (t.getStackTrace().length == 0 || Arrays.toString(t.getStackTrace()).contains("com.jp.iptv.")))
                    return false;
            return shadowOf(Looper.getMainLooper()).isIdle(); // after the threads: what they posted is seen
        });
    }
}
