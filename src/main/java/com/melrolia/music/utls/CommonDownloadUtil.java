package com.melrolia.music.utls;

import com.melrolia.music.lyric.Lrc123LyricSearcher;

public class CommonDownloadUtil {

    /**
     * Fetches url into destPath over HTTP; true only after a complete copy. The lyric searcher's
     * download already does this (directories made, old file replaced, partial file deleted).
     */
    public static boolean downloadFile(String url, String destPath) {
        return new Lrc123LyricSearcher().downloadLrc(url, destPath);
    }
}
