/*
 * Shows a directory browser with a file-name field and passes the chosen full path to a
 * ResponseListener. showDialog sets currentRoot, creates that directory, lists its subdirectories
 * sorted case-insensitively with a parent entry on top, and shows the dialog full screen. A tap on
 * a row records selectedPath, which CustomAdapter also reads to highlight rows. A second tap on
 * the same directory, or a tap on the parent entry, calls showDialog again with the same listener.
 * Done appends the extension when needed, sends currentRoot + "/" + name to the listener and
 * dismisses; showDialog must have run first, since it sets responseListener.
 */
package com.velvalor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MySaveAsDialog extends Dialog implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Directory being listed; row taps, navigation and the Done path are all built from it. Each
	 * showDialog call replaces it.
	 */
	private String currentRoot = "/";
	/**
	 * Path of the last tapped row. The next tap compares against it to detect a second tap on the
	 * same directory, and CustomAdapter.getView reads it to highlight the matching row.
	 */
	String selectedPath = "";
	/**
	 * Extension without its leading dot, appended on Done; when empty, no extension is added. Only
	 * the two-argument constructor and setExtension set it.
	 */
	String ext = "";
	static final String TAG = "MySaveAsDialog";
	Context mContext;
	InputMethodManager imm;
	EditText file_name_view;
	CustomAdapter list_adapter;
	ListView file_list;
	public MySaveAsDialog(Context context, String extension) {
		super(context);
		this.ext = extension;
		initialize(context);
	}
	protected MySaveAsDialog(Context context,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize(context);
	}
	public MySaveAsDialog(Context context, int theme) {
		super(context, theme);
		initialize(context);
	}
	public MySaveAsDialog(Context context) {
		super(context);
		initialize(context);
	}
	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	public void setExtension(String extension) {
		this.ext = extension;
	}
	@Override
	public void finalize() {
		
	}
	/**
	 * Every constructor ends here. Each button lookup may return null and is then skipped; all
	 * buttons found share this dialog's onClick. The "Custom..." placeholder is selected on focus,
	 * so typing replaces it.
	 */
	private void initialize(Context context) {
		mContext = context;
		this.setContentView(R.layout.saveasdialog);
		file_list = (ListView) findViewById(R.id.dir_list);
		file_name_view = (EditText) findViewById(R.id.fileNameView);
		file_name_view.setSelectAllOnFocus(true);
		file_name_view.setText("Custom...");
        imm = (InputMethodManager)context.getSystemService(
        		Context.INPUT_METHOD_SERVICE);
        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
        if (cancelBtn != null) {
        	cancelBtn.setOnClickListener(this);
        }
        Button doneBtn = (Button) findViewById(R.id.done_btn);
        if (doneBtn != null) {
        	doneBtn.setOnClickListener(this);
        }
        Button clearTextBtn = (Button) findViewById(R.id.clearTextBtn);
        if (clearTextBtn != null) {
        	clearTextBtn.setOnClickListener(this);
        }
	}
	@Override
	public void dismiss() {
		// The soft keyboard is hidden whatever its state before dismissal.
		imm.hideSoftInputFromWindow(
				file_name_view.getWindowToken(), 0);
		super.dismiss();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Can be called while the dialog is already showing to switch directories; the window size and
	 * keyboard are only set up on the first show. The base is the external storage root with a
	 * trailing slash, or "/" when there is none, and a non-null path overrides it through
	 * AppHelper.findPath.
	 */
	public void showDialog(String path, ResponseListener rep) {
		responseListener = rep;
    	File root = Environment.getExternalStorageDirectory();
    	if (root != null) {
    		currentRoot = root.getAbsolutePath() + "/";
    	}
    	else {
    		currentRoot = "/";
    	}
    	if (path != null) {
    		currentRoot = AppHelper.findPath(path);
    	}
		String[] fileList;
		File mPath = new File(currentRoot);
		try {
			// Creates the whole directory chain so it can be listed and written into; a refusal is
			// only logged, and the exists check below decides what is shown.
			mPath.mkdirs();
		}
		catch (SecurityException e) {
			Log.e(TAG,"unable to write on the sd card "+e.toString());
		}

		setTitle("Current Directory: " + mPath.getName());

		// check to see that the path exists
		if (mPath.exists()) {
			Log.d(TAG,"File exist: "+mPath.getAbsolutePath());
			// create an array of the directories in the next level
			String[] dirNames = mPath.list(dir_filter);
			// list() returns null when the directory can't be read
			if (dirNames == null) {
				dirNames = new String[0];
			}
			
			// Locale.US keeps the lowercasing independent of the device locale. Example: "Music",
			// "alpha", "Zed" sort as alpha, Music, Zed.
			Arrays.sort(dirNames, new Comparator<String>() {		
			    @Override
			    public int compare(String entry1, String entry2) {	    		
			        return entry1.toLowerCase(Locale.US)
			        		.compareTo(entry2.toLowerCase(Locale.US));
			    }
			});
			
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(Arrays.asList(dirNames));
			
			// a directory without a parent gets no entry to go backwards
			String parent_path;
			parent_path = mPath.getParent();
			if (parent_path != null) {
				// Index 0 keeps the parent entry above the sorted names; its label starts with
				// "..", which both click handlers test for.
				list.add(0,".. <parent directory>");
			}
			
			// copy the list from ArrayList to Array of Strings
			fileList = list.toArray(new String[0]);
		}
		else {
			// The directory is still missing after mkdirs: the default call (no path) lists
			// AppHelper's storage directories instead, while a requested path that doesn't exist
			// gives an empty list.
			if (path == null) {
				fileList = AppHelper.getStorageDirectories(); // All storage.
			}
			else {
				fileList = new String[0];
			}
		}
		
		list_adapter = new CustomAdapter(mContext, 
				android.R.layout.simple_list_item_1, Arrays.asList(fileList),
				 false);
		file_list.setAdapter(list_adapter);
        if (this.isShowing() == false) {
            WindowManager.LayoutParams lp =
            	new WindowManager.LayoutParams();
            // The current window attributes are copied and widened to fill the screen, then
            // applied once show() has run.
            lp.copyFrom(this.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            show();
            this.getWindow().setAttributes(lp);
            if (file_name_view != null) {
            	imm.showSoftInput(
            			file_name_view, 
            			InputMethodManager.SHOW_IMPLICIT);
            	file_name_view.selectAll();
            }
        }
	}
	
	ResponseListener responseListener;
	/**
	 * Keeps only entries that are directories, so plain files never appear in the list.
	 */
	FilenameFilter dir_filter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			File sel = new File(dir, filename);
			return sel.isDirectory();
		}
	};
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, 
	        int position, long id) {
		if (position >= 0 && position < list_adapter.getCount()) {
			view.setSelected(true);
			File mPath = new File(currentRoot);
		    String mChosenFile = list_adapter.getItem(position);
		    Log.d(TAG,"Clicked on path: "+mChosenFile);
		    // Any parent-entry label collapses to "..", so the paths below resolve to the parent
		    // directory.
		    if (mChosenFile.startsWith("..")) {
		    	mChosenFile = "..";
		    }
	    	File f = new File(currentRoot + "/" + mChosenFile);
	    	
		    String path = currentRoot + "/" + mChosenFile;
		    if (mChosenFile.startsWith("..")) {
		    	// getParent returns null at the filesystem root; the null branch below then stays
		    	// in the current directory.
		    	path = mPath.getParent();
		    }
		    if (path == null) {
		    	if (mChosenFile.startsWith("..")) {
		    		path = mPath.getAbsolutePath();
		    	}
		    	else {
		    		path = mPath.getAbsolutePath() + "/" + mChosenFile;
		    	}
		    }
		    boolean samePathSelected = false;
		    // Example: the first tap on a directory only records its path; a second tap on that
		    // row matches case-insensitively and opens it.
		    if (path.equalsIgnoreCase(selectedPath) && f.isDirectory()) {
		    	samePathSelected = true;
		    }		    	
		    selectedPath = path;
		    // The parent entry opens at once; other directories open only on the second tap, and
		    // files are never opened.
		    if (mChosenFile.startsWith("..")) {
		    	if (f.isDirectory()) {
		    		Log.d(TAG,"accessing: "+path);
		    		showDialog(path, responseListener);
		    	}
			}
		    else if (f.isDirectory() && samePathSelected) {
		    	Log.d(TAG,"accessing: "+path);
		    	showDialog(path, responseListener);
		    }
		}
	}
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		
		if (viewId == R.id.clearTextBtn) {
			file_name_view.setText("");
			file_name_view.requestFocus();
			imm.showSoftInput(
					file_name_view, 
					InputMethodManager.SHOW_IMPLICIT);
		}
		
		if (viewId == R.id.done_btn) {
			File curdir = new File(currentRoot);
			if (!curdir.exists() || !curdir.canWrite()) {
				Toast.makeText(
						mContext, 
						"Cannot write to current directory, " +
						"please choose another", 
						Toast.LENGTH_LONG).show();
				return;
			}
			String f = "" + file_name_view.getText();
			f = f.trim();
			// The name is trimmed before validation, so surrounding spaces never reach the saved
			// path.
			if (AppHelper.validName(f)) {
				// Example: name "notes" with ext "txt" becomes "notes.txt". "notes.txt" stays as
				// it is, and "notestxt" becomes "notestxt.txt".
				if (ext.length() > 0) {
					if (!f.endsWith("." + ext)) {
						f = f + "." + ext;
					}
				}
    			// The chosen file path is reported before dismiss; dismiss also hides the
    			// keyboard.
    			responseListener.handleResponse(currentRoot + "/" + f);
				this.dismiss();
			}
			else {
				Toast.makeText(
						mContext, 
						"Please enter a valid filename", 
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.cancel_btn) {
			imm.hideSoftInputFromWindow(
					file_name_view.getWindowToken(), 0);
			this.cancel();
		}
	}
	/**
	 * Inner adapter that reads and writes the outer dialog's currentRoot, selectedPath and
	 * responseListener. Each row's TextView handles its own clicks through onClick below.
	 */
	public class CustomAdapter extends ArrayAdapter<String>
	implements View.OnClickListener {
		/**
		 * Row last clicked through this adapter; it is unselected when another row is clicked, so
		 * only one stays highlighted.
		 */
		private View selectedView = null;
		boolean out_list_flag = false;
		public Context mContext;
    	public CustomAdapter(Context context, int textViewResourceId,
    			List<String> objects, boolean out) {
    		super(context, textViewResourceId, objects);
    		mContext = context;
    		out_list_flag = out;
    	}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A new row view is inflated only when none is recycled; the ViewHolder kept in its
			// tag saves the lookup on later binds.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) 
						mContext.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(
						R.layout.file_list_items, parent, false);
				TextView item = (TextView) view.findViewById(
						R.id.list_item_name);
				item.setBackgroundDrawable(
						mContext.getResources().getDrawable(
								R.drawable.custom_file_selector));
		        ViewHolder viewHolder = new ViewHolder();
		        viewHolder.name = item;
		        view.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
	        // Recycled views may show another item, so the listener, text and selection state are
	        // set again on every bind.
	        holder.name.setOnClickListener(this);
	        holder.name.setText(getItem(position));

	        // A row is marked selected when selectedPath ends with its name.
	        if (selectedPath != null && 
        			selectedPath.endsWith("/" + holder.name.getText().toString())) {
        		holder.name.setSelected(true);
	        }
	        else {
	        	holder.name.setSelected(false);
	        }
	        
	        return view;
		}
	    class ViewHolder {
	        protected TextView name;
	    }
		@Override
		public void onClick(View v) {
			// Same navigation as onItemClick, but the same-path test here does not require a
			// directory, and the stored selectedPath goes through AppHelper.findPath.
			TextView view = (TextView) v;
			if (selectedView != null) {
				selectedView.setSelected(false);
			}
			v.setSelected(true);
			selectedView = v;

			File mPath = new File(currentRoot);
		    String mChosenFile = view.getText().toString();
		    Log.d(TAG,"Clicked on path: "+mChosenFile);
		    if (mChosenFile.startsWith("..")) {
		    	mChosenFile = "..";
		    }
	    	File f = new File(currentRoot + "/" + mChosenFile);
		    String path = currentRoot + "/" + mChosenFile;
		    if (mChosenFile.startsWith("..")) {
		    	path = mPath.getParent();
		    }
		    if (path == null) {
		    	if (mChosenFile.startsWith("..")) {
		    		path = mPath.getAbsolutePath();
		    	}
		    	else {
		    		path = mPath.getAbsolutePath() + "/" + mChosenFile;
		    	}
		    }
		    boolean samePathSelected = false;
		    // Example: currentRoot "/sdcard/" and row "Music" build "/sdcard//Music", which
		    // becomes "/sdcard/Music".
		    path = path.replace("//", "/");
		    // Compared with the previous selection before selectedPath is overwritten below.
		    if (path.equalsIgnoreCase(selectedPath)) {
		    	samePathSelected = true;
		    }		    	
		    selectedPath = AppHelper.findPath(path);
		    Log.d(TAG, "selectedPAth=" + selectedPath + ", path=" + path + 
		    		", equals=" + samePathSelected);
		    if (mChosenFile.startsWith("..")) {
		    	if (f.isDirectory()) {
		    		showDialog(path, responseListener);
		    	}
			}
		    else if (f.isDirectory() && samePathSelected) {
		    	showDialog(path, responseListener);
		    }
		}
	}
}
