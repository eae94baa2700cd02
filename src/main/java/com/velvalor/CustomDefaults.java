/*
 * Adds app-specific constants on top of Defaults: preference and intent keys, input limits,
 * bundled sound names, widget trial keys and a default timer. Static initialization runs in
 * textual order. DEFAULT_TIMER is built first, then its start/stop and end alerts are set to the
 * boxing bells through CustomAppHelper.getDefaultString, and last Defaults.AppVer is set to
 * APP_VERSION. Fields and getPath declared here hide those of the same name in Defaults, so the
 * class named at a call site decides which one is used.
 */
package com.velvalor;

import android.media.AudioManager;

import com.velvalor.workouttimer.common.WorkoutTimerData;

public class CustomDefaults extends Defaults
{    // preference keys
    /**
     * These strings are the keys under which values are stored and looked up; renaming one stops
     * it matching data saved under the old string.
     */
    public static final String FIRST_TIME_WIDGET = "FIRST_TIME_WIDGET_DISPLAY";
    public static final String END_BELL_KEY = "endBell";
    public static final String PREP_TIME_KEY = "prepTime";
    public static final String REST_TIME_KEY = "restTime";
    public static final String ROUND_TIME_KEY = "roundTime";
    public static final String ROUND_WARNING_TIME_KEY = "roundWarningTime";
    public static final String ALERT_BELL_KEY = "alertBell";
    public static final String END_BELL_REPEAT_KEY = "endBellRepeats";
    public static final String ROUND_KEY = "nRounds";
    public static final String WIDGET_TEXT_SIZE_KEY = "widgetTextSize";
    public static final String ENABLE_ALL_SOUNDS_KEY = "enableAllSounds";
    public static final String GO_PAST_ZERO_KEY = "goPastZero";
    public static final String KEEP_TIMERS_KEY = "keepTimers";
    public static final String LOUDER_PREF_KEY = "louderPref";
    public static final String KEEP_SCREEN_ON_KEY = "keepScreenOn";
    public static final String TIMER_NAME_KEY = "timer_name";
    public static final String VIBRATE_ON_KEY = "vibrateKey";
    public static final String ENABLE_NOTIFICATION_KEY = "enableNotifications";
    public static final String ASSOCIATED_TIMER_KEY = "associatedTimer";
    public static final String WHEN_TO_PLAY_ALERTS_KEY = "playAlerts";

    /**
     * A double, so the day-to-millisecond product in checkExpiredWidget is computed in floating
     * point.
     */
    public static final double VALID_DAYS_OF_USE = 14;
    
    public static final CharSequence START_TEXT = "Start";
    public static final CharSequence STOP_TEXT = "Stop";
    public static final CharSequence BOTH_TEXT = "Both";
    public static final CharSequence NEVER_TEXT = "Never";
    
    /**
     * Listed in the order Start, Stop, Both, Never; any code that picks an entry by position
     * depends on this order.
     */
    public static final CharSequence[] ALERT_WHEN = {START_TEXT, STOP_TEXT, BOTH_TEXT, NEVER_TEXT};
    
    public static final int DEFAULT_SEEK_TIME = 20000;
    public static final int MIN_SEEK_TIME = 10000;

    public static final int MAX_REPEAT = 200;
    public static final int MAX_HOURS = 12;
    public static final int MAX_ROUNDS = 100;
    public static final int MAX_INCREMENT_TIME = 600;
    public static final int INCREMENT_TIME = 30;
    /**
     * Ten hours, which is 36,000 seconds.
     */
    public static final int MAX_INTERVAL_TIME_SECS = 10 * 3600;
    
    public static final String FIRST_ACTIVE_TIMER = "first_active_timer";

