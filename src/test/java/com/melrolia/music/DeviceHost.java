package com.melrolia.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.melrolia.media.MediaProvider;
import com.melrolia.music.pcs.CloudHost;
import com.melrolia.music.ui.activities.MainActivity;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part of a device under Robolectric, for the tests and the start example: a music
 * folder as external storage, the media store stand-in over it, players that know its songs, and
 * MediaPlaybackService bound as the system would.
 */
public final class DeviceHost {

    /** The service startPlaybackService made last. */
    public static MediaPlaybackService service;

    private DeviceHost() {
    }

    /** Copies the test songs (src/test/resources/music) into dir and returns dir. */
    public static File copySongs(File dir) throws IOException {
        File songs = new File(DeviceHost.class.getResource("/music").getPath());
        for (File f : songs.listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        return dir;
    }

    /**
     * Makes musicDir the external storage (mounted), registers the media store stand-in for "media"
     * (it scans the folder), and tells ShadowMediaPlayer the duration of each song in the store, by
     * its path or its content URI, and of each song streamed over http (the online catalogue's links).
     */
    public static MediaProvider installMediaStore(File musicDir) {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(musicDir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class,
                MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media._ID
                    }, null, null, null);
            try {
                while (c.moveToNext()) {
                    if (DataSource.toDataSource(c.getString(0)).equals(source)
                            || DataSource.toDataSource(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                    + "/" + c.getLong(2)).equals(source)) {
                        return new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0);
                    }
                }
                return stream(source);
            } finally {
                c.close();
            }
        });
        return provider;
    }

    /** An http source's duration, read from the MP3 fetched from it as a device would stream it. */
    private static ShadowMediaPlayer.MediaInfo stream(DataSource source) {
        try {
            Field link = DataSource.class.getDeclaredField("dataSource");
            link.setAccessible(true);
            String url = (String) link.get(source);
            if (!url.startsWith("http:")) {
                return null;
            }
            File file = File.createTempFile("stream", ".mp3");
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new ShadowMediaPlayer.MediaInfo(
                        (int) new Mp3File(file).getLengthInMilliseconds(), 0);
            } finally {
                file.delete();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Creates MediaPlaybackService and lets bindService reach its binder. */
    public static MediaPlaybackService startPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        return service;
    }

    /** Hands what the app sent by startService to the playback service, as the system does. */
    public static void deliverServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 0);
        }
    }

    /**
     * The whole host's part (media store over musicDir, the playback service, the sign-in agent),
     * then the app's start: MusicPortal is already up, the launcher MainActivity is shown.
     */
    public static ActivityController<MainActivity> startApp(File musicDir) throws Exception {
        installMediaStore(musicDir);
        startPlaybackService();
        CloudHost.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)
                .setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the main looper, its clock with it, for ms milliseconds. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock with it, until done holds (at most about ten seconds). */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            idleFor(20);
        }
        assertTrue(done.call());
    }

    /** The screen the app started last (of type clazz), created and shown as the system would. */
    public static <T extends Activity> T opened(Class<T> clazz) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        T activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(clazz), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
