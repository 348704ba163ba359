/*
 * Lets the user pick a begin and end point within one MediaStore audio track, preview that range,
 * and save it as a new MP3 through native code. The track id comes from the launching intent, and
 * updateTrackInfo loads the track's duration, title and file path. The two thumbs of the seek bar,
 * on a 0–10000 scale, map to mBeginTime and mEndTime in milliseconds, and the step buttons and
 * drag callbacks adjust those values. A private MediaPlayer previews from the begin point, while a
 * REFRESH loop on mHandler updates the clock and stops playback at the end point. Saving asks for
 * a name, passes the source path, target path and trimmed times to splt_mp3_file, and handles the
 * status codes that splt_callback posts to mHandler by inserting the new file into MediaStore and
 * offering to set it as a ringtone.
 */
package com.melrolia.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.music.ui.activities.MusicActivity;
import com.melrolia.music.ui.view.MySeekBar;
import com.melrolia.music.utls.MusicLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * Activity which displays options which may be used to modify audio.
 */
public class CutActivity extends MusicActivity implements MusicUtils.Defs, MediaPlayer.OnCompletionListener {
	private final String TAG = "Music@CutActivity";
	private TextView mCurrentTime;
	private TextView mCutTime;
	private TextView mPositionInfo;
	private TextView mTotalTime;
	private TextView mTrackName;
	private SimpleAdapter mAdapter;
	private ListView mDetailList;
	private ImageView mPrevButton;
	private ImageView mPrevButton01;
	private ImageView mPauseButton;
	private ImageView mNextButton;
	private ImageView mNextButton01;
	private ImageView mImageViewFirst;
	private ImageView mImageViewSec;
	private ImageView mImageViewThree;

	private ImageView mImageViewFour;
	private ImageView mImageViewFive;

	private Button mOkButton;
	private Button mCancelButton;
	private String mTrackTitle;
	private MySeekBar mCutSeekBar;

	/**
	 * Static, so the last selection length outlives the instance; onCreate and
	 * onConfigurationChanged show it through setTrimTime, and onDestroy resets it to 0.
	 */
	private static long mTrimTime = 0;
	private EditText mCutNmae;
	private Button mSaveButton;
	private static final String CUT_FILE_NAME = "000";
	private static final String MP3 = ".mp3";
	/**
	 * Id of the MediaStore audio row being cut, read from the "audioid" intent extra; -1 means
	 * none was given.
	 */
	private long mAudioId;
	/**
	 * Begin and end of the selection in milliseconds from the track start; the step buttons clamp
	 * them so that 0 <= begin <= end <= mDuration.
	 */
	private long mBeginTime;
	private long mEndTime;
	private String mDstFileName;
	private String mSrcFileName;
	/**
	 * Track length in milliseconds, taken from MediaStore, or from the player in refreshNow when
	 * it was not positive.
	 */
	private long mDuration;
	/**
	 * Becomes true only after a cut file is stored in spltDone; any thumb move clears it, and
	 * while it is false, leaving asks for confirmation.
	 */
	private boolean mSaved;
	private static final int REFRESH = 1;
	private android.media.AudioManager mAudioManager;
	/**
	 * When zero or more, refreshNow shows this position instead of the player's current position.
	 */
	private long mPosOverride = -1;
	/**
	 * Set once a thumb has been dragged, so updateTrackInfo no longer resets mEndTime to the full
	 * duration.
	 */
	private boolean mTouched = false;

	/**
	 * Chooses which point the four step buttons move and which thumb is highlighted; it starts on
	 * the begin point.
	 */
	private boolean mIsBeginTouched = true;
	/**
	 * Message codes for mHandler, posted by splt_callback, next to REFRESH for the clock loop.
	 */
	private static final int MESSAGE_SPLT_DONE = 2;
	private static final int MESSAGE_SPLT_UNKOWN_ERROR = 3;

	private ProgressDialog mProgressDialog = null;

	/**
	 * Converts the begin thumb from the 0–10000 scale to milliseconds: a value of 2500 on a 200000
	 * ms track gives mBeginTime 50000. It also marks the selection unsaved and points the step
	 * buttons at the begin.
	 */
	private MySeekBar.OnBeginValueChangedListener mBeginValListener = new MySeekBar.OnBeginValueChangedListener() {
		public void valueChanged(float val) {
			mSaved = false;
			mTouched = true;
			mIsBeginTouched = true;
			float[] value = mCutSeekBar.getBeginEndVal();
			mBeginTime = (long) (value[0] / 10000.0F * mDuration);
			setTrimTimeText();
			mCutSeekBar.setBeginTimeText(makeTimeString(getApplicationContext(), mBeginTime));
			setPrevNextButtonsImage();
		}

	};

	/**
	 * Mirror of the begin listener for the end thumb; for example, a value of 10000 maps to
	 * exactly mDuration.
	 */
	private MySeekBar.OnEndValueChangedListener mEndValListener = new MySeekBar.OnEndValueChangedListener() {
		public void valueChanged(float val) {
			mSaved = false;
			mTouched = true;
			mIsBeginTouched = false;
			float[] value = mCutSeekBar.getBeginEndVal();
			mEndTime = (long) (value[1] / 10000.0F * mDuration);
			setTrimTimeText();
			mCutSeekBar.setEndTimeText(makeTimeString(getApplicationContext(), mEndTime));
			setPrevNextButtonsImage();
		}
	};

