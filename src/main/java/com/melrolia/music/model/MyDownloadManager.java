/*
 * Wraps the library's DownloadManager as a process-wide singleton that queues online songs for
 * download, pauses, resumes and deletes them, and mirrors each step into the app's download table
 * through DownLoadUtil. The public entry points first check connectivity. Off Wi-Fi they may hand
 * the work to a confirmation dialog before the private worker methods run. One
 * DownloadProgressListener is registered per song id; it updates the table, notifications and
 * media scanner, then forwards each callback to registered DownloadListeners. An in-memory list of
 * unfinished songs, rebuilt from the table by an asynchronous query at construction, backs the
 * duplicate check, and toasts from any thread go through a main-looper Handler.
 */
package com.melrolia.music.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.music.download.DownloadEntry;
import com.baidu.music.download.DownloadManager;
import com.baidu.music.download.db.DBConfig;
import com.baidu.music.download.db.DBHelper;
import com.baidu.music.model.Music;
import com.baidu.music.onlinedata.MusicManager;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.entity.DownloadSongData;
import com.melrolia.music.provider.DownLoadUtil;
import com.melrolia.music.provider.DownloadAlbumCoverUtil;
import com.melrolia.music.provider.MusicProvider;
import com.melrolia.music.ui.fragments.OnlineMusicUtils;
import com.melrolia.music.utls.MusicLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements Handler.Callback so showToast can hand text to the main looper, and
 * MediaScannerConnectionClient so finished files can be scanned through one shared connection.
 */
public class MyDownloadManager implements Handler.Callback, MediaScannerConnection.MediaScannerConnectionClient{

    private static final String TAG = "Music@MyDownloadManager";
    /**
     * volatile so the double-checked locking in getInstance(Context) publishes a fully constructed
     * instance to other threads.
     */
    private volatile static MyDownloadManager sDownloadManager = null;
    /**
     * Receivers of forwarded callbacks; mListener loops over this list only after its own handling
     * of each callback.
     */
    private List<DownloadListener> mListeners = new ArrayList<DownloadListener>();
    private Context mContext;
    /**
     * Null when the library gives no instance; most methods then do nothing.
     */
    private DownloadManager mDownloadManager;
    
    /**
     * Unfinished songs keyed by Music.mId as a string. isInInDownloadingList checks it to refuse
     * duplicates, removeFromList drops entries when a download ends or is deleted, and the startup
     * query replaces its contents wholesale.
     */
    private List<Music> mOnProgressMusic = new ArrayList<Music>();
    
    /**
     * Operation codes passed to ManageDowloadListThread as mType; only their distinctness matters
     * to the code.
     */
    public final int ONLINE_RESUMEALL = 3;
    public final int ONLINE_PAUSEALL = 2;
    public final int ONLINE_DELETEALL = 1;
    
    /**
     * The only message code handleMessage acts on.
     */
    private final int MSG_TOAST = 0;
    /**
     * Token that lets onQueryComplete recognise the startup query's result.
     */
    private final int TOKEN_QUERY_DOWNLOADING = 1;

    /**
     * Kinds accepted by showToast, each choosing a string resource; TOAST_SHOW instead uses its
     * argument as the text.
     */
    private final int TOAST_FAILE = 1;
    private final int TOAST_COPYRIGHT = 2;
    private final int TOAST_HAVE_DOWNLOAD = 3;
    private final int TOAST_ALEARDY_ADDED = 4;
    private final int TOAST_ADDED = 5;
    private final int TOAST_DOWNLOAD_CANCEL = 6;
    private final int TOAST_SHOW = 7;
    private final int TOAST_UNKNOWN = 8;

    
    private Handler mHandler;
    private QueryHandler mQueryHandler;
    private MediaScannerConnection mMediaScannerConn;
    private Toast mToast = null;

    /**
     * The save directory is created and set before any download can be added, and the limit of 1
     * makes downloads run one after another. The scanner connects early so scan() usually finds it
     * ready. makeUpDownloadingList runs last because its callback needs mQueryHandler and
     * registers mListener with mDownloadManager.
     */
    private MyDownloadManager(Context context) {
        mContext = context;
        mDownloadManager = DownloadManager.getInstance(context);
        if (mDownloadManager != null) {
            creatDownloadDir();
            mDownloadManager.setSavePath(OnlineMusicUtils.MUSIC_DOWNLOAD_PATH);//设置文件保存的路径
            mDownloadManager.setMaxDownloadingSize(1);//设置可能同时下载的最大数
        }
        mQueryHandler = new QueryHandler(mContext.getContentResolver());
        // Bound to the main looper whatever the calling thread, so showToast works from the worker
        // threads below.
        mHandler = new Handler(Looper.getMainLooper(), this);
        mMediaScannerConn = new MediaScannerConnection(context, this);
        mMediaScannerConn.connect();
        
        makeUpDownloadingList();
    }

    /**
     * The unsynchronized check keeps later calls cheap, and the synchronized re-check stops two
     * racing threads from building two instances. Only the first caller's context is kept;
     * contexts passed later are ignored.
     */
    public static MyDownloadManager getInstance(Context context) {
        if (sDownloadManager == null) {
            synchronized (MyDownloadManager.class) {
                if (sDownloadManager == null) {
                    sDownloadManager = new MyDownloadManager(context);
                }
            }
        }
        
        return sDownloadManager;
    }

    /**
     * For callers that know the instance exists; throws IllegalStateException if
     * getInstance(Context) has not run yet.
     */
    public static MyDownloadManager getInstance() {
        if (sDownloadManager == null) {
            MusicLog.e(TAG, "You should call getInstance(Context context) first.");
            throw new IllegalStateException("DownloadManager hasn't instantiate.");
        }
        return sDownloadManager;
    }

