package com.melrolia.music;

import com.melrolia.music.SongDataParcel;

interface IMediaPlaybackService
{
    void openFile(String path);
    void open(in long[] list, int position);
    void openOnline(in List<SongDataParcel> list, int position);
    int getQueuePosition();
    void setQueuePosition(int index);
    boolean isPlaying();
    void stop();
    void pause();
    void play();
    void prev();
    void next();
    long duration();
    long position();
    long seek(long pos);
    String getTrackName();
    String getAlbumName();
    long getAlbumId();
    String getArtistName();
    long getArtistId();
    long[] getQueue();
    List<SongDataParcel> getOnlineSongList();
    String getPath();
    String getData();
    String getMimeType();
    long getAudioId();
    boolean isOnline();
    String getBigAlbumUrl();
    String getSmallAlbumUrl();
    boolean isLoading();
    boolean isBuffering();
    int getPlayMode();
    void setPlayMode(int mode);
    int removeTracks(in long[] ids);
    int getAudioSessionId();
    void mp3TagChange();
    void favoriteChange();
    void saveLikeStateBeforPressLikebtn(boolean isLike, String path);
}
