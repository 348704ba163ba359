package com.melrolia.music.alarm;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.music.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * An alarm's time in an alarm_time row: the time in timeDisplay, in the system's 12- or 24-hour
 * style, and AM or PM in am_pm for the 12-hour style.
 */
public class DigitalClock extends LinearLayout {

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateTime(Calendar time) {
        boolean is24 = DateFormat.is24HourFormat(getContext());
        ((TextView) findViewById(R.id.timeDisplay)).setText(DateFormat.format(is24 ? "kk:mm" : "h:mm", time));
        TextView amPm = (TextView) findViewById(R.id.am_pm);
        amPm.setVisibility(is24 ? GONE : VISIBLE);
        amPm.setText(new DateFormatSymbols().getAmPmStrings()[time.get(Calendar.AM_PM)]);
    }
}
