/*
 * Drives the home-screen timer widgets: on enable and on each system update it checks the trial
 * state, then redraws every widget instance. updateScreenFromDatabase collects all widget ids and
 * passes each matching one to updateViews. updateViews picks a layout from the timer state, wires
 * click intents through setListeners, fills in the name and time text and pushes the RemoteViews
 * to AppWidgetManager. With a live timer, only widgets assigned to that timer's name are redrawn;
 * without one, each widget shows its stored timer from the database. After the trial expires, taps
 * go to a blank intent and the time field shows an expiry message.
 */
package com.velvalor.multitimer.free;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.velvalor.CustomAppHelper;
import com.velvalor.MultiRoundCounter;
import com.velvalor.multitimer.common.TimerWidget;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;

public class SimpleWidget extends AppWidgetProvider
{
   String currentTimerName = "first_active_timer";

   @Override
   public void onEnabled(final Context context)
   {
      super.onEnabled(context);
      // The trial check runs here with true, while the redraw paths below pass false, before every
      // widget is redrawn with no live timer.
      CustomAppHelper.checkExpiredWidget(context, true);
      // With a null timer and no text, each widget is drawn from the stored timer data instead of
      // a running countdown.
      updateScreenFromDatabase(context,null,null,false,null,false,false);
   }

   /**
    * While running, COUNT_DOWN and WARNING use the running layout and EXPIRED uses the expired
    * layout, while INIT_SEQUENCE, REST_SEQUENCE, a null state or any unlisted state keep the plain
    * one. When not running, a started timer gets the pause layout and an unstarted one the plain
    * layout. Example: isRunning false and is_started true give simple_pause_widget_layout whatever
    * the state.
    */
   private static int getLayout(final MultiRoundCounter.TimerStates timer_state, final boolean isRunning, final boolean is_started)
   {
      int layout = R.layout.simple_widget_layout;
      if (isRunning){
         if (timer_state != null) {
            switch (timer_state) {
               case INIT_SEQUENCE:
                  layout = R.layout.simple_widget_layout;
                  break;
               case COUNT_DOWN:
               case WARNING:
                  layout = R.layout.simple_running_widget_layout;
                  break;
               case REST_SEQUENCE:
                  layout = R.layout.simple_widget_layout;
                  break;
               case EXPIRED:
                  layout = R.layout.simple_expired_widget_layout;
                  break;
            }
         }
      }else{
         if (is_started)
            layout = R.layout.simple_pause_widget_layout;
      }
      return layout;
   }

