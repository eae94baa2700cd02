/*
 * Plays one sound at a time on its own looper thread, so the MediaPlayer is never started or
 * stopped on the caller's thread. The public play, pause and stop calls each append a PlayParams
 * to a queue and post processThread. processThread hands the head's action to the handler only
 * when no action is in progress. Each action finishes by calling adjustQueue, which drops the head
 * and schedules the next dispatch. A non-looping start also schedules ringtoneKill to end playback
 * after the remaining time. Listeners are told when a sound ends by itself or is killed, but not
 * when it is stopped.
 */
package com.velvalor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyMediaPlayer extends Thread {
    /**
     * Min seek time in ms - before we seek player ahead.
     */
    protected final static int MIN_SEEK_TIME = 10000;

    protected final static String TAG = "MyMediaPlayer";
    /**
     * Created, released and nulled only by the runnables on the looper thread, except for the
     * cleanup in run().
     */
    MediaPlayer mp;
    public enum MusicStates {STARTED, PAUSED, STOPPED};
    /**
     * Written on the looper thread but read by isPlaying and pausePlayer from any thread.
     */
    MusicStates mpState = MusicStates.STOPPED;
    Handler handler;
    private int streamType = AudioManager.STREAM_MUSIC;
    private ArrayList<PlayParams> playQueue = new ArrayList<PlayParams>();
    private SoundData currentSound = null;

    /**
     * Copy-on-write, so the looper thread can iterate it while another thread adds listeners.
     */
    List<CompleteListener> completeListeners = new CopyOnWriteArrayList<CompleteListener>();

    public enum PlayMode {FROM_START, HALF_WAY, CUSTOM};

    public interface CompleteListener {
        void completed();
    };

    /**
     * start() only launches the thread. handler stays null until run() creates it, so a playPlayer
     * call made right after construction may log and return.
     */
    public MyMediaPlayer(Context context) {
        mContext = context;
        start();
    }

    public void setStreamType (int streamType) {
        this.streamType = streamType;
    }

    public String getCurrentSong () {
        return currentSound != null ? currentSound.name : "None";
    }
    /**
     * Shared by every action and guarded by the same lock as the enqueue methods. With queue
     * [start, stop], finishing start removes it, clears currentThread and posts processThread 100
     * ms later, which then dispatches stop. When the head belongs to another action, nothing is
     * removed and currentThread stays set.
     */
    public synchronized void adjustQueue(Runnable action) {
        if (!playQueue.isEmpty()) {
            if (playQueue.get(0).action == action) {
                playQueue.remove(0);
                currentThread= null;
            }
            if (!playQueue.isEmpty()) {
                handler.postDelayed(processThread, 100);
            }
        } else {
            currentThread= null;
        }
    }

    /**
     * The stop is only queued here, while the sound changes at once. A start queued later picks up
     * the new sound.
     */
    public void setSound (SoundData sound) {
        stopPlayer();
        currentSound = sound;
    }
    public void addCompleteListener (CompleteListener list) {
        if (list != null && (completeListeners.contains(list) == false)) {
            completeListeners.add(list);
        }
    }

    /**
     * The path is used as both the name and the source, and the stream type is reset to music,
     * which overrides any earlier setStreamType.
     */
    public synchronized void playFile (String path, PlayMode pl, int startSecs) {
        currentSound = new SoundData (path, path, SoundData.SoundTypes.Theme_Song);
        streamType = AudioManager.STREAM_MUSIC;
        playPlayer(false, pl, startSecs);
    }
    public synchronized void playPlayer (boolean loop, PlayMode pl, int startSecs) {
        if (currentSound == null) {
            Log.e(TAG, "currentsound null");
            return;
        } else if (handler == null) {
            Log.e(TAG, "handler not yet initialized");
            return;
        } else if (mpState == MusicStates.STARTED) {
            Log.w(TAG, "starting though state is started");
        }
        PlayParams p = new PlayParams();
        p.loop = loop;
        p.playMode = pl;
        // Seconds become milliseconds, e.g. 30 gives 30000.
        p.startTime = startSecs * 1000;
        p.action = startThread;
        Log.d(TAG + "--", "playplayer: " + currentSound.name);
        // We do this as not to mess with the mediaplayer by starting/stopping on UI thread.
        playQueue.add(p);
        handler.post(processThread);
    }

    /**
     * A pause is queued only while STARTED, so pausing a stopped or paused player does nothing.
     */
    public synchronized void pausePlayer () {
        if (mpState == MusicStates.STARTED) {
            PlayParams p = new PlayParams();
            p.action = pauseThread;
            playQueue.add(p);
            handler.post(processThread);
        }
    }

    public boolean isPlaying () {
        return mpState == MusicStates.STARTED;
    }

    Context mContext;

    /**
     * Nothing is queued when no player exists at call time.
     */
    public synchronized void stopPlayer () {
        if (mp != null) {
            PlayParams p = new PlayParams();
            p.action = stopThread;
            playQueue.add(p);
            handler.post(processThread);
        }
    }

    /**
     * Stops a non-looping sound once its remaining play time has elapsed and notifies
     * the complete listeners.
     */
    private Runnable ringtoneKill = new Runnable() {

        @Override
        public void run() {
            // When onCompletion has already run, mp is null here, so listeners are not notified a
            // second time.
            if (mp != null) {
                mpState = MusicStates.STOPPED;
                mp.stop();
                mp.release();
                mp = null;

                Log.d(TAG, "ringtonekill-completed!!!");
                for (CompleteListener l : completeListeners) {
                    if (l != null)
                        l.completed();
                }
            }

            // ringtoneKill is never queued. This call therefore only clears currentThread when the
            // queue is empty, or re-posts processThread otherwise.
            adjustQueue(this);
        }
    };

    /**
     * Generic method used to start player -- if needed. i.e. If it was already previously started
     * but paused, we just resume.
     */
    private Runnable startThread = new Runnable() {
        @Override
        public void run() {
            if (currentSound == null) {
                adjustQueue(this);
            } else if (!playQueue.isEmpty()) {
                PlayParams p = playQueue.get(0);
                // The head of the queue must be this start request, otherwise it is logged and the
                // queue advances.
                if (p.action != this) {
                    Log.e(TAG, "in start thread, but play params don't match");
                    adjustQueue(this);
                } else if (mp == null) {
                    try {
                        mp = new MediaPlayer();

                        // this callback is executed when the track is finished playing
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                mpState = MusicStates.STOPPED;
                                mp.stop();
                                mp.release();
                                mp = null;

                                Log.d(TAG, "startthread-completed!!!");
                                for (CompleteListener l : completeListeners) {
                                    if (l != null)
                                        l.completed();
                                }
                            }
                        });

                        mp.setAudioStreamType(streamType);
                        String song_path = currentSound.path;
                        Log.d(TAG, "Trying to play: " + song_path);

                        // for files given by an absolute path
                        if (song_path.startsWith("/")) {
                            Uri uri = Uri.parse(song_path);

                            File f = new File(uri.getPath());

                            if (!f.exists()) {
                                mp.release();
                                mp = null;
                                adjustQueue(this);
                                return;
                            } else {
                                mp.setDataSource(mContext, uri);
                            }
                        } else { // for files in the /assets folder
                            AssetFileDescriptor afd;
                            // Any other path is opened from the app's assets. The descriptor can
                            // cover a larger file, so the start offset and length select the
                            // asset's bytes.
                            afd = mContext.getAssets().openFd(song_path);
                            FileDescriptor fd = afd.getFileDescriptor();

                            if (!fd.valid()) {
                                mp.release();
                                mp = null;
                                adjustQueue(this);
                                return;
                            }

                            mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
                            afd.close();
                        }

                        mp.setLooping(p.loop);
                        // prepare() blocks, which is acceptable because this runs on the player's
                        // own thread.
                        mp.prepare();

                        long songDuration;
                        int seekDuration = 0;
                        songDuration = mp.getDuration();

                        // HALF_WAY seeks to half the duration, and CUSTOM to the smaller of half
                        // and startTime. For example, a 180000 ms track with startTime 30000 seeks
                        // to 30000. A 16000 ms track gives 8000, which is not above MIN_SEEK_TIME,
                        // so it plays from the start.
                        if (p.playMode != PlayMode.FROM_START) {
                            if (p.playMode == PlayMode.HALF_WAY) {
                                seekDuration = mp.getDuration() / 2;
                            } else {
                                seekDuration = Math.min(mp.getDuration() / 2, p.startTime);
                            }

                            // if too little, no point in seeking ahead
                            if (seekDuration > MIN_SEEK_TIME) {
                                mp.seekTo(seekDuration);
                            } else {
                                seekDuration = 0;
                            }
                        }

                        mp.start();
                        mpState = MusicStates.STARTED;

                        // Cancels the kill timer of an earlier sound so it cannot stop this one.
                        handler.removeCallbacks(ringtoneKill);
                        // if looping, we never kill the ring tone off.
                        if (p.loop == false) {
                            // Kills after the unplayed part, e.g. 180000 - 30000 = 150000 ms.
                            int duration = mp.getDuration() - seekDuration;
                            Log.d(TAG, "setting rington kill= " + duration + ", seek= " +
                                    seekDuration + " totaldur=" + songDuration);
                            handler.postDelayed(ringtoneKill, duration);
                        }
                        adjustQueue(this);
                    } catch (Exception e) {
                        // Any failure releases the player, leaves it absent and STOPPED, and the
                        // queue advances.
                        if (mp != null) {
                            mp.release();
                        }
                        mp = null;
                        mpState = MusicStates.STOPPED;
                        Log.d("playPlayer", "Exception: " + e);
                        adjustQueue(this);
                    }
                } else {
                    // An existing player is resumed, and the loop, mode and start time of this
                    // request are ignored.
                    mp.start();
                    mpState = MusicStates.STARTED;
                    // A resumed sound that does not loop is killed after what remains of it.
                    if (!mp.isLooping()) {
                        handler.removeCallbacks(ringtoneKill);
                        handler.postDelayed(ringtoneKill, mp.getDuration() - mp.getCurrentPosition());
                    }
                    adjustQueue(this);
                }
            }
        }
    };

    /**
     * Errors from stop or release are only logged. The state and mp are reset either way, and no
     * listener is notified.
     */
    private Runnable stopThread = new Runnable() {
        @Override
        public void run() {
            if (mp != null) {
                try {
                    mp.stop();
                    mp.release();
                } catch (Exception e) {
                    Log.e(TAG, "exception stopping player: " + e);
                }
            }
            mpState = MusicStates.STOPPED;
            mp = null;
            adjustQueue(this);
        }
    };

    private Runnable pauseThread = new Runnable() {
        @Override
        public void run() {
            // Without a player, the state simply drops to STOPPED.
            if (mp != null) {
                mp.pause();
                // The kill timer waits while paused; a resume starts it again.
                handler.removeCallbacks(ringtoneKill);
                mpState = MusicStates.PAUSED;
            } else {
                mpState = MusicStates.STOPPED;
            }
            adjustQueue(this);
        }
    };

    /**
     * The action that was posted and has not yet called adjustQueue. While it is non-null,
     * processThread dispatches nothing.
     */
    private Runnable currentThread = null;

    /**
     * May be posted many times. The currentThread check keeps duplicate posts from running an
     * action twice, and the head stays queued until its action calls adjustQueue.
     */
    private Runnable processThread = new Runnable() {
        @Override
        public void run() {
            synchronized (MyMediaPlayer.this) {
                if (!playQueue.isEmpty()) {
                    PlayParams p = playQueue.get(0);
                    if (currentThread == null) {
                        currentThread = p.action;
                        handler.post(p.action);
                    }
                }
            }
        }
    };

    public void run() {
        try {
            // Looper.prepare must come before new Handler() so that the handler binds to this
            // thread's looper. loop() then blocks and serves the queued runnables.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        } catch (Throwable t) {
            // A throwable that escapes the loop ends the thread, so the player is stopped and
            // released here.
            Log.e(getName(), "halted due to an error", t);
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }
    }

    /**
     * Object with all params needed to call methods
     */
    class PlayParams {
        /**
         * Fields left unset by pause and stop requests keep these defaults and are ignored by
         * those actions.
         */
        public boolean loop = false;
        public int startTime = 0;
        public PlayMode playMode = PlayMode.FROM_START;
        Runnable action = null; // could be startThread, stopThread, pauseThread
    }

}
