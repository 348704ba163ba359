// Stands in for the online music service's client SDK: a page of albums.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class AlbumList {
    public List<Album> mItems = new ArrayList<Album>();

    public List<Album> getItems() {
        return mItems;
    }
}
