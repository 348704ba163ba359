// Stands in for the online music service's client SDK: one song's details by id.
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.manager.Job;
import com.baidu.music.model.Music;

public class MusicManager {
    private static MusicManager sInstance;

    public interface MusicListener {
        void onGetMusic(Music music);
    }

    public static synchronized MusicManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MusicManager();
        }
        return sInstance;
    }

    /** The song; an empty Music when unknown or on failure (the caller reads it unchecked). */
    public Job getMusicAsync(final long songId, final MusicListener listener) {
        return Catalogue.async(c -> {
            Music m = c.music(String.valueOf(songId));
            return m == null ? new Music() : m;
        }, new Music(), listener::onGetMusic);
    }
}
