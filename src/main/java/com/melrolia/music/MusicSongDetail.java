/*
 * Gathers one song's details for display: setTrackId reads its media store row through
 * MusicUtils.getTrackValues, formats the duration, date added and size, then reads year, genre and
 * comment from the file's ID3 tag. The string fields stay null until that call fills them.
 */
package com.melrolia.music;

import android.content.Context;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.melrolia.music.utls.MusicLog;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.Date;

/**
 * The details of one song for the song detail dialog: its media store row, its file, and the year,
 * genre and comment of its ID3 tag.
 */
public class MusicSongDetail {

    private static final String TAG = "MusicSongDetail";

    private final Context mContext;

    public long audioid;
    public String title;
    public String album;
    public String artist;
    public String duration;
    public String sizeInM;
    public String format;
    public String date;
    public String year;
    public String genre;
    public String url;
    public String remark;

    public MusicSongDetail(Context context) {
        mContext = context;
    }

    /** Loads the song; false when it is not in the media store. */
    public boolean setTrackId(long audioId) {
        String[] v = MusicUtils.getTrackValues(mContext, audioId, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATA);
        if (v == null) {
            return false;
        }
        audioid = audioId;
        title = v[0];
        album = v[1];
        artist = v[2];
        // Duration is in milliseconds and makeTimeString takes seconds, so 215000 becomes 215; a
        // null column counts as 0.
        duration = MusicUtils.makeTimeString(mContext, (v[3] == null ? 0 : Long.parseLong(v[3])) / 1000);
        format = v[4];
        date = DateFormat.getDateFormat(mContext).format(
                new Date((v[5] == null ? 0 : Long.parseLong(v[5])) * 1000));
        url = v[6];
        File file = new File(url);
        // 1048576 bytes make one megabyte, so 5242880 bytes show as "5.00"; a missing file has
        // length 0 and gives "0.00".
        sizeInM = String.format("%.2f", file.length() / 1048576f);
        try {
            Mp3File mp3 = new Mp3File(url, false);
            // An ID3v2 tag is read in preference to an ID3v1 tag.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                year = tag.getYear();
                genre = tag.getGenreDescription();
                remark = tag.getComment();
            }
        } catch (Exception ex) {
            // A file mp3agic cannot parse only leaves year, genre and remark unset; the song still
            // loads.
            MusicLog.e(TAG, "no tag in " + url + ": " + ex);
        }
        return true;
    }
}
