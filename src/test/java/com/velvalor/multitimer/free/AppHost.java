/*
 * Test harness shared by the Robolectric tests: it clears the app's static singletons, creates
 * WorkoutTimerService and registers its binder so that ProfileActivity's bind succeeds, then opens
 * the activity with a launcher intent. Its static helpers stand in for the person, moving the main
 * looper's clock, sending touches, picking menu items, list entries and dialog buttons, typing
 * into pickers and finding rows by the name they show. Each helper that sets app work going idles
 * the looper afterwards, so the posted work has run before the next assertion.
 */
package com.velvalor.multitimer.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalor.AlertSounds;
import com.velvalor.ScreenReceiver;
import com.velvalor.SoundManager;
import com.velvalor.multitimer.common.WorkoutSoundDBHelper;
import com.velvalor.multitimer.common.WorkoutSoundManager;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the system and of the person under Robolectric: creates WorkoutTimerService
 * when the app binds it, opens ProfileActivity with the launcher's intent, and answers menus,
 * rows and dialogs as a person would.
 */
public class AppHost {
    /**
     * The controller of the current service; launch creates one only while this is null, and a
     * test may destroy it and call startService for a fresh one.
     */
    public ServiceController<WorkoutTimerService> service;

    public AppHost() {
        // A test that holds a new AppHost in a field has its singletons cleared before its body
        // runs.
        resetSingletons();
    }

    /**
     * The app keeps its database helpers, sound managers and players in static fields that
     * outlive Robolectric's fresh application for each test; each test starts them anew.
     */
    public static void resetSingletons() {
        // The names must match the app classes' static fields; ReflectionHelpers throws if a field
        // is not found.
        ReflectionHelpers.setStaticField(WorkoutTimerDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkoutSoundDBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkoutSoundManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        // AlertSounds gets a new empty map, not null, in place of its instances kept by name.
        ReflectionHelpers.setStaticField(AlertSounds.class, "mInstance", new HashMap<String, AlertSounds>());
        // The static screen flag goes back to on, so no test inherits a screen-off state.
        ScreenReceiver.wasScreenOn = true;
    }

    public WorkoutTimerService startService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created, not started; the binder that onBind(null) returns is
        // registered for its component, and Robolectric hands that binder to any bindService call
        // for the component.
        service = Robolectric.buildService(WorkoutTimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutTimerService.class), service.get().onBind(null));
        return service.get();
    }

    public ActivityController<ProfileActivity> launch() {
        // An existing service is reused, so a test can start timers on it before launching.
        if (service == null) {
            startService();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, post-create, resume and makes the window visible.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, main).setup();
        // Half a second of looper time lets the start-up work the activity posts run before the
        // caller looks.
        idle(500);
        return c;
    }

    /** Advances the main looper's clock; a short real pause lets the players' threads start. */
    public static void idle(long ms) {
        // Runs the tasks due within ms and moves the clock on by that much; the 5 ms sleep is real
        // time and adds nothing to the looper clock.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper in small steps, letting the players' threads run, until done. */
    public static void waitFor(BooleanSupplier done) {
        // At most 400 steps of 20 ms, 8 s of looper time in all, before the condition counts as
        // not reached.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Sends one touch event at (x, y) of a view. */
    public static void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; recycle returns the event to
        // its pool once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void menu(Activity activity, int itemId) {
        // The options item is performed by id, without the menu ever being shown.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        idle(100);
    }

    public static AlertDialog dialog() {
        // The latest dialog shown by any code in this test, or null if none was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** Types into the latest text dialog and presses Ok. */
    public static void answerText(String text) {
        AlertDialog d = dialog();
        // Takes the first EditText found depth-first in the dialog's views.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Types hours, minutes and seconds into the latest time dialog and presses Ok. */
    public static void answerTime(int hour, int min, int sec) {
        AlertDialog d = dialog();
        typeNumber(d.findViewById(com.velvalor.R.id.hourPicker), hour);
        typeNumber(d.findViewById(com.velvalor.R.id.minPicker), min);
        typeNumber(d.findViewById(com.velvalor.R.id.secPicker), sec);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Only the text field is set, with no key events; the picker reads it from there.
     */
    public static void typeNumber(View picker, int value) {
        ((EditText) picker.findViewById(com.velvalor.R.id.numberPickerNumber)).setText("" + value);
    }

    /** Taps a preference of a settings screen, as a person taps its row. */
    public static void open(PreferenceActivity activity, Preference pref) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Rows are compared by identity with the preference; onItemClick at its position performs
        // the preference's click, and a preference not on the screen is passed over without error.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        idle(100);
    }

    /** Taps the entry of the latest list dialog that reads entry. */
    public static void choose(String entry) {
        AlertDialog d = dialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // contentEquals lets CharSequence entries match the given String; the first match is
            // clicked and no match fails the test.
            if (entry.contentEquals((CharSequence) items.getItem(i))) {
                shadowOf(d).clickOnItem(i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The row of a list whose view nameId shows name, or null. */
    public static View row(Activity activity, int listId, int nameId, String name) {
        // Idling first lets pending list updates lay out their rows before the search.
        idle(50);
        ListView list = (ListView) activity.findViewById(listId);
        // Only the rows currently laid out as children are searched, so a row scrolled out of view
        // is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(nameId);
            // Rows without the name view, such as headers, are skipped by the null check.
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static View available(Activity activity, String name) {
        // The list of stored timers, matched on each row's name view.
        return row(activity, R.id.main_workout_list, R.id.list_item_name, name);
    }

    public static View running(Activity activity, String name) {
        // The list of running timers, matched on its own name view.
        return row(activity, R.id.running_list, R.id.running_list_item_name, name);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A depth-first, pre-order search that returns the first view of the type, the root included,
     * or null.
     */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
