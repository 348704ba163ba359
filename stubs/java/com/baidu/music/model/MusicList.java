// Stands in for the online music service's client SDK: a page of songs.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class MusicList {
    public List<Music> mItems = new ArrayList<Music>();

    public List<Music> getItems() {
        return mItems;
    }
}
