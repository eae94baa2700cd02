/*
 * Checks the limits the time and number dialogs keep, driving their pickers as a person would:
 * repeated taps on the up and down buttons through AppHost.touch, and typed digits through
 * AppHost.typeNumber before pressing Ok. Each dialog reports its answer through the callback given
 * to DialogHelper, and the tests collect those answers in a list and compare them.
 */
package com.velvalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velvalor.multitimer.free.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The limits of the time dialog (TimerAlert with MyNumberPicker) and of the number dialog. */
@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {
    /**
     * One plain activity hosts every dialog; JUnit makes a new instance for each test, so each
     * test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A tap is a down and an up at (1, 1) of the button, with 10 ms of looper time between them,
     * as a short press has.
     */
    private static void tap(View picker, int buttonId) {
        View b = picker.findViewById(buttonId);
        AppHost.touch(b, MotionEvent.ACTION_DOWN, 1, 1);
        AppHost.idle(10);
        AppHost.touch(b, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Reads what the picker's text field shows, as a string.
     */
    private static String shown(View picker) {
        return ((EditText) picker.findViewById(R.id.numberPickerNumber)).getText().toString();
    }

    @Test
    public void timeDialogStepsStopAtTheTotalLimitAndTypedFieldsAreClamped() {
        List<Integer> answers = new ArrayList<Integer>();
        // The callback folds the three fields into seconds, so 0 h, 0 min and 30 s are reported as
        // 30.
        DialogHelper.showTimeDialog(activity, "Enter Time", 0, 90, 60, (o, d) -> {
            TimerAlert a = (TimerAlert) o;
            answers.add(a.hour * 3600 + a.min * 60 + a.sec);
        });
        AlertDialog d = AppHost.dialog();
        View sec = d.findViewById(R.id.secPicker);
        View min = d.findViewById(R.id.minPicker);
        // Thirty-five taps on the seconds picker leave it at 30, not 35, so the steps stop short
        // of the count of taps.
        for (int i = 0; i < 35; i++) {
            tap(sec, R.id.numberPickerUpBtn);
        }
        assertEquals("30", shown(sec));
        // The minutes picker can step up to 1 and back to 0 here.
        tap(min, R.id.numberPickerUpBtn);
        assertEquals("1", shown(min));
        tap(min, R.id.numberPickerDownBtn);
        assertEquals("0", shown(min));
        // Seven hours is typed straight into the field; the single answer of 30 shows the hour was
        // brought back to 0 before Ok reported it.
        AppHost.typeNumber(d.findViewById(R.id.hourPicker), 7);
        AppHost.click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(30), answers);
    }

    @Test
    public void numberDialogClampsTypedValuesToItsRange() {
        List<Object> answers = new ArrayList<Object>();
        // A typed 0 comes back as 1, so it is raised to the bottom of the range.
        DialogHelper.showNumberDialog(activity, "Enter repeat count: ", answers::add, 3, 1, 200, 1);
        AppHost.typeNumber(AppHost.dialog().findViewById(R.id.numberPicker), 0);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        // A second dialog, left as it opened, answers its starting value of 3.
        DialogHelper.showNumberDialog(activity, "Enter repeat count: ", answers::add, 3, 1, 200, 1);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(1, 3), answers);
    }

    @Test
    public void aPickerWithNoRangeKeepsTheValueItIsGiven() {
        // Inflated on its own, outside any dialog, the picker is given no range, so setValue(5)
        // comes back unchanged from getInt.
        MyNumberPicker plain = (MyNumberPicker) LayoutInflater.from(activity).inflate(R.layout.number_picker, null).findViewById(R.id.numberPicker);
        plain.setValue(5);
        assertEquals(5, plain.getInt());
    }
}
