/*
 * Shared helpers for the home-screen widget: action names for its intents, a call that rebuilds
 * the widget through SimpleWidget, and a helper that makes a view open BlankActivity for one
 * widget.
 */
package com.velvalor.multitimer.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velvalor.MultiRoundCounter;
import com.velvalor.ProgressStructure;
import com.velvalor.multitimer.free.BlankActivity;
import com.velvalor.multitimer.free.SimpleWidget;

public class TimerWidget {
	public static final String START_TIMER_ACTION = "Start_Timer";
	public static final String STOP_TIMER_ACTION = "Stop_Timer";
	public static final String RESET_TIMER_ACTION = "Reset_Timer";
	public static final String SET_TIMER_ACTION = "Set_Timer";

	public static final String NEXT_ROUND_ACTION = "Next_Round";
	public static final String PREV_ROUND_ACTION = "Prev_Round";
	public static final String INCREMENT_ACTION = "Increment_Timer";
	public static final String DECREMENT_ACTION = "Decrement_Timer";

    
    public static ProgressStructure calculateProgress(MultiRoundCounter timer) {
    	ProgressStructure p = new ProgressStructure();
    	
    	return p;
    }
    
    public static void buildUpdate(Context context, String text, MultiRoundCounter.TimerStates timer_state, 
    		boolean isRunning, MultiRoundCounter timer) {
    	// Forwards every argument unchanged and passes false as SimpleWidget's final flag.
    	SimpleWidget.buildUpdate(context, text, timer_state, isRunning, timer, false);
    }
    
    public static void setBlankIntent(Context context, RemoteViews views, int appWidgetId, int viewId) {

    	Intent intent = new Intent(context, BlankActivity.class);

    	// Starting an activity from a non-activity context, as a widget click does, requires a new
    	// task.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BlankActivity receives the widget id under the "widgetId" key; the id as request code
        // keeps one pending intent per widget.
        intent.putExtra("widgetId", appWidgetId);
    	// With flags 0, an existing pending intent with the same request code and an equal intent
    	// is reused as is, so its widgetId extra is not refreshed.
    	PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, 0);
    	views.setOnClickPendingIntent(viewId, pi);
    }
}
