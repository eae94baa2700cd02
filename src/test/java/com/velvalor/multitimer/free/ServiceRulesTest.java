/*
 * Tests the timer service's rules by driving a WorkoutTimerService that AppHost starts, with
 * "Default" and an added 300-second "Long" timer loaded and counting past zero switched on. Each
 * test builds its own service through start(), drives it by direct calls and broadcasts, and moves
 * the clock with AppHost.idle. It then checks timer durations and states, the "Expire_Times"
 * preference, the wake lock and posted notifications.
 */
package com.velvalor.multitimer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.velvalor.CustomAppHelper;
import com.velvalor.MultiRoundCounter.TimerStates;
import com.velvalor.ScreenReceiver;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

/** The service's rules: lifting a timer at or below zero, saving and restoring expiry times. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    /**
     * Returns a service holding both timers. "Long" is written to the database before the service
     * starts, so the final initTimers call loads it with "Default". That is why starting all
     * timers later gives two running timers.
     */
    private WorkoutTimerService start() {
        AppHost host = new AppHost();
        CustomAppHelper.initTimers(RuntimeEnvironment.getApplication());
        WorkoutTimerDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .addWorkoutTimer(new WorkoutTimerData("Long", 1, 300, 0, 0, 0));
        WorkoutTimerService s = host.startService();
        // Counting past zero must be on before the timers are loaded, or an expired timer would
        // not reach the -5 seconds the first test expects.
        s.setGoPastZero(true);
        s.initTimers();
        return s;
    }

    @Test
    public void adjustingAtOrBelowZeroLiftsTheTimerFirst() {
        WorkoutTimerService s = start();
        s.startTimer("Default", false);
        // 35.5 s of idling on a 30-second timer reaches zero after 30 s, then counts five more
        // whole seconds to -5 while the state shows EXPIRED.
        AppHost.idle(35500);
        assertEquals(-5, s.getRoundTimer("Default").getTimerDurationSeconds());
        assertEquals(TimerStates.EXPIRED, s.getRoundTimer("Default").getCurrentTimerState());
        // The result is 11, not -5 + 10 = 5, so the negative count is dropped before the ten
        // seconds are added, and the timer counts down again.
        s.adjustTime("Default", 10);
        assertEquals(11, s.getRoundTimer("Default").getTimerDurationSeconds());
        assertEquals(TimerStates.COUNT_DOWN, s.getRoundTimer("Default").getCurrentTimerState());
        // Taking 30 seconds from 11 stops at 0 instead of going to -19.
        s.adjustTime("Default", -30);
        assertEquals(0, s.getRoundTimer("Default").getTimerDurationSeconds());
    }

    @Test
    public void expiryTimesAreSavedForRunningTimersAndReadBackByName() {
        WorkoutTimerService s = start();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        // With nothing running, scheduling writes no "Expire_Times" entry at all.
        s.scheduleTimer();
        assertNull(prefs.getString("Expire_Times", null));

        s.startTimer("Default", false);
        s.startTimer("Long", false);
        s.scheduleTimer();
        // The clock does not move between scheduling and this read, so each saved expiry is
        // exactly now plus the timer's full length: 30000 ms for "Default" and 300000 ms for
        // "Long".
        long now = ShadowSystem.currentTimeMillis();
        String saved = prefs.getString("Expire_Times", "");
        assertTrue(saved, saved.contains("Default," + (now + 30000) + ","));
        assertTrue(saved, saved.contains("Long," + (now + 300000) + ","));

        s.resetAllTimers();
        s.initTimers();
        // The string is read in name,millis pairs. "Long" ends two minutes out and starts with 120
        // s left. "Gone" names no timer, and "Default" has the unparsable time "soon". Both are
        // skipped without stopping the rest of the read, so "Default" stays idle.
        s.initTimers("Long," + (now + 120000) + ",Gone," + now + ",Default,soon,");
        assertEquals(120, s.getRoundTimer("Long").getTimerDurationSeconds());
        assertTrue(s.isStarted("Long"));
        assertFalse(s.isStarted("Default"));
        // A time read back for a timer that still runs sets what is left; it is not added.
        s.initTimers("Long," + (now + 60000) + ",");
        assertEquals(60, s.getRoundTimer("Long").getTimerDurationSeconds());

        // Stopping every timer removes the saved entry instead of leaving stale expiry times
        // behind.
        s.stopAllTimers();
        assertNull(prefs.getString("Expire_Times", null));
    }

    @Test
    public void startAllLeavesARunningTimerAsItIsAndStopAllReleasesTheWakeLock() {
        WorkoutTimerService s = start();
        s.startTimer("Default", false);
        s.startAllTimers();
        // "Default" was already running, so a count of two shows starting all did not add it a
        // second time.
        assertEquals(2, s.getRunningTimers().size());
        s.stopAllTimers();
        assertTrue(s.getRunningTimers().isEmpty());
        // The latest wake lock the shadow recorded is the service's, and stopping all timers must
        // release it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void screenAndHeadsetBroadcastsReachTheService() {
        WorkoutTimerService s = start();
        // The broadcasts go out through the service's own context, and idling lets the receivers
        // run before the checks.
        s.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A headset-plug "state" of 1 means plugged in, which the service records in isHeadphone.
        s.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.idle(100);
        assertFalse(ScreenReceiver.wasScreenOn);
        assertTrue(s.isHeadphone);

        // With the screen off, a hidden app's timers post no notification.
        s.appHidden();
        s.startTimer("Default", false);
        AppHost.idle(3000);
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        s.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.idle(1000);
        assertTrue(ScreenReceiver.wasScreenOn);
        // The timer started 3000 + 1000 ms of idling ago, so its 30 seconds read 0:26 in the
        // notification with id 650 once the screen is back on.
        assertEquals("Default: 0:26", "" + shadowOf(nm).getNotification(650).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