	/**
	 * When a drag ends, playback restarts at the new point, but only if the preview was already
	 * playing.
	 */
	private MySeekBar.OnDragEndListener mDragEndListener = new MySeekBar.OnDragEndListener() {
		public void dragEnded() {
			startMediaPlayerAfterMove();
		}
	};

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			startAndPauseMediaPlayer();
		}
	};

	/**
	 * Moves the active point 1000 ms earlier. The begin point stops at 0, so 700 becomes 0, and
	 * the end point stops at mBeginTime, so the range never turns negative. The mDuration check
	 * avoids dividing by zero when converting back to the thumb scale.
	 */
	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mIsBeginTouched) {
				if (mBeginTime >= 1000) {
					mBeginTime = mBeginTime - 1000;
				} else {
					mBeginTime = 0;
				}
				if (mDuration != 0) {
					mCutSeekBar.setBeginProgress(
							(float) mBeginTime / mDuration * 10000.0f,
							true);
				}
			} else if (!mIsBeginTouched) {
				if (mEndTime >= mBeginTime + 1000) {
					mEndTime = mEndTime - 1000;
				} else {
					mEndTime = mBeginTime;
				}
				if (mDuration != 0) {
					mCutSeekBar.setEndProgress(
							(float) mEndTime / mDuration * 10000.0f,
							true);
				}
			}
		}
	};

	/**
	 * Same as mPrevListener, but with a 100 ms step; for example, a begin of 60 becomes 0.
	 */
	private View.OnClickListener mPrevListener01 = new View.OnClickListener() {
		public void onClick(View v) {
			if (mIsBeginTouched) {
				if (mBeginTime >= 100) {
					mBeginTime = mBeginTime - 100;
				} else {
					mBeginTime = 0;
				}
				if (mDuration != 0) {
					mCutSeekBar.setBeginProgress(
							(float) mBeginTime / mDuration * 10000.0f,
							true);
				}
			} else if (!mIsBeginTouched) {
				if (mEndTime >= mBeginTime + 100) {
					mEndTime = mEndTime - 100;
				} else {
					mEndTime = mBeginTime;
				}
				if (mDuration != 0) {
					mCutSeekBar.setEndProgress(
							(float) mEndTime / mDuration * 10000.0f,
							true);
				}
			}
		}
	};

	/**
	 * Moves the active point 1000 ms later. The end point is clamped to mDuration, so an end of
	 * 59500 on a 60000 ms track becomes 60000, and the begin point is clamped to mEndTime.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!mIsBeginTouched) {
				if (mEndTime <= (mDuration - 1000)) {
					mEndTime = mEndTime + 1000;
				} else {
					mEndTime = mDuration;
				}
				if (mDuration != 0) {
					mCutSeekBar.setEndProgress(
							(float) mEndTime / mDuration * 10000.0f,
							true);
				}
			}
			// A separate if rather than an else; the end branch above never changes
			// mIsBeginTouched, so only one branch runs per click.
			if (mIsBeginTouched) {
				if (mBeginTime <= mEndTime - 1000) {
					mBeginTime = mBeginTime + 1000;
				} else {
					mBeginTime = mEndTime;
				}
				if (mDuration != 0) {
					mCutSeekBar.setBeginProgress(
							(float) mBeginTime / mDuration * 10000.0f,
							true);
				}
			}
		}
	};

	/**
	 * 100 ms version of mNextListener, with the same clamps to mDuration and mEndTime.
	 */
	private View.OnClickListener mNextListener01 = new View.OnClickListener() {
		public void onClick(View v) {
			if (!mIsBeginTouched) {
				if (mEndTime <= (mDuration - 100)) {
					mEndTime = mEndTime + 100;
				} else {
					mEndTime = mDuration;
				}
				if (mDuration != 0) {
					mCutSeekBar.setEndProgress(
							(float) mEndTime / mDuration * 10000.0f,
							true);
				}
			}
			if (mIsBeginTouched) {
				if (mBeginTime <= mEndTime - 100) {
					mBeginTime = mBeginTime + 100;
				} else {
					mBeginTime = mEndTime;
				}
				if (mDuration != 0) {
					mCutSeekBar.setBeginProgress(
							(float) mBeginTime / mDuration * 10000.0f,
							true);
				}
			}
		}
	};

	private View.OnClickListener mSaveListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Both checks use whole seconds after integer division, so the span must reach 6
			// seconds. For example, begin 1500 and end 7400 give (7400 - 1500) / 1000 = 5, so that
			// selection is rejected.
			if (mBeginTime / 1000 >= mEndTime / 1000 || (mEndTime - mBeginTime) / 1000 < 6) {
				Toast.makeText(getApplicationContext(), R.string.cut_time_error, Toast.LENGTH_SHORT)
						.show();
			} else if ((mEndTime - mBeginTime) == mDuration) {

				// A span equal to the whole track would copy the source unchanged, so only a toast
				// is shown.
				Toast.makeText(getApplicationContext(), R.string.cut_content_nochange,
						Toast.LENGTH_SHORT).show();

			} else {
				try {
					// The preview is stopped before the name dialog so it does not keep playing
					// during the cut.
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						if (mMediaPlayer.isPlaying()) {
							stopMediaPlayer();
						}
						setPauseButtonImage();
					}
					show_rename_cutmp3_dialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Closes at once after a save; otherwise it asks before discarding the selection, the same as
	 * onBackPressed.
	 */
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mSaved) {
				finish();
			} else {
				new AlertDialog.Builder(CutActivity.this)
						.setTitle(R.string.quit_not_save)
						.setMessage(R.string.quit_not_save_message)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								}).setNegativeButton(android.R.string.no, null).setCancelable(true)
						.show();
			}
		}
	};
	/**
	 * Shared by showToast and insertToDB, which set new text on this one Toast instead of creating
	 * another.
	 */
	private Toast mToast;

	static {
		// Loads the native library behind initSpltJNI, splt_mp3_file, geSpltStatus and stopSplt,
		// once, when the class is first initialized.
		System.loadLibrary("splt-jni");
	}

	public CutActivity() {
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Hardware volume keys then adjust the music stream that the preview player uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getActionBar().setTitle(R.string.cut_mp3);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mAudioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setContentView(R.layout.trim);
		IntentFilter finishFilter = new IntentFilter();
        // Any sender of this action closes the editor; the receiver is unregistered in onDestroy.
        finishFilter.addAction("com.melrolia.music.finishactivity");
        registerReceiver(mSleepmodeReceiver, finishFilter);
		Intent intent = getIntent();
		if (intent != null) {
			// finish() does not return early, so the setup below still runs when the id is
			// missing, with mAudioId set to -1.
			mAudioId = intent.getLongExtra("audioid", -1);
			if (mAudioId == -1) {
				finish();
			}
		} else {
			finish();
		}
		mCutTime = (TextView) findViewById(R.id.cuttime);
		mCurrentTime = (TextView) findViewById(R.id.currenttime);
		mPositionInfo = (TextView) findViewById(R.id.positioninfo);
		mTotalTime = (TextView) findViewById(R.id.totaltime);
		mTrackName = (TextView) findViewById(R.id.trackname);
		mPrevButton = (ImageView) findViewById(R.id.prev);
		mPrevButton.setOnClickListener(mPrevListener); // 单步左移1000ms

		mPrevButton01 = (ImageView) findViewById(R.id.prev01);
		mPrevButton01.setOnClickListener(mPrevListener01); // 单步左移100ms
		mPauseButton = (ImageView) findViewById(R.id.pause);
		mPauseButton.requestFocus();
		mPauseButton.setOnClickListener(mPauseListener);

		mNextButton = (ImageView) findViewById(R.id.next);
		mNextButton.setOnClickListener(mNextListener);// 单步右移1000ms

		mNextButton01 = (ImageView) findViewById(R.id.next01);
		mNextButton01.setOnClickListener(mNextListener01);// 单步右移100ms

		mOkButton = (Button) findViewById(R.id.buttonsave);
		mOkButton.setOnClickListener(mSaveListener);

		mCancelButton = (Button) findViewById(R.id.buttoncancel);
		mCancelButton.setOnClickListener(mCancelListener);

		mCutSeekBar = (MySeekBar) findViewById(R.id.newprocess);

		mCutSeekBar.setOnBeginValueChangedListener(mBeginValListener);
		mCutSeekBar.setOnEndValueChangedListener(mEndValListener);
		mCutSeekBar.setOnDragEndListener(mDragEndListener);
		// Must run after mTrackName, mTotalTime and mCutSeekBar are bound, since it writes to all
		// three.
		updateTrackInfo();
		mCurrentTime.setText(MusicUtils.makeTimeString(getApplicationContext(), 0));
		// Shows the static length kept in mTrimTime; this is 0 on a first start because onDestroy
		// resets it.
		setTrimTime(mTrimTime);
		mCutSeekBar.setBeginTimeText(makeTimeString(getApplicationContext(), mBeginTime));
		mCutSeekBar.setEndTimeText(makeTimeString(getApplicationContext(), mEndTime));
		setPrevNextButtonsImage();
		// Highlights the thumb that the step buttons will move.
		mCutSeekBar.setHighLight(mIsBeginTouched);
	}

	@Override
	public void onBackPressed() {
		if (mSaved) {
			finish();
		} else {
			new AlertDialog.Builder(CutActivity.this).setTitle(R.string.quit_not_save)
					.setMessage(R.string.quit_not_save_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setNegativeButton(android.R.string.no, null).setCancelable(true).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Asks the app's playback service to pause so its output does not mix with the preview.
		Intent intent = new Intent(this, MediaPlaybackService.class);
		intent.putExtra("command", "pause");
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops pending REFRESH messages before the player is released, and unregisters the
		// receiver that onResume registers, keeping that pair balanced.
		mHandler.removeCallbacksAndMessages(null);
		stopMediaPlayer();
		unregisterReceiver(mPlayStateListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		getWindow().setFlags(1024, 1024);
		setPauseButtonImage();

		IntentFilter f = new IntentFilter();
		f.addAction("com.android.music.playstatechanged");
		// Registered here and removed in onPause, so it only acts while this screen is in front.
		registerReceiver(mPlayStateListener, f);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflating the layout creates new views, so every reference and listener below must be
		// bound again; the times are fields and survive.
		setContentView(R.layout.trim);

		mCutTime = (TextView) findViewById(R.id.cuttime);
		mCurrentTime = (TextView) findViewById(R.id.currenttime);
		mPositionInfo = (TextView) findViewById(R.id.positioninfo);
		mTotalTime = (TextView) findViewById(R.id.totaltime);
		mTrackName = (TextView) findViewById(R.id.trackname);
		mPrevButton = (ImageView) findViewById(R.id.prev);
		mPrevButton.setOnClickListener(mPrevListener);

		mPrevButton01 = (ImageView) findViewById(R.id.prev01);
		mPrevButton01.setOnClickListener(mPrevListener01);

		mPauseButton = (ImageView) findViewById(R.id.pause);
		mPauseButton.requestFocus();
		mPauseButton.setOnClickListener(mPauseListener);

		mNextButton = (ImageView) findViewById(R.id.next);
		mNextButton.setOnClickListener(mNextListener);

		mNextButton01 = (ImageView) findViewById(R.id.next01);
		mNextButton01.setOnClickListener(mNextListener01);
		mOkButton = (Button) findViewById(R.id.buttonsave);
		mOkButton.setOnClickListener(mSaveListener);

		mCancelButton = (Button) findViewById(R.id.buttoncancel);
		mCancelButton.setOnClickListener(mCancelListener);
		mCutSeekBar = (MySeekBar) findViewById(R.id.newprocess);
		mCutSeekBar.setOnBeginValueChangedListener(mBeginValListener);
		mCutSeekBar.setOnEndValueChangedListener(mEndValListener);
		mCutSeekBar.setOnDragEndListener(mDragEndListener);

		mCurrentTime.setText(MusicUtils.makeTimeString(getApplicationContext(), 0));
		updateTrackInfo();
		setPauseButtonImage();
		setTrimTime(mTrimTime);
		mCutSeekBar.setBeginTimeText(makeTimeString(getApplicationContext(), mBeginTime));

		mCutSeekBar.setEndTimeText(makeTimeString(getApplicationContext(), mEndTime));
		mCutSeekBar.setHighLight(mIsBeginTouched);

		// restore the thumbs once the new layout is measured
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Converts the stored milliseconds back to thumb values; for example, 30000 of a
				// 120000 ms track gives 2500.
				if (mDuration != 0) {
					mCutSeekBar.setBeginProgress(
							(float) mBeginTime / mDuration * 10000.0f, false);
					mCutSeekBar.setEndProgress(
							(float) mEndTime / mDuration * 10000.0f, false);
				}
			}
		}, 200);

		setPrevNextButtonsImage();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// Resets the static trim length and drops pending messages so a later instance starts
		// fresh, and removes the receiver registered in onCreate.
		mSaved = false;
		mTouched = false;
		mTrimTime = 0;
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mSleepmodeReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The up arrow closes the editor directly, without the unsaved-changes prompt used by
			// back and cancel.
			case android.R.id.home: {
				finish();
				result = true;
			}
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showToast(int resid) {
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(resid);
		mToast.show();
	}

	/**
	 * Keeps at most one REFRESH message pending and schedules nothing when no preview is playing,
	 * which is how the refresh loop ends.
	 */
	private void queueNextRefresh(long delay) {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Updates the clock and returns the delay in milliseconds before the next refresh; it returns
	 * 500 when there is no player or any exception occurs.
	 */
	private long refreshNow() {

		if (mMediaPlayer == null) {
			return 500;
		}
		try {

			long pos;

			if (mPosOverride < 0) {
				pos = mMediaPlayer.getCurrentPosition();
			} else {
				pos = mPosOverride;
			}
			// Time left until the next whole second, so the clock ticks on second boundaries; at
			// 2300 ms this is 700.
			long remaining = 1000 - (pos % 1000);
			if ((pos >= 0) && (mDuration > 0)) {

				// MusicUtils.makeTimeString is given seconds here, unlike this class's
				// makeTimeString, which takes milliseconds.
				mCurrentTime.setText(MusicUtils.makeTimeString(this, pos / 1000));
				if (!mMediaPlayer.isPlaying()) {
					remaining = 500;
				}
				try {
					// Stops the preview in the same whole second as the end point or the track
					// end; an end of 45800 stops at any position from 45000 to 45999.
					if (mEndTime / 1000 == pos / 1000 || mDuration / 1000 == pos / 1000) {
						stopMediaPlayer();
						setPauseButtonImage();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without a usable duration, the player's value is used instead; if that is also 0
				// the track cannot be cut, so the editor closes.
				mDuration = mMediaPlayer.getDuration();
				if (mDuration == 0) {
					mCurrentTime.setText("--:--");
					Toast.makeText(this, R.string.cutmp3_fail, Toast.LENGTH_SHORT).show();
					finish();
					MusicLog.e("CutActivity", "song duration is 0 ,finish the activity");
				}
			}
			return remaining;
		} catch (Exception ex) {
		}
		return 500;
	}

	/**
	 * Shows the pause image only while the preview is playing and the play image otherwise; any
	 * exception leaves the image unchanged.
	 */
	private void setPauseButtonImage() {
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mPauseButton.setImageResource(R.drawable.btn_musiccut_pause);
			} else {
				mPauseButton.setImageResource(R.drawable.btn_musiccut_play);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the duration, title and file path of mAudioId from MediaStore. If no row matches,
	 * mDuration and mSrcFileName keep their earlier values.
	 */
	private void updateTrackInfo() {
		String title = null;

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] mCols = new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA
				, MediaStore.Audio.Media.DURATION
		};

		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media._ID + " = " + this.mAudioId);
		Cursor cursor = null;
		cursor = MusicUtils.query(getApplicationContext(), uri, mCols, where.toString(), null,
				null);
		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}
		if (cursor != null) {
			mDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));

			title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
			mSrcFileName = cursor.getString((cursor
					.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)));
			cursor.close();
		}
		// MediaStore's unknown marker, a null title and an empty title all show the localized
		// unknown label.
		if (MediaStore.UNKNOWN_STRING.equals(title) || title == null || "".equals(title)) {
			mTrackTitle = getApplicationContext().getString(R.string.unknown);

		} else {
			mTrackTitle = title;
		}
		mTrackName.setText(mTrackTitle);
		mTotalTime.setText(MusicUtils.makeTimeString(this, (mDuration / 1000)));
		// The end point defaults to the full track only while it is still 0 and no thumb has been
		// dragged, so a rotation keeps a chosen end.
		if (mTouched == false && mEndTime == 0) {
			mEndTime = mDuration;
			mCutSeekBar.setEndTimeText(MusicUtils.makeTimeString(this, (mEndTime / 1000)));
		}
	}

	/**
	 * Asks for the output name and, on confirm, starts the native cut. It returns 0 whenever it
	 * does not throw.
	 */
	private int show_rename_cutmp3_dialog() throws Exception {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);

		String prompt = getString(R.string.rename_cutmp3_prompt);
		mDialog.setTitle(prompt);

		mCutNmae = new EditText(this);
		mCutNmae.setSingleLine(true);
		mCutNmae.setText(createFileName(CutActivity.this));
		// The typed name is capped at 32 characters, and .mp3 is appended later.
		mCutNmae.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(32)
		});
		mCutNmae.addTextChangedListener(mTextWatcher);
		mDialog.setView(mCutNmae);
		mDialog.setNegativeButton(R.string.cancel, null);

		// getButton returns the button only once the dialog is shown, hence the show() in this
		// chain; setSaveButton then disables it if the default name is blank.
		mSaveButton = mDialog.setPositiveButton(R.string.create_playlist_create_text,
				new DialogInterface.OnClickListener() { // 保存按钮监听事件
					public void onClick(DialogInterface dialog, int id) {
						if (!MusicUtils.isValidFileName(mCutNmae.getText().toString())) {
							Toast.makeText(getApplicationContext(),getString(R.string.wrong_file_name), Toast.LENGTH_LONG).show();
						} else {
							creatCutDir();
							// The output goes into the cut directory, named with the typed name
							// plus .mp3.
							mDstFileName = MusicUtils.MUSIC_CUT_PATH + "/" + mCutNmae.getText().toString() + MP3;

							if (mDstFileName == null || mDstFileName.length() <= 0)
								return;

							showWaitingDialog();
							String[] file_name = new String[2];
							file_name[0] = mSrcFileName;
							file_name[1] = mDstFileName;

							// Re-reads the thumbs and returns the adjusted begin and end as int
							// milliseconds for the native cut.
							int[] time_ms = GetTrimTime();
							MusicLog.d(TAG, "mDstFileName = " + mDstFileName + ";    mDstFileName ="
									+ mDstFileName);
							MusicLog.d(TAG, "begin = " + mBeginTime + ";    end =" + mEndTime);

							// A nonzero result is reported as a failure right away. On 0, a weak
							// reference is handed to the native side, which does not keep the
							// activity from being collected.
							int cut_result = splt_mp3_file(file_name, time_ms);
							MusicLog.d(TAG, "cut_result = " + cut_result);

							if (cut_result == 0) {
								initSpltJNI(new WeakReference<CutActivity>(CutActivity.this));
							} else {
								dismissWaitingDialog();
								Toast.makeText(getApplicationContext(), R.string.cutmp3_fail,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).show().getButton(AlertDialog.BUTTON_POSITIVE);
		setSaveButton();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputmanager = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanager.showSoftInput(mCutNmae, 0);
			}
		}, 500);
		return 0;
	}

	/**
	 * Runs on the main thread after MESSAGE_SPLT_DONE. If the insert yields no Uri, parseId
	 * throws, the exception is caught, and mSaved stays false.
	 */
	private void spltDone() throws Exception {
		setResult(RESULT_OK);
		MusicLog.d(TAG, "spltDone()");

		Uri cutFileUri;
		long songId;

		try {
			cutFileUri = insertToDB();
			MusicLog.d(TAG, "spltDone(), cutFileUri = " + cutFileUri);

			songId = ContentUris.parseId(cutFileUri);
			MusicLog.d(TAG, "spltDone(), songId = " + songId);

			mSaved = true;
			setRingTone(songId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setRingTone(final long trackId) {
		MusicLog.d(TAG, "setRingTone(), trackId = " + trackId);
		Context context = getApplicationContext();
		final CharSequence[] items = new CharSequence[] {
				getString(R.string.set_call_ringtone),
				getString(R.string.set_alarm_ringtone), getString(R.string.set_inform_ringtone)
		};
		final CharSequence[] items_exp = new CharSequence[] {
				getString(R.string.set_call_ringtone), getString(R.string.set_inform_ringtone)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(context.getString(R.string.ringtone_menu_short));
		// When MusicUtils.isHasFihDeskClock is false, the alarm entry is left out. Each item sets
		// the flag at its position in the three-item list, so the second short-list item sets the
		// third flag.
		if (!MusicUtils.isHasFihDeskClock(getApplicationContext())) {
			builder.setItems(items_exp, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
						case 0:
							MusicUtils.setAsRingtone(CutActivity.this, trackId, true, false, false);
							break;
						case 1:
							MusicUtils.setAsRingtone(CutActivity.this, trackId, false, false, true);
							break;
					}
					dialog.dismiss();
				}
			});
		} else {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
						case 0:
							MusicUtils.setAsRingtone(CutActivity.this, trackId, true, false, false);
							break;
						case 1:
							MusicUtils.setAsRingtone(CutActivity.this, trackId, false, true, false);
							break;
						case 2:
							MusicUtils.setAsRingtone(CutActivity.this, trackId, false, false, true);
							break;
					}
					dialog.dismiss();
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A blank or whitespace-only name disables the positive button.
	 */
	private void setSaveButton() {
		String typedname = mCutNmae.getText().toString();
		if (typedname.trim().length() == 0) {
			mSaveButton.setEnabled(false);
		} else {
			mSaveButton.setEnabled(true);
		}
	}

	/**
	 * Describes the new file to MediaStore and inserts it. It returns the new row's Uri, or null
	 * if there is no resolver or the insert is rejected with UnsupportedOperationException.
	 */
	private Uri insertToDB() {
		MusicLog.d(TAG, "mDstFileName = " + mDstFileName);
		Uri result = null;
		if (mDstFileName == null && mDstFileName.length() <= 0)
			return result;
		File file = new File(this.mDstFileName);
		
		ContentValues cv = new ContentValues();
		long current = System.currentTimeMillis();
		long modDate = file.lastModified();
		Date date = new Date(current);
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		formatter.format(date);
		// The stored duration is the selected span, so a selection from 12000 to 42000 stores
		// 30000.
		long lenthMilSecond = mEndTime - mBeginTime;
		cv.put(MediaStore.Audio.Media.IS_MUSIC, "1");
		cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		// MediaStore date columns hold seconds, hence the division by 1000.
		cv.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
		cv.put(MediaStore.Audio.Media.DATE_MODIFIED, (int) (modDate / 1000));
		cv.put(MediaStore.Audio.Media.DURATION, lenthMilSecond);

		cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		MusicLog.d(TAG, "insertToDB(), TITLE = " + mCutNmae.getText().toString() );
		cv.put(MediaStore.Audio.Media.TITLE, mCutNmae.getText().toString());
		cv.put(MediaStore.Audio.Media.ALBUM, "cut");
		ContentResolver resolver = null;
		try {
			resolver = getApplicationContext().getContentResolver();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		if (resolver != null) {
			try {
				result = resolver.insert(base, cv);
			} catch (UnsupportedOperationException e) {
				if (mToast == null) {
					mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				mToast.setText(getString(R.string.insert_fail));
				mToast.show();
			}
		}
		// The media scanner request is broadcast for the file whether or not the insert succeeded.
		Uri filePath = Uri.parse("file://" + file.getAbsolutePath());
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePath));
		MusicLog.d(TAG, "insertToDB(), filePath = " + filePath);
		MusicLog.d(TAG, "insertToDB(), result = " + result);
		return result;
	}

	/**
	 * Maps native status codes to handler messages: 8 posts MESSAGE_SPLT_DONE, 9 posts
	 * MESSAGE_SPLT_UNKOWN_ERROR, and any other value is only logged. Posting through mHandler
	 * moves the follow-up work onto the main thread.
	 */
	private void splt_callback(int splt_status) {
		MusicLog.d("splt_callback", "splt_status=" + splt_status);

		if (splt_status == 8) {
			MusicLog.d("splt_callback", "SPLT DONE!");
			Message msg = mHandler.obtainMessage(MESSAGE_SPLT_DONE);
			mHandler.sendMessage(msg);
		} else if (splt_status == 9) {
			MusicLog.d("splt_callback", "SPLT UNKOWN ERROR!");
			Message msg = mHandler.obtainMessage(MESSAGE_SPLT_UNKOWN_ERROR);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Logs the status and does nothing else.
	 */
	public static void splt_callback2(int splt_status, int status_data) {
		MusicLog.d("splt_callback2", "splt_status=" + splt_status);
	}

	native private void initSpltJNI(Object weak_this);

	/**
	 * Receives {source path, destination path} and {begin, end} in milliseconds; a return of 0 is
	 * treated as success by the save dialog.
	 */
	native public int splt_mp3_file(String[] srcFile, int[] time_ms);

	public native int geSpltStatus();

	public native int stopSplt();

	/**
	 * Runs on the main thread. REFRESH drives the clock loop, and both split messages dismiss the
	 * waiting dialog before success handling or a failure toast.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long next;
			switch (msg.what) {
				case REFRESH:
					next = refreshNow();
					queueNextRefresh(next);
					break;
				case MESSAGE_SPLT_DONE:
					dismissWaitingDialog();

					try {
						spltDone();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case MESSAGE_SPLT_UNKOWN_ERROR:
					dismissWaitingDialog();
					Toast.makeText(getApplicationContext(), R.string.cutmp3_fail,
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Also overwrites mBeginTime and mEndTime from the thumbs, then adjusts only local copies for
	 * the cut.
	 */
	public int[] GetTrimTime() {
		float[] val = mCutSeekBar.getBeginEndVal();
		mBeginTime = (long) (val[0] / 10000.0F * mDuration);
		mEndTime = (long) (val[1] / 10000.0F * mDuration);

		// the times are passed as int milliseconds, so very long values get truncated
		long beginTime = mBeginTime;
		long endTime = mEndTime;
		// A begin of exactly 0 is moved to 100 ms; any other begin is passed unchanged.
		if (beginTime == 0) {
			beginTime += 100;
		}
		// An end within 2 s of the track end is pulled back to 2 s before it; on a 180000 ms
		// track, an end of 179000 becomes 178000.
		if (mDuration - endTime <= 2 * 1000) {
			endTime = (mDuration - 2 * 1000);
		}

		int time_ms[] = {
				(int) beginTime, (int) endTime
		};

		return time_ms;
	}

	/**
	 * Shows end minus begin, clamped to 0 when a drag leaves the end before the begin.
	 */
	public void setTrimTimeText() {
		long trimtime = mEndTime - mBeginTime;
		if (trimtime < 0) {
			trimtime = 0;
		}
		setTrimTime(trimtime);
	}

	/**
	 * The default name is "Trim" followed by the current time, in the format given by
	 * R.string.rename_mp3_file_name_format.
	 */
	private String createFileName(Context context) {
		long dateTaken = System.currentTimeMillis();

		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				context.getString(R.string.rename_mp3_file_name_format));
		String dataTime = dateFormat.format(date);
		String fileName = "Trim" + dataTime;
		return fileName;

	}

	/**
	 * Stores the length in the static mTrimTime and displays it; the value is in milliseconds, as
	 * makeTimeString expects.
	 */
	private void setTrimTime(long secs) {
		MusicLog.e("setTrimTime", "~~~~~secs:" + secs);
		mTrimTime = secs;
		String cuttime = makeTimeString(this, secs);
		MusicLog.e("setTrimTime", "~~~~~cut time:" + cuttime);
		mCutTime.setText(cuttime);
	}

	/**
	 * Sets each digit view's drawable level from one getTimelevel entry, skipping any view that is
	 * null.
	 */
	private void setTimeImage(long[] timelevel) {
		if (mImageViewFirst != null) {
			mImageViewFirst.setImageLevel(Integer.parseInt("" + timelevel[0]));
		}
		if (mImageViewSec != null) {
			mImageViewSec.setImageLevel(Integer.parseInt("" + timelevel[1]));
		}
		if (mImageViewThree != null) {
			mImageViewThree.setImageLevel(Integer.parseInt("" + timelevel[2]));
		}
		if (mImageViewFour != null) {
			mImageViewFour.setImageLevel(Integer.parseInt("" + timelevel[3]));
		}
		if (mImageViewFive != null) {
			mImageViewFive.setImageLevel(Integer.parseInt("" + timelevel[4]));
		}
	}

	/**
	 * Splits a time into display digits. For 754300 ms (754 s) it gives tens of minutes 1, minutes
	 * 2, tens of seconds 3, seconds 4 and tenths 3, since 60 is a multiple of 10.
	 */
	public static long[] getTimelevel(long msecs) {
		long[] timeArgs = {
				0, 0, 0, 0, 0
		};
		timeArgs[0] = msecs / 1000 / 600;
		timeArgs[1] = msecs / 1000 / 60 % 10;
		timeArgs[2] = msecs / 1000 % 60 / 10;
		timeArgs[3] = msecs / 1000 % 60 % 10;
		timeArgs[4] = msecs / 100 % 60 % 10;
		return timeArgs;
	}

	/**
	 * Closes the editor on the finish action registered in onCreate.
	 */
	private BroadcastReceiver mSleepmodeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			CutActivity.this.finish();
		}

	};

	/**
	 * Shows disabled images when the active point sits at its limit: the begin point at 0 or at
	 * the end point, or the end point at the begin point or within the same 100 ms as the track
	 * end.
	 */
	private void setPrevNextButtonsImage() {
		if (mIsBeginTouched) {
			if (mBeginTime == 0) {
				mPrevButton.setImageResource(R.drawable.music_eqvisualizer_l2_disable);
				mPrevButton01.setImageResource(R.drawable.music_eqvisualizer_l1_disable);
			} else {
				mPrevButton.setImageResource(R.drawable.btn_musiccut_left);
				mPrevButton01.setImageResource(R.drawable.btn_musiccut_left_01);
			}
			if (mBeginTime == mEndTime) {
				mNextButton.setImageResource(R.drawable.music_eqvisualizer_r2_disable);
				mNextButton01.setImageResource(R.drawable.music_eqvisualizer_r1_disable);
			} else {
				mNextButton.setImageResource(R.drawable.btn_musiccut_right);
				mNextButton01.setImageResource(R.drawable.btn_musiccut_right_01);
			}
		} else {
			if (mEndTime == mBeginTime) {
				mPrevButton.setImageResource(R.drawable.music_eqvisualizer_l2_disable);
				mPrevButton01.setImageResource(R.drawable.music_eqvisualizer_l1_disable);
			} else {
				mPrevButton.setImageResource(R.drawable.btn_musiccut_left);
				mPrevButton01.setImageResource(R.drawable.btn_musiccut_left_01);
			}
			if (mEndTime / 100 == mDuration / 100) {
				mNextButton.setImageResource(R.drawable.music_eqvisualizer_r2_disable);
				mNextButton01.setImageResource(R.drawable.music_eqvisualizer_r1_disable);
			} else {
				mNextButton.setImageResource(R.drawable.btn_musiccut_right);
				mNextButton01.setImageResource(R.drawable.btn_musiccut_right_01);
			}
		}
	}

	MediaPlayer mMediaPlayer;

	/**
	 * Toggles the preview. With no player it builds one and plays from the begin point; with a
	 * player it stops and releases it. Nothing happens during a call.
	 */
	private void startAndPauseMediaPlayer() {
		Uri paudio = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAudioId);

		if (!MusicUtils.isInCallOn(getApplicationContext())) {
			if (mMediaPlayer == null) {
				// A begin and end inside the same 100 ms step, such as 4020 and 4090, count as too
				// short to preview.
				if (mBeginTime / 100 == mEndTime / 100) {
					Toast.makeText(this, R.string.too_short, Toast.LENGTH_SHORT).show();
					return;
				}
				stopMediaPlayer();
				mMediaPlayer = new MediaPlayer();
				long currentpos = getCurrentPosition();
				try {
					// The broadcast pauses other music playback, and transient focus is requested
					// for the preview; stopMediaPlayer abandons that focus.
					Intent intent = new Intent();
					intent.setAction("com.android.music.musicservicecommand");
					intent.putExtra("command", "pause");
					this.sendBroadcast(intent);
					mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					mMediaPlayer.setDataSource(this, paudio);
					mMediaPlayer.setOnCompletionListener(this);

					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// prepare() is synchronous, so seekTo and start can follow directly; an
					// IOException from setting the source or preparing only shows a toast.
					mMediaPlayer.prepare();
					mMediaPlayer.seekTo((int) currentpos);
					mMediaPlayer.start();
					long next = refreshNow();
					queueNextRefresh(next);

				} catch (IOException ex) {
					Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();
				}
			} else if (mMediaPlayer != null) {
				stopMediaPlayer();
			}
			setPauseButtonImage();
		}
	}

	/**
	 * Restarts playback after a drag only if it was already playing. It rebuilds the player from
	 * the new point, or warns if the range is within one 100 ms step.
	 */
	private void startMediaPlayerAfterMove() {
		Uri paudio = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAudioId);

		if (!MusicUtils.isInCallOn(getApplicationContext())) {

			if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
				return;
			} else {
				if (mBeginTime / 100 == mEndTime / 100) {
					Toast.makeText(this, R.string.too_short, Toast.LENGTH_SHORT).show();
				} else {
					stopMediaPlayer();
					mMediaPlayer = new MediaPlayer();
					long currentpos;
					if (mIsBeginTouched) {
						currentpos = getCurrentPosition();
					} else {
						// For the end thumb, playback starts 3 s before the end so the stop point
						// is heard quickly; an end of 60000 seeks to 57000.
						currentpos = mEndTime - 3000;
					}
					try {
						Intent intent = new Intent();
						intent.setAction("com.android.music.musicservicecommand");
						intent.putExtra("command", "pause");
						this.sendBroadcast(intent);
						mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						mMediaPlayer.setDataSource(this, paudio);
						mMediaPlayer.setOnCompletionListener(this);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.prepare();
						mMediaPlayer.seekTo((int) currentpos);
						mMediaPlayer.start();
						long next = refreshNow();
						queueNextRefresh(next);

					} catch (IOException ex) {
						Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Works with no player. It releases any player, abandons audio focus when the manager exists,
	 * and resets the clock to 0.
	 */
	void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(null);
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(MusicUtils.makeTimeString(this, 0));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Ignores callbacks from a player that has already been replaced; otherwise it releases
		// the player and clears the field so the next tap creates a new one.
		if (mMediaPlayer == mp) {
			mp.stop();
			mp.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Start position for the preview: the begin thumb in milliseconds clamped to 0..mDuration, or
	 * 0 when begin and end share the same 100 ms step.
	 */
	private long getCurrentPosition() {
		long currentpos = 0;
		if ((mBeginTime / 100) != (mEndTime / 100)) {

			currentpos = (long) (mCutSeekBar.getBeginEndVal()[0] / 10000.0F * mDuration);
			if (currentpos < 0) {
				currentpos = 0;
			}
			if (currentpos > mDuration) {
				currentpos = mDuration;
			}
		}
		return currentpos;
	}

	/**
	 * Static buffer and Formatter reused by every makeTimeString call; the builder is cleared at
	 * the start of each call.
	 */
	private static StringBuilder sFormatBuilder = new StringBuilder();

	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());

	private static final Object[] sTimeArgs = new Object[6];

	/**
	 * Picks the short format under one hour and the long one otherwise, and fills six arguments.
	 * For 75300 ms these are hours 0, total minutes 1, minutes 1, total seconds 75, seconds 15 and
	 * tenths 3.
	 */
	public static String makeTimeString(Context context, long msecs) {
		String durationformat = context.getString(msecs < 3600000 ? R.string.cutdurationformatshort
				: R.string.cutdurationformatlong);

		/*
		 * Provide multiple arguments so the format can be changed easily by
		 * modifying the xml.
		 */
		sFormatBuilder.setLength(0);

		final Object[] timeArgs = sTimeArgs;
		timeArgs[0] = msecs / 1000 / 3600;
		timeArgs[1] = msecs / 1000 / 60;
		timeArgs[2] = msecs / 1000 / 60 % 60;
		timeArgs[3] = msecs / 1000;
		timeArgs[4] = msecs / 1000 % 60;
		timeArgs[5] = msecs / 100 % 10;

		return sFormatter.format(durationformat, timeArgs).toString();
	}

	/**
	 * Creates the cut directory when it is missing; mkdir creates only the final path level.
	 */
	private static void creatCutDir() {
		File dirMusciCut = new File(MusicUtils.MUSIC_CUT_PATH);
		if (!dirMusciCut.exists()) {
			dirMusciCut.mkdir();
		}
	}

	// creatingCutFile_waiting_dialog
	private void createWaitingDialog() {
		// Indeterminate and not cancelable, so it stays up until a split message dismisses it.
		mProgressDialog = ProgressDialog.show(CutActivity.this, null,
				this.getString(R.string.creating_cut_file), true);
		mProgressDialog.setCancelable(false);
	}

	private void showWaitingDialog() {
		if (null == mProgressDialog) {
			createWaitingDialog();
		} else {
			mProgressDialog.show();
		}
	}

	/**
	 * Clears the reference so the next showWaitingDialog builds a fresh dialog.
	 */
	private void dismissWaitingDialog() {
		mProgressDialog.dismiss();
		mProgressDialog = null;
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Re-evaluates the positive button on every edit of the name.
			setSaveButton();

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * When another player reports that it started playing, the preview stops so two streams never
	 * play at once.
	 */
	private BroadcastReceiver mPlayStateListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.android.music.playstatechanged".equals(action)) {
				boolean isPlaying = intent.getBooleanExtra("playstate", false);
				if (isPlaying) {
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						stopMediaPlayer();
						setPauseButtonImage();
					}
				}
			}
		}
	
	};
}
