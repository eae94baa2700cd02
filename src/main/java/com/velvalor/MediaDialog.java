/*
 * Lists every audio file in the external media store by title, previews a tapped title through one
 * MediaPlayer wrapper shared by all instances, and hands the chosen path to a ResponseListener
 * when Select is pressed. Call showDialog after construction to fill the list and show the window.
 * On the first row it reads, showDialog tries to match the stored path against the current storage
 * mounts. adjustPath then uses the root and segment index it found to rewrite each row's path.
 * Focus loss, state saving, stop, dismiss and finalize all stop the shared player so a preview
 * never outlives the dialog.
 */
package com.velvalor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MediaDialog extends Dialog implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	static final String TAG = "MediaDialog";
	
	ListView file_list;
	Activity mContext;
	ResponseListener responseListener;
	/**
	 * Empty means nothing has been chosen yet, and the Select button does nothing while it stays
	 * empty; a row click sets it to that row's path.
	 */
	String selectedPath = "";
	/**
	 * Maps each title to its adjusted path, and the adapter shows these keys. Because the key is
	 * the title, two songs with the same title keep only the path of the later cursor row.
	 */
	HashMap<String, String> files = new HashMap<String, String>();
	boolean directoriesSelectable = false;
	/**
	 * Static, so one player serves every MediaDialog; initialize stops it and points it at the
	 * newest activity instead of creating another.
	 */
	static MyMediaPlayer mediaPlayer;
	CustomAdapter list_adapter;
	
	/* Fields required to get File details that may have been re-mounted */
	String externalPathRoot = "";
	/**
	 * Set at most once per dialog instance, by the first-row search in showDialog; pathPrefixIndex
	 * is the first path segment kept, and externalPathRoot replaces the segments before it.
	 */
	boolean externalRootFound = false;
	int pathPrefixIndex = 0;

	public MediaDialog(Activity c) {
		super(c);
		initialize(c);
	}

	public MediaDialog(Activity a, int preferences) {
		super(a, preferences);
		initialize(a);
	}

	protected MediaDialog(Activity a, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(a, cancelable, cancelListener);
		initialize(a);
	}

	/**
	 * Losing window focus stops any running preview.
	 */
	public void onWindowFocusChanged(boolean flag) {
		Log.d(TAG,"onWindowFocusChanged: "+flag);
		if (!flag) {
			mediaPlayer.stopPlayer();
		}
		super.onWindowFocusChanged(flag);
	}

	public Bundle onSaveInstanceState() {
		mediaPlayer.stopPlayer();
		return super.onSaveInstanceState();
	}

	public void finalize() {
		mediaPlayer.stopPlayer();
	}

	private void initialize(Activity act) {
		mContext = act;

		setContentView(R.layout.mediadialog);

		file_list = (ListView) findViewById(R.id.file_dialog_list);

		Button bt = (Button) findViewById(R.id.cancel_btn);
		bt.setOnClickListener(this);

		Button bt1 = (Button) findViewById(R.id.select_btn);
		bt1.setOnClickListener(this);

		if (mediaPlayer==null) {
			mediaPlayer = new MyMediaPlayer(mContext);
		} else {
			mediaPlayer.stopPlayer();
			mediaPlayer.mContext = act;
		}
	}
	
	public void dismiss() {
		mediaPlayer.stopPlayer();
		super.dismiss();
	}
	
	protected void onStop() {
		mediaPlayer.stopPlayer();
		super.onStop();
	}

	/**
	 * The list is rebuilt on every call, but the window is sized and shown only when the dialog is
	 * not already showing.
	 */
	public void showDialog(ResponseListener rep) {
		mediaPlayer.stopPlayer();
		responseListener = rep;

		setTitle("Select a Song");

		String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE };
		// No selection or sort order is passed, so every audio row on external storage is read.
		Cursor musiccursor = mContext.managedQuery(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);

		// Cleared first so a repeat call lists only what the current cursor returns.
		files.clear();
		if (musiccursor.getCount() > 0) {
			musiccursor.moveToFirst();
			boolean firstPass = true;
			while (!musiccursor.isAfterLast()) {
				String song = musiccursor.getString(musiccursor
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				
				/* First check to see if we can properly convert the path */
				// We will do this once, assuming all other paths will be from the same location 
				if(firstPass && !externalRootFound) {
					// Example: song "/storage/sdcard0/Music/a.mp3" splits into ["", "storage",
					// "sdcard0", "Music", "a.mp3"]; if mount "/mnt/ext" lists "Music", pp is 3 and
					// the test path is "/mnt/ext/Music/a.mp3", which is kept only if that file
					// exists.
					ArrayList<String> pathParts = new ArrayList<String>();
					pathParts.addAll(Arrays.asList(song.split("/")));
					Log.d(TAG,"Checking path: "+song);
					String[] dirs = AppHelper.getStorageDirectories();
					Log.d(TAG, "Paths to check: "+dirs.length);
					if(dirs.length > 0) {
						for(int i=0,len=dirs.length; i<len && !externalRootFound; ++i) {
							Log.d(TAG,"Checking mount: "+dirs[i]);
							File d3 = new File(dirs[i]);
							String[] dirEntries = d3.list();
							if(dirEntries != null) {
								for( int j=0,len2=dirEntries.length; j<len2 && !externalRootFound; ++j) {
									// The substring test is a quick filter; indexOf below then
									// requires the entry to be a whole path segment.
									if(song.contains(dirEntries[j])) {
										Log.d(TAG,"Found possible match: "+dirs[i]+"/"+dirEntries[j]);
										int pp = pathParts.indexOf(dirEntries[j]);
										if(pp>=0) {
											// compare
											String tmpPath = dirs[i];
											for(int k=pp; k < pathParts.size(); ++k) {
												tmpPath += ("/"+pathParts.get(k));
											}
											Log.d(TAG,"Assembled path: "+tmpPath);
											File t = new File(tmpPath);
											if(t.exists()) {
												pathPrefixIndex = pp;
												externalPathRoot = dirs[i];
												externalRootFound = true;
												// The inner loop condition sees externalRootFound
												// and stops, and so does the outer loop.
												continue;
											}
										}
									}
								}
							} else {
								Log.d(TAG, "No directories here: "+dirs[i]);
							}
						}
					} else {
						// With no storage directories, the root is left empty at index 0, so
						// adjustPath only rejoins the non-empty segments of each path.
						pathPrefixIndex = 0;
						externalPathRoot = "";
						externalRootFound = true;
					}
					// Only the first row is tried per call; if no mount matched, externalRootFound
					// stays false and the next showDialog call searches again.
					firstPass = false;
				}
				song = adjustPath(song);
				files.put(musiccursor.getString(musiccursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), song);
				musiccursor.moveToNext();
			}
		}

		String[] mFileList;
		if (files.size() > 0) {
			mFileList = files.keySet().toArray(new String[0]);
		} else {
			AppHelper.toast(mContext, "No music files");
			mFileList = new String[0];
		}

		// Titles sort in String natural order, which is case-sensitive, so uppercase titles come
		// before lowercase ones.
		Arrays.sort(mFileList);

		list_adapter = new CustomAdapter(mContext,
				android.R.layout.simple_list_item_1, Arrays.asList(mFileList));

		file_list.setAdapter(list_adapter);

		if (!isShowing()) {
			// The copied attributes are widened to fill the parent and written back only after
			// show(), once the window exists.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(this.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
			show();
			this.getWindow().setAttributes(lp);
		}

	}
	
	/**
	 * Rebuilds the path from externalPathRoot plus the segments from pathPrefixIndex on, skipping
	 * blank ones. With root "/mnt/ext" and index 3, "/storage/sdcard0/Music/b.mp3" becomes
	 * "/mnt/ext/Music/b.mp3". The rebuilt path is returned only if that file exists; otherwise the
	 * path is returned unchanged.
	 */
	private String adjustPath(String path) {
		String adjustedPath;
		if(pathPrefixIndex>=0) {
			adjustedPath = externalPathRoot;
			ArrayList<String> pathParts = new ArrayList<String>();
			pathParts.addAll(Arrays.asList(path.split("/")));
			for(int k=pathPrefixIndex; k < pathParts.size(); ++k) {
				String p = pathParts.get(k);
				if(p.trim().length() > 0) {
					Log.d(TAG, "Path "+k+"="+p);
					adjustedPath += "/"+p;
				}
			}
			Log.d(TAG, "Adjusted path: "+adjustedPath);
			File t = new File(adjustedPath);
			if(t.exists()) {
				return adjustedPath;
			}
		}
		return path;
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// Ignores positions outside the current adapter range.
		if (position < 0 || position >= list_adapter.getCount())
			return;
		
		view.setSelected(true);
		
		mediaPlayer.stopPlayer();
		selectedPath = files.get(list_adapter.getItem(position));
		Log.d(TAG,"Clicked on path: "+selectedPath);
		// Routes the hardware volume keys to the music stream while the preview plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// ADJUST_SAME with FLAG_SHOW_UI brings up the volume panel without changing the level.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		mediaPlayer.playFile(selectedPath, MyMediaPlayer.PlayMode.FROM_START, 0);
		
	}

	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.select_btn) {
			// Handing the path to the listener happens before dismiss, which stops the preview.
			if (selectedPath.length() > 0) {
				Log.d(TAG,"Selecting path: "+selectedPath);
				responseListener.handleResponse(selectedPath);
				this.dismiss();
			}
		} else if (id == R.id.cancel_btn) {
			// cancel() dismisses through dismiss() above, so the player is stopped on this path
			// too.
			cancel();
		}
	}

	/**
	 * Each row's name view gets this adapter as its click listener, so a tap on a title selects
	 * and previews it here.
	 */
	public class CustomAdapter extends ArrayAdapter<String> implements
			View.OnClickListener {
		public Context mContext;
		private View selectedView = null;

		public CustomAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);

			mContext = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.file_list_items, parent, false);

				final TextView name = (TextView) view
						.findViewById(R.id.list_item_name);
				name.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.custom_file_selector));

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.name = name;
				view.setTag(viewHolder);
			} else {
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			// The listener and text are rebound on every call because convertView may be a
			// recycled row that showed another title.
			holder.name.setOnClickListener(this);
			holder.name.setText(this.getItem(position));

			// Rows are recycled, so selection is recomputed on every bind. A row counts as
			// selected when its title's path is selectedPath.
			if (selectedPath
					.equals(files.get(holder.name.getText().toString()))) {
				holder.name.setSelected(true);
			} else {
				holder.name.setSelected(false);
			}

			return view;
		}

		class ViewHolder {
			protected TextView name;
		}

		@Override
		public void onClick(View v) {
			TextView view = (TextView) v;

			// Only one row at a time is marked selected: the previous one is cleared before the
			// tapped one is marked.
			if (selectedView != null) {
				selectedView.setSelected(false);
			}
			
			v.setSelected(true);
			selectedView = v;
			
			mediaPlayer.stopPlayer();
			selectedPath = files.get(view.getText());
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			mediaPlayer.playFile(selectedPath, MyMediaPlayer.PlayMode.FROM_START, 0);
		}

	}

}
