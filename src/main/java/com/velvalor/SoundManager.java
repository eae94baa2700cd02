/*
 * Keeps a per-type registry of sounds keyed by display title, filled from bundled asset folders
 * and from directory entries that point at folders on the device. One shared instance is created
 * lazily; only the two-argument getInstance also loads the bundled assets through initialize, so
 * whichever overload runs first decides whether the registry starts populated. The getSounds
 * methods expand each directory entry into the sound files it holds by scanning the file system on
 * every call. The source filters treat any entry whose path begins with "sounds/" as prepackaged.
 */
package com.velvalor;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SoundManager {
	
	public static final String TAG = "SoundManager";
	/**
	 * The outer key is the sound type and the inner key is the title, so a second entry with the
	 * same title under one type replaces the first. Inner maps are only created by
	 * addDefaultSounds; the accessors return null, false or an empty list for a type that has
	 * none.
	 */
	protected HashMap<SoundData.SoundTypes, HashMap<String, SoundData>> soundData;
	protected Context mContext = null;
	private static SoundManager instance = null;
	
	public static final String[] acceptedExtensions = new String[] {
		".mp3", ".wav", ".ogg", ".mid"
	};
	
	public static final String DIR_PREFIX = "DIR: ";
	/**
	 * The match is a case-sensitive suffix test on the name alone, so "song.MP3" is rejected and
	 * the directory argument is ignored.
	 */
	private static final FilenameFilter soundFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			boolean result = false; 
			for (String ext : acceptedExtensions) {
				if (filename.endsWith(ext)) {
					result = true;
					break;
				}
			}
			return result;
		}
	};
	
	public static enum SoundSource {
		PREPACKAGED,
		CUSTOM,
		BOTH
	}

	protected SoundManager(Context context) {
		mContext = context;
		soundData = new HashMap<SoundData.SoundTypes, HashMap<String, SoundData>>();
	}

	/**
	 * Replaces the shared instance outright, so every later getInstance call returns the instance
	 * passed here.
	 */
	protected static void setInstance(SoundManager inst) {
		instance = inst;
	}
	
	/**
	 * Not synchronized, and the context is only used when no instance exists yet. Unlike the
	 * two-argument overload, it does not load the default sounds.
	 */
	public static SoundManager getInstance(Context context) {
		if (instance == null) {
			instance = new SoundManager(context);
		}
		return instance;
	}

	/**
	 * The onUpgrade flag is never read; the only difference from the other overload is that a
	 * newly created instance is populated through initialize.
	 */
	public static SoundManager getInstance(Context context, boolean onUpgrade) {
		if (instance == null) {
			instance = new SoundManager(context);
			instance.initialize();
		}
		return instance;
	}

	public void addDefaultSounds(SoundData.SoundTypes type) {
		AssetManager am = mContext.getAssets();
		HashMap<String, SoundData> sarray = soundData.get(type);
		if (sarray == null) {
			sarray = new HashMap<String, SoundData>();
			soundData.put(type, sarray);
		}
		try {
			String path = Defaults.getPath(type);
			// Any IOException from the listing is logged and ends the load, leaving the map with
			// whatever was added before it.
			final String[] files = am.list(path);
			
			Arrays.sort(files, new Comparator<String>() {
					public int compare(final String entry1, final String entry2) {
						return entry1.toLowerCase().compareTo(entry2.toLowerCase());
					}
			});
			
			for (String file : files) {
				Log.d("addDefaultSounds", "Files: " + file);
				String title = file;
				// Drops the last four characters, assuming a three-letter extension, then swaps
				// underscores for spaces and uppercases the result, e.g. "rain_drops.mp3" becomes
				// "RAIN DROPS". A name shorter than four characters throws
				// StringIndexOutOfBoundsException, which the IOException handler does not catch.
				title = title.substring(0, title.length() - 4).replace("_", " ").toUpperCase();
				sarray.put(title, new SoundData(title, path + "/" + file, type));
			}
		} catch (IOException e) {
			Log.d("addDefaultSounds", "Exception: " + e);
		}
	}

	/**
	 * Calling this again re-adds the same titles, overwriting the earlier entries rather than
	 * duplicating them.
	 */
	public void initialize() {
		for (SoundData.SoundTypes type : SoundData.VALID_SOUNDTYPES) {
			addDefaultSounds(type);			
		}
	}
	
	/**
	 * The Uri path is used only for listing, while entry paths are built from the raw string. A
	 * missing or unreadable folder makes list return null, giving an empty result. The full file
	 * name, extension included, becomes the entry name.
	 */
	public static ArrayList<SoundData> getSoundsFromPath(String path, SoundData.SoundTypes type) {
		ArrayList<SoundData> sounds = new ArrayList<SoundData>();
		Uri uri = Uri.parse(path);
		File f = new File(uri.getPath());
		String[] fileList = f.list(soundFilter);
		if (fileList != null && fileList.length > 0) {
			Arrays.sort(fileList, new Comparator<String>() {
				public int compare(final String entry1, final String entry2) {
					return entry1.toLowerCase(Locale.US).compareTo(entry2.toLowerCase(Locale.US));
				}
			});

			for (String file_path : fileList) {
				File f2 = new File(path + "/" + file_path);
				String name = f2.getName();
				sounds.add(new SoundData(name, path + "/" + file_path, type));
				Log.d("getSoundsFromPath", "path: " + path + ", song: "  + file_path);
			}
		}
		return sounds;
	}

	/**
	 * Listing is delegated to AppHelper.getMediaFiles, whose strings are used directly as entry
	 * paths. No sorting happens here.
	 */
	public static ArrayList<SoundData> getSoundsFromPath2(String path, SoundData.SoundTypes type) {
		ArrayList<SoundData> sounds = new ArrayList<SoundData>();
		Uri uri = Uri.parse(path);
		File f = new File(uri.getPath());
		Log.d("getSoundsFromPath", "Getting from path: " + f.getAbsolutePath());
		String[] fileList = AppHelper.getMediaFiles(f.getAbsolutePath());
		if (fileList != null && fileList.length > 0) {
			for (String file_path : fileList) {
				File f2 = new File(file_path);
				String name = f2.getName();
				sounds.add(new SoundData(name, file_path, type));
				Log.d("getSoundsFromPath", "path: "  + file_path);
			}
		}
		return sounds;
	}

	public String getPrefixedPathName(String path) {
		return DIR_PREFIX + path;
	}

	/**
	 * Returns null unless the path is an existing directory, e.g. "/music" yields an entry titled
	 * "DIR: /music". The entry is only returned, not stored in soundData.
	 */
	public SoundData addSoundPath(String path, SoundData.SoundTypes type) {
		SoundData data = null;
		File f = new File(path);
		if (f.exists() && f.isDirectory()) {
			data = new SoundData(getPrefixedPathName(path), path, type);
			data.setIsDirectory(true);
		}
		return data;
	}

	public HashMap<String, SoundData> getSoundDatas(SoundData.SoundTypes t) {
		return soundData.get(t);
	}
	
	/**
	 * Removes by the entry's name, so this works only where the name equals its map key.
	 */
	public void deleteSound(SoundData s) {
		HashMap<String, SoundData> sarray = soundData.get(s.type);
		if (sarray != null && sarray.containsKey(s.name)) {
			sarray.remove(s.name);
		}
	}

	/**
	 * Expanded files are not registered, so they appear here but not in soundExists or
	 * getSoundData. Order follows HashMap iteration.
	 */
	public ArrayList<SoundData> getSounds(SoundData.SoundTypes t) {
		HashMap<String, SoundData> sarray = soundData.get(t);
		ArrayList<SoundData> data = new ArrayList<SoundData>();
		if (sarray != null) {
			data.addAll(sarray.values());
			ArrayList<SoundData> dirs = new ArrayList<SoundData>();
			
			//Find directory entries and store them in the directory arraylist
			for (SoundData d : data) {
				if (d.isDirectory()) dirs.add(d);
			}
			
			//Remove directories and then load in songs in that directory
			for (SoundData dir : dirs) {
				// Removals go through the separate dirs list, because removing from data while
				// iterating it would throw ConcurrentModificationException.
				data.remove(dir);
				data.addAll(getSoundsFromPath(dir.path, dir.type));
			}
		}
		return data;
	}

	/**
	 * PREPACKAGED drops directory entries but keeps every other stored entry; CUSTOM drops entries
	 * under "sounds/" and expands directories; BOTH keeps all non-directory entries and expands
	 * directories.
	 */
	public ArrayList<SoundData> getSounds(SoundData.SoundTypes t, SoundSource source) {
		HashMap<String, SoundData> sarray = soundData.get(t);
		ArrayList<SoundData> data = new ArrayList<SoundData>();
		if (sarray != null) {
			data.addAll(sarray.values());
			ArrayList<SoundData> dirs = new ArrayList<SoundData>();
			
			//Filter entries by source, and store directory ones in the directory arraylist
			ArrayList<SoundData> remove = new ArrayList<SoundData>();
			for (SoundData d : data) {
				if (d.isDirectory()) {
					dirs.add(d);
					remove.add(d);
				}
				if (source == SoundSource.CUSTOM && d.path.startsWith("sounds/")) {
					remove.add(d);
					continue;
				}
			}
			for (SoundData rem : remove) {
				data.remove(rem);
			}
			
			//Load in songs from each directory unless only prepackaged sounds are wanted
			for (SoundData dir : dirs) {
				if (source != SoundSource.PREPACKAGED) {
					data.addAll(getSoundsFromPath(dir.path, dir.type));
				}
			}
		}
		return data;
	}

	public ArrayList<String> getSoundNames(SoundData.SoundTypes t) {
		HashMap<String, SoundData> sarray = soundData.get(t);
		return (sarray != null ? new ArrayList<String>(sarray.keySet()) : new ArrayList<String>());
	}

	/**
	 * Unlike getSounds, PREPACKAGED keeps only "sounds/" paths here, and directory entries are
	 * returned under their "DIR: " names without expansion. Entries whose path does not start with
	 * "sounds/" go to any source other than PREPACKAGED and BOTH.
	 */
	public ArrayList<String> getSoundNames(SoundData.SoundTypes t, SoundSource source) {
		HashMap<String, SoundData> sarray = soundData.get(t);
		ArrayList<String> list;
		if (sarray != null) {
			list = new ArrayList<String>(sarray.keySet());
			if (source != SoundSource.BOTH) {
				ArrayList<String> new_keys = new ArrayList<String>();
				for (String key : list) {
					SoundData d = sarray.get(key);
					if (source == SoundSource.PREPACKAGED) {
						if (d.path.startsWith("sounds/")) {
							new_keys.add(d.name);
						}
					} else {
						if (!d.path.startsWith("sounds/")) {
							new_keys.add(d.name);
						}
					}
				}
				list = new_keys;
			}
		} else {
			list = new ArrayList<String>();
		}
		return list; 
	}

	public boolean soundExists(String title, SoundData.SoundTypes type) {
		HashMap<String, SoundData> sarray = soundData.get(type);
		return (sarray != null ? (sarray.containsKey(title)) : false);
	}
	
	public SoundData getSoundData(String title, SoundData.SoundTypes type) {
		HashMap<String, SoundData> sarray = soundData.get(type);
		return (sarray != null ? (sarray.get(title)) : null);
	}
}
