// Stands in for the online music service's client SDK: downloads a song's audio file from its
// catalogue link into the save folder, keeping a row per download in TingMp3DB.db.
package com.baidu.music.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.music.download.db.DBConfig;
import com.baidu.music.download.db.DBHelper;
import com.baidu.music.model.Music;
import com.baidu.music.onlinedata.Catalogue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Status codes: 190 waiting, 192 running, 193 paused, 200 done, 201 file already there, 491 song
// unknown, 495 transfer failed (resumable), 601 the song may not be downloaded. Callbacks come
// later, on the main thread. Callers lock on this object, so its worker threads lock on mLock only.
// A resumed download starts its file again from the beginning.
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String DB_NAME = "TingMp3DB.db";
    private static final int TIMEOUT_MS = 15000;
    // Progress is told at most this often (ns) during a transfer, and at its end.
    private static final long PROGRESS_NS = 500000000L;
    private static DownloadManager sInstance;

    public interface DownloadProgressListener {
        void onDownloadStatusChanged(long id, int status);

        void onDownloadProgressChanged(long id, long currentBytes, long totalBytes);
    }

    private final Context mContext;
    private final Object mLock = new Object();
    private final Map<Long, DownloadEntry> mEntries = new LinkedHashMap<Long, DownloadEntry>();
    private final Map<Long, DownloadProgressListener> mListeners = new ConcurrentHashMap<Long, DownloadProgressListener>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private volatile String mSavePath;
    private volatile int mMaxDownloading = 1;

    private DownloadManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    public void setSavePath(String dir) {
        mSavePath = dir;
    }

    public void setMaxDownloadingSize(int size) {
        mMaxDownloading = Math.max(size, 1);
    }

    /** Queues the song; a paused or failed download of it is resumed, a finished one redone. */
    public void addDownload(long songId, boolean isHD) {
        synchronized (mLock) {
            DownloadEntry e = mEntries.get(songId);
            if (e != null && (e.mStatus == 193 || e.mStatus == 495)) {
                queue(e);
                return;
            }
            if (e != null && e.mStatus != 200 && e.mStatus != 201) return;
            e = new DownloadEntry(songId);
            mEntries.put(songId, e);
            queue(e);
        }
    }

    public void pauseDownload(long songId) {
        synchronized (mLock) {
            DownloadEntry e = mEntries.get(songId);
            if (e == null || (e.mStatus != 190 && e.mStatus != 192)) return;
            e.mRun++;
            setStatus(e, 193);
            schedule();
        }
    }

    public void resumeDownload(long songId) {
        synchronized (mLock) {
            DownloadEntry e = mEntries.get(songId);
            if (e == null || (e.mStatus != 193 && e.mStatus != 495)) return;
            queue(e);
        }
    }

    /** Starts the download, or lets it wait (190) while others run. */
    private void queue(DownloadEntry e) {
        e.mStatus = 190;
        writeRow(e);
        if (!schedule().contains(e)) postStatus(e.mMusicId, 190);
    }

    /** Forgets the download and its row; a finished file stays. */
    public void deleteDownload(long songId) {
        synchronized (mLock) {
            DownloadEntry e = mEntries.remove(songId);
            if (e == null) return;
            e.mRun++;
            db().delete(DBConfig.DownloadItemColumns.TABLE, "song_id=?", new String[] {String.valueOf(songId)});
            schedule();
        }
    }

    public void addDownloadListener(long songId, DownloadProgressListener listener) {
        mListeners.put(songId, listener);
    }

    public void deleteDownloadListener(long songId) {
        mListeners.remove(songId);
    }

    public DownloadEntry getDownloadEntryInfo(long songId) {
        synchronized (mLock) {
            return mEntries.get(songId);
        }
    }

    /** Starts waiting downloads while fewer than the maximum run; answers those started. */
    private List<DownloadEntry> schedule() {
        List<DownloadEntry> started = new ArrayList<DownloadEntry>();
        int running = 0;
        for (DownloadEntry e : mEntries.values()) {
            if (e.mStatus == 192) running++;
        }
        for (final DownloadEntry e : mEntries.values()) {
            if (running >= mMaxDownloading) break;
            if (e.mStatus != 190) continue;
            e.mStatus = 192;
            final int run = ++e.mRun;
            running++;
            started.add(e);
            mPool.execute(new Runnable() {
                @Override
                public void run() {
                    transfer(e, run);
                }
            });
        }
        return started;
    }

    private void transfer(DownloadEntry e, int run) {
        long id = e.mMusicId;
        Catalogue catalogue = Catalogue.get();
        Music music = catalogue == null ? null : catalogue.music(String.valueOf(id));
        if (music == null) {
            finish(e, run, catalogue == null ? 495 : 491);
            return;
        }
        e.mTitle = music.mTitle;
        e.mArtist = music.mArtist;
        String link = music.mFileLink;
        String ext = link.lastIndexOf('.') > link.lastIndexOf('/') ? link.substring(link.lastIndexOf('.')) : ".mp3";
        File file = new File(mSavePath, (music.mTitle + " - " + music.mArtist).replaceAll("[\\\\/:*?\"<>|]", "_") + ext);
        e.mFullPath = file.getAbsolutePath();
        if (!catalogue.downloadable(music.mId)) {
            finish(e, run, 601);
            return;
        }
        if (file.exists()) {
            e.mCurrentBytes = e.mTotalBytes = file.length();
            finish(e, run, 201);
            return;
        }
        synchronized (mLock) {
            if (e.mRun != run) return;
            setStatus(e, 192);
        }
        // One part file per run, so a stopped run never touches the file of the run after it.
        File part = new File(e.mFullPath + "." + run + ".part");
        try {
            file.getParentFile().mkdirs();
            URLConnection conn = new URL(link).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                e.mTotalBytes = conn.getContentLength();
                e.mCurrentBytes = 0;
                long reported = System.nanoTime();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (e.mRun != run) break;
                    out.write(buf, 0, n);
                    e.mCurrentBytes += n;
                    if (System.nanoTime() - reported >= PROGRESS_NS) {
                        reported = System.nanoTime();
                        progress(e);
                    }
                }
            }
            if (e.mRun != run) {
                part.delete();
                return;
            }
            if (e.mTotalBytes < 0) e.mTotalBytes = e.mCurrentBytes;
            progress(e);
            if (!part.renameTo(file)) throw new IOException("can't rename " + part);
            finish(e, run, 200);
        } catch (IOException ex) {
            Log.w(TAG, "download " + id + " failed: " + ex);
            part.delete();
            finish(e, run, 495);
        }
    }

    private void finish(DownloadEntry e, int run, int status) {
        synchronized (mLock) {
            if (e.mRun != run) return;
            setStatus(e, status);
            schedule();
        }
    }

    private void setStatus(DownloadEntry e, int status) {
        e.mStatus = status;
        writeRow(e);
        postStatus(e.mMusicId, status);
    }

    private void postStatus(final long id, final int status) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                // Callers write their own record of a download right after addDownload, inside a
                // block locked on this object: the status waits for that block to end.
                synchronized (DownloadManager.this) {
                    DownloadProgressListener l = mListeners.get(id);
                    if (l != null) l.onDownloadStatusChanged(id, status);
                }
            }
        });
    }

    private void progress(DownloadEntry e) {
        final long id = e.mMusicId;
        final long current = e.mCurrentBytes;
        final long total = e.mTotalBytes;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                DownloadProgressListener l = mListeners.get(id);
                if (l != null) l.onDownloadProgressChanged(id, current, total);
            }
        });
    }

    private SQLiteDatabase db() {
        return DBHelper.getInstance(mContext, DB_NAME, 1).getWritableDatabase();
    }

    private void writeRow(DownloadEntry e) {
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("song_id", e.mMusicId);
        v.put("track_title", e.mTitle);
        v.put("artist", e.mArtist);
        v.put("status", e.mStatus);
        v.put("current_bytes", e.mCurrentBytes);
        v.put("total_bytes", e.mTotalBytes);
        v.put("_data", e.mFullPath);
        v.put("last_mod", now);
        SQLiteDatabase db = db();
        if (db.update(DBConfig.DownloadItemColumns.TABLE, v, "song_id=?", new String[] {String.valueOf(e.mMusicId)}) == 0) {
            v.put("added_time", now);
            db.insert(DBConfig.DownloadItemColumns.TABLE, null, v);
        }
    }
}