   /**
    * Before expiry with a live timer, tapping the body starts the timer in WorkoutTimerService,
    * set_btn opens WidgetSettingsActivity and reset_btn resets through the service. With no timer,
    * all three targets open WidgetActivity. After expiry, all three get TimerWidget's blank
    * intent.
    */
   private static void setListeners(final Context context, final RemoteViews views, final int appId, final int layout, final boolean isRunning, MultiRoundCounter timer)
   {
      boolean expired = CustomAppHelper.checkExpiredWidget(context,false);
      PendingIntent pi;
      if (!expired)
      {
         if (timer != null)
         {
            //Start timer
            Intent intent = new Intent(context,WorkoutTimerService.class);
            intent.setAction(TimerWidget.START_TIMER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("widgetId", appId);
            // Using the widget id as the request code keeps each widget's PendingIntent separate.
            // Otherwise two widgets would share one intent, because extras do not make
            // PendingIntents distinct.
            pi = PendingIntent.getService(context,appId,intent,0);
            views.setOnClickPendingIntent(R.id.widgetLayout, pi);

            //Settings
            Intent settingsIntent = new Intent(context, WidgetSettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.setAction(TimerWidget.SET_TIMER_ACTION);
            settingsIntent.putExtra("widgetId",appId);
            pi = PendingIntent.getActivity(context,appId,settingsIntent,0);
            views.setOnClickPendingIntent(R.id.set_btn, pi);

            //Reset timer
            Intent resetIntent = new Intent(context,WorkoutTimerService.class);
            resetIntent.setAction(TimerWidget.RESET_TIMER_ACTION);
            resetIntent.putExtra("widgetId", appId);
            resetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getService(context, appId, resetIntent, 0);
            views.setOnClickPendingIntent(R.id.reset_btn, pi);
         }else
         {
            Intent intent = new Intent(context, WidgetActivity.class);
            intent.putExtra("widgetId",appId);
            pi = PendingIntent.getActivity(context, appId, intent, 0);
            views.setOnClickPendingIntent(R.id.widgetLayout, pi);
            views.setOnClickPendingIntent(R.id.set_btn, pi);
            views.setOnClickPendingIntent(R.id.reset_btn, pi);
         }
      }else
      {
         TimerWidget.setBlankIntent(context,views,appId,R.id.reset_btn);
         TimerWidget.setBlankIntent(context,views,appId,R.id.set_btn);
         TimerWidget.setBlankIntent(context,views,appId,R.id.widgetLayout);
      }
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                        int[] appWidgetIds)
   {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      CustomAppHelper.checkExpiredWidget(context, true);
      updateScreenFromDatabase(context,null,null,false,null,false,false);
   }

   public static void updateScreenFromDatabase(final Context context, String text, final MultiRoundCounter.TimerStates timer_state, final boolean isRunning, final MultiRoundCounter timer, final boolean startWidgetActivity, final boolean is_started)
   {
      // Every instance of this provider is fetched, so one call refreshes all SimpleWidget copies
      // on the home screen.
      int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleWidget.class));
      // With a timer, only widgets whose assigned name matches the timer's name, ignoring case,
      // are redrawn, and the rest keep their last views. Example: widgets 5 and 7 assigned
      // "Tabata" and "Run" with a running "tabata" timer redraw only widget 5.
      if (timer != null)
      {
         for (int i =0; i < appWidgetIds.length; i++)
            if ( CustomAppHelper.getWidgetTimerName(context,appWidgetIds[i]).equalsIgnoreCase(timer.currentTimerData.name))
               updateViews(context, text,timer_state, isRunning,timer,startWidgetActivity,is_started,appWidgetIds[i]);
      }else{
         // Without a timer, every widget is redrawn.
         for (int i =0; i < appWidgetIds.length; i++)
         {
               updateViews(context, text,timer_state, isRunning,timer,startWidgetActivity,is_started,appWidgetIds[i]);
         }
      }
   }

