/*
 * Checks the music database's schema by writing rows with insertOrThrow, so that any constraint a
 * row breaks surfaces as SQLiteConstraintException. The first test lets the helper build a fresh
 * schema. The second builds a version-3 database file by hand before the helper first opens it, so
 * the helper's upgrade path runs instead of its create path.
 */
package com.melrolia.music.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseHelperTest {

    @Test
    public void schemaUniqueAndRequiredColumns() {
        // Opening the database for writing runs the helper's create or upgrade step before any
        // insert below.
        SQLiteDatabase db = new MusicDatabaseHelper(RuntimeEnvironment.getApplication())
                .getWritableDatabase();
        ContentValues cover = new ContentValues();
        cover.put(MusicDatabaseHelper.ONLINE_ALBUM_URL, "u");
        cover.put(MusicDatabaseHelper.ONLINE_ALBUM_NAME, "n");
        cover.put(MusicDatabaseHelper.ONLINE_ARTIST_NAME, "a");
        // The first insert must succeed. Inserting the same values again must be refused by a
        // constraint, which the failure message ties to the cover URL.
        db.insertOrThrow(MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME, null, cover);
        try {
            db.insertOrThrow(MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME, null, cover);
            fail("one row per cover url");
        } catch (SQLiteConstraintException expected) {
        }

        // Only the name is set. If a NOT NULL column without a default is left out, the insert
        // throws instead of storing a row.
        ContentValues tile = new ContentValues();
        tile.put(MusicDatabaseHelper.MY_MUISC_NAME, "x");
        try {
            db.insertOrThrow(MusicDatabaseHelper.MY_MUISC_TABLE_NAME, null, tile);
            fail("the delete mark is required");
        } catch (SQLiteConstraintException expected) {
        }
    }

    @Test
    public void upgradeFromVersionThreeKeepsMyMusicUsable() {
        Context app = RuntimeEnvironment.getApplication();
        // Removes any earlier database so the helper opens the hand-built file below rather than
        // one it made itself.
        app.deleteDatabase(MusicDatabaseHelper.DATABASE_NAME);
        File path = app.getDatabasePath(MusicDatabaseHelper.DATABASE_NAME);
        // openOrCreateDatabase does not create missing parent directories, so the databases folder
        // is made first.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The table gets only an _id column, so every other column the insert below uses must be
        // added by the upgrade.
        old.execSQL("CREATE TABLE " + MusicDatabaseHelper.MY_MUISC_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY)");
        // Stamping version 3 makes the helper's open call onUpgrade from 3 to its current version
        // instead of onCreate.
        old.setVersion(3);
        old.close();
        SQLiteDatabase db = new MusicDatabaseHelper(app).getWritableDatabase();
        ContentValues tile = new ContentValues();
        tile.put(MusicDatabaseHelper.MY_MUISC_NAME, "x");
        tile.put(MusicDatabaseHelper.MY_MUSIC_DELETE_MARK, 1);
        tile.put(MusicDatabaseHelper.MY_MUSIC_URL2, "u");
        // This succeeds only if the upgraded table has the name, delete mark and URL2 columns. Any
        // missing column, or any unmet NOT NULL, throws here.
        db.insertOrThrow(MusicDatabaseHelper.MY_MUISC_TABLE_NAME, null, tile);
    }
}
