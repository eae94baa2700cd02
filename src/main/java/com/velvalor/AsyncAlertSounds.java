/*
 * Keeps one set of alert sound players per timer name, with each set mapping a sound type to a
 * MyAsyncMediaPlayer that is created the first time that type is given a sound. Callers get a set
 * through getInstance and call initSounds with a Context before setSound, so that new players are
 * built with that context. After that they assign, play, stop or clear sounds by type. Playback is
 * posted through a Handler rather than started on the caller's stack. The loaded flag is only
 * stored here and is left for callers to read and set.
 */
package com.velvalor;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

/**
 * Holds the alert sound players, one instance per timer.
 * 
 */

public class AsyncAlertSounds
{
    private Context mContext;
    private HashMap<SoundData.SoundTypes, MyAsyncMediaPlayer> mSoundPoolMap;
    private Handler mHandler;
    /**
     * Registry shared by every timer, keyed by timer name and filled by the static block below; a
     * plain HashMap with no locking.
     */
    private static HashMap<String, AsyncAlertSounds> mInstance;
    private boolean loaded;

    /**
     * Returns the same object for the same name and creates and registers a new set on the first
     * request for a name.
     */
    public static AsyncAlertSounds getInstance(String timer)
    {
        AsyncAlertSounds alertSounds = mInstance.get(timer);
        if (alertSounds == null)
        {
            alertSounds = new AsyncAlertSounds();
            mInstance.put(timer, alertSounds);
        }            
        return alertSounds;
    }

    public void setLoaded(boolean flag){
        loaded = flag;
    }
    
    public boolean isLoaded(){
        return loaded;
    }
    
    static
    {
        mInstance = new HashMap<String, AsyncAlertSounds>();
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so the first getInstance for a
     * timer must run on a thread that has a Looper, or construction throws.
     */
    public AsyncAlertSounds()
    {
        mSoundPoolMap = new HashMap<SoundData.SoundTypes, MyAsyncMediaPlayer>();
        mHandler = new Handler();
        loaded = false;
    }

    /**
     * Swaps in an empty map, so players assigned earlier are no longer reachable from this set.
     */
    public void initSounds(Context theContext)
    {
        mContext = theContext;
        mSoundPoolMap = new HashMap<SoundData.SoundTypes, MyAsyncMediaPlayer>();
    }

    @Override
    protected void finalize()
    {
    }

    /**
     * The player's stream comes from Defaults.ALERT_STREAM_TYPE. Any exception is logged and
     * swallowed, so the caller gets no sign that the sound was not set.
     */
    public void setSound(SoundData.SoundTypes type, SoundData sound)
    {
        try
        {
            MyAsyncMediaPlayer player = mSoundPoolMap.get(type);
            if (player == null)
            {
                player = new MyAsyncMediaPlayer(mContext);
                player.setStreamType(Defaults.ALERT_STREAM_TYPE);
                mSoundPoolMap.put(type, player);
            }
            player.setSound(sound);
        }
        catch (Exception e)
        {
            Log.d("AlertSounds, setSounds", "Exception: " + e);
        }
    }

    /**
     * Keeps the player and clears only its sound, so a later setSound for the same type reuses it.
     */
    public void removeSound(SoundData.SoundTypes type)
    {
        MyAsyncMediaPlayer player = mSoundPoolMap.get(type);
        if (player != null)
            player.setSound(null);
    }

    /**
     * ALL stops every type listed in VALID_SOUNDTYPES, Undefined does nothing, and any other type
     * stops only its own player.
     */
    public void stopSound(SoundData.SoundTypes type)
    {
        if (type == SoundData.SoundTypes.ALL)
        {
            for (SoundData.SoundTypes t : SoundData.VALID_SOUNDTYPES)
            {
                MyAsyncMediaPlayer player = mSoundPoolMap.get(t);
                if (player != null)
                    player.stopPlayer();
            }
        }
        else if (type != SoundData.SoundTypes.Undefined)
        {
            MyAsyncMediaPlayer player = mSoundPoolMap.get(type);
            if (player != null)
                player.stopPlayer();
        }
    }

    /**
     * Does nothing if the type has no player. Otherwise the start is queued on the handler's
     * thread and always plays from the beginning.
     */
    public void playSound(final SoundData.SoundTypes type, boolean max_volume)
    {
        final MyAsyncMediaPlayer player = mSoundPoolMap.get(type);
        if (player != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("AsyncAlertSounds", "play sound" + type);
                    player.playPlayer(false, MyAsyncMediaPlayer.PlayMode.FROM_START, 0);
                }
            });
        }
    }
}
