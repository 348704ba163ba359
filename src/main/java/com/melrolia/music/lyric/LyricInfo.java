/*
 * Holds one audio item's id, track and artist names, and lyric file path, and can travel through a
 * Parcel. setLyricInfo fills the names from the playback service and derives the path. For online
 * playback the path comes from the track and artist names; otherwise it comes from the item's
 * MediaStore file path, with the file's extension replaced by .lrc under
 * LyricSDcardMatch.sLrcPath. equals compares only audioId.
 */
package com.melrolia.music.lyric;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.melrolia.music.MediaPlaybackService;

import java.io.File;

public class LyricInfo implements Cloneable, Parcelable{

	private long audioId;

	private String trackName;

	private String artistName;

	private String lyricPath;

	public LyricInfo() {

	}
	
	public LyricInfo(long audioId) {
		this.audioId = audioId;
	}
	
	public LyricInfo(Parcel source) {
		this.readFromParcel(source);
	}

	public LyricInfo(long audioId, String trackName, String artistName,
			String lyricPath) {
		super();
		this.audioId = audioId;
		this.trackName = trackName;
		this.artistName = artistName;
		this.lyricPath = lyricPath;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getLyricPath() {
		return lyricPath;
	}

	public void setLyricPath(String lyricPath) {
		this.lyricPath = lyricPath;
	}
	
	/**
	 * Two instances with the same audioId are equal even if their names or paths differ.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof LyricInfo) {
			LyricInfo other = (LyricInfo)o;
			if(other.getAudioId() == this.audioId) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	protected synchronized LyricInfo clone() {
		LyricInfo result = new LyricInfo(getAudioId(), getTrackName(),
				getArtistName(), getLyricPath());
		return result;
	}

	public void setAudioId(long audioId) {
		this.audioId = audioId;
	}

	public long getAudioId() {
		return audioId;
	}

	/**
	 * Does nothing when service is null. audioId must already be set, because the offline path is
	 * looked up by it.
	 */
	public void setLyricInfo(MediaPlaybackService service) {
		if (service != null) {
			String track = service.getTrackName();
			this.setTrackName(track);
			this.setArtistName(service.getArtistName());
			if (service.isOnline()) {
				this.setLyricPath(getOnlineLrcPath(service));
			} else {
				this.setLyricPath(convertToLyricPath(getFilePath(service, this
						.getAudioId())));
			}
		}
	}

	/**
	 * Example: track "A/B" and artist "C" give sLrcPath + "/A_B-C.lrc" on a platform whose
	 * separator is "/". A null name is appended by StringBuilder as the text "null".
	 */
	public static String getOnlineLrcPath(MediaPlaybackService service) {
		StringBuilder filePath = new StringBuilder();
		filePath.append(LyricSDcardMatch.sLrcPath).append(File.separator)
				.append(toFileNamePart(service.getTrackName())).append('-')
				.append(toFileNamePart(service.getArtistName())).append(".lrc");
		return filePath.toString();
	}

	private static String toFileNamePart(String name) {
		if (name == null) {
			return null;
		}
		// Both the platform separator and '/' become '_', so a name cannot add directory levels to
		// the path.
		return name.replace(File.separatorChar, '_').replace('/', '_');
	}

	/**
	 * Example: "/sdcard/Music/song.mp3" has its last separator at 13 and its dot at 18, so
	 * substring(13, 18) is "/song" and the result is sLrcPath + "/song.lrc". It returns null for a
	 * null path, or when the last separator is missing or at index 0, as in "/song.mp3".
	 */
	public static String convertToLyricPath(String path) {
		String result = null;
		if (path != null && path.length() >= 1
				&& path.lastIndexOf(File.separator) >= 1) {
			// 获取歌曲的名字
			int pointIdx = path.lastIndexOf(".");
			// A dot before the last separator belongs to a directory name, so the whole file name
			// is kept; for example "/a.b/song" gives "/song".
			if (pointIdx < path.lastIndexOf(File.separator)) {
				pointIdx = path.length();
			}
			// The substring keeps its leading separator, so sLrcPath is concatenated without
			// adding one.
			String temp = path.substring(path.lastIndexOf(File.separator),
					pointIdx);
			// 拼接歌词的路径
			result = LyricSDcardMatch.sLrcPath.concat(temp).concat(".lrc");
		}
		return result;
	}

	/**
	 * Reads the DATA column of the external audio row whose _ID matches. It returns null when the
	 * cursor is null or empty, and closes the cursor in both cases.
	 */
	private String getFilePath(MediaPlaybackService service, long audioId) {
		String result = null;
		String[] cols = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };
		Cursor cursor = service.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				cols,
				MediaStore.Audio.Media._ID + "=?",
				new String[] { Long.toString(audioId) },
				null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor
					.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		}

		if (cursor != null) {
			cursor.close();
		}

		return result;
	}
	
	@Override
	public String toString() {
		return "LyricInfo id:" + audioId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order (the long, then three strings) must match readFromParcel exactly, or fields
	 * will be read into the wrong slots.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(audioId);
		dest.writeString(trackName);
		dest.writeString(artistName);
		dest.writeString(lyricPath);
	}


	public static final Parcelable.Creator<LyricInfo> CREATOR
			= new Parcelable.Creator<LyricInfo>() {
				@Override
				public LyricInfo createFromParcel(Parcel in) {
					return new LyricInfo(in);
				}
		
				@Override
				public LyricInfo[] newArray(int size) {
					return new LyricInfo[size];
				}
	};
	
	private void readFromParcel(Parcel source) {
		this.audioId = source.readLong();
		this.trackName = source.readString();
		this.artistName = source.readString();
		this.lyricPath = source.readString();
	}
}
