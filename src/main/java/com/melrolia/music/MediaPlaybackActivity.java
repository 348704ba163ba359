/*
 * Runs the full-screen now-playing screen. It binds to the playback service through MusicUtils and
 * mirrors the service's state into the seek bar, time labels, track text, album art, like button
 * and a three-page pager holding the play queue, track info and lyrics. A self-rescheduling
 * REFRESH message on mHandler polls the playback position. Broadcasts registered in onStart push
 * track, play-state, queue and loading changes. Local album art is decoded on a separate Looper
 * thread (Worker plus AlbumArtHandler) and posted back to mHandler, while online covers are
 * rendered from a URL through ImageManager. mService is set only between onServiceConnected and
 * onStop, so most paths check it for null first.
 */
package com.melrolia.music;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.audiofp.AudioFP;
import com.baidu.music.audiofp.AudioFPException;
import com.baidu.music.manager.Image;
import com.baidu.music.manager.ImageManager;
import com.baidu.music.manager.Job;
import com.baidu.music.model.Music;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.entity.PlayingSongData;
import com.melrolia.music.lyric.LyricController;
import com.melrolia.music.lyric.SearchResults;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteDataObserver;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.provider.DownloadAlbumCoverUtil;
import com.melrolia.music.provider.MusicLikeListUtil;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.ui.activities.MusicActivity;
import com.melrolia.music.ui.fragments.OnlineMusicUtils;
import com.melrolia.music.ui.view.NavigateItems;
import com.melrolia.music.utls.ImageUtil;
import com.melrolia.music.utls.MusicLog;
import com.melrolia.music.utls.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements MusicUtils.Defs, so its constants can be used here without qualification. View
 * updates happen on the main thread; the only work done elsewhere is album decoding on the worker
 * Looper and the AudioFP search Job.
 */
public class MediaPlaybackActivity extends MusicActivity implements MusicUtils.Defs {

    private final String TAG = "Music@MediaPlaybackActivity";

    /**
     * Codes for mHandler. On each REFRESH it calls refreshNow and schedules the next REFRESH with
     * the delay refreshNow returns, so the loop keeps itself going until queueNextRefresh stops
     * scheduling.
     */
    private static final int REFRESH = 1;

    /**
     * Posted from onStart when binding to the service fails. The handler shows a non-cancelable
     * dialog whose only button finishes the activity.
     */
    private static final int QUIT = 2;

    /**
     * Preference key in the "Music" preferences. Both quit paths, the popup menu and the options
     * menu, reset it to 0.
     */
    private static final String KEY_SEEKPOS = "seekpos";

    /**
     * Handled only by AlbumArtHandler on the worker Looper, never by mHandler. Message codes
     * therefore only need to be unique per handler.
     */
    private static final int GET_ALBUM_ART = 3;

    /**
     * Sent back to mHandler with a decoded Bitmap, or with null as a placeholder while a decode is
     * running.
     */
    private static final int ALBUM_ART_DECODED = 4;

    /**
     * Always sent with a 2000 ms delay. Removing and re-sending it restarts the countdown from the
     * latest interaction.
     */
    private static final int MSG_HIDE_VOLUME_BAR = 5;

    /* 下载在线歌曲的专辑图 */
    private static final int MSG_DOWNLOAD_ALBUM = 6;

    /* 在线校正歌曲信息的结果 */
    private static final int MSG_SENDING_SONGINFO = 7;

    /* 显示百度专辑图 */
    private static final int MSG_SHOW_DOWNLOADED_ALBUM = 8;

    /**
     * Pager indices follow the order in which initViewPager adds pages: 0 queue, 1 track info, 2
     * lyrics. Index 1 is the default when no page has been saved.
     */
    private static int PAGE_INDEX_ALBUMIMAGE = 1;

    /**
     * popupMenu shows the three lyric items only while this page is current and the lyric
     * controller reports a loaded lyric.
     */
    private static int PAGE_INDEX_LYRIC = 2;

    /**
     * Int preference key. onPageSelected writes it and initViewPager reads it back, so the last
     * page viewed is shown again on the next launch.
     */
    private static String SELECTED_PAGE = "SelectPage";

    /**
     * Null before onServiceConnected and after onStop or a disconnect. Most callers check it for
     * null before making remote calls.
     */
    private IMediaPlaybackService mService = null;

    private ImageButton mPauseButton;

    private RepeatingImageButton mPrevBtn;

    private RepeatingImageButton mNextBtn;

    private ImageButton mPlayModeBtn;

    private ImageButton mLikeBtn;

    private ImageButton mShareBtn;

    private ImageButton mDownloadBtn;

    private ImageButton mAudioEffectBtn;

    private ImageView mBaseView;

    private ImageView mAlbum;

    private TextView mTitleText;

    private TextView mPage1AlbumText;

    private TextView mPage1ArtistText;

    private ImageView mBaiduIcon;

    private TextView mCurrentTime;

    private TextView mTotalTime;

    private TextView mLoadingTv;

    private SeekBar mSeekBar;

    /**
     * Owns the low-priority thread whose Looper backs mAlbumArtHandler. onDestroy quits that
     * Looper.
     */
    private Worker mAlbumArtWorker;

    private AlbumArtHandler mAlbumArtHandler;

    /**
     * Reused by toastShortAlert, so a new alert replaces the text of the one on screen instead of
     * stacking behind it.
     */
    private Toast mToast;

    private ImageButton mTitleMenuBtn;

    private ImageButton mTitleBackBtn;

    private LyricController mLyricController;

    /**
     * Elapsed-realtime timestamp of the last seek sent. onStartTrackingTouch zeroes it so the
     * first release of a new drag always passes the 250 ms gate.
     */
    private long mLastSeekEventTime;

    private AudioManager mAudioManager;

    private View mVolumeBar;

    private SeekBar mVolumeAdjustBar;

    private ImageButton mVolumeReduceBtn;

    private ImageButton mVolumeIncreaseBtn;

    /**
     * Returned by bindToService in onStart and handed back to unbindFromService in onStop. Null
     * means binding failed.
     */
    private MusicUtils.ServiceToken mToken;

    private NavigateItems mNavIndicator;

    private ViewPager mViewPager;

    private final PageChangeListener mPageChangeListener = new PageChangeListener();

    private PlayingQueueAdapter mPlayingQueueAdapter;

    private ListView mPlayingQueueLv;

    /**
     * Shown while the online correction job runs. Every branch of MSG_SENDING_SONGINFO hides it
     * again.
     */
    private View mSendingRequestProgressView;

    /**
     * Shared by the prev and next listeners, so a prev click also blocks a next click that follows
     * within 400 ms, and the reverse.
     */
    private long clickTime = 0;

    /**
     * Position in ms that refreshNow shows instead of asking the service. Any negative value,
     * normally -1, means no override.
     */
    private long mPosOverride = -1;

    private boolean mFromTouch = false;

    /**
     * True between onPause and onResume. A correction result arriving in that window is dropped
     * instead of opening a dialog.
     */
    private boolean mPaused = false;

    /**
     * Blocks starting a second correction job while one is running. Every result path of
     * MSG_SENDING_SONGINFO clears it, and so does the job's own catch block.
     */
    private boolean mIsCalibrating = false;

    /**
     * Music Duration
     */
    private long mDuration;

    /**
     * Set in onStop and cleared in onStart. It is separate from mPaused and only gates
     * queueNextRefresh, so no REFRESH is scheduled while the activity is stopped.
     */
    private boolean paused;

    private String mTrackName;

    /**
     * Display strings filled by updateTrackInfo. The artist and album values already hold the
     * localized unknown text when the service reported none.
     */
    private String mAlbumName;

    private String mArtistName;

    /**
     * Registered with mFavoriteDataObserver in onCreate and unregistered in onDestroy.
     */
    private FavoriteManager mFavoriteManager;

    /**
     * Steps the music stream by one unit from its current level and passes the raw result to
     * AudioManager.
     */
    private View.OnClickListener mVolumeBtnsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int streamVolume = getMusicVolume();

            if (view.getId() == R.id.btn_reduce_voice) {
                setMusicVolume(streamVolume - 1);
            } else if (view.getId() == R.id.btn_increase_voice) {
                setMusicVolume(streamVolume + 1);
            }

