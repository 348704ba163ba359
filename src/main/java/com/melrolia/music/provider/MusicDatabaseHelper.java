/*
 * Names the tables and columns of the Fihmusic.db database and creates its schema through
 * SQLiteOpenHelper, which calls onCreate for a new database and onUpgrade when the stored version
 * is below DATABASE_VERSION. Five tables are built. fihmusic and likemusic hold an audio id with
 * title, artist, duration, data and mime type, plus a play count or a liked flag. downloadmusic
 * holds song download status, albumcover maps a cover url to album and artist names, and
 * mymusictab holds My Music entries. DownLoadUtil and DownloadAlbumCoverUtil use these column
 * constants when they read and write the tables through the provider.
 */
package com.melrolia.music.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseHelper extends SQLiteOpenHelper {

    public static final String AUTHORITY = "com.melrolia.music";
    public static final String _ID = "_id";
    public static final String AUDIO_ID = "audio_id";
    public static final String PLAYTIMES = "playtimes";
    public static final String TITLE = "title";
    public static final String ARTIST = "artistname";
    public static final String UPDATETIME = "updatetime";
    public static final String DURATION = "duration";
    public static final String DATA = "data";
    public static final String MIME_TYPE = "mime_type";
    public static final String ISLIKED = "isliked";
    /**
     * These values appear as literal text in the selections of DownLoadUtil's checkInDownloadList
     * and isInRecord, so changing them means changing those strings too.
     */
    public static final String DOWNLOAD_SONGID = "onlinesongid";
    public static final String DOWNLOAD_TITLE = "onlinetitle";
    public static final String DOWNLOAD_ARTIST = "onlineartist";
    public static final String DOWNLOAD_STATUS = "onlinestatus";

    public static final String DOWNLOAD_TABLE_NAME = "downloadmusic";
    public static final String LIKED_TABLE_NAME = "likemusic";
    public static final String TABLE_NAME = "fihmusic";

    public static final String ONLINE_ALBUM_URL = "onlinealbumurl";
    public static final String ONLINE_ALBUM_NAME = "onlinealbumname";
    public static final String ONLINE_ARTIST_NAME = "onlineartistname";

    public static final String ONLINE_ALBUM_TABLE_NAME = "albumcover";

    public static final String DATABASE_NAME = "Fihmusic.db";

    public static final String MY_MUISC_TABLE_NAME = "mymusictab";
    public static final String MY_MUISC_ORDER = "mymusic_order";
    public static final String MY_MUSIC_TYPE = "mymusic_type";
    public static final String MY_MUISC_NAME = "mymusic_name";
    public static final String MY_MUSIC_URL = "mymusic_url";
    public static final String MY_MUSIC_URL2 = "mymusic_url_2";
    public static final String MY_MUSIC_DELETE_MARK = "mymusic_delete_mark";
    public static final String MY_MUSIC_PICTURE = "mymusic_picture";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
     * version needs its own step there.
     */
    public static final int DATABASE_VERSION = 5;

    public MusicDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets onUpgrade call onCreate again on a database that still holds this
        // table and likemusic, which keeps their rows.
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE_NAME);
        builder.append(" (");
        builder.append(_ID);
        builder.append(" INTEGER PRIMARY KEY,");
        builder.append(AUDIO_ID);
        builder.append(" INTEGER NOT NULL,");
        builder.append(PLAYTIMES);
        builder.append(" INTEGER NOT NULL DEFAULT 1,");
        builder.append(TITLE);
        // SQLite gives a declared type of STRING numeric affinity, so a value that looks like a
        // number, such as '42', is stored as the integer 42.
        builder.append(" STRING NOT NULL,");
        builder.append(ARTIST);
        builder.append(" STRING NOT NULL,");
        builder.append(UPDATETIME);
        builder.append(" INTEGER NOT NULL,");
        builder.append(DURATION);
        builder.append(" INTEGER NOT NULL,");
        builder.append(DATA);
        builder.append(" STRING NOT NULL,");
        builder.append(MIME_TYPE);
        builder.append(" STRING NOT NULL");
        builder.append(");");
        db.execSQL(builder.toString());

        // liked music table
        StringBuilder buildliked = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        buildliked.append(LIKED_TABLE_NAME);
        buildliked.append(" (");
        buildliked.append(_ID);
        buildliked.append(" INTEGER PRIMARY KEY,");
        buildliked.append(AUDIO_ID);
        buildliked.append(" INTEGER NOT NULL,");
        buildliked.append(TITLE);
        buildliked.append(" STRING NOT NULL,");
        buildliked.append(ARTIST);
        buildliked.append(" STRING NOT NULL,");
        buildliked.append(ISLIKED);
        buildliked.append(" INTEGER NOT NULL DEFAULT 0,");
        buildliked.append(DURATION);
        buildliked.append(" INTEGER NOT NULL,");
        buildliked.append(DATA);
        buildliked.append(" STRING NOT NULL,");
        buildliked.append(MIME_TYPE);
        buildliked.append(" STRING NOT NULL");
        buildliked.append(");");
        db.execSQL(buildliked.toString());

        // download table
        StringBuilder dbuilder = new StringBuilder("CREATE TABLE " + DOWNLOAD_TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY," + DOWNLOAD_SONGID + " INTEGER NOT NULL,"
                + DOWNLOAD_TITLE + " STRING," + DOWNLOAD_ARTIST + " STRING," + DOWNLOAD_STATUS
                + " INTEGER NOT NULL" + ");");
        db.execSQL(dbuilder.toString());

        // album cover table
        StringBuilder albumcoverDb = new StringBuilder("CREATE TABLE " + ONLINE_ALBUM_TABLE_NAME
                + " (" + ONLINE_ALBUM_URL + " STRING PRIMARY KEY," + ONLINE_ALBUM_NAME
                + " STRING NOT NULL," + ONLINE_ARTIST_NAME + " STRING NOT NULL" + ");");
        db.execSQL(albumcoverDb.toString());

        // add MyMusic table

        StringBuilder builderMyMusic = new StringBuilder("CREATE TABLE ").append(
                MY_MUISC_TABLE_NAME).append(" (").append(_ID).append(" INTEGER PRIMARY KEY,")
                .append(MY_MUISC_NAME).append(" STRING,").append(MY_MUSIC_TYPE).append(" STRING,")
                .append(MY_MUSIC_URL).append(" STRING,").append(MY_MUSIC_DELETE_MARK).append(
                        " INTEGER NOT NULL,").append(MY_MUSIC_PICTURE).append(" STRING,")
                .append(MY_MUSIC_URL2).append(" STRING").append(");");

        db.execSQL(builderMyMusic.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 3 have the download and album cover tables dropped and
        // rebuilt by onCreate at the current layout, so none of the later steps run for them.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ONLINE_ALBUM_TABLE_NAME);
            onCreate(db);
        } else {
            // Versions 3 and 4 are brought forward step by step: from 3 both steps run, from 4
            // only the column addition.
            if (oldVersion < 4) {
                // Databases older than version 4 lose the My Music rows; the table is rebuilt empty
                // as version 4 had it.
                db.execSQL("DROP TABLE IF EXISTS " + MY_MUISC_TABLE_NAME);
                // The table is recreated with the version 4 columns, without mymusic_url_2, so the
                // version 5 step that follows can add that column.
                db.execSQL("CREATE TABLE " + MY_MUISC_TABLE_NAME + " (" + _ID
                        + " INTEGER PRIMARY KEY," + MY_MUISC_NAME + " STRING," + MY_MUSIC_TYPE
                        + " STRING," + MY_MUSIC_URL + " STRING," + MY_MUSIC_DELETE_MARK
                        + " INTEGER NOT NULL," + MY_MUSIC_PICTURE + " STRING" + ");");
            }
            if (oldVersion < 5) {
                StringBuilder builder = new StringBuilder();
                // ADD leaves existing rows with null in the new column.
                builder.append("ALTER TABLE ").append(MY_MUISC_TABLE_NAME).append(" ADD ").append(
                        MY_MUSIC_URL2).append(" STRING;");
                db.execSQL(builder.toString());
            }
        }
    }
}
