// Stands in for the online music service's client SDK: one song of the catalogue.
package com.baidu.music.model;

public class Music {
    public String mId;
    public String mTitle;
    public String mArtist;
    public String mAlbumTitle;
    public String mPicSmall;
    public String mPicBig;
    public String mLrcLink;
    /** URL of the song's audio file on this machine. */
    public String mFileLink;
}
