/*
 * Builds a common frame for secondary screens: BaseActivity's layout with part_fragment as the
 * container, an action bar with Up, and a MediaControlBar wired to the bound playback service.
 * Registrations come in pairs: the service binding and the finish receiver last from onCreate to
 * onDestroy, and the meta and play-state receiver from onStart to onStop. Track info reaches the
 * bar when the service connects, on each start and on metadata broadcasts. Until the connection
 * arrives mService is null, so control and updateTrackInfo do nothing.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.baidu.music.manager.ImageManager;
import com.melrolia.music.IMediaPlaybackService;
import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ScanningProgress;
import com.melrolia.music.ui.view.MediaControlBar;
import com.melrolia.music.utls.MusicLog;

/**
 * Base of the secondary screens: an action bar with the main options menu, a fragment area
 * (part_fragment) and the mini-player bar, which follows the playback service the way
 * MainActivity's does. The screen closes on the quit broadcast.
 */
public class ControllBarActivity extends BaseActivity {
    private static final String TAG = "Music@ControllBarActivity";
    /**
     * Sent by menu_quit and heard by mFinishReceiver in each instance of this class that is still
     * alive.
     */
    private static final String ACTION_FINISH = "com.melrolia.music.finishactivity";
    private static final String ACTION_FEEDBACK = "com.melrolia.customerfeedback.appFeedback";
    private static final String ACTION_RATE = "com.melrolia.customerfeedback.appComment";
    /**
     * Codes passed from the bar listener to control(). Any value other than the first three opens
     * the player.
     */
    private static final int CMD_TOGGLE = 0;
    private static final int CMD_NEXT = 1;
    private static final int CMD_PREV = 2;
    private static final int CMD_OPEN_PLAYER = 3;

    protected ActionBar mActionBar;
    private MediaControlBar mControlBar;
    private MusicUtils.ServiceToken mToken;
    private IMediaPlaybackService mService;

