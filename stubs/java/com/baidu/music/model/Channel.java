// Stands in for the online music service's client SDK: a radio channel: a public one (mChannelId) or an artist's (mArtistId).
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    public String mChannelId;
    public String mArtistId;
    public String mName;
    public String mThumb;
    public List<Music> mItems = new ArrayList<Music>();

    public List<Music> getItems() {
        return mItems;
    }
}
