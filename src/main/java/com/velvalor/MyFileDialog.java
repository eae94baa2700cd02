/*
 * Shows a full-screen dialog that browses one directory at a time, lets the user pick a file (or a
 * directory when directoriesSelectable is set), and passes its absolute path to a
 * ResponseListener. showDialog rebuilds the listing and adapter for a path and is called again on
 * the same instance for every navigation, so currentRoot and selectedPath carry state between
 * taps. Taps on row text go to CustomAdapter.onClick, which records selectedPath, previews media
 * files through a MyMediaPlayer shared by all instances, and navigates; the Select and Visit
 * buttons then act on selectedPath. Dismiss, stop, focus loss, state saving and finalize each stop
 * that shared player.
 */
package com.velvalor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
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
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MyFileDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	static final String TAG = "MyFileDialog";

	/**
	 * Directory being listed, set by each showDialog call and used to build child paths on every
	 * tap. It may end with a slash, so joined paths can contain a double slash (e.g. "/sdcard/" +
	 * "/" + "a.mp3"); java.io.File collapses it but string comparisons see it.
	 */
	private String currentRoot = "/";

	/**
	 * Last tapped path; empty means nothing is chosen yet, and the Select and Visit buttons then
	 * do nothing or prompt. The next tap compares against it case-insensitively to detect a
	 * repeated tap.
	 */
	String selectedPath = "";
	ListView file_list;
	CustomAdapter list_adapter;
	Context mContext;
	ResponseListener responseListener;
	boolean directoriesSelectable = true;
	FilenameFilter custom_filter = null;
	/**
	 * Static, so one player is shared by every dialog instance; the first initialize creates it
	 * and later ones stop and rebind it.
	 */
	static MyMediaPlayer mediaPlayer; 

	public MyFileDialog(Context context) {
		super(context);
		initialize(context);
	}

	public MyFileDialog(Context context, int theme) {
		super(context, theme);
		initialize(context);
	}

	protected MyFileDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize(context);
	}

	/**
	 * A null filter is ignored, leaving any earlier filter in place; it only affects listings
	 * built by later showDialog calls.
	 */
	public void setFilenameFilter(FilenameFilter filter) {
		if (filter != null) {
			custom_filter = filter;
		}
	}
	
	/******************* Media Filter ****************/
	FilenameFilter media_filter = new FilenameFilter() {
		// Accepts every directory, and any file whose name ends with one of
		// Defaults.MEDIA_EXTENSIONS; endsWith is case-sensitive. The Select button uses it to
		// decide whether a directory may be returned.
		public boolean accept(File dir, String s) {
			File sel = new File(dir, s);
			
		    /*******************
		     * Accept directories and files with a media extension
		     *******************/
			if(!sel.isDirectory()){
				for(String ext: Defaults.MEDIA_EXTENSIONS) {
					if(s.endsWith(ext)) {
						return true;
					}
				}
				return false;
			}
			
			return true;
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		Log.d(TAG, "onWindowFocusChanged: " + hasFocus);
		if (!hasFocus) {
			mediaPlayer.stopPlayer();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		mediaPlayer.stopPlayer();
		return super.onSaveInstanceState();
	}
	
	
	/**
	 * Called when the dialog is garbage collected; since the player is static, this also stops
	 * playback started by any other instance.
	 */
	@Override
	public void finalize() {
		mediaPlayer.stopPlayer();
	}

	/**
	 * Runs from every constructor after field initializers, so directoriesSelectable still holds
	 * its declared value here and the layout choice does not see the flag later passed to
	 * showDialog. Only the Visit button is null-checked; Cancel and Select are used without a
	 * check.
	 */
	private void initialize(Context context) {
		mContext = context;
		if (directoriesSelectable) {
			setContentView(R.layout.filedialog);
		}
		else {
			setContentView(R.layout.fileonlydialog);
		}

		file_list = (ListView) findViewById(R.id.file_dialog_list);
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);
		Button select_btn = (Button) findViewById(R.id.select_btn);
		select_btn.setOnClickListener(this);
		Button visit_btn = (Button) findViewById(R.id.visit_btn);
		if (visit_btn != null) {
			visit_btn.setOnClickListener(this);
		}
		// The first dialog creates the player with the application context; later dialogs stop
		// whatever it is playing and point it at their own application context.
		if(mediaPlayer==null) {
			mediaPlayer = new MyMediaPlayer(mContext.getApplicationContext());
		} else {
			mediaPlayer.stopPlayer();
			mediaPlayer.mContext = context.getApplicationContext();
		}
	}

	@Override
	public void dismiss() {
		mediaPlayer.stopPlayer();
		super.dismiss();
	}
	
	@Override
	protected void onStop() {
		mediaPlayer.stopPlayer();
		super.onStop();
	}
	
	/*****************************
	 *Actual function which shows the dialog 
	 ****************************/
	public void showDialog(String start_path, ResponseListener listener, boolean directoriesSelectable) {
		// Rebuilds the listing for start_path, or for the external storage root (falling back to
		// "/") when start_path is null, and shows the dialog only if it is not already visible.
		// The listener and flag are re-stored on every navigation call.
		mediaPlayer.stopPlayer();
		
		responseListener = listener;
		this.directoriesSelectable = directoriesSelectable;

		File mExternalStorage = Environment.getExternalStorageDirectory();

		if (!directoriesSelectable) {
			Button visit_btn = (Button) findViewById(R.id.visit_btn);
			if (visit_btn != null) {
				visit_btn.setVisibility(View.INVISIBLE);
			}
		}

		if (mExternalStorage != null) {
			currentRoot = mExternalStorage.getAbsolutePath() + "/";
		} 
		else {
			currentRoot = "/";
		}
		
		// An explicit start_path replaces the default root with AppHelper.findPath's result, so
		// the trailing slash added above applies only to the default.
		if (start_path != null) {
			currentRoot = AppHelper.findPath(start_path);
		}

		File mPath = new File(currentRoot);
		// mkdirs creates the root if it is missing; its false return is ignored and only
		// SecurityException is caught, so listing proceeds either way.
		try {
			mPath.mkdirs();
		} catch (SecurityException e) {
			Log.e(TAG, "unable to write on the sd card " + e.toString());
		}

		if (directoriesSelectable) {
			setTitle("Select a File or Directory: " + currentRoot);
		} 
		else {
			setTitle("Select a File: " + currentRoot);
		}

		String[] mFileList;
		if (mPath.exists()) {
			Log.d(TAG, "File exist: " + mPath.getAbsolutePath());
			if (this.custom_filter != null) {
				mFileList = mPath.list(this.custom_filter);
			} else {
				mFileList = mPath.list();
			}
			// File.list returns null on an I/O error or when the path is not a directory; an empty
			// array keeps the sort and adapter working.
			if (mFileList == null) {
				mFileList = new String[0];
			}
			
			// Case-insensitive order using US rules, e.g. "b.mp3", "A.mp3", "Car" becomes "A.mp3",
			// "b.mp3", "Car".
			Arrays.sort(mFileList, new Comparator<String>() {
				public int compare(String entry1, String entry2) {
					return entry1.toLowerCase(Locale.US).compareTo(entry2.toLowerCase(Locale.US));
				}
			});

			ArrayList<String> list = new ArrayList<String>();
			list.addAll(Arrays.asList(mFileList));
			
			// The parent row is added only when the path has a parent, so "/" shows no way up; its
			// label starts with "..", which the click handlers use to recognise it.
			String parent_path = mPath.getParent();
			if (parent_path != null) {
				// Append " <parent directory>" to differentiate from
				// directory name
				list.add(0, ".. <parent directory>");
			}
			mFileList = list.toArray(new String[0]);
		}
		/********************************
		 * If Path does not exist and start_path is null, probably trying to
		 * access root of external device, so list out media dirs
		 ********************************/
		else if (start_path == null) {
			mFileList = AppHelper.getStorageDirectories();
		}
		else {
			mFileList = new String[0];
		}

		// A new adapter each call also clears the adapter's remembered highlighted row.
		list_adapter = new CustomAdapter(mContext, android.R.layout.simple_list_item_1, Arrays.asList(mFileList));
		file_list.setAdapter(list_adapter);

		// Full-screen size is applied only on the first show: attributes are copied from the
		// window, widened, and set after show().
		if (!isShowing()) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			
			show();
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// Same selection logic as CustomAdapter.onClick, except that selectedPath is stored as
		// built, without AppHelper.findPath.
		final int num = list_adapter.getCount();
		if (position < 0 || position >= num) {
			return;
		}

		view.setSelected(true);
		File mPath = new File(currentRoot);

		String mChosenFile = list_adapter.getItem(position);
		Log.d(TAG, "Clicked on path: " + mChosenFile);
		// The parent label is reduced to "..", so currentRoot + "/.." names the parent directory
		// for the isDirectory check below.
		if (mChosenFile.startsWith("..")) {
			mChosenFile = "..";
		}

		File file = new File(currentRoot + "/" + mChosenFile);
		String path = currentRoot + "/" + mChosenFile;

		// Stop the mediaPlayer
		mediaPlayer.stopPlayer();
		
		// The parent entry resolves to the parent directory
		if (mChosenFile.startsWith("..")) {
			// getParent is null when currentRoot has no parent; the null check below then keeps
			// path at the current directory.
			path = mPath.getParent();
		}

		// set the path as default path to use
		if (path == null) {
			if (mChosenFile.startsWith("..")) {
				path = mPath.getAbsolutePath();
			} 
			else {
				path = mPath.getAbsolutePath() + "/" + mChosenFile;
			}
		}

		// Set when the same path is tapped twice in a row; in file-only mode that second tap is
		// what opens a directory.
		boolean same_path_selected = false;
		if (path.equalsIgnoreCase(selectedPath)) {
			same_path_selected = true;
		}
		selectedPath = path;

		// If the clicked item is parent directory
		if (mChosenFile.startsWith("..")) {
			if (file.isDirectory()) {
				Log.d(TAG, "accessing: " + path);
				showDialog(path, responseListener, directoriesSelectable);
			}
		}

		// If the clicked item is a file and not a directory
		else {
			// Non-media files are only recorded in selectedPath; in directory-selectable mode
			// directories are also only recorded, and the Visit button opens them.
			if (!file.isDirectory()) {
				boolean is_media = false;

				// Media files are played as a preview
				for (String ext : Defaults.MEDIA_EXTENSIONS) {
					if (mChosenFile.endsWith(ext)) {
						is_media = true;
						break;
					}
				}
				
				if (is_media) {
					// Hardware volume keys now control the music stream; ADJUST_SAME with
					// FLAG_SHOW_UI shows the volume panel without changing the level.
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
					AudioManager amanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
										AudioManager.FLAG_SHOW_UI);
					mediaPlayer.playFile(path, MyMediaPlayer.PlayMode.FROM_START, 0);
				} 
			} 
			else if (!directoriesSelectable && same_path_selected) {
				// Visit selected directory
				Log.d(TAG, "accessing: " + path);
				showDialog(path, responseListener, directoriesSelectable);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int btn_id = view.getId();

		if (btn_id == R.id.select_btn) {
			// Select current file or directory
			if (selectedPath.length() > 0) {
				Log.d(TAG, "Selecting path: " + selectedPath);

				String mChosenFile = selectedPath;
				File file = new File(mChosenFile);

				// A file is returned and the dialog dismissed. A readable directory is returned
				// only in directory-selectable mode and only if media_filter accepts at least one
				// entry, which any subdirectory satisfies; otherwise the dialog reopens at the
				// parent, or at the directory itself in file-only mode. A missing path cancels the
				// dialog.
				if (file.exists()) {
					if (file.isDirectory()) {
						if (file.canRead()) {
							if (directoriesSelectable) {
								String[] files;
								files = file.list(media_filter);
								if (files != null && files.length > 0) {
									Log.d(TAG, "selecting directory: " + file.getAbsolutePath());
									responseListener.handleResponse(file.getAbsolutePath());
									dismiss();
								}
								else {
									AppHelper.toast(mContext, "No media files found in directory, not adding");
									// getParent is null at the top level; showDialog then falls
									// back to the default storage root.
									showDialog(file.getParent(), responseListener, directoriesSelectable);
								}
							}
							else {
								AppHelper.toast(mContext, "Must select a valid file");
								showDialog(file.getAbsolutePath(), responseListener, directoriesSelectable);
							}
						}
						else {
							AppHelper.toast(mContext, "Can't access directory");
							showDialog(file.getParent(), responseListener, directoriesSelectable);
						}
					}
					else {
						Log.d(TAG, "selecting file: " + file.getAbsolutePath());
						responseListener.handleResponse(file.getAbsolutePath());
						dismiss();
					}
				}
				else {
					Log.d(TAG, "File does not exist: " + file.getAbsolutePath());
					AppHelper.toast(mContext, "Path to file invalid: " + file.getAbsolutePath());
					cancel();
				}
			}
		} 
		else if (btn_id == R.id.cancel_btn) {
			// Quit selection window
			cancel();
		} 
		else if (btn_id == R.id.visit_btn) {
			// Visit the directory
			if (selectedPath.length() > 0) {
				// Opens a readable directory; for an unreadable directory or a non-directory it
				// reopens at the parent.
				String mChosenFile = selectedPath;
				File file = new File(mChosenFile);

				if (file.isDirectory()) {
					if (file.canRead()) {
						Log.d(TAG, "visit directory: " + mChosenFile);
						showDialog(mChosenFile, responseListener, directoriesSelectable);
					}
					else {
						AppHelper.toast(mContext, "Can't access directory");
						showDialog(file.getParent(), responseListener, directoriesSelectable);
					}
				}
				else {
					AppHelper.toast(mContext, "select a directory");
					showDialog(file.getParent(), responseListener, directoriesSelectable);
				}
			} 
			else {
				AppHelper.toast(mContext, "select a directory");
			}
		}
	}

	/**
	 * Renders each entry in file_list_items with the custom selector background and handles taps
	 * on each row's TextView, where selection, preview and navigation take place.
	 */
	public class CustomAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		/**
		 * Row highlighted by the last tap in this adapter; cleared when another row is tapped and
		 * lost when showDialog replaces the adapter.
		 */
		private View selectedView = null;  
		
		class ViewHolder {
			protected TextView name;
		}

		public Context mContext;

		public CustomAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Inflates a row only when no recycled view is offered and keeps its TextView in a
			// ViewHolder tag, so recycled rows skip findViewById.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.file_list_items, parent, false);
				TextView item = (TextView) view.findViewById(R.id.list_item_name);
				
				item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.custom_file_selector));
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.name = item;
				view.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.name.setOnClickListener(this);
			holder.name.setText(getItem(position));
			
			// The entry that selectedPath ends with is highlighted.
			if(selectedPath.endsWith("/" + holder.name.getText().toString())){
				holder.name.setSelected(true);
			} 
			else {
				holder.name.setSelected(false);
			}
			
			// update view
			return view;
		}

		@Override
		public void onClick(View view) {
			// The cast holds because getView attaches this listener only to row TextViews.
			TextView txt_view = (TextView)view;
			if(selectedView != null){
				selectedView.setSelected(false);
			}
			
			//Mark the clicked view as selected
		    view.setSelected(true);
		    selectedView = view;
			
			File mPath = new File(currentRoot);
			String mChosenFile = txt_view.getText().toString();
			
			Log.d(TAG, "Clicked on path: " + mChosenFile);
			// The parent label is reduced to "..", so currentRoot + "/.." names the parent
			// directory.
			if (mChosenFile.startsWith("..")) {
				mChosenFile = "..";
			}

			File file = new File(currentRoot + "/" + mChosenFile);
			String path = currentRoot + "/" + mChosenFile;

			// Stop the mediaPlayer
			mediaPlayer.stopPlayer();
			
			// The parent entry resolves to the parent directory
			if (mChosenFile.startsWith("..")) {
				path = mPath.getParent();
			}

			// set the path as default path to use
			if (path == null) {
				if (mChosenFile.startsWith("..")) {
					path = mPath.getAbsolutePath();
				} 
				else {
					path = mPath.getAbsolutePath() + "/" + mChosenFile;
				}
			}

			boolean same_path_selected = false;
			if (path.equalsIgnoreCase(selectedPath)) {
				same_path_selected = true;
			}
			// The stored selection goes through AppHelper.findPath, while same_path_selected
			// compared the raw path against the previously stored value.
			selectedPath = AppHelper.findPath(path);

			// If the clicked item is parent directory
			if (mChosenFile.startsWith("..")) {
				if (file.isDirectory()) {
					Log.d(TAG, "accessing: " + path);
					showDialog(path, responseListener, directoriesSelectable);
				}
			}
			// If the clicked item is a file and not a directory
			else {
				if (!file.isDirectory()) {
					boolean is_media = false;

					// Media files are played as a preview
					for (String ext : Defaults.MEDIA_EXTENSIONS) {
						if (mChosenFile.endsWith(ext)) {
							is_media = true;
							break;
						}
					}
					
					if (is_media) {
						setVolumeControlStream(AudioManager.STREAM_MUSIC);
						AudioManager amanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
						amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
											AudioManager.FLAG_SHOW_UI);
						mediaPlayer.playFile(path, MyMediaPlayer.PlayMode.FROM_START, 0);
					} 
				} 
				else if (!directoriesSelectable && same_path_selected) {
					// Visit selected directory
					Log.d(TAG, "directory: " + path);
					showDialog(path, responseListener, directoriesSelectable);
				}
			}
		}
	}
}
