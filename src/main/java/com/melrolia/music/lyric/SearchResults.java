/*
 * Holds the lyric search results for one track: a list of SearchResult, the LyricInfo they belong
 * to, a type flag and a selected index. It passes them through a Parcel: writeToParcel writes the
 * list, the info and the type in that order, and readFromParcel reads them back in the same order,
 * so both must change together. The selected index is not written, so a copy rebuilt from a Parcel
 * starts at -1.
 */
package com.melrolia.music.lyric;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchResults implements Parcelable
{
    private List<SearchResult> resultList = new ArrayList<SearchResult>();
    private LyricInfo info;
    /**
     * -1 means nothing is selected; getSelectedResult throws until a valid index is set.
     */
    private int selectPos = -1;
    private int type;

    public static int TYPE_DOWNLOAD = 0;
    public static int TYPE_UPDATE = 1;

    public static final Parcelable.Creator<SearchResults> CREATOR = new Parcelable.Creator<SearchResults>() {
        @Override
        public SearchResults createFromParcel(Parcel src) {
            return new SearchResults(src);
        }

        @Override
        public SearchResults[] newArray(int size) {
            return new SearchResults[size];
        }
    };

    public SearchResults()
    {
    }

    public SearchResults(Parcel from) {
        readFromParcel(from);
    }

    public SearchResults(LyricInfo info, List<SearchResult> results, int type) {
        setInfo(info);
        setResults(results);
        setType(type);
    }

    private void readFromParcel(Parcel from) {
        // Fills the list created at field initialisation, so that list must be non-null when
        // reading.
        from.readTypedList(getResults(), SearchResult.CREATOR);
        info = from.readParcelable(LyricInfo.class.getClassLoader());
        setType(from.readInt());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(getResults());
        dest.writeParcelable(info, flags);
        dest.writeInt(type);
    }

    public void setResults(List<SearchResult> results) {
        this.resultList = results;
    }

    public List<SearchResult> getResults() {
        return resultList;
    }

    public void setInfo(LyricInfo info) {
        this.info = info;
    }

    public LyricInfo getInfo() {
        return info;
    }

    public int getSelected()
    {
        return selectPos;
    }

    public void setSelected(int selected)
    {
        selectPos = selected;
    }

    public SearchResult getSelectedResult()
    {
        return getResults().get(selectPos);
    }

    public String getLyricPath()
    {
        // getLyricPath and getAudioId delegate to info and throw a NullPointerException when no
        // info is set.
        return getInfo().getLyricPath();
    }

    public long getAudioId()
    {
        return getInfo().getAudioId();
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
