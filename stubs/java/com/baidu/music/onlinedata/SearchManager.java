// Stands in for the online music service's client SDK: song search, suggestions, album pictures
// and lyric links.
package com.baidu.music.onlinedata;

import com.baidu.music.manager.Job;
import com.baidu.music.model.Music;
import com.baidu.music.model.SearchResult;
import com.baidu.music.model.SearchSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchManager {
    private static final int MAX_SUGGESTIONS = 10;

    public interface SearchListener {
        void onGetSearchSuggestion(SearchSuggestion suggestion);

        void onSearchAlbumPicture(String url);

        void onSearchArtistAvatar(String url);

        void onSearchLyric(String url);

        void onSearchMusic(SearchResult result);
    }

    /**
     * Page pageNo of the songs whose title, artist or album contains the query (any case), with
     * the total hits; the album or artist the query names heads the result. Null on failure.
     */
    public Job searchMusicAsync(final String query, final int pageNo, final int pageSize,
            final SearchListener listener) {
        return Catalogue.async(c -> {
            SearchResult result = new SearchResult();
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return result;
            List<Music> hits = new ArrayList<Music>();
            for (Catalogue.SongRec s : c.mData.songs) {
                Music m = c.toMusic(s);
                if (contains(m.mTitle, q) || contains(m.mArtist, q) || contains(m.mAlbumTitle, q)) hits.add(m);
            }
            result.mItems = Catalogue.page(hits, pageNo, pageSize);
            result.mCount = String.valueOf(hits.size());
            for (Catalogue.AlbumRec a : c.mData.albums) {
                if (Catalogue.same(a.title, q)) {
                    result.mAlbum = c.toAlbum(a);
                    return result;
                }
            }
            for (Catalogue.ArtistRec a : c.mData.artists) {
                if (Catalogue.same(a.name, q)) result.mArtist = c.toArtist(a);
            }
            return result;
        }, null, listener::onSearchMusic);
    }

    /** Song titles, artist and album names starting with prefix (any case); null on failure. */
    public SearchSuggestion getSearchSuggestionSync(String prefix) {
        Catalogue c = Catalogue.get();
        if (c == null) return null;
        SearchSuggestion suggestion = new SearchSuggestion();
        List<String> names = new ArrayList<String>();
        for (Catalogue.SongRec s : c.mData.songs) names.add(s.title);
        for (Catalogue.ArtistRec a : c.mData.artists) names.add(a.name);
        for (Catalogue.AlbumRec a : c.mData.albums) names.add(a.title);
        String p = prefix == null ? "" : prefix.trim();
        for (String name : names) {
            if (!p.isEmpty() && name != null && name.regionMatches(true, 0, p, 0, p.length())
                    && !suggestion.mItems.contains(name) && suggestion.mItems.size() < MAX_SUGGESTIONS) {
                suggestion.mItems.add(name);
            }
        }
        return suggestion;
    }

    /** Big picture of the album with this title and artist, or "" when there is none. */
    public Job searchAlbumPictureAsync(final String title, final String artist, final SearchListener listener) {
        return Catalogue.async(c -> {
            for (Catalogue.AlbumRec a : c.mData.albums) {
                if (Catalogue.same(a.title, title) && Catalogue.same(c.artistName(a.artistId), artist)) {
                    return c.link(a.picBig);
                }
            }
            return "";
        }, "", listener::onSearchAlbumPicture);
    }

    /** Lyric URL of a song with this title, one by this artist first; null when none. Blocks. */
    public String searchLyricSync(String title, String artist) {
        Catalogue c = Catalogue.get();
        if (c == null) return null;
        String url = null;
        for (Catalogue.SongRec s : c.mData.songs) {
            if (Catalogue.same(s.title, title) && s.lrc != null) {
                if (Catalogue.same(c.artistName(s.artistId), artist)) return c.link(s.lrc);
                if (url == null) url = c.link(s.lrc);
            }
        }
        return url;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }
}
