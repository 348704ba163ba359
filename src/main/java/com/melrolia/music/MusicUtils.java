package com.melrolia.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.music.model.Music;
import com.melrolia.music.alarm.AlarmClockListActivity;
import com.melrolia.music.alarm.Alarms;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.provider.MusicDatabaseHelper;
import com.melrolia.music.provider.MusicLikeListUtil;
import com.melrolia.music.provider.MusicProvider;
import com.melrolia.music.ui.activities.LocalSettingActivity;
import com.melrolia.music.utls.MusicLog;
import com.melrolia.music.utls.NetUtil;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Static helpers shared by the screens: the bond to MediaPlaybackService, playing lists through it,
 * media store lookups, artwork, playlists, ringtones, deleting and tag editing.
 */
public class MusicUtils {

    private static final String TAG = "MusicUtils";

    /** Marks screens that use these helpers; it declares nothing. */
    public interface Defs {
    }

    /** The app's folder on external storage: downloads, lyrics and cut ringtones go below it. */
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/melrolia/music";
    public static final String MUSIC_CUT_PATH = CACHE_PATH + "/cut";

    /** The bound service, null while nobody is bound. */
    public static IMediaPlaybackService sService = null;

    private static final HashSet<ServiceBinder> sConnections = new HashSet<ServiceBinder>();
    private static Context sContext;

    public static class ServiceToken {
        final ServiceBinder mBinder;

        ServiceToken(ServiceBinder binder) {
            mBinder = binder;
        }
    }

