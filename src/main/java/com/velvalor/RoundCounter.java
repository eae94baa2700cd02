/*
 * Runs a multi-round interval workout as a state machine on top of EasyTimer. There is an optional
 * prep phase, then a work countdown for each round that switches to a warning near its end, with
 * an optional rest between rounds, until all rounds are done. Each phase gets a fresh EasyTimer
 * whose observable calls update on every tick. update detects when a phase ends, moves the round
 * and phase on through setNextTimerState, and notifies change listeners on each whole-second
 * change and expire listeners when a phase ends. The started flag carries the run or pause intent
 * across phase changes, so a running workout continues into the next phase, while next, previous
 * and reset round leave it paused.
 */
package com.velvalor;

import android.content.Context;

import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RoundCounter implements Observer
{
	/**
	 * Tick interval in milliseconds given to each EasyTimer this class creates.
	 */
	public static final int INTERVAL_MS = 100;

	/**
	 * INIT_SEQUENCE is prep before round one, COUNT_DOWN and WARNING are the work phase,
	 * REST_SEQUENCE is the break between rounds, and EXPIRED follows the last round.
	 */
	public enum TimerStates
	{
		INIT_SEQUENCE,
		COUNT_DOWN,
		WARNING,
		REST_SEQUENCE,
		EXPIRED,
	}

	public TimerStates currentTimerState = TimerStates.INIT_SEQUENCE;
	public WorkoutTimerData currentTimerData;
	public EasyTimer timer;
	/**
	 * One-based round number, kept between 1 and currentTimerData.rounds by every method that
	 * changes it.
	 */
	public int current_round = 1;
	/**
	 * Run intent rather than timer state: setNextTimerState starts the new phase's timer only when
	 * this is true.
	 */
	public boolean started = false;
	Thread t = null;
	Context mContext;
	public interface OnTimerExpireListener
	{
		/**
		 * Receives the phase that just ended and the phase now current, for example COUNT_DOWN
		 * then REST_SEQUENCE.
		 */
		public void onTimerExpired(TimerStates prev_state, TimerStates new_state);
	}
	public interface OnTimerChangeListener
	{
		public void onTimerChange();
	}


	ArrayList<OnTimerExpireListener> mTimerExpiredListeners;
	ArrayList<OnTimerChangeListener> mTimerChangeListeners;
	
	/**
	 * Called after the state has already moved on, so currentTimerState here is the new phase.
	 */
	protected void notifyOnTimerExpiredListeners(TimerStates prev_state)
	{
		int nl = mTimerExpiredListeners.size();
		for(int i=0; i<nl; i++)
		{
			mTimerExpiredListeners.get(i).onTimerExpired(prev_state, currentTimerState);
		}
	}

	protected void notifyOnTimerChangeListeners()
	{
		int nl = mTimerChangeListeners.size();
		for(int i=0; i<nl; i++)
		{
			mTimerChangeListeners.get(i).onTimerChange();
		}
	}

	/**
	 * A listener already registered is ignored, so each is notified once per event.
	 */
	public void addOnTimerExpireListener(OnTimerExpireListener listener)
	{
		if(!mTimerExpiredListeners.contains(listener))
			mTimerExpiredListeners.add(listener);
	}
	
	public void addOnTimerChangeListener(OnTimerChangeListener listener)
	{
		if(!mTimerChangeListeners.contains(listener))
			mTimerChangeListeners.add(listener);
	}

	public void removeOnTimerExpireListener(OnTimerExpireListener listener)
	{
		if(mTimerExpiredListeners.contains(listener))
			mTimerExpiredListeners.remove(listener);
	}

	public void removeOnTimerChangeListener(OnTimerChangeListener listener)
	{
		if(mTimerChangeListeners.contains(listener))
			mTimerChangeListeners.remove(listener);
	}

	/**
	 * Builds the first phase timer through setNewTimer, at round one and not running.
	 */
	public RoundCounter(Context context,WorkoutTimerData workoutData)
	{
		mContext = context;
		setNewTimer(workoutData);
		mTimerExpiredListeners = new ArrayList<OnTimerExpireListener>();
		mTimerChangeListeners = new ArrayList<OnTimerChangeListener>();
	}

	/**
	 * Stops the timer when the counter is garbage collected.
	 */
	@Override 
	protected void finalize()
	{
		if(timer != null)
		{
			timer.stopTimer();
			timer=null;
		}
	}

	/**
	 * Keeps its own WorkoutTimerData built from the argument, stops any old timer, and resetTimer
	 * then installs the first phase's timer at round one, paused.
	 */
	public void setNewTimer(WorkoutTimerData workoutData)
	{
		currentTimerData = new WorkoutTimerData(workoutData);
	    if (timer != null)
	        timer.stopTimer();
	    timer = new EasyTimer(new TimerData(currentTimerData.round_time_sec),this,INTERVAL_MS);
	    resetTimer();
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isExpired() 
	{
		return currentTimerState == TimerStates.EXPIRED;
	}

	public WorkoutTimerData getWorkoutTimerData()
	{
		return currentTimerData;
	}

	public int getCurrentRound()
	{
		return current_round;
	}

	public int getTotalRounds()
	{
		return currentTimerData.rounds;
	}

	/**
	 * Installs the timer for the requested phase, falling back to the work countdown when that
	 * phase has no time; with rest_time_sec 0, a request for REST_SEQUENCE starts COUNT_DOWN at
	 * round_time_sec. A running counter keeps running into the new phase.
	 */
	private void setNextTimerState(TimerStates nextState)
	{
		switch(nextState)
		{
		case INIT_SEQUENCE: 
			if(currentTimerData.prep_time_sec>0)
			{
				setTimer(TimerStates.INIT_SEQUENCE, currentTimerData.prep_time_sec);
			}
			else
			{
				setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
			}

			if(started)
				startTimer();
			break;

		case REST_SEQUENCE: 
			if(currentTimerData.rest_time_sec>0)
			{
				setTimer(TimerStates.REST_SEQUENCE, currentTimerData.rest_time_sec);
			}
			else
			{
				setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
			}

			if(started)
				startTimer();
			break;

		case COUNT_DOWN: 
		{
			setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
			if(started)
				startTimer();
		}
		break;

		// EXPIRED builds no new timer; it only stops the current one and clears started.
		case EXPIRED:
			currentTimerState = TimerStates.EXPIRED;
			stopTimer();
			break;
		}
	}

	/**
	 * Acts only during rest; the countdown starts at once and keeps running if the counter was
	 * started.
	 */
	public void skipRest()
	{
		if(currentTimerState == TimerStates.REST_SEQUENCE)
		{
			setNextTimerState(TimerStates.COUNT_DOWN);
		}
	}

	/**
	 * Shifts the time left in the current phase; if this lifts it above warning_time_sec, update
	 * moves WARNING back to COUNT_DOWN.
	 */
	public void adjustTime(int milliseconds)
	{
		if(timer!=null)
		{
			timer.adjustTime(milliseconds);
		}
	}

	/**
	 * Last whole-seconds value reported, so change listeners fire once per second rather than on
	 * every tick.
	 */
	int prev_secs;

	@Override
	public void update(Observable observable, Object data)
	{
		if(observable instanceof EasyTimer.TimerObservable)
		{
			if(prev_secs!=timer.getTime().getDurationSeconds())
			{
				notifyOnTimerChangeListeners();
				prev_secs = timer.getTime().getDurationSeconds();
			}

			// When a phase ends, prep or rest leads to the countdown, and a finished countdown
			// leads to rest and the next round, or to EXPIRED after the last. With rounds 3, the
			// countdown ending in round 2 moves to round 3 and rest, and the one ending in round 3
			// moves to EXPIRED.
			if(timer.isExpired())
			{
				TimerStates prev_state = currentTimerState;
				if(currentTimerState==TimerStates.INIT_SEQUENCE || currentTimerState==TimerStates.REST_SEQUENCE)
				{
					//Start round
					setNextTimerState(TimerStates.COUNT_DOWN);
				}
				else 
				{
					//Check to see if we are going to trigger a round
					if(current_round<currentTimerData.rounds)
					{
						++current_round;
						setNextTimerState(TimerStates.REST_SEQUENCE);
					}
					else
					{
						//End rounds
						setNextTimerState(TimerStates.EXPIRED);
					}
				}

				//Trigger timer expiration
				notifyOnTimerExpiredListeners(prev_state);
			}
			else
			{
				//Still active
				switch(currentTimerState)
				{
				// With warning_time_sec 10, a countdown at 11 seconds stays COUNT_DOWN and at 10
				// becomes WARNING; prep and rest are left unchanged.
				case COUNT_DOWN:
					if(timer.getTime().getDurationSeconds()<=currentTimerData.warning_time_sec)
					{
						currentTimerState = TimerStates.WARNING;
					}
					else
					{
						currentTimerState = TimerStates.COUNT_DOWN;
					}
					break;

				case WARNING: 
					if(timer.getTime().getDurationSeconds()<=currentTimerData.warning_time_sec)
					{
						currentTimerState = TimerStates.WARNING;
					}
					else
					{
						currentTimerState = TimerStates.COUNT_DOWN;
					}
				}
			}
		}
	}
	
	public TimerStates getCurrentTimerState()
	{
		return currentTimerState;
	}

	/**
	 * Returns 0 when there is no timer.
	 */
	public int getTimerDurationSeconds()
	{
		int dur = 0;
		if(timer!=null)
		{
			dur = timer.getTime().getDurationSeconds();
		}
		return dur;
	}

	public void startTimer() 
	{
		timer.startTimer();
		started = true;
	}

	public void stopTimer() 
	{
		timer.stopTimer();
		started = false;
	}

	/**
	 * Back to round one, paused, in prep when prep_time_sec is positive, otherwise in the
	 * round-one countdown.
	 */
	public void resetTimer()
	{
		current_round = 1;
		started = false;
		if(currentTimerData.prep_time_sec>0)
		{
			setTimer(TimerStates.INIT_SEQUENCE, currentTimerData.prep_time_sec);
		}
		else
		{
			setTimer(TimerStates.COUNT_DOWN, currentTimerData.round_time_sec);
		}
	}

	/**
	 * Each phase uses a new EasyTimer, reset so it starts from time_sec; the previous one is
	 * stopped first.
	 */
	private void setTimer(TimerStates state,int time_sec)
	{
		currentTimerState = state;
		if(timer != null)
		{
			timer.stopTimer();
		}
		timer = new EasyTimer(new TimerData(time_sec),this,INTERVAL_MS);
		timer.resetTimer();
	}

	/**
	 * Moves to the next round, capped at rounds, and enters its rest, or its countdown when there
	 * is no rest. If the counter was running, setNextTimerState starts the new timer first;
	 * started is then cleared and the timer reset, which leaves the counter paused.
	 */
	public void goNextRound() 
	{
		if(current_round<currentTimerData.rounds)
			++current_round;
		setNextTimerState(TimerStates.REST_SEQUENCE);
		started = false;
		timer.resetTimer();
	}

	/**
	 * From round 3 this gives round 2 in REST_SEQUENCE, from round 2 it gives round 1 in
	 * INIT_SEQUENCE, and at round 1 it restarts the prep.
	 */
	public void goPrevRound()
	{
		if(current_round>1)
		{
			--current_round;
			if(current_round>1)
			{
				setNextTimerState(TimerStates.REST_SEQUENCE);
			}
			else
			{
				setNextTimerState(TimerStates.INIT_SEQUENCE);
			}
		}
		else
		{
			setNextTimerState(TimerStates.INIT_SEQUENCE);
		}
		started = false;
		timer.resetTimer();
	}

	/**
	 * Restarts the current round from its lead-in, which is prep for round one and rest for later
	 * rounds, and leaves it paused.
	 */
	public void resetRound() 
	{
		if(current_round==1)
		{
			setNextTimerState(TimerStates.INIT_SEQUENCE);
		}
		else
		{
			setNextTimerState(TimerStates.REST_SEQUENCE);
		}
		started = false;
		timer.resetTimer();
	}

	/**
	 * For example "Round 2 of 5".
	 */
	public String getRoundText()
	{
		return "Round "+current_round+" of "+getWorkoutTimerData().rounds;
	}

	/**
	 * Prep counts as rest here.
	 */
	public boolean isRestState()
	{
		return currentTimerState==TimerStates.INIT_SEQUENCE || currentTimerState==TimerStates.REST_SEQUENCE; 
	}

	public boolean isWorkState()
	{
		return currentTimerState==TimerStates.COUNT_DOWN || currentTimerState==TimerStates.WARNING; 
	}

	/**
	 * During prep or rest this shows the full length of the coming round, not the time left; with
	 * round_time_sec 180 it formats 180 seconds.
	 */
	public String getTimerText()
	{
		int duration_left = getTimerDurationSeconds();
		String timerText;
		if(isWorkState())
		{
			timerText = AppHelper.getTimeString(duration_left);
		}
		else
		{
			timerText = AppHelper.getTimeString(getWorkoutTimerData().round_time_sec);
		}
		return timerText;
	}
}
