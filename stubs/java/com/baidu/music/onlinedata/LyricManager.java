// Stands in for the online music service's client SDK: the lyric link of a song.
package com.baidu.music.onlinedata;

public class LyricManager {

    /** Lyric URL of the song with this title and artist, or null. Blocks; call off the main thread. */
    public String getLyricUrlSync(String title, String artist) {
        Catalogue c = Catalogue.get();
        if (c == null) return null;
        for (Catalogue.SongRec s : c.mData.songs) {
            if (Catalogue.same(s.title, title) && Catalogue.same(c.artistName(s.artistId), artist)) {
                return c.link(s.lrc);
            }
        }
        return null;
    }
}
