/*
 * Builds and shows the app's Android dialogs from static methods: an about box, a trial-expired
 * notice, text, number and confirmation prompts, a time picker, file and media choosers, and a
 * long toast for errors. Most methods configure an AlertDialog.Builder, show it, then read back
 * the shown window's attributes and widen it to the parent's width; the about and trial boxes also
 * take the full height. Choices reach the caller later, from button clicks, through a
 * ResponseListener, a caller's click listener or an Observer, so nothing is returned as a result.
 */
package com.velvalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observer;

public class DialogHelper {

    /**
     * Same about box without the extra paragraph after the link.
     */
    public static void showAboutFreeDialog(final Activity act, final String app_ver, final String paid_package, final String site_code) {
        showAboutFreeDialog(act, app_ver, paid_package, site_code, null);
    }

    /**
     * Shows the app name as the title and an HTML body with the installed version and a link to
     * the page that AppHelper.getAppSite builds from the three codes. When additionalText is not
     * null it is appended as its own paragraph and is parsed as HTML too. Rate hands off to
     * AppRater.rate, and Ok only closes the box.
     */
    public static void showAboutFreeDialog(final Activity act, final String app_ver, final String paid_package, final String site_code, String additionalText) {
        String version = "";

        String appname = act.getResources().getText(R.string.app_name).toString();
        // If the package lookup throws, the box still shows, with an empty version after the
        // label.
        try {
            version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        version = "Version: " + version;
        version += "<p/>Get the Ad-free version <a href ='" + AppHelper.getAppSite(app_ver, paid_package, site_code) + "'>here</a>";

        if (additionalText != null)
            version += "<p/>" + additionalText;

        TextView message = new TextView(act);
        message.setText(Html.fromHtml(version));
        // Without the link movement method the anchor in the HTML is drawn but does not open on
        // tap.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setWidth(240);
        message.setPadding(4, 0, 4, 10);
        Dialog d = new AlertDialog.Builder(act)
                .setTitle("About: " + appname)
                .setView(message)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppRater.rate(act);
                    }
                })
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // The attributes are read from the dialog after show() and written back with both
        // dimensions set to fill the parent, so the box spans its parent window instead of
        // wrapping its text.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        d.getWindow().setAttributes(lp);

    }

    /**
     * Tells the user the trial has ended, with a link built the same way as in the about box. The
     * dialog is not cancelable, so the back key and outside taps do not close it. Ok and a cancel
     * both call rep.handleResponse with null, and rep may be null.
     */
    public static void showExpiredWidgetDialog(Context act, final ResponseListener rep, final String app_ver, final String paid_package, final String site_code) {
        String version = "Trial Period is over";
        version += "<p/>Get the full version <a href ='" + AppHelper.getAppSite(app_ver, paid_package, site_code) + "'>here</a>";

        TextView message = new TextView(act);
        message.setText(Html.fromHtml(version));
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setWidth(240);
        message.setPadding(4, 0, 4, 10);
        Dialog d = new AlertDialog.Builder(act)
                .setCancelable(false)
                .setTitle("Trial Expired")
                .setView(message)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (rep != null)
                            rep.handleResponse(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog){
                        if (rep != null)
                            rep.handleResponse(null);
                    }
                })
                .show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        d.getWindow().setAttributes(lp);

    }


    /**
     * Asks for one line of text. On Ok the input is trimmed and passed to rep only if something is
     * left, so blank or whitespace-only input closes the dialog with no callback. rep must not be
     * null once text is entered. Cancel also ends with no callback.
     */
    public static void showStringDialog(Activity act, String title, String defaultString, final ResponseListener rep) {
        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        final EditText input = new EditText(act);

        alert.setTitle(title);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();

                if (value.length() > 0) {
                    rep.handleResponse(value);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // The default text is selected so that typing replaces it rather than appending to it.
        if (defaultString != null) {
            input.setText(defaultString);
            input.selectAll();
        }
        Dialog d = alert.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        // Width fills the parent while height wraps the single field.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.getWindow().setAttributes(lp);
    }

    public static void showError(Context context, String error) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    }


    /**
     * Shows message as the dialog title with no body. clickListener receives Ok, while Cancel only
     * cancels the dialog.
     */
    public static void showConfirmationDialog(Context context, String message,
                                              android.content.DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(message);

        alert.setPositiveButton("Ok", clickListener);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        Dialog d = alert.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.getWindow().setAttributes(lp);
    }


    /**
     * Opens a TimerAlert seeded with duration, bounds its fields from the two limits in seconds,
     * and registers obs on it.
     */
    public static void showTimeDialog(Activity context, String title,
                                      int min_duration_sec,
                                      int max_duration_sec,
                                      int duration,
                                      Observer obs) {


        TimerData data = new TimerData(duration);

        TimerAlert alert = new TimerAlert(context, data);

        // With a positive maximum each field is capped from it. For max_duration_sec 5400: hours
        // 0..1, minutes 0..min(59, 90) = 59, seconds min_duration_sec..59, and a total limit of
        // 0..5400. For 45: seconds up to 45, and minutes and hours 0..0. The seconds cap uses the
        // whole maximum, not what is left after whole minutes.
        if (max_duration_sec > 0) {
            int max_hrs = max_duration_sec / 3600;
            int max_mins = max_duration_sec / 60;
            alert.setSecondLimits(min_duration_sec, Math.min(59, max_duration_sec));
            alert.setMinuteLimits(0, Math.min(59, max_mins));
            alert.setHourLimits(0, max_hrs);
            alert.setTimeLimit(0, max_duration_sec);
        } else {
            alert.setSecondLimits(min_duration_sec, 59);
            alert.setMinuteLimits(0, 59);
        }
        alert.setAlertHeader(title);
        alert.addObserver(obs);

        alert.show();

    }


    /**
     * Returns the shown dialog so the caller can keep or dismiss it. The start path, rep and
     * directoriesSelectable go straight to showDialog.
     */
    public static Dialog showMusicFileDialog(Activity context, String path, ResponseListener rep, boolean directoriesSelectable) {

        // Create the file chooser dialog
        MyFileDialog d = new MyFileDialog(context);
        d.showDialog(path, rep, directoriesSelectable);
        return d;
    }

    /**
     * Same pattern as the file chooser, for picking media; rep goes to MediaDialog.showDialog.
     */
    public static Dialog showMusicPickDialog(Activity context, ResponseListener rep) {
        // Create the media chooser dialog
        MediaDialog d = new MediaDialog(context);
        d.showDialog(rep);
        return d;
    }


    /**
     * Shows the number_picker layout with its picker set to the range, step and default. Ok passes
     * the picker's getInt() to rep, which must not be null, and Cancel gives no callback.
     */
    public static void showNumberDialog(Activity act, String title, final ResponseListener rep, int defaultValue, int min, int max, int increment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.number_picker, null);
        // Debug logging of the inflated view and the picker, so a null lookup shows in the log.
        Log.d("shownumber ", "v: " + v);
        final MyNumberPicker input = (MyNumberPicker) v.findViewById(R.id.numberPicker);
        Log.d("shownumber ", "input: " + input);

        input.setRange(min, max);
        input.setIncrement(increment);
        input.setHeader("Value");
        input.setValue(defaultValue);

        alert.setTitle(title);
        alert.setView(v);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                rep.handleResponse(input.getInt());
            }
        });
        
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        Dialog d2 = alert.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d2.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d2.getWindow().setAttributes(lp);
    }
    /**
     * Double version of the picker dialog: same layout and flow, but the picker gets double bounds
     * and Ok reports getDouble() to rep.
     */
    public static void showNumberDialog(Activity act, String title, final ResponseListener rep, double defaultValue, double min, double max, double increment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.number_picker, null);
        final MyNumberPicker input = (MyNumberPicker) v.findViewById(R.id.numberPicker);

        input.setRange(min, max);
        input.setIncrement(increment);
        input.setHeader("value");
        input.setValue(defaultValue);

        alert.setTitle(title);
        alert.setView(v);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                rep.handleResponse(input.getDouble());
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        Dialog d = alert.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.getWindow().setAttributes(lp);
    }
}
