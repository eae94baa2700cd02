/*
 * Counts app launches in the "apprater" preferences and, once the count reaches three, shows a
 * rate dialog on every launch until Rate or "No, thanks" sets a flag that ends both the counting
 * and the asking. The three public launch methods differ only in the store build and site code
 * they pass to launched, which stores them in static fields. rate() later reads those fields to
 * build the store link, so it opens the page of whichever build was launched last.
 */
package com.velvalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, from the third on, asks once whether to rate it. The counts live
 * in the "apprater" preferences; "No, thanks" or Rate stops the asking for good.
 */
public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final String PREFS = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";

    /**
     * These are shared by every caller and overwritten on each launch call. Until the first launch
     * call, rate() uses the plain app build and the initial site code.
     */
    private static String storeVersion = Defaults.AppVer;
    private static String storeSiteCode = "";

    public static void app_launched(Activity act) {
        launched(act, Defaults.AppVer, "");
    }

    public static void amazon_app_launched(Activity act) {
        launched(act, Defaults.AMAZON_APP, "");
    }

    public static void blackberry_app_launched(Activity act, String site_code) {
        launched(act, Defaults.BLACKBERRY_APP, site_code);
    }

    /**
     * Opens the store page of the build that was launched.
     */
    public static void rate(Activity act) {
        String site = AppHelper.getAppSite(act, storeVersion, storeSiteCode);
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
    }

    private static void launched(Activity act, String app_ver, String site_code) {
        storeVersion = app_ver;
        storeSiteCode = site_code;
        // Mode 0 is Context.MODE_PRIVATE, so only this app reads these counts.
        SharedPreferences prefs = act.getSharedPreferences(PREFS, 0);
        // Once the flag is set, this returns before counting, so the stored count stops growing.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        // The first launch stores 1, the second 2 and the third 3, which prompts. Every later
        // launch also prompts, because "Remind me later" sets nothing and the count keeps rising.
        long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        // commit() writes synchronously, so the new count is on disk before the dialog can appear.
        prefs.edit().putLong(LAUNCH_COUNT, launches).commit();
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(act, prefs);
        }
    }

    private static void showRateDialog(final Activity act, final SharedPreferences prefs) {
        String appname = AppHelper.getAppName(act);
        // The neutral button has no listener, so it only closes the dialog and the next launch
        // asks again.
        new AlertDialog.Builder(act)
                .setTitle("Rate " + appname)
                .setMessage("If you enjoy " + appname + ", please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is committed before the store is opened, so it is saved even if
                        // starting the store activity fails.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                        rate(act);
                    }
                })
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
