package com.melrolia.music.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseHelperTest {

    @Test
    public void schemaUniqueAndRequiredColumns() {
        SQLiteDatabase db = new MusicDatabaseHelper(RuntimeEnvironment.getApplication())
                .getWritableDatabase();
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