    /**
     * 添加下载项
     * 
     * @param context
     * @param mSongId
     * @param title
     */
    public void addDownloadSong(Context context, final String mSongId, final String title) {
        
        addDownloadSong(context, mSongId, title, false);
    }
    
    /**
     * 添加下载项
     * 
     * @param context
     * @param mSongId
     * @param title
     */
    public void addDownloadSong(final Context context, final String mSongId, final String title, final boolean isHD) {
        // Offline, only a toast is shown and nothing is queued. Online but not on Wi-Fi with the
        // dialog setting on, the task goes to the dialog. Otherwise it runs at once on the calling
        // thread.
        if (!NetworkUtil.isNetworkConnected(context)) {
            final String message = mContext.getString(R.string.network_not_available);
            showToast(TOAST_SHOW, message);
        } else {
            final Runnable task = new Runnable() {
                public void run() {
                   downloadOneSong(context, mSongId, title, isHD);
                }
            };

            if (!NetworkUtil.isWifi(context) && OnlineMusicUtils.isShowNetWorkDialog(context)) {
                OnlineMusicUtils.showNetworkDialog(context, task);
            } else {
                task.run();
                
            }
        }
    }

    /**
     * Re-queues a song without the duplicate check or a new table row. The old listener is removed
     * before a fresh one is added so mListener is registered once, and the row's status is set
     * back to 192, the value used when a song is first added. A non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    public void resumDownloadFailedSong(Context context, String mSongId, String title) {
        MusicLog.d(TAG, "+addDownloadSong mSongId: " + mSongId + ",title =" + title);
        if (mSongId != null) {
            long songId = Long.parseLong(mSongId);
            if (mDownloadManager != null) {
                synchronized (mDownloadManager) {
                    Music onlineSong = new Music();
                    onlineSong.mId = mSongId;
                    onlineSong.mTitle = title;
                    mDownloadManager.deleteDownloadListener(songId);
                    addListenerToBaiduDM(songId);
                    mDownloadManager.addDownload(songId, false);
                    DownLoadUtil.updateDownloadStatus(mContext, 192, songId);
                }
            }
        }
    }

    /**
     * 重启下载
     * 
     * @param songId
     */
    public void resumeDownloadSong(final Context context, final long songId) {
        // Same offline and Wi-Fi gate as addDownloadSong; resume writes status 192 back itself.
        if (!NetworkUtil.isNetworkConnected(context)) {
            final String message = mContext.getString(R.string.network_not_available);
            showToast(TOAST_SHOW, message);
        } else {
            final Runnable task = new Runnable() {
                public void run() {
                    resume(songId);
                }
            };

            if (!NetworkUtil.isWifi(context) && OnlineMusicUtils.isShowNetWorkDialog(context)) {
                OnlineMusicUtils.showNetworkDialog(context, task);
            } else {
               task.run();
            }
        }

    }

    /**
     * 批量暂停
     * 
     * @param songId
     */
    public void pauseDownloadSongList(Context context, long[] songId) {
        // The batch runs on its own thread so the caller is not blocked while that thread holds
        // the lock on mDownloadManager.
        if (mDownloadManager != null) {
            ManageDowloadListThread workThread = new ManageDowloadListThread(context, songId, ONLINE_PAUSEALL);
            workThread.start();
        }

    }

    /**
     * 暂停下载
     * 
     * @param songId
     */
    public void pauseDownloadSong(Context context, long songId) {
        // Ids of zero or below are ignored. The library call and the table update share the lock
        // used by every other mutation, so an add or delete of the same id cannot run between
        // them; 193 is also what the batch pause writes.
        if (mDownloadManager != null) {
            MusicLog.d(TAG, "@pauseDownloadSong mSongId: " + songId);
            if (songId > 0) {
                synchronized (mDownloadManager) {
                    mDownloadManager.pauseDownload(songId);
                    DownLoadUtil.updateDownloadStatus(context, 193, songId);
                }
            }
        }
    }

    /**
     * 重启所有的下载项
     * 
     * @param songId
     */
    public void resumeAll(final Context context, final long[] songId) {
        // Same gate as addDownloadSong, applied once to the whole array.
        if (!NetworkUtil.isNetworkConnected(context)) {
            final String message = mContext.getString(R.string.network_not_available);
            showToast(TOAST_SHOW, message);
        } else {
            final Runnable task = new Runnable() {
                public void run() {
                    resumeDownloadSongList(context, songId);
                }
            };

            if (!NetworkUtil.isWifi(context) && OnlineMusicUtils.isShowNetWorkDialog(context)) {
                OnlineMusicUtils.showNetworkDialog(context, task);
            } else {
               task.run();
            }
        }

    }

    /**
     * 批量重启
     * 
     * @param songId
     */
    public void resumeDownloadSongList(Context context, long[] songId) {
        // Starts the batch resume thread, which writes status 192 and resumes each positive id.
        if (mDownloadManager != null) {
            ManageDowloadListThread workThread = new ManageDowloadListThread(context, songId, ONLINE_RESUMEALL);
            workThread.start();
        }
    }

    /**
     * 批量删除
     * 
     * @param songId
     */
    public void deleteDownloadSongList(Context context, long[] songId) {
        // Starts the batch delete thread, which updates the table and removes each positive id
        // from the library and the in-memory list.
        if (mDownloadManager != null) {
            ManageDowloadListThread workThread = new ManageDowloadListThread(context, songId, ONLINE_DELETEALL);
            workThread.start();
        }
    }

