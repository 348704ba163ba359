package com.melrolia.music.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MusicProvider's URIs, through the app's own helpers where it has them. */
@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void urisStoreAndReturnRows() {
        ContentResolver cr = ctx.getContentResolver();
        final int[] changes = new int[1];
        cr.registerContentObserver(MusicProvider.ISLIKED_CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        // My Music tiles: the id comes back in the inserted row's URI.
        String id = MyMusicDatebaseUtil.addAllToMyMuiscDatebase(ctx, "Tile", "playList_type",
                "7", 0, null, null);
        assertEquals(Integer.parseInt(id), MyMusicDatebaseUtil.getIdByMusicURL(ctx, "7"));
        MyMusicDatebaseUtil.removeOneItemFromDatebase(ctx, id);
        assertEquals(-1, MyMusicDatebaseUtil.getIdByMusicURL(ctx, "7"));

        // Liked songs: one row per file, replaced when liked again.
        MusicLikeListUtil.insertLikeStatus(ctx, 3, "Alpha", "Ann", 1, "audio/mpeg", 2000, "/m/a.mp3");
        MusicLikeListUtil.insertLikeStatus(ctx, 3, "Alpha", "Ann", 0, "audio/mpeg", 2000, "/m/a.mp3");
        assertEquals(0, MusicLikeListUtil.checkSongLikeStatus(ctx, "/m/a.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes[0] > 0);

        // A cover stored again on the next download of its album replaces its row.
        DownloadAlbumCoverUtil.addToAlbumCoverDB(ctx, "http://127.0.0.1/c.jpg", "First", "Ann");
        DownloadAlbumCoverUtil.addToAlbumCoverDB(ctx, "http://127.0.0.1/c.jpg", "First", "Ann");
        assertEquals("http://127.0.0.1/c.jpg",
                DownloadAlbumCoverUtil.getOnlineAlbumUrl(ctx, "First", "Ann"));

        // Downloads: a delete without a selection counts the rows it removes.
        for (int i = 1; i <= 2; i++) {
            ContentValues v = new ContentValues();
            v.put(MusicDatabaseHelper.DOWNLOAD_SONGID, i);
            v.put(MusicDatabaseHelper.DOWNLOAD_STATUS, 190);
            assertNotEquals(null, cr.insert(MusicProvider.DOWNLOAD_CONTENT_URI, v));
        }
        assertEquals(2, cr.delete(MusicProvider.DOWNLOAD_CONTENT_URI, null, null));
        Cursor c = cr.query(MusicProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
