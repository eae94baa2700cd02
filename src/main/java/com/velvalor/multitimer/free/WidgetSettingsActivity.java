/*
 * Shows the settings screen for one widget: which saved timer it drives, that timer's round time,
 * the widget text size and a set of app-wide checkbox options. onCreate reads the widget id and
 * its stored timer name, loads the preference layout and fills the list choices from the database
 * and a generated time ladder. It then sets the summaries, and doneSetup stays false until that is
 * done so setup changes are not saved. Edits pass through onPreferenceChange, which updates the
 * lists, and onSharedPreferenceChanged, which saves through updateDB. onPause saves once more and
 * asks SimpleWidget to redraw the widget from the chosen timer.
 */
package com.velvalor.multitimer.free;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velvalor.CustomAppHelper;
import com.velvalor.CustomDefaults;
import com.velvalor.MultiRoundCounter;
import com.velvalor.TimerAlert;
import com.velvalor.TimerData;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * widgetId and currentTimerName identify what is being edited. currentTimerData is that timer's
 * database record, or null when none matches. The round-time list grows as custom times are added.
 */
@SuppressWarnings("deprecation")
public class WidgetSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener{
	private ListPreference roundTime;
	private CheckBoxPreference keepScreenOn;
	private CheckBoxPreference goPastZero;
	PreferenceActivity mainInstance;
	private CheckBoxPreference louderPref;
	private CheckBoxPreference vibrate;
	private CheckBoxPreference enableAllSounds;
	private CheckBoxPreference enableNotification;
	private CheckBoxPreference keepTimers; 
	private ListPreference widgetTextSize;
	Handler handler;
	Dialog openDialog;
	ArrayList<CharSequence> timers;
	ArrayList<WorkoutTimerData> mWorkoutTimers;
	ArrayList<CharSequence> mAvailableRoundTimes;
	SharedPreferences prefs;
	WorkoutTimerData currentTimerData = null;
	int widgetId = 0;
	ListPreference associatedTimer;
	String currentTimerName = "";
	/**
	 * Guards updateDB in the shared-preference listener; set only after onCreate has filled the
	 * lists and summaries.
	 */
	boolean doneSetup = false;
	boolean firstTime = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Volume keys on this screen change the alarm stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        doneSetup = false;
		mainInstance = this;
		
        handler = new Handler();
       
        widgetId = getIntent().getIntExtra("widgetId", 0);
        Log.d("settings", "Widget id:" + widgetId);
       
        currentTimerName = CustomAppHelper.getWidgetTimerName(getApplicationContext(), widgetId);
        if(currentTimerName.equalsIgnoreCase("first_active_timer")){
        	firstTime = true;
        }
        
        // The layout must be loaded before the findPreference calls below, or those lookups find
        // nothing.
        addPreferencesFromResource(R.xml.widgetpreferences);
        
        associatedTimer = (ListPreference)getPreferenceManager().findPreference("associatedTimer");
        associatedTimer.setOnPreferenceChangeListener(this);
        
        	
        roundTime = (ListPreference)getPreferenceManager().findPreference("roundTime");
        roundTime.setOnPreferenceChangeListener(this);
        
        widgetTextSize = (ListPreference)getPreferenceManager().findPreference("widgetTextSize");
        widgetTextSize.setOnPreferenceChangeListener(this);
        
        initialize();
        updateDisplay();
        
