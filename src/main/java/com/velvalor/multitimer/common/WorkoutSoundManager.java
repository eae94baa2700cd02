/*
 * Keeps the base sound manager's per-type sound maps in step with the workout sound database,
 * through WorkoutSoundDBHelper. getInstance builds one shared instance, registers it with the base
 * class, then runs initialize and initializeFromDB in that order. initializeFromDB reloads each
 * stored path for every valid sound type and passes the result to addWorkoutSound. addWorkoutSound
 * files the sound by name and writes any new entry back to the database.
 */
package com.velvalor.multitimer.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.velvalor.SoundData;
import com.velvalor.SoundData.SoundTypes;
import com.velvalor.SoundManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WorkoutSoundManager extends SoundManager {
	
	protected WorkoutSoundManager(Context context) {
		super(context);
	}

	private static WorkoutSoundManager _instance = null;

	/**
	 * The instance is created on the first call, so the Context passed on any later call is
	 * ignored.
	 */
	public static WorkoutSoundManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new WorkoutSoundManager(context);
			setInstance(_instance);
			_instance.initialize();
			_instance.initializeFromDB();
		}
		return _instance;
	}

	@Override
	public SoundData addSoundPath(String soundPath, SoundTypes type) {
		// Only a non-null result from the base class is mirrored into the workout maps and the
		// database.
		SoundData d = super.addSoundPath(soundPath, type);
		if (d != null) {
			addWorkoutSound(d);
		}
		return d;
	}

	public boolean pathExists(String path, SoundTypes type) {
		return WorkoutSoundDBHelper.getInstance(mContext).pathExists(path, type);
	}
	
	public void initializeFromDB() {
		SoundData s;
		SoundTypes types[] = SoundData.VALID_SOUNDTYPES;
		
		Log.d("initializeFromDB", "START");
		for (SoundTypes type : types) {
			ArrayList<String> paths = WorkoutSoundDBHelper.getInstance(mContext).getSoundNames(type);
			Log.d("initializeFromDB", "Type: " + type + ", num paths: " + paths.size());
			for (String path: paths) {
				Log.d("initializeFromDB", "path: " + path);
				Uri sound_uri = Uri.parse(path);
				// Stored entries are parsed as URIs, and the file is built from the URI's path
				// part.
				File f = new File(sound_uri.getPath());
				if (!f.exists()) {
					// When the stored path no longer exists on disk, the path from the stored
					// sound data is used instead.
					s = WorkoutSoundDBHelper.getInstance(mContext).getSoundData(path, type);
					if (s != null) {
						sound_uri = Uri.parse(s.path);
						f = new File(sound_uri.getPath());
					} else {
						// No stored sound data for this path; skip it.
						continue;
					}
				}
				// The checks below use the file from the fallback path, and a directory is
				// registered under that file's path.
				if (f.isDirectory()) {
					if (type == SoundTypes.Theme_Song) {
						// Theme song directories go back through addSoundPath, which reaches
						// addWorkoutSound only if the base class returns data.
						addSoundPath(f.getPath(), type);
					} else {
						addWorkoutSound(new SoundData(f.getName(), f.getPath(), type));
					}
				} else {
					// Plain files are named by the stored path string itself, not by the file
					// name.
					addWorkoutSound(new SoundData(path, f.getAbsolutePath(), type));
				}
			}
		}
		Log.d("initializeFromDB", "END");
	}
	
	public void addWorkoutSound(SoundData d) {
		Log.d("SoundManager", "addWorkoutSound: " + d.name + ", path: " + d.path + ", type: " + d.type);

		HashMap<String, SoundData> sarray = soundData.get (d.type);
		if (sarray == null) {
			sarray = new HashMap<String, SoundData>();
			soundData.put (d.type, sarray);
		}

		// Names are unique within a type: a second sound with the same name is dropped and is not
		// written to the database.
		if (!sarray.containsKey(d.name)) {
			sarray.put (d.name, d);
			
			if (d.isDirectory()) {
				// Paths that start with "sounds/" are kept in memory only and are never stored as
				// workout paths.
				if (!d.path.startsWith("sounds/")) { // Takes care of common/default sound paths.
					if (!WorkoutSoundDBHelper.getInstance(mContext).pathExists(d.path, d.type)) {
						Log.d("addWorkoutSound", "adding path: " + d.path + ", name=" + d.name);
						WorkoutSoundDBHelper.getInstance(mContext).addWorkoutPath(d.path, d.type);
					}
				}
			} else {
				if (!WorkoutSoundDBHelper.getInstance(mContext).soundExists(d.name, d.type)) {
					Log.d("addWorkoutSound", "adding name: " + d.name);
					WorkoutSoundDBHelper.getInstance(mContext).addWorkoutSound(d);
				}
			}
		}
	}
}
