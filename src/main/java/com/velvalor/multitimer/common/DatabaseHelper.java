/*
 * Opens the one SQLite database that holds both the timer tables and the sound table, and hands
 * table creation and dropping to the two static helpers. On a version change it copies every timer
 * and sound out, drops and recreates the tables, then writes the kept rows back.
 */
package com.velvalor.multitimer.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvalor.SoundData;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "workout_timer_db";
	private static final int DATABASE_VERSION = 112;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME , null, DATABASE_VERSION);
	}

	public void createDBs( SQLiteDatabase database ) {
		WorkoutTimerDatabaseHelper.createDBs(database);
		WorkoutSoundDBHelper.createDBs(database);
	}
	
	public void createDB( SQLiteDatabase database, String DB_CREATE ) {
		database.execSQL(DB_CREATE);
	}
	
	public void dropDBs( SQLiteDatabase database ) {
		WorkoutTimerDatabaseHelper.dropDBs(database);
		WorkoutSoundDBHelper.dropDBs(database);
	}
	
    @Override
    public void onCreate(SQLiteDatabase database ) { 
    	createDBs(database);
    }

	@Override
	public void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion ) {
		Log.w( DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		// Both reads must happen before dropDBs, because dropping the tables discards the rows
		// they return.
		ArrayList<WorkoutTimerData> oldTimers = WorkoutTimerDatabaseHelper.getWorkoutTimers(database);
		ArrayList<SoundData> sounds = WorkoutSoundDBHelper.getAllSounds(database);
		
		dropDBs( database );
		createDBs( database );

		// The try wraps the whole loop, so an exception from one insert stops the remaining timers
		// from being added, while the sound restore below still runs.
		try {
			// count is the 1-based position in oldTimers: if the third timer has id 0 it becomes
			// id 3; timers that already have ids keep them but still advance count.
			int count = 1;
			for( WorkoutTimerData data : oldTimers ) {
				if( data.id == 0 ) {
					data.id = count;
				}
				count++;
				// Add the timers
				WorkoutTimerDatabaseHelper.addWorkoutTimer(database, data);
			}
		} catch( Exception e ) {
			Log.d("upgrade Database", "Exception during database update: " + e);
		}
		
		for( SoundData s : sounds ) {
			// Skip the built-in sounds
			if( s.path.startsWith("sounds/") )
				continue;

			// Skip sounds whose file no longer exists
			if( !WorkoutSoundDBHelper.checkSounds(s) )
				continue;
			
			// Re-add the directory of a theme song as a path entry
			if( s.type == SoundData.SoundTypes.Theme_Song ) {
				// addWorkoutPath also checks existence itself, so each directory name and type
				// pair is stored only once even when several theme songs share it.
				if( !WorkoutSoundDBHelper.pathExists(database, s.path, s.type) ) {
					WorkoutSoundDBHelper.addWorkoutPath(database, s.path, s.type);
				}
			}
			
			// Don't re-add entries that are paths or directories
			if( s.name.equals(s.path) || s.name.startsWith("DIR: ") ) {
				continue;
			}
			WorkoutSoundDBHelper.addWorkoutSound(database, s);
		}
	}
}
