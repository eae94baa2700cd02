/*
 * Shows a number with up and down buttons and an editable text field, holding either an int or a
 * double. isInt picks the mode and is switched by whichever setRange or setIncrement overload ran
 * last. A press on a button steps once, then repeats after 200 ms every incrementDelayMs until
 * release. incrementScore consults the optional LimitChecker, clamps to the range, toasts at the
 * ends and redraws the text. Typed text is parsed back through onTextChanged, and the public
 * getters re-parse the text and clamp it to the range.
 */
package com.velvalor;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

/**
 * Custom number picker with delayed repeat on the up/down buttons and limit callbacks.
 */
public class MyNumberPicker extends LinearLayout implements  TextWatcher {

    private Button upBtn;
    private Button downBtn;
    private EditText numberTxt;
    private TextView headerTxt;
    private Context mContext;
    private View number_picker_view;
    private String header;
    private int current_value = 1;
    private double current_dvalue = 1.0;
    /**
     * The bounds apply only after setRange sets minSet and maxSet, which it always sets together.
     */
    private int iMin = -1, iMax=-1, iIncrement=1;
    private double dMin = -1.0, dMax = -1.0, dIncrement = 0.50;
    /**
     * increment holds the direction of the current press, set by Repeater on ACTION_DOWN, not a
     * step size.
     */
    private boolean minSet = false, maxSet = false, increment = false;

    /**
     * The gap between repeated steps once the initial 200 ms hold has passed.
     */
    private int incrementDelayMs = 80;
    private LimitChecker limitChecker = null;

    /**
     * True from the first repeat until release. While it is set, onTextChanged does not parse the
     * text that updateDisplay writes on each step.
     */
    private boolean buttonPressed = false;
    private boolean isInt = true;

    public MyNumberPicker(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initialize();
    }

