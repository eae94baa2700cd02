/*
 * Runs a workout made of rounds, moving through a prep phase (INIT_SEQUENCE), work (COUNT_DOWN,
 * which becomes WARNING near the end), REST_SEQUENCE between rounds, and finally EXPIRED. Each
 * phase gets a new EasyTimer from setTimer, and this object observes it. update() turns its ticks
 * into change notifications whenever the whole seconds change. On expiry, update() advances the
 * phase or round and tells the expire listeners once. The started flag decides whether the next
 * phase's timer starts by itself, so a running workout flows from phase to phase and a stopped one
 * waits.
 */
package com.velvalor;

import android.content.Context;

import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MultiRoundCounter implements Observer {
	public interface OnTimerExpireListener {
		public void onTimerExpired(String TimerName, TimerStates prev_state, TimerStates current_state);
	}
	public interface OnTimerChangeListener {
		public void onTimerChange(String TimerName);
	}
	/**
	 * Tick period handed to each EasyTimer.
	 */
	public static final int INTERVAL_MS = 900;
	public enum TimerStates {
		INIT_SEQUENCE, COUNT_DOWN, WARNING, REST_SEQUENCE, EXPIRED };
	/**
	 * WARNING is entered and left only by update() while the work phase runs; every other state is
	 * set through setTimer or setNextTimerState.
	 */
	public TimerStates currentTimerState = TimerStates.INIT_SEQUENCE;
	/**
	 * Counts from 1 up to currentTimerData.rounds; it goes up when a rest begins, so the rest
	 * before round 2 already reads "Round 2 of N".
	 */
	public int current_round = 1;
	public boolean started = false;
	public EasyTimer timer;
	public WorkoutTimerData currentTimerData;
	
	/**
	 * Last seen whole-second value; starts at 0, and change listeners fire only when the timer
	 * reports a different one.
	 */
	int prev_secs;
	
	Thread t = null;
	private boolean goPastZero = false;
	/**
	 * Keeps a single expiry from being reported twice when the timer keeps reporting expiry on
	 * later ticks, as it can with goPastZero in EXPIRED.
	 */
	private boolean expireReported = false;
	Context mContext;

	ArrayList<OnTimerExpireListener> mTimerExpiredListeners;
	ArrayList<OnTimerChangeListener> mTimerChangeListeners;

	protected void notifyOnTimerExpiredListeners(TimerStates prev_state) {
		for (int i = 0, nl = this.mTimerExpiredListeners.size(); i < nl; ++i) {
			this.mTimerExpiredListeners.get(i).onTimerExpired(currentTimerData.name, prev_state, currentTimerState);
		}
	}

	protected void notifyOnTimerChangeListeners() {
		for (int i = 0, nl = this.mTimerChangeListeners.size(); i < nl; ++i)
			this.mTimerChangeListeners.get(i).onTimerChange(currentTimerData.name);
	}

	public void addOnTimerExpireListener(OnTimerExpireListener listener) {
		if (!this.mTimerExpiredListeners.contains(listener)) {
			this.mTimerExpiredListeners.add(listener);
		}
	}

	public void addOnTimerChangeListener(OnTimerChangeListener listener) {
		if (!this.mTimerChangeListeners.contains(listener)) {
			this.mTimerChangeListeners.add(listener);
		}
	}
	
	public void removeOnTimerExpireListener(OnTimerExpireListener listener) {
		if (this.mTimerExpiredListeners.contains(listener)) {
			this.mTimerExpiredListeners.remove(listener);
		}
	}

	public void removeOnTimerChangeListener(OnTimerChangeListener listener) {
		if (this.mTimerChangeListeners.contains(listener)) {
			this.mTimerChangeListeners.remove(listener);
		}
	}
	
	

	/**
	 * setNewTimer runs before the listener lists exist; this works because it only builds and
	 * resets a timer and never notifies anyone.
	 */
	public MultiRoundCounter(Context c, WorkoutTimerData _timerData) {
		mContext = c;
		setNewTimer(_timerData);
		mTimerExpiredListeners = new ArrayList<OnTimerExpireListener>();
		mTimerChangeListeners = new ArrayList<OnTimerChangeListener>();
	}

	protected void finalize() {
		if (timer != null) {
			timer.stopTimer();
			timer = null;
		}
	}

	/**
	 * Works on a copy of the data, then resetTimer goes back to round 1 and replaces the timer
	 * with a prep timer, or with a round timer when prep_time_sec is 0.
	 */
	public void setNewTimer(WorkoutTimerData _timerData) {
		currentTimerData = new WorkoutTimerData(_timerData);

		timer = new EasyTimer(new TimerData(currentTimerData.round_time_sec),
				this, INTERVAL_MS);
		timer.setPastZero(goPastZero);
		expireReported = false;
		resetTimer();
	}
	
	public void setGoPastZero(boolean flag) {
		goPastZero = flag;
		if(timer!=null) timer.setPastZero(goPastZero);
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isExpired() {
		return currentTimerState == TimerStates.EXPIRED;
	}
	
	public WorkoutTimerData getWorkoutTimerData() {
		return currentTimerData;
	}
	
	public int getCurrentRound() {
		return current_round;
	}
	public int getTotalRounds() {
		return currentTimerData.rounds;
	}
	/**
	 * A prep or rest length of 0 skips straight to the work phase. Example: with rest_time_sec 0,
	 * REST_SEQUENCE becomes COUNT_DOWN with round_time_sec.
	 */
	private void setNextTimerState(TimerStates nextState) {
		expireReported = false;
		switch (nextState) {
		case INIT_SEQUENCE:
			if(currentTimerData.prep_time_sec > 0) {
				setTimer(TimerStates.INIT_SEQUENCE, currentTimerData.prep_time_sec);
			} else {
				setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
			}
			if(started) startTimer();
			break;
		case REST_SEQUENCE:
			if(currentTimerData.rest_time_sec > 0) {
				setTimer(TimerStates.REST_SEQUENCE, currentTimerData.rest_time_sec);
			} else {
				setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
			}
			if(started) startTimer();
			break;
		case COUNT_DOWN:
			setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
			if(started) startTimer();
			break;
		case EXPIRED:
			currentTimerState = TimerStates.EXPIRED;
			// With goPastZero the timer keeps ticking past zero, so the display can keep counting
			// after the last round.
			if(!goPastZero) stopTimer();
			break;
		}
	}
	
	public void skipRest() {
		if(currentTimerState == TimerStates.REST_SEQUENCE) {
			setNextTimerState(TimerStates.COUNT_DOWN);
		}
	}
	
	public void adjustTime(int milliseconds) {
		if(timer != null) {
			timer.adjustTime(milliseconds);
		}
	}

	/* Here we pass along events from the timer to the Listeners here */
	public void update(Observable observable, Object data) {
		// Example with 3 rounds, prep 10, work 60 and rest 15: the prep expires into work, work
		// expires into round 2's rest, and so on. The third work phase expires into EXPIRED.
		if (observable instanceof EasyTimer.TimerObservable) {
			if(prev_secs != timer.getTime().getDurationSeconds()) {
				notifyOnTimerChangeListeners();
				prev_secs = timer.getTime().getDurationSeconds();
			}
			if (timer.isExpired()) {
				TimerStates prev_state = currentTimerState;
				if(currentTimerState == TimerStates.INIT_SEQUENCE || currentTimerState == TimerStates.REST_SEQUENCE) {
					setNextTimerState(TimerStates.COUNT_DOWN);
				} else {
					// next round or ending
					if(current_round < currentTimerData.rounds) {
						++current_round;
						setNextTimerState(TimerStates.REST_SEQUENCE);
					} else {
						// ending
						if(currentTimerState != TimerStates.EXPIRED){
							setNextTimerState(TimerStates.EXPIRED);
						}
					}
				}
				// prev_state is the phase that just ended, so listeners learn which phase expired
				// and which one follows.
				if(!expireReported) {
					notifyOnTimerExpiredListeners(prev_state);
					expireReported = true;
				}
			} else {
				// Recomputed on every tick, so adjustTime adding time can lift WARNING back to
				// COUNT_DOWN. With warning_time_sec 10, 11 seconds left is COUNT_DOWN and 10 is
				// WARNING.
				switch (currentTimerState) {
					case COUNT_DOWN:
						if(timer.getTime().getDurationSeconds() <= currentTimerData.warning_time_sec) {
							currentTimerState = TimerStates.WARNING;
						} else {
							currentTimerState = TimerStates.COUNT_DOWN;
						}
						break;
					case WARNING:
						if(timer.getTime().getDurationSeconds() <= currentTimerData.warning_time_sec) {
							currentTimerState = TimerStates.WARNING;
						} else {
							currentTimerState = TimerStates.COUNT_DOWN;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	public TimerStates getCurrentTimerState() {
		return currentTimerState;
	}

	public int getTimerDurationSeconds() {
		int dur = 0;
		if(timer != null) {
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

	public void resetTimer() {
		current_round = 1;
		started = false;
		expireReported = false;
		if(currentTimerData.prep_time_sec > 0) {
			setTimer(TimerStates.INIT_SEQUENCE, currentTimerData.prep_time_sec);
		} else {
			setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
		}
	}

	/**
	 * Stops the outgoing timer so that only the new one drives update(), and clears expireReported
	 * for the new phase.
	 */
	private void setTimer(TimerStates state, int time_sec) {
		currentTimerState = state;
		if(timer != null) {
			timer.stopTimer();
		}
		timer = new EasyTimer(new TimerData(time_sec), this, INTERVAL_MS);
		expireReported = false;
		timer.setPastZero(goPastZero);
		timer.resetTimer();
	}

	/**
	 * Stays on the last round when already there. setNextTimerState runs while started still holds
	 * its old value; started is then cleared and the new timer is reset.
	 */
	public void goNextRound() {
		if(current_round < currentTimerData.rounds) {
			++current_round;
		}
		setNextTimerState(TimerStates.REST_SEQUENCE);
		started = false;
		timer.resetTimer();
	}

	/**
	 * Going back from round 3 gives round 2's rest; going back from round 2 gives round 1, which
	 * restarts at the prep phase.
	 */
	public void goPrevRound() {
		if(current_round > 1) {
			--current_round;
			if(current_round > 1) {
				setNextTimerState(TimerStates.REST_SEQUENCE);
			} else {
				setNextTimerState(TimerStates.INIT_SEQUENCE);
			}
		} else {
			setNextTimerState(TimerStates.INIT_SEQUENCE);
		}
		started = false;
		timer.resetTimer();
	}
	
	/**
	 * Restarts the current round from its lead-in: the prep for round 1, the rest for any later
	 * round.
	 */
	public void resetRound() {
		if(current_round == 1) {
			setNextTimerState(TimerStates.INIT_SEQUENCE);	
		} else {
			setNextTimerState(TimerStates.REST_SEQUENCE);
		}

		started = false;
		timer.resetTimer();
	}
	
	public String getRoundText() {
		return "Round "+current_round+" of "+getWorkoutTimerData().rounds;
	}
	
	public boolean isRestState() {
		return currentTimerState == TimerStates.INIT_SEQUENCE || currentTimerState == TimerStates.REST_SEQUENCE;
	}
	
	public boolean isWorkState() {
		return currentTimerState == TimerStates.COUNT_DOWN || currentTimerState == TimerStates.WARNING;
	}
	
	
	/**
	 * Outside work phases (prep, rest, expired) the full round length is shown instead of the time
	 * left. Example: during rest with round_time_sec 60, this shows AppHelper.getTimeString(60).
	 */
	public String getTimerText() {
		String timerText;
		int duration_left = getTimerDurationSeconds();
		
		if(isWorkState()) {
			timerText = AppHelper.getTimeString(duration_left);
		} else {
			timerText = AppHelper.getTimeString(getWorkoutTimerData().round_time_sec);
		}
			
		return timerText;
	}
	
}
