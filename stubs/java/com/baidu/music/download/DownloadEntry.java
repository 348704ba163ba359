// Stands in for the online music service's client SDK: one song download.
package com.baidu.music.download;

public class DownloadEntry {
    final long mMusicId;
    volatile String mTitle;
    volatile String mArtist;
    volatile String mFullPath;
    volatile int mStatus;
    volatile long mCurrentBytes;
    volatile long mTotalBytes;
    /** Bumped when the running transfer must stop (pause, delete). */
    volatile int mRun;

    DownloadEntry(long musicId) {
        mMusicId = musicId;
    }

    public String getFullPath() {
        return mFullPath;
    }

    public String getTrackTitle() {
        return mTitle;
    }

    public long getMusicId() {
        return mMusicId;
    }

    public String getArtist() {
        return mArtist;
    }

    public int getDownloadStatus() {
        return mStatus;
    }
}
