// Stands in for the online music service's client SDK: the service's catalogue, read from a JSON
// data file (setting "catalogue.file") whose folder, with its audio, image and lyric files, is
// served over HTTP on the loopback address (setting "catalogue.port", 0 = any free port).
package com.baidu.music.onlinedata;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.music.manager.Job;
import com.baidu.music.model.Album;
import com.baidu.music.model.Artist;
import com.baidu.music.model.Channel;
import com.baidu.music.model.Music;
import com.baidu.music.model.Topic;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Catalogue {
    private static final String TAG = "Catalogue";
    private static final String FILE_SETTING = "catalogue.file";
    private static final String PORT_SETTING = "catalogue.port";
    private static final String DEFAULT_FILE = "stubs/catalogue/catalogue.json";

    static class SongRec {
        String id, title, artistId, albumId, file, lrc, fp;
        Boolean download;
    }

    static class AlbumRec {
        String id, title, artistId, publishTime, picSmall, picBig;
    }

    static class ArtistRec {
        String id, name, avatar, country, area, company, birthday, bloodType, intro;
    }

    static class TopicRec {
        String code, name, picture, description, createTime;
        List<String> songs;
    }

    static class ChannelRec {
        String id, artistId, name, thumb;
        List<String> songs;
    }

    static class RadioRec {
        String name;
        List<ChannelRec> channels;
    }

    static class Data {
        List<ArtistRec> artists;
        List<AlbumRec> albums;
        List<SongRec> songs;
        List<TopicRec> topics;
        List<RadioRec> radios;
        Map<String, List<String>> toplists;
    }

    interface Query<T> {
        T run(Catalogue c);
    }

    interface Reply<T> {
        void deliver(T result);
    }

    private static Catalogue sCatalogue;

    final Data mData;
    private final String mBase;
    private final Map<String, SongRec> mSongs = new HashMap<String, SongRec>();
    private final Map<String, AlbumRec> mAlbums = new HashMap<String, AlbumRec>();
    private final Map<String, ArtistRec> mArtists = new HashMap<String, ArtistRec>();

    private Catalogue(Data data, String base) {
        mData = data;
        mBase = base;
        for (SongRec s : data.songs) mSongs.put(s.id, s);
        for (AlbumRec a : data.albums) mAlbums.put(a.id, a);
        for (ArtistRec a : data.artists) mArtists.put(a.id, a);
    }

    /** The catalogue, or null when its data file can't be read (tried again on the next call). */
    public static synchronized Catalogue get() {
        if (sCatalogue == null) {
            File file = new File(System.getProperty(FILE_SETTING, DEFAULT_FILE)).getAbsoluteFile();
            try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                Data data = new Gson().fromJson(in, Data.class);
                sCatalogue = new Catalogue(data, serve(file.getParentFile()));
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "can't load " + file + ": " + e);
            }
        }
        return sCatalogue;
    }

    /** Serves dir on the loopback address and answers the base URL of its files. */
    private static String serve(final File dir) throws IOException {
        int port = Integer.getInteger(PORT_SETTING, 0);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(dir, ex.getRequestURI().getPath()).getCanonicalFile();
                if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator) || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, f.length());
                    try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                }
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "catalogue-http");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
        port = server.getAddress().getPort();
        return "http://" + loopback.getHostAddress() + ":" + port + "/";
    }

    /** Runs query on a worker thread and delivers its answer on the main thread. */
    static <T> Job async(final Query<T> query, final T onFailure, final Reply<T> reply) {
        Job job = new Job() {
            @Override
            public void run() {
                Catalogue c = get();
                final T result = c == null ? onFailure : query.run(c);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) reply.deliver(result);
                        setFinish();
                    }
                });
            }
        };
        job.start();
        return job;
    }

    /** Page pageNo (1-based) of pageSize items, as a new list. */
    static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        int from = Math.max(pageNo - 1, 0) * pageSize;
        if (pageSize <= 0 || from >= all.size()) return new ArrayList<T>();
        return new ArrayList<T>(all.subList(from, Math.min(from + pageSize, all.size())));
    }

    static boolean same(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    String link(String file) {
        return file == null ? null : mBase + file;
    }

    AlbumRec albumRec(String id) {
        return mAlbums.get(id);
    }

    ArtistRec artistRec(String id) {
        return mArtists.get(id);
    }

    String artistName(String artistId) {
        ArtistRec a = mArtists.get(artistId);
        return a == null ? null : a.name;
    }

    String publishTime(SongRec s) {
        AlbumRec a = mAlbums.get(s.albumId);
        return a == null || a.publishTime == null ? "" : a.publishTime;
    }

    /** Songs sorted newest album first, catalogue order within one date. */
    List<SongRec> songsByDate() {
        List<SongRec> songs = new ArrayList<SongRec>(mData.songs);
        Collections.sort(songs, (x, y) -> publishTime(y).compareTo(publishTime(x)));
        return songs;
    }

    /** The song with that id as a new object, or null. */
    public Music music(String id) {
        SongRec s = mSongs.get(id);
        return s == null ? null : toMusic(s);
    }

    /** Whether the service lets the song be downloaded. */
    public boolean downloadable(String id) {
        SongRec s = mSongs.get(id);
        return s != null && (s.download == null || s.download);
    }

    /** The song whose audio content has this digest, or null. */
    public Music findByFingerprint(String fp) {
        for (SongRec s : mData.songs) {
            if (fp.equalsIgnoreCase(s.fp)) return toMusic(s);
        }
        return null;
    }

    Music toMusic(SongRec s) {
        Music m = new Music();
        m.mId = s.id;
        m.mTitle = s.title;
        m.mArtist = artistName(s.artistId);
        AlbumRec a = mAlbums.get(s.albumId);
        if (a != null) {
            m.mAlbumTitle = a.title;
            m.mPicSmall = link(a.picSmall);
            m.mPicBig = link(a.picBig);
        }
        m.mLrcLink = link(s.lrc);
        m.mFileLink = link(s.file);
        return m;
    }

    List<Music> musics(List<String> ids) {
        List<Music> list = new ArrayList<Music>();
        if (ids != null) {
            for (String id : ids) {
                SongRec s = mSongs.get(id);
                if (s != null) list.add(toMusic(s));
            }
        }
        return list;
    }

    List<Music> musicsWhere(String artistId, String albumId) {
        List<Music> list = new ArrayList<Music>();
        for (SongRec s : mData.songs) {
            if ((artistId == null || artistId.equals(s.artistId)) && (albumId == null || albumId.equals(s.albumId))) {
                list.add(toMusic(s));
            }
        }
        return list;
    }

    Album toAlbum(AlbumRec r) {
        Album a = new Album();
        a.mAlbumId = r.id;
        a.mTitle = r.title;
        a.mArtistId = r.artistId;
        a.mArtist = artistName(r.artistId);
        a.mPublishTime = r.publishTime == null ? "" : r.publishTime;
        a.mPicSmall = link(r.picSmall);
        a.mPicBig = link(r.picBig);
        a.mItems = musicsWhere(null, r.id);
        return a;
    }

    Artist toArtist(ArtistRec r) {
        Artist a = new Artist();
        a.mArtistId = r.id;
        a.mName = r.name;
        a.mAvatarSmall = a.mAvatarMiddle = a.mAvatarBig = link(r.avatar);
        a.mCountry = r.country;
        a.mArea = r.area;
        a.mCompany = r.company;
        a.mBirthday = r.birthday;
        a.mBloodType = r.bloodType;
        a.mIntro = r.intro;
        return a;
    }

    Topic toTopic(TopicRec r) {
        Topic t = new Topic();
        t.mCode = r.code;
        t.mName = r.name;
        t.mPicture = link(r.picture);
        t.mDescription = r.description;
        t.mCreateTime = r.createTime == null ? "" : r.createTime;
        t.mItems = musics(r.songs);
        return t;
    }

    /** A public channel (mChannelId set) or an artist's channel (mArtistId set, all its songs). */
    Channel toChannel(ChannelRec r, List<Music> items) {
        Channel c = new Channel();
        c.mChannelId = r.id == null ? "" : r.id;
        c.mArtistId = r.artistId == null ? "" : r.artistId;
        c.mName = r.name;
        c.mThumb = link(r.thumb);
        c.mItems = items;
        return c;
    }
}
