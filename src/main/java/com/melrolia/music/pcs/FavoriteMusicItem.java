/*
 * Holds one favorite song's id, name, album, artist and add time as public mutable fields.
 * FavoriteManager builds its cached list from these items and matches entries by mMusicId.
 */
package com.melrolia.music.pcs;

public class FavoriteMusicItem {

	/**
	 * Uses empty strings and a time of 0; FavoriteManager queues such items as placeholders for
	 * removals.
	 */
	public FavoriteMusicItem() {
		this.mMusicId = "";
		this.mMusicName = "";
		this.mMusicAlbum = "";
		this.mMusicArtist = "";
		this.mMuiscAddTime = 0;
	}

	/**
	 * Stores the arguments as given. The id should be non-null, because FavoriteManager calls
	 * mMusicId.equals on cached entries.
	 */
	public FavoriteMusicItem(String musicId, String musicName,
			String musicAlbum, String musicArtist, long muiscAddTime) {
		this.mMusicId = musicId;
		this.mMusicName = musicName;
		this.mMusicAlbum = musicAlbum;
		this.mMusicArtist = musicArtist;
		this.mMuiscAddTime = muiscAddTime;
	}

	public String mMusicId;
	public String mMusicName;
	public String mMusicAlbum;
	public String mMusicArtist;
	public long mMuiscAddTime;

	public String getMusicId() {
		return mMusicId;
	}

	public String getName() {
		return mMusicName;
	}

	public String getAlbum() {
		return mMusicAlbum;
	}

	public long getTime() {
		return mMuiscAddTime;
	}
	
	public void setMusicId(String mMusicID) {
		this.mMusicId = mMusicID;
	} 
	
	public void setMusicName(String mMusicName) {
		this.mMusicName = mMusicName;
	} 
	
	public void setMusicAlbum(String mMusicAlbum) {
		this.mMusicAlbum = mMusicAlbum;
	} 
	
	public void setTime(long mMuiscAddTime) {
		this.mMuiscAddTime = mMuiscAddTime;
	} 
	
	@Override
	public String toString() {
		StringBuffer re = new StringBuffer();
		re.append("music_id : " + mMusicId);
		re.append(", music_name : " + mMusicName);
		re.append(", music_album : " + mMusicAlbum);
		re.append(", music_artis : " + mMusicArtist);
		re.append(", add_time : " + mMuiscAddTime);

		return re.toString();
	}

}
