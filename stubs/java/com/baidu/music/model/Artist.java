// Stands in for the online music service's client SDK: a singer and its details.
package com.baidu.music.model;

public class Artist {
    public String mArtistId;
    public String mName;
    public String mAvatarSmall;
    public String mAvatarMiddle;
    public String mAvatarBig;
    public String mCountry;
    public String mArea;
    public String mCompany;
    public String mBirthday;
    public String mBloodType;
    public String mIntro;
}
