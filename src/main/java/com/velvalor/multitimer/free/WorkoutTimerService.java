/*
 * Runs as a started and bound Android service that keeps one MultiRoundCounter per stored timer,
 * keyed by timer name. It answers their change and expiry callbacks with sounds, vibration, widget
 * refreshes and per-timer notifications. Widget intents arrive through onStartCommand, which
 * reloads the timers and then starts, stops or resets the named one. Bound clients call the same
 * methods through LocalBinder. The runningTimers list drives the partial wake lock, which is taken
 * when the list goes from empty to non-empty and dropped when it empties again. scheduleAlarm sets
 * an RTC_WAKEUP alarm and writes each running timer's absolute end time under "Expire_Times" as
 * "name,ms," pairs, the format that initTimers(String) parses back through setTimer.
 */
package com.velvalor.multitimer.free;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvalor.AlertSounds;
import com.velvalor.CustomAppHelper;
import com.velvalor.MultiRoundCounter;
import com.velvalor.MultiRoundCounter.OnTimerChangeListener;
import com.velvalor.MultiRoundCounter.OnTimerExpireListener;
import com.velvalor.MultiRoundCounter.TimerStates;
import com.velvalor.ScreenReceiver;
import com.velvalor.SoundData.SoundTypes;
import com.velvalor.multitimer.common.TimerWidget;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkoutTimerService extends Service implements
		OnTimerExpireListener, OnTimerChangeListener {
	// Used as the ID of the notification to check for.
	private static final int WORKOUT_TIMER_SERVICE_ID = 650;
	/**
	 * Every onBind returns this binder, and its getService hands clients this same service
	 * instance.
	 */
	private final IBinder mBinder = new LocalBinder();

	// Keeps track of the CurrentRoundTimers.
	HashMap<String, MultiRoundCounter> currentRoundTimers;

	/**
	 * Used by scheduleAlarm to set wake-up alarms and by stopTimer and cleanUp to cancel them
	 * through the intents kept in expirationIntents.
	 */
	AlarmManager mAlarmMgr;

	NotificationManager mNotificationManager;

	/**
	 * Both values are computed when updateNotification first builds a wrapper for a timer. The
	 * regular flags are the ones applied to that wrapper's notification.
	 */
	int notification_flag_regular, notification_flag_foreground;
	PowerManager pm;

	SharedPreferences prefs;
	/**
	 * A single slot that holds either the partial lock from acquireLock or the full screen-waking
	 * lock from wakeScreen. Each of them releases whatever is held before replacing it, and
	 * releaseLock nulls the slot.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Gives the anonymous vibrateRun runnable a way to reach getSystemService on the service.
	 */
	Service mainService = this;

	// In case user disable flags
	boolean soundsEnabled = true;

	/**
	 * Holds one wrapper per timer name. updateNotification creates a wrapper lazily on its first
	 * call for that name, and unHide empties the map.
	 */
	HashMap<String, NotificationWrapper> notifications = new HashMap<String, NotificationWrapper>();

	/**
	 * Pairs a Notification with the id it was posted under, so later updates replace the same
	 * entry and cancel calls can find it.
	 */
	public class NotificationWrapper {
		int id;
		Notification notification;
	}

	/**
	 * Keyed by the name passed to scheduleAlarm, which is "New_Timer" when called from
	 * scheduleTimer. stopTimer looks entries up by timer name.
	 */
	HashMap<String, PendingIntent> expirationIntents = new HashMap<String, PendingIntent>();
	/**
	 * Built by startForegroundService. unHide posts it again after clearing the per-timer
	 * notifications.
	 */
	Notification mainNotification = null;
	/**
	 * While true, expiry and tick callbacks post per-timer notifications. unHide sets it false and
	 * appHidden sets it true.
	 */
	boolean appHidden = true;

	// Preference Variables
	long DEFAULT_TIME_ALARM = 5 * 1000;

	/**
	 * Lets a client in the same process call getService() and then use the public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		WorkoutTimerService getService() {
			return WorkoutTimerService.this;
		}
	}

	/**
	 * Registered in onCreate for screen on, screen off and user present. onTimerChange reads its
	 * static wasScreenOn flag.
	 */
	BroadcastReceiver mReceiver = new ScreenReceiver();
	/**
	 * Set by startTimer and cleared by resetAllTimers. While false, timersStarted returns false
	 * without scanning the timers.
	 */
	boolean anyStarted = false;
	/**
	 * Rewritten by AudioPlugReceiver on each headset plug broadcast.
	 */
	public boolean isHeadphone = false;
	BroadcastReceiver aReceiver = new AudioPlugReceiver();
	/**
	 * Names of started timers in start order. startTimer appends without checking, and stopTimer
	 * and resetTimer remove a single occurrence, since ArrayList.remove(Object) drops the first
	 * match.
	 */
	ArrayList<String> runningTimers = new ArrayList<String>();
	String backgroundSong = "None";
	/**
	 * These flags are reloaded from preferences by reinitializeFlags. onCreate reads only
	 * soundsEnabled, keepTimers and enableNotifications.
	 */
	boolean goPastZero = true;
	boolean louderPref = false;
	boolean vibrate = true;
	boolean keepTimers = true;
	boolean enableNotifications = true;

	/**
	 * Keeps the last intent that carried an action, which is what marks an intent as coming from
	 * the widget.
	 */
	Intent widgetIntent = null;

	/**
	 * Any intent with a non-null action is treated as a widget event. Such an event forces the
	 * foreground notification, runs the widget action and marks the app hidden.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean from_widget = false;
		boolean widget_expired = false;

		// Always initialize prefs;
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A START_STICKY restart can deliver a null intent. In that case the timers are not
		// reloaded here, because onCreate has already loaded them.
		if (intent != null) {
			if (intent.getAction() != null) {
				from_widget = true;
				widgetIntent = intent;
			}

			// Reloading first means a timer that was added or edited in the database exists before
			// handleWidgetEvent looks it up by name.
			initTimers();
		}
		Log.d("WTservce", "onstart: " + from_widget);

		if (from_widget && !widget_expired) {
			startForegroundService();
			handleWidgetEvent(intent);

			appHidden();
		}
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which leads to
		// the null-intent path above.
		return START_STICKY;
	}

	Handler handler = null;
	private InitSoundsRunnable init_sounds = null;

	/**
	 * Maps the widgetId extra to a timer name through CustomAppHelper. START toggles the timer
	 * between running and stopped, RESET resets it and STOP stops it.
	 */
	private void handleWidgetEvent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				int widgetId = intent.getIntExtra("widgetId",
						AppWidgetManager.INVALID_APPWIDGET_ID);
				Log.d("service", "Widgetid: " + widgetId);
				String name = CustomAppHelper.getWidgetTimerName(
						getApplicationContext(), widgetId);

				if (action.equals(TimerWidget.START_TIMER_ACTION)) {
					Log.d("service", "startwidget: " + name);
					// The check uses runningTimers rather than the counter, so a name missing from
					// the list is treated as stopped.
					if (!isStarted(name)) {
						startTimer(name);
						Log.d("WorkoutTimerService", "started widget timer");
					} else {
						stopTimer(name);
						Log.d("WorkoutTimerService", "stop widget timer");

					}
				} else if (action.equals(TimerWidget.RESET_TIMER_ACTION)) {
					resetTimer(name);
					if (getRunningTimers().isEmpty()) {
						// The service ends itself once a reset leaves no timer running.
						stopSelf();
					}
				} else if (action.equals(TimerWidget.STOP_TIMER_ACTION)) {
					stopTimer(name);
				}
				// The widget refresh runs after every action, including unrecognised ones.
				updateWidget(name);
			}
		}

	}

	/**
	 * Sends the named timer's state to SimpleWidget. An unknown name sends nulls and false, which
	 * clears the widget.
	 */
	private void updateWidget(String name) {

		MultiRoundCounter currentRoundTimer = currentRoundTimers.get(name);
		if (currentRoundTimer != null) {
			boolean isRunning = currentRoundTimer.started;
			TimerStates currentTimerState = currentRoundTimer
					.getCurrentTimerState();
			StringBuilder sb = new StringBuilder();
			sb.append(currentRoundTimer.currentTimerData.name);

			boolean c_started = false;

			// c_started is true while the timer runs or when it is paused part-way. For example, a
			// 60 s round with 45 s left counts as started even when it is stopped.
			if (currentRoundTimer.isStarted()
					|| currentRoundTimer.currentTimerData.round_time_sec != currentRoundTimer
							.getTimerDurationSeconds()) {
				c_started = true;
			}

			SimpleWidget.buildUpdate(getApplicationContext(), sb.toString(),
					currentTimerState, isRunning, currentRoundTimer,
					c_started);
		} else {
			SimpleWidget.buildUpdate(getApplicationContext(), null, null,
					false, null, false);

		}

	}

	/**
	 * The map and the handler must exist before initTimers runs, because it reads
	 * currentRoundTimers and posts sound setup to the handler. That handler is created on the
	 * thread running onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		soundsEnabled = prefs.getBoolean("enableAllSounds", true);
		keepTimers = prefs.getBoolean("keepTimers", true);
		enableNotifications = prefs.getBoolean("enableNotifications", true);

		mAlarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		handler = new Handler();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		currentRoundTimers = new HashMap<String, MultiRoundCounter>();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		initTimers();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mReceiver, filter);

		IntentFilter afilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(aReceiver, afilter);

		// Goes foreground at creation, so the service is shown in the status bar from the start.
		startForegroundService();

	}

	/**
	 * Only applies to counters when the next initTimers passes it to them.
	 */
	public void setGoPastZero(boolean flag) {
		goPastZero = flag;
	}

	/**
	 * Drops only the map entry, so the name stays in runningTimers if it was there.
	 */
	public void removeTimer(String timer_name) {
		currentRoundTimers.remove(timer_name);
	}

	/**
	 * targetTime is an epoch time in ms. The gap to it in whole seconds is compared with the
	 * counter's current duration, and the difference is passed on. Example: target is now+90 000
	 * ms and the duration is 60 s, so diff = 90 - 60 = 30 and adjustTime receives 30 000.
	 */
	public void setTimer(String name, long targetTime) {
		long currentMs = System.currentTimeMillis();
		Log.d("setTimer", "Timer: " + name + " = " + targetTime);

		MultiRoundCounter currentRoundTimer = currentRoundTimers.get(name);
		if (currentRoundTimer != null) {
			long diff = (targetTime - currentMs) / 1000;
			Log.d("setTimer", "time diff: " + diff);

			if (!currentRoundTimer.isStarted()) {
				// Started without the start sound, because this path restores a timer rather than
				// acting on a user tap.
				startTimer(name, false);
				diff -= currentRoundTimer.getTimerDurationSeconds();
				Log.d("setTimer", "time diff2: " + diff);
				// The cast applies to diff before the multiplication, so the product is an int in
				// ms.
				currentRoundTimer.adjustTime((int) diff * 1000);

			} else {
				// Already started: the time left is moved to the target, as for a stopped one.
				diff -= currentRoundTimer.getTimerDurationSeconds();
				Log.d("setTimer", "time diff3: " + diff);
				currentRoundTimer.adjustTime((int) diff * 1000);
			}
		}
	}

	/**
	 * increment is in seconds. When the timer has passed zero, the adjustment is raised so that it
	 * first cancels the overrun plus one second. Example: the duration is -5 and the increment is
	 * 10, so 10 000 + 5 000 + 1 000 = 16 000 ms.
	 */
	public void adjustTime(String timerName, int increment) {
		MultiRoundCounter t = getRoundTimer(timerName);
		if (t != null) {
			int adjustTime = increment * 1000;
			if (t.getTimerDurationSeconds() <= 0) {
				adjustTime = adjustTime + (-1 * t.getTimerDurationSeconds() * 1000 + 1000);
				Log.d("workoutservice","Adjust time: " + adjustTime + ", " + t.getTimerDurationSeconds());
			}
			t.adjustTime(adjustTime);
			// A timer pulled back above zero goes back to counting down, and any expiry sound
			// still playing is stopped.
			if (t.getTimerDurationSeconds() > 0) {
				// Reset counter
				t.currentTimerState = TimerStates.COUNT_DOWN;
				AlertSounds.getInstance(t.currentTimerData.name).stopSound(
						SoundTypes.ALL);
			}
		}

	}

	/**
	 * Reloads the timers, then reads "name,ms,name,ms," pairs. For "A,1000,B,2000," split gives 4
	 * parts, nT is 3 and i takes the values 0 and 2. With an odd count the last name is ignored,
	 * and unknown names or unparsable numbers are skipped.
	 */
	public void initTimers(String timeStrings) {
		initTimers();
		if (timeStrings != null) {
			String[] timers = timeStrings.split(",");
			if (timers != null && timers.length > 1) {
				int nT = timers.length - 1;
				for (int i = 0; i < nT; i += 2) {
					String name = timers[i];
					String num = timers[i + 1];
					MultiRoundCounter m = currentRoundTimers.get(name);
					if (m != null) {
						Log.d("special-initTimers", "processing timer: " + name
								+ ", " + num);
						try {
							long t = Long.parseLong(num);
							setTimer(name, t);
						} catch (Exception e) {
							Log.e("special-initTimers",
									"can't process timer: " + name + ", " + num);
						}
					}
				}
			} else {
				Log.d("special-initTimers", "null timer? " + timers);
			}

		}
	}

	/**
	 * Rebuilds the map from the database. A stored name that is running is kept, and so is one
	 * paused part-way with an unchanged round length. All others get a fresh counter with this
	 * service as listener. Timers no longer in the database drop out, since only database rows
	 * reach tmpTimers.
	 */
	public void initTimers() {
		WorkoutTimerDatabaseHelper dbHelper = WorkoutTimerDatabaseHelper
				.getInstance(this);
		ArrayList<WorkoutTimerData> mWorkoutTimers = dbHelper
				.getWorkoutTimers();
		HashMap<String, MultiRoundCounter> tmpTimers = new HashMap<String, MultiRoundCounter>();
		// Refilled below only with the kept counters that are started, so the list matches the
		// rebuilt map.
		runningTimers.clear();

		for (WorkoutTimerData w : mWorkoutTimers) {
			if (currentRoundTimers.containsKey(w.name)) {
				MultiRoundCounter old = currentRoundTimers.get(w.name);
				if (old != null) {
					old.setGoPastZero(goPastZero);
					// A paused timer whose round length was edited fails the equality test and is
					// replaced, so the edit takes effect.
					if (old.isStarted()
							|| (w.round_time_sec == old.currentTimerData.round_time_sec && w.round_time_sec != old
									.getTimerDurationSeconds())) {
						if (old.isStarted()) {
							runningTimers.add(w.name);
						}
						tmpTimers.put(w.name, old);
						continue;
					}
				}
			}
			init_sounds = new InitSoundsRunnable(this, w);
			// Sound setup is posted to the handler rather than run here, so it happens later on
			// the handler's thread.
			handler.post(init_sounds);
			MultiRoundCounter currentRoundTimer = new MultiRoundCounter(this, w);
			currentRoundTimer.setGoPastZero(goPastZero);
			tmpTimers.put(w.name, currentRoundTimer);
			currentRoundTimer.addOnTimerChangeListener(this);
			currentRoundTimer.addOnTimerExpireListener(this);
		}

		// The swap is done at the end so the lookups inside the loop still see the old counters.
		currentRoundTimers.clear();
		currentRoundTimers.putAll(tmpTimers);

	}

	/**
	 * Carries one timer's data to CustomAppHelper.initSounds when the handler runs it. Null data
	 * makes it do nothing.
	 */
	public class InitSoundsRunnable implements Runnable {
		Context mContext;
		WorkoutTimerData cData = null;

		public InitSoundsRunnable(Context c, WorkoutTimerData d) {
			mContext = c;
			cData = d;
		}

		@Override
		public void run() {
			if (cData != null) {
				CustomAppHelper.initSounds(mContext, cData);
			}
		}
	}

	/**
	 * Builds a legacy Notification that opens ProfileActivity and cannot be cleared. It is called
	 * from onCreate and on every widget event, and each call replaces the notification under the
	 * same id.
	 */
	private void startForegroundService() {
		CharSequence tickerText = getApplicationContext().getResources()
				.getString(R.string.app_name);
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent,
				0);

		mainNotification = new Notification(R.drawable.icon,
				getResources().getString(R.string.app_name),
				System.currentTimeMillis());

		mainNotification.setLatestEventInfo(this, tickerText, "", pendIntent);

		mainNotification.flags |= Notification.FLAG_NO_CLEAR;

		startForeground(WORKOUT_TIMER_SERVICE_ID, mainNotification);

	}

	/**
	 * cleanUp runs after the lock is released, and it may still schedule an alarm for timers left
	 * running.
	 */
	@Override
	public void onDestroy() {

		stopForeground(true);
		log(this.toString(), "service destroyed...");
		unregisterReceiver(mReceiver);
		unregisterReceiver(aReceiver);
		releaseLock();
		cleanUp();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	// Clean up scheduled alarms
	private void cleanUp() {
		for (NotificationWrapper w : notifications.values()) {
			mNotificationManager.cancel(w.id);
		}

		mNotificationManager.cancel(WORKOUT_TIMER_SERVICE_ID);

		if (runningTimers.isEmpty()) {
			for (PendingIntent pendingIntent : expirationIntents.values()) {
				if (pendingIntent != null) {
					mAlarmMgr.cancel(pendingIntent);
				}
			}
			Editor editor = prefs.edit();
			editor.remove("Expire_Times");
			editor.commit();
		} else {
			if (keepTimers) {
				scheduleTimer();
			} else {
				Editor editor = prefs.edit();
				editor.remove("Expire_Times");
				editor.commit();
			}

		}
		stopAllTimers();
		Log.d("service", "cleanup called!");

	}

	/**
	 * Takes the smallest positive duration among running timers. Example: A has 30 s, B has 120 s
	 * and C has -5 s, so an alarm is set at now+30 000 ms. When none is positive no alarm is set.
	 */
	public void scheduleTimer() {
		if (!runningTimers.isEmpty() && keepTimers) {
			long min_time = Long.MAX_VALUE;
			boolean timeSet = false;

			int nTimes = runningTimers.size();
			for (int i = 0; i < nTimes; i++) {
				MultiRoundCounter m = currentRoundTimers.get(runningTimers
						.get(i));
				if (m != null) {
					int time = m.getTimerDurationSeconds();
					if (time > 0) {
						if (min_time > time) {
							timeSet = true;
							min_time = time;
						}
					}

				}
			}

			if (timeSet) {
				min_time = min_time * 1000 + System.currentTimeMillis();
				scheduleAlarm("New_Timer", min_time);
			}

			// Only the stored intents are dropped here. An alarm that was already set stays set.
			expirationIntents.clear();
		}
	}

	/**
	 * Stops every counter without the end alert, whether it was running or not, and refreshes each
	 * widget.
	 */
	public void stopAllTimers() {
		for (MultiRoundCounter t : currentRoundTimers.values()) {
			if (t != null) {
				stopTimer(t.currentTimerData.name);
				updateWidget(t.currentTimerData.name);
			}
		}
	}

	public void startAllTimers() {
		for (MultiRoundCounter t : currentRoundTimers.values()) {
			// A running timer is left as it is, so its name is listed once.
			if (t != null && !t.isStarted()) {
				startTimer(t.currentTimerData.name);
				updateWidget(t.currentTimerData.name);
			}

		}
	}

	/**
	 * Unlike resetTimer, this leaves runningTimers and the wake lock as they are.
	 */
	public void resetAllTimers() {

		for (MultiRoundCounter t : currentRoundTimers.values()) {
			if (t != null) {
				t.resetTimer();
				updateWidget(t.currentTimerData.name);
				AlertSounds.getInstance(t.currentTimerData.name).stopSound(
						SoundTypes.ALL);
			}

		}

		anyStarted = false;
	}

	/**
	 * Returns true only after some start since the last resetAllTimers, and only when a timer's
	 * duration differs from its round time. A 60 s timer still at 60 counts as untouched.
	 */
	public boolean timersStarted() {
		// Go though each timer. If a timer is started and active, return true
		// Otherwise, return false;
		if (anyStarted == false) {
			return false;
		}

		for (MultiRoundCounter t : currentRoundTimers.values()) {
			if (t != null) {
				if (t.getTimerDurationSeconds() != t.currentTimerData.round_time_sec) {
					anyStarted = true;
					return anyStarted;
				}
			}

		}

		return false;
	}

	/**
	 * Adds the listener only to counters that exist now. Counters that initTimers creates later
	 * get only this service as their listener.
	 */
	public void registerTimerExpireListener(OnTimerExpireListener listener) {

		for (MultiRoundCounter c : currentRoundTimers.values()) {
			c.addOnTimerExpireListener(listener);
		}
	}

	public void registerTimerChangeListener(OnTimerChangeListener listener) {
		for (MultiRoundCounter c : currentRoundTimers.values()) {
			c.addOnTimerChangeListener(listener);
		}
	}

	public void unregisterTimerExpireListener(OnTimerExpireListener listener) {
		for (MultiRoundCounter c : currentRoundTimers.values()) {
			c.removeOnTimerExpireListener(listener);
		}
	}

	public void unregisterTimerChangeListener(OnTimerChangeListener listener) {
		for (MultiRoundCounter c : currentRoundTimers.values()) {
			c.removeOnTimerChangeListener(listener);
		}
	}

	/**
	 * The per-name variants ignore unknown names.
	 */
	public void registerTimerExpireListener(String timer_name,
			OnTimerExpireListener listener) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			currentRoundTimer.addOnTimerExpireListener(listener);
		}
	}

	public void registerTimerChangeListener(String timer_name,
			OnTimerChangeListener listener) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			currentRoundTimer.addOnTimerChangeListener(listener);
		}
	}

	public void unregisterTimerExpireListener(String timer_name,
			OnTimerExpireListener listener) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			currentRoundTimer.removeOnTimerExpireListener(listener);
		}
	}

	public void unregisterTimerChangeListener(String timer_name,
			OnTimerChangeListener listener) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			currentRoundTimer.removeOnTimerChangeListener(listener);
		}
	}

	public void startTimer(String timer_name) {
		startTimer(timer_name, true);
	}

	/**
	 * The lock is taken before the name is appended, when the list is still empty, so it is
	 * acquired only when the first timer starts. The start alert plays only when asked for and
	 * when the timer is not already expired.
	 */
	public void startTimer(String timer_name, boolean play_sound) {
		anyStarted = true;
		Log.d("service", "Start timer: " + timer_name);
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (runningTimers.isEmpty()) {
			acquireLock();
		}
		if (currentRoundTimer != null) {

			init_sounds = new InitSoundsRunnable(this,
					currentRoundTimer.currentTimerData);
			handler.post(init_sounds);

			currentRoundTimer.startTimer();
			runningTimers.add(timer_name);

			if (!currentRoundTimer.isExpired() && play_sound) {
				playMedia(timer_name, SoundTypes.Start_Stop_Alert);
			}
		}

	}

	// Sets alarm to go off with the minimum time.
	public void scheduleAlarm(String timer_name, long expireTime) {
		if (!runningTimers.isEmpty()) {

			StringBuilder timeStrings = new StringBuilder();
			long currentMs = System.currentTimeMillis();
			int nTimes = runningTimers.size();
			for (int i = 0; i < nTimes; i++) {

				MultiRoundCounter m = currentRoundTimers.get(runningTimers
						.get(i));
				if (m != null) {

					int duration = m.getTimerDurationSeconds();

					// Expired timers are not saved
					if (duration > 0) {
						long time_left = duration * 1000 + currentMs;
						timeStrings.append(m.currentTimerData.name + ","
								+ time_left + ",");
					}
				}

			}

			Log.d("startTimer", "currentTime: " + System.currentTimeMillis());
			// Any earlier alarm under this key is cancelled before the new one is set.
			PendingIntent pendingIntent = expirationIntents.get(timer_name);
			if (pendingIntent != null) {
				mAlarmMgr.cancel(pendingIntent);
			}

			Intent notificationIntent = new Intent(this,
					ProfileActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			expirationIntents.put(timer_name, pendingIntent);

			mAlarmMgr.set(AlarmManager.RTC_WAKEUP, expireTime, pendingIntent);

			Editor editor = prefs.edit();

			editor.putString("Expire_Times",
					timeStrings.toString());
			editor.commit();
		}

	}

	/**
	 * Cancels and forgets every per-timer notification, so ids start again from the base value. It
	 * then posts the main notification again.
	 */
	public void unHide() {
		appHidden = false;
		for (NotificationWrapper w : notifications.values()) {
			mNotificationManager.cancel(w.id);
		}
		notifications.clear();

		mNotificationManager.notify(WORKOUT_TIMER_SERVICE_ID, mainNotification);

	}

	public void stopTimer(String timer_name) {
		stopTimer(timer_name, false);
	}

	/**
	 * Cancels the alarm for this name, stops the counter and removes one occurrence of the name.
	 * When nothing is left running, it releases the lock and clears "Expire_Times". With
	 * playAlert, the end alert repeats warning_time_sec times, and values of 0 or less are raised
	 * to 1 by playMedia.
	 */
	public void stopTimer(String timer_name, boolean playAlert) {
		PendingIntent pendingIntent = expirationIntents.get(timer_name);
		if (pendingIntent != null) {
			mAlarmMgr.cancel(pendingIntent);
		}

		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			currentRoundTimer.stopTimer();
			runningTimers.remove(timer_name);
		}

		if (runningTimers.isEmpty()) {
			releaseLock();
			Editor editor = prefs.edit();
			editor.remove("Expire_Times");
			editor.commit();
		}

		AlertSounds.getInstance(timer_name).stopSound(SoundTypes.ALL);
		if (playAlert) {
			if(vibrate){
				handler.post(vibrateRun);
			}
			playMedia(timer_name, SoundTypes.End_Alert, currentRoundTimer.currentTimerData.warning_time_sec);
		}
	}

	/**
	 * Resets the counter and removes it from the running list. The lock is released only when this
	 * reset empties the list.
	 */
	public void resetTimer(String timer_name) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			currentRoundTimer.resetTimer();
			runningTimers.remove(timer_name);
			if (runningTimers.isEmpty()) {
				releaseLock();
			}
		}
		AlertSounds.getInstance(timer_name).stopSound(SoundTypes.ALL);

	}

	// soundsEnabled is a flag that totally cancles sounds from being played
	public void enableSound(boolean flag) {
		soundsEnabled = flag;

	}

	/**
	 * Returns the live counter, or null for an unknown name.
	 */
	public MultiRoundCounter getRoundTimer(String timer_name) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		return currentRoundTimer;
	}

	/**
	 * An unknown name counts as expired.
	 */
	public boolean isExpired(String timer_name) {
		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);
		if (currentRoundTimer != null) {
			return currentRoundTimer.isExpired();
		}
		return true;
	}

	public boolean isStarted(String timer_name) {
		if (runningTimers.isEmpty()) {
			return false;
		} else {
			return runningTimers.contains(timer_name);
		}
	}

	/**
	 * When the next state is EXPIRED, the end alert repeats warning_time_sec times, or once for an
	 * unknown name. The phone also vibrates, the screen wakes and the notification updates if the
	 * app is hidden. Any other transition plays the start/stop alert once.
	 */
	@Override
	public void onTimerExpired(String timer_name, TimerStates expired_state,
			TimerStates nextState) {

		if (nextState == TimerStates.EXPIRED) {
			MultiRoundCounter currentRoundTimer = currentRoundTimers
					.get(timer_name);
			if (currentRoundTimer != null) {
				playMedia(timer_name, SoundTypes.End_Alert,
						currentRoundTimer.currentTimerData.warning_time_sec);
			} else {
				playMedia(timer_name, SoundTypes.End_Alert, 1);
			}
			if(vibrate){
				handler.post(vibrateRun);
			}
			wakeScreen();
			if (appHidden) {
				updateNotification(timer_name);
			}
		} else {
			playMedia(timer_name, SoundTypes.Start_Stop_Alert);
		}
		updateWidget(timer_name);
	}

	/**
	 * Preferences are reloaded on every tick, so a changed setting takes effect on the next change
	 * event. Notifications update only while the app is hidden and ScreenReceiver last saw the
	 * screen on.
	 */
	@Override
	public void onTimerChange(String timer_name) {
		reinitializeFlags();
		updateWidget(timer_name);
		if (appHidden) {
			if (ScreenReceiver.wasScreenOn) {
				updateNotification(timer_name);
			}
		}
	}

	/**
	 * Input for getNotification. total_duration and duration_left drive the progress bar.
	 */
	class NotificationData {
		public PendingIntent contentIntent;
		public String contentTitle;
		public String contentText;
		public Intent notificationIntent;
		public int total_duration;
		public int duration_left;
		public int icon;
	}

	// API >= 16
	@SuppressLint("NewApi")
	private Notification getNotification(NotificationData data) {
		Notification workoutTimerNotification = null;

		if (Build.VERSION.SDK_INT >= 16) {
			PendingIntent.getActivity(this, 1, data.notificationIntent, 0);
			PendingIntent.getActivity(this, 2, data.notificationIntent, 0);
			PendingIntent.getActivity(this, 3, data.notificationIntent, 0);

			Notification.Builder builder = new Notification.Builder(this)
					.setContentTitle(data.contentTitle)
					.setContentText(data.contentText)
					.setSmallIcon(data.icon)
					.setTicker(data.contentText)
					.setProgress(data.total_duration,
							data.total_duration - data.duration_left, false)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(data.contentIntent).setAutoCancel(true);
			workoutTimerNotification = new Notification.InboxStyle(builder)

			.build();
		} else if (Build.VERSION.SDK_INT >= 11) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(data.icon)
					.setContentTitle(data.contentTitle)
					.setContentText(data.contentText)
					.setTicker(data.contentText)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(data.contentIntent);

			workoutTimerNotification = builder.getNotification();

		}
		return workoutTimerNotification;
	}

	/**
	 * The first call for a timer makes its wrapper. The first wrapper takes the base id, which is
	 * shared with the main notification, and the n-th takes base+n, so the ids run 650, 652, 653
	 * and so on.
	 */
	public void updateNotification(String timer_name) {
		if (!enableNotifications) {
			return;
		}
		int num_notifications = 0;
		NotificationWrapper notificationWrapper = notifications.get(timer_name);

		if (notificationWrapper == null) {

			int icon = R.drawable.running_icon;

			CharSequence tickerText = getApplicationContext().getResources()
					.getString(R.string.app_name);
			long when = System.currentTimeMillis();

			notificationWrapper = new NotificationWrapper();
			notificationWrapper.notification = new Notification(icon, tickerText, when);
			notification_flag_regular = notificationWrapper.notification.flags
					| Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_ONGOING_EVENT;
			notification_flag_foreground = notification_flag_regular
					| Notification.FLAG_FOREGROUND_SERVICE;
			notificationWrapper.notification.flags = notification_flag_regular;
			notifications.put(timer_name, notificationWrapper);
			num_notifications = notifications.size();
			if (num_notifications == 1) {
				notificationWrapper.id = WORKOUT_TIMER_SERVICE_ID;
			} else {
				notificationWrapper.id = num_notifications
						+ WORKOUT_TIMER_SERVICE_ID;
			}

		}

		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(
				R.string.app_name);
		CharSequence contentText = "Timer";

		Intent notificationIntent = new Intent(context, ProfileActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// The icon is reset on every call, so a stopped timer loses the running icon. The icons
		// below apply only while the app is hidden.
		notificationWrapper.notification.icon = R.drawable.icon;

		MultiRoundCounter currentRoundTimer = currentRoundTimers
				.get(timer_name);

		if (currentRoundTimer != null) {
			if (appHidden) {
				contentTitle = getResources().getString(R.string.app_name);
				TimerStates currentTimerState = currentRoundTimer
						.getCurrentTimerState();
				int duration_left = currentRoundTimer.getTimerDurationSeconds();
				contentText = currentRoundTimer.currentTimerData.name + ": "
						+ CustomAppHelper.getTimeString(duration_left);


				if (currentTimerState != TimerStates.EXPIRED) {
					if (isStarted(timer_name)) {
						notificationWrapper.notification.icon = R.drawable.running_icon;

					}
				} else {
					notificationWrapper.notification.icon = R.drawable.expired_icon;
					// An expired timer gets the expired icon and " (Expired)" appended to its
					// "name: time" text.
					contentText = contentText + " (Expired)";
				}
			}
		}

		notificationWrapper.notification.setLatestEventInfo(context,
				contentTitle, contentText, contentIntent);

		mNotificationManager.notify(notificationWrapper.id,
				notificationWrapper.notification);
	}

	/**
	 * Plays the sound once.
	 */
	private void playMedia(String timer_name, SoundTypes type) {
		playMedia(timer_name, type, 1);
	}

	/**
	 * Nothing plays while soundsEnabled is off. louderPref routes sound to the music stream
	 * instead of the alarm stream. Any sound still playing for the timer is stopped first, so
	 * alerts never overlap.
	 */
	private void playMedia(String timer_name, SoundTypes type, int repeat) {

		if (soundsEnabled) {
			if (repeat <= 0) {
				repeat = 1;
			}
			AlertSounds alertSounds = AlertSounds.getInstance(timer_name);

			if (alertSounds != null) {
				alertSounds
						.setStreamType(louderPref ? AudioManager.STREAM_MUSIC
								: AudioManager.STREAM_ALARM);
				alertSounds.stopSound(SoundTypes.ALL);
				alertSounds.playSound(type, true, repeat);
			}
		}
	}

	public void appHidden() {

		appHidden = true;
	}

	Vibrator vibrator = null;

	/**
	 * Nulls the slot, so the next acquire creates a new lock.
	 */
	private void releaseLock() {
		if (wl != null && wl.isHeld()) {
			Log.d("service", "Lock released!");
			wl.release();
			wl = null;
		}
	}

	/**
	 * Releases any lock still held before creating a new one, so the service holds at most one. A
	 * partial lock keeps the CPU running while the screen is off.
	 */
	private void acquireLock() {
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"WorkoutServiceTimerLock");

		wl.acquire();

		Log.d("service", "Lock acquired!");

	}

	/**
	 * A full lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. If no timer is running it is
	 * released at once; otherwise it replaces the partial lock until releaseLock. ProfileActivity
	 * is then started in a new task, which a service context requires.
	 */
	private void wakeScreen() {
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "WorkoutServiceTimerLock");
		wl.acquire();
		if (runningTimers.isEmpty()) {
			releaseLock();
		}
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	private void log(String method, String text) {
		Log.d(getClass().getName() + "." + method, text);
	}

	/**
	 * Returns the live map, so changes made by callers act on the service's own state.
	 */
	public HashMap<String, MultiRoundCounter> getCurrentTimers() {
		return currentRoundTimers;
	}

	/**
	 * Returns the live list that isStarted, scheduleTimer and the lock logic read.
	 */
	public ArrayList<String> getRunningTimers() {
		return runningTimers;
	}

	/**
	 * Turning vibration off also cancels a vibration already in progress.
	 */
	public void setVibrate(boolean v) {
		vibrate = v;
		if (!v) {

			if (vibrator != null) {
				vibrator.cancel();
			}

		}
	}

	public void setKeepTimers(boolean flag) {
		keepTimers = flag;
	}

	/**
	 * Reads each flag with the same defaults used elsewhere. goPastZero changes only the field
	 * here; counters receive it at the next initTimers.
	 */
	public void reinitializeFlags() {
		soundsEnabled = prefs.getBoolean("enableAllSounds", true);
		vibrate = prefs.getBoolean("vibrateKey", true);
		keepTimers = prefs.getBoolean("keepTimers", true);
		enableNotifications = prefs.getBoolean("enableNotifications", true);
		goPastZero = prefs.getBoolean("goPastZero", true);
		louderPref = prefs.getBoolean("louderPref", false);
	}

	// Update the order specified by dragdrop and update the database
	public void changeOrder(String timer, int order) {
		// If the database has no row for this name, only the in-memory order changes.
		MultiRoundCounter currentRoundTimer = currentRoundTimers.get(timer);
		if (currentRoundTimer != null) {
			currentRoundTimer.currentTimerData.order = order;
			WorkoutTimerDatabaseHelper db = WorkoutTimerDatabaseHelper
					.getInstance(this);
			WorkoutTimerData data = db.getWorkoutTimerData(timer);
			if (data != null) {
				Log.d("service",
						timer + ", changing order: " + data.order + " to "
								+ order);
				data.order = order;
				db.updateWorkoutRoutine(data.id, data);
			}

		}
	}

	/**
	 * The pattern starts at once, vibrates 200 ms and pauses 800 ms, and repeat index 0 loops it.
	 * vibrateStop cancels after 3 000 ms, which gives about three pulses. The notification vibrate
	 * setting is switched on first.
	 */
	private Runnable vibrateRun = new Runnable() {

		@Override
		public void run() {
			long[] pattern = { 0, 200, 800 };

			if(vibrator != null){
		        AudioManager audioManager = (AudioManager) mainService.getSystemService(Context.AUDIO_SERVICE);
		        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
				vibrator.vibrate(pattern, 0);
				Log.d("WorkoutTimerService", "Vibrating...");
				handler.postDelayed(vibrateStop, 3 * 1000);
			}

		}

	};

	/**
	 * Ends the looping pattern that vibrateRun started.
	 */
	private Runnable vibrateStop = new Runnable() {

		@Override
		public void run() {
			if (vibrator != null) {
				vibrator.cancel();
			}

		}

	};

	/**
	 * The headset broadcast's "state" extra is 1 when headphones are plugged in. Any other value,
	 * including a missing extra read as 0, sets isHeadphone false.
	 */
	class AudioPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				Bundle bundle = intent.getExtras();
				int state = bundle.getInt("state", 0);
				isHeadphone = state == 1;
			}

		}

	}

}
