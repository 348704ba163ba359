// Stands in for the online music service's client SDK: a page of song search hits.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
    public List<Music> mItems = new ArrayList<Music>();
    /** Album or artist the query names, if any. */
    public Album mAlbum;
    public Artist mArtist;
    /** Total hits of the query, a decimal string. */
    public String mCount = "0";
}
