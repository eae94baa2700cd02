/*
 * Launches the app as the launcher does and checks the first screen: the bound service, the
 * default timer's row, the Start All title, the launch count kept under apprater, and the Options
 * toggle. It then counts the banner's failed loads over time and checks that a turn to landscape
 * builds a new banner whose listener is the activity.
 */
package com.velvalor.multitimer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartShowsDefaultTimer() {
        ProfileActivity a = new AppHost().launch().get();
        assertTrue(a.mBound);
        ListView list = (ListView) a.findViewById(R.id.main_workout_list);
        // The list's first child is its header, so the default timer is the second child.
        assertEquals("Available Timers", ((TextView) list.getChildAt(0)).getText().toString());
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.list_item_name);
        TextView time = (TextView) list.getChildAt(1).findViewById(R.id.list_time_details);
        assertEquals("Default", name.getText().toString());
        // The default timer's 30 s shows as 0:30.
        assertEquals("0:30", time.getText().toString());
        // This item's title switches with the timers; before any has run it reads Start All.
        MenuItem startAll = ReflectionHelpers.getField(a, "stop_all_menu");
        assertEquals("Start All", startAll.getTitle().toString());
        // The first launch counts as 1.
        assertEquals(1, a.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

        // The options panel starts hidden; the Options item shows it and hides it again.
        View controls = a.findViewById(R.id.fullscreen_content_controls);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.options_menu, 0);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The second Options tap is checked only after 200 ms of looper time.
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.options_menu, 0);
        AppHost.idle(200);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The banner loads no ad two seconds after the start; each failure brings a new load 10 s
        // later.
        AppHost.idle(2500);
        AdLayout banner = (AdLayout) a.findViewById(R.id.adView);
        int[] failures = new int[1];
        // The test's listener takes the banner's place, so it counts each failure and passes it on
        // to the activity, which sets up the next load.
        banner.setListener(new AdListener() {
            public void onAdLoaded(Ad ad, AdProperties p) { }
            public void onAdFailedToLoad(Ad ad, AdError e) {
                failures[0]++;
                a.onAdFailedToLoad(ad, e);
            }
            public void onAdExpanded(Ad ad) { }
            public void onAdCollapsed(Ad ad) { }
            public void onAdDismissed(Ad ad) { }
        });
        AppHost.idle(35000);
        // Three failures within 35 s fit one load every 10 s.
        assertEquals(3, failures[0]);

        // Turned to landscape, the new layout's banner is the one that loads.
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly, so the same activity lays out again rather
        // than being rebuilt.
        a.onConfigurationChanged(land);
        AppHost.idle(2500);
        AdLayout turned = (AdLayout) a.findViewById(R.id.adView);
        assertNotSame(banner, turned);
        // The listener field is read by reflection to show that the new banner answers to the
        // activity.
        assertSame(a, ReflectionHelpers.getField(turned, "listener"));
    }
}
