/*
 * Turns a held touch into repeated calls of a Repeatable's performAction. A press posts the first
 * call at once, then one after firstDelayMs, then one every intervalMs, so the defaults fire at 0,
 * 200, 300, 400 ms and so on. Release, cancel or outside removes the pending call and re-arms
 * firstCall for the next press.
 */
package com.velvalor;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class TouchRepeatHandler implements View.OnTouchListener, Runnable {

	private Handler handler = new Handler();
	private boolean firstCall = true;
	private int firstDelayMs = 200;
	private int intervalMs = 100;

	public void setFirstDelayMs(int delay) {
		this.firstDelayMs = delay;
	}

	public void setIntervalMs(int delay) {
		this.intervalMs = delay;
	}

	public TouchRepeatHandler(Repeatable rp) {
		actionHandler = rp;
	}

	private Repeatable actionHandler;

	public interface Repeatable {
		void performAction();
	}

	@Override
	public void run() {
		actionHandler.performAction();
		// Only the gap after the first action uses firstDelayMs; every later gap uses intervalMs.
		if (firstCall) {
			this.handler.postDelayed(this, firstDelayMs);
			firstCall = false;
		} else {
		this.handler.postDelayed(this, intervalMs);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			consumed = true;
			handleDown();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			handleUp();
			v.setPressed(false);
			consumed = true;
			break;
		}
		return consumed;
	}

	private void handleDown() {
		this.handler.removeCallbacks(this);
		this.handler.post(this);
	}

	private void handleUp() {
		this.handler.removeCallbacks(this);
		firstCall = true;
	}

}
