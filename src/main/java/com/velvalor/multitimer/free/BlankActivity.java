/*
 * Activity with no layout of its own that shows the widget-expired dialog as soon as it is
 * created, finishes once the dialog responds, and stops WorkoutTimerService when it is destroyed.
 */
package com.velvalor.multitimer.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velvalor.ResponseListener;

public class BlankActivity extends Activity
{
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Log.d("BlankActivity","started, showing dialog!");
      CustomDialogHelper.showExpiredDialog(this, new ResponseListener() {
         @Override
         public void handleResponse(Object response) {
            finish();
         }
      });
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // This runs on every destroy, so the timer service stops whether the activity closed from
      // the dialog or by any other route.
      stopService(new Intent(this, WorkoutTimerService.class));
   }
}
