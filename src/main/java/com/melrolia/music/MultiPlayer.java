/*
 * Wraps a single MediaPlayer that plays one track at a time and forwards its prepared, completion,
 * start and server-died events to one OnStateChangeListener. setDataSource resets the player and
 * starts asynchronous preparation, and onPrepared later clears the preparing flag. start throws
 * until a source has been accepted and preparation has finished. mIsInitialized and mIsPreparing
 * are the shared state that start, duration and position consult. A successful load broadcasts an
 * open of the audio-effect control session, and release and the server-died path broadcast a
 * close.
 */
package com.melrolia.music;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import com.melrolia.music.utls.MusicLog;

import java.io.IOException;

public class MultiPlayer implements MediaPlayer.OnPreparedListener {

    private static final String TAG = "MultiPlayer";

	/**
	 * Package-visible and replaced by the error listener after a server death, so a reference
	 * taken earlier would point to the released player.
	 */
	MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Set true as soon as a source is accepted and preparation has started, not when preparation
	 * finishes; stop, a failed load or a server death set it back to false.
	 */
	private boolean mIsInitialized = false;
	private boolean mIsPreparing = false;
	private Context mContext;
	private OnStateChangeListener mStateChangeListener;

	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (mStateChangeListener != null) {
				mStateChangeListener.onCompletion(mp);
			}
		}
	};

	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				mIsInitialized = false;
				sendAudioEffectControlSession("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
				// The dead player is released and replaced. The new one gets only the wake mode
				// here, and its listeners are set on the next setDataSource call.
				mMediaPlayer.release();
				// Replace the dead player with a fresh one
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setWakeMode(mContext,
						PowerManager.PARTIAL_WAKE_LOCK);
				if (mStateChangeListener != null) {
					mStateChangeListener.onServiceDiedError();
				}
				// Returning true marks the error as handled; for any other error code false is
				// returned, and MediaPlayer then calls the completion listener.
				return true;
			default:
				MusicLog.d(TAG, "Error: " + what + "," + extra);
				break;
			}
			return false;
		}
	};

	public MultiPlayer(Context context) {
		this.mContext = context;
		mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MultiPlayer(Context context, OnStateChangeListener listener) {
		this(context);
		this.mStateChangeListener = listener;
	}

	public void setDataSource(String path) {
		MusicLog.e(TAG, "-->setDataSource path:" + path);
		try {
			// reset returns the player to the idle state, so a new source can be set whether or
			// not one was loaded before.
			mMediaPlayer.reset();
			mIsPreparing = true;
			mMediaPlayer.setOnPreparedListener(this);
			if (path.startsWith("content://")) {
				mMediaPlayer.setDataSource(mContext, Uri.parse(path));
			} else {
				mMediaPlayer.setDataSource(path);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation ends in onPrepared; until then duration and position report 0 and start
			// throws.
			mMediaPlayer.prepareAsync();
		} catch (IOException ex) {
			MusicLog.e(TAG, "IOException: " + ex);
			mIsInitialized = false;
			mIsPreparing = false;
			return;
		} catch (IllegalArgumentException ex) {
			MusicLog.e(TAG, "IllegalArgumentException");
			mIsInitialized = false;
			mIsPreparing = false;
			return;
		} catch (IllegalStateException ex) {
			mIsInitialized = false;
			mIsPreparing = false;
			MusicLog.e(TAG, "IllegalStateException");
			return;
		}
		// Reached only after the source was accepted, because every failure branch above returns
		// early with both flags false.
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(errorListener);
		sendAudioEffectControlSession("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
		mIsInitialized = true;
		MusicLog.i(TAG, "setDataSource-->");
	}

	/** Tells the effect panels that this player's session opens or closes. */
	private void sendAudioEffectControlSession(String action) {
		Intent i = new Intent(action);
		i.putExtra("android.media.extra.AUDIO_SESSION", getAudioSessionId());
		i.putExtra("android.media.extra.PACKAGE_NAME", mContext.getPackageName());
		mContext.sendBroadcast(i);
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	public boolean isPreparing() {
		return mIsPreparing;
	}

	public void start() {
		if (isInitialized() == false) {
			throw new IllegalStateException("start before initializing");
		}
		if (isPreparing()) {
			throw new IllegalStateException("start when preparing");
		}
		mMediaPlayer.start();
		if (mStateChangeListener != null) {
			mStateChangeListener.onStart();
		}
	}

	public void stop() {
		mMediaPlayer.reset();
		mIsInitialized = false;
	}

	/**
	 * You CANNOT use this player anymore after calling release()
	 */
	public void release() {
		// Sent first, while the player still reports the session id that the broadcast carries.
		sendAudioEffectControlSession("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
		stop();
		mMediaPlayer.release();
	}

	public void pause() {
		mMediaPlayer.pause();
		MusicLog.d("test", "pause ");
	}

	public long duration() {
		// Returning 0 while preparing means a player that has not finished preparing is never
		// queried.
		return isPreparing() ? 0 : mMediaPlayer.getDuration();
	}

	public long position() {
		return isPreparing() ? 0 : mMediaPlayer.getCurrentPosition();
	}

	public long seek(long whereto) {
		// The position is narrowed to int milliseconds for MediaPlayer, and the requested value is
		// returned as is rather than the position actually reached.
		mMediaPlayer.seekTo((int) whereto);
		return whereto;
	}

	public void setVolume(float vol) {
		mMediaPlayer.setVolume(vol, vol);
	}

	public void setAudioSessionId(int sessionId) {
		mMediaPlayer.setAudioSessionId(sessionId);
	}

	public int getAudioSessionId() {
		return mMediaPlayer.getAudioSessionId();
	}

	public OnStateChangeListener getMediaStateChangeListener() {
		return mStateChangeListener;
	}

	public void setMediaStateChangeListener(
			OnStateChangeListener mediaStateChangeListener) {
		this.mStateChangeListener = mediaStateChangeListener;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		MusicLog.i(TAG, "onPrepared");
		// Clears only the preparing flag, because mIsInitialized was already set when preparation
		// started.
		mIsPreparing = false;
		if (mStateChangeListener != null) {
			mStateChangeListener.onPrepared(mp);
		}
	}

	public interface OnStateChangeListener {

		void onCompletion(MediaPlayer mp);

		void onStart();

		void onPrepared(MediaPlayer mp);

		void onServiceDiedError();
	}
}
