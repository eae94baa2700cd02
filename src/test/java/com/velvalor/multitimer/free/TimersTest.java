/*
 * Tests the main screen's timer jobs: making, running, adjusting, resetting, renaming and deleting
 * timers. Each test launches ProfileActivity through AppHost, starting with the single 30-second
 * "Default" timer. It acts on rows of the available and running lists by their view ids, then
 * checks the shown text, the WorkoutTimerDatabaseHelper rows and, for deletion, the running
 * service.
 */
package com.velvalor.multitimer.free;

import static com.velvalor.multitimer.free.AppHost.answerText;
import static com.velvalor.multitimer.free.AppHost.answerTime;
import static com.velvalor.multitimer.free.AppHost.available;
import static com.velvalor.multitimer.free.AppHost.click;
import static com.velvalor.multitimer.free.AppHost.dialog;
import static com.velvalor.multitimer.free.AppHost.idle;
import static com.velvalor.multitimer.free.AppHost.menu;
import static com.velvalor.multitimer.free.AppHost.running;
import static com.velvalor.multitimer.free.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The timer jobs of the main screen (J2 to J7), run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    /**
     * host owns the launched app and its service, activity is the main screen, and db is the
     * shared database helper the screen writes to.
     */
    private final AppHost host = new AppHost();
    private ProfileActivity activity;
    private WorkoutTimerDatabaseHelper db;

    @Before
    public void launch() {
        activity = host.launch().get();
        db = WorkoutTimerDatabaseHelper.getInstance(activity);
    }

    @Test
    public void newTimerSuggestsFreeNameRefusesTakenOneAndTakesItsTime() {
        menu(activity, R.id.new_timer_menu);
        // The name box suggests "timer" while that name is free, and "timer1" once it is taken.
        assertEquals("timer", AppHost.find(dialog().getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
        answerText("timer");
        // 0 h 1 min 15 s is stored as 75 seconds, and the new timer gets "BOXING BELL" as its
        // start sound.
        answerTime(0, 1, 15);
        assertEquals(75, db.getWorkoutTimerData("timer").round_time_sec);
        assertEquals("BOXING BELL", db.getWorkoutTimerData("timer").alert_sound);
        assertEquals("1:15", text(available(activity, "timer"), R.id.list_time_details));

        menu(activity, R.id.new_timer_menu);
        assertEquals("timer1", AppHost.find(dialog().getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
        answerText("Default");
        assertEquals("Timer Default already exists!", ShadowToast.getTextOfLatestToast());
        // Refusing "Default" adds nothing: the two timers are still "Default" and "timer".
        assertEquals(2, db.getTimerCount());

        menu(activity, R.id.new_timer_menu);
        // A blank name also adds nothing, and no time dialog follows it.
        answerText("   ");
        assertEquals(2, db.getTimerCount());
    }

    @Test
    public void startMovesToRunningAndStopPartWayShowsResetCaption() {
        available(activity, "Default").findViewById(R.id.list_item_run_btn).performClick();
        idle(100);
        // Once started, the timer leaves the available list for the running list.
        assertNull(available(activity, "Default"));
        idle(5000);
        View row = running(activity, "Default");
        // 100 + 5000 ms of idling after the start leaves 30 − 5 = 25 seconds.
        assertEquals("0:25", text(row, R.id.running_list_item_value));

        row.findViewById(R.id.running_list_item_run_btn).performClick();
        idle(100);
        // Stopping part way puts the timer back in the available list. It shows the time left
        // behind a "*" and turns its edit button into "Reset".
        assertEquals("* 0:25", text(available(activity, "Default"), R.id.list_time_details));
        assertEquals("Reset", text(available(activity, "Default"), R.id.list_item_edit_btn));
    }

    @Test
    public void plusAndMinusThirtySecondsChangeARunningTimer() {
        available(activity, "Default").findViewById(R.id.list_item_run_btn).performClick();
        idle(100);
        running(activity, "Default").findViewById(R.id.running_list_item_increment_btn).performClick();
        idle(1000);
        // Adding 30 seconds gives 30 + 30 = 60, shown as 0:59 after the following second of
        // idling.
        assertEquals("0:59", text(running(activity, "Default"), R.id.running_list_item_value));
        running(activity, "Default").findViewById(R.id.running_list_item_decrement_btn).performClick();
        idle(1000);
        // Taking 30 away from about 59 leaves 29, shown as 0:28 after another second.
        assertEquals("0:28", text(running(activity, "Default"), R.id.running_list_item_value));
    }

    @Test
    public void resetPutsTheFullTimeBackAndEditOpensTimerSettings() {
        available(activity, "Default").findViewById(R.id.list_item_run_btn).performClick();
        idle(3000);
        running(activity, "Default").findViewById(R.id.running_list_item_run_btn).performClick();
        idle(100);
        // On a stopped, part-used timer the edit button resets it. That restores the full 0:30 and
        // the "Edit" caption, so the second click opens settings.
        available(activity, "Default").findViewById(R.id.list_item_edit_btn).performClick();
        idle(100);
        assertEquals("0:30", text(available(activity, "Default"), R.id.list_time_details));
        assertEquals("Edit", text(available(activity, "Default"), R.id.list_item_edit_btn));

        available(activity, "Default").findViewById(R.id.list_item_edit_btn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Default", settings.getStringExtra("timer_name"));
    }

    @Test
    public void tappingTimeSetsDurationAndTappingNameRenames() {
        available(activity, "Default").findViewById(R.id.list_time_details).performClick();
        // 1 h 2 min 3 s is stored as 3600 + 120 + 3 = 3723 seconds.
        answerTime(1, 2, 3);
        assertEquals("1:02:03", text(available(activity, "Default"), R.id.list_time_details));
        assertEquals(3723, db.getWorkoutTimerData("Default").round_time_sec);

        available(activity, "Default").findViewById(R.id.list_item_name).performClick();
        answerText("Tea");
        assertNotNull(available(activity, "Tea"));
        assertTrue(db.workoutExists("Tea"));
        assertFalse(db.workoutExists("Default"));

        menu(activity, R.id.new_timer_menu);
        answerText("Eggs");
        answerTime(0, 0, 10);
        // Renaming "Eggs" to the name "Tea" already holds is refused with a toast and leaves
        // "Eggs" in place.
        available(activity, "Eggs").findViewById(R.id.list_item_name).performClick();
        answerText("Tea");
        assertEquals("Timer with same name already exists!", ShadowToast.getTextOfLatestToast());
        assertTrue(db.workoutExists("Eggs"));
    }

    @Test
    public void deleteAsksFirstAndOkRemovesTheTimerEverywhere() {
        available(activity, "Default").findViewById(R.id.list_item_del_btn).performClick();
        // Cancelling the confirmation keeps the timer.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(db.workoutExists("Default"));

        available(activity, "Default").findViewById(R.id.list_item_del_btn).performClick();
        assertEquals("Delete Workout Default?", shadowOf(dialog()).getTitle().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(db.workoutExists("Default"));
        assertNull(available(activity, "Default"));
        // Confirming removes the timer from the database, from the screen's list and from the
        // running service.
        assertNull(host.service.get().getRoundTimer("Default"));
    }
}
