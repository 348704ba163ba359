package com.melrolia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The lookups the playback screen's folder launch and menu rest on. */
@RunWith(RobolectricTestRunner.class)
public class MusicUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void songPositionInFolder() {
        MatrixCursor c = new MatrixCursor(new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
        });
        c.addRow(new Object[] { 5, "/m/a.mp3" });
        c.addRow(new Object[] { 9, "/m/b.mp3" });
        assertEquals(1, MusicUtils.getSongPositionInPlaylist(c, "/m/b.mp3"));
        assertEquals("the cursor is back at its start", -1, c.getPosition());
        assertEquals(0, MusicUtils.getSongPositionInPlaylist(c, "/m/x.mp3"));
        assertEquals("a folder launch starts at 0", 0, MusicUtils.getSongPositionInPlaylist(c, ""));
        assertEquals(0, MusicUtils.getSongPositionInPlaylist(null, "/m/a.mp3"));
        c.close();
        assertEquals("/m", MusicUtils.getParentFolder("/m/b.mp3"));
    }

    @Test
    public void checkMediaFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = DeviceHost.music;
        Cursor c = MusicUtils.getMeidaByFolder(app, dir.getPath(), -1, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        assertEquals(1, MusicUtils.checkMediaFile(app, id));
        assertEquals(-1, MusicUtils.checkMediaFile(app, 999));
        assertTrue(new File(dir, "a.mp3").delete());
        assertEquals("a deleted file is missing", -1, MusicUtils.checkMediaFile(app, id));
    }
}
