package com.melrolia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as its users do, with Robolectric as the device: the host's part only (the media
 * store over the music folder in -Dmusic.dir, MediaPlaybackService bound as the system would, the
 * sign-in agent), then MusicPortal and the launcher MainActivity. Writes target/start.png.
 * Run: mvn -B test -Dtest=Start -Dmusic.dir=/path/to/mp3s
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("music.dir");
        File music = dir != null ? new File(dir)
                : DeviceHost.copySongs(Files.createTempDirectory("music").toFile());
        Activity main = DeviceHost.startApp(music).visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View window = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
