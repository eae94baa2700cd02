/*
 * Defines base constants: store names, asset folder paths under "sounds/", the NONE and custom
 * sentinel strings, and the mapping from a sound type to its asset folder.
 */
package com.velvalor;

import android.media.AudioManager;

public class Defaults
{
    public static final String GOOGLE_APP = "Google";
    public static final String AMAZON_APP = "Amazon";
    public static final String BLACKBERRY_APP = "BlackBerry";
    /**
     * Not final; the CustomDefaults static block overwrites it with APP_VERSION.
     */
    public static String AppVer = GOOGLE_APP;
    public static final String DEFAULT_ASSETS_PATH = "sounds/";
    /**
     * Relative to the assets root; this one resolves to "sounds/effects/startstop".
     */
    public static final String DEFAULT_START_STOP_PATH = DEFAULT_ASSETS_PATH + "effects/startstop";
    public static final String DEFAULT_SONGS_PATH = DEFAULT_ASSETS_PATH + "songs";
    public static final String DEFAULT_COUNT_PATH = DEFAULT_ASSETS_PATH + "effects/ticks";
    public static final String DEFAULT_THREE_SECOND_PATH = DEFAULT_ASSETS_PATH + "effects/three_second";
    
    public static final String[] MEDIA_EXTENSIONS = { ".mp3", ".wav", ".mid", ".ogg" };
    public final static String NONE = "None";
    public final static String CUSTOM_STRING = "Custom...";

    
    /**
     * Read by AsyncAlertSounds when it creates each player.
     */
    public static int ALERT_STREAM_TYPE = AudioManager.STREAM_ALARM;
    /**
     * Theme_Song and any type not listed map to the songs folder, and the three alert types share
     * the start/stop folder.
     */
    public static String getPath(SoundData.SoundTypes type)
    {
        String path;
        switch (type)
        {
        case Theme_Song:
            path = Defaults.DEFAULT_SONGS_PATH;
            break;
        case Start_Stop_Alert:
        case Warning_Alert:
        case End_Alert:
            path = Defaults.DEFAULT_START_STOP_PATH;
            break;
        case Three_Second_Alert:
            path = Defaults.DEFAULT_THREE_SECOND_PATH;
            break;
        case Count_Sound:
            path = Defaults.DEFAULT_COUNT_PATH;
            break;
        default:
            path = Defaults.DEFAULT_SONGS_PATH;
            break;
        }
        return path;
    }    
}
