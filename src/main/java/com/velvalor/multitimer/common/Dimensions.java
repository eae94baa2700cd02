/*
 * Holds text sizes read from dimension resources and converted from pixels to sp. initialize must
 * run with an Activity before any field is read; until then every size is 0 and dpMetrics is null.
 * The values sit in static fields shared by the whole process and are overwritten on each call.
 */
package com.velvalor.multitimer.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velvalor.R;

public class Dimensions {
	/**
	 * Set by initialize; null until then.
	 */
	public static DisplayMetrics dpMetrics = null;
	
	public static float labelDimensions = 0;
	public static float timerTextDimensions = 0;
	public static float timerTextHourDimensions = 0;
	public static float timerTextMinDimensions = 0;
	public static float timerTextSecDimensions = 0;
	public static float timerTextSingleHourDimensions = 0;
	public static float timerTextMultiHourDimensions = 0;
	public static float itemLabelDimensions = 0;
	public static float itemValueDimensions = 0;

	public static void initialize( Activity act ) {

		Dimensions.dpMetrics = act.getResources().getDisplayMetrics();
		// getDimension returns pixels for the current display, and dividing by scaledDensity gives
		// sp, so a 24px dimension at scaledDensity 1.5 is stored as 16.
		Dimensions.labelDimensions = act.getResources().getDimension(R.dimen.LABEL_DIM) / dpMetrics.scaledDensity;
		Dimensions.timerTextDimensions = act.getResources().getDimension(R.dimen.TIMER_TEXT_DIM) / dpMetrics.scaledDensity;
		Dimensions.timerTextHourDimensions = act.getResources().getDimension(R.dimen.TIMER_TEXT_HOUR_DIM) / dpMetrics.scaledDensity;
		Dimensions.timerTextMinDimensions = act.getResources().getDimension(R.dimen.TIMER_TEXT_MIN_DIM) / dpMetrics.scaledDensity;
		Dimensions.timerTextSecDimensions = act.getResources().getDimension(R.dimen.TIMER_TEXT_SEC_DIM) / dpMetrics.scaledDensity;
		Dimensions.timerTextSingleHourDimensions = act.getResources().getDimension(R.dimen.TIMER_TEXT_SINGLE_HOUR_DIM) / dpMetrics.scaledDensity;
		Dimensions.timerTextMultiHourDimensions = act.getResources().getDimension(R.dimen.TIMER_TEXT_MULTI_HOUR_DIM) / dpMetrics.scaledDensity;
		Dimensions.itemLabelDimensions = act.getResources().getDimension(R.dimen.ITEM_LABEL_DIM) / dpMetrics.scaledDensity;
		Dimensions.itemValueDimensions = act.getResources().getDimension(R.dimen.ITEM_VALUE_DIM) / dpMetrics.scaledDensity;

		Log.d("Dimensions", "label: " + labelDimensions);
		Log.d("Dimensions", "timerText: " + timerTextDimensions);
		Log.d("Dimensions", "timerTextHour: " + timerTextHourDimensions);
		Log.d("Dimensions", "timerTextSec: " + timerTextSecDimensions);
		Log.d("Dimensions", "timerTextMin: " + timerTextMinDimensions);
		Log.d("Dimensions", "timerTextSingleHour: " + timerTextSingleHourDimensions);
		Log.d("Dimensions", "timerTextMultiHour: " + timerTextMultiHourDimensions);
		Log.d("Dimensions", "displayMetrics: " + dpMetrics.toString());
	}

}
