package com.velvalor.multitimer.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Plays the part of the system under Robolectric: creates WorkoutTimerService when the app binds
 * it, and opens ProfileActivity with the launcher's intent.
 */
public class AppHost {
    public ServiceController<WorkoutTimerService> service;

    public WorkoutTimerService startService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(WorkoutTimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutTimerService.class), service.get().onBind(null));
        return service.get();
    }

    public ActivityController<ProfileActivity> launch() {
        if (service == null) {
            startService();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, main).setup();
        idle(500);
        return c;
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
