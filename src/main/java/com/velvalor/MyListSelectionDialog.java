/*
 * Shows a full-screen dialog with two lists: the sorted input strings to choose from and the items
 * already chosen. Tapping an input row stores its text in selectedPath; Add appends it to
 * selectedFiles and rebuilds the lower list, and Done passes selectedFiles to the ResponseListener
 * before dismissing. One CustomAdapter class serves both lists, told apart by out_list_flag, and
 * list_adapter refers to whichever adapter was built last.
 */
package com.velvalor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MyListSelectionDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	static final String TAG = "MyListSelectionDialog";

	String selectedPath = "";
	/**
	 * Displayed text of the tapped row in the chosen-items list, used only for highlighting.
	 */
	String outSelectedPath = "";
	ListView file_list;
	ListView out_list;
	CustomAdapter list_adapter;
	Context mContext;
	ResponseListener responseListener;
	boolean directoriesSelectable = true;
	
	ArrayList<String> input_list;
	/**
	 * Kept across showDialog calls on the same instance and may hold duplicates, since Add does
	 * not check for an existing entry.
	 */
	ArrayList<String> selectedFiles = new ArrayList<String>();

	public MyListSelectionDialog(Context context) {
		super(context);
		initialize(context);
	}

	public MyListSelectionDialog(Context context, int theme) {
		super(context, theme);
		initialize(context);
	}

	protected MyListSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		Log.d(TAG, "onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	
	/**
	 * Each list gets a text header row above its entries; the buttons are null-checked, so the
	 * layout may omit any of them.
	 */
	private void initialize(Context context) {
		mContext = context;
		input_list = new ArrayList<String>();
		setContentView(R.layout.multifiledialog);

		file_list = (ListView) findViewById(R.id.file_dialog_list);
		TextView f_header = new TextView(context);
		f_header.setBackgroundColor(Color.TRANSPARENT);
		f_header.setText(" Select From ");
		file_list.addHeaderView(f_header);
		out_list = (ListView) findViewById(R.id.out_list);
		TextView t_header = new TextView(context);
		t_header.setText(" Selected Items ");
		t_header.setBackgroundColor(Color.TRANSPARENT);
		out_list.addHeaderView(t_header);
		
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		if (cancel_btn != null) {
			cancel_btn.setOnClickListener(this);
		}
		Button addToList_btn = (Button) findViewById(R.id.add_to_list_btn);
		if (addToList_btn != null) {
			addToList_btn.setOnClickListener(this);
		}
		Button done_btn = (Button) findViewById(R.id.done_btn);
		if (done_btn != null) {
			done_btn.setOnClickListener(this);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void updateOutList(){
		// Rebuilding the adapter re-renders new entries and the highlight taken from
		// outSelectedPath; list_adapter now points to the chosen-items adapter.
		list_adapter = new CustomAdapter(mContext, android.R.layout.simple_list_item_1, selectedFiles, true);
		out_list.setAdapter(list_adapter);
	}
	/*****************************
	 *Actual function which shows the dialog 
	 ****************************/
	public void showDialog(ArrayList<String> in_list, ResponseListener listener) {
		
		// in_list is sorted in place by the call below, so the caller's list is reordered.
		input_list = in_list;
		responseListener = listener;
		setTitle("Select Items"); 
		
		// Case-insensitive order using US rules, e.g. "beta", "Alpha" becomes "Alpha", "beta".
		Collections.sort(input_list, new Comparator<String>() {
			public int compare(String entry1, String entry2) {
				return entry1.toLowerCase(Locale.US).compareTo(entry2.toLowerCase(Locale.US));
			}
		});
			list_adapter = new CustomAdapter(mContext, android.R.layout.simple_list_item_1, input_list, false);
			file_list.setAdapter(list_adapter);
			
			// Built last, so list_adapter ends up on the chosen-items list.
			list_adapter = new CustomAdapter(mContext, android.R.layout.simple_list_item_1, selectedFiles, true);
			out_list.setAdapter(list_adapter);
			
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
		final int num = list_adapter.getCount();
		if (position < 0 || position >= num) {
			return;
		}

		view.setSelected(true);
		selectedPath = list_adapter.getItem(position);
	}

	@Override
	public void onClick(View view) {
		int btn_id = view.getId();

		if (btn_id == R.id.add_to_list_btn) {
			// Add the current selection to the selected items
			if(selectedPath != null && selectedPath.length() > 0) {
				Log.d(TAG, "Selecting path: " + selectedPath);
				// selectedPath is cleared to null after adding, so Add does nothing until another
				// input row is tapped.
				selectedFiles.add(selectedPath);
				updateOutList();
				selectedPath = null;
			}
		} 
		else if(btn_id == R.id.done_btn) {
			// The listener receives the selectedFiles field itself.
			responseListener.handleResponse(selectedFiles);
			dismiss();
		}
		else if (btn_id == R.id.cancel_btn) {
			// Quit selection window
			cancel();
		} 
	}

	public class CustomAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		private View selectedView = null;
		boolean out_list_flag = false;
		
		class ViewHolder {
			protected TextView name;
		}

		public Context mContext;

		public CustomAdapter(Context context, int textViewResourceId, List<String> objects, boolean out) {
			super(context, textViewResourceId, objects);
			mContext = context;
			out_list_flag = out;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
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
			
			// Chosen rows show only the file name when the path exists, e.g. "/sdcard/Music/a.mp3"
			// shows "a.mp3", and the whole string otherwise; the "" + concatenation turns a null
			// entry into the text "null".
			if(out_list_flag) {
		    	String p = ""+getItem(position);
		    	File file = new File(p);
				if(file.exists()) {
		    		holder.name.setText(file.getName());
				}
				else
					holder.name.setText(p);
			}
			else
				holder.name.setText(getItem(position));
			
			// Each list highlights against its own selection field, compared with the displayed
			// text; outSelectedPath is taken from displayed text, so it matches the shortened
			// name.
			String this_path;
			if(out_list_flag)
				this_path = outSelectedPath;
			else
				this_path = selectedPath;
			
			// The row whose text is the path for this list.
			if (this_path != null && this_path.equals(holder.name.getText().toString())) {
				holder.name.setSelected(true);
			} else {
				holder.name.setSelected(false);
			}
			
			// update view
			return view;
		}

		@Override
		public void onClick(View view) {
			TextView txt_view = (TextView) view;
			if (selectedView != null) {
				selectedView.setSelected(false);
			}

			// Mark the clicked view as selected
			view.setSelected(true);
			selectedView = view;

			// A tap in the chosen list rebuilds that list so the highlight is redrawn from
			// outSelectedPath; a tap in the input list only records its text.
			if(this.out_list_flag){
				if(view != null){
					outSelectedPath = ""+txt_view.getText();
					updateOutList();
				}
			}
			else {
				selectedPath = txt_view.getText().toString();
			}
		}
	}
}
