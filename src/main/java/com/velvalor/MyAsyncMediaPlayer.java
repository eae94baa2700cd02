/*
 * Plays sounds through `AsyncPlayer` on its own looper thread by posting `Runnable`s to that
 * thread's `Handler`, so starts and stops run in the order they are posted. The constructor starts
 * the thread, but `handler` exists only once `run()` has prepared the looper, so `playPlayer`
 * returns early until then. `setSound` first stops or cancels any pending start and then swaps the
 * sound. `startThread` resolves an absolute file path or an asset name to a `Uri` and plays it.
 * `mpState` tracks the state that `isPlaying` reports.
 */
package com.velvalor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

public class MyAsyncMediaPlayer extends Thread
{
	public enum MusicStates
	{STARTED, PAUSED, STOPPED};
	public enum PlayMode
	{FROM_START, HALF_WAY, CUSTOM};

    AsyncPlayer mp;

	/**
	 * Written by the runnables on the player thread and read by `isPlaying` on the caller's
	 * thread.
	 */
	MusicStates mpState = MusicStates.STOPPED;
	private static int id = 0;

	private Uri currentUri = null;
	private int streamType = AudioManager.STREAM_MUSIC;
	Context mContext;
    private long time_start;

	private int startTime = 0;

	// Media Player media tracking
	private int currentTag = id++;

	private PlayMode playMode = PlayMode.FROM_START;
	private SoundData currentSound = null;
    Handler handler;

	protected static final int MIN_SEEK_TIME = 10 * 1000;

	private boolean loop;

	ArrayList<CompleteListener> completeListeners = new ArrayList<CompleteListener>(); 
	
	public MyAsyncMediaPlayer(Context context)
	{
		mContext = context;

		initializeThreads();
		this.start();
	}
	
	public void setStreamType(int type)
	{
		streamType = type;		
	}

	
	public String getCurrentSong()
	{
		return currentSound!= null ? currentSound.name : "None";
	}
	
	public void initializeThreads()
	{
		ringtoneKill = new Runnable()
		{
			// When the song completes we need to kill the media player
			public void run()
			{
				// Stops and discards the player so the next start builds a new one.
				if(mp != null)
				{
					mpState = MusicStates.STOPPED;
					mp.stop();
						mp = null;
				}
			}
		};

		//Runs on the handler thread to start playback
		startThread = new Runnable()
		{
			public void run()
			{
				if(currentSound != null)
				{
					//Load the file into a media player
					if(mp == null)
					{
						try
						{
							mp = new AsyncPlayer(""+id);
							String song_path = currentSound.path;
							Log.d("MyAsyncMediaPlayer", "Trying to play: " +song_path);
							
							// An absolute path is accepted only if the file exists; otherwise the
							// method returns with `mp` null and `mpState` unchanged.
							if(song_path.startsWith("/"))
							{
								Uri uri = Uri.parse(song_path);
								File f = new File(uri.getPath());
								if(f.exists())
									currentUri = uri;
								else
								{
									mp = null;
									return;
								}
							}
							else
							{
								//we're opening an asset here
								AssetFileDescriptor afd =  mContext.getAssets().openFd(song_path);
								                                              
								FileDescriptor fd = afd.getFileDescriptor();
								if(fd.valid())
								{
									//the asset is played through its raw resource uri, without the file extension
									currentUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + song_path.substring(0,song_path.length()-4));
									afd.close();
								}
								else
								{
									mp = null;
									return;
								}
							}

							Log.e("Async", "trying to play: " + currentUri);
							// The state is marked started before `play`, so an exception from
							// `play` is what resets it to `STOPPED`.
							mpState = MusicStates.STARTED;
							Log.e("Async", "trying to play2: " + currentUri);
							mp.play(mContext, currentUri, loop,  streamType);
						}
						catch(Exception e)
						{
							mp = null;
							mpState = MusicStates.STOPPED;
							Log.e("MyAsyncMediaPlayer", "Exception: " + e);
						}
					}
					else
					{
						// Reached when a player already exists; it replays the Uri resolved by the
						// earlier start, not one derived from the current sound.
						Log.e("MyAsyncMediaPlayer", "trying to play2: " + currentUri);
						mp.play(mContext, currentUri, loop,  streamType);
						time_start = System.currentTimeMillis(); 
						mpState = MusicStates.STARTED;
					}
				}

			}
		};

		stopThread = new Runnable()
		{
			public void run()
			{
				mpState = MusicStates.STOPPED;
				if(mp != null)
				{
					mp.stop();
				}
				mp = null;
			}
		};

	}

	
	public void setSound(SoundData sound)
	{
		// Stops or cancels the previous sound before replacing it, so a stale start does not play
		// the new sound unexpectedly.
		stopPlayer();
		currentSound = sound;
    }

	public void addCompleteListener(CompleteListener list)
	{
		if(!completeListeners.contains(list))
			completeListeners.add(list);
	}

     public void playFile(String path, PlayMode pl, int startSecs)
     {
             // The path serves as both name and path, and playback goes to the music stream
             // without looping.
             currentSound = new SoundData(path, path, SoundData.SoundTypes.Theme_Song);
             streamType = AudioManager.STREAM_MUSIC;
             playPlayer(false, pl, startSecs);
     }

     public void playPlayer(boolean loop, PlayMode pl, int startSecs)
	 {
		if(currentSound == null)
			return;

		if(handler == null)
		{
			Log.e("MyMediaPlayer", "handler not yet initialized");
			return;
		}

		playMode = pl;
		// Seconds are stored as milliseconds, for example 5 becomes 5000.
		startTime = startSecs * 1000;
		this.loop = loop;
		if(startThread == null)
			initializeThreads();

		// The start runs later on the player thread, so `isPlaying` stays false until that
		// happens.
		handler.post(startThread);
	 }

    public boolean isPlaying()
    {
        return mpState == MusicStates.STARTED;
    }
	
	public void stopPlayer()
	{
		// Posts a stop only when something is playing or a player still exists; otherwise a
		// start that is posted and not yet run is taken back.
		if(mpState != MusicStates.STOPPED || mp != null)
		{
			if(stopThread == null)
				initializeThreads();
			handler.post(stopThread);
		}
		else if(handler != null)
			handler.removeCallbacks(startThread);
	}

	private Runnable ringtoneKill;
	private Runnable startThread;
	private Runnable stopThread;

	@Override
	public void run()
	{
		try
		{
            // `Looper.prepare` binds a looper to this thread, `new Handler()` attaches to it, and
            // `Looper.loop` blocks to process the posted runnables.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
		catch (Throwable t)
		{
            // Any error ends the loop; it is logged and the thread then finishes.
            Log.e(getName(), "halted due to an error", t);
        }
	}
	
	/**
	 * Listeners are kept without duplicates by `addCompleteListener`.
	 */
	public interface CompleteListener
	{
		public void completed();
	}
}
