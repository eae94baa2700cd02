/*
 * A modal file picker and playlist editor that can also drive playback. The user browses one
 * directory at a time in file_list and appends media files, or whole directory trees, to
 * selectedFiles. That list backs the reorderable out_list, and fileDetails and total_duration keep
 * per-file and summed durations in step with it. Playback commands either go to a private
 * MyMediaPlayer or, when controlPlay is set, go to every registered MyMediaController. outIndex
 * marks the current entry in both cases. Set the mode before calling showDialog, because each mode
 * setter rebuilds the layout and showDialog is what creates both adapters; Done then passes
 * selectedFiles to the ResponseListener.
 */
package com.velvalor;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalor.list_view.DragListener;
import com.velvalor.list_view.DragNDropListView;
import com.velvalor.list_view.DropListener;
import com.velvalor.list_view.RemoveListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Receives clicks from its own buttons, and receives MyMediaPlayer end-of-track callbacks through
 * completed() so a locally played list can advance by itself.
 */
public class MyFileListDialog extends Dialog implements View.OnClickListener, MyMediaPlayer.CompleteListener
{
    static final String TAG = "MyFileListDialog";
    
    /**
     * When true, play/pause, prev, next and a confirmed tap in the playlist are sent to the
     * controllers, and mediaPlayer is left alone for those actions.
     */
    boolean controlPlay = false;
    
    /**
     * Mirrors the play_pause icon. In controller mode it is the only record of whether playback is
     * running, and the button flips it on each press.
     */
    boolean currentPlaying = false;
    
    /**
     * Every forwarded command goes to each entry in insertion order; addMyMediaController keeps
     * out null and repeated controllers.
     */
    ArrayList<MyMediaController> controllers = new ArrayList<MyMediaController>();
    
    /**
     * Sum of duration_ms, in milliseconds, for the entries added; removals subtract the entry's
     * value. Example: adding 45000 and 30000 gives 75000, which setTotalTime shows without the "
     * secs" suffix.
     */
    long total_duration = 0;
    
    /**
     * Directory currently listed in file_list. InAdapter.onClick and onBackPressed resolve tapped
     * names and the parent against it. When it is taken from external storage it ends in "/".
     */
    private String currentRoot = "/";
    
    /**
     * EditMode shows the browser and the add button and hides prev/next. PlayerEditMode hides the
     * browser but keeps drag, drop and swipe editing. PlayerOnlyMode also hides Done, relabels
     * Cancel and turns off all editing gestures.
     */
    public enum FileMode {EditMode, PlayerEditMode, PlayerOnlyMode};
    
    /**
     * Created on the thread that constructs the dialog, so work posted from completed() runs on
     * that thread.
     */
    Handler handler = new Handler();

    /**
     * Created only by the first initialize call and reused after that, so later mode changes keep
     * the same player and its complete listener.
     */
    MyMediaPlayer mediaPlayer;

    /**
     * The playlist as paths in play order. OutAdapter reads this field directly for its rows. The
     * same path may appear more than once.
     */
    ArrayList<String> selectedFiles = new ArrayList<String>();

    /**
     * Keyed by path string, so duplicate playlist entries share one record. Entries are not
     * removed when a path leaves the playlist.
     */
    HashMap<String, FileDetails> fileDetails = new HashMap<String, FileDetails>();
    
    /**
     * Shown only in EditMode; player modes put the total in the title instead.
     */
    TextView totalTime;

    ListView file_list;

    DragNDropListView out_list;

    InAdapter in_list_adapter;

    OutAdapter out_list_adapter;

    ResponseListener responseListener;

    /**
     * Last path tapped in either list. The add button acts on it, and a second tap on an equal
     * path is what opens a directory or starts a playlist entry.
     */
    String selectedPath = "";

    /**
     * Path at outIndex, refreshed by setOutSelected; prev and next play this path after moving the
     * index.
     */
    String outSelectedPath = "";

    Context mContext;

    /**
     * When false, pressing add on a readable directory only shows a toast and reopens that
     * directory.
     */
    boolean directoriesSelectable = true;

    private FileMode mode = FileMode.EditMode;

    /**
     * Index in selectedFiles of the current entry, or -1 for none. Removals of earlier entries
     * decrement it so it keeps pointing at the same file.
     */
    int outIndex = -1;

    /**
     * When set, showDialog lists only the names it accepts; media_filter is used only when adding
     * a whole directory.
     */
    FilenameFilter custom_filter = null;

    /**
     * Accepts every directory so that addDirectory can recurse into it, and accepts a file only if
     * its name ends with one of Defaults.MEDIA_EXTENSIONS. The endsWith test is case-sensitive.
     */
    FilenameFilter media_filter = new FilenameFilter()
    {

        public boolean accept(File dir, String filename)
        {
            boolean accepted = true;
            File sel = new File(dir, filename);
            if ( !sel.isDirectory() )
            {
                // must be a file, determine what kind it is to filter out.
                
                accepted = false;
                for ( String ext : Defaults.MEDIA_EXTENSIONS )
                {
                    if ( filename.endsWith(ext))
                    {
                        accepted = true;
                        break;
                    }
                }
                
            }
            
            return accepted;
        }
    };

    /**
     * Each constructor calls initialize after super so that the layout, button listeners and
     * player exist before any setter or showDialog runs.
     */
    public MyFileListDialog(Context context)
    {
        super(context);
        initialize(context);
    }

