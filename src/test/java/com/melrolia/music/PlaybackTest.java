package com.melrolia.music;

import static com.melrolia.music.DeviceHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
        idleFor(0);
        service = MusicUtils.sService;
        songs = MusicUtils.getAllSongs(app);
    }

    /** Plays the current song to its end. */
    private void finishSong() throws Exception {
        idleFor(service.duration() - service.position() + 100);
    }

    @Test
    public void localQueuePlaysAndSkips() throws Exception {
        MusicUtils.playsongonly(app, songs, 0);
        idleFor(0);
        assertTrue(service.isPlaying());
        assertEquals(songs[0], MusicUtils.getCurrentAudioId());
        assertEquals("Alpha", service.getTrackName());
        assertEquals("Ann", service.getArtistName());
        // The lyric loader's broadcasts come from its own thread, so look for the last state change.
        Intent state = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.playstatechanged".equals(sent.getAction())) state = sent;
        }
        assertNotNull(state);
        assertTrue(state.getBooleanExtra("playstate", false));

        service.next();
        idleFor(0);
        assertEquals("Bravo", service.getTrackName());
        service.prev();
        idleFor(0);
        assertEquals(songs[0], service.getAudioId());
        service.pause();
        assertFalse(service.isPlaying());
        long at = service.position();
        idleFor(1000);
        assertEquals(at, service.position());

        // In order, each finished song gives way to the next, and the last one ends playback.
        service.play();
        finishSong();
        assertEquals(songs[1], service.getAudioId());
        assertTrue(service.isPlaying());
        finishSong();
        finishSong();
        assertEquals(songs[2], service.getAudioId());
        assertFalse(service.isPlaying());
    }

    @Test
    public void playModes() throws Exception {
        MusicUtils.playsongonly(app, songs, 2);
        idleFor(0);
        service.setPlayMode(2);
        finishSong();
        assertEquals("repeat all starts again", songs[0], service.getAudioId());

        service.setPlayMode(3);
        finishSong();
        assertEquals("repeat one plays it again", songs[0], service.getAudioId());
        assertTrue(service.isPlaying());
        assertTrue(service.position() < 1000);
        service.next();
        assertEquals("next still moves on", songs[1], service.getAudioId());

        service.setPlayMode(1);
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
    public void sleepTimerStopsPlayback() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("SettingPrefsFile",
                Context.MODE_PRIVATE);
        MusicUtils.playsongonly(app, songs, 0);
        service.setPlayMode(3);
        prefs.edit().putBoolean("Music_Setting_SleepMode_tab", true).commit();
        MediaPlaybackService.setSleeptime(1, app);
        idleFor(59000);
        assertTrue(service.isPlaying());
        idleFor(2000);
        assertFalse(service.isPlaying());
        assertFalse(prefs.getBoolean("Music_Setting_SleepMode_tab", true));

        // Sleep mode turned off before the time is up: the timer does nothing.
        service.play();
        prefs.edit().putBoolean("Music_Setting_SleepMode_tab", true).commit();
        MediaPlaybackService.setSleeptime(1, app);
        prefs.edit().putBoolean("Music_Setting_SleepMode_tab", false).commit();
        idleFor(61000);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playedSongsShowInMostPlayed() throws Exception {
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