        doneSetup = true;
        
	}
	
	 private void initialize(){
		
			// Builds the picker from the saved timers and, matching names case-insensitively,
			// remembers the record for the widget's current timer.
			mWorkoutTimers = WorkoutTimerDatabaseHelper.getInstance(this).getWorkoutTimers();
			timers = new ArrayList<CharSequence>();
       		for(WorkoutTimerData t: mWorkoutTimers){
        		timers.add("" + t.name);
        		if(t.name.equalsIgnoreCase(currentTimerName)){
        			currentTimerData = t;
        		}
    		}
       		// Entries and values are the same names, so a stored value is also the label shown.
       		associatedTimer.setEntries(timers.toArray(new CharSequence[0]));
       		associatedTimer.setEntryValues(timers.toArray(new CharSequence[0]));
       		
       		setTimerData(currentTimerName);		
       		
       		initDefaultScreen();
	        
	         initTime();
	 }
	 
	 /**
	  * Builds the round-time choices as a ladder from 0 to 3600 seconds: steps of 5 below a
	  * minute, 10 below two minutes, 30 below five, 60 below ten, then 300. That yields 40 times;
	  * the first one, 0, is dropped, leaving 39 that start at 5 seconds. It then builds the
	  * text-size list and selects the current timer's round time.
	  */
	 private void initTime(){
		 
		  int seconds = 0;
	         int i=0;
	         ArrayList<CharSequence> times = new ArrayList<CharSequence>();
	         int sixty_second_mark = 0;
	         while(seconds <= 3600){
	        	 times.add("" + CustomAppHelper.getTimeString(seconds));
	        	
	        	 int increments = 5;
	        	 
	         	if(seconds < 60){
	         		increments = 5;
	         	} else if(seconds < 120){
	         		if(sixty_second_mark == 0)
	         			sixty_second_mark = i+1;
	         		increments = 10;
	         	} else if(seconds < 5*60){
	         		increments = 30;
	         	} else if(seconds < 10*60){
	         		increments = 60;
	         	} else {
	         		increments = 300;
	         	}
	        	 
	         	seconds += increments;
	        	 i++;
	        	 
	         }
	         mAvailableRoundTimes = new ArrayList<CharSequence>();
	         mAvailableRoundTimes.addAll(times.subList(1, times.size()));
	         
	         roundTime.setEntries(mAvailableRoundTimes.toArray(new CharSequence[0]));
	         roundTime.setEntryValues(mAvailableRoundTimes.toArray(new CharSequence[0]));
	         
	         ArrayList<CharSequence> tmp = new ArrayList<CharSequence>();
	 		DisplayMetrics dpMetrics = getResources().getDisplayMetrics();
	 		// Converts the default widget text size from pixels to scaled units, rounding down, so
	 		// the sizes are listed in the same units as the stored value.
	 		int initialDimensions = (int) Math.floor(getResources().getDimension(R.dimen.WIDGET_TEXT_SIZE) / dpMetrics.scaledDensity);
	 		Log.d("widgetsettingsact", "dimension: " + initialDimensions);
	 		String dim = prefs.getString("widgetTextSize", "" +  initialDimensions);
	 		int currentDim = initialDimensions;
	 		try{
	 			currentDim = Integer.parseInt(dim);
	 		} catch(Exception e){
	 			SharedPreferences.Editor ed = prefs.edit();
	 			ed.putString("widgetTextSize", "" + currentDim);
	 			ed.commit();
	 		}
	 		
	 		// Offers sizes from a third of the default up to, but not including, one and a half
	 		// times it; a default of 18 gives 6 to 26.
	 		for(int size = initialDimensions/3, maxdim=(int) (1.5*initialDimensions); size < maxdim; size++){
	 			tmp.add(size + "");
	 		}
	 		widgetTextSize.setEntries(tmp.toArray(new CharSequence[0]));
	 		widgetTextSize.setEntryValues(tmp.toArray(new CharSequence[0]));	 
	 		
	 		widgetTextSize.setKey("widgetTextSize");
	 		setValue(widgetTextSize, currentDim + "");
	         
	 		// Reloads the record by name, so after the associated timer changes this picks up the
	 		// new timer's round time; with no match the round-time selection is left as it is.
	 		currentTimerData = WorkoutTimerDatabaseHelper.getInstance(this).getWorkoutTimerData(currentTimerName);
	 		
	 		Log.d("onCreate-WidgetSettings", "processing: " + currentTimerName);
	 		Log.d("onCreate-WidgetSettings", "timerData: " + currentTimerData);
	 		if(currentTimerData != null){
	 			roundTime.setKey("roundTime");
		 	 	
		 	 	setValue(roundTime, CustomAppHelper.getTimeString(currentTimerData.round_time_sec));
	 		}
	 }
	 
	 private void initDefaultScreen(){
		
		 
	  	 keepScreenOn = 
	   	         (CheckBoxPreference)getPreferenceManager().findPreference("keepScreenOn");
	  	 	 
	  	goPastZero = (CheckBoxPreference)getPreferenceManager().findPreference("goPastZero");
	  		louderPref = (CheckBoxPreference)getPreferenceManager().findPreference("louderPref");	
	  		vibrate = (CheckBoxPreference)getPreferenceManager().findPreference("vibrateKey");
	  		
	  		enableAllSounds = (CheckBoxPreference)getPreferenceManager().findPreference("enableAllSounds");
	  		enableNotification = (CheckBoxPreference)getPreferenceManager().findPreference("enableNotifications");
	  		keepTimers = (CheckBoxPreference)getPreferenceManager().findPreference("keepTimers");
           
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
    		
		
	 }
	 
	
		/**
		 * Selects data in lp. For the round-time list it first rejects a time over the set limit
		 * with a toast and no change. It adds a time not yet listed to the end, and after
		 * selecting moves the Custom... entry to sit just after the chosen time, so choosing the
		 * third entry puts Custom... fourth. Other lists only have their value set.
		 */
		private void setValue(ListPreference lp, String data){
			 ArrayList<CharSequence> cur_list = null;
			if(lp == roundTime) {
				int duration = CustomAppHelper.parseTimeString(data);
				if(duration > CustomDefaults.MAX_SET_TIME) {
					Toast.makeText(this, "Entered time exceeds set limit: " + CustomAppHelper.getTimeString(CustomDefaults.MAX_SET_TIME), Toast.LENGTH_SHORT).show();
					return;
				}
				cur_list = mAvailableRoundTimes;
				
			 	if(!mAvailableRoundTimes.contains(data)){
			 		mAvailableRoundTimes.add(data);
	        	 }
			 	lp.setEntries(mAvailableRoundTimes.toArray(new CharSequence[0]));
			 	lp.setEntryValues(mAvailableRoundTimes.toArray(new CharSequence[0]));
			}
			 
			lp.setValue(data);
			
			if(cur_list != null) {
				if(cur_list.contains("Custom...")){
					// Removed first so the list never holds more than one Custom... entry.
					cur_list.remove(cur_list.indexOf("Custom..."));
				}
				int index = cur_list.indexOf(data) + 1;
				cur_list.add(index, "Custom...");
				
				lp.setEntries(cur_list.toArray(new CharSequence[0]));
				lp.setEntryValues(cur_list.toArray(new CharSequence[0]));
			}
		}
		 
		 /**
		  * Selects the named timer in the picker and refreshes all summaries so the screen shows
		  * it.
		  */
		 private void setTimerData(final CharSequence timerName){
			 associatedTimer.setKey("associatedTimer");
			 setValue(associatedTimer, timerName + "");

		 	 updateDisplay();
		 }
		 private void updateDisplay(){
		     PreferenceScreen root= getPreferenceScreen();
		     
		     for (int i=0; i<root.getPreferenceCount(); i++) {
		       initSummary(root.getPreference(i));
		     }
		   }
		 
		 /**
		  * Saves the widget's timer name and, when a matching record exists, writes the selected
		  * round time back to that timer in the database. An exception here is logged and dropped.
		  */
		 private void updateDB(){
			 try{
			 
			 // The entry label is the timer name because entries and values come from the same
			 // list. With no entry chosen, the stored name or no-timer marker stays.
			 if (associatedTimer.getEntry() != null)
				 currentTimerName = "" +associatedTimer.getEntry();
			 Log.d("Widgetsettings", "Store widgetId=" + widgetId + ", timer=" + currentTimerName);
			 CustomAppHelper.setWidgetTimerName(getApplicationContext(), widgetId, "" + currentTimerName);
			 if(currentTimerData != null){
				 currentTimerData.round_time_sec = CustomAppHelper.parseTimeString("" + roundTime.getEntry());
				 WorkoutTimerDatabaseHelper.getInstance(this).updateWorkoutRoutine(currentTimerData.id, currentTimerData);
			 }
			 
			 } catch(Exception e){Log.d("updateDB", "exception: " + e);}
		 }
		 
	 /**
	  * Listens for saved preference changes only while the screen is in the foreground.
	  */
	 protected void onResume() {
		 	super.onResume();
		 	 
		     // Set up the listener for shared prefs
		     getPreferenceScreen().getSharedPreferences()
		         .registerOnSharedPreferenceChangeListener(this);
	 }
	 

	   @Override
	   protected void onPause() {
		   super.onPause();
	     // Unregister shared prefs listener beforing leaving
	     getPreferenceScreen().getSharedPreferences()
	         .unregisterOnSharedPreferenceChangeListener(this);
	     
	     
	     // Saves before leaving even if no change event fired.
	     updateDB();
	     
	     if(openDialog != null){
	     	openDialog.dismiss();
	     	openDialog=null;
	     }
	     
	     // Redraws the widget in its initial sequence state, using a counter built from the chosen
	     // timer's record; with no record the widget is not redrawn here.
	     if(currentTimerData != null){
	    	 MultiRoundCounter currentRoundTimer = new MultiRoundCounter(this, currentTimerData);
	    	
	    	 SimpleWidget.buildUpdate(getApplicationContext(), currentTimerData.name, MultiRoundCounter.TimerStates.INIT_SEQUENCE, false, currentRoundTimer, false);
	     }
	     
	   }
	   
	/**
	 * findPreference returns null for keys not on this screen; updatePrefSummary then does
	 * nothing, because null fails every instanceof check.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
		       String key) {
		     Preference pref = findPreference(key);
		     // Put up the new value
		     updatePrefSummary(pref);
		     Log.d("onSharedPreferenceChanged", "key updated: " + key);
		     
		     if(doneSetup)
		    	 updateDB();
		     
	}
	   
	         /**
	          * Walks categories and nested screens recursively so each leaf preference gets its
	          * summary.
	          */
	         private void initSummary(Preference p) {
	           if (p instanceof PreferenceCategory) {
	             PreferenceCategory pCat = (PreferenceCategory)p;
	             for (int i=0; i<pCat.getPreferenceCount(); i++) {
	               initSummary(pCat.getPreference(i));
	             }
	           }else if (p instanceof PreferenceScreen) {
	             PreferenceScreen pS = (PreferenceScreen)p;
	             for (int i=0; i<pS.getPreferenceCount(); i++) {
	               initSummary(pS.getPreference(i));
	             }
	           }else {
	             updatePrefSummary(p);
	           }
	         }
	   
	   /**
	    * Lists show the label of the chosen entry, or no summary when nothing is chosen; text
	    * fields show their text.
	    */
	   private void updatePrefSummary(Preference p) {
	         if (p instanceof ListPreference) {
	             ListPreference listPref = (ListPreference)p;
	             p.setSummary(listPref.getEntry());
	         }
	         if (p instanceof EditTextPreference) {
	             EditTextPreference editTextPref =
	                 (EditTextPreference)p;
	             p.setSummary(editTextPref.getText());
	         }
	     }
	   /**
	    * Returns whether the framework should store the new value. A checkbox set to its current
	    * state is refused. For lists, val is the label selected before the change. Custom... on
	    * the round-time list opens a time dialog seeded with the current duration and is never
	    * stored itself. Other list choices are applied through setValue at once, and true comes
	    * back only when the new value differs from the previous label.
	    */
	   public boolean onPreferenceChange(Preference pref, Object value){
			 

			 if(pref instanceof CheckBoxPreference){
				 final CheckBoxPreference cp = (CheckBoxPreference) pref;
				 if( ((Boolean)value).equals(cp.isChecked())){
					 return false;
				 }
			 } else if(pref instanceof ListPreference){
				 final ListPreference lp = (ListPreference) pref;
				 CharSequence val = lp.getEntry();
				
				
				
				if(lp != widgetTextSize) {	
					if(lp == roundTime){
						
						int duration = 0;
						if(val != null){
							duration = CustomAppHelper.parseTimeString(""+val);
						}
						
		 		
						if(value.equals("Custom...")){
							
							int max_time = CustomDefaults.MAX_SET_TIME;
		 		       
							if(lp != roundTime){
								max_time = CustomDefaults.MAX_INTERVAL_TIME_SECS;
							}
							// The dialog result is turned into a time string and applied through
							// setValue, which checks the limit and adds the time to the list.
							CustomDialogHelper.showTimeDialog(this, "Enter Time", 0, max_time, duration, new Observer(){
									@Override
									public void update(Observable observable, Object data) {
										if(observable instanceof TimerAlert) {
											TimerAlert alert = (TimerAlert) observable;
											TimerData data2 = new TimerData(0);
											data2.hour = alert.hour;
											data2.min = alert.min;
											data2.sec = alert.sec;
											
											
											String time_str = CustomAppHelper.getTimeString(data2.getDurationSeconds());
											setValue(lp, time_str);
										}
									}
							});
							
							// Refused so the Custom... placeholder never becomes the stored value.
							return false;
						}
					}
				}
				 setValue(lp, value.toString());
				 if (lp == associatedTimer) {
					currentTimerName = "" + associatedTimer.getEntry();
					
					
					// Reloads the round-time list and selection for the newly chosen timer.
					initTime();
				}
				 if(val != null && val.equals(value)){
					 return false;
				 }
	         }
	        
			
			
			return true;
		}
	      
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	   {
	     super.onActivityResult(requestCode, resultCode, data);
	   }
}
