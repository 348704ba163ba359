// Stands in for the online music service's client SDK: a page of artists and the total on the service.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class ArtistList {
    public List<Artist> mItems = new ArrayList<Artist>();
    public int mTotalCount;

    public List<Artist> getItems() {
        return mItems;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
