/*
 * Asks the user to confirm or edit a song name and artist name before a lyric search or update.
 * The factory stores the names and a type in the fragment arguments. onCreateDialog builds an
 * AlertDialog with two pre-filled fields whose watchers show an "empty" alert and refresh the
 * confirm button. onStart fetches the positive button, which exists only once the dialog is shown,
 * and sets its first enabled state. Confirm passes both names to the host activity, which must be
 * a MediaPlaybackActivity: type TYPE_DOWNLOAD calls doSearchLrc and TYPE_UPDATE calls doUpdateLrc.
 */
package com.melrolia.music.lyric;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

/**
 * 歌词搜索确认 dialog
 * 
 */
public class DownloadConfirmDialog extends DialogFragment {

	private static final String TAG = "Music@DownloadConfirmDialog";
	private static final String KEY_SONG_NAME = "song_name";
	private static final String KEY_ARTIST_NAME = "artist_name";
	private static final String KEY_TYPE = "type";
	/**
	 * Type values that choose which activity method the confirm button calls.
	 */
	public static final int TYPE_DOWNLOAD = 0;
	public static final int TYPE_UPDATE = 1;
	private EditText mSongNameEt;
	private EditText mArtistNameEt;
	private Button mConfirmBtn;

	/**
	 * Defaults to the download (search) type.
	 */
	public static DownloadConfirmDialog newInstance(String songName,
			String artistName) {
		return newInstance(TYPE_DOWNLOAD, songName, artistName);
	}

	public static DownloadConfirmDialog newInstance(int type, String songName,
			String artistName) {
		MusicLog.d(TAG, "songName: " + songName + " , artistName: " + artistName);
		DownloadConfirmDialog dialog = new DownloadConfirmDialog();
		// Arguments are kept in a Bundle so they survive the fragment being recreated.
		Bundle bundle = new Bundle();
		bundle.putString(KEY_SONG_NAME, songName);
		bundle.putString(KEY_ARTIST_NAME, artistName);
		bundle.putInt(KEY_TYPE, type);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		mConfirmBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		updateConfirmBtn();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Bundle bundle = getArguments();
		String songName = bundle.getString(KEY_SONG_NAME);
		String artistName = bundle.getString(KEY_ARTIST_NAME);
		// Made final so the click listener below can read it.
		final int type = bundle.getInt(KEY_TYPE);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View downloadDialog = inflater.inflate(R.layout.download_lyric_dialog,
				null);

		mSongNameEt = (EditText) downloadDialog
				.findViewById(R.id.download_song_name);
		mArtistNameEt = (EditText) downloadDialog
				.findViewById(R.id.download_artist_name);
		TextView songEmptyAlert = (TextView) downloadDialog
				.findViewById(R.id.song_empty_alert);
		TextView artistEmptyAlert = (TextView) downloadDialog
				.findViewById(R.id.artist_empty_alert);

		// Watchers are attached before the names are set, so pre-filled text updates the alerts. A
		// null name leaves the field untouched, so its alert keeps the layout's initial
		// visibility.
		setWatchers(mSongNameEt, songEmptyAlert);
		setWatchers(mArtistNameEt, artistEmptyAlert);

		if (songName != null) {
			mSongNameEt.setText(songName);
		}
		if (artistName != null) {
			mArtistNameEt.setText(artistName);
		}
		return new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.download_lyric)
				.setMessage(R.string.amend_song_info).setView(downloadDialog)
				.setPositiveButton(R.string.delete_confirm_button_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String songName = mSongNameEt.getText()
										.toString();
								String artistName = mArtistNameEt.getText()
										.toString();
								// Any other type value makes confirm do nothing beyond closing the
								// dialog.
								if (type == TYPE_DOWNLOAD) {
									((MediaPlaybackActivity) getActivity()).doSearchLrc(
											songName, artistName);
								} else if (type == TYPE_UPDATE) {
									((MediaPlaybackActivity) getActivity()).doUpdateLrc(
											songName, artistName);

								}
							}
						}).setNegativeButton(R.string.cancel, null).create();
	}

	private void setWatchers(EditText editText, final TextView alertTextView) {
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence name, int start, int before,
					int count) {
				MusicLog.d(TAG, "onTextChanged name = " + name);
				// Empty text shows the alert; otherwise it becomes INVISIBLE, which keeps its
				// space in the layout so the dialog does not jump.
				if (TextUtils.isEmpty(name)) {
					if (alertTextView.getVisibility() != View.VISIBLE) {
						alertTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (alertTextView.getVisibility() == View.VISIBLE) {
						alertTextView.setVisibility(View.INVISIBLE);
					}
				}
				updateConfirmBtn();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Enables confirm only when both fields are non-empty. Whitespace counts as text, so a single
	 * space is enough. Before onStart the button is null and nothing happens.
	 */
	private void updateConfirmBtn() {
		if (mConfirmBtn != null) {
			if (!TextUtils.isEmpty(mSongNameEt.getText().toString())
					&& !TextUtils.isEmpty(mArtistNameEt.getText().toString())) {
				mConfirmBtn.setEnabled(true);
			} else {
				mConfirmBtn.setEnabled(false);
			}
		}
	}
}