    /**
     * 删除下载项
     * 
     * @param id
     */
    public void deleteDownloadSong(Context context, long id, String title) {
        // Stops the library download and unregisters mListener so later callbacks for this id no
        // longer reach it. The in-memory entry and the table row are then dropped and the
        // notification cancelled. The cancel toast names the given title.
        if (mDownloadManager != null) {
            MusicLog.d(TAG, "@deleteDownloadSong : Song id : " + id + " Title : " + title);
            synchronized (mDownloadManager) {
                mDownloadManager.deleteDownload(id);
                mDownloadManager.deleteDownloadListener(id);
                removeFromList(String.valueOf(id));

                DownLoadUtil.deteleDownloadDB(context, id);
                OnlineMusicUtils.cancelDownloadNotification(context);

                showToast(TOAST_DOWNLOAD_CANCEL, title);
            }

        }
    }

    /**
     * 重新下载
     * 
     * @param songId
     * @param title
     */
    public void reDownloadSong(final Context context, final String songId, final String title) {
        // Same gate as the others, except that the dialog receives the song id and title rather
        // than a Runnable.
        if (!NetworkUtil.isNetworkConnected(context)) {
            final String message = mContext.getString(R.string.network_not_available);
            showToast(TOAST_SHOW, message);
        } else {
            if (NetworkUtil.isWifi(context) || !OnlineMusicUtils.isShowNetWorkDialog(context)) {
                reDownloadOneSong(context, songId, title);
            } else {
                OnlineMusicUtils.showNetworkDialog(context, songId, title);
            }

        }
    }

    /**
     * 添加下载项
     * 
     * @param context
     * @param ids
     */
    public void addDownloadSongList(final Context context, final DownloadSongInfo[] ids) {
        // Same gate as addDownloadSong; the queuing itself happens on DowloadThread.
        if (!NetworkUtil.isNetworkConnected(context)) {
            final String message = mContext.getString(R.string.network_not_available);
            showToast(TOAST_SHOW, message);
        } else {
            final Runnable task = new Runnable() {
                public void run() {
                    downloadAllSong(context, ids);
                }
            };

            if (!NetworkUtil.isWifi(context) && OnlineMusicUtils.isShowNetWorkDialog(context)) {
                OnlineMusicUtils.showNetworkDialog(context, task);
            } else {
               task.run();
            }
        }

    }

    /**
     * Same gate for a list of Music objects, which goes to the executor-based downloadAllSong.
     */
    public void addDownloadSongList(final Context context, final List<Music> musics) {
        if (!NetworkUtil.isNetworkConnected(context)) {
            final String message = mContext.getString(R.string.network_not_available);
            showToast(TOAST_SHOW, message);
        } else {
            final Runnable task = new Runnable() {
                public void run() {
                    downloadAllSong(context, musics);
                }
            };

            if (!NetworkUtil.isWifi(context) && OnlineMusicUtils.isShowNetWorkDialog(context)) {
                OnlineMusicUtils.showNetworkDialog(context, task);
            } else {
               task.run();
               
            }
        }

    }
    
    /**
     * The list is copied so later changes by the caller do not reach the task. The Handler uses
     * the calling thread's looper, and Looper.myLooper() returns null on a thread without one, so
     * call this from a looper thread such as the main thread. shutdown lets the single task finish
     * and then ends the executor's thread.
     */
    public void downloadAllSong(Context context, List<Music> musics) {
        List<Music> songs = new ArrayList<Music> (musics);
        Handler handler = new Handler(Looper.myLooper());
        Runnable workThread = new DownloadAllTask(context, songs, handler);
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(workThread);
        es.shutdown();
    }

    /**
     * Only disconnects the scanner; scan() reconnects on its next call, so a download finishing
     * later is still scanned.
     */
    public void release() {
        MusicLog.d(TAG, "+release ");
        if (mMediaScannerConn != null && mMediaScannerConn.isConnected()) {
            mMediaScannerConn.disconnect();
        }
    }

    /**
     * Public form without the HD flag; unlike addDownloadSong it skips the network gate.
     */
    public void downloadOneSong(Context context, String mSongId, String title) {
        downloadOneSong(context, mSongId, title, false);
    }
    
    /**
     * A null id is ignored silently, and an empty or non-numeric id such as "12a" gets the
     * cannot-download toast and returns before anything is queued. For a valid new id such as
     * "12345", the table row with status 192 is written before addDownload. The row must exist
     * first because onDownloadStatusChanged tears out any id without a row.
     */
    private void downloadOneSong(Context context, String mSongId, String title, boolean isHD) {
        MusicLog.d(TAG, "+addDownloadSong mSongId: " + mSongId + ",title =" + title);
        if (mSongId != null) {
            if(mSongId.isEmpty()){
                final String message = mContext.getString(R.string.can_not_download);
                showToast(TOAST_SHOW, message);
                return;
            }
            long songId = 0;
            try{
                songId = Long.parseLong(mSongId);
            }catch(NumberFormatException nfe){
                final String message = mContext.getString(R.string.can_not_download);
                showToast(TOAST_SHOW, message);
                return;
            }
            if (mDownloadManager != null) {
                // A song already in mOnProgressMusic only gets the already-added toast and is not
                // queued again.
                if (isInInDownloadingList(mSongId)) {
                    showToast(TOAST_ALEARDY_ADDED, title);
                } else {
                    synchronized (mDownloadManager) {
                        showToast(TOAST_ADDED, title);
                        DownLoadUtil.addDownloadDB(context, Integer.parseInt(mSongId), title, 192);
                        Music onlineSong = new Music();
                        onlineSong.mId = mSongId;
                        onlineSong.mTitle = title;
                        mOnProgressMusic.add(onlineSong);
                        addListenerToBaiduDM(songId);
                        mDownloadManager.addDownload(songId, isHD);
                        
                    }

                }
            }
        }
    }

