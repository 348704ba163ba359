// Stands in for the online music service's client SDK: albums: the newest ones and one album's songs.
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.manager.Job;
import com.baidu.music.model.Album;
import com.baidu.music.model.AlbumList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumManager {

    public interface AlbumListener {
        void onGetAlbum(Album album);

        void onGetAlbumList(AlbumList albumList);

        void onGetNewAlbumList(AlbumList albumList);
    }

    /** The count newest albums by publish date; null on failure. */
    public Job getNewAlbumListAsync(Context context, final int count, final AlbumListener listener) {
        return Catalogue.async(c -> {
            List<Catalogue.AlbumRec> recs = new ArrayList<Catalogue.AlbumRec>(c.mData.albums);
            Collections.sort(recs, (x, y) -> String.valueOf(y.publishTime).compareTo(String.valueOf(x.publishTime)));
            AlbumList list = new AlbumList();
            for (Catalogue.AlbumRec r : Catalogue.page(recs, 1, count)) list.mItems.add(c.toAlbum(r));
            return list;
        }, null, listener::onGetNewAlbumList);
    }

    /** The album with its songs; null when unknown or on failure. */
    public Job getAlbumAsync(Context context, final int albumId, final AlbumListener listener) {
        return Catalogue.async(c -> {
            Catalogue.AlbumRec r = c.albumRec(String.valueOf(albumId));
            return r == null ? null : c.toAlbum(r);
        }, null, listener::onGetAlbum);
    }
}
