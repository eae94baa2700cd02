/*
 * Drives a countdown or count-up timer on an Android Handler. startTimer records the wall-clock
 * start and posts this Runnable. Each run rebuilds the live TimerData from the start time and a
 * carried offset, notifies the registered Observer, and reposts itself after intervalMs. stopTimer
 * folds the elapsed stretch into offset so a later start resumes, while resetTimer restores the
 * configured duration. Unless goPastZero is set, a countdown that reaches zero stops after one
 * last notification. getTime hands out the live TimerData, which each tick rewrites.
 */
package com.velvalor;

import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

public class EasyTimer implements Runnable {
    /**
     * Wall-clock ms of the last startTimer, or 0 after a reset.
     */
    private long startTime;
    /**
     * Milliseconds carried across starts: the configured duration after a reset, then the
     * remaining time for a countdown or the elapsed time for a count-up.
     */
    private long offset;
    /**
     * Bound to the constructing thread's looper, so ticks run on that thread.
     */
    private Handler handler = new Handler();
    private int intervalMs = 250;
    private boolean countUp = false;
    private boolean running = false;
    private boolean goPastZero = false;
    /**
     * setTimer holds the configured duration; runningTimer is the object each tick rewrites.
     */
    private TimerData setTimer, runningTimer;

    private TimerObservable observable;

    /**
     * Starts stopped, with offset at the given duration and obs as the only observer.
     */
    public EasyTimer(TimerData timer, Observer obs) {
        setTimer = new TimerData(timer);
        runningTimer = new TimerData(setTimer);
        resetTimer();

        observable = new TimerObservable();
        observable.addObserver(obs);

    }

    @Override
    protected void finalize() {
        stopTimer();
    }


    /**
     * intervalMs changes after the main constructor, which is fine because nothing is posted until
     * startTimer.
     */
    public EasyTimer(TimerData timer, Observer obs, int interval) {
        this(timer, obs);
        intervalMs = interval;
    }

    public TimerData getTime() {
        return runningTimer;
    }

    public void setCountUp(boolean flag) {
        countUp = flag;
    }

    public void setPastZero(boolean flag) {
        goPastZero = flag;
    }


    /**
     * Stores the given object itself and resets, so later edits to it show up at the next reset.
     */
    public void setTimer(TimerData timer) {
        setTimer = timer;
        resetTimer();
    }

    /**
     * Does not notify observers. Callers see the restored values through getTime, or on the next
     * tick after a start.
     */
    public void resetTimer() {
        if (handler != null)
            handler.removeCallbacks(this);

        runningTimer = new TimerData(setTimer);
        startTime = 0;
        offset = runningTimer.getMilliseconds();
        running = false;
    }

    public void startTimer() {
        // A running stretch is folded into offset first, and its tick chain dropped.
        stopTimer();
        startTime = System.currentTimeMillis();
        running = true;
        if (handler != null)
            handler.postDelayed(this, intervalMs);
    }

    /**
     * Time since startTimer is folded into offset so a later start resumes. Counting down from an
     * offset of 60000 after 15000 ms leaves 45000. A timer that is not running keeps its offset.
     */
    public void stopTimer() {

        if (running && countUp) {
            offset += System.currentTimeMillis() - startTime;
        } else if (running) {
            offset += startTime - System.currentTimeMillis();
        }

        if (handler != null)
            handler.removeCallbacks(this);
        running = false;
    }

    public void setIntervalMs(int delay) {
        intervalMs = delay;
    }

    /**
     * Shifts the timer by milliseconds. The whole amount goes to offset, but only whole seconds go
     * to the displayed sec, which may pass 59 until the next tick rebuilds the fields. A change
     * that would take the duration below zero clamps it to zero instead: at 30 s, adjusting by
     * -45000 subtracts 30000 from offset and 30 from sec. At zero or below, a negative change does
     * nothing.
     */
    public void adjustTime(int milliseconds) {

        if (runningTimer.getDurationSeconds() + milliseconds / 1000 >= 0) {
            offset += milliseconds;   // actual time
            runningTimer.sec += milliseconds / 1000;  // displayed time
        } else if (runningTimer.getDurationSeconds() > 0) {
            offset += runningTimer.getDurationSeconds() * -1000; // actual time
            runningTimer.sec += runningTimer.getDurationSeconds() * -1; // displayed time
        }
    }