    public MyFileListDialog(Context context, int pref)
    {
        // pref is passed to Dialog as its theme resource.
        super(context, pref);
        initialize(context);
    }

    protected MyFileListDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        initialize(context);

    }
    
    public void setControlPlaying(boolean controlPlaying)
    {
        this.controlPlay = controlPlaying;
    }
    
    /**
     * Only records the state and swaps the button between the platform pause and play icons; it
     * never starts or stops audio.
     */
    public void setPlaying(boolean playing)
    {
        currentPlaying = playing;
        
        View vv = findViewById(R.id.play_pause);
        if ( vv != null )
        {
            if ( currentPlaying )
                vv.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.ic_media_pause));
            else
                vv.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.ic_media_play));
        }
    }
    
    public void setCurrentIndex(int index)
    {
        // Does not repaint; the highlight moves on the next setOutSelected call, which window
        // focus changes also trigger.
        outIndex = index;
        
    }
    
    public void addMyMediaController(MyMediaController c)
    {
        // contains uses equals, so registering a controller equal to an existing one has no
        // effect.
        if ( c != null )
        {
            if ( !controllers.contains(c))
                controllers.add(c);
        }
    }

    /**
     * initialize sets a fresh content view, so any adapters built earlier are detached and
     * showDialog must run again afterwards. It also stops any playback through stopPlayer.
     */
    public void setEditMode()
    {
        mode = FileMode.EditMode;
        initialize(mContext);
    }

    public void setPlayerEditMode()
    {
        mode = FileMode.PlayerEditMode;
        initialize(mContext);
    }

    public void setPlayerOnlyMode()
    {
        mode = FileMode.PlayerOnlyMode;
        initialize(mContext);
    }


    public void setFilenameFilter(FilenameFilter filter)
    {
        // A null filter is ignored, so once set a custom filter cannot be cleared here.
        if (filter != null)
            custom_filter = filter;
    }
    
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d(TAG, "onWindowFocusChanged: " + hasFocus);
                
        super.onWindowFocusChanged(hasFocus);
        
        // Repaints the current-entry highlight whenever focus changes, including when the dialog
        // first appears after show.
        setOutSelected();
                
    }
    
    /**
     * Stop playback before the state is saved.
     */
    public Bundle onSaveInstanceState()
    {
        stopPlayer();
        
        return super.onSaveInstanceState();
    }
    
    public void finalize()
    {
        // Runs when the dialog is garbage collected, ending any playback it still owns.
        stopPlayer();
    }

    /**
     * The view that currently carries the highlight colour. It is made transparent again before
     * another view takes it.
     */
    View outSelected = null;

    /**
     * out_list_adapter is created in showDialog, so this relies on showDialog having run once
     * outIndex is in range. It does nothing when outIndex is -1 or past the end.
     */
    public void setOutSelected()
    {
        if ( outIndex >= 0 && outIndex < selectedFiles.size() )
        {
            // Rows reused without a new bind keep their old colour; binding them again paints the
            // row at outIndex.
            out_list_adapter.notifyDataSetChanged();
            outSelectedPath = selectedFiles.get(outIndex);
            // viewMap can hold a recycled view that has since been bound to another position. The
            // tag, always set to the bound position as a string, is checked before painting.
            // Example: outIndex 2 with a stored view tagged "5" paints nothing here.
            View v = out_list_adapter.getGroupViewAt(outIndex);
            if ( v != null )
            {
                int i = Integer.valueOf("" + v.getTag());
                if ( i == outIndex )
                {
                    // Only one row carries the yellow highlight, so the previous row is cleared
                    // first.
                    if ( outSelected != null )
                    {
                        outSelected.setBackgroundColor(Color.TRANSPARENT);
                    }
                    
                    v.setBackgroundColor(Color.YELLOW);
                    outSelected = v;
                    // Selecting the group scrolls out_list so the current entry is in view.
                    out_list.setSelectedGroup(outIndex);
                }
            }
        }
    }

    private void initialize(Context context)
    {
        mContext = context;

        // Each call replaces the whole view tree, so every findViewById below returns a new view
        // that has no listener or adapter yet.
        setContentView(R.layout.multifiledialog);
        
        totalTime = (TextView) findViewById(R.id.totalTimeText);
        
        file_list = (ListView) findViewById(R.id.file_dialog_list);

        // A non-clickable header row sits above the browser entries; InAdapter resolves taps from
        // the row text, so this extra position does not shift anything.
        TextView fHeader = new TextView(context);
        fHeader.setBackgroundColor(Color.TRANSPARENT);
        fHeader.setText("Select files...");
        file_list.addHeaderView(fHeader);
  
        // Outside EditMode there is nothing to browse or add; in EditMode only the browser is
        // used, so the prev and next buttons are hidden.
        if ( mode != FileMode.EditMode )
        {
            if ( file_list != null )
                file_list.setVisibility(View.GONE);
            
            View v = findViewById(R.id.add_to_list_btn);
            if ( v != null )
                v.setVisibility(View.GONE);
        }
        else
        {
            if ( file_list != null )
                file_list.setVisibility(View.VISIBLE);
            
            View v = findViewById(R.id.next);
            if ( v != null )
                v.setVisibility(View.GONE);
            
            v = findViewById(R.id.prev);
            if ( v != null )
                v.setVisibility(View.GONE);
        }
        
        out_list = (DragNDropListView) findViewById(R.id.out_list);
        
        out_list.setChoiceMode(DragNDropListView.CHOICE_MODE_SINGLE);
        
        // Set up buttons
        {
            View bt = findViewById(R.id.cancel_btn);
            if (bt != null)
            {
                // Done is hidden in PlayerOnlyMode, so Cancel is relabeled "Done" and becomes the
                // only way to close the dialog.
                if ( mode == FileMode.PlayerOnlyMode)
                    ((Button)bt).setText("Done");
                bt.setOnClickListener(this);
            }
        }

        {
            View bt = findViewById(R.id.add_to_list_btn);
            if (bt != null)
            {
                bt.setOnClickListener(this);
            }
        }

        {
            View bt = findViewById(R.id.done_btn);
            if (bt != null)
            {
                if ( mode == FileMode.PlayerOnlyMode)
                {
                    bt.setVisibility(View.GONE);
                }
                else
                    bt.setOnClickListener(this);
            }
        }
        
        {
            View bt = findViewById(R.id.next);
            if (bt != null)
            {
                bt.setOnClickListener(this);
            }
        }

        {
            View bt = findViewById(R.id.prev);
            if (bt != null)
            {
                bt.setOnClickListener(this);
            }
        }
        
        {
            View bt = findViewById(R.id.play_pause);
            if (bt != null)
            {
                bt.setOnClickListener(this);
            }
        }
        
        // The first call, from a constructor, creates the player and registers this dialog for
        // completion callbacks. Later calls from mode setters only stop it.
        if ( mediaPlayer == null )
        {
            mediaPlayer = new MyMediaPlayer(mContext);
            mediaPlayer.addCompleteListener(this);
        }
        else
        {
            stopPlayer();
        }
    }

    public void initializeList(ArrayList<String> inList)
    {
        // Appends without refreshing out_list. Call it before showDialog, or follow it with
        // updateOutList.
        selectedFiles.addAll(inList);
        
        // check all files
       for ( String f : selectedFiles )
       {
           FileDetails fd = new FileDetails();
           fd.duration_ms = getDuration(f);
           
           total_duration += fd.duration_ms;
           
           fileDetails.put(f, fd);
       }
    }
    
    /* (non-Javadoc)
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismiss()
    {
       // Stops playback before the dialog closes, whether through Done, Cancel or any other
       // dismiss.
       stopPlayer();
        
        super.dismiss();
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onStop()
     */
    @Override
    protected void onStop()
    {
        stopPlayer();
        
        super.onStop();
    }
    
    public void updateOutList()
    {
        // Call after any change to selectedFiles or total_duration so that the rows and the total
        // agree.
        out_list_adapter.notifyDataSetChanged();
        setTotalTime();
    }
    
    /**
     * Player modes show the total in the title, and edit mode shows it in totalTime. Below a minute
     * (60000 ms) the text gets " secs" appended. A total of 0 leaves the title unchanged.
     */
    public void setTotalTime()
    {
        if ( mode != FileMode.EditMode )
        {
            if ( total_duration > 0 )
            {
                if ( total_duration >= 60000 )
                    setTitle("(" + selectedFiles.size() + ") Total time: " + AppHelper.getTimeString(total_duration, 0));
                else
                    setTitle("(" + selectedFiles.size() + ") Total time: " + AppHelper.getTimeString(total_duration, 0) + " secs");
            }
            
            if ( totalTime != null )
                totalTime.setVisibility(View.GONE);
        }
        else
        {
            if ( totalTime != null )
            {
                if ( total_duration > 0 )
                {
                    totalTime.setVisibility(View.VISIBLE);
                    if ( total_duration >= 60000 )
                        totalTime.setText("(" + selectedFiles.size() + ") Total time: " + AppHelper.getTimeString(total_duration, 0));
                    else
                        totalTime.setText("(" + selectedFiles.size() + ") Total time: " + AppHelper.getTimeString(total_duration, 0) + " secs");
                }
                else
                    totalTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * out_list gets no header, so this stays 0 and swipe positions map straight to selectedFiles
     * indices.
     */
    int numHeader = 0;

    /**
     * Builds both lists, and shows the dialog on the first call. Navigation calls it again for
     * each directory, and each call creates new adapters over the same selectedFiles. A path of
     * "." means the filesystem root, and a null path keeps the external storage root.
     */
    public void showDialog(String path, ResponseListener rep,
            boolean directoriesSelectable)
    {
        responseListener = rep;
        this.directoriesSelectable = directoriesSelectable;

        File root = Environment.getExternalStorageDirectory();
        if (root != null)
            currentRoot = root.getAbsolutePath() + "/";
        else
            currentRoot = "/";
        if (path != null)
        {
            if (path.equalsIgnoreCase("."))
                currentRoot = "/";
            else
            {
                currentRoot = AppHelper.findPath(path);
            }
        }

        File mPath = new File(currentRoot);

        // Make sure that directory path exist.
        try
        {
            // Creates the directory if it is missing; a SecurityException is logged and the
            // listing goes on with whatever exists.
            mPath.mkdirs();
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "unable to write on the sd card " + e.toString());
        }

        // In player modes with a positive total, setTotalTime replaces this title with the
        // playlist total straight away.
        if (directoriesSelectable)
            setTitle("Select Files or Directories: " + mPath.getName());
        else
            setTitle("Select files: " + mPath.getName());
        
        setTotalTime();

        String[] mFileList;
        if (mPath.exists())
        {
            Log.d(TAG, "File exist: " + mPath.getAbsolutePath());
            
            if ( custom_filter != null )
                mFileList = mPath.list(custom_filter);
            else
                mFileList = mPath.list();

            // Sorted case-insensitively with Locale.US so the order does not depend on the device
            // language; 0 or 1 entries need no sort.
            if (mFileList != null && mFileList.length > 1)
            {
                Arrays.sort(mFileList, new Comparator<String>()
                {
                    public int compare(String entry1, String entry2)
                    {
                        return entry1.toLowerCase(Locale.US).compareTo(
                                entry2.toLowerCase(Locale.US));
                    }
                });
            }

            ArrayList<String> list = new ArrayList<String>();

            if (mFileList != null)
                list.addAll(Arrays.asList(mFileList));

            String parent_path = mPath.getParent();
            // The filesystem root has no parent, so it gets no ".." row. InAdapter.onClick
            // recognises this row by its ".." prefix.
            if (parent_path != null )
            {
                list.add(0, ".. <parent directory>");
            }
            mFileList = list.toArray(new String[0]);
        }
        else
        {
            // A null path that does not exist as a directory falls back to the storage directory
            // list; any other missing path gives an empty browser.
            if (path == null) // Means want to select from storage directories.
            {
                mFileList = AppHelper.getStorageDirectories();
            }
            else
            {
                mFileList = new String[0];
            }
        }

        in_list_adapter = new InAdapter(mContext,
                android.R.layout.simple_list_item_1, Arrays.asList(mFileList),
                false);
        file_list.setAdapter(in_list_adapter);

        if ( mode != FileMode.EditMode )
            file_list.setVisibility(View.GONE);
        else
        {
            file_list.setVisibility(View.VISIBLE);
            file_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The group indicator's left and right bounds are both set to the screen width minus the
        // converted offset. Example: a width of 1080 and a converted offset of 40 put both bounds
        // at 1040.
        out_list.setIndicatorBounds(width
                - AppHelper.GetDipsFromPixel(mContext, mContext.getResources().getDimension(
                        R.dimen.EXPANDED_LIST_OFFSET)), width
                - AppHelper.GetDipsFromPixel(mContext, mContext.getResources().getDimension(
                        R.dimen.EXPANDED_LIST_OFFSET)));

        // Drag, drop and remove are wired only when the playlist may be edited.
        if ( mode != FileMode.PlayerOnlyMode )
        {
            out_list.setDropListener(mDropListener);
            out_list.setRemoveListener(mRemoveListener);
            out_list.setDragListener(mDragListener);
        }
        
        // The list argument is not stored; OutAdapter always reads the selectedFiles field.
        out_list_adapter = new OutAdapter(mContext, android.R.layout.simple_list_item_1,
                selectedFiles, true);
        out_list.setAdapter(out_list_adapter);

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                out_list, new SwipeDismissListViewTouchListener.DismissCallbacks()
                {
                    public boolean canDismiss(int position)
                    {
                        return true;
                    }

                    public void onDismiss(ListView listView,
                            int[] reverseSortedPositions)
                    {
                        // Positions arrive in descending order, so removing higher indices first
                        // leaves lower ones valid. Example: positions {4, 1} with outIndex 3:
                        // removing 4 keeps outIndex at 3, then removing 1 lowers it to 2.
                        for (int position : reverseSortedPositions)
                        {
                            if ( position >= numHeader )
                            {
                                Log.d(TAG, "Removing positions: " + (position-numHeader) + ", size: " + out_list_adapter.getGroupCount());
                                // remove file details
                                String s = (String)out_list_adapter.getGroup(position-numHeader);
                                FileDetails fd = fileDetails.get(s);
                                if ( fd != null )
                                {
                                    // The duration leaves the total before the entry leaves the
                                    // list, so the total matches the remaining rows.
                                    total_duration -= fd.duration_ms;
                                }
                                // An entry before the playing one moves it up a place.
                                if ( position - numHeader < outIndex )
                                    outIndex--;
                                selectedFiles.remove(position - numHeader);
                            }
                        }
                        updateOutList();
                    }
                });
        // Swipe to dismiss is attached only outside PlayerOnlyMode, so playlist rows there cannot
        // be removed.
        if ( mode != FileMode.PlayerOnlyMode )
        {
            out_list.setOnTouchListener(touchListener);
            out_list.setOnScrollListener(touchListener.makeScrollListener());
        }
                
        if ( !isShowing() )
        {
            // The current window attributes are copied and set to fill the screen, and they are
            // applied after show so they take effect on the window that is now displayed.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(this.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
            show();
            
            getWindow().setAttributes(lp);
        }
    }
    
    public void playNext()
    {
        // Does nothing at the last entry; that is how playback stops at the end of the list. From
        // outIndex -1 it moves to entry 0.
        if ( outIndex < selectedFiles.size() - 1 )
        {
            outIndex++;
            setOutSelected();
            if ( !controlPlay )
            {
                stopPlayer();
                playFile(outSelectedPath);
            }
            else
            {
                for ( MyMediaController c : controllers )
                {
                    c.next();
                }
            }
        }
    }

    public int addDirectory(File f)
    {
        // Returns how many files were appended, counting those in every nested subdirectory. An
        // empty, unreadable or non-directory f lists nothing and returns 0.
        int count = 0;

        // Select all media files from within directory, recursing into subdirectories.
        String[] songList = f.list(media_filter);
        if (songList != null && songList.length > 0)
        {
            Log.d(TAG, "selecting directory: " + f.getAbsolutePath());
            // Entries are added in the order File.list returns them; they are not sorted.
            for (String s : songList)
            {
                File file = new File(f.getAbsolutePath() + "/" + s);
                
                if (file.exists())
                {
                    if (file.isFile())
                    {
                        String fname = file.getAbsolutePath();
                        // Each added file is opened once to measure its duration, and the total
                        // grows by that amount before the path is appended.
                        getFileData(file);
                        FileDetails fd = fileDetails.get(fname);
                        if ( fd != null )
                        {
                            total_duration += fd.duration_ms;
                        }
                        selectedFiles.add(fname);
                        count++;
                    }
                    else if ( file.isDirectory())
                    {
                        count += addDirectory(file);
                    }
                }
            }

        }
        return count;
    }

    /**
     * Handle all button clicks from the MyFileListDialog layout.
     */
    @TargetApi(16)
    @Override
    public void onClick(View view)
    {
        // Handles every button wired in initialize; each branch checks one view id.
        int viewId = view.getId();

        if (viewId == R.id.add_to_list_btn)
        {
            // An empty selectedPath means nothing has been tapped yet, and the add button then
            // does nothing.
            if (selectedPath != null && selectedPath.length() > 0)
            {
                Log.d(TAG, "Selecting path: " + selectedPath);
                String mChosenFile = selectedPath;

                File f = new File(mChosenFile);
                                
                if (f.exists())
                {
                    if (f.isDirectory())
                    {
                        // if we are to select the directory itself.
                        if (!f.canRead())
                        {
                            AppHelper.toast(mContext, "Can't access directory");

                            // An unreadable directory cannot be scanned, so the browser is
                            // reopened on its parent.
                            showDialog(f.getParent(), responseListener,
                                    directoriesSelectable);
                        }
                        else if (directoriesSelectable)
                        {
                            int count = addDirectory(f);
                            if (count > 0)
                            {
                                updateOutList();
                            }
                            else
                            {
                                // A tree with no media files adds nothing, and the browser moves
                                // back to the parent directory.
                                AppHelper.toast(mContext, "No files found in directory, not adding");
                                showDialog(f.getParent(), responseListener, directoriesSelectable);
                            }
                        }
                        else
                        {
                            AppHelper.toast(mContext, "Must select a valid file");
                            showDialog(f.getAbsolutePath(), responseListener, directoriesSelectable);
                        }
                    }
                    else
                    {
                        // A single file is appended even if it is already in the playlist.
                        String fname = f.getAbsolutePath();
                        getFileData(f);
                        
                        FileDetails fd = fileDetails.get(fname);
                        if ( fd != null )
                        {
                            total_duration += fd.duration_ms;
                        }
                        selectedFiles.add(fname);
                        updateOutList();
                    }
                }
                else
                {
                    Log.d(TAG, "File does not exist: " + f.getAbsolutePath());
                    AppHelper.toast(mContext, "Path to file invalid: " + f.getAbsolutePath());
                    // A selected path that has vanished closes the whole dialog through cancel,
                    // not just the browser.
                    cancel();
                }
            }
        }        
        else if ( viewId == R.id.play_pause)
        {
            if ( !controlPlay )
            {
                if ( mediaPlayer != null )
                    {
                        boolean playing = mediaPlayer.isPlaying();
                        // The icon is flipped from the state before the toggle, so it shows the
                        // state after it.
                        setPlaying(!playing);
                        
                        // Pauses when playing; otherwise calls playPlayer with
                        // PlayMode.FROM_START.
                        if ( mediaPlayer.isPlaying() )
                            mediaPlayer.pausePlayer();
                        else
                            mediaPlayer.playPlayer(false, MyMediaPlayer.PlayMode.FROM_START, 0);
                    }
                    else if ( outSelectedPath != null )
                {
                    setPlaying(true);
                    stopPlayer();
                    playFile(outSelectedPath);
                    
                }
            }
            else
            {
                // Every controller gets the same command: pause if currentPlaying is set, or play
                // at outIndex, which can be -1 when no entry is current.
                for ( MyMediaController c : controllers )
                {
                    if ( currentPlaying )
                        c.pause();
                    else
                        c.play(outIndex);
                }
                
                setPlaying(!currentPlaying);
            }
        }
        else if ( viewId == R.id.prev)
        {
            // Does nothing at the first entry or when none is current.
            if ( outIndex > 0 )
            {
                outIndex--;
                setOutSelected();
                if ( !controlPlay )
                {
                    stopPlayer();
                    playFile(outSelectedPath);
                }
                else
                {
                    for ( MyMediaController c : controllers )
                    {
                        c.prev();
                    }
                }
            }
        }        
        else if ( viewId == R.id.next )
        {
            playNext();
        }        
        else if ( viewId == R.id.done_btn )
        {
            // Passes the selectedFiles field itself rather than a copy; dismiss then stops
            // playback.
            responseListener.handleResponse(selectedFiles);

            dismiss();
        }        
        else if (viewId == R.id.cancel_btn)
        {
            cancel();
        }
    }

    private void getFileData(File f)
    {
        Log.d(TAG, "selecting file: " + f.getAbsolutePath());
        String fname = f.getAbsolutePath();
        
        FileDetails fd = new FileDetails();
        // put replaces any existing record for the same path, so re-adding a file measures it
        // again.
        fd.duration_ms = getDuration(fname);
        
        fileDetails.put(fname, fd);
    }
    
    @TargetApi(16)
    private void playFile(String path)
    {        
        int stream = AudioManager.STREAM_MUSIC;
        // Sends the dialog's volume keys to the music stream. At zero volume, ADJUST_SAME with
        // FLAG_SHOW_UI shows the volume panel without changing the level.
        setVolumeControlStream(stream);
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if ( audioManager.getStreamVolume(stream) == 0 )
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        
        
        // Starts the file with PlayMode.FROM_START, then flips the button to the pause icon.
        mediaPlayer.playFile(path, MyMediaPlayer.PlayMode.FROM_START, 0);
        setPlaying(true);
    }
    
    @TargetApi(16)
    private void stopPlayer()
    {
        // Shared by every path that ends or replaces playback, and it resets the icon to play.
        mediaPlayer.stopPlayer();   
        setPlaying(false);
    }
    
    public long getDuration(String song_path)
    {
        // Returns 0 when the file does not exist or when setting the source, preparing or reading
        // the duration throws, so an unreadable file adds nothing to the total.
        long duration = 0;
        MediaPlayer mp = new MediaPlayer();
        Uri uri = Uri.parse(song_path);
        
        File f = new File(uri.getPath());
        if ( f.exists() )
        {
            try
            {
                mp.setDataSource(mContext, uri);
                // prepare blocks until the media is parsed, so the call takes time on the calling
                // thread.
                mp.prepare();
        
                duration = mp.getDuration();

                mp.stop();
            }
            catch (Exception e)
            {
            }
        }
        // Reached on every path, so each temporary MediaPlayer is released.
        mp.release();
        return duration;
    }


    /*
     * @see android.app.Dialog#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // PlayerOnlyMode has no browser, so Back closes the dialog. Otherwise it moves the browser
        // up one level.
        if (mode == FileMode.PlayerOnlyMode)
        {
            cancel();
        }
        else
        {
            String path = "/";

            if (currentRoot != null && !currentRoot.equalsIgnoreCase("/"))
            {
                File mPath = new File(currentRoot);

                // File drops a trailing slash, so a currentRoot of "/storage/emulated/0/" gives
                // the parent "/storage/emulated". At "/" the check above skips this and "/" is
                // shown again.
                path = mPath.getParent();
                Log.d("onBackPressed", "path=" + path);
                if (path.equalsIgnoreCase("/"))
                {
                    // go ahead with just the "/" since we can still reach
                }
            }

            showDialog(path, responseListener, directoriesSelectable);
        }
    }
    
    /**
     * Adapter for the browser rows; each row's name view is clickable, and selectedView remembers
     * which one is highlighted.
     */
    public class InAdapter extends ArrayAdapter<String> implements
            View.OnClickListener
    {
        public Context mContext;

        private View selectedView = null;

        boolean out_list_flag = false;

        public InAdapter(Context context, int textViewResourceId,
                List<String> objects, boolean out)
        {
            super(context, textViewResourceId, objects);
            mContext = context;
            out_list_flag = out;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            // New rows are inflated once and their two text views kept in a ViewHolder; recycled
            // rows reuse it.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (out_list_flag)
                    view = inflater.inflate(R.layout.out_multi_file_list_items,
                            parent, false);
                else
                    view = inflater.inflate(R.layout.multi_file_list_items,
                            parent, false);

                final TextView item = (TextView) view
                        .findViewById(R.id.list_item_name);
                item.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.custom_file_selector));
                final TextView subitem = (TextView) view
                        .findViewById(R.id.sub_list_item_name);
                subitem.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.custom_file_selector));
                subitem.setVisibility(View.GONE);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = item;
                viewHolder.details = subitem;
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            // The browser row always has its detail line hidden. The row's own listener handles
            // taps, so ListView item clicks are not used.
            if (!out_list_flag)
            {
                holder.name.setOnClickListener(this);
                holder.details.setVisibility(View.GONE);
            }

            String text = getItem(position);
            holder.name.setText(text);
            holder.details.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void onClick(View v)
        {
            // Tapping ".." opens the parent immediately. Tapping a directory first makes it the
            // add target, and an equal second tap opens it. Tapping a name that matches a media
            // extension plays it at once without adding it.
            TextView view = (TextView) v;
            if (selectedView != null)
                selectedView.setSelected(false);
            v.setSelected(true);
            selectedView = v;

            boolean samePathSelected = false;

            File mPath = new File(currentRoot);

            String mChosenFile = view.getText().toString();
            Log.d(TAG, "OnClicked on path: " + mChosenFile);

            if (mChosenFile.startsWith(".."))
            {
                // The ".. <parent directory>" row text is reduced to ".." so that the File below
                // points at the parent.
                mChosenFile = "..";
            }

            File f = new File(currentRoot + "/" + mChosenFile);
            String path = currentRoot + "/" + mChosenFile;

            if (mChosenFile.startsWith(".."))
            {
                // The filesystem root has no parent, so path becomes null here and the checks
                // below fall back to the root itself.
                path = mPath.getParent();
            }

            if (path == null)
            {
                if (mChosenFile.startsWith(".."))
                {
                    path = mPath.getAbsolutePath();
                }
                else
                {
                    path = mPath.getAbsolutePath() + "/" + mChosenFile;
                }
            }

            // Compares the raw path with the stored value from the previous tap, ignoring case.
            if (path.equalsIgnoreCase(selectedPath))
            {
                samePathSelected = true;
            }

            // Always set the selectedPath;
            selectedPath = AppHelper.findPath(path);

            if (mChosenFile.startsWith(".."))
            {
                if (f.isDirectory())
                {
                    Log.d(TAG, "accessing: " + path);
                    showDialog(path, responseListener, directoriesSelectable);
                }
            }
            else
            {
                if (f.isDirectory())
                {
                    if (samePathSelected)
                    {
                        // The selectedPath is already set to the correct directory,
                        // so leave this.

                        Log.d(TAG, "directory: " + path);
                        showDialog(path, responseListener, directoriesSelectable);
                    }
                }
                else
                {
                    // A file is played only if its name ends with one of the media extensions;
                    // other files are only selected.
                    for ( String ext : Defaults.MEDIA_EXTENSIONS )
                    {
                        if ( mChosenFile.endsWith(ext))
                        {
                        
                                stopPlayer();
                                playFile(f.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
        }

        class ViewHolder
        {
            protected TextView name;

            protected TextView details;
        }
    }

    /**
     * Expandable adapter with one childless group per selectedFiles entry. viewMap remembers the
     * name view last bound at each position so setOutSelected can repaint it.
     */
    public class OutAdapter extends BaseExpandableListAdapter implements
            View.OnClickListener, DropListener, RemoveListener
    {
        public Context mContext;

        boolean out_list_flag = true;

        HashMap<Integer, View> viewMap = new HashMap<Integer, View>();

        public OutAdapter(Context context, int textViewResourceId,
                List<String> objects, boolean out)
        {
            mContext = context;
            out_list_flag = out;
        }

        public void onRemove(int[] which)
        {
            // which[0] is the index removed; which[1] is only range-checked.
            Log.d("onRemove", "trigger: " + which[0] + ", " + which[1]);

            if ( which[0] >= 0 && which[0] <= selectedFiles.size() 
                    && which[1] >= 0 && which[1] <= selectedFiles.size())
            {
                int i = which[0];
                {
                    FileDetails fd = fileDetails.get(selectedFiles.get(i));
                    if ( fd != null )
                        total_duration -= fd.duration_ms;
                    // An entry before the current one moves it up, so outIndex is decremented to
                    // follow it.
                    if ( i < outIndex )
                        outIndex--;
                    selectedFiles.remove(i);
                    updateOutList();
                    
                    
                }
            }
        }

        public void onDrop(int[] from, int[] to)
        {
            // Moves the entry at from[0] to index to[0] by removal and insertion. Example: [A, B,
            // C] with from 0 and to 2 gives [B, C, A].
            Log.d("onDrop", "from " + from[0] + " to " + to[0]);

            if (out_list_flag && to[0] <= selectedFiles.size() 
                    && to[0] >= 0 && from[0] >= 0)
            {
                try
                {
                    // need to determine what the position of this index actually is inside of 
                    // the listview.
                    String tValue = selectedFiles.get(from[0]);
                    // Reading at to[0] throws when to[0] equals the list size, so such a drop ends
                    // in the catch block with the list unchanged.
                    String s = selectedFiles.get(to[0]);
                    
                    Log.d("onDrop", "remove " + tValue + " from " + from[0]);
                    Log.d("onDrop", "add " + tValue + " to " + to[0]);

                    selectedFiles.remove(from[0]);

                    selectedFiles.add(to[0], tValue);

                    out_list_adapter.notifyDataSetChanged();
                    // Rebuilds both adapters on the current directory so that every row is bound
                    // again with its new number.
                    showDialog(currentRoot, responseListener, directoriesSelectable);
                }
                catch (Exception e)
                {
                    Log.e("onDrop", "exception encountered: " + e);
                    // something bad happened, just reset.
                    notifyDataSetChanged();
                }
            }
        }

        public void onClick(View v)
        {
            if ( v != null )
            {
                // Tags are set in getGroupView to the row's position as a string.
                int pos = Integer.valueOf("" + v.getTag());
                
                if ( pos >= 0 && pos < selectedFiles.size())
                {
                    Log.d("OutAdapter", "onclick, pos=" + pos);
                    String tag = selectedFiles.get(pos);
                    // The first tap on a row only highlights it and makes it selectedPath.
                    if ( outSelected != null )
                    {
                        outSelected.setBackgroundColor(Color.TRANSPARENT);
                        outSelected.setSelected(false);
                    }
                    
                    v.setSelected(true);
                    outSelected = v;
                    outSelected.setBackgroundColor(Color.YELLOW);
                    
                    String mChosenFile = tag;
                    Log.d("CustomOut", "OnClicked on path: " + mChosenFile);

                    File f = new File(mChosenFile);
                    String path = mChosenFile;
                    boolean samePathSelected = false;

                    if (path.equalsIgnoreCase(selectedPath))
                    {
                        samePathSelected = true;
                    }

                    // Always set the selectedPath;
                    selectedPath = f.getAbsolutePath();
                    
                    // A second tap on the same existing file makes it current. It is played
                    // locally when its name has a media extension, or else every controller is
                    // told to play that index.
                    if ( f.exists() && !f.isDirectory() && samePathSelected )
                    {
                        outIndex = pos;
                        setOutSelected();
                        
                        if ( !controlPlay )
                        {
                            for ( String ext : Defaults.MEDIA_EXTENSIONS )
                            {
                                if ( mChosenFile.endsWith(ext))
                                {
                                    stopPlayer();
                                    playFile(f.getAbsolutePath());
                                    break;
                                }
                            }
                        }
                        else
                        {
                            currentPlaying = true;
                            for ( MyMediaController c : controllers )
                            {
                                c.play(outIndex);
                            }
                        }
                    }
                }
            }
        }
        
        public View getGroupView(int position, boolean isExpanded,
                View convertView, ViewGroup parent)
        {
            View view;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.out_multi_file_list_items,
                        parent, false);

                TextView item = (TextView) view
                        .findViewById(R.id.list_item_name);
                TextView subitem = (TextView) view
                        .findViewById(R.id.sub_list_item_name);

                ImageView iv = (ImageView) view.findViewById(R.id.move_icon_customizer_item);
                // Rows in PlayerOnlyMode hide the move handle, since dragging is not wired there.
                if ( mode == FileMode.PlayerOnlyMode )
                    iv.setVisibility(View.GONE);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = item;
                viewHolder.details = subitem;
                
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            
            final String f = "" + getGroup(position);
            
            // The highlight follows outIndex at bind time, so a recycled row never keeps a stale
            // yellow background.
            if ( position != outIndex )
                holder.name.setBackgroundColor(Color.TRANSPARENT);
            else
                holder.name.setBackgroundColor(Color.YELLOW);

            Log.d("getGroupView", "file: " + f + ", position=" + position);
            
            File file = new File(f);
            if ( file.exists() )
            {
                // Rows are numbered from 1. Example: position 0 for "/music/b.wav" reads "1.
                // b.wav".
                holder.name.setText(""+(position+1)+". "+file.getName());
                holder.name.setOnClickListener(this);
                holder.name.setTag("" + position);
                
                if ( fileDetails.containsKey(f))
                {
                    // Durations of a minute (60000 ms) or more are shown as returned; shorter ones
                    // get " secs".
                    if ( fileDetails.get(f).duration_ms >= 60000 )
                        holder.details.setText(AppHelper.getTimeString(fileDetails.get(f).duration_ms, 
                                0));
                    else
                    holder.details.setText(AppHelper.getTimeString(fileDetails.get(f).duration_ms, 
                            0) + " secs");
                    holder.details.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.details.setText("Can't determine length");
                    holder.details.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // A missing file shows its full path and gets no click listener, but it still gets
                // a position tag so setOutSelected can match it.
                holder.name.setText(""+(position+1)+". " + f);
                holder.name.setTag("" + position);
                holder.details.setText("Invalid file - Can't determine length");
                holder.details.setVisibility(View.VISIBLE);
            }

            // A recycled view may end up stored under several positions; setOutSelected checks the
            // tag before trusting an entry.
            viewMap.put(position, holder.name);
            return view;
        }

        public View getGroupViewAt(int index)
        {
            return viewMap.get(index);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
             // Entries have no children; every child method returns an empty value.
             return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent)
        {
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return selectedFiles.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return selectedFiles.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // Ids are positions, which change when entries move or are removed, so ids are
            // declared unstable.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }

        class ViewHolder
        {
            protected TextView name;

            protected TextView details;
        }
    }

    /**
     * Forwards the drop to the adapter, then redraws every visible row.
     */
    private DropListener mDropListener = new DropListener()
    {
        public void onDrop(int[] from, int[] to)
        {
            ExpandableListAdapter adapter = out_list.getExpandableListAdapter();

            if (adapter instanceof OutAdapter)
            {
                ((OutAdapter) adapter).onDrop(from, to);
                out_list.invalidateViews();
            }
        }
    };

    private RemoveListener mRemoveListener = new RemoveListener()
    {
        // Forwards to OutAdapter.onRemove and redraws the visible rows; the instanceof check
        // guards against another adapter being set.
        public void onRemove(int[] which)
        {
            ExpandableListAdapter adapter = out_list.getExpandableListAdapter();
            
            if (adapter instanceof OutAdapter)
            {
                ((OutAdapter) adapter).onRemove(which);
                out_list.invalidateViews();
            }
        }
    };

    private DragListener mDragListener = new DragListener()
    {
        int backgroundColor = 0xe0103010;

        int defaultBackgroundColor;

        @Override
        public void onDrag(int x, int y, ExpandableListView listView)
        {
        }

        @Override
        public void onStartDrag(View itemView)
        {
            // The dragged row is hidden and tinted while its floating copy moves; onStopDrag shows
            // it again and restores the color saved here.
            itemView.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = itemView
                    .getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView) itemView
                    .findViewById(R.id.move_icon_customizer_item);
            if (iv != null)
                iv.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopDrag(View itemView)
        {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView) itemView
                    .findViewById(R.id.move_icon_customizer_item);
            if (iv != null)
                iv.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void completed()
    {
        // Delayed by 100 ms on handler. It clears the play icon, and in local mode it advances to
        // the next entry; after the last entry playNext does nothing and playback stays stopped.
        handler.postDelayed(new Runnable()
        {
            
            @Override
            public void run()
            {
                setPlaying(false);
                
                if ( !controlPlay )
                        playNext();
            }
        }, 100);
    }
    
    /**
     * This class represents the details that will be captured from a file.
     */
    class FileDetails {
        /**
         * Stays 0 when getDuration could not read the file.
         */
        long duration_ms = 0;
    }
    
    /**
     * Receives the playback commands forwarded while controlPlay is set. play gets the current
     * outIndex, which may be -1.
     */
    public interface MyMediaController
    {
        public void next();
    
        public void prev();
        
        public void pause();
        
        public void play(int index);
    }
}
