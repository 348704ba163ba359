/*
 * Lets the user pick one or more alarms and assigns a ringtone to them. onCreate reads the
 * ringtone uri and display name from the intent extras, opens the alarms cursor and shows it
 * through AlarmTimeAdapter, whose row and checkbox clicks add or remove alarm ids in mIDset. The
 * OK button hands that set to setAlarm, which writes the uri into the ALERT column of each chosen
 * alarm and finishes, while Cancel just finishes. The activity holds the cursor until onDestroy
 * closes it, unless onCreate already closed an empty one.
 */
package com.melrolia.music.alarm;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class AlarmClockListActivity extends Activity {
    private final String TAG = "Music@AlarmClockListActivity";
    static final String PREFERENCES = "AlarmClock";
    static final String PREF_SHOW_CLOCK = "show_clock";
    static final int SET_ALARM = 1;
    static final String PREF_CLOCK_FACE = "face";
    static final int MAX_ALARM_COUNT = 12;
    static final boolean DEBUG = false;
    private LayoutInflater mFactory;
    private ListView mAlarmsList;
    private Cursor mCursor;
    /**
     * Ringtone uri string from the "uri" extra; while it is null the OK button does nothing.
     */
    private String mUri=null;
    private String mDisplayName;
    // ids of the alarms selected to receive the ringtone
    private HashSet<Integer> mIDset;
    private Button mOk;
    private Button mCancel;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ActionBar bar = getActionBar();
        bar.hide();

        // Without a content resolver the alarms cannot be read, so the error dialog closes the
        // activity whether it is confirmed or cancelled.
        if (getContentResolver() == null) {
            new AlertDialog.Builder(AlarmClockListActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.dberror))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface,
                                        int i) {
                                    AlarmClockListActivity.this.finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            AlarmClockListActivity.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).create()
                    .show();
        } else {
            mUri = getIntent().getStringExtra("uri");
            mDisplayName = getIntent().getStringExtra("name");
            MusicLog.d(TAG, "onCreate(), getExtra: mDisplayName = " + mDisplayName);
            setContentView(R.layout.alarm_clock);
            mFactory = LayoutInflater.from(this);
            try {
                // Any exception from the query ends the activity here; the return keeps the list
                // setup below from running with no cursor.
                mCursor = Alarms.getAlarmsCursor(getContentResolver());
            } catch (Exception e) {
                MusicLog.e(TAG, "getAlarmsCursor error:" + e);
                Toast.makeText(getApplicationContext(), R.string.operation_fail,
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            if (mCursor == null || mCursor.getCount() == 0) {
                // An empty cursor is closed and cleared now so that onDestroy, which closes any
                // non-null cursor, does not act on it again.
                if (mCursor != null && mCursor.getCount() == 0) {
				    mCursor.close();
					mCursor = null;
				}
                Toast.makeText(getApplicationContext(),
                        R.string.fih_file_browser_no_alarms_txt,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mAlarmsList = (ListView) findViewById(R.id.alarms_list);
                ListAdapter alarmTimeAdapter = new AlarmTimeAdapter(
                        AlarmClockListActivity.this,
                        mCursor);
                mAlarmsList.setAdapter(alarmTimeAdapter);
                mAlarmsList.setVerticalScrollBarEnabled(true);
                mAlarmsList.setItemsCanFocus(true);
				// Created before any row is bound: the list binds its views during layout, after
				// onCreate returns, and bindView reads this set.
				mIDset = new HashSet<Integer>();
                mOk = (Button) findViewById(R.id.alarm_okbtn);
                mCancel = (Button) findViewById(R.id.alarm_cancelbtn);
                mOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order: no uri leaves the screen open doing nothing,
                        // unmounted external storage closes it without writing, and an empty
                        // selection only shows a toast.
                        if (mUri != null) {
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                if (mIDset.isEmpty()) {
                                    Toast.makeText(getApplicationContext(),
                                        getString(R.string.fih_file_browser_no_alarms_seleted_txt), Toast.LENGTH_SHORT).show();
                                } else {
                                    setAlarm(Uri.parse(mUri), getContentResolver(), mDisplayName);
                                }
                            } else {
                                finish();
                            }
                        }


                    }
                });


                mCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }
	/**
	 * Writes the ringtone uri into every selected alarm, one ContentResolver update per id on that
	 * alarm's own row, then confirms with a toast naming the ringtone and closes the activity.
	 * With ids {3, 7} the rows CONTENT_URI/3 and CONTENT_URI/7 both get ALERT set to
	 * ringUri.toString().
	 */
	private void setAlarm(Uri ringUri, ContentResolver myResolver, String name) {
        MusicLog.d(TAG, "setAlarm(), name = " + name);
        Uri myDisplay;
        int size = mIDset.size();
        Iterator iter = mIDset.iterator();
        // The loop runs size times, once for each element the iterator returns, since the set is
        // not changed while it runs.
        for(int i = 0; i < size; i ++) {
            int alarmId =  (Integer)iter.next();  
            myDisplay = ContentUris.withAppendedId(Alarms.AlarmColumns.CONTENT_URI, alarmId);
            ContentValues myContentValues = new ContentValues(1);
            myContentValues.put(Alarms.AlarmColumns.ALERT, ringUri.toString());
            // A null where clause and null selection args leave the id in the uri as the only row
            // selector.
            myResolver.update(myDisplay, myContentValues, null, null);
        }

        String myMsg = getString(R.string.alarm_ringtone_set, name);
		Toast.makeText(getApplicationContext(), myMsg, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The adapter reads the cursor for the activity's whole lifetime, so it is released only
        // here; it is null if the query threw or was empty.
        if(mCursor != null){
            mCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Binds each alarm row to a checked state kept in mIDset rather than in the cursor, so
     * selections survive scrolling.
     */
    private class AlarmTimeAdapter extends CursorAdapter {
            public AlarmTimeAdapter(Context context, Cursor cursor) {
                super(context, cursor);
            }
    
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // attachToRoot is false because the ListView adds the returned row itself.
                View ret = mFactory.inflate(R.layout.alarm_time, parent, false);
                return ret;
            }
    
            public void bindView(View view, Context context, Cursor cursor) {
                // columns: id, hour, minutes, days of week
                final int id = cursor.getInt(0);
                int hour = cursor.getInt(1);
                int minutes = cursor.getInt(2);
                final Alarms.DaysOfWeek daysOfWeek = new Alarms.DaysOfWeek(
                        cursor.getInt(3));
                // The label is read by its named index, unlike the first four columns, which are
                // read by position.
                String label = cursor.getString(Alarms.AlarmColumns.ALARM_LABEL_INDEX);
                final CheckBox onButton = (CheckBox) view.findViewById(R.id.alarmButton);
                // Rows are recycled, so the box is cleared first and then set from mIDset; without
                // the reset a reused row could show the previous alarm as checked.
                onButton.setChecked(false);
                if(mIDset.contains(id)) {
                    onButton.setChecked(true);
                }
                onButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // By the time the click listener runs the checkbox has already toggled, so
                        // isChecked gives the new state to mirror into mIDset.
                        boolean on = ((CheckBox) v).isChecked();
                        if (on) {
                            mIDset.add(id);
                        } else {
                            // HashSet.remove takes an Object, so id is boxed and the alarm id
                            // itself is removed.
                            mIDset.remove(id);
                        }
                    }
                });
                
                // Tapping elsewhere on the row toggles the same id and sets the checkbox by hand,
                // keeping the set and the box in agreement.
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if(mIDset.contains(id)) {
                            mIDset.remove(id);
                            onButton.setChecked(false);
                        }
                        else {
                            mIDset.add(id);
                            onButton.setChecked(true);
                        }
                    }
                });
    
                DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
                // Only hour and minute are overwritten on the current calendar; the date and the
                // other fields keep their current values.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minutes);
                digitalClock.updateTime(c);
    
                // set the alarm text
                final TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
                String daysOfWeekStr = daysOfWeek.toString(AlarmClockListActivity.this, false);
                // The days line is hidden when the repeat text is null or empty.
                if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                    daysOfWeekView.setText(daysOfWeekStr);
                    daysOfWeekView.setVisibility(View.VISIBLE);
                } else {
                    daysOfWeekView.setVisibility(View.GONE);
                }
    
                // Display the label
                final TextView labelView = (TextView) digitalClock.findViewById(R.id.label);
                // Alarms without a label show the default label string.
                if (label != null && label.length() != 0) {
                    labelView.setText(label);
                } else {
                    labelView.setText(R.string.default_label);
                }
    
            }
 
    }

}
