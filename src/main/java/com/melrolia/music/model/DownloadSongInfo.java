/*
 * Plain holder for a song's int id, its title and a package-visible status field.
 */
package com.melrolia.music.model;

public class DownloadSongInfo {
	private int mSongId;
	private String mTitle;
	int mStatus;

	public int getSongId() {
		return mSongId;
	}

	public void setSongId(int mSongId) {
		this.mSongId = mSongId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
}
