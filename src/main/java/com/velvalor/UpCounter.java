/*
 * Provides a count-up timer by wrapping an EasyTimer that is set to count up, and passes that
 * timer's change notifications on to registered OnTimerChangeListeners. resetTimer replaces the
 * EasyTimer with a fresh one rather than clearing it, so the timer, its time and its interval
 * always come from the latest reset.
 */
package com.velvalor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UpCounter implements Observer {

	public static final int INTERVAL_MS = 100;

	public EasyTimer timer;
	public boolean started = false;
	Thread t = null;
	private int report_interval_ms = INTERVAL_MS;
	Context mContext;

	ArrayList<OnTimerChangeListener> mTimerChangeListeners;

	protected void notifyOnTimerChangeListeners() {
		int nl = mTimerChangeListeners.size();

		for (int i = 0; i < nl; i++) {
			mTimerChangeListeners.get(i).onTimerChange();
		}
	}

	/**
	 * A listener already in the list is ignored, so each one is called at most once per change.
	 */
	public void addOnTimerChangeListener(OnTimerChangeListener listener) {
		if (!mTimerChangeListeners.contains(listener)) {
			mTimerChangeListeners.add(listener);
		}
	}

	/**
	 * The interval is stored as well, so timers made by later resets use it too.
	 */
	public void setReportInterval(int ms) {
		report_interval_ms = ms;
		if (timer != null) {
			timer.setIntervalMs(report_interval_ms);
		}
	}

	public void removeOnTimerChangeListener(OnTimerChangeListener listener) {
		if (mTimerChangeListeners.contains(listener)) {
			mTimerChangeListeners.remove(listener);
		}
	}

	public UpCounter(Context context) {
		mContext = context;
		resetTimer();
		mTimerChangeListeners = new ArrayList<OnTimerChangeListener>();
	}

	@Override
	protected void finalize() {
		if (timer != null) {
			timer.stopTimer();
			timer = null;
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Only notifications from an EasyTimer.TimerObservable reach the listeners.
	 */
	public void update(Observable observable, Object data) {
		if (observable instanceof EasyTimer.TimerObservable) {
			notifyOnTimerChangeListeners();
		}
	}

	public long getMilliseconds() {
		long dur = 0;
		if (timer != null) {
			dur = timer.getTime().getMilliseconds();
		}
		return dur;
	}

	public int getTimerDurationSeconds() {
		int dur = 0;
		if (timer != null) {
			dur = timer.getTime().getDurationSeconds();
		}
		return dur;
	}

	public void startTimer() {
		timer.startTimer();
		started = true;
	}

	public void stopTimer() {
		timer.stopTimer();
		started = false;
	}

	/**
	 * Stops the old timer, then builds a new EasyTimer from an empty TimerData, with this as its
	 * observer and the current report interval. The new timer is left stopped, and started reads
	 * false.
	 */
	public void resetTimer() {
		started = false;
		if (timer != null) {
			timer.stopTimer();
		}
		timer = new EasyTimer(new TimerData(), this, report_interval_ms);
		timer.setCountUp(true);
		timer.resetTimer();
	}

	public String getTimerText() {
		long duration_left = getMilliseconds();
		return AppHelper.getTimeString(duration_left);
	}

	public interface OnTimerChangeListener {
		public void onTimerChange();
	}

}