    private void countUpTimer() {

        if (running) {
            // For 3725500 ms this yields 1 h, 2 min, 5 s, 500 ms. The seconds line subtracts only
            // the minutes, and the % 60 removes the hours.
            long millis = System.currentTimeMillis() - startTime + offset;

            runningTimer.sec = (int) (millis / 1000L);
            runningTimer.millisec = (int) (millis % 1000);
            runningTimer.hour = runningTimer.sec / 3600;
            runningTimer.min = (runningTimer.sec - runningTimer.hour * 3600) / 60;
            runningTimer.sec = (runningTimer.sec - (runningTimer.min * 60)) % 60;

            // negative time: only the largest unit keeps the sign, the smaller ones are made positive
            if (millis < 0)
                adjustForNegativeTime();
        }
    }

    /**
     * Example: -65500 ms splits into hour 0, min -1, sec -5 and millisec -500. The min branch
     * turns this into -1 min 5 s 500 ms. Only the first negative unit, counting down from the
     * largest, keeps its sign.
     */
    private void adjustForNegativeTime() {
        if (runningTimer.hour < 0) {
            runningTimer.min = Math.abs(runningTimer.min);
            runningTimer.sec = Math.abs(runningTimer.sec);
            runningTimer.millisec = Math.abs(runningTimer.millisec);
        } else if (runningTimer.min < 0) {
            runningTimer.sec = Math.abs(runningTimer.sec);
            runningTimer.millisec = Math.abs(runningTimer.millisec);
        } else if (runningTimer.sec < 0) {
            runningTimer.millisec = Math.abs(runningTimer.millisec);
        }
    }


    /**
     * Remaining time is startTime + offset - now, split the same way as the count-up. Without
     * goPastZero a negative remainder shows as all zeros. With it every field keeps its own sign,
     * because adjustForNegativeTime is not applied here.
     */
    private void countDownTimer() {

        if (running) {
            long millis = startTime + offset - System.currentTimeMillis();

            runningTimer.sec = (int) (millis / 1000L);
            runningTimer.millisec = (int) (millis % 1000);
            runningTimer.hour = runningTimer.sec / 3600;
            runningTimer.min = (runningTimer.sec - runningTimer.hour * 3600) / 60;
            runningTimer.sec = (runningTimer.sec - (runningTimer.min * 60)) % 60;

            if (!goPastZero && millis < 0) {
                runningTimer.millisec = runningTimer.sec = runningTimer.min = runningTimer.hour = 0;
            }
        }
    }


    /**
     * True when no field is positive, which also holds for any negative time.
     */
    public boolean isExpired() {
        if (runningTimer.min <= 0 && runningTimer.sec <= 0 && runningTimer.hour <= 0 && runningTimer.millisec <= 0)
            return true;

        return false;
    }


    @Override
    public void run() {
        // A post left over after a stop does nothing, because running is checked first.
        if (running) {
            if (countUp)
                countUpTimer();
            else
                countDownTimer();


            // timer is done, and not in forever loop
            if (!countUp && runningTimer.isSet && isExpired() && !goPastZero) {

                // Zeroing the duration and clearing running ends the chain. Nothing is reposted,
                // so this notification is the last one.
                runningTimer.setDurationSeconds(0);
                running = false;

                observable.updated();
                observable.notifyObservers();
            } else {
                observable.updated();
                observable.notifyObservers();
                // Reposting only after notifying keeps a single tick chain; startTimer and
                // stopTimer remove pending posts before changing state.
                handler.postDelayed(this, intervalMs);
            }
        }
    }


    /**
     * Subclass so that run can reach Observable's protected setChanged.
     */
    public class TimerObservable extends Observable {
        public void updated() {
            setChanged(); // mark as changed so notifyObservers reaches the observers
        }
    }
}
