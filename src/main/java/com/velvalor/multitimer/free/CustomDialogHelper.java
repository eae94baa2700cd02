/*
 * Builds three AlertDialogs for the free edition: an about box with the version and a full-version
 * link, a trial-expired notice that reports back through a ResponseListener, and a welcome notice
 * for the widget trial. Each puts its message in a TextView with a fixed width and padding, and
 * LinkMovementMethod makes the HTML anchors respond to taps. The about and trial dialogs are
 * stretched to full screen width after show(), because their window attributes are adjusted on the
 * dialog that is already shown.
 */
package com.velvalor.multitimer.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvalor.AppHelper;
import com.velvalor.AppRater;
import com.velvalor.DialogHelper;
import com.velvalor.ResponseListener;

public class CustomDialogHelper extends DialogHelper
{
   public static void showAboutDialog(final Activity act)
   {
      String version = "";
      String appname = act.getResources().getText(R.string.app_name).toString();
      // A failed package lookup is swallowed and leaves the version empty, so the dialog still
      // opens and reads "Version: ".
      try
      {
         version = act.getPackageManager().getPackageInfo(act.getPackageName(),0).versionName;
      }
      catch(Exception e)
      {

      }
      version = "Version: " + version;
      // Html.fromHtml later turns the paragraph tag and the anchor into styled text, linking to
      // the full edition's page built by AppHelper from the package name.
      version+="<p/>Get the Full version <a href ='" + AppHelper.getAmazonSite("com.velvalor.multitimer") + "'>here</a>";

      TextView message = new TextView(act);
      message.setText(Html.fromHtml(version));
      // Without LinkMovementMethod the anchor would still render, but tapping it would do nothing.
      message.setMovementMethod(LinkMovementMethod.getInstance());
      message.setWidth(240);
      message.setPadding(4, 0, 4, 10);
      Dialog d = new AlertDialog.Builder(act)
            .setTitle("About: "+appname)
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
      // Stretch the dialog to the full screen width.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      // Copying the current attributes first keeps every setting except width and height as the
      // dialog set them.
      lp.copyFrom(d.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.FILL_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      d.getWindow().setAttributes(lp);
   }

   /**
    * The Ok button and the cancel listener both call rep.handleResponse(null), and the response is
    * always null. Callers such as BlankActivity finish in that callback.
    */
   public static void showExpiredDialog(final Context act, final ResponseListener rep)
   {
      String version = "Trial Period for widgets are over, Get the full version if you enjoyed it! ";
      version+="<p/>Get the full version <a href ='" + AppHelper.getAmazonSite("com.velvalor.multitimer") + "'>here</a>";
      TextView message = new TextView(act);
      message.setText(Html.fromHtml(version));
      message.setMovementMethod(LinkMovementMethod.getInstance());
      message.setWidth(240);
      message.setPadding(4, 0, 4, 10);
      // setCancelable(false) blocks dismissal by the back key or by a touch outside the dialog,
      // which leaves the Ok button as the way to respond.
      new AlertDialog.Builder(act)
            .setCancelable(false)
            .setTitle("Widget Trial Expired")
            .setView(message)
            .setNeutralButton("Ok", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  rep.handleResponse(null);
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  if (rep != null)
                     rep.handleResponse(null);
               }
            })
            .show();
   }

   public static void showWidgetTrial(final Context context)
   {
      TextView message = new TextView(context);
      message.setText("Welcome to the free 14.0 day widget trial!");
      message.setMovementMethod(LinkMovementMethod.getInstance());
      message.setWidth(240);
      message.setPadding(4, 0, 4, 10);
      Dialog d = new AlertDialog.Builder(context)
            .setTitle("Widget Trial")
            .setView(message)
            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
               }
            })
      .show();
      // Stretch the dialog to the full screen width.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(d.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.FILL_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      d.getWindow().setAttributes(lp);
   }
}
