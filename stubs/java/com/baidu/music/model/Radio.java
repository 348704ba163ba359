// Stands in for the online music service's client SDK: a radio category and its channels.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class Radio {
    public String mName;
    public List<Channel> mItems = new ArrayList<Channel>();

    public List<Channel> getItems() {
        return mItems;
    }
}
