// Stands in for the online music service's client SDK: a topic (a themed song list).
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class Topic {
    public String mCode;
    public String mName;
    public String mPicture;
    public String mDescription;
    public String mCreateTime;
    public List<Music> mItems = new ArrayList<Music>();

    @Override
    public String toString() {
        return "Topic[" + mCode + ", " + mName + ", " + mItems.size() + " songs]";
    }
}