    /** Sets sService for everyone before handing the connection on to the screen. */
    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(name, service);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(name);
            }
            sService = null;
        }
    }

    /**
     * Starts the service, so it outlives its screens, and binds to it. Null when it can't be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        Context app = context.getApplicationContext();
        sContext = app;
        app.startService(new Intent(app, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (app.bindService(new Intent(app, MediaPlaybackService.class), sb, 0)) {
            sConnections.add(sb);
            return new ServiceToken(sb);
        }
        MusicLog.e(TAG, "Failed to bind to service");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null || !sConnections.remove(token.mBinder)) {
            return;
        }
        sContext.unbindService(token.mBinder);
        if (sConnections.isEmpty()) {
            sService = null;
        }
    }

    /** The id of the current song (the online id for online songs), -1 for none. */
    public static long getCurrentAudioId() {
        if (sService != null) {
            try {
                return sService.getAudioId();
            } catch (RemoteException ex) {
            }
        }
        return -1;
    }

    /** Plays the local list from pos, in the current play mode. */
    public static void playsongonly(Context context, long[] list, int pos) {
        if (sService == null || list == null || list.length == 0) {
            return;
        }
        setJustListen(false);
        try {
            sService.open(list, pos);
            sService.play();
        } catch (RemoteException ex) {
        }
    }

    /** The same, from the _id column of a cursor, read here because the caller closes it. */
    public static void playsongonly(Context context, Cursor c, int pos) {
        if (c == null) {
            return;
        }
        playsongonly(context, cursorIds(c, c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                pos);
    }

    /** Plays a list of online songs from pos. */
    public static void playStreams(List<Music> list, int pos) {
        List<SongDataParcel> songs = new ArrayList<SongDataParcel>();
        for (Music m : list) {
            songs.add(new SongDataParcel(Long.parseLong(m.mId), m.mTitle, m.mArtist,
                    m.mAlbumTitle, m.mPicBig, m.mPicSmall));
        }
        playOnline(songs, pos);
    }

    public static void playOlFavourites(List<FavoriteMusicItem> list, int pos) {
        List<SongDataParcel> songs = new ArrayList<SongDataParcel>();
        for (FavoriteMusicItem item : list) {
            songs.add(new SongDataParcel(Long.parseLong(item.mMusicId), item.mMusicName,
                    item.mMusicArtist, item.mMusicAlbum, null, null));
        }
        playOnline(songs, pos);
    }

    private static void playOnline(List<SongDataParcel> songs, int pos) {
        if (sService == null || songs.isEmpty()) {
            return;
        }
        setJustListen(false);
        try {
            sService.openOnline(songs, pos);
            sService.play();
        } catch (RemoteException ex) {
        }
    }

    /** "Just listen": the list in shuffle mode from a random song. */
    public static void startRandomPlay(long[] list) {
        if (sService == null) {
            return;
        }
        if (list == null || list.length == 0) {
            Toast.makeText(sContext, R.string.emptyplaylist, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            sService.setPlayMode(MediaPlaybackService.MODE_SHUFFLE);
            sService.open(list, new Random().nextInt(list.length));
            sService.play();
        } catch (RemoteException ex) {
        }
        setJustListen(true);
    }

    public static void stopRandomPlay() {
        if (sService != null) {
            try {
                sService.pause();
            } catch (RemoteException ex) {
            }
        }
        setJustListen(false);
    }

    private static void setJustListen(boolean on) {
        if (!on && !MediaPlaybackService.mJustListen) {
            return;
        }
        MediaPlaybackService.mJustListen = on;
        if (sContext != null) {
            sContext.sendBroadcast(new Intent("com.melrolia.music.justlisten").putExtra(
                    "JUST_LISTEN", on));
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetUtil.isNetworkConnected(context);
    }

    /** ContentResolver.query that gives null instead of throwing. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return resolver == null ? null : resolver.query(uri, projection, selection,
                    selectionArgs, sortOrder);
        } catch (RuntimeException ex) {
            MusicLog.e(TAG, "query " + uri + ": " + ex);
            return null;
        }
    }

    /** Column col of every row, then the cursor is back before its first row. */
    public static long[] cursorIds(Cursor c, int col) {
        long[] ids = new long[c.getCount()];
        c.moveToPosition(-1);
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(col);
        }
        c.moveToPosition(-1);
        return ids;
    }

    static long[] queryIds(Context context, Uri uri, String idCol, String where,
            String[] args, String sort) {
        Cursor c = query(context, uri, new String[] {
            idCol
        }, where, args, sort);
        if (c == null) {
            return new long[0];
        }
        long[] ids = cursorIds(c, 0);
        c.close();
        return ids;
    }

    public static long[] getAllSongs(Context context) {
        return queryIds(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public static long[] getSongListForPlaylist(Context context, long playlistId) {
        return queryIds(context,
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
    }

    public static long[] getSongListForGenre(Context context, long genreId) {
        return queryIds(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null,
                MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER);
    }

    /** The songs directly in the folder, not in its subfolders. */
    public static long[] getSongListForFolder(Context context, String path) {
        return queryIds(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
                + FOLDER_WHERE, folderArgs(path), MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public static final String FOLDER_WHERE = MediaStore.Audio.Media.DATA + " LIKE ? AND "
            + MediaStore.Audio.Media.DATA + " NOT LIKE ?";

    public static String[] folderArgs(String folder) {
        // A folder may come with its trailing slash ("/sdcard/Music/").
        folder = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        return new String[] {
                folder + "/%", folder + "/%/%"
        };
    }

    /**
     * The songs directly in a folder a file manager opened, by file name; "desc" as the order
     * reverses it.
     */
    public static Cursor getMeidaByFolder(Context context, String folder, int sort, String order) {
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
        }, FOLDER_WHERE, folderArgs(folder), MediaStore.Audio.Media.DATA
                + ("desc".equalsIgnoreCase(order) ? " DESC" : " ASC"));
    }

    public static String getParentFolder(String filePath) {
        int i = filePath == null ? -1 : filePath.lastIndexOf('/');
        return i < 0 ? "" : filePath.substring(0, i);
    }

    /** The row of the cursor whose file is filePath, 0 when there is none. */
    public static int getSongPositionInPlaylist(Cursor c, String filePath) {
        if (c == null || TextUtils.isEmpty(filePath)) {
            return 0;
        }
        int col = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int pos = 0;
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            if (filePath.equals(c.getString(col))) {
                pos = c.getPosition();
                break;
            }
        }
        c.moveToPosition(-1);
        return pos;
    }

    /** One column of a song's media store row, null when the song is not there. */
    private static String getTrackValue(Context context, long audioId, String column) {
        String[] v = getTrackValues(context, audioId, column);
        return v == null ? null : v[0];
    }

    /** Columns of a song's media store row, null when the song is not there. */
    static String[] getTrackValues(Context context, long audioId, String... columns) {
        Cursor c = query(context,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                columns, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] v = new String[columns.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = c.getString(i);
            }
            return v;
        } finally {
            c.close();
        }
    }

    public static long getSongDuration(Context context, long audioId) {
        String d = getTrackValue(context, audioId, MediaStore.Audio.Media.DURATION);
        return d == null ? 0 : Long.parseLong(d);
    }

    /** The song is in the media store and its file is on the storage. */
    public static boolean isExist(Context context, long audioId) {
        String data = getTrackValue(context, audioId, MediaStore.Audio.Media.DATA);
        return data != null && new File(data).exists();
    }

    public static boolean isMp3(Context context, long audioId) {
        return isMp3(getTrackValues(context, audioId, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE));
    }

    /** dataMime: the song's DATA and MIME_TYPE, or null. */
    private static boolean isMp3(String[] dataMime) {
        return dataMime != null && ("audio/mpeg".equals(dataMime[1])
                || (dataMime[0] != null && dataMime[0].toLowerCase().endsWith(".mp3")));
    }

    /** -1 the song or its file is missing, 0 it is not an MP3, 1 it is an existing MP3. */
    public static int checkMediaFile(Context context, long audioId) {
        String[] v = getTrackValues(context, audioId, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE);
        if (v == null || v[0] == null || !new File(v[0]).exists()) {
            return -1;
        }
        return isMp3(v) ? 1 : 0;
    }

    // Artwork. These run off the main thread, so each call decodes with its own options.

    public static Bitmap getArtworkQuick(Context context, long albumId, int w, int h) {
        return decodeArt(context, ContentUris.withAppendedId(ALBUMART_URI, albumId), w, h);
    }

    /** The album's art, else the art in the song's own file. */
    public static Bitmap getArtworkQuickEx(Context context, long albumId, long songId, int w,
            int h) {
        Bitmap bm = getArtworkQuick(context, albumId, w, h);
        return bm != null ? bm : decodeArt(context, songArtUri(songId), w, h);
    }

    /** The album's art, or with an album id below 0 the song's own; null when there is none. */
    public static Bitmap getArtworkIfExists(Context context, long songId, long albumId) {
        Uri uri = albumId < 0 ? songArtUri(songId)
                : ContentUris.withAppendedId(ALBUMART_URI, albumId);
        return decodeArt(context, uri, 0, 0);
    }

    private static final Uri ALBUMART_URI = Uri.parse("content://media/external/audio/albumart");

    private static Uri songArtUri(long songId) {
        return Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
    }

    /** Decodes the image at uri at about w by h (0 for its own size); null when there is none. */
    private static Bitmap decodeArt(Context context, Uri uri, int w, int h) {
        ParcelFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (w > 0 && h > 0) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                int sample = 1;
                while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
                    sample *= 2;
                }
                opts.inSampleSize = sample;
                opts.inJustDecodeBounds = false;
            }
            Bitmap bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
            if (bm != null && w > 0 && h > 0 && (bm.getWidth() != w || bm.getHeight() != h)) {
                bm = Bitmap.createScaledBitmap(bm, w, h, true);
            }
            return bm;
        } catch (Exception ex) {
            return null;
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    // Playlists

    /** Appends the songs to the end of the playlist. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        if (ids == null) {
            MusicLog.e(TAG, "addToPlaylist: no songs");
            return;
        }
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // The new songs go after the highest play order.
        int base = 0;
        Cursor c = query(context, uri, new String[] {
            MediaStore.Audio.Playlists.Members.PLAY_ORDER
        }, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                base = c.getInt(0) + 1;
            }
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        int n = context.getContentResolver().bulkInsert(uri, values);
        Toast.makeText(context, context.getResources().getQuantityString(
                R.plurals.NNNtrackstoplaylist, n, n), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a name, creates the playlist (or takes the one of that name) and adds the songs.
     */
    public static void showNewPlaylist(final Activity activity, final long[] ids, boolean flag) {
        final EditText name = new EditText(activity);
        name.setSingleLine();
        name.setText(String.format(activity.getString(R.string.new_playlist_name_template),
                playlistCount(activity) + 1));
        name.selectAll();
        new AlertDialog.Builder(activity).setTitle(R.string.create_playlist_create_text_prompt)
                .setView(name)
                .setPositiveButton(R.string.create_playlist_create_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String n = name.getText().toString().trim();
                                if (n.length() > 0) {
                                    int before = playlistCount(activity);
                                    addToPlaylist(activity, ids, createPlaylist(activity, n));
                                    if (playlistCount(activity) > before) {
                                        Toast.makeText(activity,
                                                R.string.create_playlist_successfully,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private static int playlistCount(Context context) {
        return queryIds(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID, null, null, null).length;
    }

    /** The id of the playlist of that name, or of a new one. */
    private static long createPlaylist(Context context, String name) {
        ContentResolver cr = context.getContentResolver();
        long[] same = queryIds(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME + "=?",
                new String[] {
                    name
                }, null);
        if (same.length > 0) {
            return same[0];
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        return ContentUris.parseId(cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
    }

    // Ringtones

    public static void setRingtone(Context context, long id) {
        setAsRingtone(context, id, true, false, false);
    }

    /**
     * Makes the song the phone or notification ringtone. For an alarm it opens the alarm list,
     * where the alarms to ring with it are chosen.
     */
    public static void setAsRingtone(Context context, long id, boolean call, boolean alarm,
            boolean notify) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        String title = getTrackValue(context, id, MediaStore.Audio.Media.TITLE);
        if (alarm) {
            context.startActivity(new Intent(context, AlarmClockListActivity.class).putExtra("uri",
                    uri.toString()).putExtra("name", title));
            return;
        }
        ContentValues v = new ContentValues();
        v.put(call ? MediaStore.Audio.Media.IS_RINGTONE : MediaStore.Audio.Media.IS_NOTIFICATION,
                1);
        context.getContentResolver().update(uri, v, null, null);
        RingtoneManager.setActualDefaultRingtoneUri(context,
                call ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, uri);
        Toast.makeText(context, context.getString(
                call ? R.string.call_ringtone_set : R.string.inform_ringtone_set, title),
                Toast.LENGTH_SHORT).show();
    }

    /** Whether the desk clock, whose alarms can ring with a song, is installed. */
    public static boolean isHasFihDeskClock(Context context) {
        return context.getPackageManager().resolveContentProvider(
                Alarms.AlarmColumns.CONTENT_URI.getAuthority(), 0) != null;
    }

    public static boolean isInCallOn(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    // Deleting

    public static void toDeleteASong(Activity activity, long audioId, String title) {
        toDeleteDownloadSongs(activity, new long[] {
            audioId
        });
    }

    public static void toDeleteDownloadSongs(Activity activity, long[] ids) {
        // The dialog's worker always posts to this handler when it is done. The dialog's cancel
        // pops the back stack, so the dialog goes on it, above the page it was opened from.
        DeleteSongsDialog.newInstance(activity, ids, String.valueOf(ids.length),
                new Handler(Looper.getMainLooper())).show(activity.getFragmentManager()
                .beginTransaction().addToBackStack(null), "delete");
    }

    /**
     * Takes the songs out of the queue and deletes their media store rows, their files, and their
     * like and play history rows. Runs on the dialog's worker thread.
     */
    public static void deleteTracks(Context context, final long[] ids) {
        // The service's queue is changed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sService != null) {
                    try {
                        sService.removeTracks(ids);
                    } catch (RemoteException ex) {
                    }
                }
            }
        });
        ContentResolver cr = context.getContentResolver();
        for (long id : ids) {
            String data = getTrackValue(context, id, MediaStore.Audio.Media.DATA);
            cr.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                    null, null);
            cr.delete(MusicProvider.CONTENT_URI, MusicDatabaseHelper.AUDIO_ID + "=?",
                    new String[] {
                        String.valueOf(id)
                    });
            if (data != null) {
                MusicLikeListUtil.deleteLikeStatus(context, data);
                if (!new File(data).delete()) {
                    MusicLog.e(TAG, "can't delete " + data);
                }
            }
        }
    }

    // Tags

    public static void showAdjustSongDialog(Activity activity, long audioId, String song,
            String artist, String album, String url) {
        AdjustSongInfoDialog.newInstance(activity, audioId, song, artist, album, url).show(
                activity.getFragmentManager(), "adjust");
    }

    /**
     * Writes title, album and artist into the MP3 file's ID3v2 tag and the media store, then
     * broadcasts update_songinfo to the screens.
     */
    public static void modifyMp3Tag(Context context, long audioId, String path, String title,
            String album, String artist) {
        try {
            Mp3File mp3 = new Mp3File(path);
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
            tag.setTitle(title);
            tag.setAlbum(album);
            tag.setArtist(artist);
            mp3.setId3v2Tag(tag);
            File tmp = new File(path + ".tmp");
            mp3.save(tmp.getPath());
            if (!tmp.renameTo(new File(path))) {
                MusicLog.e(TAG, "can't replace " + path);
                return;
            }
        } catch (Exception ex) {
            MusicLog.e(TAG, "modifyMp3Tag " + path + ": " + ex);
            return;
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        context.getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                v, null, null);
        context.sendBroadcast(new Intent("com.melrolia.music.update_songinfo")
                .putExtra("audio_id", audioId).putExtra("song_name", title)
                .putExtra("artist_name", artist).putExtra("album_name", album));
    }

    /** A file name needs a character and none of \ / : * ? " < > |. */
    public static boolean isValidFileName(String name) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        for (char ch : "\\/:*?\"<>|".toCharArray()) {
            if (name.indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    // Screens and settings

    public static void gotoSetting(Context context) {
        context.startActivity(new Intent(context, LocalSettingActivity.class));
    }

    /** Whether an audio effects panel app is installed. */
    public static boolean ishasAm3dAPk(Context context) {
        return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the effects panel on the player's audio session. */
    public static void startSoundEffect(Activity activity) {
        if (!MediaPlaybackService.misAm3dAPKexist || sService == null) {
            Toast.makeText(activity, R.string.no_effects, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.startActivity(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                    .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sService.getAudioSessionId())
                    .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName())
                    .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC));
        } catch (RemoteException ex) {
        }
    }

    /** Picks one of the four play modes (order, shuffle, repeat all, repeat one). */
    public static void showPlayModeDialog(Activity activity) {
        if (sService == null) {
            return;
        }
        int mode = 0;
        try {
            mode = sService.getPlayMode();
        } catch (RemoteException ex) {
        }
        String[] items = new String[] {
                activity.getString(R.string.order_play), activity.getString(R.string.random_play),
                activity.getString(R.string.list_loop), activity.getString(R.string.single_loop)
        };
        new AlertDialog.Builder(activity).setTitle(R.string.play_mode)
                .setSingleChoiceItems(items, mode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (sService != null) {
                                sService.setPlayMode(which);
                            }
                        } catch (RemoteException ex) {
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /** Asks the media scanner to scan external storage again. */
    public static void scanSdCard(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
    }

    public static boolean isSupportRefresh() {
        return true;
    }

    public static int getIntPref(Context context, String name, int def) {
        return context.getSharedPreferences("Music", Context.MODE_PRIVATE).getInt(name, def);
    }

    public static void setIntPref(Context context, String name, int value) {
        SharedPreferencesCompat.apply(context.getSharedPreferences("Music", Context.MODE_PRIVATE)
                .edit().putInt(name, value));
    }

    public static void creatDir() {
        new File(CACHE_PATH + "/download").mkdirs();
        new File(CACHE_PATH + "/lyrics").mkdirs();
        new File(MUSIC_CUT_PATH).mkdirs();
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String makeTimeString(Context context, long secs) {
        String format = context.getString(secs < 3600 ? R.string.durationformatshort
                : R.string.durationformatlong);
        return String.format(format, secs / 3600, secs / 60, secs / 60 % 60, secs, secs % 60);
    }
}
