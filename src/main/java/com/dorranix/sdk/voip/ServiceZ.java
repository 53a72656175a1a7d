/*
 * Subclasses implement doWakefulWork, which onHandleIntent runs on the IntentService worker
 * thread, one intent at a time. The wake lock is a single static object, created lazily and shared
 * by every subclass and by DQAlarmReceiver.
 */
package com.dorranix.sdk.voip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a static wake lock: the starter takes the lock
 * (acquireStaticLock) before startService, and the work releases it (ReleaseStaticLock) when done.
 */
public abstract class ServiceZ extends IntentService {
	static PowerManager.WakeLock lockStatic;

	public ServiceZ(String name) {
		super(name);
	}

	abstract void doWakefulWork(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		doWakefulWork(intent);
	}

	static synchronized void acquireStaticLock(Context context) {
		if (lockStatic == null) {
			// The application context is used so the lock holds no reference to the caller's
			// short-lived context.
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dqsdk:ServiceZ");
			// Because the lock is reference counted, each acquire needs its own release.
			// Overlapping alarms therefore keep the device awake until every one of them has been
			// released.
			lockStatic.setReferenceCounted(true);
		}
		lockStatic.acquire();
	}

	static synchronized void ReleaseStaticLock() {
		// The isHeld check turns an extra release into a no-op instead of the RuntimeException an
		// under-locked wake lock throws.
		if (lockStatic != null && lockStatic.isHeld())
			lockStatic.release();
	}
}
