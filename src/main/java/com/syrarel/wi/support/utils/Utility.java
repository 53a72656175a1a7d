/*
 * Static platform helpers: the installed version code and name with fallbacks, network
 * availability through NetUtil, and short toasts.
 */
package com.syrarel.wi.support.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.jp.iptv.tools.NetUtil;

public class Utility {

    /** The installed version code, 0 when the package can't be read. */
    public static int getVersionCode(Context context) {
        try {
            // Falling back to 0 makes UpdateManager treat any positive server version as newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The installed version name, "" when the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether a network is up. */
    public static boolean isConnected(Context context) {
        // Uses live TV's NetUtil, so both parts of the app report the same network state.
        return NetUtil.isNetAvailable(context);
    }

    public static void ToastMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * resId must name a string resource, or Toast throws Resources.NotFoundException.
     */
    public static void ToastMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
