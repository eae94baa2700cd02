/*
 * Adds a timer through the New Timer item, answering the latest name dialog and then the time
 * dialog with 20 seconds.
 */
package com.velvalor.multitimer.free;

import static com.velvalor.multitimer.free.AppHost.answerText;
import static com.velvalor.multitimer.free.AppHost.answerTime;
import static com.velvalor.multitimer.free.AppHost.menu;

/** Adds a timer through the New Timer menu item, as a person does. */
public class CustomTimers {
    public static void add(ProfileActivity activity, String name) {
        menu(activity, R.id.new_timer_menu);
        answerText(name);
        answerTime(0, 0, 20);
    }
}
