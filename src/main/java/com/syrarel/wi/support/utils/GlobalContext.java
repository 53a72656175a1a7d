/*
 * The Application subclass that adds this app's start-up gate, ad-group JSON and preferences to
 * the live-TV GlobalApplication. getInstance casts the base class's single instance, so
 * GlobalContext must be the application class that actually runs. Preferences are built on first
 * use under a lock. getGroupData makes a blocking HTTP call and can pause 5 s after it, so it
 * belongs off the UI thread.
 */
package com.syrarel.wi.support.utils;

import android.os.Build;

import com.dorranix.chat.DQCService;
import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.AsyncImageLoader;
import com.syrarel.wi.support.http.HttpMethod;
import com.syrarel.wi.support.http.HttpUtility;

/**
 * The app's Application: the live-TV GlobalApplication (accounts, device ids, image loader) with the app's own state.
 */
public class GlobalContext extends GlobalApplication {
    /** The device's display id; the splash compares it with one model's. */
    public static String display = Build.DISPLAY;
    /** The start-up gate the splash waits on: 0 go on, 1 still checking, 2 failed (exit). */
    public static int checkState = 0;

    /** The ad groups' JSON ({"groups":[...]}), "" until fetched. */
    public String MainGroupJsonStr = "";
    public String brand = Build.BRAND;
    public String model = Build.MODEL;

    private SharePreferenceUtil mSpUtil;

    public static GlobalContext getInstance() {
        // Throws ClassCastException if the running application is some other GlobalApplication.
        return (GlobalContext) GlobalApplication.getInstance();
    }

    public synchronized SharePreferenceUtil getSpUtil() {
        // Created on first call; synchronized so that racing threads share one instance.
        if (mSpUtil == null)
            mSpUtil = new SharePreferenceUtil(this);
        return mSpUtil;
    }

    /** The image loader that live TV uses too. */
    public AsyncImageLoader getLoader() {
        return getAsyncImageLoader();
    }

    /** Whether the chat service is logged in to the chat server. */
    public boolean isConnected() {
        return DQCService.isConnected();
    }

    /** Fetches the ad groups from the ad service (blocking); "" when it can't be had, after a pause: the ad wall then asks again. */
    public String getGroupData() {
        try {
            return HttpUtility.getInstance().executeNormalTask(HttpMethod.Get, Constants.GET_AD_GROUP, null);
        } catch (Exception e) {
            AppLogger.d("getGroupData: " + e);
        }
        // On any failure the exception is only logged, and this 5 s sleep spaces out the ad wall's
        // next try; an interrupt just ends the pause early, and "" is still returned.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        return "";
    }
}
