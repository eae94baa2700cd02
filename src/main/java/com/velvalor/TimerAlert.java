/*
 * Shows a dialog with hour, minute and second pickers seeded from the public fields, and on Ok
 * copies the picked values back into those fields and notifies Observers. Cancel closes the dialog
 * without notifying. Range and limit setters act on pickers built in the constructor, so they must
 * be called before show. setTimeLimit attaches one shared checker that adds the picker being
 * changed to the other two as total seconds and compares that against the bounds.
 */
package com.velvalor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Observable;

public class TimerAlert extends Observable {
	
	public int hour = 0;
	public int min = 0;
	public int sec = 0;
	AlertDialog.Builder mAlert;
	private MyNumberPicker hourPicker;
	private MyNumberPicker minPicker;
	private MyNumberPicker secPicker;
	private Context mContext;
	public static final int MAX_HOURS = 12;
	/**
	 * The defaults keep max below min, which disables both limit checks until setTimeLimit is
	 * called.
	 */
	private int max_limit = -1;
	private int min_limit = 9999;

	public TimerAlert (Context context) {
		mContext = context;
		initialize();
	}
	
	/**
	 * The fields are copied before initialize so the pickers start at these values; millisec is
	 * not used.
	 */
	public TimerAlert (Context context, TimerData data) {
		mContext = context;
		hour = data.hour;
		min = data.min;
		sec = data.sec;
		initialize();
	}

	private void initialize() {
		mAlert = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.timer_alert, null);
        hourPicker = (MyNumberPicker) v.findViewById(R.id.hourPicker);
        hourPicker.setRange(0, MAX_HOURS);
        hourPicker.setHeader("Hour");
        hourPicker.setValue(hour);
        minPicker = (MyNumberPicker) v.findViewById(R.id.minPicker);
        minPicker.setRange(0, 59);
        minPicker.setHeader("Min");
        minPicker.setValue(min);
        secPicker = (MyNumberPicker) v.findViewById(R.id.secPicker);
        secPicker.setRange(0,  59);
        secPicker.setHeader("Sec");
        secPicker.setValue(sec); 
        mAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					// A failure reading any picker is swallowed: fields already read keep the new
					// values, the rest keep old ones, and observers are still notified.
					try {
						hour = hourPicker.getInt();
						min = minPicker.getInt();
						sec = secPicker.getInt();
					} catch (Exception e) { }
					// Observable's notifyObservers does nothing unless setChanged was called
					// first.
					setChanged();
					notifyObservers();
				}
			});
        mAlert.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

        mAlert.setView(v);
	}

	public void setAlertHeader(String header) {
		mAlert.setTitle(header);
	}
	
	public void setHourLimits(int min, int max) {
		hourPicker.setRange(min, max);
	}

	public void setMinuteLimits(int min, int max) {
		minPicker.setRange(min, max);
	}

	public void setSecondLimits(int min, int max) {
		secPicker.setRange(min, max);
	}
	
	/**
	 * Both bounds are in seconds.
	 */
	public void setTimeLimit(int min_secs, int max_secs) {
		max_limit = max_secs;
		min_limit = min_secs;
		secPicker.addLimitChecker(limitChecker);
		minPicker.addLimitChecker(limitChecker);
		hourPicker.addLimitChecker(limitChecker);
	}

	private MyNumberPicker.LimitChecker limitChecker = new MyNumberPicker.LimitChecker() {
		// Pickers other than the three contribute a total of 0. Example: with min_limit 30, hour
		// 0, minutes 0 and the second picker moving to 20, the total is 20, which is below 30, so
		// this returns true.
		public boolean hitMinLimit(MyNumberPicker numberInstance, double value) {
			boolean result = false;
			if (max_limit < min_limit) return result;
			int total_secs = 0;
			if (numberInstance == secPicker) {
				total_secs += (int)value;
				total_secs += minPicker.getInt()*60;
				total_secs += hourPicker.getInt()*3600;
			} else if (numberInstance == minPicker) {
				total_secs += (int)(value*60.0);
				total_secs += secPicker.getInt();
				total_secs += hourPicker.getInt()*3600;
			} else if (numberInstance == hourPicker) {
				total_secs += (int)(value*3600.0);
				total_secs += secPicker.getInt();
				total_secs += minPicker.getInt()*60;
			}
			if (total_secs < min_limit) {
				result = true;
			}
			return result;
		}
		
		// Example: with max_limit 3600 and the minute picker at 1, moving the hour picker to 1
		// gives 3600 + 60 = 3660, which is above 3600, so this returns true.
		public boolean hitMaxLimit(MyNumberPicker numberInstance, double value) {
			boolean result = false;
			if (max_limit < min_limit) return result;
			
			int total_secs = 0;
			if (numberInstance == secPicker) {
				total_secs += (int)value;
				total_secs += minPicker.getInt()*60;
				total_secs += hourPicker.getInt()*3600;
			} else if (numberInstance == minPicker) {
				total_secs += (int)(value*60.0);
				total_secs += secPicker.getInt();
				total_secs += hourPicker.getInt()*3600;
			} else if (numberInstance == hourPicker) {
				total_secs += (int)(value*3600.0);
				total_secs += secPicker.getInt();
				total_secs += minPicker.getInt()*60;
			}

			if (total_secs > max_limit) {
				result = true;
			}
			return result;
		}
	};

	public void show() {
        // Builder.show creates the dialog, so its window attributes can only be widened to fill
        // the parent afterwards.
        Dialog d = mAlert.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        d.getWindow().setAttributes(lp);
	}
}
