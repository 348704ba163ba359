/*
 * Looks up lyrics by scraping a lyric site's HTML search page with regular expressions, and
 * downloads LRC files to local paths. setKeywords stores the query in mKeywords. getSearchPage
 * reads that field, so it must be set before search(int), searchForOne or autoDownload.
 * search(int, LyricInfo) sets it itself. Search results carry download URLs built from matched
 * ids, and download and autoDownload both stream a URL to a file through downloadLrc. The site
 * base URL is read from a system property on every request, with a local default.
 */
package com.melrolia.music.lyric;

import android.util.Log;

import com.melrolia.music.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Lrc123LyricSearcher {
    private static final String TAG = "Lrc123LyricSearcher";
    /**
     * Group 1 captures the lyric id used to build the download URL.
     */
    private static final String GET_PATTERN_ID = "<a\\sclass=\"mr\"href=\"/lrc/(.+?)\\.html\"\\starget=\"_blank\">LRC";
    private static final String GET_PATTERN_SONG = "<a\\sclass=\"mr\"\\shref=\"/\\?field=song&keyword=(.+?)\">";
    private static final String GET_PATTERN_SINGER = "<a\\sclass=\"mr\"\\shref=\"/\\?field=singer&keyword=(.+?)\">";
    /** The lyric site: the system property lrc123.url, by default the stand-in on this machine. */
    private static final String SITE_SETTING = "lrc123.url";
    private static final String SITE_DEFAULT = "http://127.0.0.1:8791";

    /**
     * Milliseconds for the connection timeout and the socket read timeout.
     */
    private static final int REQUEST_TIMEOUT = 20000;
    private static final int RESPONSE_TIMEOUT = 20000;
    private Pattern mIdPattern = Pattern.compile(GET_PATTERN_ID);
    private Pattern mSongPattern = Pattern.compile(GET_PATTERN_SONG);
    private Pattern mArtistPattern = Pattern.compile(GET_PATTERN_SINGER);
    private String mKeywords;

    /**
     * Returns the page body only on HTTP 200; on any other status or any exception it returns
     * null, which callers treat as no results.
     */
    private String getSearchPage() {
        Log.d(TAG, "+getSearchPage");
        String body = null;
        HttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, RESPONSE_TIMEOUT);
            final HttpGet get = new HttpGet(System.getProperty(SITE_SETTING, SITE_DEFAULT) + "/?field=all&keyword="
                    + URLEncoder.encode(getKeywords(), "UTF-8").replace("%2B", "+"));
            client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(get);

            if (response.getStatusLine().getStatusCode() == 200) {
                final HttpEntity entity = response.getEntity();
                body = EntityUtils.toString(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
            Log.e(TAG, "@getSearchPage :" + e);
        } finally {
            if (client != null) {
                // A new client is made per request, so its connection manager is shut down every
                // time.
                client.getConnectionManager().shutdown();
            }
        }
        Log.d(TAG, "-getSearchPage");
        return body;
    }


    public List<SearchResult> search(int maxNum) {
        return search(getSearchPage(), maxNum);
    }

    public List<SearchResult> search(int maxNum, LyricInfo i) {
        setKeywords(i.getTrackName(), i.getArtistName());
        return search(getSearchPage(), maxNum);
    }


    public boolean autoDownload(String storePath) {
        Log.d(TAG, "+autoDownload");
        // Uses the first id match on the page only.
        String id = searchForOne();
        if (id == null) {
            return false;
        }
        return downloadLrc(getLrcDownUrl(id), storePath);
    }

    public boolean download(SearchResult result, String storePath) {
        return downloadLrc(result.getDownloadUrl(), storePath);
    }

    public String searchForOne() {
        return searchForOne(getSearchPage());
    }

    private String searchForOne(String page) {
        String lrcId = null;
        if (page != null) {
            Matcher mMatcher = mIdPattern.matcher(page);
            if (mMatcher.find()) {
                lrcId = mMatcher.group(1);
            }
        }
        Log.d(TAG, "-getLrcId lrcId = " + lrcId);
        return lrcId;
    }

    private List<SearchResult> search(String page, int maxNum) {
        List<SearchResult> list = new ArrayList<SearchResult>();
        if (page != null) {
            Matcher idMatcher = mIdPattern.matcher(page);
            Matcher songMatcher = mSongPattern.matcher(page);
            Matcher artistMatcher = mArtistPattern.matcher(page);
            // The nth id, song and artist matches are taken as one result; the loop stops as soon
            // as any of the three patterns runs out.
            while (idMatcher.find() && songMatcher.find() && artistMatcher.find()) {
                // Checked after the finds, so a maxNum of 0 returns an empty list.
                if (list.size() < maxNum) {
                    SearchResult result = new SearchResult();
                    // Each captured field is URL-decoded as UTF-8, then any '+' left is turned
                    // into a space.
                    String id = p2s(decode(idMatcher.group(1)));
                    result.setDownloadUrl(getLrcDownUrl(id));
                    result.setSongName(p2s(decode(songMatcher.group(1))));
                    result.setArtistName(p2s(decode(artistMatcher.group(1))));
                    result.setFrom(R.string.from_lrc123);
                    list.add(result);
                } else {
                    break;
                }
            }
        }
        return list;
    }

    private String p2s(String s) {
        return s.replace('+', ' ');
    }

    private String decode(String str) {
        String result = null;
        try {
            result = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getLrcDownUrl(String id) {
        return System.getProperty(SITE_SETTING, SITE_DEFAULT) + "/download/lrc/" + id + ".aspx";
    }

    public boolean downloadLrc(String lrcurl, String filePath) {
        Log.d(TAG, "+downloadLrc urlStr = " + lrcurl);
        // filePath must contain File.separator, or createDirsIfNeed throws from substring.
        createDirsIfNeed(filePath);
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            // The file is deleted first, so the append-mode stream below starts from an empty
            // file.
            file.delete();
        }

        HttpURLConnection openConnection = null;
        InputStream is = null;
        FileOutputStream fileOut = null;
        int responseCode = 0;
        try {
            URL url = null;
            try {
                url = new URL(lrcurl);
            } catch (Exception e) {
                if (file.exists()) {
                    file.delete();
                }
                e.printStackTrace();
                Log.e(TAG, "-downloadLrc Exception:" + e);
                return false;
            }

            int realReadLength = 0;
            try {
                fileOut = new FileOutputStream(filePath, true);
                openConnection = (HttpURLConnection) url.openConnection();
                openConnection.setConnectTimeout(20 * 1000);
                openConnection.setReadTimeout(20 * 1000);
                openConnection.connect();
                responseCode = openConnection.getResponseCode();
                Log.d(TAG, "-downloadLrc responseCode = " + responseCode);
                if (responseCode == 200) {
                    byte[] tempLine = new byte[1024];
                    is = openConnection.getInputStream();
                    // Copies in 1 KB chunks until end of stream.
                    while ((realReadLength = is.read(tempLine, 0, tempLine.length)) != -1) {
                        fileOut.write(tempLine, 0, realReadLength);
                    }
                    is.close();
                    fileOut.close();
                    Log.d(TAG, "-downloadLrc succeed mFilePath = " + filePath);
                } else {
                    Log.e(TAG, "-downloadLrc response code not 200");
                    // A non-200 response or any failure deletes the partial file and returns
                    // false; true means a full 200 body was written.
                    if (file.exists()) {
                        file.delete();
                    }
                    return false;
                }
            } catch (Exception e1) {
                if (file.exists()) {
                    file.delete();
                }
                e1.printStackTrace();
                Log.e(TAG, "-downloadLrc Exception:" + e1);
                return false;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (openConnection != null) {
                openConnection.disconnect();
            }
        }
        return true;
    }

    private void createDirsIfNeed(String filePath) {
        Log.d(TAG, "+createDirsIfNeed filePath = " + filePath);
        File parent = new File(filePath.substring(0, filePath.lastIndexOf(File.separator)));
        if (!parent.isDirectory() && !parent.mkdirs()) {
            Log.d(TAG, "create dir not successed");
        }
        Log.d(TAG, "-createDirsIfNeed");
    }

    /**
     * ("Let It Be", "The-Beatles") gives "Let+It+Be+The+Beatles": hyphens become spaces, parts are
     * joined by '+', and then runs of whitespace become '+'. Empty parts are skipped.
     */
    public void setKeywords(String... keywords) {
        StringBuilder mBuilder = new StringBuilder(30);
        for (int i = 0; i < keywords.length; i++) {
            if (!"".equals(keywords[i])) {
                mBuilder.append(keywords[i].replace('-', ' '));
                if (i == keywords.length - 1) {
                    break;
                }
                mBuilder.append('+');
            }
        }
        mKeywords = mBuilder.toString().replaceAll("\\s+", "+");
        Log.d(TAG, "-setKeywords mKeywords = " + mKeywords);
    }

    public String getKeywords() {
        return mKeywords;
    }


}
