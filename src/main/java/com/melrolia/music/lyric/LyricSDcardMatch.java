/*
 * Checks on a background thread whether a track's lyric file path exists as a regular file, and
 * reports the outcome to the one registered listener. matchSDFile does nothing, and no callback
 * fires, unless LyricConfig.isSdcard() is true. Each call runs a new SearchForLrcFile task on its
 * own single-thread executor, which is shut down so its thread ends after the task.
 */
package com.melrolia.music.lyric;

import android.text.TextUtils;

import com.melrolia.music.MusicUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LyricSDcardMatch {
	private static final String TAG = "LyricSDcardMatch";
	
	private OnMatchedListener mListener;
	
	SearchForLrcFile mSearch = null;

	public LyricSDcardMatch() {
	}

	public static String sLrcPath = MusicUtils.CACHE_PATH + "/" + "lyrics";

	public interface OnMatchedListener {
		public void onMatchComplete(boolean ismatch, String lyricPath);
	}
	
	public void setMatchedListener(OnMatchedListener listener) {
		this.mListener = listener;
	}

	public void matchSDFile(String filePath) {
		if (LyricConfig.isSdcard()) {
			ExecutorService exec = Executors.newSingleThreadExecutor();

			mSearch = new SearchForLrcFile();
			mSearch.setKeyWord(filePath);
			exec.execute(mSearch);
			exec.shutdown();
		}
	}

	class SearchForLrcFile implements Runnable {

		private String mKeyword = "";

		public void setKeyWord(String keyword) {
			if (!TextUtils.isEmpty(keyword)) {
				mKeyword = keyword;
			}
		}

		@Override
		public void run() {
			File mFile = new File(mKeyword);
			// With no listener set, the result is dropped.
			if (mListener != null) {
				if (mFile.exists() && mFile.isFile()) {
					mListener.onMatchComplete(true, mFile.getAbsolutePath());
				} else {
					mListener.onMatchComplete(false, null);
				}
			}
		}
	}
}
