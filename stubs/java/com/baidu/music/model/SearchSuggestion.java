// Stands in for the online music service's client SDK: search suggestions for a prefix.
package com.baidu.music.model;

import java.util.ArrayList;

public class SearchSuggestion {
    public ArrayList<String> mItems = new ArrayList<String>();

    public ArrayList<String> getItems() {
        return mItems;
    }
}
