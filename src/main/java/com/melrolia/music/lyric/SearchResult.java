/*
 * Holds one lyric search hit. It is built empty and filled through setters, and only the download
 * URL and the source id can be read back one by one, while toString gives song and artist for
 * display. writeToParcel and CREATOR mirror each other: four values are written in a fixed order
 * and read back in that order.
 */
package com.melrolia.music.lyric;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One lyric found by a search: the song, its artist, where to download the lyric and the string
 * resource naming the site it came from (0 for none).
 */
public class SearchResult implements Parcelable {

    private String mSongName;
    private String mArtistName;
    private String mDownloadUrl;
    private int mFrom;

    public void setSongName(String songName) {
        mSongName = songName;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setFrom(int from) {
        mFrom = from;
    }

    public int getFrom() {
        return mFrom;
    }

    @Override
    public String toString() {
        // A name that was never set prints as "null", so a hit with no artist gives "Song - null".
        return mSongName + " - " + mArtistName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is song, artist, URL, source. createFromParcel reads the same four values in
        // this order, so both sides must change together.
        dest.writeString(mSongName);
        dest.writeString(mArtistName);
        dest.writeString(mDownloadUrl);
        dest.writeInt(mFrom);
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel in) {
            // The nested Creator can assign the private fields directly, so the copy is rebuilt
            // without going through the setters.
            SearchResult r = new SearchResult();
            r.mSongName = in.readString();
            r.mArtistName = in.readString();
            r.mDownloadUrl = in.readString();
            r.mFrom = in.readInt();
            return r;
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
