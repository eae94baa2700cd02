/*
 * Holds ad constants and lazily creates one shared AdHelper, which every later getInstance call
 * returns.
 */
package com.velvalor.multitimer.free;

import android.content.Context;

public class AdHelper {
   public static final String APP_KEY = "YOUR_APP_KEY";
   /**
    * Milliseconds: 1000 per second times 60 gives 60000, one minute.
    */
   public static final int AD_DISPLAY_INTERVAL = 1000 * 60; //1 min

   private static AdHelper instance = null;
   static public AdHelper getInstance(Context context)
   {
      if (instance == null)
      {
         instance = new AdHelper(context);
      }
      return instance;
   }


   private AdHelper(Context context)
   {
   }
}
