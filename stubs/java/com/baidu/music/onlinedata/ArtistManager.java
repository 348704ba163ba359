// Stands in for the online music service's client SDK: artists: the hot list, details, songs and albums.
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.manager.Job;
import com.baidu.music.model.AlbumList;
import com.baidu.music.model.Artist;
import com.baidu.music.model.ArtistList;
import com.baidu.music.model.MusicList;

import java.util.ArrayList;
import java.util.List;

// Callers ask again on a null artist, song page or album page, so those always come back as
// objects (empty when unknown).
public class ArtistManager {

    public interface ArtistListener {
        void onGetArtist(Artist artist);

        void onGetArtistAlbumList(AlbumList albumList);

        void onGetArtistMusicList(MusicList musicList);

        void onGetHotArtistList(ArtistList artistList);
    }

    /** Page pageNo of the artists, hottest first (catalogue order), with the total count. */
    public Job getHotArtistListAsync(Context context, final int pageNo, final int pageSize,
            final ArtistListener listener) {
        return Catalogue.async(c -> {
            ArtistList list = new ArtistList();
            List<Catalogue.ArtistRec> all = c.mData.artists;
            for (Catalogue.ArtistRec r : Catalogue.page(all, pageNo, pageSize)) list.mItems.add(c.toArtist(r));
            list.mTotalCount = all.size();
            return list;
        }, null, listener::onGetHotArtistList);
    }

    public Job getArtistAsync(Context context, final int artistId, final ArtistListener listener) {
        return Catalogue.async(c -> {
            Catalogue.ArtistRec r = c.artistRec(String.valueOf(artistId));
            return r == null ? new Artist() : c.toArtist(r);
        }, new Artist(), listener::onGetArtist);
    }

    public Job getArtistMusicListAsync(Context context, final int artistId, final int pageNo,
            final int pageSize, final ArtistListener listener) {
        return Catalogue.async(c -> {
            MusicList list = new MusicList();
            list.mItems = Catalogue.page(c.musicsWhere(String.valueOf(artistId), null), pageNo, pageSize);
            return list;
        }, new MusicList(), listener::onGetArtistMusicList);
    }

    public Job getArtistAlbumListAsync(Context context, final int artistId, final int pageNo,
            final int pageSize, final ArtistListener listener) {
        return Catalogue.async(c -> {
            List<Catalogue.AlbumRec> recs = new ArrayList<Catalogue.AlbumRec>();
            for (Catalogue.AlbumRec r : c.mData.albums) {
                if (String.valueOf(artistId).equals(r.artistId)) recs.add(r);
            }
            AlbumList list = new AlbumList();
            for (Catalogue.AlbumRec r : Catalogue.page(recs, pageNo, pageSize)) list.mItems.add(c.toAlbum(r));
            return list;
        }, new AlbumList(), listener::onGetArtistAlbumList);
    }
}
