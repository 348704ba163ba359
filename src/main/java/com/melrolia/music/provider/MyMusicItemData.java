/*
 * Holds the fields of one "my music" entry as MyMusicDatebaseUtil reads them from the my-music
 * table, along with string constants for entry types and related keys. The constructor sets every
 * field it takes, and only the name can change afterwards, through setNewName. None of the
 * constants are used within this class itself.
 */
package com.melrolia.music.provider;

public class MyMusicItemData {
	
	private int m_id;
    /**
     * The empty-string defaults are always overwritten by the constructor, so a null argument
     * leaves the field null rather than "".
     */
    private String mName="";
    private String mType="";
    private String mMyMusicUrl ="";
    private String mPictureURL="";
    private int mIs_head=0;
    private String mMyMusicUrl2 ="";
    private int mDeleteMark;

    public static final String ALBUMSTYPE = "album_type";
    public static final String PLAYLISTTYPE = "playList_type";
    public static final String TOPLISTTYPE = "toplist_type";
    public static final String DOWNDTYPE = "download_type";
    public static final String ADDPLAYLIST = "addplaylist";
    public static final String FAVOUTITE = "favourite";
    public static final String NULL_TYPE = "NULL_type";
    public static final String RADIOTYPE = "radio_type";
    public static final String TOPICTYPE = "topic_type";
    public static final String ARTISTYPE = "artis_type";
    public static final String MORE = "more";		// more information
    public static final String ID_NEWSONG = "newsong";
    public static final String ID_CHANNEL = "Channel_Id";
    public static final String NAME_FM = "FM_name";
    public static final String ID_FM_ARTIST = "FM_Artist_Id";
    public static final String AUTO_PLAY = "auto_play";

    public static final String NAME_SINGER = "singer_name";
    public static final String ID_SINGER = "singer_id";

    /**
     * Arguments come in the same order as the columns written by addAllToMyMuiscDatebase: name,
     * type, url, delete mark, picture, second url.
     */
    public MyMusicItemData(String name, String type,String URL,int delete_mark,String picture_url,String url2) {
        mName = name;
        mType = type;
        mMyMusicUrl = URL;
        mDeleteMark = delete_mark;
        mPictureURL = picture_url;
        mMyMusicUrl2 = url2;
    }
    /**
     * Get the name of current item.
     * @return  mName.
     */
    public String getName() {
        return mName;
    }
    
    /**
     * Get the Type.
     * @return  String.
     */
    public String getType() {
        return mType;
    }
    
    /**
     * get the url of current MyMusicItemData.
     * 
     * @return  String url of mMyMusicUrl.
     */
    public String getMyMusicUrl(){
    	return mMyMusicUrl;
    }

    /**
     * get the Delete_Mark of current MyMusicData
     * @return  int mDeleteMark.
     */
    public int getDeleteMark(){
    	return mDeleteMark;
    }
    
    /**
     * get the PictureURL of current MyMusicData
     * @return  String url of mPictureURL.
     */
    public String getPictureURL(){
    	return mPictureURL;
    } 
    
    /**
     * Changes only this object; the stored row is renamed separately through
     * MyMusicDatebaseUtil.updateItemFromDatebase.
     */
    public void setNewName(String name){
    	this.mName = name;
    }
    
    /**
     * The value of the mymusic_url_2 column.
     */
    public String getMyMusicUrl2(){
    	return mMyMusicUrl2;
    }
}