    public MyNumberPicker(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    public MyNumberPicker(Context context, int min, int max) {
        super(context);

        mContext = context;
        initialize();
        setRange(min, max);
        // The value starts at min directly, without going through the clamp.
        current_value = min;
        updateDisplay();
    }

    public MyNumberPicker(Context context, double min, double max, double increment) {
        super(context);

        mContext = context;
        initialize();
        setRange(min, max);
        // The field is set directly. The mode stays double because setRange(double) already
        // switched it.
        dIncrement = increment;
        current_dvalue = min;
        updateDisplay();
    }

    public void setHeader (String header) {
        this.header = header;
        headerTxt.setText(header);
    }

    /**
     * The value is stored as given. In int mode, setText fires onTextChanged, which stores the
     * parsed, clamped value, e.g. 25 with range 1..10 leaves current_value at 10.
     */
    public void setValue (int v) {
        current_value = v;
        updateDisplay();
    }

    public void addLimitChecker (LimitChecker lm) {
        this.limitChecker = lm;
    }

    public void setValue (double v) {
        current_dvalue = v;
        updateDisplay();
    }

    /**
     * Switches to int mode and enables both bounds.
     */
    public void setRange (int min, int max) {
        isInt = true;
        this.iMax = max;
        this.iMin = min;
        minSet = maxSet = true;
    }

    public void setRange (double min, double max) {
        isInt = false;
        this.dMin = min;
        this.dMax = max;
        minSet = maxSet = true;
    }

    /**
     * Also switches to double mode, so calling it after setRange(int) changes which bounds apply.
     */
    public void setIncrement (double inc) {
        isInt = false;
        this.dIncrement = inc;
    }

    public int getMinInt () {
        return this.iMin;
    }
    public int getMaxInt () {
        return this.iMax;
    }
    public double getMinDouble () {
        return this.dMin;
    }
    public double getMaxDouble () {
        return this.dMax;
    }

    public void setIncrement (int inc) {
        isInt = true;
        this.iIncrement = inc;
    }

    /**
     * Parses the text and clamps it to [min, max] once a range is set, e.g. "25" with range 1..10
     * gives 10. Text that cannot be parsed returns current_value unchanged and unclamped.
     */
    private int getInt (int min, int max) {
        int num = this.current_value;

        try {
            num = Integer.parseInt(this.numberTxt.getText().toString());
            if (minSet && num < min) {
                num = min;
            } else if (maxSet && num > max) {
                num = max;
            }
        } catch (Exception e) {}

        return num;
    }

    /**
     * Works like the int version, e.g. "3.7" with range 0..2.5 gives 2.5. Unparseable text keeps
     * current_dvalue.
     */
    private double getDouble (double min, double max) {
        double num = this.current_dvalue;

        try {
            num = Double.parseDouble(this.numberTxt.getText().toString());
            if (minSet && num < min) {
                num = min;
            } else if (maxSet && num > max) {
                num = max;
            }
        } catch (Exception e) {}

        return num;
    }

    /**
     * Returns false in double mode whatever the value is, and the double overload returns false in
     * int mode.
     */
    public boolean isInRange(int value) {
        return isInt && value >= iMin && value <= iMax;
    }

    public boolean isInRange(double value) {
        return !isInt && value >= dMin && value <= dMax;
    }

    public int getInt () {
        // In double mode the value is truncated toward zero, e.g. 2.75 gives 2.
        return isInt ? getInt(iMin, iMax) : (int) getDouble(dMin, dMax);
    }

    public double getDouble () {
        return isInt ? (double) getInt(iMin, iMax) : getDouble(dMin, dMax);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setOrientation(VERTICAL);

        // With attachToRoot true, the returned view is this layout, so the lookups below search
        // its own children.
        number_picker_view = inflater.inflate(R.layout.my_number_picker, this, true);

        upBtn = (Button) number_picker_view.findViewById(R.id.numberPickerUpBtn);
        downBtn = (Button) number_picker_view.findViewById(R.id.numberPickerDownBtn);
        numberTxt = (EditText) number_picker_view.findViewById(R.id.numberPickerNumber);

        numberTxt.addTextChangedListener(this);
        numberTxt.setSelectAllOnFocus(true);
        headerTxt = (TextView) number_picker_view.findViewById(R.id.numberPickerHeader);
        // dont allow keyboard on load.
        numberTxt.clearFocus();

        upBtn.setOnTouchListener(new Repeater());
        // Unfocusable buttons keep focus, and the keyboard, from moving when they are tapped.
        upBtn.setFocusable(false);
        downBtn.setOnTouchListener(new Repeater());
        downBtn.setFocusable(false);
    }

    private void updateDisplay () {
        if (this.isInt)
            numberTxt.setText("" + current_value);
        else {
            // At most two decimals and no trailing zeros, e.g. 1.50 shows "1.5", 2.0 shows "2" and
            // 1.234 shows "1.23".
            DecimalFormat formatter = new DecimalFormat("#.##");
            numberTxt.setText ("" + formatter.format(this.current_dvalue));
        }
    }

    // ****************************************************************************************
    // Listener Type Methods  
    // ****************************************************************************************

    /**
     * Repeats the increment while an up/down button is held down.
     */
    public class Repeater implements OnTouchListener, Runnable
    {
        /**
         * Created on the thread that builds the picker, so each step runs there. Each button has
         * its own Repeater.
         */
        private Handler handler = new Handler();
        boolean firstCall = true;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;

            int view_id = v.getId();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    v.setPressed(true);
                    // Sets the shared direction that incrementScore reads on every step.
                    if (view_id == R.id.numberPickerUpBtn)
                        increment = true;
                    else
                        increment = false;
                    handleDown();
                    break;

                case MotionEvent.ACTION_UP :
                case MotionEvent.ACTION_CANCEL :
                case MotionEvent.ACTION_OUTSIDE:
                    handleUp();
                    v.setPressed(false);
                    break;
                default:
                    consumed = false;
                    break;
            }

            return consumed;
        }