   /**
    * A fresh RemoteViews is built on each call, so listeners and text are set again every time,
    * and updateAppWidget at the end replaces the widget's whole view.
    */
   public static void updateViews(final Context context, String text, final MultiRoundCounter.TimerStates timer_state, final boolean isRunning, MultiRoundCounter timer, final boolean startWidgetActivity, final boolean is_started, final int appId)
   {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

      // The expired flag decides both the text here and the listeners, and setListeners runs the
      // same check again.
      boolean expired = CustomAppHelper.checkExpiredWidget(context,false);
      int layout = getLayout(timer_state, isRunning, is_started);
      RemoteViews views = new RemoteViews(context.getPackageName(), layout);

      setListeners(context, views, appId, layout, isRunning, timer);

      // This launches WidgetActivity for this widget before drawing. SINGLE_TOP with CLEAR_TOP
      // reuses an existing copy instead of stacking another, and NEW_TASK is needed to start an
      // activity from a non-activity context.
      if (startWidgetActivity)
      {
         Intent intent = new Intent(context, WidgetActivity.class);
         intent.putExtra("widgetId",appId);
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         context.startActivity(intent);
      }

      if (!expired)
      {
         if (timer != null)
         {
            Log.d("Checking widget", "name(" + timer.currentTimerData.name + ") = widget: "+appId);
            // This repeats the name match, so a direct call for an unassigned widget leaves its
            // text as the layout gives it, though the new layout and listeners are still pushed.
            if (CustomAppHelper.getWidgetTimerName(context,appId).equalsIgnoreCase(timer.currentTimerData.name))
            {
               Log.d("Updating widget", "name(" + timer.currentTimerData.name + ") = widget: " + appId);
               if (text != null)
               {
                  // A stopped timer gets a tap hint on a new line, so text "Tabata" becomes
                  // "Tabata\n - Tap to Start".
                  if (!isRunning)
                     views.setTextViewText(R.id.widget_timer_name, text + "\n - Tap to Start");
                  else
                     views.setTextViewText(R.id.widget_timer_name, text);
                  views.setTextViewText(R.id.widget_timer_value, CustomAppHelper.getTimeString(timer.getTimerDurationSeconds()));
                  adjustFont(context,views);
               }else {
                  // Without text, the timer's own name is shown with the hint on the same line.
                  WorkoutTimerData data = timer.currentTimerData;
                  views.setTextViewText(R.id.widget_timer_name, data.name + " - Tap to Start");
                  views.setTextViewText(R.id.widget_timer_value, CustomAppHelper.getTimeString(timer.getTimerDurationSeconds()));
                  adjustFont(context,views);
               }
            }
         }else
         {
            // A widget still on the default "first_active_timer" name keeps the layout's text.
            // Otherwise its stored timer is looked up by name, ignoring case, and the first match
            // supplies the name and round time. With no match, the text is left unchanged.
            String currentTimerName = CustomAppHelper.getWidgetTimerName(context,appId);
            if (!currentTimerName.equalsIgnoreCase("first_active_timer")) {
               ArrayList<WorkoutTimerData> mWorkoutTimers = WorkoutTimerDatabaseHelper.getInstance(context).getWorkoutTimers();
               // Show the stored timer assigned to this widget
               for (final WorkoutTimerData d : mWorkoutTimers) {
                  if (currentTimerName.equalsIgnoreCase(d.name))
                  {
                     views.setTextViewText(R.id.widget_timer_name, d.name + " - Tap to Start");
                     views.setTextViewText(R.id.widget_timer_value, CustomAppHelper.getTimeString(d.round_time_sec));

                     adjustFont(context,views);
                     break;
                  }
               }
            }
         }
      }else{
         // Only the time field changes after expiry, and the name field keeps the layout's text.
         views.setTextViewText(R.id.widget_timer_value,"Trial Period Expired!");
         adjustFont(context,views);
      }
      appWidgetManager.updateAppWidget(appId, views);
   }

   /**
    * Applies the widgetTextSize preference to the time field in sp. RemoteViews can set text size
    * only from API 16, so older devices keep the layout's size. The default converts the pixel
    * dimension back to sp: 48 px at a scaledDensity of 2.0 gives 24. The preference is stored as a
    * string and parsed.
    */
   @TargetApi(16)
   public static void adjustFont(final Context context, final RemoteViews views)
   {
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
      {
         DisplayMetrics dpMetrics = context.getResources().getDisplayMetrics();
         int initial = (int) Math.floor(context.getResources().getDimension(R.dimen.WIDGET_TEXT_SIZE) / dpMetrics.scaledDensity);
         SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
         String labelDimensions = pref.getString("widgetTextSize", "" + initial);
         views.setTextViewTextSize(R.id.widget_timer_value, TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(labelDimensions));

      }
   }

   /**
    * Shorthand for updateScreenFromDatabase that never launches WidgetActivity.
    */
   public static void buildUpdate(Context context, String text, final MultiRoundCounter.TimerStates timer_state, final boolean isRunning, MultiRoundCounter timer, final boolean isStarted)
   {
      updateScreenFromDatabase(context,text,timer_state,isRunning,timer,false,isStarted);
   }
}
