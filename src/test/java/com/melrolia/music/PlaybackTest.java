/*
 * Drives playback through MusicUtils and the service's interface, moving the main looper's clock
 * forward so songs end without real waiting. setUp binds, idles the looper once before it reads
 * MusicUtils.sService, and loads the song ids. playModes checks which song follows under play
 * modes 2, 3 and 1. playedSongsShowInMostPlayed checks the play counts and titles that the
 * MusicProvider table keeps.
 */
package com.melrolia.music;

import static com.melrolia.music.DeviceHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.melrolia.music.provider.MusicProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playback jobs, through MusicUtils and the bound MediaPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private IMediaPlaybackService service;
    /** Alpha, Bravo and Charlie, about 2, 3 and 4 seconds long. */
    private long[] songs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        assertNotNull(MusicUtils.bindToService(app, null));
        // A zero-length idle runs the main-looper work already posted, before sService is read.
        idleFor(0);
        service = MusicUtils.sService;
        songs = MusicUtils.getAllSongs(app);
    }

    /** Plays the current song to its end. */
    private void finishSong() throws Exception {
        // Idles for the time left plus 100 ms, so the clock passes the song's end. For example, a
        // 2000 ms song at position 300 idles 1800 ms.
        idleFor(service.duration() - service.position() + 100);
    }

    @Test
    public void playModes() throws Exception {
        // Starts at index 2, Charlie, the last song, so when it ends under repeat all the queue
        // wraps to index 0.
        MusicUtils.playsongonly(app, songs, 2);
        idleFor(0);
        service.setPlayMode(2);
        finishSong();
        assertEquals("repeat all starts again", songs[0], service.getAudioId());

        service.setPlayMode(3);
        finishSong();
        assertEquals("repeat one plays it again", songs[0], service.getAudioId());
        assertTrue(service.isPlaying());
        // The replay begins again from the start, so the position is under one second.
        assertTrue(service.position() < 1000);
        service.next();
        assertEquals("next still moves on", songs[1], service.getAudioId());

        service.setPlayMode(1);
        // Each round checks that next moves to another song and that prev comes back to the same
        // one, then moves on so the next round starts from a new song.
        for (int i = 0; i < 10; i++) {
            long before = service.getAudioId();
            service.next();
            assertNotEquals(before, service.getAudioId());
            service.prev();
            assertEquals(before, service.getAudioId());
            service.next();
        }
    }

    @Test
    public void playedSongsShowInMostPlayed() throws Exception {
        // Index 1 plays Bravo, next plays Charlie, and queue position 1 returns to Bravo. That
        // gives Bravo two plays and Charlie one; Alpha never plays and has no row, hence the count
        // of 2.
        MusicUtils.playsongonly(app, songs, 1);
        idleFor(0);
        service.next();
        idleFor(0);
        service.setQueuePosition(1);
        idleFor(0);
        Cursor c = app.getContentResolver().query(MusicProvider.CONTENT_URI, new String[] {
                "audio_id", "playtimes", "title"
        }, null, null, "playtimes DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(songs[1], c.getLong(0));
        assertEquals(2, c.getInt(1));
        assertEquals("Bravo", c.getString(2));
        c.moveToNext();
        assertEquals(songs[2], c.getLong(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }
}
