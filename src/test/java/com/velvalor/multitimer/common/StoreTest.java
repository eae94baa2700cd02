/*
 * Checks the stored data beneath the timer and sound managers: an old database keeps its timers
 * after an upgrade but only the custom sounds whose files exist, and WorkoutSoundManager lists
 * built-in sounds, single files and whole folders by sound type, then reads them back after a
 * restart. Each test starts from fresh singletons and a music folder holding two audio files and
 * one text file, so a folder entry has to pick out only the audio.
 */
package com.velvalor.multitimer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.velvalor.SoundData;
import com.velvalor.SoundData.SoundTypes;
import com.velvalor.multitimer.free.AppHost;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The database and the sound lists that the jobs rest on (J21, J22). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The music folder under the app's files directory, rebuilt by files() before each test.
     */
    private File music;

    @Before
    public void files() throws Exception {
        // Static helpers left by an earlier test would still hold that test's application and
        // database.
        AppHost.resetSingletons();
        music = new File(app.getFilesDir(), "music");
        music.mkdirs();
        new File(music, "run.mp3").createNewFile();
        new File(music, "walk.ogg").createNewFile();
        // The text file is there so the folder listing can be seen to leave it out.
        new File(music, "notes.txt").createNewFile();
    }

    @Test
    public void anUpgradeKeepsTimersAndCustomSoundsWhoseFilesExist() {
        // The old data is written through DatabaseHelper directly, marked with version 111 and
        // closed, so the singleton helpers that open it next find it at that version.
        DatabaseHelper old = new DatabaseHelper(app);
        SQLiteDatabase db = old.getWritableDatabase();
        WorkoutTimerDatabaseHelper.addWorkoutTimer(db, new WorkoutTimerData("Tea", 1, 90, 0, 0, 0));
        WorkoutSoundDBHelper.addWorkoutSound(db, new SoundData("run.mp3", music + "/run.mp3", SoundTypes.End_Alert));
        // This custom sound names a path where no file exists.
        WorkoutSoundDBHelper.addWorkoutSound(db, new SoundData("gone.mp3", "/nowhere/gone.mp3", SoundTypes.End_Alert));
        // A built-in sound stored as a row of its own, beside the custom ones.
        WorkoutSoundDBHelper.addWorkoutSound(db, new SoundData("BOXING BELL", "sounds/effects/startstop/boxing_bell.wav", SoundTypes.Start_Stop_Alert));
        db.setVersion(111);
        old.close();

        List<WorkoutTimerData> timers = WorkoutTimerDatabaseHelper.getInstance(app).getWorkoutTimers();
        assertEquals(1, timers.size());
        assertEquals("Tea", timers.get(0).name);
        assertEquals(90, timers.get(0).round_time_sec);
        WorkoutSoundDBHelper sounds = WorkoutSoundDBHelper.getInstance(app);
        // Only run.mp3 is left: gone.mp3 has no file, and the stored built-in bell is not kept as
        // a Start_Stop_Alert entry.
        assertEquals(List.of("run.mp3"), sounds.getSoundNames(SoundTypes.End_Alert));
        assertTrue(sounds.getSoundNames(SoundTypes.Start_Stop_Alert).isEmpty());
    }

    @Test
    public void builtInSoundsCustomFilesAndFoldersAreListedByTypeAndStored() {
        WorkoutSoundManager m = WorkoutSoundManager.getInstance(app);
        // Built-in sounds are found by name and type without any stored row, and BOXING BELL is a
        // start-stop sound, not a theme song.
        assertEquals("sounds/effects/startstop/boxing_bell.wav", m.getSoundData("BOXING BELL", SoundTypes.Start_Stop_Alert).path);
        assertTrue(m.soundExists("BOXING END BELL", SoundTypes.End_Alert));
        assertFalse(m.soundExists("BOXING BELL", SoundTypes.Theme_Song));

        m.addWorkoutSound(new SoundData("run.mp3", music + "/run.mp3", SoundTypes.End_Alert));
        // The whole folder is added as one Theme_Song source.
        m.addSoundPath(music.getPath(), SoundTypes.Theme_Song);
        assertTrue(m.pathExists(music.getPath(), SoundTypes.Theme_Song));
        List<String> songs = new ArrayList<String>();
        for (SoundData d : m.getSounds(SoundTypes.Theme_Song)) {
            songs.add(d.name);
        }
        // The folder yields its two audio files, and notes.txt is left out.
        assertEquals(List.of("run.mp3", "walk.ogg"), songs);
        // The built-in names are sorted before comparing, so only which End_Alert names exist is
        // checked, not their order.
        assertEquals(List.of("BOXING BELL", "BOXING END BELL"),
                m.getSoundNames(SoundTypes.End_Alert, com.velvalor.SoundManager.SoundSource.PREPACKAGED).stream().sorted().toList());
        assertEquals(List.of("run.mp3"), m.getSoundNames(SoundTypes.End_Alert, com.velvalor.SoundManager.SoundSource.CUSTOM));

        // A new start reads the custom file and the folder back from the database.
        AppHost.resetSingletons();
        WorkoutSoundManager again = WorkoutSoundManager.getInstance(app);
        assertEquals(music + "/run.mp3", again.getSoundData("run.mp3", SoundTypes.End_Alert).path);
        // A folder entry is named "DIR: " followed by the folder's path.
        assertTrue(again.soundExists("DIR: " + music.getPath(), SoundTypes.Theme_Song));

        // A stored folder that is gone falls back to the folder its stored entry names.
        WorkoutSoundDBHelper.getInstance(app).addWorkoutSound(new SoundData(music + "/old", music.getPath(), SoundTypes.End_Alert));
        AppHost.resetSingletons();
        // After the restart the entry is found under the name music, with the existing folder's
        // path.
        assertEquals(music.getPath(), WorkoutSoundManager.getInstance(app).getSoundData("music", SoundTypes.End_Alert).path);
    }
}
