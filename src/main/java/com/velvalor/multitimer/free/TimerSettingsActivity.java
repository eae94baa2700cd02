/*
 * Edits the settings of one saved workout timer on an Android preference screen: round time,
 * end-bell repeat count, timer name, and the start/stop and end alert sounds. onCreate builds the
 * screen, initialize fills the list choices and loads the timer record from
 * WorkoutTimerDatabaseHelper, and initSounds fills the two sound lists from WorkoutSoundManager.
 * onPreferenceChange vets each edit and opens time, number, file or ringtone pickers for the
 * special "Custom...", "Select a file..." and "Select from ringtones..." entries. Picker results
 * are applied later through setValue, or through selectedSong and selectType followed by
 * initSounds and updateDisplay posted to the handler. updateDB copies the displayed entries back
 * into currentData and the database on each shared-preference change after setup, and again in
 * onPause.
 */
package com.velvalor.multitimer.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.velvalor.AlertSounds;
import com.velvalor.CustomAppHelper;
import com.velvalor.CustomDefaults;
import com.velvalor.MusicListPreference;
import com.velvalor.ResponseListener;
import com.velvalor.SoundData;
import com.velvalor.SoundData.SoundTypes;
import com.velvalor.TimerAlert;
import com.velvalor.TimerData;
import com.velvalor.multitimer.common.WorkoutSoundManager;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class TimerSettingsActivity extends PreferenceActivity implements 
                                 SharedPreferences.OnSharedPreferenceChangeListener,
                                 Preference.OnPreferenceChangeListener {


	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult maps them back to the start/stop
	 * or end alert sound type being chosen.
	 */
	private static final int SELECT_ALERT_ACTIVITY = 2;
	private static final int SELECT_END_ACTIVITY = 3;

	/**
	 * Found under key "alertBell" in initIndividualScreen; its entries are rebuilt by initSounds
	 * each time a sound is picked.
	 */
	private MusicListPreference alertBell;


	private MusicListPreference endBell;
	/**
	 * Repeat-count list whose displayed entry updateDB parses into currentData.warning_time_sec.
	 */
	private ListPreference endBellRepeat;
	
	
	/**
	 * Media columns for title, file path, duration and size.
	 */
	static final String[] SEARCH_TAGS = new String[] {
        MediaStore.Audio.Media.TITLE, 
        MediaStore.Audio.Media.DATA, 
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.SIZE
    };
	
	/**
	 * Round-time list; its entries and entry values are the same time strings, so the stored value
	 * is the display text itself.
	 */
	ListPreference roundTime;
	/**
	 * Backing list for endBellRepeat; a custom count entered by the user is appended to it, and
	 * "Custom..." is moved around inside it.
	 */
	ArrayList<CharSequence> repeats;
	
	/**
	 * Backing list for roundTime, built in initialize; custom times are appended by setValue.
	 */
	ArrayList<CharSequence> mAvailableRoundTimes;


	EditTextPreference timerName;

	/**
	 * selectedSong and selectType hand a picked sound from a picker callback to initSounds, which
	 * stores it into currentData for the matching type once and then resets selectType to
	 * Undefined.
	 */
	private String selectedSong = "None";
	private SoundTypes selectType = SoundTypes.Undefined;
	
	/**
	 * File dialog kept so onPause can dismiss it.
	 */
	Dialog openDialog;
	
	/**
	 * Stays false while onCreate fills in values, so change events fired during setup do not call
	 * updateDB.
	 */
	boolean doneSetup = false;
	
	/**
	 * Name passed in the launching intent under "timer_name"; when no record matches it,
	 * initialize falls back to a name from shared preferences.
	 */
	String currentTimerName = null;
	
	/**
	 * Created in onCreate on the main thread; picker callbacks post their list refresh through it.
	 */
	Handler handler;
	/**
	 * The activity itself, used as the context from inside anonymous listeners.
	 */
	PreferenceActivity mainInstance;
	
	
	/**
	 * Sets up the preference screen and loads the timer's settings.
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys on this screen adjust the alarm stream, the same stream the sound lists use
		// for previews.
		setVolumeControlStream(AudioManager.STREAM_ALARM);	
		doneSetup = false;
		
		mainInstance = this;
		handler = new Handler();

		currentTimerName = getIntent().getStringExtra("timer_name");

		// Both resources go into one screen; every findPreference lookup below depends on keys
		// defined in them.
		addPreferencesFromResource(R.xml.preferences);
		addPreferencesFromResource(R.xml.individual_sounds);

		roundTime = (ListPreference) getPreferenceManager().findPreference("roundTime");
		roundTime.setOnPreferenceChangeListener(this);
		
        timerName = (EditTextPreference)getPreferenceManager().findPreference("timer_name");
        // Keeps the timer name to one line.
        timerName.getEditText().setSingleLine();
        timerName.setOnPreferenceChangeListener(this);
        
		endBellRepeat = (ListPreference) getPreferenceManager().findPreference("endBellRepeats");
		endBellRepeat.setOnPreferenceChangeListener(this);
		
		// Must follow the lookups above, because initialize sets entries on roundTime and
		// endBellRepeat and reads timerName.
		this.initialize();

		updateDisplay();			
		// From here on, shared-preference changes are written to the database.
		doneSetup = true;
	}	
	
	
	
	/**
	 * Builds the round-time and repeat choices, loads the timer record into the widgets and then
	 * sets up the sound lists.
	 */
	private void initialize()
	{
	    ArrayList<CharSequence> times = new ArrayList<CharSequence>();

	    int seconds = 0;
	    int i = 0;
	    int sixty_second_mark = 0;
	    // Step sizes grow with the time: 5 s below 1 min, 10 s below 2 min, 30 s below 5 min, 60 s
	    // below 10 min, then 300 s. That gives 0..55 (12 values), 60..110 (6), 120..270 (6),
	    // 300..540 (5) and 600..3600 (11), 40 entries, and the loop ends when seconds reaches
	    // 3900.
	    for (seconds = 0; seconds <= 3600;)
	    {
	        String time_string = CustomAppHelper.getTimeString(seconds); 
	        
	        times.add(time_string + "");
	        
	        int increments = 15;
	        if (seconds < 60) {
	            increments = 5;
	        } else if (seconds < 120) {
	            // Set once, when seconds is 60 and i is 12, to 13.
	            if (sixty_second_mark == 0) sixty_second_mark = i + 1;
	            increments = 10;
	        } else if (seconds < 300) {
	            increments = 30;
	        } else if (seconds < 600) {
	            increments = 60;
	        } else {
	            increments = 300;
	        }
	        seconds += increments;

	        i++;
	    }
	    
	    mAvailableRoundTimes = new ArrayList<CharSequence>();
	    // Drops the 0-second entry, so the shortest round time offered is 5 seconds and 39 choices
	    // remain.
	    mAvailableRoundTimes.addAll(times.subList(1, times.size()));
        roundTime.setEntries(mAvailableRoundTimes.toArray(new CharSequence[]{}));
        roundTime.setEntryValues(mAvailableRoundTimes.toArray(new CharSequence[]{}));
        
        repeats = new ArrayList<CharSequence>();
        repeats.add("1");
        repeats.add("3");
        repeats.add("5");
        repeats.add("10");
        repeats.add("15");
        repeats.add("30");

        endBellRepeat.setEntries(repeats.toArray(new CharSequence[]{}));
        endBellRepeat.setEntryValues(repeats.toArray(new CharSequence[]{}));
        // Besides selecting "1", setValue inserts "Custom..." right after it, giving 1, Custom...,
        // 3, 5, 10, 15, 30 until the timer's own count is applied.
        setValue(endBellRepeat, "1");


        // Looks the timer record up by the name from the intent.
        currentData = WorkoutTimerDatabaseHelper.getInstance(this).getWorkoutTimerData(currentTimerName);
        Log.d("onCreate-TimerSettings", "processing: " + currentTimerName);

        if (currentData == null)
        {
			// Fallback name: the "timer_name" value in the default shared preferences, or
			// CustomDefaults.DEFAULT_TIMER.name when that key is absent.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
			String timer_name = prefs.getString("timer_name", CustomDefaults.DEFAULT_TIMER.name);
	        currentData = WorkoutTimerDatabaseHelper.getInstance(this).getWorkoutTimerData(timer_name);
	        Log.d("onCreate-TimerSettings", "timer_name: " + timer_name);
        }
        
        // Only a record with a positive id is loaded into the widgets; updateDB also skips saving
        // unless the id is positive.
        if (currentData.id > 0)
        {
        	setTimerData(currentData);
        }
        	
		// Runs after currentData is set, so initSounds can select this timer's own sounds.
		initIndividualScreen();
	}



	/**
	 * Adds data to the list's choices if it is new, selects it, then moves "Custom..." to sit just
	 * after it. Example: repeats 1, Custom..., 3, 5, 10, 15, 30 and data "7": 7 is appended and
	 * selected, then Custom... is removed and reinserted after it, giving 1, 3, 5, 10, 15, 30, 7,
	 * Custom....
	 */
	private void setValue(ListPreference lp, String data)
	{
	    ArrayList<CharSequence> cur_list = null;
	    
	    if (lp == endBellRepeat && !data.equalsIgnoreCase("Custom..."))
	    {
	        cur_list = repeats;
	        
	        if (!repeats.contains(data))
	            repeats.add(data);

	        lp.setEntries(repeats.toArray(new CharSequence[]{}));
	        lp.setEntryValues(repeats.toArray(new CharSequence[]{}));
	    } 
	    else if (lp == roundTime)
        {
            int duration = CustomAppHelper.parseTimeString(data);
            // A round time above CustomDefaults.MAX_SET_TIME is rejected with a toast before any
            // list or value changes, so the previous selection stays.
            if (duration > CustomDefaults.MAX_SET_TIME)
            {
                Toast.makeText(this, "Entered time exceeds set limit: "
                        + CustomAppHelper.getTimeString(CustomDefaults.MAX_SET_TIME), Toast.LENGTH_SHORT).show();
                return;
            }
            cur_list = mAvailableRoundTimes;
            if (!mAvailableRoundTimes.contains(data))
                mAvailableRoundTimes.add(data);

            // Entries are reset before lp.setValue so that the new value has a matching entry
            // value, which getEntry needs to return its display text.
            lp.setEntries(mAvailableRoundTimes.toArray(new CharSequence[]{}));
            lp.setEntryValues(mAvailableRoundTimes.toArray(new CharSequence[]{}));
        }

        lp.setValue(data);

        // keep the "Custom..." entry right after the selected value
        if (cur_list.contains("Custom..."))
            cur_list.remove(cur_list.indexOf("Custom..."));
	    // The backing list is changed in place, so the moved "Custom..." is also there the next
	    // time this method runs.
	    int index = cur_list.indexOf(data) + 1;
	    cur_list.add(index, "Custom...");
	    lp.setEntries(cur_list.toArray(new CharSequence[]{}));
        lp.setEntryValues(cur_list.toArray(new CharSequence[]{}));
	}

	
    WorkoutTimerData currentData;


	/**
	 * Copies a stored record into the round-time, repeat and name widgets, then refreshes the
	 * summaries.
	 */
	private void setTimerData(WorkoutTimerData data)
	{
	    roundTime.setKey("roundTime");
	    // Seconds are turned into the same time-string form the list uses, so setValue finds the
	    // matching entry or adds one.
	    setValue(roundTime, CustomAppHelper.getTimeString(data.round_time_sec) + "");
	    
        endBellRepeat.setKey("endBellRepeats");
        // A stored repeat count below 1 is raised to 1 in the record itself; updateDB then saves
        // the raised value.
        if (data.warning_time_sec < 1) data.warning_time_sec = 1;

	    setValue(endBellRepeat, data.warning_time_sec + "");

	    timerName.setText(data.name);
	    timerName.setKey("timer_name");
	    
	    updateDisplay();		
	}
	
	
	/**
	 * Refreshes preference summary values
	 */
	private void updateDisplay()
	{


		// The name field is kept selectable and enabled; the loop walks the top-level preferences,
		// and initSummary recurses into categories and nested screens.
		timerName.setSelectable(true);
		timerName.setEnabled(true);
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
		{
			initSummary(getPreferenceScreen().getPreference(i));
		}
	}
	
	
	/**
	 * Copies the entries now shown on screen into currentData and saves the record by id.
	 */
	private void updateDB()
	{
	    try {
		    if (currentData != null && currentData.id > 0)
		    {

				// The name is taken first, so the AlertSounds instance marked as not loaded is the
				// one for the current name.
				currentData.name = timerName.getText();

				AlertSounds al = AlertSounds.getInstance(currentData.name);
				if (al != null)
				    al.setLoaded(false);
				// Round time is read from the displayed entry text and parsed back into seconds,
				// the reverse of setTimerData.
				currentData.round_time_sec = CustomAppHelper.parseTimeString(roundTime.getEntry() + "");
			    currentData.alert_sound = alertBell.getEntry().toString();
			    currentData.end_sound = endBell.getEntry().toString();
			    // A non-numeric entry makes parseInt throw; that exception, like any other here,
			    // goes to the catch below and skips updateWorkoutRoutine.
			    currentData.warning_time_sec = Integer.parseInt(endBellRepeat.getEntry() + "");
			    

			    
                Log.d("updateDB", "warning_sound: " + currentData.warning_time_sec);
			    // Saves the whole record under its id, including any name change.
			    WorkoutTimerDatabaseHelper.getInstance(this).updateWorkoutRoutine(currentData.id, currentData);
		    } else {
		        Log.d("updateDB", "current data not set");
		    }
	    } catch (Exception e) {
	        Log.d("updateDB", "exception: " + e);
	    }
	}
	

	  @Override
	  protected void onResume() {
	    // The listener is registered only while the screen is visible and removed in onPause.
	    super.onResume();
	    // Set up a listener whenever a key changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	      
	  }
	 
	  @Override
	  protected void onPause() {
	    super.onPause();
	    // Unregister the preference change listener
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);   
	    
        // Saves when leaving the screen even if no change event arrived, and dismisses the file
        // dialog so it is not left open after the pause.
        updateDB();
        if (openDialog != null) {
            openDialog.dismiss();
            openDialog = null;
        }
	  }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Refreshes the summary of the changed preference; updatePrefSummary ignores types other
		// than list and edit-text preferences.
		updatePrefSummary(findPreference(key));
		Log.d("onSharedPreferenceChanged", "key updated: " + key);
		
	    if (doneSetup) {
	        updateDB();
	    }
	}
	
	
	/**
	 * Recurses through categories and nested screens, so leaf preferences at any depth get a
	 * summary.
	 */
	private void initSummary(Preference p) 
	{
		if (p instanceof PreferenceCategory)
		{
			PreferenceCategory pCat = (PreferenceCategory)p;
			for(int i = 0; i < pCat.getPreferenceCount(); i++)
			{
				initSummary(pCat.getPreference(i));
			}
		}
		else if (p instanceof PreferenceScreen)
		{
			PreferenceScreen pS = (PreferenceScreen)p;
			for(int i = 0; i < pS.getPreferenceCount(); i++)
			{
				initSummary(pS.getPreference(i));
			}
		}
		else
		{
			updatePrefSummary(p);
		}
	}
	
	
	/**
	 * A list shows its selected entry text as its summary and an edit field shows its text; other
	 * types are left unchanged.
	 */
	private void updatePrefSummary(Preference p)
	{
	    if (p instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference)p;
			p.setSummary(listPref.getEntry());
		}
	    if (p instanceof EditTextPreference)
		{
			EditTextPreference editTextPref = (EditTextPreference)p;
			p.setSummary(editTextPref.getText());
		}
	}

    /**
     * Returning false rejects the change, so the preference keeps its value and nothing is stored.
     * The picker paths return false and apply their result later through setValue or initSounds.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        if (pref == timerName) {
            Log.d("onPreferenceChange", "Value=" + value);

            // Rejects a name already used by another workout. Choosing the same name again also
            // returns false, so no change event or save happens.
            if (WorkoutTimerDatabaseHelper.getInstance(this).workoutExists(value + "") && !currentData.name.equals(value)) {
                Toast.makeText(getApplicationContext(), "Name " + value + " already in use!", Toast.LENGTH_LONG).show();
                return false;
            } else if (currentData.name.equals(value)) {
                return false;
            }
        } else if (pref instanceof MusicListPreference) {
            ListPreference lp = (ListPreference) pref;

            // Stays true in this branch, so "Select from ringtones..." is always moved after the
            // chosen value.
            boolean addRingtoneSelection = true;
            // Theme_Song remains only when the list is neither alertBell nor endBell; in that case
            // the file dialog also accepts directories.
            SoundTypes snd_type = SoundTypes.Theme_Song;
            int requestCode = SELECT_ALERT_ACTIVITY;
            Intent intent = null;
            
            if (lp == alertBell) {
                requestCode = SELECT_ALERT_ACTIVITY;
                snd_type = SoundTypes.Start_Stop_Alert;
            } else if (lp == endBell) {
                requestCode = SELECT_END_ACTIVITY;
                snd_type = SoundTypes.End_Alert;
            } 
            
            // The ringtone picker is only built here; it is launched further down, after the
            // file-selection check.
            if (value.equals("Select from ringtones...")) {
                intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick a Ringtone");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            }
            
            
            if (value.equals("Select a file...") || value.equals("Select a file or directory...")) {
                
                // Final copy, so the anonymous listener can read the sound type.
                final SoundTypes snd_t = snd_type;
                
                // The last argument is true only for Theme_Song, which lets the dialog return a
                // directory.
                openDialog = CustomDialogHelper.showMusicFileDialog(this, null,
                        new ResponseListener() {
                            
                            @Override
                            public void handleResponse(Object response) {
                                String file = response + "";
                                
                                File f = new File(file);
                                // A path that does not exist is ignored and nothing is selected.
                                if (f.exists()) {
                                    
                                    if (f.isDirectory() && snd_t == SoundTypes.Theme_Song) {
                                        
                                        // A directory is registered once as a sound path, and its
                                        // prefixed path name becomes the selection.
                                        if (!WorkoutSoundManager.getInstance(mainInstance).pathExists(file, snd_t)) {
                                            Log.d("onActivityResult", "Adding path: '" + file + "'");
                                            WorkoutSoundManager.getInstance(mainInstance).addSoundPath(file, snd_t);
                                        }
                                        selectedSong = WorkoutSoundManager.getInstance(mainInstance).getPrefixedPathName(file);
                                    selectType = snd_t;
                                    } else {

                                    // A file is registered under its file name as the title; a
                                    // sound already stored with that title for this type is
                                    // reused.
                                    String title = f.getName();

                                    if (!WorkoutSoundManager.getInstance(mainInstance).soundExists(title, snd_t)) {
                                        Log.d("onActivityResult", "Adding song: '" + title + "' at path: " + f);
                                        WorkoutSoundManager.getInstance(mainInstance).addWorkoutSound(new SoundData(title, file, snd_t));
                                }

                                selectedSong = title;
                                selectType = snd_t;
                                    }
                                Log.d("onActivityResult", "Selected song: " + selectedSong);
                                
                                // The list rebuild is posted to the handler, so it runs on the
                                // main thread after this callback returns.
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        initSounds();
                                        updateDisplay();
                                    }
                                });
                        }
                    }
                }, snd_type == SoundTypes.Theme_Song);
                
                // Keeps the old value for now; initSounds selects the chosen file when the posted
                // runnable runs.
                return false;
            }

            boolean changed;

            // Ringtone path: the result arrives in onActivityResult, so the change is rejected
            // here.
            if (intent != null) {
                startActivityForResult(intent, requestCode);
                return false;
            } else if (lp.getEntry() == null || !lp.getEntry().equals(value)) {
                changed = true;
            } else {
                changed = false;
            }
            
            if (changed) {
                // Moves "Select from ringtones..." to just after the chosen value. Example: None,
                // Select from ringtones..., Select a file..., Bell with Bell chosen becomes None,
                // Select a file..., Bell, Select from ringtones....
                ArrayList<CharSequence> list = new ArrayList<CharSequence>();
                list.addAll(Arrays.asList(lp.getEntries()));
                
                if (list.contains("Select from ringtones..."))
                    list.remove(list.indexOf("Select from ringtones..."));
                
                int index = list.indexOf(value) + 1;
                
                if (addRingtoneSelection)
                    list.add(index, "Select from ringtones...");

                lp.setEntries(list.toArray(new CharSequence[]{}));
                lp.setEntryValues(list.toArray(new CharSequence[]{}));
            }

            return changed;
            
        } else if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference) pref;
            if (lp == roundTime) {
                // The current round time in seconds, used as the time dialog's starting value; it
                // is 0 when nothing is selected.
                int duration = 0;
                CharSequence val = lp.getEntry();
                if (val != null) {
                    duration = CustomAppHelper.parseTimeString(val + "");
                }
                // "Custom..." opens a time dialog with a range of 0 to MAX_SET_TIME; the entered
                // time is applied through setValue in the callback.
                if (value.equals("Custom...")) {
                    int max_time = CustomDefaults.MAX_SET_TIME;
                    if (lp != roundTime) max_time = CustomDefaults.MAX_INTERVAL_TIME_SECS;
                    CustomDialogHelper.showTimeDialog(this, "Enter Time", 0,
                            max_time, duration, 
                            new Observer() {
                                
                                @Override
                                public void update(Observable observable, Object data) {
                                    if (observable instanceof TimerAlert) {
                                        TimerAlert alert = (TimerAlert) observable;
                                        // Combines the dialog's hours, minutes and seconds into a
                                        // total in seconds, for example 0 h 7 min 30 s gives 450,
                                        // then formats it as a time string.
                                        TimerData t = new TimerData(0);
                                        t.hour = alert.hour;
                                        t.min = alert.min;
                                        t.sec = alert.sec;
                                        
                                        String time_str = CustomAppHelper.getTimeString(t.getDurationSeconds());
                                        setValue(lp, time_str);
                                    }
                                }
                            });
                    return false;
                } else {
                    setValue(lp, value + "");
                    
                    // Reports a change only when the new value differs from the previous entry.
                    return val == null || !val.equals(value);
                }
            } else if (lp == endBellRepeat) {
                if (value.equals("Custom...")) {
                    // The number dialog starts at the current repeat count, or at 1 when nothing
                    // is selected or the entry does not parse.
                    int incrementValue = 1;
                    CharSequence vl = lp.getEntry();
                    if (vl != null) {
                        try {
                            incrementValue = Integer.parseInt(vl + "");
                        } catch (Exception e) {}
                    }
                    CustomDialogHelper.showNumberDialog(this, "Enter repeat count: ", 
                            new ResponseListener() {
                    	
                                @Override
                                public void handleResponse(Object response) {
                                    setValue(endBellRepeat, response.toString());                        
                                }
                            }, 
                        incrementValue, 1, CustomDefaults.MAX_REPEAT, 1);
                    // The change is rejected here; setValue in the callback selects the entered
                    // count.
                    return false;
                } else {
                    setValue(lp, value + "");
                    return true;
                }
            }
        } else if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference cp = (CheckBoxPreference) pref;
            // Re-submitting the current checkbox state is not treated as a change.
            if (((Boolean)value).equals(cp.isChecked())) {
                return false;
            }
        }
        
        
        
        // Any other preference change is accepted as is.
        return true;
    }
    

    /**
     * For the start/stop and end alerts, removes stored sounds whose absolute file paths are gone,
     * lists the remaining names sorted case-insensitively with "None" first, and selects the
     * timer's sound with the two picker entries placed right after it.
     */
    private void initSounds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        
        SoundTypes[] typeToVet = new SoundTypes[] { SoundTypes.Start_Stop_Alert, SoundTypes.End_Alert};
        
        for (SoundTypes type: typeToVet) {
            HashMap<String, SoundData> songMap =
                    WorkoutSoundManager.getInstance(this)
                            .getSoundDatas(type);
            
            // drop sounds whose files no longer exist
            for (String key: new ArrayList<String>(songMap.keySet())) {
                SoundData data = songMap.get(key);
                // Only paths starting with "/" are checked against the file system; other stored
                // sounds are kept.
                if (data.path.startsWith("/")) {
                    File f = new File(data.path);
                    if (!f.exists()) {
                        WorkoutSoundManager.getInstance(this).deleteSound(data);
                    }
                }
            }
            
            ArrayList<String> sounds = 
                    WorkoutSoundManager.getInstance(this)
                    .getSoundNames(type);
            
            
            // Case-insensitive order, so "alarm", "Bell" and "chime" sort in that order.
            Collections.sort(sounds, new Comparator<String>() {
                
                public int compare(String entry1, String entry2) {
                    return entry1.toLowerCase().compareTo(entry2.toLowerCase());
                }
            });
            
            
            // "None" is inserted after sorting, so it always stays first.
            sounds.add(0, "None");
            
            ListPreference lp = null;
            
            // typeToVet holds only the two types handled by this switch, so each pass gets a list.
            switch (type) {
                case Start_Stop_Alert:
                    lp = alertBell;
                    break;
                case End_Alert:
                    lp = endBell;
                    break;
                default:
                    break;
            }

            lp.setEntries(sounds.toArray(new String[]{}));
            lp.setEntryValues(sounds.toArray(new String[]{}));
            
            // Default sound from shared preferences, used only when there is no timer record.
            String lpValue = prefs.getString(CustomAppHelper.getDefaultKey(type), CustomAppHelper.getDefaultString(type));

            // keep the sound if we HAVE the sound
            if (currentData != null) {
                // Applies a picked sound once, to the matching type only, then clears selectType
                // so later rebuilds do not apply it again.
                if (type == selectType) {
                    currentData.setSound(type, selectedSong);
                    selectType = SoundTypes.Undefined; // don't set again
                }
                // The key is set to the sound type's name, and the timer's stored sound replaces
                // the shared-preference default.
                lp.setKey(type.toString());
                lpValue = currentData.getSound(type);
            }

            
            Log.d("initSounds", "lpValue: " + lpValue);
            
            // Example: sounds None, Bell, Chime with lpValue Chime become None, Bell, Chime,
            // Select from ringtones..., Select a file.... If the value is not listed, the picker
            // entries go to positions 1 and 2 and "None" is selected.
            if (sounds.contains(lpValue)) {
                int index = sounds.indexOf(lpValue);
                
                sounds.add(index + 1, "Select from ringtones...");
                sounds.add(index + 2, "Select a file...");
                lp.setEntries(sounds.toArray(new String[]{}));
                lp.setEntryValues(sounds.toArray(new String[]{}));
                lp.setValue(lpValue);
            } else {
                
                sounds.add(1, "Select from ringtones...");
                sounds.add(2, "Select a file...");
                lp.setEntries(sounds.toArray(new String[]{}));
                lp.setEntryValues(sounds.toArray(new String[]{}));
                lp.setValue("None");
            }
        }
    }
    
    private void initIndividualScreen()
    {
        // Both alert lists get their sound type and play previews on the alarm stream; the
        // listeners are attached before initSounds fills the entries.
        alertBell = (MusicListPreference) getPreferenceManager().findPreference("alertBell");
        alertBell.setSoundType(SoundTypes.Start_Stop_Alert);
        alertBell.setStreamType(AudioManager.STREAM_ALARM);
        
        endBell = (MusicListPreference) getPreferenceManager().findPreference("endBell");
        endBell.setSoundType(SoundTypes.End_Alert);
        endBell.setStreamType(AudioManager.STREAM_ALARM);
        
        alertBell.setOnPreferenceChangeListener(this);
        endBell.setOnPreferenceChangeListener(this);
        
        initSounds();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Theme_Song stays only for a request code other than the two alert codes.
            SoundTypes snd_type = SoundTypes.Theme_Song;
            switch (requestCode) {
                case SELECT_ALERT_ACTIVITY:
                    snd_type = SoundTypes.Start_Stop_Alert;
                    break;
                case SELECT_END_ACTIVITY:
                    snd_type = SoundTypes.End_Alert;
                    break;
            }
            // Uses the data URI first, then the URI the ringtone picker returns in its extra.
            Uri uri = data.getData();
            
            if (uri == null) {
                uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            
            if (uri != null) {
                try {

      
                    // Title and path are read in separate try blocks, so a missing column loses
                    // only that field.
                    Cursor c = managedQuery(uri, null, null, null, null);

                    if (c.moveToFirst()) {
                        String title = "";
                        String path = "";
                        try {
                            title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        } catch (Exception e) {
                            Log.d("TimerSettingsActivity, onActivityResult", "Problem getting title: " + e);
                        }
                        try {
                            path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                        } catch (Exception e) {
                            Log.d("TimerSettingsActivity, onActivityResult", "Problem getting path: " + e);
                        }

                            Log.d("onActivityResult", "title: '" + title + "'");
                            Log.d("onActivityResult", "path: '" + path + "'");

                        // Without a title, the method returns and nothing is selected.
                        if (title.length() == 0) {
                            return;
                        }
                        
                        // The sound is stored once per title and type; picking the same title
                        // again reuses the stored entry.
                        if (!WorkoutSoundManager.getInstance(this).soundExists(title, snd_type)) {
                            Log.d("onActivityResult", "Adding song: '" + title + "'");
                            WorkoutSoundManager.getInstance(this)
                            .addWorkoutSound(new SoundData(title, path, snd_type));
                        }
                        selectedSong = title;
                        selectType = snd_type;
                        Log.d("onActivityResult", "Selected song: " + selectedSong);

                        // As in the file dialog, the list rebuild that applies selectedSong is
                        // posted to run on the main thread.
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                initSounds();
                                updateDisplay();
                            }
                        });
                        
                    } else {
                        Log.d("TimerSettingsActivity, onActivityResult", "Invalid file: " + c);
                    }
                    
                    c.deactivate();
    
                } catch (Exception e) {
                    // A failed query or a bad cursor is only logged; the current selection is left
                    // unchanged.
                    Log.d("TimerSettingsActivity, onActivityResult", "Exception: " + e);
                }
            }
           
        }
    
    }
    
	
	
}
