/*
 * Robolectric tests that drive each library dialog, view, timer and player through its public
 * calls and widgets, the way an app would. setUp resets the singletons, gives every media file a
 * 60-second length, builds an activity and fills a music folder with a subfolder, two mp3 files,
 * an ogg file and a text file. Callback results are collected in answers. The helpers find list
 * rows by their text, work out view centres for touch events and swipe away a first row. Playback
 * starts asynchronously, so the tests poll with waitFor instead of asserting straight after a
 * click.
 */
package com.velvalor;

import static com.velvalor.multitimer.free.AppHost.click;
import static com.velvalor.multitimer.free.AppHost.dialog;
import static com.velvalor.multitimer.free.AppHost.idle;
import static com.velvalor.multitimer.free.AppHost.touch;
import static com.velvalor.multitimer.free.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalor.SoundData.SoundTypes;
import com.velvalor.multitimer.free.AppHost;
import com.velvalor.multitimer.free.RowsProvider;
import com.velvalor.workouttimer.common.WorkoutTimerData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The shared library parts that this app does not call (L1 to L10), used as a caller would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LibraryTest {
    private Activity activity;
    private File music;
    private final List<Object> answers = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        AppHost.resetSingletons();
        // With 60-second songs none ends during a test; tests that need a different length set
        // their own provider.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        music = new File(activity.getFilesDir(), "music");
        new File(music, "sub").mkdirs();
        // A mix of audio files, a non-audio file and a subfolder for the dialogs to list and
        // browse.
        for (String name : new String[] { "b.mp3", "a.mp3", "c.ogg", "notes.txt" }) {
            new File(music, name).createNewFile();
        }
    }

    /** Where a view's centre lies in the coordinates of one of its ancestors. */
    private static float[] centre(View v, View ancestor) {
        int[] a = new int[2];
        int[] b = new int[2];
        v.getLocationInWindow(a);
        ancestor.getLocationInWindow(b);
        // The two window locations differ by the view's offset inside the ancestor: a view at
        // window x 100 in an ancestor at x 20, 40 pixels wide, gives a centre x of 100.
        return new float[] { a[0] - b[0] + v.getWidth() / 2f, a[1] - b[1] + v.getHeight() / 2f };
    }

    /** The text view of a list row that reads text. */
    private static TextView row(ListView list, String text) {
        // Idling first lets the list lay out its rows before the children are read.
        idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.list_item_name);
            // Matches on the end of the text, so the first row whose text ends with the given
            // string is returned.
            if (t != null && t.getText().toString().endsWith(text)) {
                return t;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void swipeAwayFirst(ListView out) {
        idle(50);
        // Starts on the name text rather than the move icon, so the list does not begin a drag and
        // the swipe listener gets the gesture.
        float[] start = centre(out.getChildAt(0).findViewById(R.id.sub_list_item_name), out);
        touch(out, MotionEvent.ACTION_DOWN, start[0], start[1]);
        // The first move passes the touch slop, and the second and the release reach 0.7 of the
        // width, past half of a row that spans the list, so the row is dismissed.
        touch(out, MotionEvent.ACTION_MOVE, start[0] + out.getWidth() * 0.3f, start[1]);
        touch(out, MotionEvent.ACTION_MOVE, start[0] + out.getWidth() * 0.7f, start[1]);
        touch(out, MotionEvent.ACTION_UP, start[0] + out.getWidth() * 0.7f, start[1]);
    }

    private static int colour(View v) {
        // Gives 0 for a row with no background, which the tests read as not highlighted.
        return v.getBackground() == null ? 0 : ((ColorDrawable) v.getBackground()).getColor();
    }

    private static List<String> names(List<?> paths) {
        List<String> n = new ArrayList<String>();
        for (Object p : paths) {
            // The "" + p concatenation turns String and File entries alike into a path whose last
            // part is kept.
            n.add(new File("" + p).getName());
        }
        return n;
    }

    @Test
    public void mediaDialogListsTitlesPreviewsAndHandsOnThePath() {
        // A fake media store with two tracks, Beta listed before Alpha.
        RowsProvider.columns = new String[] { "_id", "_data", "title", "_size" };
        RowsProvider.rows = new Object[][] { { 1, music + "/b.mp3", "Beta", 10 }, { 2, music + "/a.mp3", "Alpha", 10 } };
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        MediaDialog d = (MediaDialog) DialogHelper.showMusicPickDialog(activity, answers::add);
        ListView list = (ListView) d.findViewById(R.id.file_dialog_list);
        idle(50);
        // Alpha comes first although it was listed second, so the dialog orders the tracks by
        // title.
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_name)).getText().toString());
        row(list, "Beta").performClick();
        // The preview starts asynchronously, so the test waits for it instead of asserting at
        // once.
        waitFor(MediaDialog.mediaPlayer::isPlaying);
        d.findViewById(R.id.select_btn).performClick();
        // Select hands on the _data path of the clicked track and closes the dialog.
        assertEquals(List.of(music + "/b.mp3"), answers);
        assertFalse(d.isShowing());

        MediaDialog again = (MediaDialog) DialogHelper.showMusicPickDialog(activity, answers::add);
        // Cancel closes the dialog; answers still holds only the earlier path.
        again.findViewById(R.id.cancel_btn).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void fileListDialogAddsReordersSwipesAwayAndHandsOnTheList() {
        // Each file lasts 7 seconds, so three added files total 21 seconds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        MyFileListDialog d = new MyFileListDialog(activity);
        d.showDialog(music.getPath(), answers::add, false);
        ListView files = (ListView) d.findViewById(R.id.file_dialog_list);
        ListView out = (ListView) d.findViewById(R.id.out_list);
        for (String name : new String[] { "a.mp3", "b.mp3", "c.ogg" }) {
            row(files, name).performClick();
            d.findViewById(R.id.add_to_list_btn).performClick();
        }
        assertEquals("(3) Total time: 21 secs", ((TextView) d.findViewById(R.id.totalTimeText)).getText().toString());

        idle(50);
        View first = out.getChildAt(0);
        // The first added row shows its length with two digits.
        assertEquals("07 secs", ((TextView) first.findViewById(R.id.sub_list_item_name)).getText().toString());
        float[] from = centre(first.findViewById(R.id.move_icon_customizer_item), out);
        // The drag runs from a.mp3's move icon to the height of the third row, which moves a.mp3
        // from first to last.
        float[] to = centre(out.getChildAt(2), out);
        touch(out, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(out, MotionEvent.ACTION_MOVE, from[0], to[1]);
        touch(out, MotionEvent.ACTION_UP, from[0], to[1]);
        assertEquals(List.of("b.mp3", "c.ogg", "a.mp3"), names(d.selectedFiles));

        // This removes b.mp3, the first entry after the reorder.
        swipeAwayFirst(out);
        assertEquals(List.of("c.ogg", "a.mp3"), names(d.selectedFiles));

        d.findViewById(R.id.done_btn).performClick();
        // Done hands on the current list of paths as one answer.
        assertEquals(List.of("c.ogg", "a.mp3"), names((List<?>) answers.get(0)));
    }

    @Test
    public void fileListPlayerMovesThroughTheListAndPauses() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        MyFileListDialog d = new MyFileListDialog(activity);
        d.setPlayerEditMode();
        ArrayList<String> songs = new ArrayList<String>(List.of(music + "/a.mp3", music + "/b.mp3"));
        d.initializeList(songs);
        d.showDialog(music.getPath(), answers::add, false);
        // The title shows the count and the total of two 20-second songs.
        assertEquals("(2) Total time: 40 secs", shadowOf(d).getTitle().toString());
        // The songs play longer than the test runs, so none ends on its own.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The play and pause button starts with no text.
        assertEquals("", ((Button) d.findViewById(R.id.play_pause)).getText().toString());
        ListView out = (ListView) d.findViewById(R.id.out_list);
        d.findViewById(R.id.next).performClick();
        waitFor(d.mediaPlayer::isPlaying);
        // With nothing playing yet, Next starts the first entry.
        assertTrue(d.mediaPlayer.getCurrentSong().endsWith("a.mp3"));
        // Rows laid out again with no data change keep their views; the playing row stays yellow.
        out.requestLayout();
        idle(50);
        d.findViewById(R.id.next).performClick();
        waitFor(() -> d.mediaPlayer.getCurrentSong().endsWith("b.mp3") && d.mediaPlayer.isPlaying());
        // The playing row has an opaque yellow background (0xFFFFFF00) and the other rows have
        // none.
        assertEquals(0xFFFFFF00, colour(row(out, "b.mp3")));
        assertEquals(0, colour(row(out, "a.mp3")));
        d.findViewById(R.id.prev).performClick();
        // Prev queues a stop and a start; the pause below needs both done.
        waitFor(() -> d.mediaPlayer.isPlaying() && ReflectionHelpers.<List<?>>getField(d.mediaPlayer, "playQueue").isEmpty());
        // From the second entry, Prev goes back to the first.
        assertTrue(d.mediaPlayer.getCurrentSong().endsWith("a.mp3"));
        assertEquals(0xFFFFFF00, colour(row(out, "a.mp3")));
        d.findViewById(R.id.play_pause).performClick();
        // Play and pause stops playback while keeping the current song.
        waitFor(() -> !d.mediaPlayer.isPlaying());

        // Swiping away the entry before the playing one leaves the highlight on the playing one.
        d.findViewById(R.id.next).performClick();
        waitFor(() -> d.mediaPlayer.getCurrentSong().endsWith("b.mp3") && d.mediaPlayer.isPlaying());
        swipeAwayFirst(out);
        // Removing a.mp3 shifts b.mp3 to the first place, and its highlight moves with it.
        assertEquals(List.of("b.mp3"), names(d.selectedFiles));
        assertEquals(0xFFFFFF00, colour(row(out, "b.mp3")));
    }

    @Test
    public void fileListPlayerSelectsAFileThatIsGone() {
        MyFileListDialog d = new MyFileListDialog(activity);
        d.setPlayerEditMode();
        d.initializeList(new ArrayList<String>(List.of(music + "/gone.mp3")));
        d.showDialog(music.getPath(), answers::add, false);
        ListView out = (ListView) d.findViewById(R.id.out_list);
        idle(50);
        // Next on a missing file still highlights its row as the current entry.
        d.findViewById(R.id.next).performClick();
        assertEquals(0xFFFFFF00, colour(row(out, "gone.mp3")));
    }

    @Test
    public void mediaPlayerEndsASoundOnlyAfterItsOwnPlayTime() {
        // One-second sounds let the test see when a sound ends.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MyMediaPlayer p = new MyMediaPlayer(activity);
        // Plays are queued to the player's thread, so the test waits until that thread has its
        // handler.
        waitFor(() -> ReflectionHelpers.getField(p, "handler") != null);
        p.setSound(new SoundData("a", music + "/a.mp3", SoundTypes.End_Alert));
        p.playPlayer(false, MyMediaPlayer.PlayMode.FROM_START, 0);
        waitFor(p::isPlaying);
        idle(300);
        // Stops the first play 300 ms in, well before its one-second end.
        p.stopPlayer();
        waitFor(() -> !p.isPlaying());
        p.playPlayer(true, MyMediaPlayer.PlayMode.FROM_START, 0);
        waitFor(p::isPlaying);
        idle(1500);
        // The new play, started with true, is still running 1.5 s later, so nothing left from the
        // stopped play ended it.
        assertTrue(p.isPlaying());

        p.stopPlayer();
        waitFor(() -> !p.isPlaying());
        p.playPlayer(false, MyMediaPlayer.PlayMode.FROM_START, 0);
        waitFor(p::isPlaying);
        idle(300);
        // Pausing 300 ms into a play leaves it paused through the 1.5 s idle, so the pause does
        // not run out on its own.
        p.pausePlayer();
        waitFor(() -> p.mpState == MyMediaPlayer.MusicStates.PAUSED);
        idle(1500);
        assertEquals(MyMediaPlayer.MusicStates.PAUSED, p.mpState);
        p.playPlayer(false, MyMediaPlayer.PlayMode.FROM_START, 0);
        waitFor(p::isPlaying);
        idle(1000);
        // A play from the start ends within one second, its own length.
        assertFalse(p.isPlaying());
    }

    @Test
    public void listSelectionDialogMovesItemsToTheSelectedList() {
        MyListSelectionDialog d = new MyListSelectionDialog(activity);
        d.showDialog(new ArrayList<String>(List.of("pear", "Apple")), answers::add);
        ListView from = (ListView) d.findViewById(R.id.file_dialog_list);
        idle(50);
        // "Apple" stays in second place, so the given order is kept.
        assertEquals("Apple", ((TextView) from.getChildAt(1).findViewById(R.id.list_item_name)).getText().toString());
        row(from, "pear").performClick();
        d.findViewById(R.id.add_to_list_btn).performClick();
        row((ListView) d.findViewById(R.id.out_list), "pear");
        // The selected list is drawn without the expand arrow of an expandable list.
        assertNull(ReflectionHelpers.<Object>getField(d.findViewById(R.id.out_list), "mGroupIndicator"));
        d.findViewById(R.id.done_btn).performClick();
        // Done hands on the selected names as one list.
        assertEquals(List.of(List.of("pear")), answers);
    }

    @Test
    public void saveAsDialogBrowsesFoldersAndHandsOnTheFullName() {
        MySaveAsDialog d = new MySaveAsDialog(activity, "mp3");
        d.showDialog(music.getPath(), answers::add);
        ListView dirs = (ListView) d.findViewById(R.id.dir_list);
        row(dirs, "sub").performClick();
        // After the two clicks on "sub", the file is saved into that folder.
        row(dirs, "sub").performClick();
        EditText name = (EditText) d.findViewById(R.id.fileNameView);
        name.setText("song");
        d.findViewById(R.id.clearTextBtn).performClick();
        assertEquals("", name.getText().toString());
        d.findViewById(R.id.done_btn).performClick();
        // Done with an empty name shows a toast and hands on nothing.
        assertEquals("Please enter a valid filename", ShadowToast.getTextOfLatestToast());
        name.setText("song");
        d.findViewById(R.id.done_btn).performClick();
        // The full path joins the folder, the typed name and the extension given to the
        // constructor.
        assertEquals(List.of(music + "/sub/song.mp3"), answers);
    }

    @Test
    public void numberRangeEditTextOpensThePickerForItsTypeAndReadsTheValueBack() {
        NumberRangeEditText count = new NumberRangeEditText(activity, "Count", 1, 10);
        count.performClick();
        // Types 7 into the number picker that the click opened.
        AppHost.typeNumber(dialog().getWindow().getDecorView(), 7);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, count.getInt());

        // A comma locale still writes a point that getDouble and the picker read back.
        Locale.setDefault(Locale.GERMANY);
        NumberRangeEditText weight = new NumberRangeEditText(activity, "Weight", 0.5, 2.5);
        weight.performClick();
        ((EditText) dialog().findViewById(R.id.numberPickerNumber)).setText("1.25");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1.25, weight.getDouble(), 0.001);
        // The default locale belongs to the whole JVM, so it is set back for the steps that
        // follow.
        Locale.setDefault(Locale.US);

        NumberRangeEditText day = new NumberRangeEditText(activity);
        day.setInputType(NumberRangeEditText.NumberInputTypes.DATE_TYPE);
        day.performClick();
        // A date-type field opens a date picker instead of the number picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, Calendar.FEBRUARY, 3);
        click(picker, DatePickerDialog.BUTTON_POSITIVE);
        Date read = new Date();
        assertTrue(day.getDate(read));
        // The deprecated Date constructor counts years from 1900, so 120 means 2020.
        assertEquals(new Date(120, Calendar.FEBRUARY, 3), read);

        NumberRangeEditText stamp = new NumberRangeEditText(activity, "When", new Date(120, Calendar.JANUARY, 1));
        NumberRangeEditText unset = new NumberRangeEditText(activity);
        unset.setInputType(NumberRangeEditText.NumberInputTypes.DATE_TIME_TYPE);
        unset.setDateFormat("yyyy-MM-dd");
        stamp.setDateFormat("yyyy-MM-dd");
        stamp.performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, Calendar.FEBRUARY, 3);
        click(picker, DatePickerDialog.BUTTON_POSITIVE);
        // The chosen date is written with the format set on the field.
        assertEquals("2020-02-03", stamp.getText().toString());

        NumberRangeEditText duration = new NumberRangeEditText(activity);
        duration.setDuration(90);
        // 90 seconds is written as minutes and seconds.
        assertEquals("1:30", duration.getText().toString());
        duration.performClick();
        AppHost.answerTime(0, 2, 5);
        assertEquals("2:05", duration.getText().toString());
        // The new time of 2 minutes and 5 seconds reads back as 125 seconds.
        assertEquals(125, duration.getDurationSeconds());
    }

    private static Button button(TimerView view, String text) {
        // Child 1 of a TimerView holds its buttons, and child 0 is the text the tests read.
        ViewGroup buttons = (ViewGroup) view.getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text.contentEquals(((Button) buttons.getChildAt(i)).getText())) {
                return (Button) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void timerViewRunsAsStopwatchAndAsCountdownWithItsAlarm() {
        TimerView view = new TimerView(activity);
        activity.setContentView(view);
        TextView shown = (TextView) view.getChildAt(0);
        button(view, "Start").performClick();
        idle(2500);
        // Whole seconds are shown, so 2.5 s reads "2 s".
        assertEquals("2 s", shown.getText().toString());
        button(view, "Stop").performClick();
        idle(2000);
        // Stopped, the display stays at 2 s through the idle.
        assertEquals("2 s", shown.getText().toString());
        button(view, "Resume").performClick();
        idle(1000);
        button(view, "Set").performClick();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        idle(2000);
        button(view, "Resume").performClick();
        idle(300);
        // 2 s, plus 1 s after Resume, plus 300 ms after the second Resume reads "3 s". Opening Set
        // left a Resume button, so the 2 s idle while the dialog was up did not count.
        assertEquals("3 s", shown.getText().toString());
        button(view, "Reset").performClick();
        // Reset clears the time.
        assertEquals("0 s", shown.getText().toString());

        view.setTimer(0, 0, 3);
        button(view, "Start").performClick();
        idle(1500);
        // A 3-second countdown shows "1 s" after 1.5 s, since whole seconds are shown.
        assertEquals("1 s", shown.getText().toString());
        idle(2000);
        assertEquals("Times up!", ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // At zero the countdown shows a toast and starts the vibrator.
        assertTrue(shadowOf(vibrator).isVibrating());

        TimerView.getQuickTimer(activity, 0, 1, 0, (o, d) -> { }).show();
        Dialog quick = dialog();
        // The quick timer dialog shows its one-minute setting as "1 m 0 s".
        assertEquals("1 m 0 s", ((TextView) ((TimerView) AppHost.find(quick.getWindow().getDecorView(), TimerView.class)).getChildAt(0)).getText().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(quick.isShowing());
    }

    @Test
    public void musicPlayerPlaysInOrderWrapsShufflesAndMovesOnWhenASongEnds() {
        // 400 ms songs end quickly, so the player's move to the next song can be seen.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(400, 0));
        MusicPlayer player = new MusicPlayer(activity);
        ArrayList<SoundData> songs = new ArrayList<SoundData>();
        for (String n : new String[] { "a.mp3", "b.mp3", "c.ogg" }) {
            songs.add(new SoundData(n, music + "/" + n, SoundTypes.Theme_Song));
        }
        // Until its thread has a handler, the player drops a play.
        waitFor(() -> ReflectionHelpers.getField(player.media_player, "handler") != null);
        player.setSongs(songs);
        player.play();
        waitFor(player::isPlaying);
        assertEquals("a.mp3", player.getCurrentSong());
        player.prevSong();
        // Prev from the first song wraps to the last one.
        assertEquals("c.ogg", player.getCurrentSong());
        player.nextSong();
        // Next from the last song wraps to the first one.
        assertEquals("a.mp3", player.getCurrentSong());
        // When a.mp3 ends after 400 ms, the player moves on to b.mp3.
        waitFor(() -> "b.mp3".equals(player.getCurrentSong()));

        player.shuffle();
        // Shuffle changes only the play order; the order still holds each song index exactly once.
        assertEquals(new HashSet<Integer>(List.of(0, 1, 2)), new HashSet<Integer>(player.songOrder));
    }

    @Test
    public void roundCounterStepsThroughItsPhasesAndUpCounterReports() {
        RoundCounter r = new RoundCounter(activity, new WorkoutTimerData("r", 2, 2, 1, 1, 1));
        List<String> seen = new ArrayList<String>();
        // Each phase change is recorded as "from>next".
        r.addOnTimerExpireListener((from, next) -> seen.add(from + ">" + next));
        r.startTimer();
        idle(8000);
        assertEquals(List.of("INIT_SEQUENCE>COUNT_DOWN", "WARNING>REST_SEQUENCE", "REST_SEQUENCE>COUNT_DOWN", "WARNING>EXPIRED"), seen);
        // The phase sequence shows a rest between two rounds before the timer expires.
        assertEquals(2, r.getCurrentRound());

        UpCounter up = new UpCounter(activity);
        int[] reports = new int[1];
        up.addOnTimerChangeListener(() -> reports[0]++);
        up.setReportInterval(250);
        up.startTimer();
        idle(2100);
        assertEquals(2, up.getTimerDurationSeconds());
        // 2.1 s at one report every 250 ms gives 8 reports, while the duration counts whole
        // seconds.
        assertEquals(8, reports[0]);
        up.stopTimer();
        idle(1000);
        // No reports arrive after the counter stops.
        assertEquals(8, reports[0]);
    }

    @Test
    public void touchRepeatHandlerRepeatsWhileHeld() {
        View v = new View(activity);
        int[] count = new int[1];
        v.setOnTouchListener(new TouchRepeatHandler(() -> count[0]++));
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        idle(1000);
        // Holding the view for one second repeats the action 10 times.
        assertEquals(10, count[0]);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        idle(1000);
        // Releasing the view stops the repeats.
        assertEquals(10, count[0]);
    }

    @Test
    public void asyncAlertSoundsPlaysAndStopsASoundOfAType() {
        AsyncAlertSounds sounds = AsyncAlertSounds.getInstance("quick");
        sounds.initSounds(activity);
        sounds.setSound(SoundTypes.End_Alert, new SoundData("a", music + "/a.mp3", SoundTypes.End_Alert));
        // The players live in a private map with one player per sound type, which the test reads
        // by reflection.
        Map<SoundTypes, MyAsyncMediaPlayer> players = ReflectionHelpers.getField(sounds, "mSoundPoolMap");
        MyAsyncMediaPlayer player = players.get(SoundTypes.End_Alert);
        waitFor(() -> ReflectionHelpers.getField(player, "handler") != null);
        sounds.playSound(SoundTypes.End_Alert, true);
        waitFor(player::isPlaying);
        assertEquals("a", player.getCurrentSong());
        // SoundTypes.ALL stops the players of every type.
        sounds.stopSound(SoundTypes.ALL);
        waitFor(() -> !player.isPlaying());
        assertNotEquals(null, player);
    }
}
