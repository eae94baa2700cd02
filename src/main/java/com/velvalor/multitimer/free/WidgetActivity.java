/*
 * Lets the user bind a home-screen widget to one of the saved workout timers, then starts the
 * timer service for that widget. The widget id comes in as an intent extra. The timer names are
 * read once from the database into a list that every dialog callback shares. On the first run a
 * welcome dialog that cannot be cancelled appears, and its Ok button opens the picker; later runs
 * open the picker directly. Choosing a name stores it for the widget, starts WorkoutTimerService
 * with the widget id and closes the activity.
 */
package com.velvalor.multitimer.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvalor.CustomAppHelper;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;

// Starts service requesting it to update Widget
public class WidgetActivity extends Activity {
	/**
	 * Kept so the Ok listener can build the picker on this activity, since inside an anonymous
	 * listener this refers to the listener.
	 */
	WidgetActivity mainInstance;
	// Both timer pickers close the activity when cancelled.
	private final DialogInterface.OnCancelListener finishOnCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface d) {
			finish();
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mainInstance = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true, so a device that has never stored the key sees the welcome dialog.
		boolean firstTime = prefs.getBoolean("FIRST_TIME_WIDGET_DISPLAY", true);
		Log.d("WidgetActivity", "started, showing dialog!");
		final ArrayList<WorkoutTimerData> mWorkoutTimers = WorkoutTimerDatabaseHelper.getInstance(this).getWorkoutTimers();
		
		Intent i = getIntent();
		// A missing extra gives 0, which is then stored and sent to the service as the widget id.
		final int widgetId = i.getIntExtra("widgetId", 0);
		
		final ArrayList<CharSequence> timers = new ArrayList<CharSequence>();
   		// With no saved timers this list stays empty and the picker has nothing to choose, so
   		// it can be cancelled.
   		for(WorkoutTimerData t: mWorkoutTimers){
    		timers.add("" + t.name);
		}
   		if(firstTime){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Widget Trial");
			// build content view
			TextView message = new TextView(this);
			message.setText("Welcome to the free 14 day widget trial!");
			message.setMovementMethod(LinkMovementMethod.getInstance());
			message.setWidth(240);
			message.setPadding(4, 0, 4, 10);
			// set dialog message
			alert.setView(message);
			// Back cannot dismiss the welcome; Ok is the only way on to the picker.
			alert.setCancelable(false);
			
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int pos) {
					
					AlertDialog.Builder alert = new AlertDialog.Builder(mainInstance);
					alert.setTitle("Select Timer to Start");
					// With no timer to choose, Back closes the picker and the activity.
					alert.setCancelable(timers.isEmpty());
					alert.setOnCancelListener(finishOnCancel);
					
					alert.setItems(timers.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface arg0, int pos) {
			            	// pos indexes the same list the items array was built from, so it maps
			            	// straight back to the chosen name.
			            	String selectedTimer = "" + timers.get(pos);
			    			CustomAppHelper.setWidgetTimerName(getApplicationContext(), widgetId, selectedTimer);
			    			Log.d("widgetactivity", "selectedtimer: " + selectedTimer);
			    			Intent intent = new Intent(getApplicationContext(), WorkoutTimerService.class);
			    			intent.putExtra("widgetId", widgetId);
			    			intent.setAction("");
			    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    			// The name is saved before the service starts, and the activity closes
			    			// once the choice is handed off.
			    			getApplicationContext().startService(intent);
			    			finish();
			            }
			         });
					Dialog alertDialog = alert.show();
					
					// Widens the shown dialog to the full screen width and lets its height fit the
					// content, working on a copy of the window's attributes.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(alertDialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					alertDialog.getWindow().setAttributes(lp);
				}
			});
			Dialog alertDialog = alert.show();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(alertDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			alertDialog.getWindow().setAttributes(lp);
				
				// Cleared right after the welcome is shown rather than when Ok is tapped, so
				// leaving at this point still skips the welcome next time.
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("FIRST_TIME_WIDGET_DISPLAY", false);
				e.commit();
			} else {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Select Timer to Start");
				alert.setCancelable(timers.isEmpty());
				alert.setOnCancelListener(finishOnCancel);
				
				alert.setItems(timers.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int pos) {
		            	String selectedTimer = "" + timers.get(pos);
		    			CustomAppHelper.setWidgetTimerName(getApplicationContext(), widgetId, selectedTimer);
		    			Log.d("widgetactivity", "selectedtimer: " + selectedTimer);
		    			Intent intent = new Intent(getApplicationContext(), WorkoutTimerService.class);
		    			intent.putExtra("widgetId", widgetId);
		    			intent.setAction("");
		    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			getApplicationContext().startService(intent);
		    			finish();
		            }
		         });
				Dialog alertDialog = alert.show();
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(alertDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				alertDialog.getWindow().setAttributes(lp);
			}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	 @Override
	 public void onBackPressed() {
	   // Back closes the activity without waiting for a choice.
	   finish();
	   return;
	 }
	
}
