/*
 * Carries one online song as six fields that the constructor sets and the getters read back, with
 * no setters. writeToParcel and CREATOR form a matched pair: the fields go into the Parcel in a
 * fixed order, and createFromParcel reads them back in that same order and passes them straight to
 * the constructor.
 */
package com.melrolia.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of the online queue as the service keeps it: the online song id, its names and its
 * cover links.
 */
public class SongDataParcel implements Parcelable {

    private long mId;
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mPicBig;
    private String mPicSmall;

    public SongDataParcel(long id, String title, String artist, String album, String picBig,
            String picSmall) {
        mId = id;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mPicBig = picBig;
        mPicSmall = picSmall;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getPicBig() {
        return mPicBig;
    }

    public String getPicSmall() {
        return mPicSmall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as id, title, artist, album, big cover, small cover. createFromParcel
        // reads them in exactly this order, so adding or moving a field means changing both
        // places, or every later value lands in the wrong field.
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mAlbum);
        dest.writeString(mPicBig);
        dest.writeString(mPicSmall);
    }

    public static final Parcelable.Creator<SongDataParcel> CREATOR = new Parcelable.Creator<SongDataParcel>() {
        public SongDataParcel createFromParcel(Parcel in) {
            // The arguments are evaluated left to right, so each readString lines up with the
            // constructor parameter in the same position as its write.
            return new SongDataParcel(in.readLong(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        public SongDataParcel[] newArray(int size) {
            return new SongDataParcel[size];
        }
    };
}
