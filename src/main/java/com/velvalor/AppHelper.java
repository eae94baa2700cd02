/*
 * Static helpers for an Android app: building store-page links, sending text or a file by email,
 * formatting and parsing clock-style time strings, shuffling an index list, finding storage mounts
 * and media files on them, and keeping playlists as text files in app-private storage.
 * getTemporaryFileLocation and findPath both start from getStorageDirectories, which scans the
 * mount table. getMediaFiles walks a directory tree using the two filename filters. The playlist
 * readers expect the one-path-per-line format that writePlayList produces. No mutable state is
 * shared between calls, so the methods can be called in any order.
 */
package com.velvalor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

public class AppHelper {
	/**
	 * Picks the link by a case-insensitive match on app_ver: "Amazon" builds from appsite,
	 * "BlackBerry" builds from site_code, and any other value falls through to the Google Play
	 * link built from appsite; a null app_ver throws NullPointerException.
	 */
	public static String getAppSite(String app_ver, String appsite, String site_code) {
		if (app_ver.equalsIgnoreCase("Amazon")) {
			return AppHelper.getAmazonSite(appsite);
		} else if (app_ver.equalsIgnoreCase("BlackBerry")) {
			return AppHelper.getBlackBerrySite(site_code);
		} else {
			return AppHelper.getGoogleSite(appsite);
		}
	}
	/**
	 * Same dispatch as the overload above, but the store id comes from the activity's package
	 * name, except in the BlackBerry case, which still needs site_code.
	 */
	public static String getAppSite(Activity act, String app_ver, String site_code) {
		if (app_ver.equalsIgnoreCase("Amazon")) {
			return AppHelper.getAmazonSite(act);
		} else if (app_ver.equalsIgnoreCase("BlackBerry")) {
			return AppHelper.getBlackBerrySite(site_code);
		} else {
			return AppHelper.getGoogleSite(act);
		}
	}

	/**
	 * The Context overloads use the running app's package name as the store id; the String
	 * overloads below paste the given id into the URL as is, without escaping.
	 */
	public static String getAmazonSite(Context mContext) {
		String package_name = mContext.getPackageName();
		return "http://www.amazon.com/gp/mas/dl/android?p=" + package_name + "&showAll=1";
	}

	public static String getGoogleSite(Context mContext) {
		String package_name = mContext.getPackageName();
		return "https://play.google.com/store/apps/details?id=" + package_name;
	}

	public static String getAmazonSite(String site) {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + site + "&showAll=1";
	}

	public static String getGoogleSite(String site) {
		return "https://play.google.com/store/apps/details?id=" + site;
	}

	public static String getBlackBerrySite(String site) {
		return "http://appworld.blackberry.com/webstore/content/" + site;
	}

	/**
	 * Multiplies the value by the display density and adds 0.5 before the int cast, so positive
	 * results round to nearest: 7 at density 1.5 gives 10.5 + 0.5 = 11.0, cast to 11.
	 */
	public static int GetDipsFromPixel(Context context, float pixels) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

	public static String getAppName(Activity act) {
		return act.getResources().getText(R.string.app_name).toString();
	}

	/**
	 * The message/rfc822 type makes the chooser offer mail-capable apps; when nothing can handle
	 * it, startActivity throws ActivityNotFoundException and a short toast is shown instead.
	 */
	public static void sendEmail(Context act, String subject, String body) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			act.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(act, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks which activities answer a mailto SENDTO intent, then copies source once per matching
	 * package, so that only those apps are offered while each copy keeps source's action, type and
	 * extras.
	 */
	public static Intent createEmailOnlyChooserIntent(Context context, Intent source, CharSequence chooserTitle) {
		Stack<Intent> intents = new Stack<Intent>();
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(i, 0);

		for (ResolveInfo ri : activities) {
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}

		if (!intents.isEmpty()) {
			// The first targeted copy becomes the chooser's main intent and the rest go into
			// EXTRA_INITIAL_INTENTS; remove(0) takes from the bottom of the Stack, which keeps the
			// query order. With no mail app found, a plain chooser over source is returned.
			Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
			return chooserIntent;
		} else {
			return Intent.createChooser(source, chooserTitle);
		}
	}

	public static void sendEmailFile(Context act, String subject, String body, File file) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("*/*");

		if (file != null) {
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}

		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);

