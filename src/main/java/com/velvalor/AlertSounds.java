package com.velvalor;

import android.content.Context;
import android.util.Log;

import com.velvalor.SoundData.SoundTypes;

import java.util.HashMap;

public class AlertSounds implements MyMediaPlayer.CompleteListener {
	private static final String TAG = "AlertSounds";

	public void setStreamType(int type) {
		currentStreamType = type;
	}

	// this class is for the ability to play overlapping sounds
	private Context mContext;
	private HashMap<SoundTypes, MyMediaPlayer> mSoundPoolMap = new HashMap<SoundTypes, MyMediaPlayer>();
	private boolean loaded = false;
	private int currentStreamType = Defaults.ALERT_STREAM_TYPE;

	// one instance per timer
	private static HashMap<String, AlertSounds> mInstance = new HashMap<String, AlertSounds>();

	/**
	 * One instance per timer key, created on first request and kept in a static map for the life
	 * of the process.
	 */
	public static AlertSounds getInstance(String timer) {
		AlertSounds al = mInstance.get(timer);
		if (al == null) {
			al = new AlertSounds();
			mInstance.put(timer, al);
		}
		return al;
	}

	public void setLoaded(boolean flag) {
		loaded = flag;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Replaces the player map, so players created before this call are no longer reached by play,
	 * stop or remove.
	 */
	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPoolMap = new HashMap<SoundTypes, MyMediaPlayer>();
	}

	protected void finalize() {
	}

	public void setSound(SoundData.SoundTypes type, SoundData sound) {
		// create the player if not already set (don't mind if type if undefined,
		// we want to support that)
		try {
			MyMediaPlayer mP = mSoundPoolMap.get(type);
			if (mP == null) {
				mP = new MyMediaPlayer(mContext);
				// set up the sound for this new player
				mP.setStreamType(currentStreamType);
				mSoundPoolMap.put(type, mP);
			}
			Log.d(TAG, "mp==null? " + (mP == null) + ", sound==null? " + (sound == null));
			mP.setSound(sound);
		} catch (Exception e) {
			Log.e("AlertSounds, setSounds", "Exception: " + e);
		}
	}

	public void removeSound(SoundData.SoundTypes type) {
		// cleans up and resets a media player
		MyMediaPlayer mP = mSoundPoolMap.get(type);
		if (mP != null) {
			mP.setSound(null);
		}
	}

	public void stopSound(SoundData.SoundTypes type) {
		if (type == SoundTypes.ALL) {
			// stop all the sounds
			// note: so we can reset one or all with a simple
			// stopSound(SoundTypes.ALL)
			for (SoundTypes t : SoundData.VALID_SOUNDTYPES) {
				MyMediaPlayer mP = mSoundPoolMap.get(t);
				if (mP != null) {
					mP.stopPlayer();
				}
			}
		} else if (type != SoundTypes.Undefined) {
			MyMediaPlayer mP = mSoundPoolMap.get(type);
			if (mP != null) {
				mP.stopPlayer();
			}
		}
	}

	private SoundData.SoundTypes soundType;
	private boolean maxVolumeSetting;
	private int numToPlay = 1;

	/**
	 * Replays until numToPlay reaches 0, so repeat 3 plays three times in all. The repeat state is
	 * shared, so a later playSound of any type takes over the count.
	 */
	@Override
	public void completed() {
		if (numToPlay > 0) {
			playSound(soundType, maxVolumeSetting, numToPlay);
		}
	}

	public void playSound(SoundData.SoundTypes type, boolean max_volume) {
		playSound(type, max_volume, 1);
	}

	public void playSound(SoundData.SoundTypes type, boolean max_volume, int repeat) {
		MyMediaPlayer mP = mSoundPoolMap.get(type);

		// update for repeating
		soundType = type;
		maxVolumeSetting = max_volume;
		numToPlay = repeat;

		if (mP != null) {
			Log.d("AlertSound--", "PlaySound: " + type);

			mP.addCompleteListener(this);
			mP.playPlayer(false, MyMediaPlayer.PlayMode.FROM_START, 0);
			// Counted only when a player exists for the type.
			numToPlay--;
		}
	}
}
