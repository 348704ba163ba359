// Stands in for the online music service's client SDK: the entry point to the catalogue managers.
package com.baidu.music.onlinedata;

import android.content.Context;

public class OnlineManagerEngine {
    private static OnlineManagerEngine sInstance;

    private final AlbumManager mAlbumManager = new AlbumManager();
    private final ArtistManager mArtistManager = new ArtistManager();
    private final TopicManager mTopicManager = new TopicManager();
    private final RadioManager mRadioManager = new RadioManager();
    private final SearchManager mSearchManager = new SearchManager();
    private final TopListManager mTopListManager = new TopListManager();
    private final FreshMusicManager mFreshMusicManager = new FreshMusicManager();
    private final LyricManager mLyricManager = new LyricManager();

    public static synchronized OnlineManagerEngine getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OnlineManagerEngine();
        }
        return sInstance;
    }

    public AlbumManager getAlbumManager(Context context) {
        return mAlbumManager;
    }

    public ArtistManager getArtistManager(Context context) {
        return mArtistManager;
    }

    public TopicManager getTopicManager(Context context) {
        return mTopicManager;
    }

    public RadioManager getRadioManager(Context context) {
        return mRadioManager;
    }

    public SearchManager getSearchManager(Context context) {
        return mSearchManager;
    }

    public TopListManager getTopListManager(Context context) {
        return mTopListManager;
    }

    public FreshMusicManager getFreshMusicManager(Context context) {
        return mFreshMusicManager;
    }

    public LyricManager getLyricManager(Context context) {
        return mLyricManager;
    }
}
