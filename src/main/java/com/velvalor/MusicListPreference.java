package com.velvalor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import java.util.HashMap;

/**
 * Wrapper class for the ListPreference, plays the sound of the list entry
 * that is selected in the dialog
 */
public class MusicListPreference extends ListPreference {

	private Context mContext;
	private HashMap<String, SoundData> sounds;
	/**
	 * Created on the constructing thread; posted Runnables run there.
	 */
	private Handler handler = new Handler();
	public String selectedValue;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private SoundData.SoundTypes type;
	
	int streamType = AudioManager.STREAM_MUSIC;
	MyMediaPlayer media_player;

	// Stops the preview player. Otherwise, the music continues
	// and is confusing ...
	private Runnable stopPlayer = new Runnable() {
		public void run() {
			if(media_player != null) media_player.stopPlayer();
		}
	};

	/**
	 * Every selection first stops the previous preview. Values with no entry in sounds play
	 * nothing.
	 */
	private Runnable startPlayer = new Runnable() {
		public void run() {
			// we always stop the player if changing values
			media_player.stopPlayer();

			// Look up the sound for the selected value
			SoundData sound = sounds.get(selectedValue);

			if (sound != null) {
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.adjustStreamVolume(streamType,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				media_player.setStreamType(streamType);
				media_player.playFile(sound.path, MyMediaPlayer.PlayMode.FROM_START, 0);
			}
		}
	};

	public MusicListPreference(Context context) {
		super(context);
		initialize(context);
	}

	public MusicListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public void setStreamType(int streamType) {
		this.streamType = streamType;
		if(media_player != null) media_player.setStreamType(streamType);
	}
	public void setSoundType(SoundData.SoundTypes t) {
		this.type = t;
	}
	
	/**
	 * The player gets the stream type now; setStreamType later updates both the field and the
	 * player.
	 */
	private void initialize(Context context) {
		this.mContext = context;
		media_player = new MyMediaPlayer(mContext);
		media_player.setStreamType(streamType);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Lets load up our list 
		sounds = SoundManager.getInstance(mContext).getSoundDatas(type);

		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		// With no stored value this becomes the string "null", which matches no sound.
		this.selectedValue = "" + getValue();

		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an "
							+ "entryValues array which are both the same length");
		}

		builder.setItems(entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedValue = (String) entryValues[which];
				// Playback is posted to the handler instead of running inside the click callback.
				handler.post(startPlayer);
			}
		});

		builder.setPositiveButton("Ok", this);


	}

	public void onClick() {
		// this is called when the dialog shows, too
		super.onClick();
		Log.d("onClick", "Clicked: " + this.selectedValue);
		Log.d("onClick", "Changelistener: " + this.selectedValue);
	}

	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		switch (which) {
		default:
			Log.d("onClickDialog", "Clicked: " + which + ", value: "
					+ selectedValue);
			break;
		}
	}

	/**
	 * When the dialog closes, stop the preview and save the selected value
	 * if the result is positive
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// If we don't stop the player, the thing continues on!
		handler.post(stopPlayer);

		// The value is saved only on a positive close that the change listener accepts. The
		// summary shows the raw value, not its entry label.
		if (positiveResult && callChangeListener(selectedValue)) {
			setValue(selectedValue);
			editor.putString(this.getKey(), selectedValue);
			editor.commit();
			setSummary(selectedValue);
			notifyChanged();
		}
	}
}
