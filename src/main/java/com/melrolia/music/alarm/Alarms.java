package com.melrolia.music.alarm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melrolia.music.R;

/**
 * The desk clock's alarms, read and updated through its content provider.
 */
public class Alarms {

    public static class AlarmColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.deskclock/alarm");
        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        /**
         * The repeat days as a DaysOfWeek bit set.
         */
        public static final String DAYS_OF_WEEK = "daysofweek";
        public static final String MESSAGE = "message";
        /**
         * The alarm sound, as a content URI string.
         */
        public static final String ALERT = "alert";
        /**
         * Where the label stands in the rows getAlarmsCursor returns.
         */
        public static final int ALARM_LABEL_INDEX = 4;
        static final String[] ALARM_QUERY_COLUMNS = {
                _ID, HOUR, MINUTES, DAYS_OF_WEEK, MESSAGE
        };
    }

    /**
     * Every alarm in time order, with the columns id, hour, minutes, days of week and label.
     */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        return contentResolver.query(AlarmColumns.CONTENT_URI, AlarmColumns.ALARM_QUERY_COLUMNS, null, null,
                AlarmColumns.HOUR + ", " + AlarmColumns.MINUTES + " ASC");
    }

    /**
     * The days an alarm repeats on: bit 0 is Monday through bit 6, Sunday.
     */
    public static final class DaysOfWeek {
        private static final int EVERY_DAY = 0x7f;
        private final int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        /**
         * The repeat days as short names joined by day_concat, e.g. "Mon, Wed"; every_day for all
         * seven. An alarm that does not repeat gives never, or "" when showNever is false.
         */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getString(R.string.never) : "";
            }
            if (mDays == EVERY_DAY) {
                return context.getString(R.string.every_day);
            }
            String[] names = context.getResources().getStringArray(R.array.days_of_week_short);
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    if (days.length() > 0) {
                        days.append(context.getString(R.string.day_concat));
                    }
                    days.append(names[i]);
                }
            }
            return days.toString();
        }
    }
}
