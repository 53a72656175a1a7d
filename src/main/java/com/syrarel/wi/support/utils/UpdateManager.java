/*
 * Compares the server's app version with the installed version code on a worker thread, then goes
 * back to the UI thread to offer the store page or show a toast. One shared instance serves every
 * caller and holds no state, so overlapping checks run independently of each other.
 */
package com.syrarel.wi.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syrarel.wi.R;
import com.syrarel.wi.dao.settingdao.SettingDao;

/**
 * The version check that the settings screen starts.
 */
public class UpdateManager {
    private static final UpdateManager updateManager = new UpdateManager();

    public static UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Asks the server off the UI thread. A newer version gets a dialog that opens the store page;
     * otherwise showMsg says that this one is the latest.
     */
    public void checkAppUpdate(final Activity activity, final boolean showMsg) {
        new Thread() {
            public void run() {
                // SettingDao.getAppVersion blocks, which is why it runs here. For example, a
                // server version of 12 against an installed 11 opens the dialog, and 11 against 11
                // does not. If the package can't be read, getVersionCode gives 0, so any positive
                // server version counts as newer.
                final boolean newer = SettingDao.getAppVersion() > Utility.getVersionCode(activity);
                // Dialogs and toasts must be created on the UI thread, so the decision taken on
                // the worker is passed back here.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (newer)
                            showUpdateDialog(activity);
                        else if (showMsg)
                            Utility.ToastMessage(activity, R.string.update_latest_version);
                    }
                });
            }
        }.start();
    }

    private void showUpdateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.update_new_version)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: scheme hands the details page for this package name to a
                        // store app.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
