/*
 * Checks the counting rules underneath the timers: MultiRoundCounter's phase order and listener
 * calls, its choice between stopping and running on at zero, EasyTimer's clamped adjustment and
 * its start and stop accounting, and AppHelper's time formatting and parsing. Time moves only
 * through AppHost.idle, which advances the main looper's clock, so every count comes from the
 * timers' posted ticks.
 */
package com.velvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalor.MultiRoundCounter.TimerStates;
import com.velvalor.multitimer.free.AppHost;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The counting rules the timer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {
    @Test
    public void roundsStepThroughPrepWorkWarningRestAndExpire() {
        // 2 rounds of 10 s with 3 s prep, 4 s rest and the warning from 5 s left.
        MultiRoundCounter m = new MultiRoundCounter(RuntimeEnvironment.getApplication(),
                new WorkoutTimerData("Sets", 2, 10, 4, 5, 3));
        // Each expiry callback is recorded as "previous>next", so the order of the phase changes
        // can be compared at the end.
        List<String> seen = new ArrayList<String>();
        m.addOnTimerExpireListener((name, prev, next) -> seen.add(prev + ">" + next));
        assertEquals(TimerStates.INIT_SEQUENCE, m.getCurrentTimerState());
        m.startTimer();
        // Ticks come every 900 ms, so each phase ends at the first tick past its length.
        AppHost.idle(4500);
        // After 4.5 s the 3 s prep has passed, so round 1 is counting down.
        assertEquals(TimerStates.COUNT_DOWN, m.getCurrentTimerState());
        AppHost.idle(5000);
        // At 9.5 s the round is about 6.5 s in, so fewer than 5 s of its 10 s remain and the
        // warning phase is on.
        assertEquals(TimerStates.WARNING, m.getCurrentTimerState());
        AppHost.idle(5500);
        // At 15 s round 1 has ended and rest has begun, and the round text already names the
        // second round.
        assertEquals(TimerStates.REST_SEQUENCE, m.getCurrentTimerState());
        assertEquals("Round 2 of 2", m.getRoundText());
        // Twenty more seconds cover the 4 s rest and the 10 s second round.
        AppHost.idle(20000);
        assertTrue(m.isExpired());
        // The count-down to warning steps never reach the listener; only the four changes listed
        // are reported.
        assertEquals(List.of("INIT_SEQUENCE>COUNT_DOWN", "WARNING>REST_SEQUENCE", "REST_SEQUENCE>COUNT_DOWN", "WARNING>EXPIRED"), seen);
    }

    @Test
    public void goPastZeroKeepsCountingOtherwiseTheTimerStopsAtZero() {
        // Both counters run one 2 s round with no rest, warning or prep, and only goesOn has
        // goPastZero set.
        MultiRoundCounter stops = new MultiRoundCounter(RuntimeEnvironment.getApplication(), new WorkoutTimerData("a", 1, 2, 0, 0, 0));
        MultiRoundCounter goesOn = new MultiRoundCounter(RuntimeEnvironment.getApplication(), new WorkoutTimerData("b", 1, 2, 0, 0, 0));
        goesOn.setGoPastZero(true);
        stops.startTimer();
        goesOn.startTimer();
        // After 6 s, stops is held at 0 and no longer started, while goesOn is expired but still
        // started and shows -3 s.
        AppHost.idle(6000);
        assertEquals(0, stops.getTimerDurationSeconds());
        assertFalse(stops.isStarted());
        assertTrue(goesOn.isExpired());
        assertTrue(goesOn.isStarted());
        assertEquals(-3, goesOn.getTimerDurationSeconds());
    }

    @Test
    public void easyTimerAdjustNeverGoesBelowZero() {
        EasyTimer t = new EasyTimer(new TimerData(10), (o, d) -> { });
        // Adjustments are in milliseconds: 10 s less 4000 ms leaves 6 s, a further 9000 ms would
        // give -3 s but is held at 0, and another cut leaves it at 0.
        t.adjustTime(-4000);
        assertEquals(6, t.getTime().getDurationSeconds());
        t.adjustTime(-9000);
        assertEquals(0, t.getTime().getDurationSeconds());
        t.adjustTime(-1000);
        assertEquals(0, t.getTime().getDurationSeconds());
    }

    @Test
    public void easyTimerStopFoldsOnlyARunningStretch() {
        EasyTimer t = new EasyTimer(new TimerData(10), (o, d) -> { });
        // A stop before any start, and a second stop in a row, change nothing; only the 2 s and 1
        // s running stretches come off the 10 s, leaving 7.
        t.stopTimer();
        t.startTimer();
        AppHost.idle(2000);
        t.stopTimer();
        t.stopTimer();
        t.startTimer();
        AppHost.idle(1000);
        assertEquals(7, t.getTime().getDurationSeconds());
    }

    @Test
    public void timeStringsFormatAndParse() {
        // An int argument is seconds and a long is milliseconds: 3725 s reads 1:02:05, 65 s drops
        // the hour as 1:05, and a negative value keeps its minus sign in front.
        assertEquals("1:02:05", AppHelper.getTimeString(3725));
        assertEquals("1:05", AppHelper.getTimeString(65));
        assertEquals("-0:05", AppHelper.getTimeString(-5));
        // Milliseconds add a three-digit fraction, so 5250 ms reads 05.250; the two-argument form
        // with 0 leaves the fraction out, so 65000 ms reads 1:05.
        assertEquals("05.250", AppHelper.getTimeString(5250L));
        assertEquals("1:02:05.250", AppHelper.getTimeString(3725250L));
        assertEquals("1:05", AppHelper.getTimeString(65000L, 0));
        assertEquals(3725, AppHelper.parseTimeString("1:02:05"));
        // The unreadable part of x:05 adds nothing, giving 5, while null and the text null both
        // parse to 0.
        assertEquals(5, AppHelper.parseTimeString("x:05"));
        assertEquals(0, AppHelper.parseTimeString(null));
        assertEquals(0, AppHelper.parseTimeString("null"));
    }
}
