/*
 * Provides a settings screen for timer sounds and related toggles. It edits either the global
 * defaults kept in shared preferences or the sounds of one named timer kept in the database,
 * chosen by the "timer_name" extra. Both init paths bind the preferences and then call initialize,
 * which rebuilds the two sound lists from WorkoutSoundManager and adds two picker pseudo-entries
 * to each. Choosing a pseudo-entry opens the ringtone picker or a file dialog instead of storing a
 * value. The pick comes back through selectedSong and selectType, and the next initSounds applies
 * it; per-timer changes are saved by updateDB on later preference changes and on pause.
 */
package com.velvalor.multitimer.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.velvalor.CustomAppHelper;
import com.velvalor.MusicListPreference;
import com.velvalor.ResponseListener;
import com.velvalor.SoundData;
import com.velvalor.SoundData.SoundTypes;
import com.velvalor.multitimer.common.WorkoutSoundManager;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SoundsSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceChangeListener {
	/**
	 * Request codes that onActivityResult maps back to the sound type being picked.
	 */
	private static final int SELECT_ALERT_ACTIVITY = 2;
	private static final int SELECT_END_ACTIVITY = 3;
	
	/**
	 * Null on the default screen; otherwise holds the record of the timer being edited.
	 */
	private WorkoutTimerData currentData = null;
	private MusicListPreference alertBell;
	private MusicListPreference endBell;
	private CheckBoxPreference goPastZero;
	private CheckBoxPreference louderPref;
	private CheckBoxPreference enableNotification;
	private CheckBoxPreference keepTimers;
	private CheckBoxPreference enableAllSounds;
	private CheckBoxPreference vibrate;
	private CheckBoxPreference keepScreenOn;
	/**
	 * A pending pick from the file dialog or ringtone picker; initSounds writes it into
	 * currentData only when a timer record is loaded.
	 */
	private String selectedSong = "None";
	private SoundTypes selectType = SoundTypes.Undefined;
	private SoundsSettingsActivity mainInstance;
	Handler handler;
	Dialog openDialog;
	/**
	 * onSharedPreferenceChanged writes to the database only once this is true.
	 */
	boolean doneSetup = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainInstance = this;
		handler = new Handler();
		doneSetup = false;
		// Lets the volume keys adjust the alarm stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_ALARM);
		String currentTimerName = null;
		Intent intent = getIntent();
		if (intent != null) {
			currentTimerName = intent.getStringExtra("timer_name");
		}
		Log.d("SoundSettings", "currentTimerName: " + currentTimerName);
		// A missing extra and the literal "None" both open the default screen.
		if (currentTimerName == null || currentTimerName.equals("None")) {
			addPreferencesFromResource(R.xml.sounds);
			initDefaultScreen();
			setTitle("Default Sound Settings");
			currentData = null;
		}
		else {
			setTitle("Sound Settings for: " + currentTimerName);
			currentData = WorkoutTimerDatabaseHelper.getInstance(this).getWorkoutTimerData(currentTimerName);

			addPreferencesFromResource(R.xml.individual_sounds);
			initIndividualScreen();
		}
	}
	
	private void initIndividualScreen() {
		alertBell = (MusicListPreference) getPreferenceManager().findPreference("alertBell");
		// Each list is tagged with the sound type it picks before initialize fills in its entries.
		alertBell.setSoundType(SoundTypes.Start_Stop_Alert);
		endBell = (MusicListPreference) getPreferenceManager().findPreference("endBell");
		endBell.setSoundType(SoundTypes.End_Alert);

		alertBell.setOnPreferenceChangeListener(this);
		endBell.setOnPreferenceChangeListener(this);
		
		initialize();
		// Set after initialize so the first list rebuild runs before database writes are allowed.
		doneSetup = true;
	}
	
	private void initDefaultScreen() {
		enableAllSounds = (CheckBoxPreference) getPreferenceManager().findPreference("enableAllSounds");
		enableNotification = (CheckBoxPreference) getPreferenceManager().findPreference("enableNotifications");
		keepScreenOn = (CheckBoxPreference) getPreferenceManager().findPreference("keepScreenOn");
		goPastZero = (CheckBoxPreference) getPreferenceManager().findPreference("goPastZero");
		louderPref = (CheckBoxPreference) getPreferenceManager().findPreference("louderPref");
		vibrate = (CheckBoxPreference) getPreferenceManager().findPreference("vibrateKey");
		keepTimers = (CheckBoxPreference) getPreferenceManager().findPreference("keepTimers");
		
		alertBell = (MusicListPreference) getPreferenceManager().findPreference("alertBell");
		alertBell.setSoundType(SoundTypes.Start_Stop_Alert);
		endBell = (MusicListPreference) getPreferenceManager().findPreference("endBell");
		endBell.setSoundType(SoundTypes.End_Alert);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Fallbacks for keys never stored: every flag is true except louderPref, which is false.
		boolean allSounds = prefs.getBoolean("enableAllSounds", true);
		boolean screenOn = prefs.getBoolean("keepScreenOn", true);
		boolean goPastZeroFlag = prefs.getBoolean("goPastZero", true);
		boolean louderPrefFlag = prefs.getBoolean("louderPref", false);
		boolean notificationFlag = prefs.getBoolean("enableNotifications", true);
		boolean keepTimersFlag = prefs.getBoolean("keepTimers", true);
		boolean vibrateFlag = prefs.getBoolean("vibrateKey", true);
		
		keepScreenOn.setChecked(screenOn);
		goPastZero.setChecked(goPastZeroFlag);
		louderPref.setChecked(louderPrefFlag);
		enableNotification.setChecked(notificationFlag);
		keepTimers.setChecked(keepTimersFlag);
		vibrate.setChecked(vibrateFlag);
		enableAllSounds.setChecked(allSounds);

		alertBell.setEnabled(true);
		endBell.setEnabled(true);
		
		alertBell.setOnPreferenceChangeListener(this);
		endBell.setOnPreferenceChangeListener(this);
		
		initialize();
		doneSetup = true;
	}
	
	/**
	 * For each of the two bell types, drops stored sounds whose absolute file is gone, sorts the
	 * rest case-insensitively and puts "None" first. It then inserts the two picker entries just
	 * before the current value. For example, names Bell and chime give [None, Bell, chime]; with
	 * current value chime at index 2 this becomes [None, Bell, Select from ringtones..., Select a
	 * file..., chime].
	 */
	private void initSounds() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SoundTypes[] types = {SoundTypes.Start_Stop_Alert, SoundTypes.End_Alert};
		for (SoundTypes type : types) {
			final HashMap<String, SoundData> songMap = WorkoutSoundManager.getInstance(this).getSoundDatas(type);
			// Iterates over a copy of the keys, because deleteSound may change the map during the
			// loop.
			for (String key : new ArrayList<String>(songMap.keySet())) {
				SoundData data = songMap.get(key);
				// Only absolute paths are checked on disk; other entries are kept as they are.
				if (data.path.startsWith("/")) {
					File f = new File(data.path);
					if (!f.exists())
						WorkoutSoundManager.getInstance(this).deleteSound(data);
				}
			}
			ArrayList<String> sounds = WorkoutSoundManager.getInstance(this).getSoundNames(type);
			Collections.sort(sounds, new Comparator<String>() {

				@Override
				public int compare(String entry1, String entry2) {
					return entry1.toLowerCase().compareTo(entry2.toLowerCase());
				}
			});
			sounds.add(0, "None");

			ListPreference lp = null;
			switch (type) {
			case Start_Stop_Alert:
				lp = alertBell;
				break;
			case End_Alert:
				lp = endBell;
				break;
			}

			// These entries are replaced below once the picker entries are inserted.
			lp.setEntries(sounds.toArray(new String[0]));
			lp.setEntryValues(sounds.toArray(new String[0]));
			String lpValue = prefs.getString(CustomAppHelper.getDefaultKey(type), CustomAppHelper.getDefaultString(type));
			
			if (currentData!=null) {
				// Applies a pending pick for this type once, then clears it so later rebuilds keep
				// the stored sound.
				if (selectType == type) {
					currentData.setSound(type, selectedSong);
					selectType = SoundTypes.Undefined;
				}
				// In per-timer mode the list persists under the type name, so picks here never
				// overwrite the global default key.
				lp.setKey(type.toString());
				lpValue = currentData.getSound(type);
			}
			else {
				lp.setKey(CustomAppHelper.getDefaultKey(type));
			}
			
			// Put the picker entries just before the current selection, or at the top if none matches
			if (sounds.contains(lpValue)) {
				int index = sounds.indexOf(lpValue);
				sounds.add(index, "Select from ringtones...");
				sounds.add(index+1, "Select a file...");

				lp.setEntries(sounds.toArray(new String[0]));
				lp.setEntryValues(sounds.toArray(new String[0]));
				lp.setValue(lpValue);
			}
			else {
				sounds.add(0, "Select from ringtones...");
				sounds.add(1, "Select a file...");

				lp.setEntries(sounds.toArray(new String[0]));
				lp.setEntryValues(sounds.toArray(new String[0]));
				// A value not in the list, such as a deleted file, shows as "None".
				lp.setValue("None");
			}
		}
		updateScreen();
	}
	
	/**
	 * Copies the displayed entry labels into the loaded record and saves it, but only when a
	 * record with a non-negative id exists. Any exception, such as a null entry, is logged and
	 * swallowed.
	 */
	private void updateDB() {
		try {
			if (currentData != null && currentData.id >= 0) {
				currentData.alert_sound = alertBell.getEntry().toString(); 
				currentData.end_sound = endBell.getEntry().toString(); 
				WorkoutTimerDatabaseHelper.getInstance(this).updateWorkoutRoutine(currentData.id, currentData);
			}
			else {
				Log.d("updateDB", "current data not set");
			}
		}
		catch (Exception e) {
			Log.d("updateDB", "exception: " + e);
		}
	}
	
	private void initialize() {
		// Always applies the defaults from R.xml.sounds, even on the per-timer screen.
		PreferenceManager.setDefaultValues(this, R.xml.sounds, true);
		
		initSounds();
	}
	
	
	private void updateScreen() {
		// Refreshes the summaries of top-level items; initSummary descends into categories and
		// nested screens.
		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(this.getPreferenceScreen().getPreference(i));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listen for preference changes while visible
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the file dialog so it does not outlive the paused activity.
		if (openDialog != null) {
			openDialog.dismiss();
			openDialog = null;
		}
		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Saving here keeps the per-timer record current even when no preference change fired.
		updateDB();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen; updatePrefSummary then does
		// nothing, because its instanceof checks fail for null.
		updatePrefSummary(findPreference(key));
		
		if (doneSetup) {
			updateDB();
		}
	}

	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else if (p instanceof PreferenceScreen) {
			PreferenceScreen pS = (PreferenceScreen) p;
			for (int i = 0; i < pS.getPreferenceCount(); i++) {
				initSummary(pS.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}

	}

	/**
	 * List preferences show their selected label and text preferences show their text; other types
	 * keep their summary.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		if (pref instanceof MusicListPreference) {
			ListPreference lp = (ListPreference) pref;
			// Theme_Song remains only when the preference is neither bell; it is the only type
			// whose file dialog accepts directories.
			SoundTypes sound_type = SoundTypes.Theme_Song; 
			int requestCode = SELECT_ALERT_ACTIVITY;
			Intent intent = null;
			if (lp == alertBell) {
				requestCode = SELECT_ALERT_ACTIVITY;
				sound_type = SoundTypes.Start_Stop_Alert;
			}
			else if (lp == endBell) {
				requestCode = SELECT_END_ACTIVITY;
				sound_type = SoundTypes.End_Alert;
			}
			
			if (value.equals("Select from ringtones...")) {
				intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick a Ringtone");
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			}

			if (value.equals("Select a file...") || value.equals("Select a file or directory...")) {
				final SoundTypes snd_type = sound_type;
				// The last argument is true only for Theme_Song, matching the directory branch in
				// the callback.
				openDialog = CustomDialogHelper.showMusicFileDialog(mainInstance, null, new ResponseListener() {
					
					@Override
					public void handleResponse(Object response) {
						// String concatenation turns a null response into text instead of
						// throwing.
						String file = "" + response;
						File f = new File(file);
						if (f.exists()) {
							if (f.isDirectory() && snd_type == SoundTypes.Theme_Song) {
								if (!WorkoutSoundManager.getInstance(mainInstance).pathExists(file, snd_type)) {
									Log.d("onActivityResult", "Adding path: '" + file + "'");
									WorkoutSoundManager.getInstance(mainInstance).addSoundPath(file, snd_type);
								}
								
								// A directory is registered as a sound path and selected by its
								// prefixed name rather than a file title.
								selectedSong = WorkoutSoundManager.getInstance(mainInstance).getPrefixedPathName(file);
								selectType = snd_type;
							}
							else {
								String title = f.getName();
								if (!WorkoutSoundManager.getInstance(mainInstance).soundExists(title, snd_type)) {
									Log.d("onActivityResult", "Adding song: '" + title + "' at path: " + file);
									WorkoutSoundManager.getInstance(mainInstance).addWorkoutSound(new SoundData(title, file, snd_type));
								}
								selectedSong = title;
								selectType = snd_type;
							}
							Log.d("onActivityResult", "Selected song: " + selectedSong);
							
							// On the default screen the pick is committed straight to the default
							// key; a per-timer pick waits for initSounds to apply selectType.
							if (currentData==null) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								Editor editor = prefs.edit();
								editor.putString(CustomAppHelper.getDefaultKey(selectType), selectedSong);
								editor.commit();
							}
							// The rebuild is posted to the handler, so it runs after the dialog
							// callback has returned.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									initSounds();
									updateScreen();
								}
							});
						}
					}
				}, snd_type == SoundTypes.Theme_Song);
				return false;
			}
			else if (intent != null) {
				startActivityForResult(intent, requestCode);
				return false;
			}
			else {
				boolean addRingtoneSelection = true;
				// Picking the entry already shown changes nothing.
				if (lp.getEntry() != null && lp.getEntry().equals(value)) {
					return false;
				}
				// Moves "Select from ringtones..." to just after the chosen value. For example,
				// [None, Select from ringtones..., Select a file..., Bell, chime] with chime
				// chosen becomes [None, Select a file..., Bell, chime] and then [None, Select a
				// file..., Bell, chime, Select from ringtones...]. A value not found gives index
				// -1+1 = 0, so the entry goes to the top.
				ArrayList<CharSequence> list = new ArrayList<CharSequence>();
				list.addAll(Arrays.asList(lp.getEntries()));
				 
				if (list.contains("Select from ringtones...")) {
					list.remove(list.indexOf("Select from ringtones..."));
				}
				
				
				int index = list.indexOf(value)+1;
				if (addRingtoneSelection) {
					list.add(index, "Select from ringtones...");
				}

				lp.setEntries(list.toArray(new CharSequence[0]));
				lp.setEntryValues(list.toArray(new CharSequence[0]));

				return true;
			}
		}
		// A checkbox set to its current state is rejected as no change.
		if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference cp = (CheckBoxPreference)pref;
			if (((Boolean)value).equals(cp.isChecked()))
				return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers leave everything unchanged.
		if (resultCode == Activity.RESULT_OK) {
			final SoundTypes sound_type;
			switch (requestCode) {
			case SELECT_ALERT_ACTIVITY:
				sound_type = SoundTypes.Start_Stop_Alert;
				break;
			case SELECT_END_ACTIVITY:
				sound_type = SoundTypes.End_Alert;
				break;
			// Unknown request codes fall back to Theme_Song.
			default:
				sound_type = SoundTypes.Theme_Song;
				break;
			}
			Uri uri = data.getData();
			// File pickers return the URI as data; the ringtone picker returns it in an extra.
			if (uri==null)
				uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			try {
				// Reads the title and _data columns of the picked item. Any failure here, such as
				// a null URI or a missing column, is logged and skipped.
				Cursor c = managedQuery(uri, null, null, null, null);
				if (c.moveToFirst()) {
					String title = c.getString(c.getColumnIndex("title"));
					String path = c.getString(c.getColumnIndex("_data"));
					
					if (!WorkoutSoundManager.getInstance(this).soundExists(title, sound_type))
					{
						WorkoutSoundManager.getInstance(this).addWorkoutSound(new SoundData(title, path, sound_type));
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor editor = prefs.edit();
					
					selectedSong = title;
					selectType = sound_type;
					
					// On the default screen the title is committed under the bell's default
					// preference key.
					if (currentData==null) {
						if (requestCode == SELECT_ALERT_ACTIVITY) {
							editor.putString("alertBell", title);
						}
						else if (requestCode == SELECT_END_ACTIVITY) {
							editor.putString("endBell", title);
						}
						editor.commit();
					}
					
					// Rebuilding applies selectedSong to the per-timer record and refreshes both
					// lists.
					initSounds();
				} else {
					Log.d("SoundsSettingsActivity, onActivityResult", "Invalid file: " + c);
				}
				c.deactivate();
			} catch (Exception e) {
				Log.d("SoundsSettingsActivity, onActivityResult", "Exception: " + e);
			}
		}
		
	}
}
