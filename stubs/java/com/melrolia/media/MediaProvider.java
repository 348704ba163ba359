/*
 * Stand-in for the device's media store (the system MediaProvider behind the "media" authority),
 * which Robolectric has none of. It keeps the audio tables and columns the app queries in SQLite,
 * filled by scanning external storage's MP3 files (tags and durations read with mp3agic). An
 * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast scans a file or folder again, and
 * ACTION_MEDIA_SCANNER_FINISHED follows; so does the "scan_file" call (MediaScannerConnection).
 * MediaStore.getMediaScannerUri() answers the volume being scanned, or no cursor when none is.
 * Only the external volume's audio is kept.
 */
package com.melrolia.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves media store URIs from a single SQLite database. Each URI is mapped by target to a view or
 * table, and where and args put the URI's own id condition and values ahead of the caller's;
 * writes go to the base table chosen by table, and ownRows selects rows through the view's _id. A
 * scan runs scanTree and scanMp3 into putSong, which uses rowFor to give artist, album and genre
 * names their own rows. Triggers remove a song's genre and playlist links when its audio row is
 * deleted. The mScanning flag is true while a scan runs, and the media scanner URI reports it.
 */
public class MediaProvider extends ContentProvider {

    private static final String TAG = "MediaProvider";

    private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_ART = 3, ALBUMS = 4, ALBUM_ID = 5,
            ARTISTS = 6, ARTIST_ID = 7, ARTIST_ALBUMS = 8, GENRES = 9, GENRE_ID = 10,
            GENRE_MEMBERS = 11, PLAYLISTS = 12, PLAYLIST_ID = 13, PLAYLIST_MEMBERS = 14,
            PLAYLIST_MEMBER_ID = 15, ALBUMART = 16, MEDIA_SCANNER = 17;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {
                "media", "media/#", "media/#/albumart", "albums", "albums/#", "artists",
                "artists/#", "artists/#/albums", "genres", "genres/#", "genres/#/members",
                "playlists", "playlists/#", "playlists/#/members", "playlists/#/members/#",
                "albumart/#"
        };
        for (int i = 0; i < paths.length; i++) {
            sMatcher.addURI(MediaStore.AUTHORITY, "external/audio/" + paths[i], i + 1);
        }
        sMatcher.addURI(MediaStore.AUTHORITY, "none/media_scanner", MEDIA_SCANNER);
    }

    /** The song columns after _id, as the media, genre member and playlist member rows give them. */
    private static final String SONG_COLS = "_data, mime_type, title, lower(title) AS title_key,"
            + " duration, artist, artist_id, album, album_id, track, date_added, date_modified,"
            + " is_music, is_ringtone, is_notification";

    private SQLiteOpenHelper mHelper;
    private volatile boolean mScanning;

    private final BroadcastReceiver mScanRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scan(new File(intent.getData().getPath()));
        }
    };

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE NOT NULL,"
                        + " mime_type TEXT, title TEXT, duration INTEGER, artist TEXT,"
                        + " artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1,"
                        + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER,"
                        + " genre_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
                db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, audio_id INTEGER,"
                        + " playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN"
                        + " DELETE FROM genres_map WHERE audio_id = old._id;"
                        + " DELETE FROM playlist_map WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN"
                        + " DELETE FROM playlist_map WHERE playlist_id = old._id; END");
                // In this stub, title_key is only the lower-cased title, whereas the system stores
                // the key made by MediaStore.Audio.keyFor, so sorting on it can put songs in a
                // different order.
                db.execSQL("CREATE VIEW media AS SELECT _id, " + SONG_COLS + " FROM audio");
                // Album rows here hold only _id, album and artist, and artist rows hold only _id
                // and artist. The system's lists also give columns such as album_key, numsongs,
                // album_art, artist_key, number_of_albums and number_of_tracks, so a projection or
                // sort naming one of those fails against this stub.
                db.execSQL("CREATE VIEW album_list AS SELECT album_id AS _id, album, artist"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_list AS SELECT artist_id AS _id, artist"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id,"
                        + " audio._id AS audio_id, genre_id, " + SONG_COLS
                        + " FROM genres_map JOIN audio ON audio._id = genres_map.audio_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id,"
                        + " audio_id, playlist_id, play_order, " + SONG_COLS
                        + " FROM playlist_map JOIN audio ON audio._id = playlist_map.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        f.addDataScheme("file");
        getContext().registerReceiver(mScanRequest, f);
        // All of external storage is scanned once, on the calling thread, while the provider is
        // being created, so every song can be queried as soon as the provider exists. The system
        // scans in the background instead. The scan-file receiver also scans on the thread that
        // delivers the broadcast, and the sender gets no answer until the scan has finished.
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    /** MediaScannerConnection's "scan_file": scans the file and answers its URI (null if none). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        scan(new File(arg));
        long id = idOf(mHelper.getReadableDatabase(), arg);
        Bundle out = new Bundle();
        if (id >= 0) {
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        }
        return out;
    }

    /** The view or table of a URI, and the condition its ids add. */
    private static String[] target(Uri uri, int match) {
        String id = match == MEDIA_ID || match == ALBUM_ID || match == ARTIST_ID
                || match == GENRE_ID || match == PLAYLIST_ID ? uri.getLastPathSegment() : null;
        String parent = match == ARTIST_ALBUMS || match == GENRE_MEMBERS
                || match == PLAYLIST_MEMBERS || match == PLAYLIST_MEMBER_ID
                ? uri.getPathSegments().get(3) : null;
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                return new String[] { "media", id == null ? null : "_id=?", id };
            case ALBUMS:
            case ALBUM_ID:
                return new String[] { "album_list", id == null ? null : "_id=?", id };
            case ARTIST_ALBUMS:
                return new String[] { "album_list",
                        "_id IN (SELECT album_id FROM audio WHERE artist_id=?)", parent };
            case ARTISTS:
            case ARTIST_ID:
                return new String[] { "artist_list", id == null ? null : "_id=?", id };
            case GENRES:
            case GENRE_ID:
                return new String[] { "genres", id == null ? null : "_id=?", id };
            case GENRE_MEMBERS:
                return new String[] { "genre_members", "genre_id=?", parent };
            case PLAYLISTS:
            case PLAYLIST_ID:
                return new String[] { "playlists", id == null ? null : "_id=?", id };
            case PLAYLIST_MEMBERS:
                return new String[] { "playlist_members", "playlist_id=?", parent };
            case PLAYLIST_MEMBER_ID:
                return new String[] { "playlist_members", "playlist_id=? AND _id=?", parent,
                        uri.getLastPathSegment() };
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The URI's own condition and values ahead of the caller's. */
    private static String where(String[] t, String selection) {
        return DatabaseUtils.concatenateWhere(t[1], selection);
    }

    private static String[] args(String[] t, String[] selectionArgs) {
        int own = t[1] == null ? 0 : t.length - 2;
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        if (own + extra == 0) {
            return null;
        }
        String[] all = new String[own + extra];
        System.arraycopy(t, 2, all, 0, own);
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, all, own, extra);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sMatcher.match(uri);
        if (match == MEDIA_SCANNER) {
            // The volume being scanned, or no cursor when no scan runs.
            if (!mScanning) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
            c.addRow(new Object[] { "external" });
            return c;
        }
        String[] t = target(uri, match);
        Cursor c = mHelper.getReadableDatabase().query(t[0], projection, where(t, selection),
                args(t, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a vnd.android.cursor.dir type built from the view or table name, even one
        // naming a single row. The system uses vnd.android.cursor.dir/audio for the song list and
        // vnd.android.cursor.item/audio for a single song.
        return "vnd.android.cursor.dir/" + target(uri, sMatcher.match(uri))[0];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        long id;
        if (match == MEDIA) {
            id = putSong(db, v, null);
        } else if (match == PLAYLISTS) {
            id = db.insert("playlists", null, v);
        } else if (match == PLAYLIST_MEMBERS) {
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            id = db.insert("playlist_map", null, v);
        } else {
            // Inserts into genres, genre members, albums or artists throw here. The system
            // provider accepts new genres and genre members.
            throw new UnsupportedOperationException("Can't insert into " + uri);
        }
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        String[] t = target(uri, match);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        String table = table(match);
        if (table.equals("audio")) {
            nameIds(db, v);
        }
        int n = db.update(table, v, ownRows(t, table, selection), args(t, selectionArgs));
        notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        String[] t = target(uri, match);
        String table = table(match);
        int n = mHelper.getWritableDatabase().delete(table, ownRows(t, table, selection),
                args(t, selectionArgs));
        notifyChange(uri);
        return n;
    }

    /** The table that writes to a URI go to. */
    private static String table(int match) {
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                return "audio";
            case PLAYLISTS:
            case PLAYLIST_ID:
                return "playlists";
            case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBER_ID:
                return "playlist_map";
            default:
                throw new UnsupportedOperationException("Read-only URI");
        }
    }

    /** Writes pick the rows of the view the caller sees through _id. */
    private static String ownRows(String[] t, String table, String selection) {
        String w = where(t, selection);
        if (table.equals(t[0]) || w == null) {
            return w;
        }
        return "_id IN (SELECT _id FROM " + t[0] + " WHERE " + w + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Gives artist and album names the ids of their rows, made when new. */
    private static void nameIds(SQLiteDatabase db, ContentValues v) {
        String[][] pairs = {
                { MediaStore.Audio.Media.ARTIST, "artist_id", "artists" },
                { MediaStore.Audio.Media.ALBUM, "album_id", "albums" }
        };
        for (String[] p : pairs) {
            String name = v.getAsString(p[0]);
            if (name != null) {
                v.put(p[1], rowFor(db, p[2], name));
            }
        }
    }

    private static long rowFor(SQLiteDatabase db, String table, String name) {
        Cursor c = db.query(table, new String[] { "_id" }, "name=?", new String[] { name }, null,
                null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("name", name);
        return db.insert(table, null, v);
    }

    /** Inserts a song, or updates the row of its file; its id. */
    private long putSong(SQLiteDatabase db, ContentValues v, String genre) {
        String path = v.getAsString(MediaStore.Audio.Media.DATA);
        if (!v.containsKey(MediaStore.Audio.Media.TITLE)) {
            String name = new File(path).getName();
            v.put(MediaStore.Audio.Media.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        }
        for (String key : new String[] {
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM }) {
            if (v.getAsString(key) == null) {
                v.put(key, MediaStore.UNKNOWN_STRING);
            }
        }
        nameIds(db, v);
        long id = idOf(db, path);
        if (id < 0) {
            v.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, v);
        } else {
            db.update("audio", v, "_id=?", new String[] { String.valueOf(id) });
        }
        if (genre != null) {
            db.delete("genres_map", "audio_id=?", new String[] { String.valueOf(id) });
            ContentValues g = new ContentValues();
            g.put("audio_id", id);
            g.put("genre_id", rowFor(db, "genres", genre));
            db.insert("genres_map", null, g);
        }
        return id;
    }

    /** The audio row of the file, or -1. */
    private static long idOf(SQLiteDatabase db, String path) {
        Cursor c = db.query("audio", new String[] { "_id" }, "_data=?", new String[] { path },
                null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Scans a file or, recursively, a folder: MP3 files are added or read again, rows whose files
     * are gone are dropped.
     */
    private void scan(File file) {
        mScanning = true;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String path = file.getAbsolutePath();
        Cursor c = db.query("audio", new String[] { "_id", "_data" }, "_data=? OR _data LIKE ?",
                new String[] { path, path + "/%" }, null, null, null);
        while (c.moveToNext()) {
            if (!new File(c.getString(1)).exists()) {
                db.delete("audio", "_id=?", new String[] { c.getString(0) });
            }
        }
        c.close();
        scanTree(db, file);
        mScanning = false;
        notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        if (file.isDirectory()) {
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                    Uri.fromFile(file)));
        }
    }

    private void scanTree(SQLiteDatabase db, File file) {
        if (file.getName().startsWith(".")) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                scanTree(db, child);
            }
        } else if (file.isFile() && file.getName().toLowerCase().endsWith(".mp3")) {
            scanMp3(db, file);
        }
    }

    private void scanMp3(SQLiteDatabase db, File file) {
        ContentValues v = new ContentValues();
        String genre = null;
        try {
            Mp3File mp3 = new Mp3File(file);
            v.put(MediaStore.Audio.Media.DURATION, mp3.getLengthInMilliseconds());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                putText(v, MediaStore.Audio.Media.TITLE, tag.getTitle());
                putText(v, MediaStore.Audio.Media.ARTIST, tag.getArtist());
                putText(v, MediaStore.Audio.Media.ALBUM, tag.getAlbum());
                v.put(MediaStore.Audio.Media.TRACK, leadingNumber(tag.getTrack()));
                genre = tag.getGenreDescription();
            }
        } catch (Exception e) {
            Log.e(TAG, "not an MP3 file: " + file + ": " + e);
            return;
        }
        v.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        putSong(db, v, genre);
    }

    private static void putText(ContentValues v, String key, String text) {
        if (text != null && text.trim().length() > 0) {
            v.put(key, text.trim());
        }
    }

    private static Integer leadingNumber(String s) {
        String digits = s == null ? "" : s.trim().replaceFirst("^(\\d*).*$", "$1");
        return digits.length() == 0 ? null : Integer.valueOf(digits);
    }

    /** The picture in the ID3v2 tag of the song (media/#/albumart) or of an album's song. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = sMatcher.match(uri);
        String where = match == MEDIA_ART ? "_id=?" : match == ALBUMART ? "album_id=?" : null;
        if (where == null) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String id = uri.getPathSegments().get(3);
        Cursor c = mHelper.getReadableDatabase().query("audio", new String[] { "_data" }, where,
                new String[] { id }, null, null, null);
        try {
            while (c.moveToNext()) {
                byte[] image = imageOf(c.getString(0));
                if (image != null) {
                    File out = new File(getContext().getCacheDir(), "albumart-" + match + "-" + id);
                    FileOutputStream os = new FileOutputStream(out);
                    os.write(image);
                    os.close();
                    return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "album art " + uri + ": " + e);
        } finally {
            c.close();
        }
        throw new FileNotFoundException("No album art at " + uri);
    }

    private static byte[] imageOf(String path) {
        try {
            Mp3File mp3 = new Mp3File(path, false);
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
            return tag == null ? null : tag.getAlbumImage();
        } catch (Exception e) {
            return null;
        }
    }
}
