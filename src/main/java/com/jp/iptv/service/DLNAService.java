/*
 * A started service that owns the UPnP ControlPoint and shares it through GlobalApplication. A
 * background thread searches for devices and syncs DLNAContainer with what each round finds.
 * onDestroy interrupts that thread, stops the point and clears the shared reference.
 */
package com.jp.iptv.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dlna.dmc.engine.DLNAContainer;
import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.LogUtil;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

import java.util.List;

/** Runs the UPnP control point: searches for renderers every 10 seconds and keeps DLNAContainer up to date. */
public class DLNAService extends Service {
	private static final String LOGTAG = DLNAService.class.getSimpleName();
	private ControlPoint mControlPoint;
	private Thread mSearchThread;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mControlPoint = new ControlPoint();
		GlobalApplication.getInstance().setControlPoint(mControlPoint);
		mSearchThread = new Thread(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					// The devices found in each round are treated as the complete set still
					// present.
					List<Device> found = mControlPoint.search(3000);
					DLNAContainer container = DLNAContainer.getInstance();
					// Stored devices missing from this round are removed by UDN before the found
					// ones are added. A device seen again is passed to addDevice every round.
					for (Device d : container.getDevices()) {
						if (!hasUdn(found, d.getUDN()))
							container.removeDevice(d);
					}
					for (Device d : found)
						container.addDevice(d);
					LogUtil.d(LOGTAG, "renderers: " + container.getDevices().size());
					try {
						// onDestroy's interrupt usually lands during this sleep, and returning
						// ends the thread. The loop condition catches an interrupt that arrives
						// while searching.
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		mSearchThread.start();
	}

	private static boolean hasUdn(List<Device> list, String udn) {
		// The null check means a stored device whose UDN is null never matches, so it is removed
		// every round.
		for (Device d : list)
			if (d.getUDN() != null && d.getUDN().equals(udn))
				return true;
		return false;
	}

	@Override
	public void onDestroy() {
		// The thread is interrupted first so the loop exits at its next check or sleep, and only
		// then is the point stopped.
		mSearchThread.interrupt();
		mControlPoint.stop();
		GlobalApplication.getInstance().setControlPoint(null);
		super.onDestroy();
	}
}
