// Stands in for the online music service's client SDK: the newest songs.
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.manager.Job;
import com.baidu.music.model.MusicList;

public class FreshMusicManager {

    public interface FreshMusicListener {
        void onGetFreshMusic(MusicList musicList);
    }

    /** The count newest songs by their album's publish date; null on failure. */
    public Job getFreshMusicListAsync(Context context, final int count, final FreshMusicListener listener) {
        return Catalogue.async(c -> {
            MusicList list = new MusicList();
            for (Catalogue.SongRec s : Catalogue.page(c.songsByDate(), 1, count)) list.mItems.add(c.toMusic(s));
            return list;
        }, null, listener::onGetFreshMusic);
    }
}
