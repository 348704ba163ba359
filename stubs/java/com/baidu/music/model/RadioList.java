// Stands in for the online music service's client SDK: the radio categories.
package com.baidu.music.model;

import java.util.ArrayList;
import java.util.List;

public class RadioList {
    public List<Radio> mItems = new ArrayList<Radio>();

    public List<Radio> getItems() {
        return mItems;
    }
}
