// Stands in for the online music service's client SDK: an album with its songs.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class Album {
    public String mAlbumId;
    public String mTitle;
    public String mArtist;
    public String mArtistId;
    public String mPublishTime;
    public String mPicSmall;
    public String mPicBig;
    public List<Music> mItems = new ArrayList<Music>();

    public List<Music> getItems() {
        return mItems;
    }

    /** Number of songs on the album. */
    public int getTotalCount() {
        return mItems == null ? 0 : mItems.size();
    }
}