    /**
     * Deletes the library's entry and listener first so addDownload starts afresh, then registers
     * mListener and rewrites the table row with status 192. mOnProgressMusic is not changed. A
     * non-empty, non-numeric id makes Long.parseLong throw.
     */
    private void reDownloadOneSong(Context context, String songId, String title) {
        if (mDownloadManager != null) {
            if(TextUtils.isEmpty(songId)){
                final String message = mContext.getString(R.string.can_not_download);
                showToast(TOAST_SHOW, message);
                return;
            }
            long songId2 = Long.parseLong(songId);
            synchronized (mDownloadManager) {
                mDownloadManager.deleteDownload(songId2);
                mDownloadManager.deleteDownloadListener(songId2);
                mDownloadManager.addDownload(songId2, false);
                addListenerToBaiduDM(songId2);
                DownLoadUtil.addDownloadDB(context, Integer.parseInt(songId), title, 192);
                showToast(TOAST_ADDED, title);
            }

        }
    }

    /**
     * Starts an asynchronous query for every table row whose status is not 200, ordered by _id.
     * QueryHandler.onQueryComplete rebuilds mOnProgressMusic from it and registers mListener for
     * each song, so downloads already in the table report to this instance.
     */
    private void makeUpDownloadingList() {
        String[] cols = new String[] {
                "_id", "onlinesongid", "onlineartist", "onlinetitle", "onlinestatus"
        };

        Uri srcuri = MusicProvider.DOWNLOAD_CONTENT_URI;
        String selection = "onlinestatus!=200";
        mQueryHandler.startQuery(TOKEN_QUERY_DOWNLOADING, null, srcuri, cols, selection, null,
                "_id");
    }

    /**
     * A null array does nothing; otherwise DowloadThread queues each entry on a new thread, with
     * no duplicate check.
     */
    public void downloadAllSong(Context context, DownloadSongInfo[] ids) {
        if (ids != null) {
            DowloadThread workThread = new DowloadThread(context, ids);
            workThread.start();
        }
    }

    /**
     * Ids of zero or below are ignored. Status 192 is written without waiting for a library
     * callback; later callbacks may overwrite it.
     */
    public void resume(long songId) {
        MusicLog.d(TAG, "+resum mSongId: " + songId);
        if (mDownloadManager != null) {
            if (songId > 0) {
                synchronized (mDownloadManager) {
                    mDownloadManager.resumeDownload(songId);
                    DownLoadUtil.updateDownloadStatus(mContext,
                            192, songId);
                }
            }
        }
    }

    /*********************************** Listener ********************************/
    private MusicManager.MusicListener mMusicManagerlistener = new MusicManager.MusicListener() {
        // Called after a download reaches status 200. It uses the large picture URL, else the
        // small one, and records it with album and artist through DownloadAlbumCoverUtil; if both
        // URLs are empty nothing is recorded.
        @Override
        public void onGetMusic(Music mSong) {
        	MusicLog.e("TAG", "MusicListener");
            String url = "";
            if (!TextUtils.isEmpty(mSong.mPicBig)) {
                url = mSong.mPicBig;
            } else if (!TextUtils.isEmpty(mSong.mPicSmall)) {
                url = mSong.mPicSmall;
            }
            if (!TextUtils.isEmpty(url)) {
                MusicLog.d(TAG, "MusicListener url = " + url);
                MusicLog.e(TAG, "AlbumTitle = " +  mSong.mAlbumTitle  + "mArtist = " + mSong.mArtist);
                DownloadAlbumCoverUtil.addToAlbumCoverDB(mContext,url , mSong.mAlbumTitle, mSong.mArtist);
            }
        }
    };

