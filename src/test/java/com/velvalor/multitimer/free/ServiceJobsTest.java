/*
 * End-to-end checks of the main screen and WorkoutTimerService, each started from the launcher
 * through AppHost: reordering by drag, the start, stop and reset menus, the options check boxes,
 * expiry with sound, vibration and notification, running timers brought back after the process
 * ends, the no-network dialog, and About, rating and exit. Timers are written straight into the
 * database before launch, and each test reads state back through list rows, shadows of system
 * services, or private fields reached by reflection. Time passes only on the looper clock, and
 * waitFor is used where a player's thread has to catch up.
 */
package com.velvalor.multitimer.free;

import static com.velvalor.multitimer.free.AppHost.available;
import static com.velvalor.multitimer.free.AppHost.click;
import static com.velvalor.multitimer.free.AppHost.dialog;
import static com.velvalor.multitimer.free.AppHost.idle;
import static com.velvalor.multitimer.free.AppHost.menu;
import static com.velvalor.multitimer.free.AppHost.running;
import static com.velvalor.multitimer.free.AppHost.text;
import static com.velvalor.multitimer.free.AppHost.touch;
import static com.velvalor.multitimer.free.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.velvalor.AlertSounds;
import com.velvalor.CustomAppHelper;
import com.velvalor.MyMediaPlayer;
import com.velvalor.SoundData;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The jobs J8 to J14 of the main screen and its service, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Created with each test instance, so the singletons are cleared before a test stores
     * anything.
     */
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores a timer beside the "Default" one that the first start stores. */
    private static void addTimer(String name, int seconds) {
        CustomAppHelper.initTimers(RuntimeEnvironment.getApplication());
        // One round of the given seconds, with no rest, warning or prep.
        WorkoutTimerData d = new WorkoutTimerData(name, 1, seconds, 0, 0, 0);
        // Built-in sounds, given by name.
        d.alert_sound = "BOXING BELL";
        d.end_sound = "BOXING END BELL";
        WorkoutTimerDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addWorkoutTimer(d);
    }

    private static List<String> availableNames(ProfileActivity a) {
        idle(50);
        ListView list = (ListView) a.findViewById(R.id.main_workout_list);
        List<String> names = new ArrayList<String>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.list_item_name));
        }
        return names;
    }

    /** Drags a row by its move icon and lets go at (x, y) of the list. */
    private static void drag(ProfileActivity a, String name, float x, float y) {
        ListView list = (ListView) a.findViewById(R.id.main_workout_list);
        View row = available(a, name);
        View icon = row.findViewById(R.id.move_icon_customizer_item);
        // The press lands at the centre of the move icon in list coordinates: the icon's left plus
        // half its width, and the row's top plus the icon's top within the row plus half its
        // height.
        float downX = icon.getLeft() + icon.getWidth() / 2f;
        float downY = row.getTop() + icon.getTop() + icon.getHeight() / 2f;
        // Down, a single move straight to the drop point, then up.
        touch(list, MotionEvent.ACTION_DOWN, downX, downY);
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    @Test
    public void draggingAMoveIconReordersAndTheOrderSurvivesARestart() {
        addTimer("A", 10);
        addTimer("B", 20);
        ActivityController<ProfileActivity> c = host.launch();
        ProfileActivity a = c.get();
        List<String> n = availableNames(a);

        View last = available(a, n.get(2));
        // Dropping the first name on the middle of the last row moves it to the end, so [n0, n1,
        // n2] becomes [n1, n2, n0].
        drag(a, n.get(0), 10, last.getTop() + last.getHeight() / 2f);
        assertEquals(List.of(n.get(1), n.get(2), n.get(0)), availableNames(a));
        // last's parent is the list, so this drops n1, now first, 5 px above the list's bottom,
        // giving [n2, n0, n1].
        drag(a, n.get(1), 10, ((View) last.getParent()).getHeight() - 5);
        List<String> moved = List.of(n.get(2), n.get(0), n.get(1));
        assertEquals(moved, availableNames(a));

        // The activity and the service are torn down in full, so the new service and launch can
        // only get the order from storage.
        c.pause().stop().destroy();
        host.service.destroy();
        host.startService();
        assertEquals(moved, availableNames(host.launch().get()));
    }

    @Test
    public void startAllStopAllAndResetAll() {
        addTimer("A", 10);
        ProfileActivity a = host.launch().get();
        MenuItem item = ReflectionHelpers.getField(a, "stop_all_menu");
        menu(a, R.id.start_all_menu);
        assertEquals("Stop All", item.getTitle().toString());
        // Both stored timers are running, A listed before Default.
        assertEquals(List.of("A", "Default"), a.runningNames);
        assertNotNull(running(a, "A"));

        idle(3000);
        // The same menu id now acts as Stop All, since the title has switched.
        menu(a, R.id.start_all_menu);
        assertEquals("Start All", item.getTitle().toString());
        assertTrue(host.service.get().getRunningTimers().isEmpty());
        // After 3 s, the stopped Default keeps 27 s and shows a leading *.
        assertEquals("* 0:27", text(available(a, "Default"), R.id.list_time_details));

        menu(a, R.id.reset_menu);
        // Reset All brings every timer back to its full length.
        assertEquals("0:30", text(available(a, "Default"), R.id.list_time_details));
        assertEquals("0:10", text(available(a, "A"), R.id.list_time_details));
    }

    @Test
    public void optionsPanelCheckBoxesSaveAndReachTheService() {
        ProfileActivity a = host.launch().get();
        WorkoutTimerService s = host.service.get();
        menu(a, R.id.options_menu);
        // The shown panel stays below the action bar when the lists are laid out again.
        View list = a.findViewById(R.id.main_workout_list);
        list.requestLayout();
        idle(100);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        int bar = a.getSupportActionBar().getHeight();
        // The list's top in the window must not sit above the action bar's bottom, and a bar of
        // height 0 would pass nothing.
        assertTrue("list at " + listAt[1] + " under a bar of " + bar, bar > 0 && listAt[1] >= bar);
        ((CheckBox) a.findViewById(R.id.enable_sound_cbox)).performClick();
        ((CheckBox) a.findViewById(R.id.keep_screen_on_cbox)).performClick();
        ((CheckBox) a.findViewById(R.id.vibrate_on_cbox)).performClick();
        ((CheckBox) a.findViewById(R.id.go_past_zero_cbox)).performClick();

        // Each click turned its option off; the reads default to true, so a key that was never
        // saved fails.
        android.content.SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(a);
        assertFalse(p.getBoolean("enableAllSounds", true));
        assertFalse(p.getBoolean("keepScreenOn", true));
        assertFalse(p.getBoolean("vibrateKey", true));
        assertFalse(p.getBoolean("goPastZero", true));
        assertFalse(s.soundsEnabled);
        assertFalse(s.vibrate);
        assertFalse(s.goPastZero);
        // The keep-screen-on flag is gone from the window.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static MyMediaPlayer player(String timer, SoundData.SoundTypes type) {
        // AlertSounds keeps one instance per timer name, holding a player for each sound type in
        // its private mSoundPoolMap.
        Map<SoundData.SoundTypes, MyMediaPlayer> players = ReflectionHelpers.getField(AlertSounds.getInstance(timer), "mSoundPoolMap");
        return players.get(type);
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 650, or null when there is none.
        Notification n = shadowOf(nm).getNotification(650);
        return n == null ? null : "" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void expiryRingsVibratesOpensTheAppAndGoesPastZero() {
        // Every data source is given a 400 ms length and no preparation delay, so the players can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ActivityController<ProfileActivity> c = host.launch();
        ProfileActivity a = c.get();
        available(a, "Default").findViewById(R.id.list_item_run_btn).performClick();
        // The players run on threads of their own, so the looper is stepped until the start bell
        // plays.
        waitFor(() -> player("Default", SoundData.SoundTypes.Start_Stop_Alert).isPlaying());
        assertEquals("BOXING BELL", player("Default", SoundData.SoundTypes.Start_Stop_Alert).getCurrentSong());

        // With the activity paused, the service's notification shows the time left: 0:28 after 2
        // s.
        c.pause();
        idle(2000);
        assertEquals("Default: 0:28", notificationText());

        // Twenty-eight more seconds bring Default to the end of its 30 s.
        idle(28000);
        waitFor(() -> player("Default", SoundData.SoundTypes.End_Alert).isPlaying());
        assertEquals("BOXING END BELL", player("Default", SoundData.SoundTypes.End_Alert).getCurrentSong());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // On expiry the service starts ProfileActivity.
        Intent opened = shadowOf(host.service.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(notificationText().endsWith("(Expired)"));

        c.resume();
        idle(5000);
        TextView time = (TextView) running(a, "Default").findViewById(R.id.running_list_item_value);
        // Five seconds past zero the running row shows -0:0x in opaque red.
        assertTrue(time.getText().toString().startsWith("-0:0"));
        assertEquals(0xFFFF0000, time.getCurrentTextColor());
    }

    @Test
    public void runningTimersComeBackAfterTheProcessEnds() {
        // A runs 100 s and Default 30 s; after the two starts about 10 s pass.
        addTimer("A", 100);
        ActivityController<ProfileActivity> c = host.launch();
        ProfileActivity a = c.get();
        available(a, "A").findViewById(R.id.list_item_run_btn).performClick();
        idle(100);
        available(a, "Default").findViewById(R.id.list_item_run_btn).performClick();
        idle(10000);
        c.pause().stop().destroy();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is for Default, whose 30 s leave about 20 s, so it falls in (19, 20] s
        // from now.
        long due = shadowOf(am).getNextScheduledAlarm().triggerAtTime - ShadowSystem.currentTimeMillis();
        assertTrue("alarm for the soonest timer, in " + due, due > 19000 && due <= 20000);

        // The process ends with the timers running: the service gets no onDestroy, and a new
        // process starts a new service over the same preferences.
        idle(5000);
        // Clearing the singletons and starting a new service without destroying the old one acts
        // as the process ending.
        AppHost.resetSingletons();
        host.startService();
        ProfileActivity again = host.launch().get();
        // Whole seconds are saved and restored, so up to two seconds are lost on the way.
        int left = CustomAppHelper.parseTimeString(text(running(again, "A"), R.id.running_list_item_value));
        int d = CustomAppHelper.parseTimeString(text(running(again, "Default"), R.id.running_list_item_value));
        // About 15 s have run, so A should be near 85 and Default near 15, and the ranges allow
        // the two lost seconds.
        assertTrue("A at " + left, left >= 83 && left <= 85);
        assertTrue("Default at " + d, d >= 13 && d <= 15);
    }

    @Test
    public void withoutNetworkTheDialogOffersExitOrKeepRunningAndStopTimers() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the launch find no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProfileActivity a = host.launch().get();
        assertEquals("This application is free but requires an internet connection", shadowOf(dialog()).getTitle().toString());
        // With no timer running, the positive button reads Exit, and it ends the activity and
        // stops the service.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Exit", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(a.isFinishing());
        assertEquals(WorkoutTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A timer started on the live service makes the next launch offer Keep Running.
        host.service.get().startTimer("Default");
        ProfileActivity keep = host.launch().get();
        assertEquals("Keep Running", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Keep Running ends the activity but leaves the service and Default running.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(keep.isFinishing());
        assertTrue(host.service.get().isStarted("Default"));

        ProfileActivity stop = host.launch().get();
        // The positive button now stops the timers and the service.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(stop.isFinishing());
        assertEquals(WorkoutTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndRateOpensTheStoreThenExitCloses() {
        ProfileActivity a = host.launch().get();
        menu(a, R.id.about_menu);
        AlertDialog about = dialog();
        assertEquals("About: Timers", shadowOf(about).getTitle().toString());
        // The message view's text carries the version.
        String message = "" + ((TextView) shadowOf(about).getView()).getText();
        assertTrue(message, message.contains("Version: 1.0"));
        click(about, AlertDialog.BUTTON_POSITIVE);
        // Ok on About opens a VIEW intent for the app's store page.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.velvalor.multitimer.free", store.getDataString());

        available(a, "Default").findViewById(R.id.list_item_run_btn).performClick();
        // Exit with a timer running still stops the service.
        menu(a, R.id.exit_menu);
        assertTrue(a.isFinishing());
        assertEquals(WorkoutTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The stopped service ends its timers for good: the next start shows none running.
        host.service.destroy();
        host.startService();
        ProfileActivity again = host.launch().get();
        assertTrue(again.runningNames.isEmpty());
        assertNotNull(available(again, "Default"));
    }
}
