/*
 * Runs music playback as a sticky, bindable service around one MultiPlayer, over either a local
 * queue of media store ids or a list of online songs, chosen by mIsOnline. Opening a track always
 * goes through openCurrent: local tracks are read from the media store and prepared at once, while
 * online songs first fetch their audio link asynchronously. The player's onPrepared callback then
 * applies any pending seek and starts playback if play was asked for meanwhile. Completion, the
 * play mode and the shuffle history choose the next position, and changes of track, queue and play
 * state go out as broadcasts. The local queue, position, seek point and play mode are kept in the
 * "Music" preferences and restored in onCreate, and the binder at the end exposes the controls.
 */
package com.melrolia.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.music.model.Music;
import com.baidu.music.onlinedata.MusicManager;
import com.melrolia.music.lyric.DeskLrcController;
import com.melrolia.music.lyric.LyricLoader;
import com.melrolia.music.provider.MusicDatabaseHelper;
import com.melrolia.music.provider.MusicProvider;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the queue through MultiPlayer: a local queue of media store ids, or the online song list.
 * Screens follow it through the metachanged, playstatechanged and queuechanged broadcasts.
 */
public class MediaPlaybackService extends Service {

    private static final String TAG = "MediaPlaybackService";

    /**
     * Actions broadcast to the screens; SERVICECMD, FINISH_ACTIVITY, SHOW_LYRIC and NO_LYRIC are
     * the four that onCreate registers the receiver for.
     */
    private static final String META_CHANGED = "com.android.music.metachanged";
    private static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    private static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    private static final String ONLINE_LOADING = "com.android.music.onlineloading";
    private static final String ONLINE_LOADED = "com.android.music.onlineloaded";
    private static final String SERVICECMD = "com.android.music.musicservicecommand";
    private static final String FINISH_ACTIVITY = "com.melrolia.music.finishactivity";
    /**
     * Extra holding the command string (next, previous, togglepause or pause), read from both
     * SERVICECMD broadcasts and start intents.
     */
    private static final String CMDNAME = "command";
    private static final String SHOW_LYRIC = "com.melrolia.music.showlyric";
    private static final String NO_LYRIC = "com.melrolia.music.nolyric";

    /** Play modes: 0 in order, 1 shuffle, 2 repeat all, 3 repeat the current song. */
    static final int MODE_ORDER = 0;
    /**
     * Mode 2 has no constant; in gotoNext it behaves like every mode other than in order and
     * shuffle, wrapping from the last song back to index 0.
     */
    static final int MODE_SHUFFLE = 1;
    static final int MODE_REPEAT_ONE = 3;

    /**
     * Preference file and key the sleep timer reads when it runs out; it acts only if the key is
     * true at that moment.
     */
    private static final String SETTING_PREFS = "SettingPrefsFile";
    private static final String SLEEP_PREF = "Music_Setting_SleepMode_tab";

    /** Set by MainActivity at start; true hides every online feature. */
    public static boolean IS_INTERNATIONAL = false;
    /** True while "just listen" random play runs. */
    public static boolean mJustListen = false;
    public static boolean misAm3dAPKexist = false;

    /**
     * Static so the screens can set it before any service exists; updateDeskLrc reads it to hide
     * desk lyrics while the music screens are shown.
     */
    private static boolean sMusicForeground = false;
    /**
     * Holds the single pending sleep timer; setSleeptime clears its callbacks before posting a new
     * one.
     */
    private static Handler sSleepHandler;
    /** The running service, told when the music screens come and go. */
    private static MediaPlaybackService sInstance;

    /**
     * Created lazily by updateDeskLrc the first time desk lyric mode is on and kept afterwards;
     * null until then, so each use checks it first.
     */
    private DeskLrcController mDeskLrc;
    /** Online songs that failed in a row; after a whole list of them playback stops. */
    private int mOnlineFailures;

