package com.melrolia.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.baidu.music.download.DownloadManager;
import com.melrolia.media.MediaProvider;
import com.melrolia.music.lyric.LyricLoader;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.pcs.MusicPcsHellper;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * The host's part of a device under Robolectric, for the tests and the start example: a music
 * folder as external storage, the media store stand-in over it, players that know its songs, and
 * MediaPlaybackService bound as the system would.
 */
public final class DeviceHost {

    /** The service startPlaybackService made last. */
    public static MediaPlaybackService service;
    /** The device's music folder, its external storage. */
    public static File music;

    private DeviceHost() {
    }

    /** Copies the test songs (src/test/resources/music) into dir. */
    private static void copySongs(File dir) throws IOException {
        File songs = new File(DeviceHost.class.getResource("/music").getPath());
        for (File f : songs.listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
    }

    /**
     * Makes musicDir the external storage (mounted), registers the media store stand-in for "media"
     * (it scans the folder), and tells ShadowMediaPlayer the duration of each song in the store, by
     * its path or its content URI, and of each song streamed over http (the online catalogue's links).
     */
    private static void installMediaStore(File musicDir) {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(musicDir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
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
    static void startPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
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
     * The host's part that a device has before the app's process starts, run by TestMusicPortal:
     * the singletons that an earlier test in this JVM left behind are dropped, as a new process has
     * none; the music folder (-Dmusic.dir, else one folder per JVM, so that the app's paths read at
     * class load hold, filled afresh with the test songs) is external storage under the media store
     * stand-in; the sign-in agent and the storage server run.
     */
    static void prepare() throws Exception {
        for (Class<?> c : new Class<?>[] { MyDownloadManager.class, DownloadManager.class,
                FavoriteManager.class, MusicPcsHellper.class, MusicAccountManager.class,
                LyricLoader.class, MyMusicDataManager.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        String dir = System.getProperty("music.dir");
        if (dir != null) {
            music = new File(dir).getAbsoluteFile();
        } else {
            if (music == null) {
                music = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "music")
                        .toFile();
            }
            try (Stream<Path> old = Files.walk(music.toPath())) {
                old.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(music.toPath()))
                        .forEach(f -> f.toFile().delete());
            }
            copySongs(music);
        }
        installMediaStore(music);
        CloudHost.start();
    }

    /** Scans the music folder again, as a device does after files are copied onto it. */
    public static void rescan() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(music)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start on the host that TestMusicPortal prepared: the launcher MainActivity. */
    public static ActivityController<MainActivity> startApp() {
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
