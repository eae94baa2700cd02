/*
 * A manual run that launches the app through AppHost and prints each visible row of the available
 * and running lists, headers as plain text and timers as name and time, then draws the window's
 * decor view into a bitmap and writes it out as a PNG. Native graphics mode makes the drawing
 * produce real pixels, so the picture shows the laid-out screen.
 */
package com.velvalor.multitimer.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: opens ProfileActivity as the launcher does, prints what both
 * timer lists show and saves a picture of the screen as target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart -Dtest.quiet=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The given database code deactivates its cursors without closing them; keep the leak
        // reports out of this run's output.
        dalvik.system.CloseGuard.setEnabled(false);
        ProfileActivity activity = new AppHost().launch().get();
        printList((ListView) activity.findViewById(R.id.main_workout_list), R.id.list_item_name, R.id.list_time_details);
        printList((ListView) activity.findViewById(R.id.running_list), R.id.running_list_item_name, R.id.running_list_item_value);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is 0, so the screen must be laid out by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, whose target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printList(ListView list, int nameId, int timeId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(nameId);
            // A row without the name view is taken as a header and printed by its own text, which
            // needs the row itself to be a TextView.
            if (name == null) {
                System.out.println(((TextView) row).getText());
            } else {
                // Timer rows print indented as name, then time.
                System.out.println("  " + name.getText() + "  " + ((TextView) row.findViewById(timeId)).getText());
            }
        }
    }
}
