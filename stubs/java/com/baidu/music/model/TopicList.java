// Stands in for the online music service's client SDK: a page of topics.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class TopicList {
    public List<Topic> mItems = new ArrayList<Topic>();

    public List<Topic> getItems() {
        return mItems;
    }
}
