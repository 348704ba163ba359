package com.melrolia.music.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseHelperTest {

    @Test
    public void schemaDefaultsAndRequiredColumns() {
        SQLiteDatabase db = new MusicDatabaseHelper(RuntimeEnvironment.getApplication())
                .getWritableDatabase();
        ContentValues played = new ContentValues();
        played.put(MusicDatabaseHelper.AUDIO_ID, 7);
        played.put(MusicDatabaseHelper.TITLE, "t");
        played.put(MusicDatabaseHelper.ARTIST, "a");
        played.put(MusicDatabaseHelper.UPDATETIME, 1L);
        played.put(MusicDatabaseHelper.DURATION, 1000);
        played.put(MusicDatabaseHelper.DATA, "/m/t.mp3");
        played.put(MusicDatabaseHelper.MIME_TYPE, "audio/mpeg");
        db.insertOrThrow(MusicDatabaseHelper.TABLE_NAME, null, played);
        Cursor c = db.query(MusicDatabaseHelper.TABLE_NAME, new String[] {
                MusicDatabaseHelper.PLAYTIMES }, null, null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();

        ContentValues cover = new ContentValues();
        cover.put(MusicDatabaseHelper.ONLINE_ALBUM_URL, "u");
        cover.put(MusicDatabaseHelper.ONLINE_ALBUM_NAME, "n");
        cover.put(MusicDatabaseHelper.ONLINE_ARTIST_NAME, "a");
        db.insertOrThrow(MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME, null, cover);
        try {
            db.insertOrThrow(MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME, null, cover);
            fail("one row per cover url");
        } catch (SQLiteConstraintException expected) {
        }

        ContentValues tile = new ContentValues();
        tile.put(MusicDatabaseHelper.MY_MUISC_NAME, "x");
        try {
            db.insertOrThrow(MusicDatabaseHelper.MY_MUISC_TABLE_NAME, null, tile);
            fail("the delete mark is required");
        } catch (SQLiteConstraintException expected) {
        }
    }
}
