/*
 * Holds app-specific helpers. They open the settings screens for a named timer with distinct
 * request codes, map sound types to default sound names and preference keys, and load a timer's
 * chosen alert sounds into its per-name AlertSounds set. They also add a default timer when the
 * database has none, store which timer a widget shows, and track a trial period for the widget in
 * shared preferences.
 */
package com.velvalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvalor.multitimer.common.WorkoutSoundManager;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.multitimer.free.SoundsSettingsActivity;
import com.velvalor.multitimer.free.TimerSettingsActivity;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.HashMap;

public class CustomAppHelper extends AppHelper
{
    /**
     * Request codes that let onActivityResult tell the returning screens apart; each value from 10
     * to 14 is used once.
     */
    public static final int TimerSettingsActivityRequestCode = 11;
    public static final int SoundSettingsActivityRequestCode = 12;
    public static final int WorkoutActivityRequestCode = 10;
    public static final int StopWatchActivityRequestCode = 13;
    public static final int StopWatchSettingsActivityRequestCode = 14;

    public static void startSettingsActivity(Activity activity, String timer_name)
    {
        Intent intentRequest = new Intent(activity,
                TimerSettingsActivity.class);

        // Add flag to reuse current window
        intentRequest.putExtra(CustomDefaults.TIMER_NAME_KEY, timer_name);
        // With SINGLE_TOP and CLEAR_TOP together, if TimerSettingsActivity is already in the task,
        // the screens above it are closed and the existing instance receives the intent instead of
        // a new one being created.
        intentRequest
                .addFlags((Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Start the activity to send intent
        activity.startActivityForResult(intentRequest,
                TimerSettingsActivityRequestCode);
    }

    public static void startSoundSettingsActivity(Activity activity,
            String timer_name)
    {
        Intent intentRequest = new Intent(activity,
                SoundsSettingsActivity.class);

        intentRequest
                .addFlags((Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        intentRequest.putExtra(CustomDefaults.TIMER_NAME_KEY, timer_name);
        // Start the activity to send intent
        activity.startActivityForResult(intentRequest,
                SoundSettingsActivityRequestCode);
    }

    /**
     * Gives the bundled bell names for the start/stop and end alerts and NONE for every other
     * type; CustomDefaults uses this to give DEFAULT_TIMER its sounds.
     */
    public static String getDefaultString(SoundData.SoundTypes type)
    {
        String default_sound = CustomDefaults.NONE;
        switch (type)
        {
        case Start_Stop_Alert:
            default_sound = CustomDefaults.BOXING_START_BELL;
            break;        
        case End_Alert:
            default_sound = CustomDefaults.BOXING_END_BELL;
            break;
        default:
            break;
        }
        return default_sound;
    }

    /**
     * Returns an empty string for types other than the start/stop and end alerts, so callers must
     * treat "" as having no preference key.
     */
    public static String getDefaultKey(SoundData.SoundTypes type)
    {
        String pref_key = "";
        switch (type)
        {
        case Start_Stop_Alert:
            pref_key = CustomDefaults.ALERT_BELL_KEY;
            break;
        
        case End_Alert:
            pref_key = CustomDefaults.END_BELL_KEY;
            break;
        default:
            break;
        }
        return pref_key;
    }

    /**
     * Runs its body only while the set's loaded flag is false, so later calls for the same timer
     * name do nothing until that flag is reset. For each of the four types it looks up the sound
     * name stored on the timer in the database's name-to-SoundData map. For example,
     * Start_Stop_Alert set to "BOXING BELL" becomes sounds.get("BOXING BELL"). Types set to NONE,
     * or to a name the database lacks, stay unassigned. getSound must not return null, because
     * equals is called on its result.
     */
    public static void initSounds(Context context, WorkoutTimerData timer_data)
    {
        Log.d("AppHelper.initSounds", "initializing sounds...");

        AlertSounds alertSounds = AlertSounds.getInstance(timer_data.name);
        if (!alertSounds.isLoaded())
        {
            // Must come before setSound, because setSound builds new players with the context
            // stored here.
            alertSounds.initSounds(context);
            WorkoutSoundManager soundDb = WorkoutSoundManager.getInstance(context);

            SoundData.SoundTypes types[] = {
                    SoundData.SoundTypes.Start_Stop_Alert,
                    SoundData.SoundTypes.End_Alert,
                    SoundData.SoundTypes.Three_Second_Alert,
                    SoundData.SoundTypes.Warning_Alert
                    };
            
            for (SoundData.SoundTypes type : types)
            {
                HashMap<String, SoundData> sounds = soundDb.getSoundDatas(type);
                String sound = timer_data.getSound(type);
                if (!sound.equals(CustomDefaults.NONE))
                {
                    SoundData soundData = sounds.get(sound);
                    if (soundData != null)
                    {
                        alertSounds.setSound(type, soundData);
                    }
                }
            }
            // Marked loaded even when no type got a sound, so the lookup is not repeated.
            alertSounds.setLoaded(true);
            Log.d("AppHelper.initSounds", "done...");
        }
    }

    /**
     * Adds DEFAULT_TIMER only when the timer count is zero, so a database emptied of timers gets
     * the default back on the next call.
     */
    public static void initTimers(Context c)
    {
        Log.d("AppHelper.initTimers", "initializing timers...");
        // only add if it does not exist already
        if (WorkoutTimerDatabaseHelper.getInstance(c).getTimerCount() == 0)
        {
            Log.d("onCreate", "Default does not exist");
            WorkoutTimerDatabaseHelper.getInstance(c).addWorkoutTimer(
                    CustomDefaults.DEFAULT_TIMER);
        }
        Log.d("AppHelper.initTimers", "done...");
        
    }
    
    public static String getWidgetTimerName(Context c, int widgetId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The key is "Widget" plus the id, so widget 7 uses "Widget7". A widget with no stored
        // name falls back to FIRST_ACTIVE_TIMER.
        String currentWidgetName = "Widget" + widgetId;
        return prefs.getString(currentWidgetName, CustomDefaults.FIRST_ACTIVE_TIMER);
    }
    
    public static void setWidgetTimerName(final Context c, final int widgetId, final String name)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String currentWidgetName = "Widget" + widgetId;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(currentWidgetName, name);
        // commit writes synchronously and returns a success flag, which is ignored here.
        edit.commit();
    }
    
    /**
     * Once TRIAL_WIDGET_EXPIRED is stored as true, this returns true at once without reading the
     * launch date.
     */
    public static boolean checkExpiredWidget(final Context context, boolean startTrial)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean expired = prefs.getBoolean(CustomDefaults.TRIAL_WIDGET_EXPIRED, false); 
        
        if(!expired)
        {
            SharedPreferences.Editor editor = prefs.edit();

            // A stored value of 0 means no launch date has been recorded.
            Long date_firstLaunch = prefs.getLong(CustomDefaults.TRIAL_LAUNCH_WIDGET_DATE, 0);
            if (date_firstLaunch == 0) 
            {
                date_firstLaunch = System.currentTimeMillis();
                // When startTrial is false, the current time is used but not saved. The check
                // below then compares now against now plus 14 days, so it returns false, and the
                // trial only starts counting once a call passes true.
                if(startTrial)
                {
                    editor.putLong(CustomDefaults.TRIAL_LAUNCH_WIDGET_DATE, date_firstLaunch);
                    editor.commit();
                }
            }
            
            // 24 * 3600000 is 86,400,000 ms per day, within int range. Multiplying by the double
            // 14 gives 1,209,600,000 ms, so a launch at time T expires from T + 1,209,600,000
            // onward, and that result is then stored.
            if (System.currentTimeMillis() >= date_firstLaunch + (24 * 3600000 * CustomDefaults.VALID_DAYS_OF_USE))
            {
                expired = true;
                editor.putBoolean(CustomDefaults.TRIAL_WIDGET_EXPIRED, expired);
                editor.commit();
            }
        }
                
        return expired;
    }
}