    /**
     * Created in onCreate before reloadQueue, which already loads a track into it.
     */
    private MultiPlayer mPlayer;
    /**
     * Local queue of media store ids, used only while mIsOnline is false; mOnlineList is the queue
     * otherwise, and queueLength picks between them.
     */
    private long[] mPlayList = new long[0];
    private List<SongDataParcel> mOnlineList = new ArrayList<SongDataParcel>();
    private boolean mIsOnline;
    /**
     * Index into whichever queue is active, or -1 when nothing is chosen; openCurrent does nothing
     * for an index out of range.
     */
    private int mPlayPos = -1;
    private int mPlayMode = MODE_ORDER;
    /**
     * Positions left while in shuffle mode, most recent last, which prev pops. Cleared whenever
     * the queue or the play mode changes, because its indexes would no longer match.
     */
    private final ArrayList<Integer> mHistory = new ArrayList<Integer>();
    private final Random mRandom = new Random();
    /**
     * The requested play state, not the player's: play sets it even while the track is preparing
     * or its link is still being fetched, and onPrepared starts the player when it finds it true.
     */
    private boolean mIsSupposedToBePlaying;
    /**
     * True from opening an online song until it is prepared or fails; play treats it like a loaded
     * player, so a play request made meanwhile is kept.
     */
    private boolean mLoading;
    private boolean mBuffering;
    /** A seek asked for while the player prepares, done once it is prepared. */
    private long mPendingSeek = -1;
    /** The track whose play is already counted in the history. */
    private long mCountedId = -1;

    // The current track
    private String mPath;
    /**
     * -1 means unknown or no track; online songs take their catalogue id as mAudioId and leave the
     * album and artist ids at -1.
     */
    private long mAudioId = -1;
    private long mAlbumId = -1;
    private long mArtistId = -1;
    private long mDuration;
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mData;
    private String mMimeType;
    /**
     * Album art links, filled only for online songs, first from the list entry and then from the
     * fetched song if it has pictures.
     */
    private String mPicBig;
    private String mPicSmall;

