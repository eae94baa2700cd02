/*
 * A non-focusable text field that shows an integer, decimal, date, date-time or time duration and,
 * when tapped, opens a picker suited to its current NumberInputTypes mode, writing the picked
 * value back as text. Constructors and setters (setIntRange, setDoubleRange, setDuration,
 * setInputType) choose the mode. The updateDisplay overloads format a value only in the modes they
 * handle and leave the text alone otherwise. Values are read back by parsing the text (getInt,
 * getDouble, getDate) or, for durations, from curTimeDuration.
 */
package com.velvalor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class  NumberRangeEditText extends
EditText implements View.OnClickListener {
	private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	private static final String DEFAULT_DATE_TIME_FORMAT = 
		"yyyy-MM-dd HH:mm:ss";
	public enum NumberInputTypes {
		INTEGER_TYPE,
		DOUBLE_TYPE,
		TIME_DURATION_TYPE,
		DATE_TYPE,
		DATE_TIME_TYPE
	}
	private Context mContext;
	/**
	 * Bounds handed to MyNumberPicker when the field is tapped; both ranges default to 1..1.
	 */
	private int intMinValue = 1;
	private int intMaxValue = 1;
	private double doubleMinValue = 1.0;
	private double doubleMaxValue = 1.0;
	/**
	 * Mode that decides formatting and which picker onClick opens; kept separately from the
	 * Android input type.
	 */
	private NumberInputTypes inputType = NumberInputTypes.INTEGER_TYPE;
	/**
	 * Null until a date is passed in or picked; setDateFormat reformats only when it is set.
	 */
	private Date curDate = null;
	AlertDialog.Builder mAlert;
	MyNumberPicker numberPicker;
	private String timeFormat = DEFAULT_TIME_FORMAT;
	private String dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
	private TimerData curTimeDuration = new TimerData();
	private String alertHeader;
	
	public NumberRangeEditText(Context context) {
		super(context);
		init(context);
	}
	/**
	 * setDoubleRange switches to DOUBLE_TYPE before updateDisplay, so the minimum shows in decimal
	 * format.
	 */
	public NumberRangeEditText(Context context, 
			String header, double min_range, double max_range) {
		super(context);
		init(context);
		setDoubleRange(min_range,max_range);
		alertHeader = header;
		updateDisplay(min_range);
	}	
	public NumberRangeEditText(Context context, 
			String header, int min_range, int max_range) {
		super(context);
		init(context);
		setIntRange(min_range,max_range);
		alertHeader = header;
		updateDisplay(min_range);
	}
	/**
	 * The mode is set first because updateDisplay(Date) writes nothing outside the date modes.
	 */
	public NumberRangeEditText(Context context, 
			String header, Date date) {
		super(context);
		init(context);
		setInputType(NumberInputTypes.DATE_TIME_TYPE);
		curDate = date;
		alertHeader = header;
		updateDisplay(date);
	}
	public NumberRangeEditText(Context context, AttributeSet attr) {
		super(context,attr);
		init(context);
	}
	public NumberRangeEditText(Context context, AttributeSet attr, int def) {
		super(context,attr, def);
		init(context);
	}
	/**
	 * Leaves the field in INTEGER_TYPE with range 1..1 showing "1" until a constructor or setter
	 * changes it. Focus is turned off, so a tap reaches onClick instead of starting text entry.
	 */
	private void init(Context context) {
		mContext = context;
		this.setOnClickListener(this);
		this.setSingleLine();
		this.setCursorVisible(true);
		this.setInputType(InputType.TYPE_CLASS_NUMBER);
		this.setEnabled(true);
		this.setFocusable(false);
		this.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		
		this.setEnabled(true);
		this.setIntRange(1,1);
		alertHeader = "";
		updateDisplay(1);
	}

	/**
	 * Writes only in the numeric modes; in the other modes the text stays as it was.
	 */
	public void updateDisplay(int number) {
		switch (this.inputType) {
			case INTEGER_TYPE:
			case DOUBLE_TYPE:
				setText("" + number);
				break;
		}
	}
	public void updateDisplay(double number) {
		switch (this.inputType) {
			case INTEGER_TYPE:
				// The cast truncates toward zero: 3.9 shows as "3" and -2.7 as "-2".
				setText("" + (int) number);
				break;
			case DOUBLE_TYPE:
				// Shows at most two decimals and drops trailing zeros: 3.14159 shows as "3.14" and
				// 4.0 as "4". The point is always '.', so getDouble reads the text back.
				setText(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(number));
				break;
		}
	}
	public void updateDisplay(Date date) {
		String date_str;
		switch (this.inputType) {
			case DATE_TYPE:
				// DATE_TYPE uses the default locale's short date style, so its text varies by
				// device; DATE_TIME_TYPE uses dateTimeFormat with Locale.US.
				date_str = SimpleDateFormat.getDateInstance(
						DateFormat.SHORT).format(date);
				setText(date_str);
				break;
			case DATE_TIME_TYPE:
				SimpleDateFormat sdf = new SimpleDateFormat(
						dateTimeFormat, Locale.US);
				setText(sdf.format(date));
				break;
		}
	}
	public void updateDisplay(TimerData data) {
		switch (this.inputType) {
		case TIME_DURATION_TYPE:
			setText(AppHelper.getTimeString(data.getDurationSeconds()));
			break;
		}
	}
	public void setDoubleRange(double dMin, double dMax) {
		this.doubleMinValue = dMin;
		this.doubleMaxValue = dMax;
		this.setInputType(NumberInputTypes.DOUBLE_TYPE);
	}
	public void setIntRange(int iMin, int iMax) {
		this.intMinValue = iMin;
		this.intMaxValue = iMax;
		this.setInputType(NumberInputTypes.INTEGER_TYPE);
	}
	/**
	 * Records the mode, then sets the keyboard class through the inherited int overload of the
	 * same name.
	 */
	public void setInputType(NumberInputTypes type) {
		this.inputType = type;
		switch (type) {
			case DATE_TYPE:
				setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
				break;
			case DATE_TIME_TYPE:
				setInputType(InputType.TYPE_NULL);
				break;
			case DOUBLE_TYPE:
				this.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case INTEGER_TYPE:
				setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case TIME_DURATION_TYPE:
				setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
				break;
		}
	}
	
	/**
	 * Reformats the current date right away, once there is one. Only DATE_TIME_TYPE uses this
	 * format.
	 */
	public void setDateFormat(String format) {
		dateTimeFormat = format;
		if (curDate != null)
			setDate(curDate);
	}
	public void setHeader(String header) {
		alertHeader = header;
	}
	
	/**
	 * Text that doesn't parse gives 0.0, the same as a real zero.
	 */
	public double getDouble() {
		double d = 0.0;
		try {
			d = Double.parseDouble(getText().toString());
		}
		catch (Exception e) {
		}
		return d;
	}
	/**
	 * Parts are stored as given, without carrying over: (0, 90, 0) stays 90 minutes, and
	 * getDurationSeconds still gives 5400.
	 */
	public void setDuration(int hour, int min, int sec) {
		setInputType(NumberInputTypes.TIME_DURATION_TYPE);
		this.curTimeDuration.hour = hour;
		curTimeDuration.min = min;
		curTimeDuration.sec = sec;
		updateDisplay(curTimeDuration);
	}
	/**
	 * Splits seconds into parts. Example: 3725 gives hour 1, min 62 - 60 = 2, sec 3725 - 120 -
	 * 3600 = 5.
	 */
	public void setDuration(int seconds) {
		setInputType(NumberInputTypes.TIME_DURATION_TYPE);
		curTimeDuration.hour = seconds/3600;
		curTimeDuration.min = (seconds/60) - curTimeDuration.hour * 60;
		curTimeDuration.sec = seconds - curTimeDuration.min * 60 - 
				curTimeDuration.hour * 3600;
		updateDisplay(curTimeDuration);
	}
	/**
	 * Returns the stored object itself, so changes made by the caller reach this field without
	 * updating its text.
	 */
	public TimerData getDuration() {
		return curTimeDuration;
	}
	public int getDurationSeconds() {
		return curTimeDuration.hour * 3600 + curTimeDuration.min * 60 + 
				curTimeDuration.sec;
	}
	/**
	 * Only the date modes store the value; in the other modes the call does nothing and curDate
	 * stays unchanged.
	 */
	public void setDate(Date date) {
		switch (inputType) {
		case DATE_TYPE:
			this.curDate = date;
			updateDisplay(this.curDate);
			break;
		case DATE_TIME_TYPE:
			this.curDate = date;
			updateDisplay(this.curDate);
			break;
		}
	}
	

	/**
	 * A parsed date goes into curDate and outDate; the text is read in the format updateDisplay
	 * writes. Returns false for non-date types or text that doesn't parse.
	 */
	public boolean getDate(Date outDate) {
		boolean bRet = false;
		switch (inputType) {
		case DATE_TYPE:
		case DATE_TIME_TYPE:
			try {
				DateFormat format = inputType == NumberInputTypes.DATE_TYPE
						? SimpleDateFormat.getDateInstance(DateFormat.SHORT)
						: new SimpleDateFormat(dateTimeFormat, Locale.US);
				this.curDate = format.parse(getText().toString());
				// outDate is changed in place, so the caller must pass an existing Date.
				outDate.setTime(curDate.getTime());
				bRet = true;
			}
			catch (Exception e) {
			}
			break;
		}
        return bRet;
	}
	
	/**
	 * Text that doesn't parse as an integer, such as "" or "3.5", gives 0.
	 */
	public int getInt() {
		int i = 0;
		try {
			i = Integer.parseInt(getText().toString());
		}
		catch (Exception e) {
		}
		return i;
	}

	@Override
	public void onClick(View v) {
		switch (inputType) {
		case INTEGER_TYPE:
		case DOUBLE_TYPE:
			TableLayout.LayoutParams alertParams
			= new TableLayout.LayoutParams();
			alertParams.width = TableLayout.LayoutParams.MATCH_PARENT;
			alertParams.height = TableLayout.LayoutParams.MATCH_PARENT;
			
			// A new builder and picker on every tap, so nothing from an earlier dialog carries
			// over.
			mAlert = new AlertDialog.Builder(mContext);
			numberPicker = new MyNumberPicker(mContext);      	
	        if (inputType == NumberInputTypes.INTEGER_TYPE) {
	        	numberPicker.setRange(intMinValue, intMaxValue);
	        }
	        else {
	        	numberPicker.setRange(doubleMinValue, doubleMaxValue);
	        }
	        numberPicker.setHeader(alertHeader);
	        // The picker starts at the value in the text; if that doesn't parse, it starts at the
	        // range minimum.
	        try {
	        	if (this.inputType == NumberInputTypes.INTEGER_TYPE) {
	        		numberPicker.setValue(Integer.parseInt(getText().toString()));
	        	}
	        	else {
	        		numberPicker.setValue(
	        				Double.parseDouble(getText().toString()));
	        	}
	        }
	        catch (Exception e) {
	        	if (inputType == NumberInputTypes.INTEGER_TYPE) {
	        		numberPicker.setValue(intMinValue);
	        	}
	        	else {
	        		numberPicker.setValue(doubleMinValue);
	        	}
	        }
	        mAlert.setPositiveButton(
	        		"Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							// A failure reading the picker is ignored and the text keeps its old
							// value.
							try {
								if (inputType == NumberInputTypes.INTEGER_TYPE) {
									updateDisplay(numberPicker.getInt());
								}
	    	        			else {
	    	        				updateDisplay(numberPicker.getDouble());
	    	        			}
							}
							catch (Exception e) {
							}
						}
					});
	        mAlert.setView(numberPicker);
	        mAlert.setNegativeButton(
	        		"Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							dialog.cancel();
						}
					});
			mAlert.show();
			break;
		case DATE_TYPE:
		case DATE_TIME_TYPE:
			// The picker starts at today's date, not at curDate. The picked date has a midnight
			// time, including in DATE_TIME_TYPE.
			DatePickerDialog dp = new DatePickerDialog(
					mContext, 
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(
								DatePicker view, 
								int year, 
								int monthOfYear, 
								int dayOfMonth) {
							// Date(int, int, int) counts years from 1900
							curDate = 
									new Date(
											year - 1900, 
											monthOfYear, 
											dayOfMonth);
							updateDisplay(curDate);
						}
					}, 
					Calendar.getInstance().get(
							Calendar.YEAR), 
					Calendar.getInstance().get(
							Calendar.MONTH), 
					Calendar.getInstance().get(
							Calendar.DAY_OF_MONTH));
			dp.show();
			break;
		case TIME_DURATION_TYPE:
			// The duration dialog starts from curTimeDuration; when it notifies its observers,
			// hour, min and sec are copied back and the text is redrawn.
			TimerAlert alert = new TimerAlert(
					mContext, 
					this.curTimeDuration);
			alert.setAlertHeader(alertHeader);
			alert.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					if (observable instanceof TimerAlert) {
						TimerAlert alert = (TimerAlert) observable;
						curTimeDuration.hour = alert.hour;
						curTimeDuration.min = alert.min;
						curTimeDuration.sec = alert.sec;
						updateDisplay(curTimeDuration);
					}
				}
			});
			alert.show();
  		default:
  			break;
		}
	}
}
