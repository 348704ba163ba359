/*
 * Queues a batch of songs for download and reports the outcome with one toast. run removes songs
 * with a null or blank id from the list passed to the constructor, which changes the caller's
 * list. It then starts each remaining song through MyDownloadManager and records it with
 * DownLoadUtil. Each toast is built inside a Runnable posted to mHandler, so it shows on the
 * handler's thread whichever thread calls run().
 */
package com.melrolia.music.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.music.model.Music;
import com.melrolia.music.R;
import com.melrolia.music.provider.DownLoadUtil;

import java.util.ArrayList;
import java.util.List;

class DownloadAllTask implements Runnable {
	
	public DownloadAllTask(Context context, List<Music> songs, Handler handler) {
		mContext = context;
		mSongs = songs;
		mHandler = handler;
	}
	
	@Override
	public void run() {
		// A null or empty list only posts the "no music" toast.
		if (mSongs == null || mSongs.size() == 0) {
			toastNoMusicToDownload();
			return;
		}
		
		// pick out the songs which cannot be downloaded because they have no music id
		List<Music> failedSongs = filterEmptyIdSongsToList();
		
		MyDownloadManager downloader = MyDownloadManager.getInstance();
		for (Music song : mSongs) {
			// After filtering, only non-blank ids reach this line. A non-numeric id throws
			// NumberFormatException and ends the loop.
			long lId = Long.parseLong(song.mId.trim());
			downloader.downloadOneSong(mContext, song.mId, song.mTitle);
			DownLoadUtil.addDownloadDB(mContext, lId, song.mTitle,192);
		}
		
		// Counts are taken after filtering: 5 songs with 2 blank ids report 3 added and 2 failed.
		if (failedSongs == null || failedSongs.size() == 0) {
			toastNoAnyFailed(mSongs.size());
		} else {
			// Wraps each failed title in quotes and joins them, e.g. "A","B".
			StringBuilder titles = new StringBuilder("\"");
			titles.append(failedSongs.get(0).mTitle);
			for (int i = 1; i < failedSongs.size(); i++) {
				titles.append("\",\"");
				titles.append(failedSongs.get(i).mTitle);
			}
			titles.append('"');
			
			toastSuccess(mSongs.size(), failedSongs.size(), titles.toString());
		}
	}

	private Context mContext;
	private List<Music> mSongs;
	private Handler mHandler;
	
	private void toastSuccess(final int sMusicNum, final int fMusicNum, String titles) {
		String msg1 = mContext.getString(R.string.add_list_to_download, sMusicNum);
		String msg2 = "";
		if (fMusicNum > 0) {
			// The plural form is chosen by the failed count, with titles formatted into it, and
			// the text is appended straight after msg1.
			msg2 = mContext.getResources().getQuantityString(R.plurals.failed_songs_to_download, fMusicNum, titles);
		}
		final String msg = msg1 + msg2;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		};
		mHandler.post(r);
	}
	
	private void toastNoAnyFailed(final int sMusicNum) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String msg = mContext.getString(R.string.add_list_to_download, sMusicNum);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		};
		mHandler.post(r);
	}
	
	private void toastNoMusicToDownload() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, R.string.no_music_to_download, Toast.LENGTH_SHORT).show();
			}
		};
		mHandler.post(r);
	}
	
	/**
	 * Removes the songs without music id from the list.
	 * @return the removed songs, or null if every song has a music id
	 */
	private List<Music> filterEmptyIdSongsToList() {
		List<Music> errorSongs = null;
		// i-- after each removal re-checks the element that shifted into slot i, so adjacent blank
		// ids at 1 and 2 are both removed.
		for (int i = 0; i < mSongs.size(); i++) {
			Music music = mSongs.get(i);
			if (music.mId == null || TextUtils.isEmpty(music.mId.trim())) {
				if (errorSongs == null) {
					errorSongs = new ArrayList<Music>();;
				}
				errorSongs.add(music);
				mSongs.remove(i);
				i--;
			}
		}
		
		return errorSongs;
	}
}
