/*
 * Plays a list of sounds through a media player, keeping the sounds in `songs` and a separate
 * index order in `songOrder`. `currentPlayIndex` is a position in `songOrder`, and the value
 * stored there picks the entry in `songs`, so shuffling only reorders `songOrder`. Loading one
 * song or a whole list resets this state and then calls `setSong`, which hands the selected sound
 * to the player and tells the listener. When the player reports completion, `nextSong` advances
 * with wrap-around and starts playback again only if `play()` was called and no pause or stop has
 * happened since.
 */
package com.velvalor;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;

public class MusicPlayer implements MyMediaPlayer.CompleteListener
{
	private static final String TAG = "MusicPlayer";
	public MyMediaPlayer media_player;
	public ArrayList<SoundData> songs;
	/**
	 * Positions into `songs`, holding `0..n-1` after `setSongs` and a permutation of them after
	 * `shuffle`.
	 */
	public ArrayList<Integer> songOrder;
	Context mContext;
	public int currentPlayIndex = 0;
	/**
	 * Set only by `setSongs`; while false, `nextSong` and `prevSong` do not move and instead clear
	 * `playStarted`.
	 */
	public boolean isListPlay = false;
	/**
	 * Records that playback was requested, so track changes restart playback only when this is
	 * true.
	 */
	public boolean playStarted = false;
    SongChangeListener songListener = null;
	
	public MusicPlayer(Context context)
	{
		mContext = context;
		media_player = new MyMediaPlayer(context);
		media_player.setStreamType(AudioManager.STREAM_MUSIC);
		// Registering here makes the player's completion call `completed()` and move to the next
		// track.
		media_player.addCompleteListener(this);
		songOrder = new ArrayList<Integer>();
		songs = new ArrayList<SoundData>();
		currentPlayIndex = 0;
	}

    public interface SongChangeListener
    {
        public boolean songChanged(String name);
    }


	@Override
	public void finalize()
	{
		if(media_player != null)
			media_player.stopPlayer();
	}
	
	public void setSongChangeListener(SongChangeListener s)
	{
		songListener = s;
	}
	
	public void setCurrentSong(SoundData song)
	{
		// A single song is not list play, so completion does not advance; a null song leaves both
		// lists empty and the player gets no sound.
		isListPlay = false;
		songOrder.clear();
		songs.clear();
		currentPlayIndex = 0;
		if (song != null)
		{
			songs.add(song);
			songOrder.add(0);
		}
		setSong();
	}
	
	public int getCurrentIndex()
	{
		return currentPlayIndex;
	}
	
	public void playIndex(int index)
	{
		// An index out of range keeps the old position but still reloads that song.
		if(index < songOrder.size())
			currentPlayIndex = index;
		else
			Log.w(TAG, "Could not set index: " + index + ", size=" + songOrder.size());
		setSong();
	}
	
	public void setSongs(ArrayList<SoundData> s)
	{
		isListPlay = true;
		songOrder.clear();
		songs.clear();
		currentPlayIndex = 0;
		if(s != null)
		{
			songs.addAll(s);
		}
		final int ns = songs.size();
		// Fills the identity order, for example 3 songs give `[0, 1, 2]`.
		for(int i=0; i < ns; i++)
			songOrder.add(i);	
		setSong();
	}
	
	public void shuffle()
	{
		// Shuffling restarts at the same position, which now maps to a different song.
		AppHelper.shuffle(songOrder);
		setSong();
	}
	
	private void setSong()
	{
		if(media_player != null)
		{
			
			// With empty lists the index 0 is not below size 0, so the player is given null.
			if(currentPlayIndex < songOrder.size())
				media_player.setSound(songs.get(songOrder.get(currentPlayIndex)));
			else
				media_player.setSound(null);
		}
		if(songListener != null)
			songListener.songChanged(getCurrentSong());
	}
	
	@Override
	public void completed()
	{
		nextSong();
		Log.d(TAG, "completed!!!");
	}
	
	public void nextSong()
	{
		if(songOrder != null && isListPlay)
		{
				currentPlayIndex++;
				// Wraps from the last position back to 0; for example, with 3 songs the index goes
				// from 2 to 0.
				if(currentPlayIndex >= songOrder.size())
					currentPlayIndex = 0;
				// Fails only for an empty list, where the wrapped index 0 equals size 0.
				if(currentPlayIndex < songOrder.size())
				{
					Log.d("MusicPlayer-nextSong", (playStarted?"isplaying":"notPlaying")+ ": index=" + songOrder.get(currentPlayIndex) + ", " + songs.get(songOrder.get(currentPlayIndex)));
					media_player.setSound(songs.get(songOrder.get(currentPlayIndex)));
					if (playStarted)
						play();
				    if (songListener != null)
				    	songListener.songChanged(songs.get(songOrder.get(currentPlayIndex)).name);
				}
		}
		else
			playStarted = false;
	}

	public void prevSong()
	{
		if (songOrder != null && isListPlay)
		{
			currentPlayIndex--;
			if (currentPlayIndex < 0)
				currentPlayIndex = songOrder.size() - 1;
			// an empty list leaves the index at -1
			if (currentPlayIndex >= 0)
			{
				Log.d("MusicPlayer-nextSong", (playStarted ? "isplaying" : "notPlaying")
						+ ": index=" + songOrder.get(currentPlayIndex) + ", "
						+ songs.get(songOrder.get(currentPlayIndex)));
				media_player.setSound(songs.get(songOrder.get(currentPlayIndex)));
				if (playStarted)
					play();
				if (songListener != null)
					songListener.songChanged(
							songs.get(songOrder.get(currentPlayIndex)).name);
			}

		}
		else
			playStarted = false;
	}

	public String getCurrentSong()
	{
		// Reports "None" when the list is empty.
		return currentPlayIndex < songOrder.size() ? songs.get(songOrder.get(currentPlayIndex)).name : "None";
	}
	
	public boolean isPlaying()
	{
		if(media_player!= null)
			return media_player.isPlaying();
		return false;
	}
	
	public void play()
	{			
		if(media_player != null)
		{
			// Loops the track only when playing a single song, because list play advances on
			// completion instead.
			media_player.playPlayer(!isListPlay, MyMediaPlayer.PlayMode.FROM_START, 0);
			playStarted = true;
		}
		else
		{
			Log.e(TAG, "media_player is null");
		}
	}

	public void pausePlayer()
	{
		playStarted = false;
		if(media_player != null)
			media_player.pausePlayer();
	}

	
	public void stopPlayer()
	{
		playStarted = false;
		if(media_player != null)
			media_player.stopPlayer();
	}
}
