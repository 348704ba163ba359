// Stands in for the online music service's client SDK: top lists (charts) by type code.
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.manager.Job;
import com.baidu.music.model.MusicList;
import com.baidu.music.model.TopListDescriptionList;

public class TopListManager {

    public interface TopListListener {
        void onGetDescriptionList(TopListDescriptionList list);

        void onGetTopList(MusicList musicList);
    }

    /** Page pageNo of the chart of that type, in chart order; empty for an unknown type. */
    public Job getTopListAsync(Context context, final String type, final int pageNo, final int pageSize,
            final TopListListener listener) {
        return Catalogue.async(c -> {
            MusicList list = new MusicList();
            list.mItems = Catalogue.page(c.musics(c.mData.toplists.get(type)), pageNo, pageSize);
            return list;
        }, null, listener::onGetTopList);
    }
}
