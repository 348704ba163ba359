/*
 * Holds one download-list row as plain fields. Setters fill it and getters read it, with no
 * checks, no links between fields and no derived values, so any progress or status logic lives
 * with the caller.
 */
package com.melrolia.music.entity;

/**
 * One row of the download lists: the song, its file once downloaded, and the download status
 * (200 done, 190 pending, 192 running, 193 paused, 495 failed) with its byte counts.
 */
public class DownloadSongData {
    /**
     * A new instance starts with 0 in every number field and null in every string field. A status
     * of 0 matches none of the listed codes, so a row whose status was never set reads as none of
     * them.
     */
    private long audioId;
    private String title;
    private String artist;
    private String data;
    private String mimeType;
    private long duration;
    private int status;
    private long totalBytes;
    /**
     * Nothing here ties currentBytes to totalBytes. A caller turning them into a fraction must
     * guard against totalBytes being 0, for example a row reporting 0 of 0 bytes.
     */
    private long currentBytes;

    public long getAudioId() {
        return audioId;
    }

    public void setAudioId(long audioId) {
        this.audioId = audioId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }
}