            // Reads the level back instead of reusing the computed value, so the bar shows
            // whatever level the system actually applied. The hide countdown then restarts.
            updateVolumeBar();
            delayHidingVolumeBar();
        }
    };

    /**
     * Touching the bar cancels the pending hide, and releasing it restarts the 2000 ms countdown,
     * so the bar never hides in the middle of a drag.
     */
    private SeekBar.OnSeekBarChangeListener mVolumeBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sendHideVolumeBarMsg();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            removeHideVolumeBarMsg();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the volume. updateVolumeBar's setProgress calls arrive with
            // fromUser false, so they do not feed back into the stream.
            if (fromUser) {
                setMusicVolume(progress);
            }
        }
    };

    /**
     * While lyric adjusting is on, adjustLyric has turned this button into an OK button, so a tap
     * confirms the adjustment instead of opening the menu.
     */
    private View.OnClickListener mMenuBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mLyricController != null && mLyricController.isAdjusting()) {
                finishAdjusting();
            } else {
                popupMenu(view);
            }
        }
    };

    /**
     * The edit and correction actions run only for an existing MP3, and existAndIsMp3 shows a
     * toast otherwise. Online correction also needs a network connection and no job already
     * running.
     */
    private PopupMenu.OnMenuItemClickListener mMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();

            if (id == R.id.mi_adjust_lyric) {
                adjustLyric();
            } else if (id == R.id.mi_delete_lyric) {
                deleteLyric();
            } else if (id == R.id.mi_update_lyric) {
                updateLyric();
            } else if (id == R.id.mi_edit_manually) {
                if (existAndIsMp3())
                    showAdjustSongDialog();
            } else if (id == R.id.mi_correct_ol) {
                if (existAndIsMp3()) {
                    if (!MusicUtils.isNetworkAvailable(getApplicationContext())) {
                        toastShortAlert(R.string.toast_no_connection);
                    } else if (mIsCalibrating) {
                        toastShortAlert(R.string.inprogress_waiting);
                    } else {
                        showAutoProDialog();
                    }
                }
            } else if (id == R.id.menu_play_setting) {
                MusicUtils.gotoSetting(MediaPlaybackActivity.this);
            } else if (id == R.id.menu_quit) {
                // The finish broadcast is answered by mSleepmodeReceiver with finish(). The saved
                // seek position is then reset to 0.
                sendBroadcast(new Intent("com.melrolia.music.finishactivity"));
                SharedPreferences sp = getSharedPreferences("Music", MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong(KEY_SEEKPOS, 0);
                SharedPreferencesCompat.apply(ed);
            }
            // Returns true for every item, including ids it does not handle.
            return true;
        }
    };

    /**
     * Opens the current album in MainActivity. An album id of 0 or below means there is no album,
     * so only a toast is shown.
     */
    private View.OnClickListener mOnAlbumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mService != null) {
                try {
                    long albumId = mService.getAlbumId();
                    if (albumId <= 0) {
                        toastShortAlert(R.string.unknown_album_name);
                    } else {
                        MusicLog.d(TAG, "@mOnAlbumClickListener onClick albumId = " + albumId);
                        finish();
                        Intent intent = new Intent(MediaPlaybackActivity.this, MainActivity.class);
                        intent.setAction("com.melrolia.music.TO_ALBUM");
                        intent.putExtra("is_online", mService.isOnline());
                        intent.putExtra("album_id", albumId);
                        intent.putExtra("artist_id", mService.getArtistId());
                        // With SINGLE_TOP, an existing MainActivity at the top of the stack
                        // receives this Intent in onNewIntent instead of a new instance being
                        // created.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passes the tapped row position straight to the service as the queue index.
     */
    private AdapterView.OnItemClickListener mQueueItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mService != null) {
                try {
                    mService.setQueuePosition(position);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The bar runs from 0 to 1000. A drag only records the latest value, and the seek itself is
     * sent once, on release.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        private int progressindex;
        private boolean isFromUser = false;

        public void onStartTrackingTouch(SeekBar bar) {
            mLastSeekEventTime = 0;
            mFromTouch = true;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || (mService == null))
                return;
            progressindex = progress;
            isFromUser = fromuser;
        }

        public void onStopTrackingTouch(SeekBar bar) {
            if (!isFromUser || (mService == null))
                return;
            long now = SystemClock.elapsedRealtime();
            // A release within 250 ms of the previous seek is dropped. onStartTrackingTouch resets
            // the timestamp, so a fresh drag always seeks.
            if ((now - mLastSeekEventTime) > 250) {
                mLastSeekEventTime = now;
                // Maps the 0..1000 progress onto the track. With mDuration 240000 ms and progress
                // 250, the result is 240000 * 250 / 1000 = 60000 ms. Multiplying before dividing
                // keeps precision in long arithmetic.
                mPosOverride = mDuration * progressindex / 1000;
                try {
                    mService.seek(mPosOverride);
                } catch (RemoteException ex) {
                }
                if (!mFromTouch) {
                    refreshNow();
                    mPosOverride = -1;
                }
            }

            // Clears the override and the touch flag so refreshNow goes back to reading the
            // service position.
            mPosOverride = -1;
            mFromTouch = false;
        }
    };

    private View.OnClickListener mPlayModeBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            togglePlayMode();
        }
    };

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mService == null) {
                return;
            }
            // Ignore clicks that come too quickly after the previous one.
            if (System.currentTimeMillis() - clickTime < 400) {
                return;
            }
            // Stamped before the remote call, so the debounce holds even when prev() throws.
            clickTime = System.currentTimeMillis();
            try {
                mService.prev();
            } catch (RemoteException ex) {
            }

        }
    };

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mService == null) {
                return;
            }
            // Ignore clicks that come too quickly after the previous one.
            if (System.currentTimeMillis() - clickTime < 400) {
                return;
            }
            // Stamped before next() for the same reason as in mPrevListener; the shared timestamp
            // also debounces against prev clicks.
            clickTime = System.currentTimeMillis();
            try {
                MusicLog.e(TAG, "mNextListener next");
                mService.next();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Connection callbacks for MusicUtils.bindToService. On connect, the service is wired into the
     * lyric view, any playback the launch Intent asks for is started, and the queue and buttons
     * are loaded.
     */
    private ServiceConnection osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            mService = IMediaPlaybackService.Stub.asInterface(obj);
            if (mLyricController != null) {
                mLyricController.setLyricViewService(mService);
                mLyricController.beginLoadLyric();
            }
            // Runs before the checks below, so a file or folder Intent has already started
            // playback when the service is asked whether anything is loaded.
            startPlayback();

            try {
                fetchPlayingQueue();
                updateTitleMenuBtn();
                // An audio id of 0 or more, active playback, or a non-null path each count as
                // having a track. The screen closes only when all three fail or a remote call
                // throws.
                if (mService.getAudioId() >= 0 || mService.isPlaying()
                        || mService.getPath() != null) {
                    // something is playing now, we're done
                    updatePlayModeBtnImage();
                    setPauseButtonImage();
                    return;
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            // Service is dead or not playing anything. If we got here as part
            // of a "play this file" Intent, exit. Otherwise return to main.
            finish();

            if (getIntent().getData() == null) {
                returnToMain();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Clearing mService first makes any later callbacks take their null branches while
            // finish() is pending.
            mService = null;
            if (mLyricController != null) {
                mLyricController.clearServiceOfLyricView();
            }
            finish();
        }
    };

    /**
     * Runs on the main thread. It is the only place where album bitmaps, correction results and
     * volume-bar hiding reach the views.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            long next;
            switch (msg.what) {
                case REFRESH:
                    // refreshNow returns the time left to the next whole second of position, so
                    // ticks land near second boundaries. At pos 12300 ms the next tick comes after
                    // 700 ms.
                    next = refreshNow();
                    queueNextRefresh(next);
                    break;

                case QUIT:
                    new AlertDialog.Builder(MediaPlaybackActivity.this)
                            .setTitle(R.string.service_start_error_title)
                            .setMessage(R.string.service_start_error_msg)
                            .setPositiveButton(R.string.service_start_error_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    }).setCancelable(false).show();
                    break;

                case ALBUM_ART_DECODED:
                    // msg.obj is null for the 300 ms placeholder sent by AlbumArtHandler. The
                    // image is then cleared and the blurred background falls back to the default
                    // drawable.
                    mAlbum.setImageBitmap((Bitmap) msg.obj);
                    mAlbum.getDrawable().setDither(true);
                    // Clearing the tags makes a later renderAlbum render its URL even if it
                    // matches the one shown before this local art.
                    mAlbum.setTag(null);

                    // Set blurry background
                    if (mBaseView != null) {
                        Bitmap albumImage = (Bitmap) msg.obj;
                        if (albumImage != null) {
                            Drawable drawable = ImageUtil.boxBlurFilter(albumImage, getResources());
                            drawable.setDither(true);
                            mBaseView.setBackground(drawable);
                        } else {
                            mBaseView.setBackgroundResource(R.drawable.img_music_album_none);
                        }
                        mBaseView.setTag(null);
                    }
                    break;

                case MSG_HIDE_VOLUME_BAR:
                    MediaPlaybackActivity.this.hideVolumeBar();
                    break;
                case MSG_DOWNLOAD_ALBUM:
                    downloadAlbum();
                    break;

                case MSG_SENDING_SONGINFO:
                    MusicLog.d(TAG, " MSG_SENDING_SONGINFO  ");
                    // A result arriving after onPause is discarded. The progress view is hidden
                    // and the guard cleared, but no dialog is shown.
                    if (mPaused) {
                        if (mSendingRequestProgressView != null) {
                            mSendingRequestProgressView.setVisibility(View.GONE);
                        }
                        mIsCalibrating = false;
                        break;
                    }
                    SongFixInfo sfi = (SongFixInfo) msg.obj;
                    // music stays null when searchMusic threw, and also when it returned null.
                    if (sfi.music == null) {
                        if (mSendingRequestProgressView != null) {
                            mSendingRequestProgressView.setVisibility(View.GONE);
                        }
                        toastShortAlert(R.string.correct_fail);
                        mIsCalibrating = false;
                        break;
                    }
                    String data = "SongDetails  \n songDetails.id : " + sfi.music.mId
                            + "\n songDetails.title : " + sfi.music.mTitle
                            + "\n songDetails.singer : " + sfi.music.mArtist
                            + "\n songDetails.lrclink : " + sfi.music.mLrcLink
                            + "\n songDetails.album : " + sfi.music.mAlbumTitle;
                    MusicLog.d(TAG, "song info = " + data);
                    // A match whose title, artist and album are all null counts as a failed
                    // correction.
                    if (sfi.music.mTitle == null && sfi.music.mArtist == null
                            && sfi.music.mAlbumTitle == null && mSendingRequestProgressView != null) {
                        MusicLog.d(TAG, " mSendingRequestProgressView set gone");
                        mSendingRequestProgressView.setVisibility(View.GONE);
                        toastShortAlert(R.string.correct_fail);
                        mIsCalibrating = false;
                        break;
                    }

                    if (mSendingRequestProgressView != null) {
                        mSendingRequestProgressView.setVisibility(View.GONE);
                    }

                    if (!mPaused) { 
                        mIsCalibrating = false;
                        showCalibrateConfirmDialog(sfi.audioId, sfi.path, sfi.music.mTitle,
                                sfi.music.mAlbumTitle, sfi.music.mArtist);
                    }
                    break;

                case MSG_SHOW_DOWNLOADED_ALBUM:
                    showDownloadedAlbum();
                    break;
            }
        }
    };

    /**
     * Carries the track identity captured on the main thread, together with the search result from
     * the background Job, back to mHandler.
     */
    public static class SongFixInfo {
        public long audioId;

        public String path;

        public Music music;

        public SongFixInfo() {

        }

        public SongFixInfo(long audioId, String path, Music music) {
            this.audioId = audioId;
            this.path = path;
            this.music = music;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so only a started activity reacts to these
     * broadcasts.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.music.metachanged")) {
                // On a track change, the text, menu button, play button and queue highlight are
                // refreshed and any lyric adjustment is cancelled before the lyric controller
                // hears of the new id.
                updateTrackInfo();
                updateTitleMenuBtn();
                quitAdjustLyric();
                setPauseButtonImage();
                updateQueuePosition();
                try {
                    if (mService != null) {
                        long audioId = mService.getAudioId();
                        if (mLyricController != null) {
                            mLyricController.onMetaChange(audioId);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Replaces any pending REFRESH, so the new track's position shows almost at once
                // instead of after the old delay.
                queueNextRefresh(1);

            } else if (action.equals("com.android.music.playstatechanged")) {
                setPauseButtonImage();
                if (mPlayingQueueAdapter != null) {
                    mPlayingQueueAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.android.music.queuechanged")) {
                try {
                    fetchPlayingQueue();
                    updateQueuePosition();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("com.android.music.onlineloaded")) {
                try {
                    updateViewsWhenLoading(false);
                    if (mService != null) {
                        // Once loading ends, the duration is read again and the total-time label
                        // redrawn.
                        mDuration = mService.duration();
                        setTotalTime(mDuration);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("com.melrolia.music.update_songinfo")) {
                if (mService != null) {
                    Long audioId = intent.getLongExtra("audio_id", -1);
                    String songName = intent.getStringExtra("song_name");
                    String artistName = intent.getStringExtra("artist_name");
                    String albumName = intent.getStringExtra("album_name");

                    try {
                        // The visible labels change only when the edited track is the current one.
                        // The service is told of the tag change, and the matching queue row is
                        // patched, in every case.
                        if (audioId == mService.getAudioId()) {
                            mTitleText.setText(songName);
                            mPage1ArtistText.setText(artistName);
                            mPage1AlbumText.setText(albumName);
                        }
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        mService.mp3TagChange();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (mPlayingQueueAdapter != null) {
                        mPlayingQueueAdapter.update(audioId, songName, artistName);
                        mPlayingQueueAdapter.notifyDataSetChanged();
                    }

                }
            } else if (action.equals("com.android.music.onlineloading")) {
                // Hides the time labels behind the loading text. The network check only adds a
                // toast.
                updateViewsWhenLoading(true);
                if (!NetUtil.isNetworkConnected(MediaPlaybackActivity.this)) {
                    toastShortAlert(R.string.network_not_available);
                }
            }
        }
    };

    /**
     * Registered in onCreate for the finish action and unregistered in onDestroy. Unlike
     * mStatusListener, it stays active while the activity is stopped.
     */
    private BroadcastReceiver mSleepmodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    /**
     * Online tracks go through the favorite manager asynchronously. Local tracks toggle a like row
     * directly and redraw the button at once.
     */
    private View.OnClickListener mLikeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                if (mService.isOnline()) {
                    updateOnlineLikeStatus();
                } else {
                    String data = mService.getData();
                    // Records the like state before the press, then writes the opposite state for
                    // the track's data path and redraws the button from the stored value.
                    MusicLikeListUtil.saveLikeStateBeforPressLikebtn(isLocalFavorite(data), data);
                    updateLocalLikeStatus(!isLocalFavorite(mService.getData()));
                    setLikeBtnStateLocal(mService.getData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mShareButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                if (mService != null) {
                    if (mService.isOnline()) {
                        shareOnlineMusic();
                    } else {
                        shareLocalMusic();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mDLButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                downloadOnlineMusic();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mAudioEffectButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                if (mService != null) {
                    MusicUtils.startSoundEffect(MediaPlaybackActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Constructor of <code>MediaPlaybackActivity</code>
     */
    public MediaPlaybackActivity() {
    }

    /**
     * Callbacks for the asynchronous collect and uncollect requests started by
     * updateOnlineLikeStatus. Each one re-enables the like button that was disabled when the
     * request began.
     */
    private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {

        @Override
        public void addFavoriteComplete(String musicId, boolean success) {
            MusicLog.d(TAG, "+addFavoriteComplete musicId=" + musicId + " , success=" + success);
            if (TextUtils.isEmpty(musicId)) {
                throw new IllegalArgumentException("empty music id");
            }

            try {
                // The button image changes only when isAccountLogin(2) holds, the network is
                // connected and the id still matches the current track. A late callback for a
                // previous song only re-enables the button.
                if (MusicAccountManager.getInstance(getApplicationContext(), false)
                        .isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(MediaPlaybackActivity.this)) {
                    // Long.parseLong throws on a non-numeric id. The catch below swallows that,
                    // and the button is still re-enabled.
                    if (mService != null && mService.getAudioId() == Long.parseLong(musicId)) {
                        setLikeButtonState(true);
                        mService.favoriteChange();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLikeBtn.setEnabled(true);
        }

        @Override
        public void removeFavoriteComplete(String musicId, boolean success) {
            MusicLog.d(TAG, "-removeFavoriteComplete musicId=" + musicId + " , success=" + success);
            if (TextUtils.isEmpty(musicId)) {
                throw new IllegalArgumentException("empty music id");
            }

            try {
                if (MusicAccountManager.getInstance(getApplicationContext(), false)
                        .isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(MediaPlaybackActivity.this)) {
                    if (mService != null && mService.getAudioId() == Long.parseLong(musicId)) {
                        setLikeButtonState(false);
                        mService.favoriteChange();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLikeBtn.setEnabled(true);
        }

        @Override
        public void favoriteDataChange() {
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // mLyricController is needed by initViewPager and mAudioManager by initVolumeBar, so both
        // are created before the layout is initialized.
        mLyricController = new LyricController(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mFavoriteManager = FavoriteManager.getInstance(this);
        mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
        // The Worker constructor blocks until its thread's Looper exists, so getLooper on the next
        // line never returns null.
        mAlbumArtWorker = new Worker("album art worker");
        mAlbumArtHandler = new AlbumArtHandler(mAlbumArtWorker.getLooper());
        setContentView(R.layout.audio_player_bigalbum);

        mBaseView = (ImageView) findViewById(R.id.play_back_blurbg);

        mSendingRequestProgressView = findViewById(R.id.sending_request);

        setTitle();
        initVolumeBar();
        initInfoViews();
        initViewPager();
        initPlayButtonViews();
        // mService is still null at this point. This call mostly sets the play image and starts
        // the refresh loop, while track info waits for the service connection.
        updateInfo();

        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("com.melrolia.music.finishactivity");
        registerReceiver(mSleepmodeReceiver, finishFilter);

    }

    private void initVolumeBar() {
        mVolumeBar = findViewById(R.id.volume_control_bar);

        mVolumeReduceBtn = (ImageButton) findViewById(R.id.btn_reduce_voice);
        mVolumeReduceBtn.setOnClickListener(mVolumeBtnsClickListener);

        mVolumeIncreaseBtn = (ImageButton) findViewById(R.id.btn_increase_voice);
        mVolumeIncreaseBtn.setOnClickListener(mVolumeBtnsClickListener);

        mVolumeAdjustBar = (SeekBar) findViewById(R.id.seekbar_voice);
        // The bar's maximum equals the stream's maximum, so progress values map one to one onto
        // volume levels.
        mVolumeAdjustBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeAdjustBar.setOnSeekBarChangeListener(mVolumeBarChangeListener);

        updateVolumeBar();
    }

    private int getMusicVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setMusicVolume(int volume) {
        // Flags 0 means no system volume UI is shown; this screen uses its own bar instead.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void updateVolumeBar() {
        mVolumeAdjustBar.setProgress(getMusicVolume());
    }

    private void setVolumeAndUpdateBar(int volume) {
        setMusicVolume(volume);
        updateVolumeBar();
    }

    /**
     * When user press the key board to control the volume. {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are handled here and never passed to super. Only ACTION_DOWN changes the
        // level, but both down and up events show the bar and restart its hide timer.
        boolean hasDeal = true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int vol = getMusicVolume();
                setVolumeAndUpdateBar(vol - 1);
            }
            showVolumeBar();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int vol = getMusicVolume();
                setVolumeAndUpdateBar(vol + 1);
            }
            showVolumeBar();
        } else {
            hasDeal = super.dispatchKeyEvent(event);
        }

        return hasDeal;
    }

    private void sendHideVolumeBarMsg() {
        // The bar hides 2000 ms after the last interaction that called this.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME_BAR, 2000);
    }

    private void removeHideVolumeBarMsg() {
        mHandler.removeMessages(MSG_HIDE_VOLUME_BAR);
    }

    private void setTitle() {
        mTitleText = (TextView) findViewById(R.id.play_title_text);
        mTitleBackBtn = (ImageButton) findViewById(R.id.play_title_back);
        mTitleBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The title-bar back button closes this screen and also opens MainActivity. The
                // system back key only closes it, or cancels lyric adjusting.
                finish();
                returnToMain();
            }
        });
        mTitleMenuBtn = (ImageButton) findViewById(R.id.play_title_menu);
        mTitleMenuBtn.setOnClickListener(mMenuBtnListener);
    }

    private void finishAdjusting() {
        mLyricController.finishAdjust();
        // Restores the normal menu image that adjustLyric had replaced with the OK image.
        mTitleMenuBtn.setImageResource(R.drawable.btn_title_menu);
    }

    @SuppressWarnings("deprecation")
    private void popupMenu(View view) {
        // The menu is rebuilt on every click and its items are hidden or shown by current state.
        // Online correction is hidden when IS_INTERNATIONAL is set, and both correction items are
        // hidden for online tracks.
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_playback);

        MenuItem miAdustLyric = popup.getMenu().findItem(R.id.mi_adjust_lyric);
        MenuItem miDeleteLyric = popup.getMenu().findItem(R.id.mi_delete_lyric);
        MenuItem miUpdateLyric = popup.getMenu().findItem(R.id.mi_update_lyric);
        MenuItem miEdit = popup.getMenu().findItem(R.id.mi_edit_manually);
        MenuItem miAuto = popup.getMenu().findItem(R.id.mi_correct_ol);

        if (MediaPlaybackService.IS_INTERNATIONAL) {
            miAuto.setVisible(false);
        }

        try {
            if (mService != null && mService.isOnline()) {
                miAuto.setVisible(false);
                miEdit.setVisible(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (mLyricController != null && mLyricController.hasLyric()
                && mViewPager.getCurrentItem() == PAGE_INDEX_LYRIC) {
            miAdustLyric.setVisible(true);
            miDeleteLyric.setVisible(true);
            miUpdateLyric.setVisible(true);
        }

        popup.setOnMenuItemClickListener(mMenuItemClickListener);
        popup.show();
    }

    /**
     * checkMediaFile's -1 and 0 each show a reason toast and give false; only 1 gives true. Any
     * other value, a null service or a remote error gives false without a toast.
     */
    private boolean existAndIsMp3() {
        boolean isExistAndMp3 = false;
        IMediaPlaybackService mService = this.mService;
        try {
            if (mService != null) {
                int ret = MusicUtils.checkMediaFile(getApplicationContext(),
                        this.mService.getAudioId());
                if (ret == -1) {
                    isExistAndMp3 = false;
                    toastShortAlert(R.string.musicnotexist);
                } else if (ret == 0) {
                    isExistAndMp3 = false;
                    toastShortAlert(R.string.no_mp3);
                } else if (ret == 1) {
                    isExistAndMp3 = true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isExistAndMp3;
    }

    /**
     * Starts online correction. It shows the progress view, captures the current audio id and
     * path, then runs AudioFP.searchMusic on a Job and posts the result to mHandler as
     * MSG_SENDING_SONGINFO.
     */
    private void showAutoProDialog() {
        MusicLog.d(TAG, "showProDialog() ");
        if (mSendingRequestProgressView != null)
            mSendingRequestProgressView.setVisibility(View.VISIBLE);
        mIsCalibrating = true;
        final SongFixInfo sfi = new SongFixInfo();
        try {
            // Captured now, so the result stays tied to the track that was playing when correction
            // started, even if the track changes during the search.
            sfi.audioId = mService.getAudioId();
            sfi.path = mService.getData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        new Job() {
            public void run() {
                MusicLog.d("Job", "run thread");
                AudioFP audioFP = new AudioFP(getApplicationContext());
                try {
                    MusicLog.d("Job", "audioFP" + audioFP);
                    sfi.music = audioFP.searchMusic(sfi.path);
                    MusicLog.d("Job", "music =" + sfi.music);
                } catch (AudioFPException e) {
                    // Clears the guard from the Job's thread. The message below is still sent with
                    // music left null, which the handler reports as a failed correction.
                    mIsCalibrating = false;
                    MusicLog.e("Job", "==========AudioFPException==========");
                    e.printStackTrace();
                }

                // Posted whether the search succeeded or not, so the handler always gets to hide
                // the progress view.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_SONGINFO, sfi));
            }
        }.start();

    }

    /**
     * Each field is fetched in its own try, so a failed remote call leaves only that field at its
     * default (-1 or null) and the dialog still opens.
     */
    private void showAdjustSongDialog() {
        Long audio_id = (long) -1;
        try {
            audio_id = mService.getAudioId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        String songName = null;
        try {
            songName = mService.getTrackName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        String artistName = null;
        try {
            artistName = mService.getArtistName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        String albumname = null;
        try {
            albumname = mService.getAlbumName();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        String url = null;
        try {
            url = mService.getData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MusicUtils.showAdjustSongDialog(this, audio_id, songName, artistName, albumname, url);
    }

    private void adjustLyric() {
        mLyricController.adjustLyric();
        // The menu button becomes an OK button while adjusting. mMenuBtnListener and onBackPressed
        // check isAdjusting to confirm or cancel the adjustment.
        mTitleMenuBtn.setImageResource(R.drawable.btn_music_title_ok);
    }

    private void deleteLyric() {
        mLyricController.deleteLyric();
    }

    private void updateLyric() {
        mLyricController.updateLyric();
    }

    @Override
    public void onBackPressed() {
        // Back during lyric adjusting cancels the adjustment and keeps the screen open.
        if (mLyricController != null && mLyricController.isAdjusting()) {
            quitAdjustLyric();
        } else {
            super.onBackPressed();
        }

    }

    private void downloadOnlineMusic() {
        try {
            if (mService != null && mService.isOnline()) {
                // The id is passed as a decimal string. Nothing happens for local tracks, for
                // which updateTitleMenuBtn hides the download button anyway.
                MyDownloadManager.getInstance().addDownloadSong(MediaPlaybackActivity.this,
                        mService.getAudioId() + "", mService.getTrackName());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void initPlayButtonViews() {
        mPrevBtn = (RepeatingImageButton) findViewById(R.id.prev);
        mPrevBtn.setOnClickListener(mPrevListener);

        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPauseListener);

        mNextBtn = (RepeatingImageButton) findViewById(R.id.next);
        mNextBtn.setOnClickListener(mNextListener);

        mPlayModeBtn = (ImageButton) findViewById(R.id.play_mode_btn);
        mPlayModeBtn.setOnClickListener(mPlayModeBtnClickListener);

        mLikeBtn = (ImageButton) findViewById(R.id.favorite);
        mLikeBtn.setOnClickListener(mLikeButtonListener);

        mShareBtn = (ImageButton) findViewById(R.id.share);
        mShareBtn.setOnClickListener(mShareButtonListener);

        mDownloadBtn = (ImageButton) findViewById(R.id.download);
        mDownloadBtn.setOnClickListener(mDLButtonListener);

        mAudioEffectBtn = (ImageButton) findViewById(R.id.audio_effect);
        mAudioEffectBtn.setOnClickListener(mAudioEffectButtonListener);
    }

    private void initInfoViews() {
        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mTotalTime = (TextView) findViewById(R.id.totaltime);
        mLoadingTv = (TextView) findViewById(R.id.loading);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        // Seek progress is kept in thousandths of the track, whatever its length. mSeekListener
        // and refreshNow both rely on this 1000 scale.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
    }

    private void updateViewsWhenLoading(boolean isLoading) {
        if (isLoading) {
            mCurrentTime.setVisibility(View.GONE);
            mTotalTime.setVisibility(View.GONE);
            mLoadingTv.setVisibility(View.VISIBLE);
        } else {
            mCurrentTime.setVisibility(View.VISIBLE);
            mTotalTime.setVisibility(View.VISIBLE);
            mLoadingTv.setVisibility(View.GONE);
        }
    }

    private void showVolumeBar() {
        if ((mVolumeBar.getVisibility() != View.VISIBLE)) {
            mVolumeBar.setVisibility(View.VISIBLE);
        }
        delayHidingVolumeBar();
    }

    private void delayHidingVolumeBar() {
        // Removing first leaves exactly one hide message queued, so the countdown restarts from
        // now.
        removeHideVolumeBarMsg();
        sendHideVolumeBarMsg();
    }

    /**
     * Pages are added in a fixed order (queue, track info, lyrics), which the PAGE_INDEX constants
     * and the saved page index rely on.
     */
    private void initViewPager() {

        List<View> viewsContainer = new ArrayList<View>();

        // 1.Init playing queue page.
        View playingQueueView = getLayoutInflater().inflate(R.layout.page_playing_queue, null);
        viewsContainer.add(playingQueueView);

        mPlayingQueueLv = (ListView) playingQueueView.findViewById(R.id.lv_playing_queue);
        mPlayingQueueAdapter = new PlayingQueueAdapter(this);
        mPlayingQueueLv.setDivider(getResources().getDrawable(R.drawable.line_music_playinglist));
        mPlayingQueueLv.setAdapter(mPlayingQueueAdapter);
        mPlayingQueueLv.setOnItemClickListener(mQueueItemClickListener);

        // 2. Init track info page and lyric page.
        View page1 = getLayoutInflater().inflate(R.layout.page_track_info, null);
        mAlbum = (ImageView) page1.findViewById(R.id.page1_album_cover);
        mBaiduIcon = (ImageView) page1.findViewById(R.id.baidu_logo);
        mAlbum.setOnClickListener(mOnAlbumClickListener);
        mPage1AlbumText = (TextView) page1.findViewById(R.id.page1_album_name);
        mPage1ArtistText = (TextView) page1.findViewById(R.id.page1_artist_name);
        viewsContainer.add(page1);

        // Begin load lyric.
        try {
            View lyricLayout = mLyricController.inflateLyricLayout(getLayoutInflater());
            // mService is normally still null here. onServiceConnected repeats these two calls
            // once the service arrives.
            if (mService != null) {
                mLyricController.setLyricViewService(mService);
                mLyricController.beginLoadLyric();
            }
            viewsContainer.add(lyricLayout);
        } catch (NullPointerException e) {
            MusicLog.e(TAG, "mLyricController is null");
        }

        // 3. Init ViewPager.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mNavIndicator = (NavigateItems) findViewById(R.id.nav_indicator);
        ViewPagerAdapter adapter = new ViewPagerAdapter(viewsContainer);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        // Restores the last page selected, defaulting to the track info page.
        int selectindex = MusicUtils.getIntPref(this, SELECTED_PAGE, PAGE_INDEX_ALBUMIMAGE);
        mViewPager.setCurrentItem(selectindex);

    }

    private void updateInfo() {
        long next = refreshNow();
        queueNextRefresh(next);
        setPauseButtonImage();
        updateTrackInfo();
        updateTitleMenuBtn();
    }

    /**
     * Passes the cached track name and the current audio id to MusicDialogFragment under the
     * "MENU" tag.
     */
    public void showDialogFragment(int DialogId) {
        Bundle bundle = new Bundle();
        bundle.putString("track_name", mTrackName);
        bundle.putLong("track_id", MusicUtils.getCurrentAudioId());
        DialogFragment f = MusicDialogFragment.newInstance(DialogId, bundle);
        // the tag should be "MENU"
        f.show(getFragmentManager(), "MENU");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only flags the paused state; receivers and the refresh loop keep running until onStop.
        mPaused = true;
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up: the status receiver, the refresh loop and the service
        // binding.
        unregisterReceiver(mStatusListener);
        mHandler.removeMessages(REFRESH);
        MusicUtils.unbindFromService(mToken);
        // Cleared here directly because onServiceDisconnected is not called for a normal unbind.
        mService = null;
        paused = true;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;

        // bindToService returns null when binding failed; QUIT then shows the error dialog.
        mToken = MusicUtils.bindToService(this, osc);
        if (mToken == null) {
            // something went wrong
            mHandler.sendEmptyMessage(QUIT);
        }

        // Restarts the refresh loop that onStop removed.
        long next = refreshNow();
        queueNextRefresh(next);

        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.playstatechanged");
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.onlineloaded");
        f.addAction("com.melrolia.music.update_songinfo");
        f.addAction("com.android.music.onlineloading");
        // The five actions match the branches of mStatusListener.
        registerReceiver(mStatusListener, new IntentFilter(f));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    public void onNewIntent(Intent intent) {

        // Only stores the new Intent. Its data is acted on when startPlayback runs at the next
        // service connection.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPauseButtonImage();
        mPaused = false;
        if (mLyricController != null) {
            mLyricController.setActiveActivity(this);
        }
    }

    @Override
    public void onDestroy() {
        // Quitting the Looper discards any pending GET_ALBUM_ART messages.
        mAlbumArtWorker.quit();
        mAudioManager = null;
        mLyricController.ensureToRemoveStateListener();
        mLyricController = null;
        mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
        unregisterReceiver(mSleepmodeReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Group 0 is cleared and rebuilt on each preparation, so items never pile up across
        // openings. Ids 13, 25, 31 and 41 match cases in onOptionsItemSelected.
        menu.removeGroup(0);
        menu.add(0, 13, 0, R.string.effectspanel);
        menu.add(0, 25, 0, R.string.musicsetting);
        menu.add(0, 31, 0, R.string.share);
        menu.add(0, 41, 0, R.string.quit);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Cases 2, 3, 4, 6 and 10 handle ids that onPrepareOptionsMenu does not add.
                // Remote errors from any case fall through to super after the catch.
                case 2:
                    // Set the system setting to make this the current ringtone
                    if (mService != null) {
                        MusicUtils.setRingtone(this, mService.getAudioId());
                    }
                    return true;

                case 3: {
                    // Add to the selected playlist
                    long[] lst = {
                        MusicUtils.getCurrentAudioId()
                    };
                    // The target playlist id comes from the item's Intent extra, with 0 as the
                    // fallback.
                    long playlist1 = item.getIntent().getLongExtra("playlist", 0);
                    MusicUtils.addToPlaylist(this, lst, playlist1);
                    return true;
                }

                case 4:
                    // New playlist
                    MusicUtils.showNewPlaylist(this, new long[] {
                        MusicUtils.getCurrentAudioId()
                    }, false);

                    return true;

                case 6: {
                    // Home screen
                    Intent intent1 = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TOP brings MainActivity forward and closes activities
                    // above it in its task.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    finish();
                    // Uses break rather than return, so this case also reaches
                    // super.onOptionsItemSelected after finishing.
                    break;
                }

                case 10:
                    // Delete the current song
                    if (mService != null) {
                        MusicUtils.toDeleteASong(this, MusicUtils.getCurrentAudioId(),
                                mService.getTrackName());
                    }
                    return true;

                case 13:
                    // Effects panel
                    if (mService != null) {
                        MusicUtils.startSoundEffect(this);
                    }
                    return true;

                case 25:
                    // Music setting
                    MusicUtils.gotoSetting(this);
                    return true;

                case 31:
                    // Share
                    if (mService != null) {
                        if (mService.isOnline()) {
                            shareOnlineMusic();
                        } else {
                            shareLocalMusic();
                        }
                    }
                    return true;

                case 41: {
                    // Quit
                    sendBroadcast(new Intent("com.melrolia.music.finishactivity"));
                    SharedPreferences sp = getSharedPreferences("Music", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putLong(KEY_SEEKPOS, 0);
                    SharedPreferencesCompat.apply(ed);
                    return true;
                }

                case android.R.id.home:
                    // Set Back Button on ActionBar
                    finish();
                    return true;
            }

        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    // 分享本地歌曲
    private void shareLocalMusic() throws RemoteException {
        if (mService != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);// 创建分享的Intent
            Long id = mService.getAudioId();
            Uri songUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            String artistName = mService.getArtistName();
            String trackName = mService.getTrackName();
            StringBuilder textSb = new StringBuilder();

            textSb.append(getString(R.string.share_info)).append(trackName).append(" -- ")
                    .append(artistName).append(getString(R.string.share_from));
            String text = textSb.toString();
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            intent.putExtra("sms_body", text);
            intent.setType("audio/mpeg");
            intent.putExtra(Intent.EXTRA_STREAM, songUri);
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        }
    }

    // 分享在线歌曲
    private void shareOnlineMusic() throws RemoteException {
        if (mService != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);// 创建分享的Intent
            String artistName = mService.getArtistName();
            String trackName = mService.getTrackName();

            StringBuilder textSb = new StringBuilder();

            String urlPrefix = "(http://music.baidu.com/song/";
            String urlSuffix = ")";
            String id = mService.getAudioId() + "";
            String url = urlPrefix + id + urlSuffix;

            textSb.append(getString(R.string.share_info)).append(trackName).append(" -- ")
                    .append(artistName).append(url).append(getString(R.string.share_from));
            String text = textSb.toString();
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than OK is reported as no application found, whatever the request code.
        if (resultCode != RESULT_OK) {
            toastShortAlert(R.string.toast_no_application_found);
        } else {
            switch (requestCode) {
                case 4:
                    // New playlist created
                    Uri uri = intent.getData();
                    if (uri != null) {
                        long[] list = new long[1];
                        list[0] = MusicUtils.getCurrentAudioId();
                        // The new playlist's id is the last path segment of the returned URI.
                        int playlist = Integer.parseInt(uri.getLastPathSegment());
                        MusicUtils.addToPlaylist(this, list, playlist);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void toastShortAlert(int resourceId) {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mToast.setText(resourceId);
        mToast.show();
    }

    /**
     * Toggles based on the service's own isPlaying state rather than the button image. Time and
     * button are then redrawn without waiting for the play-state broadcast.
     */
    private void doPauseResume() {
        try {
            if (mService != null) {
                if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
                refreshNow();
                setPauseButtonImage();
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cycles the modes 0, 2, 3, 1 and back to 0, which by the images in updatePlayModeBtnImage
     * means normal, repeat all, repeat current, shuffle. Any other value resets to 0.
     */
    private void togglePlayMode() {
        if (mService != null) {
            try {
                int playMode = mService.getPlayMode();
                if (playMode == 0) {
                    // 顺序播放--->全部循环
                    mService.setPlayMode(2);
                    toastShortAlert(R.string.list_loop);
                } else if (playMode == 2) {
                    // 全部循环--->单曲循环
                    mService.setPlayMode(3);
                    toastShortAlert(R.string.single_loop);
                } else if (playMode == 3) {
                    // 单曲循环--->随机播放
                    mService.setPlayMode(1);
                    toastShortAlert(R.string.random_play);
                } else {
                    // 随机播放--->顺序播放
                    mService.setPlayMode(0);
                    toastShortAlert(R.string.order_play);
                }
                updatePlayModeBtnImage();
            } catch (RemoteException e) {
            }
        }
    }

    private void updatePlayModeBtnImage() {
        try {
            int playMode = mService.getPlayMode();
            // A mode outside 0..3 leaves the previous image in place.
            switch (playMode) {
                case 0:
                    mPlayModeBtn.setImageResource(R.drawable.bt_music_normal);
                    break;
                case 1:
                    mPlayModeBtn.setImageResource(R.drawable.bt_music_shuffle);

                    break;
                case 2:
                    mPlayModeBtn.setImageResource(R.drawable.bt_music_repeat_all);
                    break;
                case 3:
                    mPlayModeBtn.setImageResource(R.drawable.bt_music_repeat_current);
                    break;
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles launch Intents once the service is connected. A file-manager folder request takes
     * priority; otherwise a data URI is opened and played. Replacing the Intent afterwards
     * consumes the request, so a later reconnection does not start it again.
     */
    private void startPlayback() {
        if (mService == null)
            return;

        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (startPlayFolder()) {
            return;
        }

        if (uri != null && uri.toString().length() > 0) {
            // If this is a file:// URI, just use the path directly instead
            // of going through the open-from-filedescriptor codepath.
            String filename;
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                filename = uri.getPath();
            } else {
                filename = uri.toString();
            }
            try {
                mService.stop();
                mService.openFile(filename);
                mService.play();
                // Reached only on success. If openFile or play throws, the Intent is kept, and the
                // next connection tries again.
                setIntent(new Intent());
            } catch (Exception ex) {
                MusicLog.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
            }
            long next = refreshNow();
            queueNextRefresh(next);
        }
    }

    /**
     * Plays media from a folder when the Intent carries the "filemanager" flag. With "folder" set,
     * the path is the folder and an empty file path is passed for positioning. Otherwise the path
     * is a file: its parent folder is queued and its position looked up.
     */
    private boolean startPlayFolder() {

        if (mService != null) {
            Intent intent = getIntent();

            if (intent.getBooleanExtra("filemanager", false)) {
                int sort = intent.getIntExtra("filesort", -1);
                String order = intent.getStringExtra("fileorder");
                String path = intent.getStringExtra("filepath");
                String filepathtoposition = "";
                String folderpath = "";
                if (intent.getBooleanExtra("folder", false)) {
                    folderpath = path;
                } else {
                    filepathtoposition = path;
                    folderpath = MusicUtils.getParentFolder(path);
                }

                Cursor cursor = MusicUtils.getMeidaByFolder(getApplicationContext(), folderpath,
                        sort, order);
                int id = MusicUtils.getSongPositionInPlaylist(cursor, filepathtoposition);
                MusicUtils.playsongonly(this, cursor, id);
                // Closed here once playsongonly has returned.
                if (cursor != null) {
                    cursor.close();
                }
                setIntent(new Intent());
                updateTrackInfo();
                updateTitleMenuBtn();
                return true;
            }

        }
        return false;

    }

    private void setPauseButtonImage() {
        try {
            if (mService != null && mService.isPlaying()) {
                mPauseButton.setImageResource(R.drawable.btn_ctrl_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.btn_ctrl_play);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps at most one REFRESH pending by removing any earlier one before sending. Nothing is
     * scheduled once onStop has set paused.
     */
    private void queueNextRefresh(long delay) {
        if (!paused) {
            mHandler.removeMessages(REFRESH);
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Returns the delay in ms until the next refresh. While playing, this is the time to the next
     * whole second of position. It is 500 ms when paused, unbound or after a remote error.
     */
    private long refreshNow() {
        long pos;
        long remaining = 500;

        if (mService == null)
            return remaining;

        try {
            if (mPosOverride < 0) {
                pos = mService.position();
            } else {
                pos = mPosOverride;
            }

            // Example: pos 61250 ms gives remaining 1000 - 250 = 750 ms, so the next tick lands at
            // 62000 ms.
            remaining = 1000 - (pos % 1000);
            if (pos >= 0) {
                // Prevent setting empty string when Service is not ready.
                if (mDuration <= 0) {
                    updateTrackInfo();
                    updateTitleMenuBtn();
                } else {
                    // Position can run past the duration at the end of a track, so the label is
                    // clamped to the total time.
                    if (pos >= mDuration) {
                        mCurrentTime.setText(MusicUtils.makeTimeString(this, mDuration / 1000));
                    } else {
                        mCurrentTime.setText(MusicUtils.makeTimeString(this, pos / 1000));
                    }

                    if (!mService.isPlaying()) {
                        remaining = 500;
                    }

                    // Progress in thousandths: pos 60000 of 240000 ms gives 250. The cast happens
                    // after the long division, so no overflow occurs for normal track lengths.
                    mSeekBar.setProgress((int) (1000 * pos / mDuration));
                }
            } else {
                // Update status when Service is not ready.
                mCurrentTime.setText("--:--");
                mSeekBar.setProgress(0);
            }

        } catch (RemoteException ex) {
            ex.printStackTrace();
            remaining = 500;
        }

        return remaining;
    }

    /**
     * For a local track whose cover is already known by URL, renders that URL into mAlbum at its
     * inner size. Unlike renderAlbum, it leaves the blurred background and the tags untouched.
     */
    private void showDownloadedAlbum() {
        if (mService == null) {
            return;
        }
        String url = null;
        MusicLog.e(TAG, "showDownloadedAlbum");
        try {
            String album = mService.getAlbumName();
            String artist = mService.getArtistName();
            url = DownloadAlbumCoverUtil.getOnlineAlbumUrl(this, album, artist);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(url)) {
            ImageManager.render(url, mAlbum, mAlbum.getWidth() - mAlbum.getPaddingLeft()
                    - mAlbum.getPaddingRight(), mAlbum.getHeight() - mAlbum.getPaddingTop()
                    - mAlbum.getPaddingBottom(), 0, true, true);
        }

    }

    /**
     * Online tracks prefer the big cover URL, fall back to the small one, and finally to the
     * default art.
     */
    private void downloadAlbum() {
        if (mService == null) {
            setAlbumNull();
        } else {
            String bigUrl = null;
            String smallUrl = null;

            try {
                bigUrl = mService.getBigAlbumUrl();
                smallUrl = mService.getSmallAlbumUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(bigUrl)) {
                renderAlbum(bigUrl);
            } else if (!TextUtils.isEmpty(smallUrl)) {
                renderAlbum(smallUrl);
            } else {
                // 如果专辑图为NULL，则显示默认的
                setAlbumNull();
            }
        }
    }

    /**
     * Each view's tag holds the URL it last showed, so repeated calls for the same cover skip the
     * reload. The background tag is set only in the load callback and cleared when loading fails,
     * so the next call tries again.
     */
    private void renderAlbum(String albumUrl) {
        if (TextUtils.isEmpty(albumUrl))
            throw new IllegalArgumentException("Image url can not be empty!");

        if (!albumUrl.equals(mAlbum.getTag()))
            renderToImageView(albumUrl, mAlbum);

        if (!albumUrl.equals(mBaseView.getTag())) {
            ImageManager.request(albumUrl, new ImageManager.IImageLoadCallback() {

                @Override
                public void onLoad(String url, Image image) {
                    if (image != null) {
                        Drawable drawable = ImageUtil.boxBlurFilter(image.getBitmap(),
                                getResources());
                        drawable.setDither(true);
                        mBaseView.setBackground(drawable);
                        mBaseView.setTag(url);
                    } else {
                        mBaseView.setTag(null);
                    }
                }
            }, mBaseView.getWidth(), mBaseView.getHeight(), 0, false, true,
                    R.drawable.img_music_album_none);
        }
    }

    /**
     * Requests the image at the view's content size, its size minus padding. The tag is set at
     * once, before the image has loaded, so renderAlbum counts the URL as shown from this point.
     */
    private void renderToImageView(String url, ImageView toView) {
        ImageManager.render(
                url,
                toView,
                toView.getWidth() - toView.getPaddingLeft() - toView.getPaddingRight(),
                toView.getHeight() - toView.getPaddingTop() - toView.getPaddingBottom(), 0, true,
                true);
        toView.setTag(url);
    }

    /**
     * Also clears both tags, so the next URL is rendered even if it matches one shown earlier.
     */
    private void setAlbumNull() {
        mAlbum.setImageBitmap(null);
        mAlbum.setTag(null);
        mBaseView.setBackgroundResource(R.drawable.img_music_album_none);
        mBaseView.setTag(null);
    }

    /**
     * Packs the album and song ids into one message object for AlbumArtHandler.
     */
    private static class AlbumSongIdWrapper {
        public long albumid;

        public long songid;

        AlbumSongIdWrapper(long aid, long sid) {
            albumid = aid;
            songid = sid;
        }
    }

    /**
     * Runs on the worker Looper, so decoding stays off the main thread. Results reach the views
     * only through messages to mHandler.
     */
    public class AlbumArtHandler extends Handler {
        /**
         * Album whose art was last decoded. A GET_ALBUM_ART for the same non-negative album is
         * skipped. updateTrackInfo resets it to -1 for online tracks so the next local decode is
         * not skipped.
         */
        private long mAlbumId = -1;

        public AlbumArtHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long albumid = ((AlbumSongIdWrapper) msg.obj).albumid;
            long songid = ((AlbumSongIdWrapper) msg.obj).songid;
            // A negative albumid is never treated as cached, so each track with an unknown album
            // is decoded again.
            if (msg.what == GET_ALBUM_ART && (mAlbumId != albumid || albumid < 0)) {
                // while decoding the new image, show the default album art
                Message numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, null);
                mHandler.removeMessages(ALBUM_ART_DECODED);
                mHandler.sendMessageDelayed(numsg, 300);
                Bitmap bm = MusicUtils.getArtworkIfExists(getApplicationContext(), songid, albumid);
                if (bm == null) {
                    // Falls back to the song's own artwork by passing -1 for the album. albumid is
                    // then stored as -1 so this result is never reused for another song.
                    bm = MusicUtils.getArtworkIfExists(getApplicationContext(), songid, -1);
                    albumid = -1;
                }
                if (bm != null) {
                    numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, bm);
                    mHandler.removeMessages(ALBUM_ART_DECODED);
                    mHandler.sendMessage(numsg);
                }
                mAlbumId = albumid;
            }
        }
    }

    private void quitAdjustLyric() {
        // Cancels rather than finishes, discarding the adjustment made. It is called on back press
        // and on every track change.
        if (mLyricController != null && mLyricController.isAdjusting()) {
            mTitleMenuBtn.setImageResource(R.drawable.btn_title_menu);
            mLyricController.cancelAdjust();
        }
    }

    /**
     * Returns without doing anything while the adapter or the service is missing.
     */
    private void updateQueuePosition() {
        if (mPlayingQueueAdapter != null && mService != null) {
            try {
                mPlayingQueueAdapter.setCurrent(mService.getQueuePosition());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                // The adapter holds an outdated queue, fetch it again.
                try {
                    fetchPlayingQueue();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Pulls every display field from the service and picks an art source. A streaming path without
     * an id decodes with ids -1; online tracks schedule downloadAlbum after 1000 ms; local tracks
     * use a stored online cover URL when connected (200 ms), otherwise local decoding. A null path
     * or a remote error closes the screen.
     */
    private void updateTrackInfo() {
        if (mService == null) {
            return;
        }
        try {
            String path = mService.getPath();
            if (path == null) {
                finish();
                return;
            }

            long songId = mService.getAudioId();
            String data = mService.getData();
            if (songId < 0 && path.toLowerCase().startsWith("http://")) {
                // Streaming without an audio id, show the path as the title.
                mTrackName = path;
                mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
                mAlbumArtHandler.obtainMessage(GET_ALBUM_ART, new AlbumSongIdWrapper(-1, -1))
                        .sendToTarget();
            } else {
                String artistName = mService.getArtistName();
                // Both the MediaStore placeholder "<unknown>" and an empty value are shown as the
                // localized unknown name.
                if ("<unknown>".equals(artistName) || TextUtils.isEmpty(artistName)) {
                    artistName = getString(R.string.unknown_artist_name);
                }
                mArtistName = artistName;
                String albumName = mService.getAlbumName();
                long albumid = mService.getAlbumId();
                if ("<unknown>".equals(albumName) || TextUtils.isEmpty(albumName)) {
                    albumName = getString(R.string.unknown_album_name);
                    // With no known album, -1 makes AlbumArtHandler fall back to the song's own
                    // artwork.
                    albumid = -1;
                }
                mAlbumName = albumName;
                mTrackName = mService.getTrackName();
                if (mService.isOnline()) {
                    // The online cover replaces the album's, so the album is decoded again later.
                    mAlbumArtHandler.mAlbumId = -1;
                    mHandler.removeMessages(MSG_DOWNLOAD_ALBUM);
                    mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_ALBUM, 1000);
                } else {
                    String url = DownloadAlbumCoverUtil.getOnlineAlbumUrl(getApplicationContext(),
                            mAlbumName, mArtistName);
                    if (!TextUtils.isEmpty(url) && NetworkUtil.isNetworkConnected(this)) {
                        mHandler.removeMessages(MSG_SHOW_DOWNLOADED_ALBUM);
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_DOWNLOADED_ALBUM, 200);
                    } else {
                        mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
                        mAlbumArtHandler.obtainMessage(GET_ALBUM_ART,
                                new AlbumSongIdWrapper(albumid, songId)).sendToTarget();
                    }
                }
            }

            mDuration = mService.duration();
            setTotalTime(mDuration);
            if (mTitleText != null) {
                mTitleText.setText(mTrackName);
            }
            if (mPage1ArtistText != null) {
                mPage1ArtistText.setText(mArtistName);
            }
            if (mPage1AlbumText != null) {
                mPage1AlbumText.setText(mAlbumName);
            }
            changeViewsStatus();

            // Re-enabled on each track change, undoing the disable from any pending online
            // favorite request.
            mLikeBtn.setEnabled(true);
            if (mService.isOnline()) {
                setLikeBtnStateOnline(songId);
            } else {
                setLikeBtnStateLocal(data);
            }

            MusicLog.d(TAG, "@updateTrackInfo, mService.isLoading() = " + mService.isLoading());
            MusicLog.d(TAG, "@updateTrackInfo, mService.isBuffering() = " + mService.isBuffering());
            // Loading and buffering both show the loading label. The seek bar and current time are
            // reset to 0 only while loading.
            updateViewsWhenLoading(mService.isLoading() || mService.isBuffering());
            if (mService.isLoading()) {
                mSeekBar.setProgress(0);
                mCurrentTime.setText(MusicUtils.makeTimeString(this, 0));
            }
        } catch (RemoteException e) {
            finish();
        }
    }

    /**
     * The logo shows only for online tracks. The lyric view's logo becomes INVISIBLE and keeps its
     * space, while this one becomes GONE.
     */
    private void changeViewsStatus() throws RemoteException {
        if (mService.isOnline()) {
            mLyricController.setBaiduIconVisibility(View.VISIBLE);
            mBaiduIcon.setVisibility(View.VISIBLE);
        } else {
            mLyricController.setBaiduIconVisibility(View.INVISIBLE);
            mBaiduIcon.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(long duration) {
        // Duration in ms becomes whole seconds for makeTimeString, so 185999 ms is shown as 185 s.
        mTotalTime.setText(MusicUtils.makeTimeString(this, duration / 1000));
    }

    protected void hideVolumeBar() {
        if (mVolumeBar.getVisibility() == View.VISIBLE) {
            mVolumeBar.setVisibility(View.GONE);
        }
    }

    /**
     * checkSongLikeStatus returning 1 means liked; any other value counts as not liked.
     */
    private boolean isLocalFavorite(String data) {
        return 1 == MusicLikeListUtil.checkSongLikeStatus(getApplicationContext(), data);
    }

    /**
     * Disables the button until mFavoriteDataObserver reports completion, which blocks repeated
     * taps while a request is in flight.
     */
    private void updateOnlineLikeStatus() throws RemoteException {
        MusicLog.d(TAG, "+updateOnlineLikeStatus");
        mLikeBtn.setEnabled(false);
        String strAudioId = mService.getAudioId() + "";
        if (mFavoriteManager.isFavoriteMusic(strAudioId)) {
            MusicLog.d(TAG, "@updateOnlineLikeStatus to uncollect " + strAudioId);
            OnlineMusicUtils.uncollectionOnlineSong(this, strAudioId);
        } else {
            MusicLog.d(TAG, "@updateOnlineLikeStatus to collect " + strAudioId);
            FavoriteMusicItem item = new FavoriteMusicItem();
            item.setMusicId(strAudioId);
            item.setMusicName(mService.getTrackName());
            item.mMusicAlbum = mService.getAlbumName();
            item.mMusicArtist = mService.getArtistName();
            OnlineMusicUtils.collectionOnlineSong(this, item);
        }
    }

    /**
     * Online tracks get the menu and download buttons but no share. Local tracks get share and no
     * download, and the menu only for MP3 files, matching the MP3-only edit actions.
     */
    private void updateTitleMenuBtn() {
        if (mService == null) {
            return;
        }
        try {
            if (mService.isOnline()) {
                mTitleMenuBtn.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
            } else {
                long audio_id = mService.getAudioId();
                if (MusicUtils.isMp3(getApplicationContext(), audio_id)) {
                    mTitleMenuBtn.setVisibility(View.VISIBLE);
                } else {
                    mTitleMenuBtn.setVisibility(View.INVISIBLE);
                }
                mShareBtn.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * like maps to 1 or 0, the same encoding that isLocalFavorite checks for.
     */
    private void updateLocalLikeStatus(boolean like) throws RemoteException {
        MusicLikeListUtil.insertLikeStatus(getApplicationContext(), mService.getAudioId(),
                mService.getTrackName(), mService.getArtistName(), like ? 1 : 0,
                mService.getMimeType(), mService.duration(), mService.getData());
    }

    public void setLikeBtnStateLocal(String data) {
        setLikeButtonState(isLocalFavorite(data));
    }

    /**
     * Favorite ids are kept as strings, so the long id is converted first.
     */
    public void setLikeBtnStateOnline(long audioId) {
        setLikeButtonState(mFavoriteManager.isFavoriteMusic(audioId + ""));
    }

    public void setLikeButtonState(boolean like) {
        if (like) {
            mLikeBtn.setImageResource(R.drawable.btn_music_like_checked);
        } else {
            mLikeBtn.setImageResource(R.drawable.btn_music_like_unchecked);
        }
    }

    /**
     * This and the next four methods forward to the lyric controller. Each becomes a no-op once
     * onDestroy has cleared mLyricController.
     */
    public void doSearchLrc(String songName, String artistName) {
        if (mLyricController != null) {
            mLyricController.doSearchLrc(songName, artistName);
        }
    }

    public void doUpdateLrc(String songName, String artistName) {
        if (mLyricController != null) {
            mLyricController.doUpdateLrc(songName, artistName);
        }
    }

    public void doCancelSearchResultsDialog(SearchResults results) {
        if (mLyricController != null) {
            mLyricController.doCancel(results);
        }
    }

    public void doDownload(SearchResults results) {
        if (mLyricController != null) {
            mLyricController.doDownload(results);
        }
    }

    public void onResultsDialogShow() {
        if (mLyricController != null) {
            mLyricController.displayNoLyric();
        }
    }

    /**
     * Replays the current track from its start.
     */
    public void restart() {
        if (mService != null) {
            try {
                mService.seek(0);
                mService.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows queue rows with a marker on mCurrPos. The list and position are replaced together by
     * fetchLocalPlayingQueueData or fetchOnlinePlayingQueueData.
     */
    private class PlayingQueueAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<PlayingSongData> mDatas = new ArrayList<PlayingSongData>();

        private int mCurrPos;

        private PlayingQueueAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public List<PlayingSongData> getDatas() {
            return mDatas;
        }

        /**
         * Patches the title and artist of the first row with that id, in place. The caller must
         * call notifyDataSetChanged afterwards.
         */
        public void update(Long audioId, String songName, String artistName) {
            if (audioId == null) {
                throw new IllegalArgumentException("Audio Id can't be null");
            }

            if (mDatas != null) {
                for (PlayingSongData data : mDatas) {
                    // Both sides are boxed Longs compared with equals, so the match is by value,
                    // not identity.
                    if (data.id.equals(audioId)) {
                        data.title = songName;
                        data.artist = artistName;
                        break;
                    }
                }
            }
        }

        /**
         * Redraws only when the position changes. An out-of-range position throws, which
         * updateQueuePosition treats as a sign of a stale list.
         */
        public void setCurrent(int position) {
            if (position >= 0 && position < mDatas.size()) {
                if (position != mCurrPos) {
                    mCurrPos = position;

                    notifyDataSetChanged();
                }
            } else {
                throw new IndexOutOfBoundsException("Position is out of bound," + "position is"
                        + position + ",data size is " + mDatas.size());
            }
        }

        /**
         * Skips the redraw when the new list is the same object or equal by List.equals.
         */
        public void setList(List<PlayingSongData> list) {
            if (mDatas != list && !mDatas.equals(list)) {
                mDatas = list;

                notifyDataSetChanged();
            }
        }

        /**
         * Combines the list and position updates so at most one notifyDataSetChanged is issued.
         * pos is not range-checked here; both callers clamp it first.
         */
        public void setListAndCurrent(List<PlayingSongData> list, int pos) {
            boolean changed = false;
            if (mDatas != list && !mDatas.equals(list)) {
                mDatas = list;
                changed = true;
            }

            if (pos != mCurrPos) {
                mCurrPos = pos;
                changed = true;
            }

            if (changed) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return (mDatas == null) ? 0 : mDatas.size();
        }

        @Override
        public PlayingSongData getItem(int position) {
            return (mDatas == null) ? null : mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the row's Long id.
            return (mDatas == null) ? 0 : mDatas.get(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows keep their ViewHolder in the view tag, avoiding repeated findViewById
            // calls.
            if (view == null) {
                view = mInflater.inflate(R.layout.playing_queue_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.playing_title);
                viewHolder.artist = (TextView) view.findViewById(R.id.playing_artist);
                viewHolder.playing = (ImageView) view.findViewById(R.id.playing_indicator);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            PlayingSongData data = getItem(position);
            if (data != null) {
                viewHolder.title.setText(data.title);
                viewHolder.artist.setText(data.artist);
                if (position == mCurrPos) {
                    viewHolder.playing.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.playing.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        private class ViewHolder {
            ImageView playing;

            TextView title;

            TextView artist;
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // Moves the indicator and saves the page so initViewPager restores it next time.
            mNavIndicator.setPosition(index);
            MusicUtils.setIntPref(MediaPlaybackActivity.this, SELECTED_PAGE, index);
        }

    }

    /**
     * Serves a fixed list of page views built up front. destroyItem does nothing, so a page stays
     * attached to the ViewPager once it has been added.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<View> viewsPane;

        private int mCount;

        public ViewPagerAdapter(List<View> views) {
            viewsPane = views;
            mCount = views.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // An index past the list wraps around by modulo, and a negative one is mirrored; each
            // case adjusts mCount.
            if (position >= viewsPane.size()) {
                position = position % viewsPane.size();
                mCount++;
            }
            if (position < 0) {
                position = -position;
                mCount--;
            }
            try {
                // addView throws when the page already has a parent. The exception is ignored and
                // the attached view is returned.
                mViewPager.addView(viewsPane.get(position), 0);
            } catch (Exception e) {
            }
            return viewsPane.get(position);

        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // Page objects are the page views themselves.
            return container == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    /**
     * Return to the main activity.
     */
    private void returnToMain() {
        // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of stacking a
        // new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The queue is fetched when the service is connected ( {@link #osc}) or the queue
     * changes.
     * 
     * @throws RemoteException
     * @see #fetchOnlinePlayingQueueData()
     */
    private void fetchPlayingQueue() throws RemoteException {
        MusicLog.d(TAG, "+ fetchPlayingQueue");
        if (mPlayingQueueAdapter == null  || mService == null) {
            MusicLog.e(TAG, "fetchPlayingQueue"  + " mPlayingQueueAdapter:" + mPlayingQueueAdapter
                    + " mService:" + mService);
            return;
        }

        // Online queues come as parcels from the service, while local ones are resolved by id
        // against MediaStore.
        if (mService.isOnline()) {
            fetchOnlinePlayingQueueData();
        } else {
            fetchLocalPlayingQueueData();
        }
        MusicLog.d(TAG, "- fetchPlayingQueue");
    }

    /**
     * Rebuilds the rows only when the queue ids differ from the adapter's. One MediaStore query
     * fetches all ids, then rows are emitted in queue order. An id with no media row is dropped
     * unless it is the current track, which is filled in from the service.
     */
    private void fetchLocalPlayingQueueData() throws RemoteException {
        long[] ids = mService.getQueue();
        int position = mService.getQueuePosition();

        // no need to recover the playing queue when it's empty.
        if (ids.length == 0) {
            return;
        }

        if (isQueueChanged(ids)) {
            // Keyed by id because the query returns rows in database order, not queue order.
            Map<Long, PlayingSongData> playingDataMap = new HashMap<Long, PlayingSongData>();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] {
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST
            };
            String whereSelection = buildIdsInWhereSelection(ids);
            MusicLog.d(TAG, "@ fetchLocalPlayingQueueData() whereSelection = " + whereSelection);
            Cursor cur = getContentResolver().query(uri, projection, whereSelection, null, null);
            if (cur != null) {
                int idIdx = cur.getColumnIndex(MediaStore.Audio.Media._ID);
                int titleIdx = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistIdx = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);

                while (cur.moveToNext()) {
                    Long id = cur.getLong(idIdx);
                    String title = cur.getString(titleIdx);
                    String artist = cur.getString(artistIdx);

                    PlayingSongData data = new PlayingSongData();
                    data.id = id;
                    data.online = false;
                    data.title = title;
                    data.artist = artist;
                    playingDataMap.put(id, data);
                }
                cur.close();
            }

            List<PlayingSongData> playingSongList = new ArrayList<PlayingSongData>();
            long audioId = mService.getAudioId();
            for (long id : ids) {
                PlayingSongData data = playingDataMap.get(id);
                if (data == null && audioId == id) {
                    data = new PlayingSongData();
                    data.id = id;
                    data.online = false;
                    data.title = mService.getTrackName();
                    data.artist = mService.getArtistName();
                }
                if (data != null) {
                    playingSongList.add(data);
                }
            }
            // Clamps the position into the built list: -1 becomes 0, and 7 with 5 rows becomes 4.
            // An empty list keeps any non-negative value.
            if (position < 0) {
                position = 0;
            } else if (position >= playingSongList.size() && playingSongList.size() > 0) {
                position = playingSongList.size() - 1;
            }
            mPlayingQueueAdapter.setListAndCurrent(playingSongList, position);
        }
    }

    /**
     * Compares ids index by index. Any length difference or mismatch counts as changed, so a
     * reordered queue is rebuilt as well.
     */
    private boolean isQueueChanged(long[] ids) {
        boolean isChanged = true;
        if (mPlayingQueueAdapter == null) {
            isChanged = true;
            return isChanged;
        }
        List<PlayingSongData> datas = mPlayingQueueAdapter.getDatas();
        if (datas != null && datas.size() == ids.length) {
            for (int i = 0; i < datas.size(); i++) {
                // The long argument is autoboxed, so Long.equals compares the two values.
                if (!datas.get(i).id.equals(ids[i])) {
                    isChanged = true;
                    return isChanged;
                }
            }
            isChanged = false;
        } else {
            isChanged = true;
            return isChanged;
        }
        return isChanged;
    }

    /**
     * Inlines the numeric ids into the selection; for example, ids {5, 9, 12} give _id IN
     * (5,9,12). At least one id is needed, and the caller returns early on an empty queue.
     */
    private String buildIdsInWhereSelection(long[] ids) {
        // Six characters per id is only a capacity hint; the builder grows as needed.
        StringBuilder sb = new StringBuilder(ids.length * 6);
        sb.append("_id IN (").append(ids[0]);
        for (int i = 1; i < ids.length; ++i) {
            sb.append(',').append(ids[i]);
        }
        sb.append(')');

        return sb.toString();
    }

    /**
     * Always rebuilds the rows from the service's parcels, which already carry title and artist.
     * setListAndCurrent skips the redraw when nothing differs.
     */
    private void fetchOnlinePlayingQueueData() throws RemoteException {
        int position = mService.getQueuePosition();
        List<SongDataParcel> sdps = mService.getOnlineSongList();

        List<PlayingSongData> playingDataList = new ArrayList<PlayingSongData>();
        for (SongDataParcel sdp : sdps) {
            PlayingSongData playingData = new PlayingSongData();
            playingData.id = sdp.getId();
            playingData.online = true;
            playingData.title = sdp.getTitle();
            playingData.artist = sdp.getArtist();
            playingDataList.add(playingData);
        }

        if (position < 0) {
            position = 0;
        } else if (position >= playingDataList.size() && playingDataList.size() > 0) {
            position = playingDataList.size() - 1;
        }
        mPlayingQueueAdapter.setListAndCurrent(playingDataList, position);
    }

    /**
     * Pop up a confirm dialog for Auto-calibration.
     * 
     * @param title
     * @param album
     * @param artist
     */
    public void showCalibrateConfirmDialog(long selectedId, String path, String title,
            String album, String artist) {
        // The dialog is not shown while the activity is paused.
        if (mPaused) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("track_id", selectedId);
        bundle.putString("track_path", path);
        bundle.putString("track_name", title);
        bundle.putString("track_album", album);
        bundle.putString("track_artist", artist);
        // Bundles the search result with the audio id and path captured when correction began, not
        // those of the current track.
        DialogFragment f = MusicDialogFragment.newInstance(6, bundle);
        f.show(getFragmentManager(), "Calibrate");
    }

    /**
     * Starts a named minimum-priority thread that runs a Looper, and blocks the constructor until
     * that Looper exists. mLock with wait and notifyAll hands the Looper over between the two
     * threads.
     */
    private static class Worker implements Runnable {
        private final Object mLock = new Object();

        private Looper mLooper;

        /**
         * Creates a worker thread with the given name. The thread then runs a {@link Looper}.
         * 
         * @param name A name for the new thread
         */
        Worker(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            synchronized (mLock) {
                // The loop re-checks after each wakeup, and interrupts are ignored, so the
                // constructor returns only once mLooper is set.
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        public void run() {
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                // Notifies inside the lock after mLooper is set, so the waiting constructor sees a
                // non-null value.
                mLock.notifyAll();
            }
            // Blocks here, dispatching messages, until quit() is called from onDestroy.
            Looper.loop();
        }

        public void quit() {
            mLooper.quit();
        }
    }

}
