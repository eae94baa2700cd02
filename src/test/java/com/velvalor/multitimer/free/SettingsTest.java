/*
 * Tests the Timer Settings and Sound Settings screens by opening them the way the main
 * ProfileActivity does. Each test launches the main screen through AppHost and takes the intent
 * the main screen starts. It builds the settings activity from that intent by hand, changes
 * preferences through AppHost's dialog helpers, and checks both the preference value and the row
 * the WorkoutTimerDatabaseHelper stores. Timer settings are reached through editDefault. Sound
 * settings come from the menu for app-wide defaults, or from an intent naming one timer.
 */
package com.velvalor.multitimer.free;

import static com.velvalor.multitimer.free.AppHost.answerTime;
import static com.velvalor.multitimer.free.AppHost.available;
import static com.velvalor.multitimer.free.AppHost.choose;
import static com.velvalor.multitimer.free.AppHost.click;
import static com.velvalor.multitimer.free.AppHost.dialog;
import static com.velvalor.multitimer.free.AppHost.idle;
import static com.velvalor.multitimer.free.AppHost.menu;
import static com.velvalor.multitimer.free.AppHost.open;
import static com.velvalor.multitimer.free.AppHost.text;
import static com.velvalor.multitimer.free.AppHost.typeNumber;
import static com.velvalor.multitimer.free.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalor.MusicListPreference;
import com.velvalor.MyMediaPlayer;
import com.velvalor.multitimer.common.WorkoutTimerDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Timer Settings and Sound Settings, opened as the main screen opens them (J15, J16). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Holds the app under test. main is the launched main screen and db is the shared database
     * helper, fetched after launch so it is bound to that activity.
     */
    private final AppHost host = new AppHost();
    private ActivityController<ProfileActivity> main;
    private WorkoutTimerDatabaseHelper db;

    @Before
    public void launch() {
        // Every media source reports a 400 ms length with no preparation delay, so sound previews
        // can start without real audio data.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(400, 0));
        main = host.launch();
        db = WorkoutTimerDatabaseHelper.getInstance(main.get());
    }

    /**
     * Clicks "Default"'s edit button and builds the TimerSettingsActivity from the intent it
     * fired, since Robolectric records started activities without launching them.
     */
    private ActivityController<TimerSettingsActivity> editDefault() {
        available(main.get(), "Default").findViewById(R.id.list_item_edit_btn).performClick();
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        // The app waits for a result, which the new-task flag would cancel at once.
        assertEquals(0, edit.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pausing the main screen first lets a test call main.resume() later, as a user returning
        // from settings would.
        main.pause();
        // The short idle after setup lets the screen's queued work finish before preferences are
        // read.
        ActivityController<TimerSettingsActivity> c = Robolectric.buildActivity(TimerSettingsActivity.class, edit).setup();
        idle(100);
        return c;
    }

    private static List<CharSequence> entries(ListPreference p) {
        return Arrays.asList(p.getEntries());
    }

    @Test
    public void roundTimeListCustomTimeAndLimitAreSavedAndShownOnReturn() {
        ActivityController<TimerSettingsActivity> c = editDefault();
        TimerSettingsActivity s = c.get();
        ListPreference round = (ListPreference) s.findPreference("roundTime");
        List<CharSequence> times = entries(round);
        // The round-time list runs from 0:05 to 1:00:00, with "Custom..." placed directly after
        // 0:30.
        assertEquals("0:05", times.get(0));
        assertEquals("1:00:00", times.get(times.size() - 1));
        assertEquals("Custom...", times.get(times.indexOf("0:30") + 1));

        open(s, round);
        choose("1:00");
        // Choosing from the list saves at once: "1:00" becomes 60 seconds in the timer's row.
        assertEquals(60, db.getWorkoutTimerData("Default").round_time_sec);

        open(s, round);
        choose("Custom...");
        // A custom entry of 0 h 2 min 30 s is shown as "2:30" and stored as 2 × 60 + 30 = 150
        // seconds.
        answerTime(0, 2, 30);
        assertEquals("2:30", round.getValue());
        assertEquals(150, db.getWorkoutTimerData("Default").round_time_sec);

        open(s, round);
        choose("Custom...");
        // An entry over the limit is refused with a toast, and the earlier "2:30" stays both in
        // the list and in the database.
        answerTime(100, 59, 59);
        assertEquals("Entered time exceeds set limit: 100:40:39", ShadowToast.getTextOfLatestToast());
        assertEquals("2:30", round.getValue());

        // Closing settings and resuming the main screen must redraw the "Default" row with the new
        // time.
        c.pause().stop().destroy();
        main.resume();
        idle(500);
        assertEquals("2:30", text(available(main.get(), "Default"), R.id.list_time_details));
    }

    @Test
    public void endBellRepeatsOfferCustomCountWithinOneToTwoHundred() {
        TimerSettingsActivity s = editDefault().get();
        ListPreference repeats = (ListPreference) s.findPreference("endBellRepeats");
        // "Custom..." is the second entry, between 1 and 3.
        assertEquals(List.of("1", "Custom...", "3", "5", "10", "15", "30"), entries(repeats));
        open(s, repeats);
        choose("5");
        // The chosen repeat count is stored in the row's warning_time_sec field.
        assertEquals(5, db.getWorkoutTimerData("Default").warning_time_sec);

        open(s, repeats);
        choose("Custom...");
        // Typing 500 into the number picker gives 200, so a custom count is held to the 1 to 200
        // range.
        typeNumber(dialog().findViewById(com.velvalor.R.id.numberPicker), 500);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("200", repeats.getValue());
        assertEquals(200, db.getWorkoutTimerData("Default").warning_time_sec);
    }

    @Test
    public void renameSavesAndATakenNameIsRefused() {
        // "Eggs" is made first so that renaming to it hits a taken name.
        CustomTimers.add(main.get(), "Eggs");
        TimerSettingsActivity s = editDefault().get();
        EditTextPreference name = (EditTextPreference) s.findPreference("timer_name");
        open(s, name);
        name.getEditText().setText("Eggs");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Name Eggs already in use!", ShadowToast.getTextOfLatestToast());
        // After the refusal the timer keeps its old name.
        assertTrue(db.workoutExists("Default"));

        open(s, name);
        // A free name renames the row itself: "Tea" is present and "Default" no longer exists.
        name.getEditText().setText("Tea");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.workoutExists("Tea"));
        assertFalse(db.workoutExists("Default"));
    }

    @Test
    public void soundListsPreviewAndSaveTheChoice() {
        TimerSettingsActivity s = editDefault().get();
        // The start-sound list is read from the activity's alertBell field, because the test
        // reaches it without a preference key.
        MusicListPreference start = ReflectionHelpers.getField(s, "alertBell");
        assertEquals(List.of("None", "BOXING BELL", "Select from ringtones...", "Select a file...", "BOXING END BELL"), entries(start));
        open(s, start);
        choose("BOXING END BELL");
        MyMediaPlayer preview = ReflectionHelpers.getField(start, "media_player");
        // Picking a sound starts a preview while the dialog stays open. Only the positive button
        // saves the choice, here as the sound's display name.
        waitFor(preview::isPlaying);
        assertTrue(dialog().isShowing());
        assertEquals("sounds/effects/startstop/boxing_end_bell.wav", preview.getCurrentSong());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("BOXING END BELL", db.getWorkoutTimerData("Default").alert_sound);
    }

    @Test
    public void aChosenFileBecomesTheTimersEndSound() throws Exception {
        // An empty gong.mp3 on external storage is enough for the file browser to list it.
        File song = new File(Environment.getExternalStorageDirectory(), "gong.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        TimerSettingsActivity s = editDefault().get();
        MusicListPreference end = ReflectionHelpers.getField(s, "endBell");
        open(s, end);
        choose("Select a file...");
        // Confirming "Select a file..." opens the activity's openDialog file browser instead of
        // closing on a value.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        ListView files = (ListView) s.openDialog.findViewById(com.velvalor.R.id.file_dialog_list);
        idle(100);
        // Only the rows the list view has laid out are searched, and the one named gong.mp3 is
        // clicked.
        for (int i = 0; i < files.getChildCount(); i++) {
            TextView row = (TextView) files.getChildAt(i).findViewById(com.velvalor.R.id.list_item_name);
            if ("gong.mp3".contentEquals(row.getText())) {
                row.performClick();
            }
        }
        s.openDialog.findViewById(com.velvalor.R.id.select_btn).performClick();
        idle(100);
        // The list value and the stored end sound both hold the bare file name, not its path.
        assertEquals("gong.mp3", end.getValue());
        assertEquals("gong.mp3", db.getWorkoutTimerData("Default").end_sound);

        // Once the file is gone, the list no longer offers it.
        song.delete();
        // A fresh settings screen rebuilds the list, so the deleted file drops out.
        TimerSettingsActivity again = editDefault().get();
        MusicListPreference end2 = ReflectionHelpers.getField(again, "endBell");
        assertFalse(entries(end2).contains("gong.mp3"));
    }

    @Test
    public void aPickedRingtoneIsAddedAndSelected() throws Exception {
        File chime = new File(Environment.getExternalStorageDirectory(), "chime.ogg");
        chime.getParentFile().mkdirs();
        chime.createNewFile();
        RowsProvider.columns = new String[] { "title", "_data" };
        RowsProvider.rows = new Object[][] { { "Chime", chime.getAbsolutePath() } };
        Robolectric.setupContentProvider(RowsProvider.class, "ringtones");
        TimerSettingsActivity s = editDefault().get();
        MusicListPreference start = ReflectionHelpers.getField(s, "alertBell");
        open(s, start);
        choose("Select from ringtones...");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming "Select from ringtones..." starts the system ringtone picker for a result
        // instead of choosing a value.
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Intent result = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://ringtones/1"));
        // Feeding back the picked URI makes the screen look up its title, and "Chime" becomes both
        // the list value and the stored start sound.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, result);
        idle(100);
        assertEquals("Chime", start.getValue());
        assertEquals("Chime", db.getWorkoutTimerData("Default").alert_sound);
    }

    @Test
    public void defaultSoundSettingsSetTheFlagsAndTheSoundsOfNewTimers() {
        menu(main.get(), R.id.pref_menu);
        Intent prefs = shadowOf(main.get()).getNextStartedActivity();
        // The menu opens sound settings with timer_name "None", which gives the full screen of
        // app-wide switches. This differs from the two-item screen a named timer gets in the last
        // test.
        assertEquals("None", prefs.getStringExtra("timer_name"));
        assertEquals(0, prefs.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        SoundsSettingsActivity s = Robolectric.buildActivity(SoundsSettingsActivity.class, prefs).setup().get();
        for (String key : new String[] { "enableAllSounds", "enableNotifications", "keepScreenOn", "goPastZero", "louderPref", "vibrateKey", "keepTimers" }) {
            CheckBoxPreference box = (CheckBoxPreference) s.findPreference(key);
            boolean was = box.isChecked();
            open(s, box);
            // The old state is passed as the fallback, so a key that was never written fails
            // instead of passing.
            assertEquals(key, !was, PreferenceManager.getDefaultSharedPreferences(s).getBoolean(key, was));
        }
        MusicListPreference end = (MusicListPreference) s.findPreference("endBell");
        open(s, end);
        choose("BOXING BELL");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("BOXING BELL", PreferenceManager.getDefaultSharedPreferences(s).getString("endBell", ""));

        CustomTimers.add(main.get(), "Eggs");
        // A timer made after the change takes the default end sound that was just chosen.
        assertEquals("BOXING BELL", db.getWorkoutTimerData("Eggs").end_sound);
    }

    @Test
    public void perTimerSoundSettingsShowOnlyThatTimersSounds() {
        Intent intent = new Intent(main.get(), SoundsSettingsActivity.class).putExtra("timer_name", "Default");
        SoundsSettingsActivity s = Robolectric.buildActivity(SoundsSettingsActivity.class, intent).setup().get();
        assertNull(s.findPreference("enableAllSounds"));
        // Opened for one timer, the screen drops the app-wide switches and keeps two preferences.
        assertEquals(2, s.getPreferenceScreen().getPreferenceCount());
        MusicListPreference end = ReflectionHelpers.getField(s, "endBell");
        open(s, end);
        choose("None");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("None", db.getWorkoutTimerData("Default").end_sound);
    }
}
