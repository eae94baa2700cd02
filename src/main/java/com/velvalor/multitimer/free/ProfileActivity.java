/*
 * Shows the timers in two lists: idle timers in a drag-and-drop expandable list and running timers
 * in a plain list, with the counters themselves owned by a bound WorkoutTimerService. On resume
 * the activity binds the service, and once it connects the activity pushes saved preferences into
 * it. initializeTimers then rebuilds three shared collections (timerListDataHash, timerNames,
 * runningNames) from the service and attaches fresh adapters, and those adapters render every row
 * from the same three collections. Service callbacks and most button actions go through updateUI,
 * which repaints only the visible rows and falls back to a full initializeTimers rebuild when a
 * timer is new or its row cannot be found. Pausing unregisters and unbinds, stopping the service
 * only when no timer is running. A handler-driven loop reloads a banner ad every minute while the
 * activity is in the foreground.
 */
package com.velvalor.multitimer.free;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.velvalor.AppRater;
import com.velvalor.CustomAppHelper;
import com.velvalor.CustomDefaults;
import com.velvalor.DialogHelper;
import com.velvalor.MultiRoundCounter;
import com.velvalor.ResponseListener;
import com.velvalor.SoundData;
import com.velvalor.TimerAlert;
import com.velvalor.TimerData;
import com.velvalor.list_view.DragListener;
import com.velvalor.list_view.DragNDropListView;
import com.velvalor.list_view.DropListener;
import com.velvalor.list_view.RemoveListener;
import com.velvalor.multitimer.common.Dimensions;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.utils.SystemUiHider;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ProfileActivity extends SherlockActivity implements View.OnClickListener,
        MultiRoundCounter.OnTimerExpireListener, MultiRoundCounter.OnTimerChangeListener,
        CompoundButton.OnCheckedChangeListener, AdListener {
    /**
     * Text colour for the time of a running timer; both adapters and updateTimer apply it.
     */
    private static final int COUNT_DOWN_COLOR = Color.parseColor("#32cd32");
    /**
     * Red for an expired timer; every renderer checks expiry after the running/idle colour, so red
     * wins over green.
     */
    private static final int EXPIRED_COLOR = 0xFFFF0000;
    /**
     * Colour for an idle timer's time, whether untouched or paused part way.
     */
    private static final int INIT_COLOR = Color.WHITE;

    private static final String TAG = "ProfileActivity";

    /**
     * Label of the edit/reset button. onClick compares the button text against this constant, so
     * the label itself decides between opening settings and resetting the timer.
     */
    private static final String EDIT_TEXT = "Edit";
    private static final String RESET_TEXT = "Reset";

    /**
     * Banner found lazily by ad_thread; onCreate and onConfigurationChanged set it to null so the
     * next ad run looks it up again in the current layout.
     */
    private AdLayout adView;
    /**
     * Set again on every configuration change and cleared the first time the options controls are
     * shown while a banner exists.
     */
    private boolean set_adMargin = true;

    /**
     * Per-row snapshot of one timer, keyed by timer name in timerListDataHash. When
     * currentSecondsLeft equals totalTime the timer counts as untouched; any other idle value is
     * shown with a "* " prefix.
     */
    public class TimerListData {
        String name;
        int currentSecondsLeft = 0;
        int totalTime = 0;
        boolean isExpired = false;
        boolean isRunning = false;
    }

    /**
     * Supplies the running-timers list. Each row is looked up by name in runningNames and
     * timerListDataHash, so those two collections must agree with the adapter's row count.
     */
    public class RunningTimerAdapter extends ArrayAdapter<String> {
        public Context mContext;

        /**
         * Starts with an empty backing list. Only the three-argument form below is used by
         * initializeTimers, which passes runningNames so getView's positions line up.
         */
        public RunningTimerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }

        /**
         * The row count comes from the list handed in here; getView reads position against
         * runningNames, so callers pass runningNames itself.
         */
        public RunningTimerAdapter(Context context, int textViewResourceId,
                ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = layoutInflater.inflate( R.layout.running_list_items, null);

                TextView item = (TextView) v.findViewById(R.id.running_list_item_name);
                Button incBtn = (Button) v.findViewById(R.id.running_list_item_increment_btn);
                Button decBtn = (Button) v.findViewById(R.id.running_list_item_decrement_btn);
                // The increment, decrement and run buttons all report to the activity's onClick,
                // which tells them apart by view id and finds the timer through the view's tag.
                incBtn.setOnClickListener(mainViewInstance);
                decBtn.setOnClickListener(mainViewInstance);
                
                ToggleButton rBtn = (ToggleButton) v.findViewById(R.id.running_list_item_run_btn);
                rBtn.setOnClickListener(mainViewInstance);
                TextView times = (TextView) v.findViewById(R.id.running_list_item_value);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = item;
                viewHolder.times = times;
                viewHolder.incBtn = incBtn;
                viewHolder.decBtn = decBtn;
                viewHolder.rBtn = rBtn;
                viewHolder.pos = position;
                v.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            // With no running names the view is returned as inflated or recycled, without binding
            // any data.
            if (!runningNames.isEmpty()) {
                TimerListData data = timerListDataHash.get(runningNames.get(position));
                holder.name.setText(data.name);
                
                // Running or untouched timers show the plain time; a timer stopped part way gets a
                // "* " prefix. For example, total 60 with 45 left while stopped shows "* "
                // followed by the time string for 45.
                if (data.isRunning || data.currentSecondsLeft == data.totalTime) {
                    holder.times.setText(CustomAppHelper.getTimeString(data.currentSecondsLeft));
                    if (data.isRunning) {
                        holder.times.setTextColor(COUNT_DOWN_COLOR);
                    }
                    else {
                        holder.times.setTextColor(INIT_COLOR);
                    }
                }
                else {
                    holder.times.setText("* " + CustomAppHelper.getTimeString(data.currentSecondsLeft));
                }
                // Checked after the colours above so an expired timer is always drawn in red.
                if (data.isExpired) {
                    holder.times.setTextColor(EXPIRED_COLOR);
                }
                // Keeps the toggle in step with the service state even when the row is a recycled
                // view that was showing another timer.
                if (data.isRunning) {
                    holder.rBtn.setChecked(true);
                }
                else {
                    holder.rBtn.setChecked(false);
                }

                // Tags are reset on every bind, not only at inflation, so a recycled row's buttons
                // carry the name of the timer it now shows.
                holder.times.setTag(data.name);
                holder.decBtn.setTag(data.name);
                holder.incBtn.setTag(data.name);
                holder.rBtn.setTag(data.name);
            }

            return v;
        }

        /**
         * Stored as the row's tag; updateTimer casts a visible row's tag back to this type to
         * repaint it in place.
         */
        class ViewHolder {
            public TextView name;
            public TextView times;
            public Button incBtn;
            public Button decBtn;
            public ToggleButton rBtn;
            public int pos;
        }
    }

    public class TimerViews {
        int position;
        TextView timeText;
        Button deleteBtn;
        Button editResetBtn;
        ToggleButton startStopBtn;
    }
    
    /**
     * Supplies the idle-timers list as groups with no children, one group per name in timerNames.
     * It also handles taps on a row's name or time text and the drop and remove events of the drag
     * list.
     */
    public class AvailableTimerAdapter extends BaseExpandableListAdapter implements View.OnClickListener, DropListener, RemoveListener {
        public Context mContext;

        /**
         * Only the context is kept; rows come straight from the activity's timerNames, whatever
         * list is passed.
         */
        public AvailableTimerAdapter(Context context, int textViewResourceId) {
            mContext = context;
        }

        public AvailableTimerAdapter(Context context, int textViewResourceId,
                ArrayList<String> objects) {
            mContext = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            return convertView;
        }

        /**
         * Every group reports zero children, so expanding a group shows nothing beneath it.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return timerNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return timerNames.size();
        }

        /**
         * The group id is its position, so a drag reorder changes the ids of the moved rows.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Inflates against the parent without attaching, then repaints from timerListDataHash
            // on every call. Besides the time and toggle it also sets the edit button's label,
            // which onClick later reads to choose an action.
            View v = convertView;
            if (v == null) {
                v = layoutInflater.inflate( R.layout.workout_list_items, parent, false);

                TextView item = (TextView) v.findViewById(R.id.list_item_name);
                Button dBtn = (Button) v.findViewById(R.id.list_item_del_btn);
                dBtn.setOnClickListener(mainViewInstance);
                
                Button eBtn = (Button) v.findViewById(R.id.list_item_edit_btn);
                eBtn.setOnClickListener(mainViewInstance);
                
                ToggleButton rBtn = (ToggleButton) v.findViewById(R.id.list_item_run_btn);
                rBtn.setOnClickListener(mainViewInstance);
                
                TextView times = (TextView) v.findViewById(R.id.list_time_details);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = item;
                viewHolder.times = times;
                viewHolder.eBtn = eBtn;
                viewHolder.rBtn = rBtn;
                viewHolder.dBtn = dBtn;
                viewHolder.pos = groupPosition;
                v.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            if (!timerNames.isEmpty()) {
                TimerListData data = timerListDataHash.get(timerNames.get(groupPosition));
                holder.name.setText(data.name);
                
                // Three states: running shows green with "Reset"; untouched idle shows white with
                // "Edit"; idle part way through shows "* " with "Reset". For example, total 300
                // with 120 left while stopped gives "* " plus the time string and a "Reset" label.
                if (data.isRunning || data.currentSecondsLeft == data.totalTime) {
                    holder.times.setText(CustomAppHelper.getTimeString(data.currentSecondsLeft));
                    if (data.isRunning) {
                        holder.times.setTextColor(COUNT_DOWN_COLOR);
                        holder.eBtn.setText(RESET_TEXT);
                    }
                    else {
                        holder.times.setTextColor(INIT_COLOR);
                        holder.eBtn.setText(EDIT_TEXT);
                    }
                }
                else {
                    holder.times.setText("* " + CustomAppHelper.getTimeString(data.currentSecondsLeft));
                    holder.times.setTextColor(INIT_COLOR);
                    holder.eBtn.setText(RESET_TEXT);
                }
                if (data.isExpired) {
                    holder.times.setTextColor(EXPIRED_COLOR);
                }
                if (data.isRunning) {
                    holder.rBtn.setChecked(true);
                }
                else {
                    holder.rBtn.setChecked(false);
                }

                holder.times.setTag(data.name);
                holder.dBtn.setTag(data.name);
                holder.eBtn.setTag(data.name);
                holder.rBtn.setTag(data.name);
                // The name view is tagged too, because taps on it come to this adapter's onClick
                // rather than the activity's.
                holder.name.setTag(data.name);
                
                // Tapping the name or the time text is handled here: the name opens the rename
                // dialog and the time opens the duration dialog.
                holder.times.setOnClickListener(this);
                holder.name.setOnClickListener(this);
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        class ViewHolder {
            public TextView name;
            public TextView times;
            public Button dBtn;
            public Button eBtn;
            public ToggleButton rBtn;
            public int pos;
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                // Any view other than the name view is treated as the time text, so it opens the
                // duration dialog.
                String name = ""+v.getTag();
                if (v.getId() == R.id.list_item_name) {
                    showEditNameDialog(name);
                }
                else {
                    showEditDialog(name);
                }
            }
        }

        @Override
        public void onRemove(int[] which) {
            Log.d("onRemove", "trigger: " + which[0] + ", " + which[1]);
            if ((which[0] >= 0) && (which[0] <= timerNames.size()) &&
                (which[1] >= 0) && (which[1] <= timerNames.size()) ) {
                timerNames.remove(which[0]);
            }
        }

        @Override
        public void onDrop(int[] from, int[] to) {
            Log.d("onDrop", "from " + from[0] + ", " + from[1] + " to " + to[0] + ", " + to[1]);
            if ((to[0] <= timerNames.size()) && (to[0] >= 0)) {
                try {
                    String tValue = timerNames.get(from[0]);

                    timerNames.remove(from[0]);
                    timerNames.add(Math.min(to[0], timerNames.size()), tValue);

                    notifyDataSetChanged();

                    updateTimerOrder();
                } catch (Exception e) {
                    Log.e("RoutineExpandedEditListAdapter", "exception encountered: " + e);
                    notifyDataSetChanged();
                }
           }
        }

    }

    /**
     * Registered on the drag list. It forwards only when the current adapter is an
     * AvailableTimerAdapter, then invalidateViews redraws the visible rows so the moved item
     * appears in place.
     */
    private DropListener mDropListener = new DropListener() {
        @Override
        public void onDrop(int[] from, int[] to) {
            ExpandableListAdapter ad = timerList.getExpandableListAdapter();
            if ( ad instanceof AvailableTimerAdapter) {
                ((AvailableTimerAdapter)ad).onDrop( from, to );
                timerList.invalidateViews();
            }

        }
    };

    /**
     * Same forwarding as mDropListener, for remove gestures on the drag list.
     */
    private RemoveListener mRemoveListener = new RemoveListener() {
        @Override
        public void onRemove(int[] which) {
            ExpandableListAdapter ad = timerList.getExpandableListAdapter();
            if ( ad instanceof AvailableTimerAdapter) {
                ((AvailableTimerAdapter)ad).onRemove( which );
                timerList.invalidateViews();
           }
        }
    };

    /**
     * While a row is being dragged, the row and its move icon are hidden and its background
     * tinted. The background it had before is saved so onStopDrag can restore it.
     */
    private DragListener mDragListener = new DragListener() {

        int backgroundColor = 0xe0103010;
        int defaultBackgroundColor;

        @Override
        public void onDrag(int x, int y, ExpandableListView list) {

        }

        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // Read before the tint is applied, otherwise the tint itself would be saved and later
            // "restored".
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView) itemView.findViewById(R.id.move_icon_customizer_item);
            if (iv != null)
                iv.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView) itemView.findViewById(R.id.move_icon_customizer_item);
            if (iv != null)
                iv.setVisibility(View.VISIBLE);

        }

    };

    private static final boolean AUTO_HIDE = false;
    private static final boolean TOGGLE_ON_CLICK = false;
    private static final int HIDER_FLAGS = 6;
    private SystemUiHider mSystemUiHider;

    private MenuItem stop_all_menu;

    /**
     * Gates the verbose Log.d calls throughout the activity.
     */
    private boolean debug_on = false;
    /**
     * True from onServiceConnected until cleanUp or onServiceDisconnected; most service calls are
     * skipped while it is false.
     */
    boolean mBound = false;
    /**
     * Assigned in onServiceConnected and not cleared when the activity unbinds.
     */
    WorkoutTimerService mService;
    MediaPlayer mp = null;
    boolean soundsEnabled = true;
    /**
     * Mirrors the last value given to setKeepScreenOn.
     */
    boolean screenOn = true;
    boolean landscape = false;
    DragNDropListView timerList;
    ListView runningList;
    LayoutInflater layoutInflater;
    /**
     * Set to this in onCreate; used as the listener and context inside the anonymous classes and
     * adapters.
     */
    private ProfileActivity mainViewInstance;
    SharedPreferences prefs;
    /**
     * One entry per timer the service reports, rebuilt in full by initializeTimers and updated per
     * timer by updateUI.
     */
    HashMap<String, TimerListData> timerListDataHash = new HashMap<String, TimerListData>();
    /**
     * Idle timer names, sorted by each timer's order field. It is also the live backing list of
     * the expandable adapter, so drops and removes edit it directly.
     */
    ArrayList<String> timerNames = new ArrayList<String>();
    /**
     * Names of running timers, sorted by seconds left, fewest first.
     */
    ArrayList<String> runningNames = new ArrayList<String>();

    /**
     * Created in initializeUI; the ad loop, the terminate runnable and the deferred UI setup all
     * run through it.
     */
    Handler handler;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Stops the timer service and closes the activity. Callers post it, so it runs after the
     * dialog or menu callback that requested it has returned.
     */
    private Runnable terminate_thread = new Runnable() {
        @Override
        public void run() {
            stopService(new Intent(mainViewInstance, com.velvalor.multitimer.free.WorkoutTimerService.class));
            finish();
        }        
    };
    
    /**
     * The first run finds the banner, makes this activity its listener, registers the app key and
     * loads an ad; later runs only reload. Each run re-posts itself after 60000 ms, so the loop
     * lasts until onPause or onDestroy removes it.
     */
    private Runnable ad_thread = new Runnable() {
        @Override
        public void run() {
            
            if (adView == null) {
                adView = (AdLayout) findViewById(R.id.adView);

                if (adView != null) {
                    adView.setListener(mainViewInstance);

                    try {
                        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
                    } catch (Exception e) {
                        Log.e(TAG, "Exception thrown: " + e.toString());
                        // Returns without re-posting, so the loop stops until showAd is called
                        // again.
                        return;
                    }

                    final AdTargetingOptions adOptions = new AdTargetingOptions();
                    adView.loadAd(adOptions);
                }
            } else {
                final AdTargetingOptions adOptions = new AdTargetingOptions();
                adView.loadAd(adOptions);
            }
            handler.postDelayed( this, 60000 );
        }
    };

    /**
     * Removing pending runs first means at most one ad_thread is queued, whatever the previous
     * delay.
     */
    private void showAd( int milliseconds ) {
        Log.d(TAG, "showAd called!!!");
        handler.removeCallbacks(ad_thread);
        handler.postDelayed( ad_thread, milliseconds );
    }
    
    /**
     * The default 2000 ms delay, used from onResume and onConfigurationChanged.
     */
    private void showAd() {
        showAd( 2000 );
    }
    
    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    public boolean isOnline() {
        ConnectivityManager cm = 
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
     
    /**
     * The dialog cannot be cancelled. With no running timers its only button is Exit, which
     * terminates. With running timers, "Keep Running" just finishes the activity, leaving the
     * started service alive because cleanUp stops it only when nothing runs, while "Stop Timers"
     * terminates.
     */
    public void noConnectivity() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("This application is free but requires an internet connection");
        alertDialog.setCancelable(false);
        if (runningNames.isEmpty() ) {
            alertDialog.setMessage("Please configure your connectivity settings and re-try");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    handler.post(terminate_thread);
                }
            });
        }
        else {
            alertDialog.setMessage("Please configure your connectivity settings and re-try");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Keep Running", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Stop Timers", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    handler.post(terminate_thread);
                }
            });
        }        
        alertDialog.show();
    }     
    

    /**
     * The action bar can be null, so the home icon is hidden only when it exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowHomeEnabled(false);

    }

    /**
     * Does nothing unless the service is bound. A saved "Expire_Times" string is used only when
     * the service has no running timers, and it is deleted from preferences before being passed to
     * initTimers, so it is consumed at most once.
     */
    private void initializeTimers() {
        if (mBound) {
            String timerStrings = prefs.getString( "Expire_Times", null);
            if ( timerStrings != null && mService.getRunningTimers().isEmpty()) {
                SharedPreferences.Editor e = prefs.edit();
                e.remove("Expire_Times");
                e.commit();
                mService.initTimers(timerStrings);
            }
            else {
                mService.initTimers();
            }
            // Registers the activity again for both callbacks on every rebuild.
            mService.registerTimerExpireListener(mainViewInstance);
            mService.registerTimerChangeListener(mainViewInstance);

            // All three collections are cleared and refilled together, because the adapters and
            // updateTimer index them against each other.
            timerListDataHash.clear();
            timerNames.clear();
            runningNames.clear();
            ArrayList<String> runningTimerNames = mService.getRunningTimers();
            final HashMap<String, MultiRoundCounter> allTimers = mService.getCurrentTimers();
            
            // timerNames starts with every name; the loop below removes the running ones, so a
            // running timer appears only in the running list.
            timerNames.addAll(allTimers.keySet());
            runningNames.addAll(runningTimerNames);
            
            for (String name : allTimers.keySet()) {
                TimerListData t = new TimerListData();
                MultiRoundCounter r = allTimers.get(name);
                // totalTime is the configured round length; currentSecondsLeft is overwritten just
                // below with the counter's current value.
                t.currentSecondsLeft = t.totalTime = r.currentTimerData.round_time_sec;
                t.name = name;
                t.isExpired = r.isExpired();

                if (allTimers.containsKey(name)) {
                    t.currentSecondsLeft = r.getTimerDurationSeconds();
                    Log.d("initializeTimers", "Timer: " + name + ", secs: " + t.currentSecondsLeft);
                    if (runningTimerNames.contains(name)) {
                        timerNames.remove(name);
                        t.isRunning = true;
                    }
                }
                timerListDataHash.put(name, t);
            }

            // Idle timers follow the order field saved by updateTimerOrder, so a drag-and-drop
            // order survives rebuilds. A name with no counter compares equal to everything.
            if (!timerNames.isEmpty()) {
                Collections.sort(timerNames, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        MultiRoundCounter l = allTimers.get(lhs);
                        MultiRoundCounter r = allTimers.get(rhs);
                        if (l != null && r != null) {
                            return Integer.compare(l.currentTimerData.order, r.currentTimerData.order);
                        }
                        return 0;
                    }
                });
            }
            
            // Running timers are sorted by seconds left, fewest first, so the timer nearest to
            // expiry is at the top.
            if (!runningNames.isEmpty()) {
                Collections.sort(runningNames, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        MultiRoundCounter l = allTimers.get(lhs);
                        MultiRoundCounter r = allTimers.get(rhs);
                        if (l != null && r != null) {
                            return Integer.compare(l.getTimerDurationSeconds(), r.getTimerDurationSeconds());
                        }
                        return 0;
                    }
                });
            }

            // The view is looked up again because initializeUI may have set a new layout since the
            // last rebuild.
            timerList = (DragNDropListView) findViewById(R.id.main_workout_list);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Puts the group indicator at a fixed offset from the right screen edge, using
            // EXPANDED_LIST_OFFSET converted by GetDipsFromPixel; the left and right bounds are
            // the same value.
            timerList.setIndicatorBounds(width - CustomAppHelper.GetDipsFromPixel( mainViewInstance, getResources().getDimension(R.dimen.EXPANDED_LIST_OFFSET) ), width
                    - CustomAppHelper.GetDipsFromPixel( mainViewInstance, getResources().getDimension(R.dimen.EXPANDED_LIST_OFFSET) ));

            timerList.setDropListener(mDropListener);
            timerList.setRemoveListener(mRemoveListener);
            timerList.setDragListener(mDragListener);

            // New adapters are attached on every rebuild. They read the freshly filled
            // collections, so no change notification is needed.
            timerList.setAdapter(new AvailableTimerAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, timerNames));
            runningList = (ListView) findViewById(R.id.running_list);
            runningList.setAdapter(new RunningTimerAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, runningNames));
            
            updateStopAllButton();
        }
    }

    /**
     * Adds or clears the window's keep-screen-on flag and records the choice in screenOn.
     */
    private void setKeepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        screenOn = on;
    }

  /**
   * Listeners are unregistered before unbinding so the service stops calling into this activity.
   * The running list is read before unbinding, and the service is stopped only when it is empty,
   * so running timers keep going in the started service.
   */
  private void cleanUp() {
    if (mBound) {
        if (debug_on) Log.d(TAG, "onPause-unregister timers");
        mService.unregisterTimerExpireListener(mainViewInstance);
        mService.unregisterTimerChangeListener(mainViewInstance);
        mService.appHidden();
        ArrayList<String> runningTimerNames = mService.getRunningTimers();
        unbindService(mConnection);
        if ( runningTimerNames.isEmpty() ) {
            stopService(new Intent(this, WorkoutTimerService.class));
        }
        mBound = false;
    }
  }
  
  /**
   * The controls panel starts invisible. The visibility listener slides it down by its own height
   * where view animation exists and toggles its visibility otherwise. Height and animation time
   * are read on first use, with 0 meaning not yet read, and fullscreen is applied again after each
   * change.
   */
  private void initAutoHide() {
    final View controlsView = findViewById(R.id.fullscreen_content_controls);
    controlsView.setVisibility(View.INVISIBLE);

    // Set up an instance of SystemUiHider to control the system UI for
    // this activity.
    mSystemUiHider = SystemUiHider.getInstance(this, controlsView, HIDER_FLAGS);
    mSystemUiHider.setup();
    mSystemUiHider
            .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                // Cached values.
                int mControlsHeight;

                int mShortAnimTime;

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                public void onVisibilityChange(boolean visible) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        // If the ViewPropertyAnimator API is available
                        // (Honeycomb MR2 and later), use it to animate the
                        // in-layout UI controls at the bottom of the
                        // screen.
                        if (mControlsHeight == 0) {
                            mControlsHeight = controlsView.getHeight();
                        }
                        if (mShortAnimTime == 0) {
                            mShortAnimTime = getResources().getInteger(
                                    android.R.integer.config_shortAnimTime);
                        }
                        controlsView.animate()
                                .translationY(visible ? 0 : mControlsHeight)
                                .setDuration(mShortAnimTime);
                    } else {
                        // If the ViewPropertyAnimator APIs aren't
                        // available, simply show or hide the in-layout UI
                        // controls.
                        controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }

                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });
  }

  /**
   * Sets the layout and adds a header row to each list. Each header takes position 0, which is why
   * updateTimer adds 1 to list indices.
   */
  private void initializeUI() {
    Log.d("initializeUI", "set contentview");
    setContentView(R.layout.profiles);
    
    
    setupActionBar();
    setVolumeControlStream(AudioManager.STREAM_ALARM);

    handler = new Handler();
    timerList = (DragNDropListView) findViewById(R.id.main_workout_list);
    TextView timerHeader = new TextView(this);
    timerHeader.setText("Available Timers");
    timerList.addHeaderView(timerHeader);

    runningList = (ListView) findViewById(R.id.running_list);
    TextView runningHeader = new TextView(this);
    runningHeader.setText("Running Timers");
    runningList.addHeaderView(runningHeader);
    
    // The timer load, the auto-hide setup and the checkbox restore are posted, so they run after
    // the current lifecycle or configuration callback finishes.
    handler.post( new Runnable() {
        @Override
        public void run() {
            CustomAppHelper.initTimers(mainViewInstance);
            setTitle( getResources().getString(R.string.app_name));
            Log.d("initializeUI", "update checkboxes");
            initializeTimers();
            initAutoHide();
            updateCB();
        }
    });
  }
  
  /**
   * Reads four preferences, each true when unset, and shows them in the options checkboxes. Only
   * the sound box is null-checked; the others are assumed to exist whenever it does.
   */
  private void updateCB() {
      boolean screen = prefs.getBoolean("keepScreenOn", true);

      boolean sound = prefs.getBoolean("enableAllSounds", true);

      boolean vib = prefs.getBoolean("vibrateKey", true);

      boolean zero = prefs.getBoolean("goPastZero", true);

      CheckBox soundCB = (CheckBox) findViewById(R.id.enable_sound_cbox);
      if ( soundCB != null) {
          // On the first call the listener is attached after setChecked, so restoring the saved
          // state does not fire onCheckedChanged. On later calls the previous listener is already
          // attached and fires if the value differs.
          soundCB.setChecked(sound);
          soundCB.setOnCheckedChangeListener( mainViewInstance );

          CheckBox screenCB = (CheckBox) findViewById(R.id.keep_screen_on_cbox);
          screenCB.setChecked(screen);
          screenCB.setOnCheckedChangeListener( mainViewInstance);

          CheckBox vibCB = (CheckBox) findViewById(R.id.vibrate_on_cbox);
          vibCB.setChecked(vib);
          vibCB.setOnCheckedChangeListener( mainViewInstance);

          CheckBox zeroCB = (CheckBox) findViewById(R.id.go_past_zero_cbox);
          zeroCB.setChecked(zero);
          zeroCB.setOnCheckedChangeListener( mainViewInstance);
      }
  }

  View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
          return false;
      }
  };

  Handler mHideHandler = new Handler();
  /**
   * Hides the system UI and the controls panel and reapplies the fullscreen flag; delayedHide
   * schedules it.
   */
  Runnable mHideRunnable = new Runnable() {
      @Override
      public void run() {
          mSystemUiHider.hide();
          final View controlsView = findViewById(R.id.fullscreen_content_controls);
          controlsView.setVisibility(View.INVISIBLE);
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
  };

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);

      // Trigger the initial hide() shortly after the activity has been
      // created.
      delayedHide(100);
  }

  /**
   * Cancelling first means repeated calls restart the delay instead of queuing several hides.
   */
  private void delayedHide(int delayMillis) {
      mHideHandler.removeCallbacks(mHideRunnable);
      mHideHandler.postDelayed(mHideRunnable, delayMillis);
  }
  
  /**
   * The menu item reads "Start All" whenever no timer runs and "Stop All" otherwise; both
   * timersStarted branches set the same title. onOptionsItemSelected reads this title to choose
   * the action, and the item may be null until the menu is created.
   */
  private void updateStopAllButton() {
      if (mBound) {
          ArrayList<String> runningTimerNames = mService.getRunningTimers();
          if (runningTimerNames.isEmpty()) {
              if (mService.timersStarted()) {
                  if (stop_all_menu != null) {
                      stop_all_menu.setTitle(getResources().getString(R.string.start_all));
                  }
              } else {
                  if (stop_all_menu != null) {
                      stop_all_menu.setTitle(getResources().getString(R.string.start_all));
                  }
              }
          } else {
              if (stop_all_menu != null) {
                  stop_all_menu.setTitle(getResources().getString(R.string.stop_all));
              }
          }
      }         
  }

  /**
   * Lets the window show over the lock screen, dismisses a non-secure keyguard and turns the
   * screen on when the activity comes forward.
   */
  private void unlockScreen() {
      final Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
  }
  
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs must be loaded before initializeUI, because its posted runnable and the checkbox
        // setup read it.
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adView = null;
                
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Dimensions.initialize( this );
        setOrientation();
        // Must be set before initializeUI, whose adapters and posted runnable use it.
        mainViewInstance = this;
        layoutInflater = (LayoutInflater) mainViewInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        // Only ROTATION_0 counts as portrait; 90, 180 and 270 are all recorded as landscape.
        if (mDisplay.getOrientation() == Surface.ROTATION_0) {
            landscape = false;
        } else {
            landscape = true;
        }

        initializeUI();
        
        // Picks the app-rating prompt that matches the build's APP_VERSION value, with the generic
        // prompt as the fallback.
        if (CustomDefaults.APP_VERSION.equals(CustomDefaults.AMAZON_APP)) {
            AppRater.amazon_app_launched(mainViewInstance);
        }
        else if (CustomDefaults.APP_VERSION.equals(CustomDefaults.BLACKBERRY_APP)) {
            AppRater.blackberry_app_launched(mainViewInstance, "YOUR_BLACKBERRY_APP_ID");
        }
        else {
            AppRater.app_launched(mainViewInstance);
        }        
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
      // cleanUp does nothing here if onPause already unbound, since mBound is false by then. The
      // ad loop is removed before the banner is destroyed so no queued run can reach it.
      cleanUp();
      handler.removeCallbacks(ad_thread);
      if (adView != null) {
          adView.removeAllViews();
          adView.destroy();
      }
      super.onDestroy();
    }

    /**
     * Binding is asynchronous, and BIND_AUTO_CREATE creates the service if needed. The
     * initializeTimers call that follows in onResume returns early while mBound is false; the real
     * load happens in onServiceConnected.
     */
    private void bindServices() {
        if (!mBound) {
            log( toString(), "binding services...");
            Intent intent = new Intent(this, WorkoutTimerService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Repaints one timer's row in place. It searches the running list or the idle list according
     * to t.isRunning, adding 1 for the header row. It returns true when the row was repainted or
     * lies outside the visible range, and false when the row is visible but has no holder, which
     * makes the caller rebuild everything.
     */
    private boolean updateTimer( String timer_name, TimerListData t) {
        boolean updated = false;
        int index = -1;
        int firstPos = -1;
        int lastPos = -1;
        ListView list = null;
        if (t.isRunning) {
            // If the name is missing from this list, indexOf gives -1 and the index becomes 0, the
            // header. A visible header has no ViewHolder tag, so the result is false and a rebuild
            // follows; an off-screen header makes the call return true.
            index = runningNames.indexOf(timer_name) + 1;
            firstPos = runningList.getFirstVisiblePosition(); 
            lastPos = runningList.getLastVisiblePosition();
            list = runningList;
        }
        else {
            index = timerNames.indexOf(timer_name) + 1;
            firstPos = timerList.getFirstVisiblePosition();         
            lastPos = timerList.getLastVisiblePosition();
            list = timerList;
        }
        
        if (debug_on) Log.d(TAG, "Pos: " + index + ", first=" + firstPos + ", lastPos=" + lastPos );
        TextView tv = null;
        ToggleButton startStopBtn = null;
        Button editResetBtn = null;
        RunningTimerAdapter.ViewHolder runningHolder = null;
        AvailableTimerAdapter.ViewHolder availableHolder = null;
        
        if ( (index >= firstPos) && (index <= lastPos)) {
            // Converts the adapter position to a child index among the visible views. Example: the
            // name at timerNames index 2 is list position 3; with position 1 first visible it is
            // child 2.
            int index2 = index - firstPos;            
            if (index2 >= 0) {
                View v = list.getChildAt(index2);
                if (v != null) {
                    if (t.isRunning) {
                        runningHolder = (RunningTimerAdapter.ViewHolder) v.getTag();
                    }
                    else {
                        availableHolder = (AvailableTimerAdapter.ViewHolder) v.getTag();
                    }
                }
                else {
                    Log.e(TAG, "Could not get timer for update: " + timer_name + ", Pos: " + index + ", first=" + firstPos + ", lastPos=" + lastPos);
                }
            }
            else {
                Log.e(TAG, "Could not get timer for update: " + timer_name + ", index2=" + index2 + ", index=" + index + ",firstpos=" + firstPos + ", lastPos=" + lastPos);                
            }
    
            if (runningHolder != null) {
                tv = runningHolder.times;
                startStopBtn = runningHolder.rBtn;
            }
            else if (availableHolder != null) {
                tv = availableHolder.times;
                startStopBtn = availableHolder.rBtn;
                editResetBtn = availableHolder.eBtn;
            }
    
            if (tv != null) {
                if (debug_on) Log.d(TAG, "updateTimer, " + t.name + " - " + CustomAppHelper.getTimeString(t.currentSecondsLeft) );
                
                // Same label rules as the adapters: plain time when running or untouched, "* "
                // prefix when stopped part way, and "Reset" on the edit button unless untouched.
                if (t.isRunning || t.currentSecondsLeft == t.totalTime) {
                    tv.setText(CustomAppHelper.getTimeString(t.currentSecondsLeft));
                    if (t.isRunning) {
                        if (editResetBtn != null) {
                            editResetBtn.setText(RESET_TEXT);
                        }
                    }
                    else if (editResetBtn != null) {
                        editResetBtn.setText(EDIT_TEXT);
                    }
                }
                else {
                    tv.setText("* " + CustomAppHelper.getTimeString(t.currentSecondsLeft));
                    if (editResetBtn != null) editResetBtn.setText(RESET_TEXT);
                }               
    
                // Red for expired, otherwise green if running and white if idle; unlike the
                // adapters, this sets every case explicitly.
                if (t.isExpired) {
                    tv.setTextColor(EXPIRED_COLOR);
                }
                else {
                    tv.setTextColor(t.isRunning ? COUNT_DOWN_COLOR : INIT_COLOR);
                }
                if (startStopBtn != null) {
                    startStopBtn.setChecked(t.isRunning);
                }
                updated = true;
            }
            else {
                if (debug_on) Log.d(TAG, "updateTimer: " + t.name + " - tv null");
            }
        }
        else {
            // Rows outside the visible range count as done, because the adapter repaints them from
            // timerListDataHash when they scroll into view.
            updated = true;
            Log.d(TAG, "don't need to update, out-of-view: " + timer_name + ", Pos: " + index + ", first=" + firstPos + ", lastPos=" + lastPos);
        }

        return updated;
    }
  

    /**
     * With a null name every timer is refreshed; otherwise only the named one. The first unknown
     * name, or the first row that cannot be repainted, stops the work and triggers a full
     * initializeTimers. The stop-all title is updated in every case, even when unbound.
     */
    private void updateUI(String timer_name) {
        if (mBound) {
            boolean timerChanged = false;
            if (timer_name == null) {
                HashMap<String, MultiRoundCounter> allTimers = mService.getCurrentTimers();

                for ( String tname : allTimers.keySet() ) {
                    MultiRoundCounter timer = allTimers.get(tname);
                    TimerListData t = new TimerListData();
                    // Running here means the counter reports started; that decides which list
                    // updateTimer searches.
                    if (timer.isStarted()) {
                        t.isRunning = true;
                     }
                     t.isExpired = timer.isExpired();
                     t.currentSecondsLeft = timer.getTimerDurationSeconds();
                     t.totalTime = timer.currentTimerData.round_time_sec;
                     t.name = timer.getWorkoutTimerData().name;

                     // A name missing from the hash means the service has a timer the lists don't
                     // know about, so the loop stops and the rebuild below takes over.
                     if (timerListDataHash.containsKey(t.name) == false) {
                         timerChanged = true;
                         break;
                     }
                     else {
                         timerListDataHash.put(t.name, t);
                     }
                     if (updateTimer( tname, t ) == false) {
                         timerChanged = true;
                         break;
                     }
                }
            }
            else {
                // Used for per-timer callbacks and button actions, so only one row is touched.
                MultiRoundCounter timer = mService.getRoundTimer(timer_name);
                
                if (debug_on) Log.d(TAG, "updateUI, timer_name: " + timer_name);

                TimerListData t = new TimerListData();
                t.currentSecondsLeft = timer.getTimerDurationSeconds();
                t.totalTime = timer.currentTimerData.round_time_sec;
                t.isExpired = timer.isExpired();
                if (timer.isStarted()) {
                    t.isRunning = true;
                }
                t.name = timer.getWorkoutTimerData().name;

                if ( debug_on ) Log.d( TAG, "updateUI, isRunning: " + t.isRunning + ", timeleft: " + t.currentSecondsLeft + ", total: " + t.totalTime);

                if (timerListDataHash.containsKey(t.name) == false) {
                    if (debug_on) Log.d(TAG, "updateUI, hash-timerChanged: " + t.name);
                    timerChanged = true;
                }
                
                if ( !timerChanged) {
                    timerListDataHash.put(t.name, t);
                    if ( updateTimer( timer_name, t ) == false) {
                        timerChanged = true;
                    }
                }
            }
        
            if (timerChanged) {
                initializeTimers();
            }
        }

        updateStopAllButton();
    }

    /**
     * Adds a new idle timer at the end of timerNames in the activity's collections only; the
     * service is not told here.
     */
    private void addTimer(WorkoutTimerData data) {
        TimerListData t = new TimerListData();
        t.currentSecondsLeft = data.round_time_sec;
        t.totalTime = data.round_time_sec;
        t.name = data.name;
        t.isRunning = false;
        timerListDataHash.put(t.name, t);
        timerNames.add(t.name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d( "onResume", "resume called...");
        bindServices();
        unlockScreen();
        
        initializeTimers();
        showAd();
    }

    @Override
    protected void onPause() {
       if (mService != null) {
            mService.scheduleTimer(); 
       }
       cleanUp();
       handler.removeCallbacks(ad_thread);
       super.onPause();
    }

    /**
     * The activity sets mBound before calling initializeTimers, which returns early otherwise.
     * Sound, keep-timers, go-past-zero and vibrate preferences are passed to the service before
     * the timers are built, and each defaults to true when unset.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WorkoutTimerService.LocalBinder binder = (WorkoutTimerService.LocalBinder) service;
            mService = binder.getService();
            mService.unHide();
            mBound = true;

            boolean soundFlag = prefs.getBoolean("enableAllSounds", true);

            // This local shadows the field; setKeepScreenOn below writes the field.
            boolean screenOn = prefs.getBoolean("keepScreenOn", true);

            boolean goPastZero = prefs.getBoolean("goPastZero", true);


            mService.enableSound(soundFlag);

            boolean keepTimers = prefs.getBoolean("keepTimers", true);
            mService.setKeepTimers(keepTimers);
            
            mService.setGoPastZero(goPastZero);
            
            boolean vibrate = prefs.getBoolean("vibrateKey", true);
            mService.setVibrate(vibrate);
            
            initializeTimers();

            setKeepScreenOn(screenOn);
            updateCB();
            
            if (debug_on) Log.d(TAG, "serviceconnected-register timers");
            mService.registerTimerExpireListener(mainViewInstance);
            mService.registerTimerChangeListener(mainViewInstance);

            // Repaints every row from the service right after the lists have been built.
            updateUI(null);
            
            // Starting the service as well as binding it keeps it alive after cleanUp unbinds,
            // until stopService is called.
            startService(new Intent(mainViewInstance, com.velvalor.multitimer.free.WorkoutTimerService.class));
            
            // When offline, the no-connectivity dialog is shown; when online, any queued terminate
            // run is cancelled.
            if (!isOnline() ) {
                noConnectivity();
            }
            else {
                handler.removeCallbacks(terminate_thread);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            setKeepScreenOn(false);
            stopService(new Intent(mainViewInstance, com.velvalor.multitimer.free.WorkoutTimerService.class));
        }
    };

    /**
     * Loads the timer from the database by name and does nothing if it is missing. The dialog runs
     * from 0 to MAX_SET_TIME starting at the current length. The chosen hours, minutes and seconds
     * are turned into seconds through TimerData, saved, and the service's copy removed so the
     * rebuild reloads it with the new length.
     */
    private void showEditDialog( final String name) {
        final int max_time = CustomDefaults.MAX_SET_TIME;
        final WorkoutTimerDatabaseHelper db = WorkoutTimerDatabaseHelper.getInstance(mainViewInstance);
        final WorkoutTimerData workoutData = db.getWorkoutTimerData(name);
        
        if ( workoutData != null) {
            int current_time = workoutData.round_time_sec;
    
            CustomDialogHelper.showTimeDialog(this, "Enter Time", 0, max_time, current_time, new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        if (observable instanceof TimerAlert) {
                            TimerAlert alert = (TimerAlert) observable;
                            TimerData timerData = new TimerData(0);
                            timerData.hour = alert.hour;
                            timerData.min = alert.min;
                            timerData.sec = alert.sec;
                            workoutData.round_time_sec = timerData.getDurationSeconds();
                            db.updateWorkoutRoutine(workoutData.id, workoutData);
                            if (mBound)  mService.removeTimer(workoutData.name);
                            initializeTimers();
                        }
                    }                
            });
        }
    }

    /**
     * A rename is saved only when no timer already uses the new name; entering the current name
     * also counts as taken and shows the toast. The old name is removed from the service so the
     * rebuild picks up the renamed entry.
     */
    private void showEditNameDialog( final String name) {
        final WorkoutTimerDatabaseHelper db = WorkoutTimerDatabaseHelper.getInstance(mainViewInstance);
        final WorkoutTimerData workoutData = db.getWorkoutTimerData(name);
        if ( workoutData != null) {
            CustomDialogHelper.showStringDialog(this, "Edit Name", name, new ResponseListener() {
                @Override
                public void handleResponse(Object response) {
                    String new_name = ""+response;
                    if (db.workoutExists(""+response) == false) {
                        workoutData.name = new_name;
                        db.updateWorkoutRoutine(workoutData.id, workoutData);
                        if (mBound)  mService.removeTimer(name);
                        initializeTimers();
                    }
                    else {
                        Toast.makeText(mainViewInstance, "Timer with same name already exists!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Proposes the first unused name among "timer", "timer1", "timer2" and so on. For example, if
     * "timer" and "timer1" exist, the loop tries "timer1" (count becomes 2), then "timer2", and
     * stops there.
     */
    private void showNewTimer() {
        final WorkoutTimerDatabaseHelper db = WorkoutTimerDatabaseHelper.getInstance(mainViewInstance);
        
        String timerName = "timer";
        int count = 1;
        while (db.workoutExists(timerName)) {
              timerName = "timer" + count++;
        }        
        
        CustomDialogHelper.showStringDialog(this, "Enter Timer Name", timerName, new ResponseListener() {
            @Override
            public void handleResponse(Object response) {
                boolean workout_exists = db.workoutExists(""+response);
                if (workout_exists == false) {
                    WorkoutTimerData newData = new WorkoutTimerData( CustomDefaults.DEFAULT_TIMER );
                    newData.name = ""+response;
                    // An id of -1 marks a record not yet stored.
                    newData.id = -1;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainViewInstance.getApplicationContext());
                    // The new timer takes its start/stop and end sounds from the user's default
                    // sound preferences, or from the built-in defaults when those are unset.
                    SoundData.SoundTypes[] types = { SoundData.SoundTypes.Start_Stop_Alert, SoundData.SoundTypes.End_Alert };
                    for ( SoundData.SoundTypes type : types) {
                        String lpValue = prefs.getString(CustomAppHelper.getDefaultKey(type), CustomAppHelper.getDefaultString(type));
                        newData.setSound(type, lpValue);
                    }
                    
                    db.addWorkoutTimer(newData);
                    addTimer(newData);
                    // After saving, the duration dialog opens at once for the new timer.
                    showEditDialog(newData.name);
                }
                else {
                    Toast.makeText(mainViewInstance, "Timer "+response+" already exists!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
        case R.id.list_item_edit_btn:
        case R.id.list_item_run_btn:
        {
            String timer_name = "" + v.getTag();

            if (v.getId() == R.id.list_item_edit_btn) {
                Button b = (Button) v;
                // The label set by the renderers decides the action: "Edit" opens the timer's
                // settings, and anything else resets the timer through the service.
                if ( (""+b.getText()).equalsIgnoreCase(EDIT_TEXT)) {
                    CustomAppHelper.startSettingsActivity(mainViewInstance, timer_name);
                }
                else {
                    if (mBound) {
                        mService.resetTimer(timer_name);
                        updateUI(timer_name);
                    }
                }
            }
            else {
                if (mBound) {
                    ToggleButton b = (ToggleButton) v;
                    // Starting moves the timer to the running list, so the lists are rebuilt;
                    // stopping only repaints it, and updateTimer's missing-row case triggers a
                    // rebuild when needed.
                    if (mService.isStarted(timer_name) == false) {
                        if (debug_on) Log.d("onClick-btn", "Start timer.." + timer_name);
                        b.setChecked(true);
                        mService.startTimer(timer_name);
                        initializeTimers();
                    }
                    else {
                        if (debug_on) Log.d("onClick-btn", "Stop timer.." + timer_name);
                        b.setChecked(false);
                        mService.stopTimer(timer_name);
                        updateUI(timer_name);
                    }
                }
            }
        }
            break;
            
        case R.id.running_list_item_increment_btn:
        case R.id.running_list_item_decrement_btn:
        {
            String timer_name = "" + v.getTag();
            if (mBound) {
                // Each tap moves the time by INCREMENT_TIME seconds, negated for the decrement
                // button.
                int timer_adj = CustomDefaults.INCREMENT_TIME;
                if (v.getId() == R.id.running_list_item_decrement_btn) {
                    timer_adj *= -1;
                }
                mService.adjustTime(timer_name, timer_adj);
            }
        }
            break;

        case R.id.running_list_item_run_btn:
        {
            String timer_name = "" + v.getTag();
            if (mBound) {
                ToggleButton b = (ToggleButton) v;
                if (mService.isStarted(timer_name) == false) {
                    if (debug_on) Log.d("onClick-btn", "Start timer.." + timer_name);
                    b.setChecked(true);
                    mService.startTimer(timer_name);
                    initializeTimers();
                }
                else {
                    if (debug_on) Log.d("onClick-btn", "Stop timer.." + timer_name);
                    b.setChecked(false);
                    mService.stopTimer(timer_name);
                    updateUI(timer_name);
                }
            }
        }
            break;
            
        case R.id.list_item_del_btn:
        {
            String name = "" + v.getTag();
            deleteWorkoutTimer( name );
        }
            break;
            
        default:
            break;
        }
    }
    
    /**
     * After confirmation the timer is removed from the database, from the activity's collections
     * and from the service, then every row is refreshed.
     */
    private void deleteWorkoutTimer( final String workoutName ) {
        CustomDialogHelper.showConfirmationDialog(this, "Delete Workout " + workoutName + "?", 
                                                  new DialogInterface.OnClickListener(){
             public void onClick(DialogInterface dialog, int whichButton) {
                 WorkoutTimerDatabaseHelper.getInstance(mainViewInstance).deleteWorkoutTimer(workoutName);
                 timerListDataHash.remove(workoutName);
                 timerNames.remove(workoutName);
                 mService.stopTimer(workoutName);
                 updateUI(null);
             }
        });

    }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data.hasExtra("Terminate")) {
                stopService(new Intent(this, com.velvalor.multitimer.free.WorkoutTimerService.class));
                finish();
        }
        else {
            updateUI(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.profile_main_menu, menu);

        // save for later
        stop_all_menu = menu.findItem(R.id.start_all_menu);
        updateStopAllButton();

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.new_timer_menu:
            showNewTimer();
            break;
            
        case R.id.start_all_menu:
            if (mBound) {
                String stop_all_txt = getResources().getString(R.string.stop_all);
                String txt = "" + item.getTitle();
                // The current title decides the action: "Stop All" stops every timer and anything
                // else starts them all. The rebuild then moves timers between the two lists.
                if ( txt.equalsIgnoreCase(stop_all_txt) ) {
                    mService.stopAllTimers();
                }
                else {
                    mService.startAllTimers();
                }
                initializeTimers();
            }
            break;

        case R.id.options_menu: {
            final View controlsView = findViewById(R.id.fullscreen_content_controls);
            // Toggles the controls panel: if shown, it is hidden after 100 ms; otherwise it is
            // made visible together with the system UI.
            if (controlsView.getVisibility() == View.VISIBLE) {
                delayedHide(100);
            }
            else {
                if (set_adMargin && adView != null) {
                    set_adMargin = false;
                }
                controlsView.setVisibility(View.VISIBLE);
                mSystemUiHider.show();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            break;     
        }
            
        case R.id.reset_menu:
            if (mBound) {
                mService.resetAllTimers();
                initializeTimers();
            }
            break;
            
        case R.id.pref_menu:
            CustomAppHelper.startSoundSettingsActivity(this, "None");
            break;
            
        case R.id.about_menu: 
            DialogHelper.showAboutFreeDialog(this, CustomDefaults.APP_VERSION, "com.velvalor.multitimer", "YOUR_BLACKBERRY_APP_ID");
            break;
            
        case R.id.exit_menu: {
            handler.post(terminate_thread);
        }
            break;
            
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTimerChange(String timer_name) {
        updateUI( timer_name);
    }

    @Override
    public void onTimerExpired(String timer_name, MultiRoundCounter.TimerStates expired_state,
            MultiRoundCounter.TimerStates nextState) {
        // Expiry refreshes every row rather than only the expired timer's.
        updateUI(null);
    }

    /**
     * The method argument is ignored; everything is logged under TAG.
     */
    private void log(String method, String text) {
        Log.d(TAG, text);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Records the new orientation from the configuration and marks set_adMargin again before
        // the layout is rebuilt.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        else {
            landscape = false;
        }
        set_adMargin = true;
        Log.d("oncfgchange", "config change");
        // The activity handles the configuration change itself, so the layout is inflated again
        // and the lists are rebuilt for the new orientation; the ads go to the new banner.
        initializeUI();
        adView = null;
        showAd();
    }

    protected void setOrientation() {
        int current = getRequestedOrientation();
        setRequestedOrientation(current);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBound) {
            int id = buttonView.getId();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainViewInstance.getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            switch (id) {
            case R.id.enable_sound_cbox:
                mService.enableSound(isChecked);
                edit.putBoolean("enableAllSounds", isChecked);
                break;

            case R.id.keep_screen_on_cbox:
                setKeepScreenOn(isChecked);
                edit.putBoolean("keepScreenOn", isChecked);
                break;

            case R.id.vibrate_on_cbox:
                mService.setVibrate(isChecked);
                edit.putBoolean("vibrateKey", isChecked);
                break;
            case R.id.go_past_zero_cbox:
                mService.setGoPastZero(isChecked);
                edit.putBoolean("goPastZero", isChecked);
                initializeTimers();
                break;
            }
            Log.d("Prefchange", "id: " + isChecked);
            edit.commit();
        }
    }

    /**
     * Gives the idle timers the orders 1, 2, 3 and so on in their current list order. Example:
     * [b,c,a] stores b=1, c=2, a=3, and initializeTimers later sorts by these values.
     */
    private void updateTimerOrder() {
        if (mBound) {
            int i = 1;
            for (String n : timerNames) {
                mService.changeOrder(n, i);
                i++;
            }
        }
    }

    @Override
    public void onAdCollapsed(Ad arg0) {
    }

    @Override
    public void onAdDismissed(Ad arg0) {
    }

    @Override
    public void onAdExpanded(Ad arg0) {
    }

    @Override
    public void onAdFailedToLoad(Ad arg0, AdError arg1) {
        Log.d( "onAdFailedToLoad", "Ad failed to load: " + arg1.getCode() + arg1.getMessage());
        showAd( 10000 );
    }

    @Override
    public void onAdLoaded(Ad arg0, AdProperties arg1) {
    }
}