    /**
     * These names are the values a timer stores as its sound choice and that initSounds looks up
     * in the sound database; the first two are DEFAULT_TIMER's sounds.
     */
    public static final String BOXING_START_BELL = "BOXING BELL";    
    public static final String BOXING_END_BELL = "BOXING END BELL";
    public static final String DOOR_KNOCK = "DOOR KNOCK";
    public static final String BEEP_BELL = "BEEP";
    public static final String TWENTY_FOUR_BELL = "24 THEME COUNTDOWN";
    public static final String RANDOM_STRING = "Random Play (All)";
    public static final String RANDOM_STRING_2 = "Random Play (Your collection)";
    public static final String SELECT_FILE_STRING = "Select a file...";
    public static final String SELECT_FILE_OR_DIRECTORY_STRING = "Select a file or directory...";
    public static final String SELECT_RINGTONE_STRING = "Select from ringtones...";
    public static final String SELECT_SONG_STRING = "Select from music...";
    public static final String SELECT_PLAYLIST_STRING = "Select a playlist...";
    public static final String WIDGET_ID_TAG = "widgetId";

    /**
     * Same contents as Defaults.MEDIA_EXTENSIONS; this copy hides that one when accessed through
     * CustomDefaults.
     */
    public static final String[] MEDIA_EXTENSIONS = { ".mp3", ".wav", ".mid", ".ogg" };
    public static final int MAX_LAP_TIMES = 6;
    public static final int MAX_LAST_TIMES = 3;

    public static final int MAX_SET_TIME = 362439;
    public static final int MAX_ROUND_TIME_SECS = MAX_SET_TIME;
    
    public static final int APP_SHOWN_REPORT_INTERVAL = 50;
    public static final int APP_HIDDEN_REPORT_INTERVAL = 1000;
        
    public static final String INTENT_TAG_RUNNING_TIMERS = "Running_Timers";
    public static final String INTENT_TAG_EXPIRE_TIMES = "Expire_Times";
    public static final String TRIAL_WIDGET_EXPIRED = "TRIAL_WIDGET_EXPIRED";
    public static final String TRIAL_LAUNCH_WIDGET_DATE = "Trial_Widget_Launch_Date";
    
    public static final String BLACKBERRY_CODE = "25231874";
    
    public static final boolean ISEMULATOR = false;
    public static final String APP_VERSION = Defaults.GOOGLE_APP;
    
    /**
     * Hides Defaults.ALERT_STREAM_TYPE. AsyncAlertSounds reads the Defaults field, so assigning
     * this one does not change the stream its players use.
     */
    public static int ALERT_STREAM_TYPE = AudioManager.STREAM_ALARM;
        
    public static final WorkoutTimerData DEFAULT_TIMER = new WorkoutTimerData("Default", 1, 30, 0, 0, 0);
    /**
     * Runs right after DEFAULT_TIMER is created, so the timer already has its bells before the
     * AppVer block below runs.
     */
    static 
    {
        SoundData.SoundTypes types[] = {
                SoundData.SoundTypes.Start_Stop_Alert,
                SoundData.SoundTypes.End_Alert
                };
        for (SoundData.SoundTypes type : types)
        {
            DEFAULT_TIMER.setSound(type, CustomAppHelper.getDefaultString(type));
        }
    }

    /**
     * Hides Defaults.getPath. Here only the start/stop and end alerts map to the start/stop
     * folder, while Warning_Alert, Three_Second_Alert and Count_Sound fall through to the songs
     * folder, unlike the base method.
     */
    public static final String getPath(SoundData.SoundTypes type)
    {
        String path;
        switch (type)
        {
        case Start_Stop_Alert:
        case End_Alert:
            path = Defaults.DEFAULT_START_STOP_PATH;
            break;
        default:
            path = Defaults.DEFAULT_SONGS_PATH;
            break;
        }
        return path;
    }
    
    static
    {
        // Defaults.AppVer only takes this value once CustomDefaults has been initialized; code
        // that reads it before then sees the initial GOOGLE_APP.
        Defaults.AppVer = APP_VERSION;
    }
}
