/*
 * Shows a stopwatch or countdown as text above Start/Stop, Reset and Set buttons, and
 * getQuickTimer can wrap it in a dialog. Time is kept in startTime, the wall clock when the
 * current run began, and offset, the milliseconds already counted up or still left to count down.
 * Pausing folds the finished run into offset. While running, a MyTimer re-posts itself every
 * interval ms, recomputes the hour, minute, second and millisecond fields, and redraws. When a set
 * countdown reaches zero, a Blinker rings, vibrates and blinks the text, then reset restores the
 * last set time.
 */
package com.velvalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

public class TimerView extends LinearLayout implements View.OnClickListener,
		Observer {

	private static final int START_BTN_VIEW_ID = 0;
	private static final int RESET_BTN_VIEW_ID = 1;
	private static final int SET_BTN_VIEW_ID = 2;
	/**
	 * Tick period of MyTimer; a countdown's zero crossing is detected within about this many
	 * milliseconds.
	 */
	private int interval = 100; // milliseconds
	private long startTime;
	/**
	 * Counting up, the milliseconds run before the current start; counting down, the milliseconds
	 * left at the current start, e.g. 90000 for a 1 m 30 s countdown.
	 */
	private long offset;
	private int hours;
	private int minutes;
	private int seconds;
	private int milliseconds;
	private TextView timerTxt;
	private Button startStopBtn;
	private Button resetBtn;
	private Button setBtn;
	private static final int TEXT_SIZE = 30;
	private static final int MAX_ALARM_BLINK_COUNT = 20;
	/**
	 * Once isSet is true, reset returns to this countdown instead of a zero count-up.
	 */
	private TimerData lastSetTimer = new TimerData();
	boolean running = false;
	boolean alarmOn = false;
	private Blinker blinker;
	private Activity mContext;
	private boolean countUp = true; /* flag indicating if timer is counting up */
	private Observer timerObserver;

	public TimerView(Activity context) {
		super(context);
		mContext = context;
		initialize();
	}

	public TimerView(Activity context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		initialize();
	}

	/**
	 * The caller must create and show the dialog; Close also resets the view, which silences a
	 * ringing alarm.
	 */
	public static AlertDialog.Builder getQuickTimer(Activity activity,
			int hour, int min, int sec, Observer tObserver) {
		AlertDialog.Builder mAlert = new AlertDialog.Builder(activity);
		final TimerView tv = new TimerView(activity);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		TableLayout.LayoutParams params = new TableLayout.LayoutParams();

		params.width = TableLayout.LayoutParams.MATCH_PARENT;
		params.height = TableLayout.LayoutParams.MATCH_PARENT;
		layout.setLayoutParams(params);
		tv.setTimer(hour, min, sec);
		tv.setTimerObserver(tObserver);
		layout.addView(tv);

		mAlert.setTitle("Timer");
		mAlert.setView(layout);

		mAlert.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						tv.reset();
					}
				});

		return mAlert;
	}

	public void setTimerObserver(Observer obs) {
		this.timerObserver = obs;
	}

	public void setCountUp(boolean flag) {
		this.countUp = flag;
	}

	/**
	 * reset runs before the new values are stored, so it briefly reloads any older set time, which
	 * the next lines overwrite. Example: 0, 1, 30 gives offset (0 + 60 + 30) * 1000 = 90000 and a
	 * countdown display of "1 m 30 s".
	 */
	public void setTimer(int hour, int min, int sec) {
		this.running = false;
		reset();
		lastSetTimer.isSet = true;
		lastSetTimer.hour = hour;
		lastSetTimer.min = min;
		lastSetTimer.sec = sec;
		offset = getMilliseconds(lastSetTimer);
		setTime(lastSetTimer);
		this.countUp = false;
		updateTime();

	}

	/**
	 * The button ids 0, 1 and 2 are what onClick switches on. The text and all three buttons share
	 * one params object with weight 1, so the buttons split the row's width equally.
	 */
	private void initialize() {
		this.setOrientation(TableLayout.VERTICAL);
		timerTxt = new TextView(mContext);
		startStopBtn = new Button(mContext);
		resetBtn = new Button(mContext);
		setBtn = new Button(mContext);

		startStopBtn.setText("Start");
		startStopBtn.setId(START_BTN_VIEW_ID);
		resetBtn.setText("Reset");
		resetBtn.setId(RESET_BTN_VIEW_ID);
		setBtn.setText("Set");
		setBtn.setId(SET_BTN_VIEW_ID);

		startStopBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		setBtn.setOnClickListener(this);

		timerTxt.setBackgroundColor(Color.TRANSPARENT);
		timerTxt.setTextColor(Color.WHITE);
		
		TableLayout.LayoutParams mainParams = new TableLayout.LayoutParams();
		mainParams.height = TableLayout.LayoutParams.WRAP_CONTENT;
		mainParams.width = TableLayout.LayoutParams.MATCH_PARENT;
		this.setLayoutParams(mainParams);		

		TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		params.height = TableLayout.LayoutParams.MATCH_PARENT;
		params.width = TableLayout.LayoutParams.MATCH_PARENT;
		params.weight = 1;
		timerTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		LinearLayout buttonlayout = new LinearLayout(mContext);
		buttonlayout.setLayoutParams(mainParams);
		buttonlayout.setOrientation(LinearLayout.HORIZONTAL);

		timerTxt.setLayoutParams(params);
		timerTxt.setTextSize(TEXT_SIZE);

		startStopBtn.setLayoutParams(params);
		resetBtn.setLayoutParams(params);
		setBtn.setLayoutParams(params);

		this.addView(timerTxt);

		buttonlayout.addView(startStopBtn);
		buttonlayout.addView(resetBtn);
		buttonlayout.addView(setBtn);
		this.addView(buttonlayout);
		this.setVisibility(TableLayout.VISIBLE);
	}

	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case START_BTN_VIEW_ID:
			// Must run before the branch below, which reads the running value it has just flipped.
			toggleStartStop();

			if (this.running) {
				startTime = System.currentTimeMillis();
				startTimer();
			} else {
				if (countUp) {
					// Example: counting up from offset 0, stopping 5000 ms after start leaves
					// offset 5000 for the next run to add to.
					offset += System.currentTimeMillis() - startTime;
				} else {
					// Example: counting down from offset 90000, stopping 10000 ms after start
					// leaves offset 80000 remaining.
					offset += startTime - System.currentTimeMillis();
				}
			}
			break;

		case RESET_BTN_VIEW_ID:
			this.running = false;
			reset();
			updateTime();
			break;

		case SET_BTN_VIEW_ID:
			if (this.running) {
				this.running = false;
				startStopBtn.setText("Resume");
				// The interrupted run is folded into offset, as a pause does.
				offset += countUp ? System.currentTimeMillis() - startTime : startTime - System.currentTimeMillis();
			}
			// The dialog opens with the last set time. This view and the optional external
			// observer are both registered, so choosing a time ends in update and setTimer here.
			final TimerAlert alert = new TimerAlert(mContext, this.lastSetTimer);
			alert.setAlertHeader("Set Countdown Timer");
			alert.addObserver(this); /*For set timer button */
			if(timerObserver != null) {
				alert.addObserver(this.timerObserver);
			}
			alert.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Stops sound and vibration if an alarm ever ran. isSet is never cleared here, so after one
	 * countdown has been set, reset always returns to countdown mode with the full set time in
	 * offset.
	 */
	public void reset() {
		startStopBtn.setText("Start");
		startStopBtn.setEnabled(true);
		this.running = false;
		this.alarmOn = false;
		this.countUp = true;
		this.seconds = 0;
		this.minutes = 0;
		this.hours = 0;
		this.milliseconds = 0;
		this.startTime = 0;
		this.offset = 0;

		if (blinker != null) {
			blinker.turnOffAlarm();
		}

		if (this.lastSetTimer.isSet) {
			this.countUp = false;
			setTime(this.lastSetTimer);
			offset = getMilliseconds(this.lastSetTimer);
		}
	}

	/**
	 * Shows only the units from the largest nonzero one down, e.g. 0 h 2 m 5 s gives "2 m 5 s".
	 * Math.abs lets a negative leading unit count as nonzero; below one second only a negative
	 * millisecond value is shown, as "-0.250".
	 */
	private void updateTime() {
		String txt;
		if (Math.abs(hours) > 0) {
			txt = String.format("%d h %d m %d s", hours, minutes, seconds);
		} else if (Math.abs(minutes) > 0) {
			txt = String.format("%d m %d s", minutes, seconds);
		} else if (Math.abs(seconds) > 0) {
			txt = String.format("%d s", seconds);
		} else {
			if (milliseconds < 0) {
				txt = String.format("-0.%03d", Math.abs(milliseconds));
			} else {
				txt = String.format("0 s");
			}
		}
		timerTxt.setText(txt);
	}

	/**
	 * Java's truncating division gives every unit the sign of a negative total, so only the
	 * leading nonzero unit keeps its minus. Example: -61500 ms yields minutes -1, seconds -1, ms
	 * -500, which become -1, 1, 500.
	 */
	private void adjustForNegativeTime() {
		if (hours < 0) {
			minutes = Math.abs(minutes);
			seconds = Math.abs(seconds);
			milliseconds = Math.abs(milliseconds);
		} else if (minutes < 0) {
			seconds = Math.abs(seconds);
			milliseconds = Math.abs(milliseconds);
		} else if (seconds < 0) {
			milliseconds = Math.abs(milliseconds);
		}
	}

	private void startTimer() {
		MyTimer t = new MyTimer();
		t.initialize(this.interval);
		// The first tick goes through runOnUiThread; later ticks are posted by MyTimer's own
		// Handler.
		mContext.runOnUiThread(t);
	}

	private void countDownTimer() {
		if (this.running) {
			// Remaining time; e.g. offset 90000 and 30500 ms since start give 59500, so hours 0,
			// minutes 0, seconds 59, ms 500.
			long millis = startTime + offset - System.currentTimeMillis();
			this.seconds = (int) (millis / 1000);
			this.milliseconds = (int) (millis % 1000);
			// seconds first holds the total seconds, and is cut down to the remainder within the
			// minute only after hours and minutes are taken from it.
			this.hours = seconds / 3600;
			this.minutes = (this.seconds - (this.hours * 3600)) / 60;
			this.seconds = (this.seconds - (this.minutes * 60)) % 60;
			if (millis < 0) {
				adjustForNegativeTime();
			}
		}
	}

	private void countUpTimer() {
		if (this.running) {
			long millis = System.currentTimeMillis() - startTime + offset;
			this.seconds = (int) (millis / 1000);
			this.milliseconds = (int) (millis % 1000);
			this.hours = seconds / 3600;
			this.minutes = (this.seconds - (this.hours * 3600)) / 60;
			this.seconds = (this.seconds - (this.minutes * 60)) % 60;
			if (millis < 0) {
				adjustForNegativeTime();
			}
		}
	}

	private void toggleStartStop() {
		if (this.running) {
			this.running = false;
			startStopBtn.setText("Resume");
		} else {
			this.running = true;
			startStopBtn.setText("Stop");
		}
	}

	private void blinkTime(boolean show) {
		String txt;
		if (show) {
			txt = "0";
		} else {
			txt = " ";
		}
		timerTxt.setText(txt);
	}

	private void setOffAlarm() {
		if (blinker == null) {
			blinker = new Blinker();
		}
		blinker.turnOffAlarm();
		blinker.setOffAlarm();
	}

	/**
	 * Example: 1 h 2 m 3 s gives (3600 + 120 + 3) * 1000 = 3723000.
	 */
	private long getMilliseconds(int hour, int min, int sec, int milliseconds) {
		return (hour * (3600) + min * (60) + sec) * 1000 + milliseconds;
	}

	private long getMilliseconds(TimerData data) {
		return getMilliseconds(data.hour, data.min, data.sec, 0);
	}

	private void setTime(TimerData data) {
		this.hours = data.hour;
		this.minutes = data.min;
		this.seconds = data.sec;
		this.milliseconds = 0;
	}

	/**
	 * Each run is one 500 ms step of the alarm, re-posted while alarmOn stays true, for up to 20
	 * steps (about ten seconds). Once the limit is hit or alarmOn is cleared, it stops the sound,
	 * shows "0" and resets the view.
	 */
	private class Blinker implements Runnable {
		Handler handler;
		private int alarmBlinkCount;
		private int alarmInterval;
		private MediaPlayer player;

		public Blinker() {
			handler = new Handler();
			alarmBlinkCount = 0;
			alarmInterval = 500;
		}

		/**
		 * The player is released and nulled so that the next alarm builds a new one.
		 */
		public void turnOffAlarm() {
			Vibrator v = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.cancel();
			if (player != null) {
				if (player.isPlaying()) {
					Toast.makeText(mContext, "Stopping alarm", Toast.LENGTH_LONG)
							.show();
					player.stop();
				}
				player.release();
				player = null;
			}
		}

		/**
		 * Start stays disabled until reset re-enables it. Removing pending posts first keeps a
		 * repeated alarm from running two blink chains.
		 */
		public void setOffAlarm() {
			alarmOn = true;
			alarmBlinkCount = 0;
			startStopBtn.setEnabled(false);
			handler.removeCallbacks(this);
			handler.post(this);
		}

		/**
		 * Plays the default alarm ringtone, looping, but only when the alert stream's volume is
		 * nonzero. Otherwise an unstarted player is returned, and any exception gives null, which
		 * turnOffAlarm skips.
		 */
		private MediaPlayer playAlarmSound() {
			MediaPlayer player;
			try {
				Uri alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
				player = new MediaPlayer();
				player.setDataSource(mContext, alert);
				final AudioManager audioManager = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);

				if (audioManager.getStreamVolume(Defaults.ALERT_STREAM_TYPE) != 0) {
					player.setAudioStreamType(Defaults.ALERT_STREAM_TYPE);
					player.setLooping(true);
					player.prepare();
					player.start();
				}

			} catch (Exception e2) {
				player = null;
			}
			return player;
		}

		public void run() {
			boolean shown = true;
			if (alarmOn) {
				if (alarmBlinkCount < MAX_ALARM_BLINK_COUNT) {

					if (alarmBlinkCount == 0) {
						player = playAlarmSound();
					}
					Vibrator v = (Vibrator) mContext
							.getSystemService(Context.VIBRATOR_SERVICE);
					long dat[] = { 400, 100 };
					// A repeat index other than -1 keeps the vibration going until cancel in
					// turnOffAlarm.
					v.vibrate(dat, 1);
					alarmBlinkCount++;

					// The first step sets the count to 1 and so blanks the text; even counts show
					// "0".
					if (alarmBlinkCount % 2 == 0) {
						shown = true;
					} else {
						shown = false;
					}

					blinkTime(shown);
					handler.postDelayed(this, alarmInterval);
				} else {
					turnOffAlarm();
					blinkTime(true);
					reset();
					updateTime();
				}
			} else {
				turnOffAlarm();
				blinkTime(true);
				reset();
				updateTime();
			}
		}
	}

	/**
	 * Each run recomputes and redraws, then re-posts itself after mInterval. Once running is
	 * false, it stops re-posting. A countdown with no set time is never stopped here and runs on
	 * into negative values.
	 */
	private class MyTimer implements Runnable {
		Handler handler;
		private int mInterval;

		public MyTimer() {
			handler = new Handler();
		}

		public void initialize(int timer_interval) {
			mInterval = timer_interval;
			handler.removeCallbacks(this);
		}

		public void run() {
			if (running) {
				if (countUp) {
					countUpTimer();
				} else {
					countDownTimer();
				}

				if (!countUp) {
					if (lastSetTimer.isSet) {
						// A reading with no positive unit, such as -40 ms leaving ms -40 and the
						// rest 0, ends the countdown: display zeroed, timer stopped, alarm
						// started, and no further post.
						if ((minutes > 0 || seconds > 0 || hours > 0 || milliseconds > 0)) {
							updateTime();
						} else {
							hours = seconds = minutes = milliseconds = 0;
							running = false;
							setOffAlarm();
							handler.removeCallbacks(this);
							Toast.makeText(mContext, "Times up!",
									Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						updateTime();
					}
				} else {
					updateTime();
				}
				handler.postDelayed(this, this.mInterval);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof TimerAlert) {
			TimerAlert alert = (TimerAlert) observable;
			setTimer(alert.hour, alert.min, alert.sec);
		}
	}
}
