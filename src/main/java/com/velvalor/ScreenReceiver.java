/*
 * Keeps a static screen-on flag in step with broadcasts: screen off clears it, screen on or user
 * present sets it, and any other action leaves it unchanged.
 */
package com.velvalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps wasScreenOn in step with the screen on/off broadcasts that WorkoutTimerService registers
 * it for.
 */
public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Starts true, so the screen counts as on until the first screen-off broadcast arrives.
     */
    public static boolean wasScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            wasScreenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            wasScreenOn = true;
        }
    }
}
