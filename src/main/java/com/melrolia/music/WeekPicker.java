/*
 * Wraps a NumberPicker, inflated from the time_picker layout, as a spinner over a caller-supplied
 * array of labels. The picker's value runs from 1 to the array length and each value shows the
 * label at value minus 1, so getValue and setValue exchange that 1-based position rather than the
 * label.
 */
package com.melrolia.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class WeekPicker extends FrameLayout {

    // state
    private boolean mIsEnabled = DEFAULT_ENABLED_STATE;

    private final NumberPicker mWeekSpinner;

    private static final boolean DEFAULT_ENABLED_STATE = true;

    public WeekPicker(Context context,String[] fihtWeek) {
        this(context, null, fihtWeek);
    }

    public WeekPicker(Context context, AttributeSet attrs,String[] fihtWeek) {
        super(context, attrs);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker, this, true);

        // minute
        mWeekSpinner = (NumberPicker) findViewById(R.id.minute);
        // Value 1 shows fihtWeek[0]; with three labels the range is 1 to 3.
        mWeekSpinner.setMinValue(1);
        mWeekSpinner.setMaxValue(fihtWeek.length);
        mWeekSpinner.setDisplayedValues(fihtWeek);
        mWeekSpinner.setOnLongPressUpdateInterval(100);
        // NumberPicker draws displayed values in place of formatted numbers when both are set, so
        // this formatter does not change the labels shown here.
        mWeekSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
        mWeekSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
            }
        });

        // update controls to initial state
        if (!isEnabled()) {
            // mIsEnabled starts from the constant true, so this call is reached only if
            // DEFAULT_ENABLED_STATE changes.
            setEnabled(false);
        }

    }


    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Only this view's own onPopulateAccessibilityEvent runs, children are not visited, and
        // true reports the event as fully populated.
        onPopulateAccessibilityEvent(event);
        return true;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
    }

    public int getValue(){
        return mWeekSpinner.getValue();
    }
    public void setValue(int value){
        mWeekSpinner.setValue(value);
    }
}
