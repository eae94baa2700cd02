/*
 * Holds a duration as hour, minute, second and millisecond fields, with isSet marking whether one
 * was assigned.
 */
package com.velvalor;

public class TimerData {
	public int hour = 0;
	public int min = 0;
	public int sec = 0;
	public int millisec = 0;
	public boolean isSet = false;
	
	public TimerData() { }

	public TimerData(int seconds) {
		setDurationSeconds(seconds);
	}
	
	public TimerData(TimerData t) {
		this.hour = t.hour;
		this.min = t.min;
		this.sec = t.sec;
		this.millisec = t.millisec;
		this.isSet = t.isSet;		
	}
	
	/**
	 * Example: 3725 gives hour 1, min 62-60=2, sec 3725-120-3600=5; millisec is cleared.
	 */
	public void setDurationSeconds(int seconds) {
		isSet = true;
		hour = seconds/3600;
		min = seconds/60-hour*60;
		sec = seconds-min*60-hour*3600;
		millisec = 0;
	}

	public long getMilliseconds() {
		// The sum is multiplied in int before widening to long.
		return  ((hour*3600 + min*60 + sec)*1000) + millisec;
	}
	
	public int getDurationSeconds() {
		return (hour*3600 + min*60 + sec);
	}
}