		act.startActivity(AppHelper.createEmailOnlyChooserIntent(act, i, "Send via email"));
	}

	/**
	 * Joins name to the first entry from getStorageDirectories without checking that it exists.
	 * Because that method falls back to a fixed list instead of null, the external-storage branch
	 * runs only when the mount scan returns an empty array. Null comes back when neither branch
	 * applies or an exception is caught.
	 */
	public static String getTemporaryFileLocation(String name) {
		String[] dirs = getStorageDirectories();

		try {
			if (dirs != null && dirs.length > 0) {
				return dirs[0] + "/" + name;
			} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				final File externalRoot = Environment.getExternalStorageDirectory();
				File tempDir = new File(externalRoot, name);
		
				return tempDir.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e("getTempStorage", "can't find the correct directory");
		}

		return null;
	}

	public static int getVolume(AudioManager audio_manager, int stream) {
		// show the volume UI when the stream is muted
		int vol = audio_manager.getStreamVolume(stream);
		// Direction 0 leaves the level unchanged, so this call only asks the system to show its
		// volume UI while the stream is silent.
		if (vol == 0) {
			audio_manager.adjustStreamVolume(stream, 0, AudioManager.FLAG_SHOW_UI);
		}
		return vol;
	}

	/**
	 * The sign is stripped first and put back last. Output is H:MM:SS once there is at least an
	 * hour, otherwise M:SS with unpadded minutes. For example, -3725 gives 1 hour, 62 - 60 = 2
	 * minutes and 3725 - 3600 - 120 = 5 seconds, so "-1:02:05"; 65 gives "1:05".
	 */
	public static String getTimeString(int seconds) {

		boolean lessThanZero = seconds < 0;

		if (lessThanZero) {
			seconds *= -1;
		}

		int hours = seconds / 3600;
		int min = (seconds / 60) - hours * 60;
		int sec = seconds - hours * 3600 - min * 60;

		DecimalFormat dec = new DecimalFormat("00");

		String retStr = "";
		if (hours > 0) {
			retStr += hours + ":";
			retStr += dec.format(min) + ":";
		} else {
			retStr += min + ":";
		}

		retStr += dec.format(sec);

		if (lessThanZero) {
			retStr = "-" + retStr;
		}

		return retStr;
	}

	/**
	 * Like the seconds version, but it adds a three-digit millisecond field and leaves out the
	 * minutes entirely when they are 0: 5250 ms gives "05.250", and 65250 ms gives "1:05.250".
	 */
	public static String getTimeString(long milliseconds) {

		boolean lessThanZero = milliseconds < 0;

		if (lessThanZero) {
			milliseconds *= -1;
		}

		int seconds = (int)(milliseconds / 1000);

		int hours = seconds / 3600;
		int min = (seconds / 60) - hours * 60;
		int sec = seconds - hours * 3600 - min * 60;
		// millis is the sub-second remainder, 0 to 999, left after the whole hours, minutes and
		// seconds are subtracted back out.
		int millis = (int) (milliseconds - hours * 3600 * 1000 - min * 60 * 1000 - sec*1000);

		DecimalFormat dec = new DecimalFormat("00");
		DecimalFormat dec2 = new DecimalFormat("000");

		String retStr = "";
		if (hours > 0) {
			retStr += hours + ":";
			retStr += dec.format(min) + ":";
		} else if (min > 0) {
			retStr += min + ":";
		}

		retStr += dec.format(sec) + "." + dec2.format(millis);

		if (lessThanZero) {
			retStr = "-" + retStr;
		}

		return retStr;
	}

	/**
	 * num_decimals becomes a DecimalFormat pattern of that many zeros, which sets the minimum
	 * digit count of the millisecond field; with 0 the fraction and its dot are left off. For
	 * example, 1250 ms with 3 gives "01.250", and with 0 gives "01".
	 */
	public static String getTimeString(long milliseconds, int num_decimals) {

		boolean lessThanZero = milliseconds < 0;

		if (lessThanZero) {
			milliseconds *= -1;
		}

		int seconds = (int)(milliseconds / 1000);

		int hours = seconds / 3600;
		int min = (seconds / 60) - hours * 60;
		int sec = seconds - hours * 3600 - min * 60;
		int millis = (int) (milliseconds - hours * 3600 * 1000 - min * 60 * 1000 - sec*1000);

		DecimalFormat dec = new DecimalFormat("00");

		String nDec = "";
		for (int i = 0; i < num_decimals; i++) {
			nDec += "0";
		}
		DecimalFormat dec2 = new DecimalFormat(nDec);

		String retStr = "";
		if (hours > 0) {
			retStr += hours + ":";
			retStr += dec.format(min) + ":";
		} else if (min > 0) {
			retStr += min + ":";
		}

		retStr += dec.format(sec);
		if (num_decimals > 0) {
			retStr += "." + dec2.format(millis);
		}

		if (lessThanZero) {
			retStr = "-" + retStr;
		}

		return retStr;
	}

	/**
	 * Reads the colon-separated fields right to left with weights 1, 60, 3600 and so on: "1:02:05"
	 * gives 5 + 2*60 + 1*3600 = 3725, and a bare "90" gives 90. A field that fails to parse is
	 * logged and adds nothing, but the weight still advances. Null or the literal text "null"
	 * returns 0.
	 */
	public static int parseTimeString(String timestr) {
		int seconds = 0;

		if (timestr == null || timestr.equals("null")) {
			return seconds;
		}

		String[] separated = timestr.split(":");
		int increment = 1;
		for (int i = separated.length - 1; i >= 0; i--) {
			try {
				seconds += Integer.parseInt(separated[i]) * increment;
			} catch (Exception e) {
				Log.d("parseTimeString", "Error parsing " + timestr + ", " + i + ": " + separated[i] + ", " + e);
			}
			increment *= 60;
		}
		return seconds;
	}

	/**
	 * Works in place, swapping each position with a random index in turn and then logging the
	 * result; lists of 0 or 1 items are left untouched.
	 */
	public static void shuffle(ArrayList<Integer> list) {
		// move the current item to a random spot in the array
		if (list.size() > 1) {
			// rand the list
			for (int i = 0; i < list.size(); i++) {
				int k = list.get(i);
				// The max/min clamp keeps j within 0..size-1 even at the edges of the Math.random
				// range.
				int j = Math.max(0, Math.min(list.size() - 1, (int) (Math.random() * list.size())));
	
				list.set(i, list.get(j));
				list.set(j, k);
			}
	
			// log the shuffled order
			for (int i = 0; i < list.size(); i++) {
				Log.d("AppHelper.shuffle", "Random index: " + list.get(i));
			}
		}
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Reads /proc/mounts and, from lines that mention vfat or /mnt, keeps the mount point (the
	 * second space-separated field). A line is kept when that field equals the primary external
	 * storage path, or when it is a vold block device that is not a secure, asec, obb,
	 * device-mapper or tmpfs mount.
	 */
	public static String[] getStorageDirectories() {
		// Final set of paths
		String[] dirs = null;

		BufferedReader bufReader = null;
		try {
			String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			ArrayList<String> list = new ArrayList<String>();
		    String line;
		    while ((line = bufReader.readLine()) != null) {
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken();
					String s1 = tokens.nextToken();

					if (s1.equals(externalStoragePath)) {
						list.add(s1);
					} else if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") 
								&& !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
							list.add(s1);
						}
					}
				}
		    }

		    dirs = list.toArray(new String[] {});
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
		finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {}
			}
		}

		// Reached only when /proc/mounts could not be opened or read; a scan that matched nothing
		// returns an empty array instead.
		if (dirs == null) {
			dirs = new String[] { "/mnt/sdcard", "/media", "/sdcard" };
		}

		return dirs;
	}

	/**
	 * Tries to move path onto a current mount. For each name f listed directly inside a mount d,
	 * if f is one of path's '/' segments, the segments from f's first occurrence onward are
	 * appended to d. That candidate replaces path if the file exists, so the last existing
	 * candidate wins. For example, "/old/sd/Music/a.mp3" with "/mnt/sdcard" holding "Music"
	 * becomes "/mnt/sdcard/Music/a.mp3". With no match, the input comes back unchanged.
	 */
	static public String findPath(String path) {
		String TAG = "findPath";
		ArrayList<String> pathParts = new ArrayList<String>();
		pathParts.addAll(Arrays.asList(path.split("/")));
		// check mnt directories for the path
		String[] dirs = getStorageDirectories();
		Log.d(TAG, "Paths to check: " + dirs.length);

		if (dirs.length > 0) {
			// pick where to start in the pathParts array & see if it works
			for (String d : dirs) {
				Log.d(TAG, "Checking mount: " + d);
				File d2 = new File(d);
				String[] files = d2.list();
				if (files != null) {
					for (String f : files) {
						if (path.contains(f)) {
							Log.d(TAG, "Found possible match: " + d + "/" + f);
							int pp = pathParts.indexOf(f);
							if (pp >= 0) {
								String tmpPath = d;
								for (int i = pp; i < pathParts.size(); i++) {
									tmpPath += "/" + pathParts.get(i);
								}
								Log.d(TAG, "Assembled path: " + tmpPath);
								File t = new File(tmpPath);
								if (t.exists()) {
									path = tmpPath;
								}
							}
						}
					}
				} else {
					Log.d(TAG, "No files here: " + d);
				}
			}
		} else {
			Log.d(TAG, "No external directories to check!!");
		}
		return path;
	}

	/**
	 * Accepts any directory. A file passes only when its lower-cased name ends with one of
	 * Defaults.MEDIA_EXTENSIONS, so matching ignores case only as far as those entries are lower
	 * case.
	 */
	public static final FilenameFilter media_filter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			boolean matched = true;
			File sel = new File(dir, filename);
			if (!sel.isDirectory()) {
				String[] media_types = Defaults.MEDIA_EXTENSIONS;
				matched = false;

				// make sure it's always lowercase
				for (String s : media_types) {
					if (filename.toLowerCase().endsWith(s)) {
						return true;
					}
				}
			}
			return matched;
		}
	};

	public static final FilenameFilter directory_filter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			File sel = new File(dir, filename);
			return sel.isDirectory();
		}
	};

	/**
	 * Descends into subdirectories first, then adds the entries media_filter accepts here. A path
	 * that is not a directory, even a missing one, is returned as a single entry. The final sort
	 * puts all full paths in plain string order, whatever the recursion order was.
	 */
	public static String[] getMediaFiles(String path) {
		// either add the path if it's a file or search directory
		File f = new File(path);
		ArrayList<String> files = new ArrayList<String>();
		Log.d("getMediaFiles", "path: " + path);
		if (f.isDirectory()) {
			Log.d("getMediaFiles", "isDir: " + path);
			// first, do subdirectories
			String[] dir_list = f.list(directory_filter);
			if (dir_list != null) {
				for (String dir : dir_list) {
					Log.d("getMediaFiles", "adding dir: " + dir);
					files.addAll(Arrays.asList(getMediaFiles(path + "/" + dir)));
				}
			}
			// then do the files in this dir
			String[] fileList = f.list(media_filter);
			if (fileList != null && fileList.length > 0) {
				for (String file : fileList) {
					Log.d("getMediaFiles", "adding file: " + path + "/" + file);
					files.add(path + "/" + file);
				}
			}
		} else {
			Log.d("getMediaFiles", "adding one file: " + path);
			// add this one file
			files.add(path);
		}
		Collections.sort(files);
		Log.d("getMediaFiles", "num files: " + files.size());
		String[] ret = files.toArray(new String[] {});
		return ret;
	}

	/**
	 * Rejects null, blank, the text "Custom..." in any case, and any name containing a comma or a
	 * parenthesis.
	 */
	public static boolean validName(String itemname) {
		return (itemname != null && itemname.trim().length() > 0
				&& !itemname.equalsIgnoreCase("Custom...")
				&& !itemname.contains(",")
				&& !itemname.contains("(") && !itemname.contains(")"));
	}

	/**
	 * Each trimmed line is taken as a file path; paths that no longer exist, including blank
	 * lines, are logged and skipped, and the rest become Theme_Song entries named after the file.
	 * A missing playlist or a read error returns whatever was read so far, never null.
	 */
	public static ArrayList<SoundData> readPlayListSoundData(Context context, String pl) {
		ArrayList<SoundData> sounds = new ArrayList<SoundData>();
		BufferedInputStream bos = null;
		try {
			Log.d("readPlayList", "Trying to read: " + pl);
			FileInputStream fos = context.openFileInput(pl);
			bos = new BufferedInputStream(fos);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(bos));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					File f = new File(line);
					if (f.exists()) {
						SoundData d = new SoundData(f.getName(), f.getAbsolutePath(), SoundData.SoundTypes.Theme_Song);
						sounds.add(d);
					} else {
						Log.w("readPlayList", "Can't find file: " + line);
					}
				}
				bos.close();
			} catch (Exception e) {
				Log.e("readPlayList", "Exception3: " + e);
			}
			
		} catch (Exception e) {
			Log.e("readPlayList", "Error reading custom files: " + e);
		} finally {
			try { if (bos != null) {bos.close();} } catch (Exception e) {};
		}
		return sounds;
	}

	/**
	 * Same reading and filtering as readPlayListSoundData, but it keeps the trimmed path strings
	 * themselves.
	 */
	public static ArrayList<String> readPlayListString(Context context, String pl) {
		ArrayList<String> sounds = new ArrayList<String>();
		BufferedInputStream bos = null;
		try {
			Log.d("readPlayList", "Trying to read: " + pl);
			FileInputStream fos = context.openFileInput(pl);
			bos = new BufferedInputStream(fos);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(bos));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					File f = new File(line);
					if (f.exists()) {
						sounds.add(line);
					} else {
						Log.d("readPlayList", "Can't find file: " + line);
					}
				}
				bos.close();
			} catch (Exception e) {
				Log.d("readPlayList", "Exception3: " + e);
			}
			
		} catch (Exception e) {
			Log.e("readPlayList", "Error reading custom files: " + e);
		} finally {
			try { if (bos != null) {bos.close();} } catch (Exception e) {};
		}
		return sounds;
	}

	/**
	 * Overwrites filename in private storage with one newline-terminated entry per line, the
	 * format the readers expect; both sides use the default charset. Returns true once any entry
	 * was written and the file closed, so an empty list gives false although the file is still
	 * truncated.
	 */
	public static boolean writePlayList(Context context, String filename, ArrayList<String> file_list) {
		boolean status = false;
		try {
			Log.d("writePlayList", "Trying to save playlist: " + filename);

			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			for (String s : file_list) {
				try {
					// Appends the newline to the loop's local copy only, so the caller's list is
					// left unchanged.
					s += "\n";
					Log.d("writePlayList", "file: " + s);
					bos.write(s.getBytes());
					status = true;
				} catch (Exception e) {
					Log.e("writePlayList", "Error encountered: " + e);
				}
			}
			bos.close();
		} catch (Exception e) {
			Log.e("writePlayList", "Error saving custom files: " + e);
			// A failure to open or close discards any earlier success, so true also means that
			// close has flushed the buffered bytes to the file.
			status = false;
		}
		return status;
	}

}