        private void handleDown () {
            // Clears any pending step first, so a second down event cannot start a second repeat
            // chain.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        private void handleUp () {
            handler.removeCallbacks(this);
            // Reset so that the next press again waits 200 ms before fast repeat.
            firstCall = true;

            buttonPressed = false;
        }

        @Override
        public void run()
        {
            // Each run steps first and then reschedules itself. Holding for one second steps at 0,
            // 200, 280 … 1000 ms, about a dozen steps.
            incrementScore();
            if (firstCall) {
                //Button is in pressed state
                buttonPressed = true;
                handler.postDelayed(this, 200);
                firstCall = false;
            } else {
                handler.postDelayed(this, incrementDelayMs); 
            }
        }
    }

    /**
     * Steps the value up or down by one increment, respecting the limit checker and range,
     * and shows a toast when the range end is reached.
     */
    public void incrementScore () {
        // The limit checker is consulted first and gets the would-be value. Returning true blocks
        // the step. The range then allows a step whenever the value is below max, and a step past
        // max stops at max, so with max 10 and increment 3, stepping from 8 gives 10 and a toast.
        if (increment) {
            if (limitChecker != null &&
                    ((isInt && limitChecker.hitMaxLimit(this, current_value + iIncrement)) || (!isInt && limitChecker.hitMaxLimit(this, current_dvalue + dIncrement)))) {
                // do nothing
            } else if (maxSet) {
                if (isInt) {
                    if (current_value < iMax) {
                        current_value += iIncrement;
                        if (current_value >= iMax) {
                            current_value = iMax;
                            Toast.makeText(mContext, "Reached Max for " + header +
                                    ": " + iMax, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (current_dvalue < dMax) {
                    current_dvalue += dIncrement;
                    if (current_dvalue >= dMax) {
                        current_dvalue = dMax;
                        Toast.makeText(mContext, "Reached Max for " + header +
                                ": " + dMax, Toast.LENGTH_SHORT).show();
                    }
                }
                updateDisplay();
            } else {
                // Without a range, the value steps without bound.
                if (isInt) {
                    current_value += iIncrement;
                } else {
                    current_dvalue += dIncrement;
                }
                updateDisplay();
            }
        } else {
            // Mirrors the up path. hitMinLimit gets the value minus one increment. With min 1 and
            // increment 3, stepping from 3 gives 1 and a toast, and a value already at min does
            // not change and shows no toast.
            if (limitChecker != null &&
                    ((isInt && limitChecker.hitMinLimit(this, current_value - iIncrement)) || (!isInt && limitChecker.hitMinLimit(this, current_dvalue - dIncrement)))) {
                // do nothing
            } else if (minSet) {
                if (isInt) {
                    if (current_value > iMin) {
                        current_value -= iIncrement;
                        if (current_value <= iMin) {
                            current_value = iMin;
                            Toast.makeText(mContext, "Reached Min for " + header +
                                    ": " + iMin, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (current_dvalue > dMin) {
                    current_dvalue -= dIncrement;
                    if (current_dvalue <= dMin) {
                        current_dvalue = dMin;
                        Toast.makeText(mContext, "Reached Min for " + header +
                                ": " + dMin, Toast.LENGTH_SHORT).show();
                    }
                }
                updateDisplay();
            } else {
                if (isInt) {
                    current_value -= iIncrement;
                } else {
                    current_dvalue -= dIncrement;
                }
                updateDisplay();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typed text is parsed and clamped into the current value, and text that cannot be parsed
        // leaves it unchanged.
        if (!buttonPressed) {
            if (this.isInt)
                this.current_value = getInt();
            else
                this.current_dvalue = getDouble();
        }
    }

    /**
     * Both methods get the proposed next value as a double, so int values are widened. Returning
     * true blocks that step.
     */
    public interface LimitChecker {
        public boolean hitMinLimit(MyNumberPicker numPicker,  double nextValue);
        public boolean hitMaxLimit (MyNumberPicker numPicker, double nextValue);
    }

};