    /**
     * Read by index in readTrack, so this order must match indices 0 to 8 there.
     */
    private static final String[] TRACK_COLS = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Player callbacks, which MultiPlayer calls on completion, on start, after preparation and
     * after a dead media server.
     */
    private final MultiPlayer.OnStateChangeListener mStateListener = new MultiPlayer.OnStateChangeListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Repeat one replays in place; the restarted track keeps its mCountedId, so countPlay
            // does not count it again. Other modes pass force false, so an in-order queue stops at
            // its end.
            if (mPlayMode == MODE_REPEAT_ONE) {
                mPlayer.seek(0);
                mPlayer.start();
            } else {
                gotoNext(false);
            }
        }

        @Override
        public void onStart() {
            countPlay();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set on every preparation because MultiPlayer replaces its MediaPlayer after a server
            // death, and the new player has no info listener.
            mp.setOnInfoListener(mInfoListener);
            // Only positive seeks are applied; 0 and -1 both mean playing from the start.
            if (mPendingSeek > 0) {
                mPlayer.seek(mPendingSeek);
            }
            mPendingSeek = -1;
            // For online songs preparation is the point of success: loading ends and the run of
            // consecutive failures restarts at zero.
            if (mIsOnline) {
                mLoading = false;
                mOnlineFailures = 0;
                sendBroadcast(new Intent(ONLINE_LOADED));
            }
            // This is where a play request made during loading or preparation finally takes
            // effect.
            if (mIsSupposedToBePlaying) {
                mPlayer.start();
            }
        }

        @Override
        public void onServiceDiedError() {
            // The player was replaced: load the track into it again, from its start.
            mPendingSeek = 0;
            openCurrent();
        }
    };

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Tracks network buffering for isBuffering; returning false reports the info as not
            // handled.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mBuffering = true;
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mBuffering = false;
            }
            return false;
        }
    };

    /** Commands from the cutter, the quit and sleep broadcasts, and the lyric loader's news. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SERVICECMD falls to the last branch, which reads its command extra.
            String action = intent.getAction();
            if (FINISH_ACTIVITY.equals(action)) {
                quit();
            } else if (SHOW_LYRIC.equals(action)) {
                if (mDeskLrc != null) {
                    mDeskLrc.getLyricList();
                }
            } else if (NO_LYRIC.equals(action)) {
                if (mDeskLrc != null) {
                    mDeskLrc.setHasLrc(false);
                }
            } else {
                handleCommand(intent.getStringExtra(CMDNAME));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so setMusicForeground can reach the running service; onDestroy clears it
        // again.
        sInstance = this;
        mPlayer = new MultiPlayer(this, mStateListener);
        LyricLoader.getInstance(this).setPlayService(this, this);
        IntentFilter f = new IntentFilter();
        f.addAction(SERVICECMD);
        f.addAction(FINISH_ACTIVITY);
        f.addAction(SHOW_LYRIC);
        f.addAction(NO_LYRIC);
        registerReceiver(mReceiver, f);
        // Done last, once the player and receiver exist: it restores the saved queue and loads the
        // current track, paused, at the saved position.
        reloadQueue();
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        // Runs before release because saveQueue reads the seek position from the player.
        saveQueue();
        unregisterReceiver(mReceiver);
        if (mDeskLrc != null) {
            mDeskLrc.hidePanel();
            mDeskLrc.removeDeskLrcView();
        }
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which is ignored.
        if (intent != null) {
            handleCommand(intent.getStringExtra(CMDNAME));
        }
        return START_STICKY;
    }

    /**
     * Unknown and null commands do nothing; togglepause decides by the requested state, so it
     * pauses a track that is still loading.
     */
    private void handleCommand(String cmd) {
        MusicLog.d(TAG, "command " + cmd);
        if ("next".equals(cmd)) {
            next();
        } else if ("previous".equals(cmd)) {
            prev();
        } else if ("togglepause".equals(cmd)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if ("pause".equals(cmd)) {
            pause();
        }
    }

    /** Quit or the sleep timer: stop playing, keep the queue from its start, and end. */
    private void quit() {
        // stop resets the player first, so saveQueue then stores a seek position of 0.
        stop();
        saveQueue();
        stopSelf();
    }

    /**
     * Static because the screens call it; with no service running only the flag is kept, and a
     * later service applies it at its next play state change.
     */
    public static void setMusicForeground(boolean foreground) {
        sMusicForeground = foreground;
        if (sInstance != null) {
            sInstance.updateDeskLrc();
        }
    }

    /**
     * When desk lyrics are on, shows them while playing with the music screens in the background.
     */
    private void updateDeskLrc() {
        // Once created, the controller is only hidden when the mode is later turned off; it is
        // removed only in onDestroy.
        boolean on = DeskLrcController.isDeskLrcMode(this);
        if (on && mDeskLrc == null) {
            mDeskLrc = new DeskLrcController(this,
                    (WindowManager) getSystemService(WINDOW_SERVICE));
            mDeskLrc.getLyricList();
        }
        if (mDeskLrc != null) {
            mDeskLrc.setLrcVisible(on && mIsSupposedToBePlaying && !sMusicForeground);
        }
    }

    public static boolean isMusicForeground() {
        return sMusicForeground;
    }

    /**
     * Starts the sleep timer. When it runs out and sleep mode is still on, sleep mode is cleared
     * and finishactivity closes the screens and stops playback. Setting it again replaces it.
     */
    public static void setSleeptime(int minutes, Context context) {
        // The runnable keeps only the application context, which outlives the calling screen.
        final Context app = context.getApplicationContext();
        // Cancels the previous timer, so only the latest setting runs out.
        if (sSleepHandler != null) {
            sSleepHandler.removeCallbacksAndMessages(null);
        }
        sSleepHandler = new Handler(Looper.getMainLooper());
        // The delay is computed in long arithmetic: 30 minutes gives 30 * 60000 = 1,800,000 ms,
        // and large minute counts cannot overflow int.
        sSleepHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = app.getSharedPreferences(SETTING_PREFS, MODE_PRIVATE);
                // Checked at run time, so turning sleep mode off before the time is up makes the
                // timer do nothing.
                if (prefs.getBoolean(SLEEP_PREF, false)) {
                    prefs.edit().putBoolean(SLEEP_PREF, false).apply();
                    app.sendBroadcast(new Intent(FINISH_ACTIVITY));
                }
            }
        }, minutes * 60000L);
    }

    /**
     * Broadcasts first, then reacts locally: a play state change updates the desk lyrics, and a
     * new track starts loading its lyric.
     */
    private void notifyChange(String what) {
        Intent i = new Intent(what);
        if (PLAYSTATE_CHANGED.equals(what)) {
            i.putExtra("playstate", mIsSupposedToBePlaying);
        }
        sendBroadcast(i);
        if (PLAYSTATE_CHANGED.equals(what)) {
            updateDeskLrc();
        } else if (META_CHANGED.equals(what)) {
            LyricLoader.getInstance(this).loadLyric();
        }
    }

    private int queueLength() {
        return mIsOnline ? mOnlineList.size() : mPlayList.length;
    }

    /** Loads the track at mPlayPos into the player, without starting it. */
    private void openCurrent() {
        // Reset so the new track's first start is counted, even when it has the same id as the
        // previous one.
        mCountedId = -1;
        mBuffering = false;
        // An empty queue or an out-of-range index leaves the previous metadata and player
        // untouched.
        if (mPlayPos < 0 || mPlayPos >= queueLength()) {
            return;
        }
        if (mIsOnline) {
            SongDataParcel song = mOnlineList.get(mPlayPos);
            clearTrack();
            mAudioId = song.getId();
            mTitle = song.getTitle();
            mArtist = song.getArtist();
            mAlbum = song.getAlbum();
            mPicBig = song.getPicBig();
            mPicSmall = song.getPicSmall();
            // Not null: the song is loaded, its link comes with the fetch.
            mPath = "";
            // Stops the previous song at once, since preparation must wait for the link; mLoading
            // lets play keep a request made meanwhile.
            mPlayer.stop();
            mLoading = true;
            notifyChange(META_CHANGED);
            sendBroadcast(new Intent(ONLINE_LOADING));
            fetchOnline(song.getId());
            return;
        }
        // A missing row stops the player, but META_CHANGED still goes out, carrying the cleared
        // metadata.
        if (readTrack(mPlayList[mPlayPos])) {
            openPath(mData);
        } else {
            MusicLog.e(TAG, "no such track " + mPlayList[mPlayPos]);
            mPlayer.stop();
        }
        notifyChange(META_CHANGED);
    }

    /** Asks the online catalogue for the song's audio link, then prepares it. */
    private void fetchOnline(final long id) {
        MusicManager.getInstance(this).getMusicAsync(id, new MusicManager.MusicListener() {
            @Override
            public void onGetMusic(Music music) {
                // Drops a late answer: the song id and mLoading must still match the fetch that
                // openCurrent started.
                if (!mIsOnline || mAudioId != id || !mLoading) {
                    // Another song was opened meanwhile.
                    return;
                }
                // A null result or an empty link counts as a failure, and so does a link the
                // player refuses.
                if (music != null && !TextUtils.isEmpty(music.mFileLink)) {
                    if (!TextUtils.isEmpty(music.mPicBig)) {
                        mPicBig = music.mPicBig;
                    }
                    if (!TextUtils.isEmpty(music.mPicSmall)) {
                        mPicSmall = music.mPicSmall;
                    }
                    openPath(music.mFileLink);
                    if (mPlayer.isInitialized()) {
                        return;
                    }
                }
                onlineFailed();
            }
        });
    }

    /**
     * Consecutive failures move on to the next song until they reach the queue length: with three
     * songs, failures one and two call gotoNext, and the third resets the count and stops
     * playback.
     */
    private void onlineFailed() {
        mLoading = false;
        sendBroadcast(new Intent(ONLINE_LOADED));
        Toast.makeText(this, R.string.fail_to_play_stream_and_next, Toast.LENGTH_SHORT).show();
        if (++mOnlineFailures < queueLength()) {
            gotoNext(false);
        } else {
            mOnlineFailures = 0;
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * mPath is set even when the player refuses the source; the error is only logged, and a later
     * play retries through openCurrent because the player stays uninitialized.
     */
    private void openPath(String path) {
        mPath = path;
        mPlayer.setDataSource(path);
        if (!mPlayer.isInitialized()) {
            MusicLog.e(TAG, "can't play " + path);
        }
    }

    private void clearTrack() {
        // Sentinels for no track: null strings, -1 ids and 0 duration.
        mPath = mData = mMimeType = mTitle = mArtist = mAlbum = mPicBig = mPicSmall = null;
        mAudioId = mAlbumId = mArtistId = -1;
        mDuration = 0;
    }

    /** Reads the track's row from the media store; false when there is none. */
    private boolean readTrack(long id) {
        // Cleared first so that a missing row leaves no metadata from the previous track.
        clearTrack();
        Cursor c = MusicUtils.query(this,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                TRACK_COLS, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            mAudioId = c.getLong(0);
            mData = c.getString(1);
            mTitle = c.getString(2);
            mArtist = c.getString(3);
            mAlbum = c.getString(4);
            mAlbumId = c.getLong(5);
            mArtistId = c.getLong(6);
            mMimeType = c.getString(7);
            mDuration = c.getLong(8);
            mPath = mData;
            return true;
        } finally {
            c.close();
        }
    }

    /** Counts the first start of a local track in the play history (most played, recent). */
    private void countPlay() {
        // Skips online songs, tracks with no id or file path, and a track already counted since it
        // was opened.
        if (mIsOnline || mAudioId < 0 || mCountedId == mAudioId || mData == null) {
            return;
        }
        mCountedId = mAudioId;
        ContentResolver cr = getContentResolver();
        // Upsert keyed by audio id: an existing row has its play count raised by one, for example
        // 4 to 5, and its details refreshed; otherwise a new row is inserted with the id.
        String where = MusicDatabaseHelper.AUDIO_ID + "=?";
        String[] args = new String[] {
            String.valueOf(mAudioId)
        };
        ContentValues v = new ContentValues();
        v.put(MusicDatabaseHelper.TITLE, mTitle == null ? MediaStore.UNKNOWN_STRING : mTitle);
        v.put(MusicDatabaseHelper.ARTIST, mArtist == null ? MediaStore.UNKNOWN_STRING : mArtist);
        v.put(MusicDatabaseHelper.UPDATETIME, System.currentTimeMillis());
        v.put(MusicDatabaseHelper.DURATION, mDuration);
        v.put(MusicDatabaseHelper.DATA, mData);
        v.put(MusicDatabaseHelper.MIME_TYPE, mMimeType == null ? "" : mMimeType);
        Cursor c = cr.query(MusicProvider.CONTENT_URI, new String[] {
            MusicDatabaseHelper.PLAYTIMES
        }, where, args, null);
        if (c != null && c.moveToFirst()) {
            v.put(MusicDatabaseHelper.PLAYTIMES, c.getInt(0) + 1);
            cr.update(MusicProvider.CONTENT_URI, v, where, args);
        } else {
            v.put(MusicDatabaseHelper.AUDIO_ID, mAudioId);
            cr.insert(MusicProvider.CONTENT_URI, v);
        }
        if (c != null) {
            c.close();
        }
    }

    private void saveQueue() {
        // Online lists are not saved; the local queue saved earlier stays in the preferences.
        if (mIsOnline) {
            return;
        }
        // Ids are joined with a trailing comma, so 5 and 9 give "5,9,", which reloadQueue splits
        // back.
        StringBuilder q = new StringBuilder();
        for (long id : mPlayList) {
            q.append(id).append(',');
        }
        SharedPreferences.Editor ed = getSharedPreferences("Music", MODE_PRIVATE).edit();
        ed.putString("queue", q.toString());
        ed.putInt("curpos", mPlayPos);
        // Comes from the player, so it is 0 when the player is stopped or still preparing.
        ed.putLong("seekpos", position());
        ed.putInt("playmode", mPlayMode);
        SharedPreferencesCompat.apply(ed);
    }

    private void reloadQueue() {
        SharedPreferences sp = getSharedPreferences("Music", MODE_PRIVATE);
        mPlayMode = sp.getInt("playmode", MODE_ORDER);
        String q = sp.getString("queue", "");
        ArrayList<Long> ids = new ArrayList<Long>();
        // Empty pieces are skipped, so an empty string gives an empty list and "5,9," gives 5 and
        // 9.
        for (String s : q.split(",")) {
            if (s.length() > 0) {
                ids.add(Long.parseLong(s));
            }
        }
        int pos = sp.getInt("curpos", -1);
        // A saved position outside the list restores nothing and leaves the queue empty.
        if (pos < 0 || pos >= ids.size()) {
            return;
        }
        mPlayList = new long[ids.size()];
        for (int i = 0; i < mPlayList.length; i++) {
            mPlayList[i] = ids.get(i);
        }
        mPlayPos = pos;
        // Stored before openCurrent so that onPrepared seeks there once the track is ready.
        mPendingSeek = sp.getLong("seekpos", 0);
        openCurrent();
    }

    // The player controls, which the binder below hands to the screens. The lyric classes call
    // the public ones directly.

    private void open(long[] list, int position) {
        mIsOnline = false;
        // Cloned so that the service holds its own array, apart from the caller's.
        mPlayList = list.clone();
        // Clamps the position: 7 in a list of 3 gives 2 and -1 gives 0; an empty list also gives
        // 0, which openCurrent then ignores as out of range.
        mPlayPos = Math.max(0, Math.min(position, mPlayList.length - 1));
        mHistory.clear();
        notifyChange(QUEUE_CHANGED);
        openCurrent();
        saveQueue();
    }

    private void openOnline(List<SongDataParcel> list, int position) {
        mIsOnline = true;
        // Unlike open, this queue is not persisted, since saveQueue skips online lists.
        mOnlineList = new ArrayList<SongDataParcel>(list);
        mPlayPos = Math.max(0, Math.min(position, mOnlineList.size() - 1));
        mHistory.clear();
        notifyChange(QUEUE_CHANGED);
        openCurrent();
    }

    /** Opens a file path or a content or http URI, as a VIEW intent gives it. */
    private void openFile(String path) {
        // Only media store content URIs and plain paths found in the media store become a one-song
        // local queue; anything else is played directly.
        long id = -1;
        Uri uri = Uri.parse(path);
        if ("content".equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            id = ContentUris.parseId(uri);
        } else if (uri.getScheme() == null) {
            long[] ids = MusicUtils.queryIds(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA + "=?", new String[] {
                        path
                    }, null);
            if (ids.length > 0) {
                id = ids[0];
            }
        }
        if (id >= 0) {
            open(new long[] {
                id
            }, 0);
            return;
        }
        // Not in the media store: play it as it is, named after its last segment.
        mIsOnline = false;
        mPlayList = new long[0];
        mPlayPos = -1;
        clearTrack();
        mTitle = uri.getLastPathSegment();
        mArtist = mAlbum = MediaStore.UNKNOWN_STRING;
        openPath(path);
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    private void play() {
        // A stopped or failed player is reloaded from the current position first; if that neither
        // initializes it nor starts an online fetch, nothing changes.
        if (!mPlayer.isInitialized() && !mLoading) {
            if (queueLength() == 0) {
                return;
            }
            openCurrent();
            if (!mPlayer.isInitialized() && !mLoading) {
                return;
            }
        }
        mIsSupposedToBePlaying = true;
        // While preparing, only the flag is set, and onPrepared starts the player.
        if (mPlayer.isInitialized() && !mPlayer.isPreparing()) {
            mPlayer.start();
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    private void pause() {
        // A second pause does nothing, so it sends no extra broadcast and saves nothing.
        if (mIsSupposedToBePlaying) {
            mIsSupposedToBePlaying = false;
            if (mPlayer.isInitialized() && !mPlayer.isPreparing()) {
                mPlayer.pause();
            }
            notifyChange(PLAYSTATE_CHANGED);
            // Saves the position reached, so a restart resumes there.
            saveQueue();
        }
    }

    private void stop() {
        // The player is reset and left uninitialized, so the next play reopens the current track
        // from its start.
        mIsSupposedToBePlaying = false;
        mPlayer.stop();
        notifyChange(PLAYSTATE_CHANGED);
    }

    /**
     * Reports the requested state, which is also true while the track is loading or preparing.
     */
    public boolean isPlaying() {
        return mIsSupposedToBePlaying;
    }

    private void next() {
        gotoNext(true);
    }

    /**
     * The next song by play mode. At the end of an in-order queue a finished song stops playback,
     * while the next button starts the queue again.
     */
    private void gotoNext(boolean force) {
        int len = queueLength();
        if (len == 0) {
            return;
        }
        int pos;
        if (mPlayMode == MODE_SHUFFLE) {
            // With two or more songs it never picks the current index: length 5 at position 2
            // gives (3 + r) % 5 for r from 0 to 3, that is 3, 4, 0 or 1.
            pos = len == 1 ? 0 : (mPlayPos + 1 + mRandom.nextInt(len - 1)) % len;
            mHistory.add(mPlayPos);
        } else if (mPlayPos >= len - 1) {
            if (mPlayMode == MODE_ORDER && !force) {
                mIsSupposedToBePlaying = false;
                notifyChange(PLAYSTATE_CHANGED);
                return;
            }
            pos = 0;
        } else {
            pos = mPlayPos + 1;
        }
        playAt(pos);
    }

    private void prev() {
        int len = queueLength();
        if (len == 0) {
            return;
        }
        int pos;
        // Shuffle walks back through its history; with no history, or in other modes, the previous
        // index wraps from 0 to the last song.
        if (mPlayMode == MODE_SHUFFLE && !mHistory.isEmpty()) {
            pos = mHistory.remove(mHistory.size() - 1);
        } else {
            pos = mPlayPos > 0 ? mPlayPos - 1 : len - 1;
        }
        // Clamped to the last index of the current queue.
        playAt(Math.min(pos, len - 1));
    }

    /**
     * Requests playback even from a paused state; play sets the flag, and onPrepared starts the
     * player once it is ready.
     */
    private void playAt(int pos) {
        mPlayPos = pos;
        openCurrent();
        play();
        saveQueue();
    }

    private void setQueuePosition(int index) {
        // Indexes out of range are ignored.
        if (index >= 0 && index < queueLength()) {
            playAt(index);
        }
    }

    /** Takes the deleted songs out of the local queue; the number of entries taken out. */
    private int removeTracks(long[] ids) {
        // Worked example: queue a, b, c, d at position 2 (c). Removing b shifts the position to 1,
        // still c. Removing c instead keeps position 2, the queue becomes a, b, d, and d is opened
        // and resumed if c was playing.
        int removed = 0;
        boolean current = false;
        int oldPos = mPlayPos;
        long[] kept = new long[mPlayList.length];
        int n = 0;
        for (int i = 0; i < mPlayList.length; i++) {
            boolean gone = false;
            // An entry is removed once even if its id appears more than once in ids, while every
            // matching queue entry counts toward the result.
            for (long id : ids) {
                gone |= mPlayList[i] == id;
            }
            if (!gone) {
                kept[n++] = mPlayList[i];
            } else {
                removed++;
                if (!mIsOnline && i < oldPos) {
                    mPlayPos--;
                } else if (i == oldPos) {
                    current = true;
                }
            }
        }
        if (removed == 0) {
            return 0;
        }
        mPlayList = new long[n];
        System.arraycopy(kept, 0, mPlayList, 0, n);
        mHistory.clear();
        notifyChange(QUEUE_CHANGED);
        if (current && !mIsOnline) {
            boolean wasPlaying = mIsSupposedToBePlaying;
            mPlayer.stop();
            // Removing every remaining song empties the queue and announces both no track and no
            // playback.
            if (n == 0) {
                mPlayPos = -1;
                mIsSupposedToBePlaying = false;
                clearTrack();
                notifyChange(META_CHANGED);
                notifyChange(PLAYSTATE_CHANGED);
            } else {
                // The position now names the song after the removed one, or the new last song if
                // the removed one was at the end.
                mPlayPos = Math.min(mPlayPos, n - 1);
                openCurrent();
                if (wasPlaying) {
                    play();
                }
            }
        }
        saveQueue();
        return removed;
    }

    /** Also read by the lyric timers off the main thread. */
    public long position() {
        // Reads the field once into a local for callers on other threads; returns 0 when no track
        // is loaded.
        MultiPlayer player = mPlayer;
        return player != null && player.isInitialized() ? player.position() : 0;
    }

    private long seek(long pos) {
        // While the player is preparing or stopped, the seek is stored and the requested value
        // returned; onPrepared applies it only if it is positive.
        if (mPlayer.isInitialized() && !mPlayer.isPreparing()) {
            return mPlayer.seek(pos);
        }
        mPendingSeek = pos;
        return pos;
    }

    public String getTrackName() {
        return mTitle;
    }

    public String getArtistName() {
        return mArtist;
    }

    public long getAudioId() {
        return mAudioId;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    private void setPlayMode(int mode) {
        // Anything outside 0 to 3 becomes in order, so for example 7 gives 0.
        mPlayMode = mode >= MODE_ORDER && mode <= MODE_REPEAT_ONE ? mode : MODE_ORDER;
        mHistory.clear();
        saveQueue();
    }

    /** The tags of a song were edited: read the current one again. */
    private void mp3TagChange() {
        // Refreshes the metadata fields of the current local track, while the player keeps the
        // source it has loaded.
        if (!mIsOnline && mAudioId >= 0) {
            readTrack(mAudioId);
        }
    }

    /**
     * Hands out copies of the local queue and the online list; getQueuePosition can return -1 when
     * nothing is chosen.
     */
    private final IBinder mBinder = new IMediaPlaybackService.Stub() {
        public void openFile(String path) { MediaPlaybackService.this.openFile(path); }
        public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
        public void openOnline(List<SongDataParcel> list, int position) { MediaPlaybackService.this.openOnline(list, position); }
        public int getQueuePosition() { return mPlayPos; }
        public void setQueuePosition(int index) { MediaPlaybackService.this.setQueuePosition(index); }
        public boolean isPlaying() { return mIsSupposedToBePlaying; }
        public void stop() { MediaPlaybackService.this.stop(); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public void play() { MediaPlaybackService.this.play(); }
        public void prev() { MediaPlaybackService.this.prev(); }
        public void next() { MediaPlaybackService.this.next(); }
        // Returns 0 when no track is loaded, and MultiPlayer also reports 0 while preparing.
        public long duration() { return mPlayer.isInitialized() ? mPlayer.duration() : 0; }
        public long position() { return MediaPlaybackService.this.position(); }
        public long seek(long pos) { return MediaPlaybackService.this.seek(pos); }
        public String getTrackName() { return mTitle; }
        public String getAlbumName() { return mAlbum; }
        public long getAlbumId() { return mAlbumId; }
        public String getArtistName() { return mArtist; }
        public long getArtistId() { return mArtistId; }
        public long[] getQueue() { return mPlayList.clone(); }
        public List<SongDataParcel> getOnlineSongList() { return new ArrayList<SongDataParcel>(mOnlineList); }
        public String getPath() { return mPath; }
        public String getData() { return mData; }
        public String getMimeType() { return mMimeType; }
        public long getAudioId() { return mAudioId; }
        public boolean isOnline() { return mIsOnline; }
        public String getBigAlbumUrl() { return mPicBig; }
        public String getSmallAlbumUrl() { return mPicSmall; }
        public boolean isLoading() { return mLoading; }
        public boolean isBuffering() { return mBuffering; }
        public int getPlayMode() { return mPlayMode; }
        public void setPlayMode(int mode) { MediaPlaybackService.this.setPlayMode(mode); }
        public int removeTracks(long[] ids) { return MediaPlaybackService.this.removeTracks(ids); }
        public int getAudioSessionId() { return mPlayer.getAudioSessionId(); }
        public void mp3TagChange() { MediaPlaybackService.this.mp3TagChange(); }
        // The like state is shown by the screens alone, which read it themselves.
        public void favoriteChange() { }
        public void saveLikeStateBeforPressLikebtn(boolean isLike, String path) { }
    };
}
