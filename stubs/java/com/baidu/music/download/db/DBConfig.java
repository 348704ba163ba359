// Stands in for the online music service's client SDK: names in its download database.
package com.baidu.music.download.db;

import android.net.Uri;

public class DBConfig {

    public static class DownloadItemColumns {
        /** The download table; its rows: song_id, track_title, artist, status, bytes, _data, times. */
        public static final String TABLE = "download_item";

        public static Uri getContentUri() {
            return Uri.parse("content://com.baidu.music.download/" + TABLE);
        }
    }
}