    public ControllBarActivity() {
        super(R.layout.controlbarativity, R.id.part_fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mActionBar = getActionBar();
        // Several subclasses never enable Up themselves; home is handled below.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mControlBar = (MediaControlBar) findViewById(R.id.control_bar);
        mControlBar.setOnControlBarClickListener(mControlBarListener);
        // Binding is asynchronous, so mService stays null and the bar stays empty until
        // mServiceConn reports the connection.
        mToken = MusicUtils.bindToService(this, mServiceConn);
        registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISH));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.playstatechanged");
        registerReceiver(mStateListener, f);
        // Refreshes the bar on each return to the screen, because broadcasts sent while it was
        // stopped were not received. Before the service connects this returns at once, and
        // onServiceConnected does the update instead.
        updateTrackInfo();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mStateListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This receiver is removed here and not in onStop, so stopped screens lower in the task
        // still get the quit broadcast and close.
        unregisterReceiver(mFinishReceiver);
        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            mService = IMediaPlaybackService.Stub.asInterface(obj);
            updateTrackInfo();
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared so control() and the receivers skip the service until onServiceConnected
            // sets it again.
            mService = null;
        }
    };

    private BroadcastReceiver mStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A play-state change refreshes only the play icon, as on the main screen.
            if (!"com.android.music.playstatechanged".equals(intent.getAction())) {
                updateTrackInfo();
            } else if (mService != null) {
                try {
                    mControlBar.setStateIconFuct(!mService.isPlaying());
                } catch (RemoteException e) {
                    MusicLog.e(TAG, "play state failed: " + e);
                }
            }
        }
    };

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private MediaControlBar.OnControlBarClickListener mControlBarListener = new MediaControlBar.OnControlBarClickListener() {
        public void onPlayPauseBtnClick() {
            control(CMD_TOGGLE);
        }

        public void onNextBtnClick() {
            control(CMD_NEXT);
        }

        public void onPrevBtnClick() {
            control(CMD_PREV);
        }

        public void onOtherAreaClick() {
            control(CMD_OPEN_PLAYER);
        }
    };

    private void control(int cmd) {
        // Clicks made before the service connects are dropped without any message.
        if (mService == null) {
            return;
        }
        try {
            if (cmd == CMD_TOGGLE) {
                if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
            } else if (cmd == CMD_NEXT) {
                mService.next();
            } else if (cmd == CMD_PREV) {
                mService.prev();
            } else if (mService.getAudioId() != -1) {
                // The player opens only when the service has a current track.
                startActivity(new Intent(this, MediaPlaybackActivity.class));
            }
        } catch (RemoteException e) {
            MusicLog.e(TAG, "control " + cmd + " failed: " + e);
        }
    }

    /**
     * Shows the current track's title, artist, play state and cover: an online track's cover URL,
     * or a local album's art decoded off the main thread.
     */
    private void updateTrackInfo() {
        if (mService == null) {
            return;
        }
        try {
            mControlBar.setTitle(mService.getTrackName());
            String artist = mService.getArtistName();
            // UNKNOWN_STRING is the media store's placeholder for a missing artist, and it is
            // swapped for the app's localized text.
            if (MediaStore.UNKNOWN_STRING.equals(artist)) {
                artist = getString(R.string.unknown_artist_name);
            }
            mControlBar.setSubTitle(artist);
            // true shows the play icon, so it is passed while paused.
            mControlBar.setStateIconFuct(!mService.isPlaying());
            boolean online = mService.isOnline();
            // Three cover cases: an online track with no URL clears the icon, an online track with
            // a URL is loaded through ImageManager, and a local track's art is decoded from its
            // album id. url is null for every local track, so only local tracks reach the last
            // branch.
            String url = online ? mService.getSmallAlbumUrl() : null;
            if (online && TextUtils.isEmpty(url)) {
                mControlBar.setIconBitmap(null);
            } else if (url != null) {
                ImageManager.render(url, mControlBar.getIcon(), mControlBar.getIconWidth(),
                        mControlBar.getIconHeight(), 0, true, true);
            } else {
                new AlbumArtTask().execute(mService.getAlbumId());
            }
        } catch (RemoteException e) {
            MusicLog.e(TAG, "updateTrackInfo failed: " + e);
        }
    }

    private class AlbumArtTask extends AsyncTask<Long, Void, Bitmap> {
        /**
         * The icon size is read on the main thread when the task is created, so doInBackground on
         * the worker thread does not touch the view.
         */
        private final int mWidth = mControlBar.getIconWidth();
        private final int mHeight = mControlBar.getIconHeight();

        @Override
        protected Bitmap doInBackground(Long... albumId) {
            return MusicUtils.getArtworkQuick(getApplicationContext(), albumId[0], mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // onPostExecute runs on the main thread, so the view can be updated here.
            mControlBar.setIconBitmap(bm);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Search belongs to the main screen's tabs. Refresh is hidden where scanning does not work
     * (only hidden, so a subclass's hiding stays); feedback and rate show where an app handles them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_search).setVisible(false);
        hideUnless(menu, R.id.menu_refresh, MusicUtils.isSupportRefresh());
        menu.findItem(R.id.menu_feedback).setVisible(canStart(ACTION_FEEDBACK));
        menu.findItem(R.id.menu_rate).setVisible(canStart(ACTION_RATE));
        return super.onPrepareOptionsMenu(menu);
    }

    private static void hideUnless(Menu menu, int itemId, boolean shown) {
        if (!shown) {
            menu.findItem(itemId).setVisible(false);
        }
    }

    private boolean canStart(String action) {
        // resolveActivity returns null when no installed activity handles the action. The item is
        // then hidden, so startActivity below never meets an action that nothing handles.
        return new Intent(action).resolveActivity(getPackageManager()) != null;
    }

    /**
     * Handles the items shared with the main screen. menu_autoplay is left to the subclasses,
     * since each plays its own list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up just finishes this screen and returns to whatever lies below it in the task.
            finish();
        } else if (id == R.id.menu_refresh) {
            // A rescan needs mounted external storage. Otherwise only a toast is shown and no scan
            // or progress screen starts.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                MusicUtils.scanSdCard(this);
                // The scan is started first, and ScanningProgress then stays up until the
                // scanner's finished broadcast arrives, or closes at once if no scan is running.
                startActivityForResult(new Intent(this, ScanningProgress.class), 11);
            } else {
                Toast.makeText(this, R.string.refresherror, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menu_effectspanel) {
            MusicUtils.startSoundEffect(this);
        } else if (id == R.id.menu_play_mode) {
            MusicUtils.showPlayModeDialog(this);
        } else if (id == R.id.menu_play_setting) {
            MusicUtils.gotoSetting(this);
        } else if (id == R.id.menu_quit) {
            // Quit goes out as a broadcast instead of a call to finish(), so every live instance
            // closes, this one included.
            sendBroadcast(new Intent(ACTION_FINISH));
        } else if (id == R.id.menu_feedback) {
            // The feedback activity gets this package's name and the resource id of its issue-type
            // array inside one FeedbackSet bundle.
            Bundle set = new Bundle();
            set.putString("PKG_NAME", getPackageName());
            set.putInt("CATEGORY_ARRAY", R.array.issueTypes);
            startActivity(new Intent(ACTION_FEEDBACK).putExtra("FeedbackSet", set));
        } else if (id == R.id.menu_rate) {
            startActivity(new Intent(ACTION_RATE).putExtra("PKG_NAME", getPackageName()));
        } else {
            // Any other item gets the superclass's answer instead of true, so it is not consumed
            // here.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
