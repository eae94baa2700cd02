/*
 * Drives the free app's home-screen widget through Robolectric the way a launcher would. Each test
 * installs the timers, starts the timer service, and reads what the widget draws from the shadow
 * AppWidgetManager. Taps go through tap(), which clicks a widget view and then either passes a
 * started service intent to the running service or returns the started activity intent for the
 * test to build. widgetFor binds a new widget id to a timer and has the service draw it, so most
 * tests begin from a widget that already shows its timer. The tests then check layouts, text,
 * stored names and the picker, settings and trial-expired activities.
 */
package com.velvalor.multitimer.free;

import static com.velvalor.multitimer.free.AppHost.answerTime;
import static com.velvalor.multitimer.free.AppHost.choose;
import static com.velvalor.multitimer.free.AppHost.click;
import static com.velvalor.multitimer.free.AppHost.dialog;
import static com.velvalor.multitimer.free.AppHost.idle;
import static com.velvalor.multitimer.free.AppHost.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.velvalor.CustomAppHelper;
import com.velvalor.CustomDefaults;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget and its screens, used as a launcher uses them (J17 to J20). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private WorkoutTimerService service;

    @Before
    public void install() {
        // Timers are set up before the service starts, so the service can find the "Default" timer
        // that the tests bind to.
        CustomAppHelper.initTimers(app);
        // Kept so tests can ask the service directly whether a timer is running.
        service = host.startService();
        // The shadow supplies createWidget and getViewFor, which stand in for a launcher hosting
        // the widget.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Returns the view as last drawn for the widget id, so each read reflects the most recent
     * update.
     */
    private View view(int id) {
        return widgets.getViewFor(id);
    }

    private String shown(int id, int viewId) {
        return ((TextView) view(id).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the widget; what it starts is handed on as the system would. */
    private Intent tap(int id, int viewId) {
        // Robolectric records what the view's pending intent starts but does not run it, so the
        // lines below dispatch it.
        view(id).findViewById(viewId).performClick();
        // A started service is checked first because start, pause and reset taps go to the
        // service; if neither a service nor an activity was started, the method returns null.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // The shadow does not deliver the intent, so it is handed to the already-created
            // service here, which then redraws the widget.
            host.service.withIntent(started).startCommand(0, 1);
            // Lets 100 ms of posted work run before the caller reads the widget.
            idle(100);
            return started;
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** A new widget bound to a timer, as WidgetActivity binds it and has the service redraw it. */
    private int widgetFor(String timer) {
        // A new widget starts in the idle layout and has no timer bound to it.
        int id = widgets.createWidget(SimpleWidget.class, R.layout.simple_widget_layout);
        CustomAppHelper.setWidgetTimerName(app, id, timer);
        // An intent with an empty action that carries only the widget id is enough to make the
        // service draw that widget.
        host.service.withIntent(new Intent(app, WorkoutTimerService.class).setAction("").putExtra("widgetId", id)).startCommand(0, 1);
        return id;
    }

    @Test
    public void aTimerWidgetStartsStopsAndResetsItsTimer() {
        // An unbound widget opens WidgetActivity on tap, and the intent carries its id so the
        // chosen timer can be bound to it.
        int empty = widgets.createWidget(SimpleWidget.class, R.layout.simple_widget_layout);
        Intent pick = tap(empty, R.id.widgetLayout);
        assertEquals(WidgetActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(empty, pick.getIntExtra("widgetId", -1));

        int id = widgetFor("Default");
        assertEquals("Default\n - Tap to Start", shown(id, R.id.widget_timer_name));
        assertEquals("0:30", shown(id, R.id.widget_timer_value));

        Intent start = tap(id, R.id.widgetLayout);
        assertEquals("Start_Timer", start.getAction());
        assertTrue(service.isStarted("Default"));
        // After 5 s of idling, 0:30 counts down to 0:25 and the widget switches to the running
        // layout.
        idle(5000);
        assertEquals(R.layout.simple_running_widget_layout, view(id).getSourceLayoutResId());
        assertEquals("0:25", shown(id, R.id.widget_timer_value));

        // A second tap on the same area pauses the timer, which switches to the pause layout and
        // restores the "Tap to Start" prompt.
        tap(id, R.id.widgetLayout);
        assertEquals(R.layout.simple_pause_widget_layout, view(id).getSourceLayoutResId());
        assertEquals("Default\n - Tap to Start", shown(id, R.id.widget_timer_name));

        // Reset goes back to the idle layout and the timer's full 0:30.
        assertEquals("Reset_Timer", tap(id, R.id.reset_btn).getAction());
        assertEquals(R.layout.simple_widget_layout, view(id).getSourceLayoutResId());
        assertEquals("0:30", shown(id, R.id.widget_timer_value));

        Intent set = tap(id, R.id.set_btn);
        assertEquals(WidgetSettingsActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(id, set.getIntExtra("widgetId", -1));
    }

    @Test
    public void textSizeFollowsThePreference() {
        // The preference is stored as a string of sp units.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widgetTextSize", "30").commit();
        int id = widgetFor("Default");
        float px = ((TextView) view(id).findViewById(R.id.widget_timer_value)).getTextSize();
        // Expected pixels are sp × scaledDensity; at a scaledDensity of 1.5, for example, 30 sp
        // gives 45 px.
        assertEquals(30 * app.getResources().getDisplayMetrics().scaledDensity, px, 0.01);
    }

    @Test
    public void theTrialStartsOnTheFirstUpdateAndOnceOverEveryTapOpensBlankActivity() {
        int id = widgetFor("Default");
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first draw stores the trial start time.
        assertTrue(prefs.getLong(CustomDefaults.TRIAL_LAUNCH_WIDGET_DATE, 0) > 0);
        assertEquals("0:30", shown(id, R.id.widget_timer_value));

        // 15 × 24 × 3600 × 1000 = 1,296,000,000 ms; moving the start back by this much is enough
        // for the next update to report an expired trial.
        long fifteenDays = 15L * 24 * 3600 * 1000;
        prefs.edit().putLong(CustomDefaults.TRIAL_LAUNCH_WIDGET_DATE, ShadowSystem.currentTimeMillis() - fifteenDays).commit();
        // onUpdate is called directly, as the system calls it on a widget refresh.
        new SimpleWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
        assertEquals("Trial Period Expired!", shown(id, R.id.widget_timer_value));
        // Once the trial has expired, every button opens BlankActivity in place of its usual
        // action.
        for (int button : new int[] { R.id.widgetLayout, R.id.set_btn, R.id.reset_btn }) {
            assertEquals(BlankActivity.class.getName(), tap(id, button).getComponent().getClassName());
        }
        int other = widgetFor("Default");
        new SimpleWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { other });
        // A widget that is first drawn after expiry still sends its own id with the tap.
        assertEquals(other, tap(other, R.id.widgetLayout).getIntExtra("widgetId", -1));
        // A fresh start date does not lift an expiry once it is stored.
        prefs.edit().putLong(CustomDefaults.TRIAL_LAUNCH_WIDGET_DATE, ShadowSystem.currentTimeMillis()).commit();
        new SimpleWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
        assertEquals("Trial Period Expired!", shown(id, R.id.widget_timer_value));
    }

    @Test
    public void widgetActivityWelcomesOnceThenPicksTheTimerForTheWidget() {
        // The Eggs timer's 240 s round later shows as 4:00.
        WorkoutTimerDatabaseHelper.getInstance(app).addWorkoutTimer(new com.velvalor.workouttimer.common.WorkoutTimerData("Eggs", 1, 240, 0, 0, 0));
        int id = widgets.createWidget(SimpleWidget.class, R.layout.simple_widget_layout);
        Intent pick = tap(id, R.id.widgetLayout);
        // The first launch shows the trial welcome dialog, and its positive button leads on to the
        // timer picker.
        WidgetActivity first = Robolectric.buildActivity(WidgetActivity.class, pick).setup().get();
        assertEquals("Widget Trial", shadowOf(dialog()).getTitle().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Select Timer to Start", shadowOf(dialog()).getTitle().toString());
        // Picking a timer stores it for this widget and finishes the activity.
        choose("Eggs");
        assertTrue(first.isFinishing());
        assertEquals("Eggs", CustomAppHelper.getWidgetTimerName(app, id));
        // The activity asks the service to redraw the widget; the test runs that intent itself, as
        // tap() would.
        host.service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals("4:00", shown(id, R.id.widget_timer_value));

        // A second launch goes straight to the picker, so the welcome is shown once.
        Robolectric.buildActivity(WidgetActivity.class, pick).setup();
        assertEquals("Select Timer to Start", shadowOf(dialog()).getTitle().toString());

        // With no timer left, Back leaves the empty picker.
        WorkoutTimerDatabaseHelper.getInstance(app).deleteWorkoutTimer("Default");
        WorkoutTimerDatabaseHelper.getInstance(app).deleteWorkoutTimer("Eggs");
        WidgetActivity none = Robolectric.buildActivity(WidgetActivity.class, pick).setup().get();
        dialog().onBackPressed();
        // Lets the posted finish run before the check.
        idle(10);
        assertTrue(none.isFinishing());
    }

    @Test
    public void widgetSettingsChangeTheTimerAndItsRoundTimeAndRedrawTheWidget() {
        WorkoutTimerDatabaseHelper.getInstance(app).addWorkoutTimer(new com.velvalor.workouttimer.common.WorkoutTimerData("Eggs", 1, 240, 0, 0, 0));
        int id = widgetFor("Default");
        Intent set = tap(id, R.id.set_btn);
        ActivityController<WidgetSettingsActivity> c = Robolectric.buildActivity(WidgetSettingsActivity.class, set).setup();
        WidgetSettingsActivity s = c.get();
        ListPreference timer = (ListPreference) s.findPreference("associatedTimer");
        // Two entries, one for Default and one for Eggs.
        assertEquals(2, timer.getEntries().length);
        open(s, timer);
        choose("Eggs");
        assertEquals("Eggs", CustomAppHelper.getWidgetTimerName(app, id));
        ListPreference round = (ListPreference) s.findPreference("roundTime");
        // The round-time preference follows the newly chosen timer.
        assertEquals("4:00", round.getValue());

        open(s, round);
        choose("Custom...");
        // A time over the limit is refused with a toast that names the limit.
        answerTime(100, 59, 59);
        assertEquals("Entered time exceeds set limit: 100:40:39", ShadowToast.getTextOfLatestToast());
        open(s, round);
        choose("Custom...");
        // Five minutes is accepted and shown as 5:00.
        answerTime(0, 5, 0);
        assertEquals("5:00", round.getValue());

        // Pausing saves the round time (5:00 is 300 s) to the database and redraws the widget with
        // the new timer.
        c.pause();
        assertEquals(300, WorkoutTimerDatabaseHelper.getInstance(app).getWorkoutTimerData("Eggs").round_time_sec);
        assertEquals("5:00", shown(id, R.id.widget_timer_value));
        assertEquals("Eggs\n - Tap to Start", shown(id, R.id.widget_timer_name));

        int empty = widgets.createWidget(SimpleWidget.class, R.layout.simple_widget_layout);
        // Settings opened for an unbound widget bind it to the default first timer when they
        // pause.
        Robolectric.buildActivity(WidgetSettingsActivity.class, new Intent(app, WidgetSettingsActivity.class).putExtra("widgetId", empty)).setup().pause();
        assertEquals(CustomDefaults.FIRST_ACTIVE_TIMER, CustomAppHelper.getWidgetTimerName(app, empty));
    }

    @Test
    public void blankActivityShowsTheExpiryAndOkStopsTheService() {
        ActivityController<BlankActivity> c = Robolectric.buildActivity(BlankActivity.class).setup();
        assertEquals("Widget Trial Expired", shadowOf(dialog()).getTitle().toString());
        // The neutral button is the dialog's only action and finishes the activity.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(c.get().isFinishing());
        c.destroy();
        // The service stop is checked only after destroy has run.
        assertEquals(WorkoutTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