    /**
     * A single instance is registered for every song id, so the id argument is the only way to
     * tell songs apart.
     */
    private DownloadManager.DownloadProgressListener mListener = new DownloadManager.DownloadProgressListener() {

        // All toasts here go through showToast's Handler, so they reach the main thread whichever
        // thread the library calls back on.
        @Override
        public void onDownloadStatusChanged( final long id, final int status) {
            MusicLog.d(TAG, "+ onDownloadStatusChanged  musicId = " + id + ",status = " + status);
            // An id with no table row, for example after deleteDownloadSong removed it, is torn
            // out of the library, and the switch below still runs for it.
            if(!DownLoadUtil.isInRecord(mContext, id)){
                mDownloadManager.deleteDownload(id);
                mDownloadManager.deleteDownloadListener(id);
            }
            
            switch (status) {
                // Marks the row done and shows a completion or updated notification depending on
                // downloadSongCount. The saved file is scanned, or the whole folder when the
                // library no longer has the entry and its path is unknown. Then the listener and
                // the in-memory entry are dropped, and song details are fetched for the album
                // cover.
                case 200:
                    DownLoadUtil.successDownloadStatus(mContext, id);
                    if(DownLoadUtil.downloadSongCount(mContext) > 0){
                        OnlineMusicUtils.showDownloadCompleteNotification(mContext, id);
                    }else {
                        OnlineMusicUtils.updateDownloadNotification(mContext, id);
                    }
                    DownloadEntry item = mDownloadManager.getDownloadEntryInfo(id);
                    MusicLog.d(TAG, "@ onDownloadStatusChanged status = " + status + ", getDownloadEntry entry = " + item);
                    if (item == null) {
                        scanDownloadFolder();
                    } else {
                        scan(item.getFullPath());
                    }
                    mDownloadManager.deleteDownloadListener(id);
                    removeFromList(String.valueOf(id));
                    MusicManager mMusicManager = MusicManager.getInstance(mContext);
                    mMusicManager.getMusicAsync(id, mMusicManagerlistener);
                    break;
                // These three values only have their status copied into the table row.
                case 190:
                case 192:
                case 193:
                    DownLoadUtil.updateDownloadStatus(mContext, status, id);
                    break;
                // Marks the row done and toasts with the entry's title if the library still has
                // it, then deletes the row. Unlike 200, nothing is scanned and no notification is
                // shown.
                case 201:
                    DownLoadUtil.successDownloadStatus(mContext, id);
                    DownloadEntry itemDownloaded = mDownloadManager.getDownloadEntryInfo(id);
                    MusicLog.d(TAG, "@ onDownloadStatusChanged status = " + status + ", getDownloadEntry entry = " + itemDownloaded);
                    if (itemDownloaded != null) {
                        showToast(TOAST_HAVE_DOWNLOAD, itemDownloaded.getTrackTitle());
                    } else {
                        showToast(TOAST_HAVE_DOWNLOAD, null);
                    }
                    removeFromList(String.valueOf(id));
                    DownLoadUtil.deteleDownloadDB(mContext, id);
                    break;
                // The in-memory entry, the download, its listener and the table row are all
                // removed, with no toast.
                case 490:
                case 492:
                    removeFromList(String.valueOf(id));
                    mDownloadManager.deleteDownload(id);
                    mDownloadManager.deleteDownloadListener(id);
                    DownLoadUtil.deteleDownloadDB(mContext, id);
                    break;
                // Keeps the library entry and the row, records 495 in the row, cancels the
                // notification and shows a failure toast, so the song still appears in
                // getDownloadingSongList.
                case 495:
                    DownloadEntry itemEntry = mDownloadManager.getDownloadEntryInfo(id);
                    DownLoadUtil.updateDownloadStatus(mContext, status, id);
                    OnlineMusicUtils.cancelDownloadNotification(mContext);
                    if (itemEntry != null) {
                        showToast(TOAST_FAILE, itemEntry.getTrackTitle());
                    } else {
                        showToast(TOAST_FAILE, null);
                    }
                    break;
                // Shows the unknown-error toast and, having no break, continues into the default
                // handling, which deletes the download.
                case 491:
                    showToast(TOAST_UNKNOWN, null);
 
                // 500 and any status not listed get the full teardown of
                // deleteDownloadAndCancelNotification, with no toast.
                case 500:
                default:
                    deleteDownloadAndCancelNotification(id);
                    break;
                case 601:
                    // The entry is read before deleteDownloadAndCancelNotification removes it, so
                    // its title is still there for the toast.
                    DownloadEntry itemCopyRight = mDownloadManager.getDownloadEntryInfo(id);
                    deleteDownloadAndCancelNotification(id);
                    if (itemCopyRight != null) {
                        showToast(TOAST_COPYRIGHT, itemCopyRight.getTrackTitle());
                    } else {
                        showToast(TOAST_COPYRIGHT, null);
                    }
                    break;
            }

            // Runs for every status, including ids torn out above, after this listener's own
            // handling.
            for (DownloadListener listener : mListeners) {
                listener.onDownloadStatusChanged(id, status);
            }
        }

        @Override
        public void onDownloadProgressChanged( final long id, final long currentBytes,
                final long totalBytes) {
            // The notification and table are updated only for a nonzero id that has a row. With an
            // entry, its id, title, artist and status are written; without one, only status 192
            // with null title and artist. Listeners are always told, with status fixed at 192
            // whatever the entry's own status is.
            DownloadEntry entryInfo = mDownloadManager.getDownloadEntryInfo(id);
            int status = 192;
            if (id != 0 && DownLoadUtil.isInRecord(mContext, id)){
                if(entryInfo == null){
                    MusicLog.d(TAG, "+ onDownloadProgressChanged id = " + id + ", title = entry is empty, currentBytes = " + currentBytes
                            + " , totalBytes = " + totalBytes);
                    OnlineMusicUtils.setDownloadNotification(mContext, null, currentBytes, totalBytes);
                    DownLoadUtil.updateDownloadDB(mContext, id, null, null, status);
                }else {
                    MusicLog.d(TAG, "+ onDownloadProgressChanged id = " + id + ", title = " + entryInfo.getTrackTitle() + ", currentBytes = " + currentBytes
                            + " , totalBytes = " + totalBytes);
                    OnlineMusicUtils.setDownloadNotification(mContext, entryInfo.getTrackTitle(), currentBytes, totalBytes);
                    DownLoadUtil.updateDownloadDB(mContext, entryInfo.getMusicId(), entryInfo.getTrackTitle(), entryInfo.getArtist(), entryInfo.getDownloadStatus());
                }
            }

            for (DownloadListener listener : mListeners) {
                listener.onDownloadProgressChanged(id, currentBytes, totalBytes, status);
            }
            
            MusicLog.d(TAG,"- onDownloadProgressChanged  id = "+id);
        }
    };

    /**
     * Runs on the main looper. One Toast is created on first use and reused, with setText swapping
     * its text, so a new message replaces the one showing. A null text returns false and shows
     * nothing, which happens for TOAST_SHOW with a null argument.
     */
    @Override
    public boolean handleMessage(Message msg) {
        String message;
        boolean result = true;
        switch (msg.what) {
            case MSG_TOAST:
                message = (String) msg.obj;
                if (message != null) {
                    if (mToast == null) {
                        mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    }
                    mToast.setText(message);
                    mToast.show();
                } else {
                    result = false;
                }
                break;
        }
        return result;
    }

    /**
     * Callbacks forwarded by mListener after it has handled each status or progress change.
     */
    public static interface DownloadListener {
        void onDownloadStatusChanged( long musicId, int status);

        void onDownloadProgressChanged( long musicId, long currentBytes, long totalBytes,
                int status);
    }

    /**
     * No duplicate check: a listener added twice is called twice and needs two removals.
     */
    public void addListener(DownloadListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Used for statuses that end a download without a file; unlike deleteDownloadSong it shows no
     * toast.
     */
    private void deleteDownloadAndCancelNotification(long id) {
        DownLoadUtil.deteleDownloadDB(mContext, id);
        removeFromList(String.valueOf(id));
        mDownloadManager.deleteDownload(id);
        mDownloadManager.deleteDownloadListener(id);
        OnlineMusicUtils.cancelDownloadNotification(mContext);
    }

    /**
     * Called before setSavePath in the constructor; the result of mkdirs is not acted on, so a
     * failure passes silently.
     */
    private void creatDownloadDir() {
        File dirMusciDownload = new File(OnlineMusicUtils.MUSIC_DOWNLOAD_PATH);
        if (!dirMusciDownload.exists()) {
            if(dirMusciDownload.mkdirs()){
            }
        }
    }

    private void scanDownloadFolder() {
        // Used when a finished download's path is unknown: every file in the download folder is
        // scanned, on a new thread so the status callback is not held up.
        new Thread() {
            @Override
            public void run() {
                File dirMusciDownload = new File(OnlineMusicUtils.MUSIC_DOWNLOAD_PATH);
                if (dirMusciDownload.isDirectory()) {
                    File[] files = dirMusciDownload.listFiles();
                    if (files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String filePath = files[i].getAbsolutePath();
                            scan(filePath);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 获取未下载完成的歌曲,for online download
     * 
     * @return
     */
    private List<DownloadSongData> getDownloadingSongListFromBaidu() {
        // Reads the library's own database, not the app table, for every row whose status is not
        // "200", including path and byte counts; the status is bound as a selection argument.
        List<DownloadSongData> downloadingSongData = new ArrayList<DownloadSongData>();
        Uri srcuri = DBConfig.DownloadItemColumns.getContentUri();
        String[] cols = new String[] {
                "song_id", "_data",
                "track_title", "artist", "status",
                "current_bytes", "total_bytes",
                "added_time"
        };
        String selection = "status!=?";
        DBHelper helper = DBHelper.getInstance(mContext, "TingMp3DB.db", 1);
        Cursor cursor = helper.query(srcuri, cols,selection, new String[] {
                "200"
        }, null);
        if (cursor != null) {
            final int titleCol = cursor.getColumnIndex("track_title");
            final int artistCol = cursor.getColumnIndex("artist");
            final int urlCol = cursor.getColumnIndex("_data");
            final int songidCol = cursor.getColumnIndex("song_id");
            final int statusCol = cursor.getColumnIndex("status");
            final int totalCol = cursor.getColumnIndex("total_bytes");
            final int currentCol = cursor.getColumnIndex("current_bytes");
            String title = null;
            int songid = 0;
            int status = 0;
            long total = 0;
            long current = 0;
            String artist = null;
            String url = null;
            // Each row becomes a new DownloadSongData; the reused locals only carry the current
            // row's values.
            while (cursor.moveToNext()) {
                title = cursor.getString(titleCol);
                artist = cursor.getString(artistCol);
                songid = cursor.getInt(songidCol);
                url = cursor.getString(urlCol);
                status = cursor.getInt(statusCol);
                total = cursor.getLong(totalCol);
                current = cursor.getLong(currentCol);
                DownloadSongData tmpdata = new DownloadSongData();
                tmpdata.setTitle(title);
                tmpdata.setAudioId(songid);
                tmpdata.setData(url);
                tmpdata.setArtist(artist);
                tmpdata.setStatus(status);
                tmpdata.setTotalBytes(total);
                tmpdata.setCurrentBytes(current);
                downloadingSongData.add(tmpdata);
            }
            cursor.close();
        }
        return downloadingSongData;
    }

    /**
     * delete all DownloadItem,不包括已经下载完的
     */
    private void deleteAllBaiduDownloading() {
        // Deletes from the library's database every row whose status is not 200, leaving finished
        // ones in place.
        Uri srcuri = DBConfig.DownloadItemColumns.getContentUri();
        String selection = "status!=200";
        DBHelper helper = DBHelper.getInstance(mContext, "TingMp3DB.db", 1);
        helper.delete(srcuri, selection, null);
    }

    /**
     * 获取下载中的歌曲列表
     * 
     * @return
     */
    public List<DownloadSongData> getDownloadingSongList() {
        // Runs the same columns and filter as makeUpDownloadingList, but synchronously, so it
        // blocks the caller. It returns an empty list when mContext or the cursor is null. Null or
        // MediaStore-unknown artists and null titles get localized placeholders.
        List<DownloadSongData> downloadingSongData = new ArrayList<DownloadSongData>();
        Cursor cursor = null;
        String[] cols = new String[] {
                "_id", "onlinesongid", "onlineartist", "onlinetitle", "onlinestatus"
        };

        Uri srcuri = MusicProvider.DOWNLOAD_CONTENT_URI;
        String selection = "onlinestatus!=200";
        if (mContext != null) {
            cursor = MusicUtils.query(mContext, srcuri, cols, selection, null, "_id");
        }
        if (cursor != null) {
            final int titleCol = cursor.getColumnIndex("onlinetitle");
            final int artistCol = cursor.getColumnIndex("onlineartist");
            final int songidCol = cursor.getColumnIndex("onlinesongid");
            final int statusCol = cursor.getColumnIndex("onlinestatus");
            String title = null;
            int songid = 0;
            int status = 0;
            String artist = null;
            while (cursor.moveToNext()) {
                title = cursor.getString(titleCol);
                artist = cursor.getString(artistCol);
                songid = cursor.getInt(songidCol);
                status = cursor.getInt(statusCol);
                if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist)) {
                    artist = mContext.getString(R.string.unknown_artist_name);
                }
                if (title == null) {
                    title = mContext.getString(R.string.unknown);
                }
                MusicLog.e(TAG, "getDownloadingSongList +title = " + title + ",songid =" + songid);
                DownloadSongData tmpdata = new DownloadSongData();
                tmpdata.setTitle(title);
                tmpdata.setArtist(artist);
                tmpdata.setAudioId(songid);
                tmpdata.setStatus(status);
                downloadingSongData.add(tmpdata);
            }
            cursor.close();
        }
        return downloadingSongData;
    }

    private boolean isInDownload(long songId) {
        boolean isInDownload = false;
        // True when the library still holds an entry for the id; false when mDownloadManager is
        // null.
        if (mDownloadManager != null) {
            isInDownload = mDownloadManager.getDownloadEntryInfo(songId) != null;
        }
        return isInDownload;
    }

    /**
     * Every song shares the single mListener, so callers that may re-register an id remove the old
     * registration first.
     */
    private void addListenerToBaiduDM(long musicId) {
        if (mDownloadManager != null) {
            mDownloadManager.addDownloadListener(musicId, mListener);
        }
    }

    /**
     * Nothing to do on connect, because scan() checks the connection itself before each request.
     */
    @Override
    public void onMediaScannerConnected() {
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        MusicLog.d(TAG, "@onScanCompleted path = " + path + " , uri = " + uri);

    }

    /**
     * Reconnects if needed and then asks for the scan straight away. Any exception is logged and
     * swallowed, so a failed scan does not break the status callback that called it.
     */
    private void scan(String path) {
        MusicLog.i(TAG, "+scan path = " + path);
        try {
            if (mMediaScannerConn != null) {
                if (!mMediaScannerConn.isConnected()) {
                    mMediaScannerConn.connect();
                }
                MusicLog.d(TAG, "@scan path = " + path);
                mMediaScannerConn.scanFile(path, null);
            }
        } catch (Exception e) {
            MusicLog.e(TAG, "scan error:" + e);
        }
        MusicLog.i(TAG, "-scan path = " + path);
    }

    /**
     * Adds each song with no duplicate check and no in-memory entry, skipping ids equal to 0, then
     * posts one toast to the main looper. The count in that toast is the array length, so skipped
     * entries are counted too.
     */
    class DowloadThread extends Thread {
        private DownloadSongInfo[] mSongId;
        private Context mContext;

        public DowloadThread(Context context, DownloadSongInfo[] ids) {
            mSongId = ids;
            mContext = context;
        }

        @Override
        public void run() {
            for (DownloadSongInfo songId : mSongId) {
                if(songId.getSongId() == 0){
                    continue;
                }
                // The listener is registered before addDownload, and the row is written under the
                // same lock, so no other mutation runs in between.
                synchronized (mDownloadManager) {
                    if (mDownloadManager != null) {
                        addListenerToBaiduDM(songId.getSongId());
                        mDownloadManager.addDownload(songId.getSongId(), false);
                        DownLoadUtil.addDownloadDB(mContext, songId.getSongId(),songId.getTitle(), 192);
                    }
                }
               
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String message = mContext.getString(R.string.add_list_to_download,
                            mSongId.length);
                    showToast(TOAST_SHOW, message);
                }
            });
            
        }
    };

    /**
     * Runs one batch operation under the lock on mDownloadManager. It then posts a toast to the
     * main looper and, for delete and pause, cancels the notification there.
     */
    class ManageDowloadListThread extends Thread {
        private long[] mSongId;
        private Context mContext;
        private int mType;

        public ManageDowloadListThread(Context context, long[] ids, int type) {
            mSongId = ids;
            mContext = context;
            mType = type;
        }

        @Override
        public void run() {
            if (mDownloadManager != null) {
                synchronized (mDownloadManager) {
                    // The table is updated once through the context-only overload before the
                    // per-id library calls; ids of zero or below are skipped.
                    if (mType == ONLINE_DELETEALL) {
                        DownLoadUtil.deteleDownloadDB(mContext);
                        for (long item : mSongId) {
                            if (item > 0) {
                                MusicLog.d(TAG, "@ ManageDowloadListThread@ONLINE_DELETEALL : musicid : "
                                        + item);
                                mDownloadManager.deleteDownload(item);
                                mDownloadManager.deleteDownloadListener(item);
                                removeFromList(String.valueOf(item));
                            }
                        }
                    } else if (mType == ONLINE_PAUSEALL) {
                        // Writes 193 through the overload without an id, then pauses each listed
                        // positive id; every id is logged, including skipped ones.
                        DownLoadUtil.updateDownloadStatus(mContext, 193);
                        for (long item : mSongId) {
                            MusicLog.d(TAG, "@ ManageDowloadListThread@ONLINE_PAUSEALL : musicid : "
                                    + item);
                            if (item > 0) {
                                mDownloadManager.pauseDownload(item);
                            }
                        }
                    } else if (mType == ONLINE_RESUMEALL) {
                        // Writes 192 through the overload without an id, then resumes each listed
                        // positive id.
                        DownLoadUtil.updateDownloadStatus(mContext, 192);
                        for (long item : mSongId) {
                            MusicLog.d(TAG, "@ ManageDowloadListThread@ONLINE_RESUMEALL : musicid : "
                                    + item);
                            if (item > 0) {
                                mDownloadManager.resumeDownload(item);
                            }
                        }
                    }

                }
                
            }
            // Posted whether or not the locked block ran; the message resource follows mType,
            // starting from the delete text.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int id = R.string.delete_list_to_download;
                    if (mType == ONLINE_DELETEALL) {
                        id = R.string.delete_list_to_download;
                        OnlineMusicUtils.cancelDownloadNotification(mContext);
                    } else if (mType == ONLINE_PAUSEALL) {
                        id = R.string.pause_list_to_download;
                        OnlineMusicUtils.cancelDownloadNotification(mContext);
                    } else if (mType == ONLINE_RESUMEALL) {
                        id = R.string.resume_list_to_download;
                    }
                    String message = mContext.getString(id);
                    showToast(TOAST_SHOW, message);
                }
            });
        }
    }

    /**
     * AsyncQueryHandler delivers onQueryComplete on the thread that created it, here the thread
     * that first called getInstance(Context).
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Clears mOnProgressMusic and refills it from the rows, registering mListener for each
            // song id and giving placeholders to unknown artists and null titles. The cursor is
            // closed here, and null is passed on to the base class.
            switch (token) {
                case TOKEN_QUERY_DOWNLOADING:
                    if (cursor != null) {
                        final int titleCol = cursor.getColumnIndex("onlinetitle");
                        final int artistCol = cursor.getColumnIndex("onlineartist");
                        final int urlCol = cursor.getColumnIndex("onlinesongid");
                        mOnProgressMusic.clear();
                        String title = null;
                        Music onlineSong = null;
                        String artist = null;
                        long songid = -1;
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            title = cursor.getString(titleCol);
                            artist = cursor.getString(artistCol);
                            songid = cursor.getLong(urlCol);
                            if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist)) {
                                artist = mContext.getString(R.string.unknown_artist_name);
                            }
                            if (title == null) {
                                title = mContext.getString(R.string.unknown);
                            }
                            addListenerToBaiduDM(songid);
                            onlineSong = new Music();
                            onlineSong.mId = String.valueOf(songid);
                            onlineSong.mTitle = title;
                            onlineSong.mArtist = artist;
                            mOnProgressMusic.add(onlineSong);
                        }
                        cursor.close();
                        cursor = null;
                    }
                    break;
            }
            super.onQueryComplete(token, cookie, cursor);
        }
    }

    /**
     * Compares mId strings one by one, so ids must share one decimal form: "0123" does not match
     * an entry stored as "123" from the startup query.
     */
    private boolean isInInDownloadingList(String songId) {
        boolean result = false;
        if (mOnProgressMusic != null && mOnProgressMusic.size() != 0) {
            for (Music item : mOnProgressMusic) {
                if (item.mId.equals(songId)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Removes the first entry with a matching id. The break right after remove keeps the iterator
     * from being used after the list changed.
     */
    private void removeFromList(String songId) {
        if (mOnProgressMusic != null && mOnProgressMusic.size() != 0) {
            Iterator<Music> iterator = mOnProgressMusic.iterator();
            Music onlineSong = null;
            while (iterator.hasNext()) {
                onlineSong = iterator.next();
                if (onlineSong.mId.equals(songId)) {
                    mOnProgressMusic.remove(onlineSong);
                    break;
                }
            }
        }

    }

    /**
     * Builds the text on the calling thread and hands it to mHandler, so worker threads can call
     * it. A null title picks the generic string, e.g. TOAST_COPYRIGHT with null gives
     * no_copyright. TOAST_SHOW passes title through, so a null there shows no toast, and
     * TOAST_UNKNOWN ignores title.
     */
    private void showToast(int type, String title) {
        String message = null;
        switch (type) {
            case TOAST_FAILE:
                if (title == null) {
                    message = mContext.getString(R.string.fail_to_download);
                } else {
                    message = mContext.getString(R.string.one_fail_to_download, title);
                }
                break;
            case TOAST_COPYRIGHT:
                if (title != null) {
                    message = mContext.getString(R.string.one_no_copyright, title);
                } else {
                    message = mContext.getString(R.string.no_copyright);
                }
                break;
            case TOAST_HAVE_DOWNLOAD:
                if (title != null) {
                    message = mContext.getString(R.string.has_been_downloaded, title);
                } else {
                    message = mContext.getString(R.string.song_downloaded);
                }
                break;
            case TOAST_ADDED:
                if (title != null) {
                    message = mContext.getString(R.string.add_to_download, title);
                } else {
                    message = mContext.getString(R.string.add_to_download);
                }
                break;
            case TOAST_DOWNLOAD_CANCEL:
                if (title != null) {
                    message = mContext.getString(R.string.cancel_to_download, title);
                } else {
                    message = mContext.getString(R.string.cancel_to_download);
                }
                break;
            case TOAST_ALEARDY_ADDED:
                if (title != null) {
                    message = mContext.getString(R.string.music_already_downloading, title);
                } else {
                    message = mContext.getString(R.string.music_already_downloading);
                }
                break;
            case TOAST_SHOW:
                message = title;
                break;
            case TOAST_UNKNOWN:
                message = mContext.getString(R.string.unknown_error);
            default:
                break;
        }
        mHandler.obtainMessage(MSG_TOAST, message).sendToTarget();
    }
}
