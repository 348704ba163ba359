/*
 * Turns lyric text into a time-ordered list of LyricSentence objects and hands it to a registered
 * OnParseListener. Text comes either from a file (readerLyric picks a charset and joins the lines)
 * or straight into init. For LRC input, init sends each line to parseLine, which turns time tags
 * into sentences through parseTime and getMillisecond. reSetSentenceList then sorts the list,
 * chains end times and drops blank lines. One shared instance holds the sentence list and the
 * offset state; init resets both at the start of every parse.
 */
package com.melrolia.music.lyric;

import android.text.TextUtils;
import android.util.Log;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;
import info.monitorenter.cpdetector.io.UnicodeDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.charsetdetector.CharsetDetector;

public class FihLyricParse {

    private static final String TAG = "FihLyricParse";
    private OnParseListener mListener;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FihLyricParse fihLyricParseInstance = null;
    /**
     * This same list object is passed to the listener, and the next init clears it in place.
     */
    private List<LyricSentence> mFihLyricSentenceList = new ArrayList<LyricSentence>();

    /**
     * True once an offset tag has been read; only the first such tag in a parse is used.
     */
    private boolean mOffset = false;
    private static final String OFFSET = "offset:";
    /**
     * Added by getMillisecond to each time parsed after the offset tag, so time tags read before
     * it get no shift.
     */
    private long mOffSetTime = 0;


    private  FihLyricParse() {
        super();
    }

    public static FihLyricParse getInstance() {
        if (fihLyricParseInstance == null) {
            synchronized (FihLyricParse.class) {
                if (fihLyricParseInstance == null) {
                    fihLyricParseInstance = new FihLyricParse();
                }
            }
        }
        return fihLyricParseInstance;
    }

    public void readerLyric(File f, boolean isLrc) {
        // TextUtils.isEmpty covers both null and "", so an undetected charset falls back to UTF-8.
        String encode = CharsetDetector.getEncoding(f.getAbsolutePath());

        Log.d(TAG, "@readerLyric encoder = " + encode);
        if (TextUtils.isEmpty(encode)) {
            encode = "UTF-8";
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), encode));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "@readerLyric UnsupportedEncodingException " + e.getMessage());
            return;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "@readerLyric FileNotFoundException " + e.getMessage());
            return;
        }

        try {
            StringBuilder content = new StringBuilder();
            String temp;
            // readLine strips line terminators; re-adding '\n' lets init split the text back into
            // the same lines.
            while ((temp = bufferedReader.readLine()) != null) {
                Log.d(TAG, "@readerLyric temp = " + temp);
                content.append(temp).append('\n');
            }
            init(content.toString(), isLrc);
        } catch (IOException e) {
            Log.e(TAG, "@readerLyric IOException" + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException" + e.getMessage());
                }
            }
        }
    }

    /**
     * Collapses the detected charset to GBK or UTF-8: Big5 and GB18030 become GBK, and every other
     * result or a failed detection becomes UTF-8.
     */
    private String detectEncoder(File f) {
        String code = null;
        final CodepageDetectorProxy detector = CodepageDetectorProxy
                .getInstance();
        detector.add(new ParsingDetector(false));
        detector.add(JChardetFacade.getInstance());
        detector.add(ASCIIDetector.getInstance());
        detector.add(UnicodeDetector.getInstance());
        java.nio.charset.Charset charset = null;
        try {
            charset = detector.detectCodepage(f.toURL());
            code = charset.name();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.v(TAG, "@readerLyric file code =" + code);
        if (code != null) {
            if ("Big5".equals(code) || "GB18030".equals(code)) {
                code = "GBK";
            }

            if (!"GBK".equals(code)) {
                code = "UTF-8";
            }
        } else {
            Log.v(TAG, "file code = unknow");
            code = "UTF-8";
        }
        return code;
    }

    public void init(String content, boolean islrc) {
        clearInstance();
        // Blank input yields a single placeholder sentence that spans MIN_VALUE to MAX_VALUE, so
        // it covers any playback time.
        if (content == null || content.trim().equals("")) {
            mFihLyricSentenceList.add(new LyricSentence("Content empty",
                    Integer.MIN_VALUE, Integer.MAX_VALUE));
        } else {
            try {
                java.io.BufferedReader br = new java.io.BufferedReader(
                        new StringReader(content));
                String temp = "";
                while ((temp = br.readLine()) != null) {
                    if (islrc) {
                        parseLine(temp.trim());
                    } else {
                        // In plain-text mode each trimmed line, empty ones included, becomes a
                        // sentence with begin and end time 0.
                        mFihLyricSentenceList.add(new LyricSentence(temp.trim(),
                                0, 0));
                    }
                }
                br.close();
                if (islrc) {
                    reSetSentenceList();
                } else {
                    buildTxtSentenceList();
                }
            } catch (Exception e) {
                Log.v(TAG, "Exception:  " + e.getMessage());
            }
        }
        // Runs on the caller's thread, even after a logged exception, with whatever the list holds
        // at that point.
        if (mListener != null) {
            mListener.onParseComplete(islrc, mFihLyricSentenceList);
        }
    }

    private void reSetSentenceList() {
        sortSentenceList();
        if (mFihLyricSentenceList.size() == 0) {
            mFihLyricSentenceList.add(new LyricSentence("Content empty", 0,
                    Integer.MAX_VALUE));
        } else {
            // End times must be set before empty lines are removed, so a blank line's begin time
            // still ends the sentence before it.
            resetEndTimeToSentences();
            if (mFihLyricSentenceList.size() > 0) {
                LyricSentence ss = mFihLyricSentenceList.get(mFihLyricSentenceList.size() - 1);
                // The last sentence has no successor, so it stays open until MAX_VALUE.
                ss.setEndTime(Integer.MAX_VALUE);
            }
            removeEmptySentenceInList();
        }
    }

    /**
     * Each sentence ends 1 ms before the next one begins; with begins 1000 and 3000, the first
     * gets end 2999.
     */
    private void resetEndTimeToSentences() {
        for (int i = 0; i < mFihLyricSentenceList.size(); i++) {
            LyricSentence next = null;
            if (i + 1 < mFihLyricSentenceList.size()) {
                next = mFihLyricSentenceList.get(i + 1);
            }
            LyricSentence now = mFihLyricSentenceList.get(i);
            if (null != next) {
                now.setEndTime(next.getBeginTime() - 1);
            }
        }
    }

    private void sortSentenceList() {
        // do sort
        Collections.sort(mFihLyricSentenceList,
                new Comparator<LyricSentence>() {
                    @Override
                    public int compare(LyricSentence lhs, LyricSentence rhs) {
                        // Ascending by begin time; Collections.sort is stable, so equal times keep
                        // their order from the file.
                        return (int) (lhs.getBeginTime() - rhs.getBeginTime());
                    }
                });

    }

    private void removeEmptySentenceInList() {
        // remove
        for (Iterator<LyricSentence> it = mFihLyricSentenceList.iterator(); it
                .hasNext(); ) {
            if ("".equals(it.next().getContent())) {
                it.remove();
            }
        }
    }

    /**
     * parse lyric
     * filtering [***]
     */
    private void parseLine(String line) {
        if (line == null || line.equals(""))
            return;
        // The lookbehind and lookahead take the text inside each bracket pair without the
        // brackets; the lazy .*? keeps adjacent tags apart.
        Pattern p = Pattern.compile("(?<=\\[).*?(?=\\])");
        Matcher m = p.matcher(line);
        List<String> temp = new ArrayList<String>();
        int leng = 0;
        while (m.find()) {
            String s = m.group();
            Log.d(TAG, "@parseLine line = " + line + ",s = " + s);
            temp.add(s);
            // The +2 counts the two brackets, so leng is the width of the tags; this assumes the
            // tags sit together at the start of the line.
            leng += (s.length() + 2);
            if (!mOffset && s.startsWith(OFFSET)) {
                mOffset = true;
                // "[offset:500]" gives mOffSetTime 500; a value that is not a number sets it to 0.
                String s1 = s.substring(OFFSET.length(), s.length());
                try {
                    mOffSetTime = Integer.parseInt(s1);
                } catch (NumberFormatException e) {
                    mOffSetTime = 0;
                }
                Log.v(TAG, "mOffSet = " + mOffSetTime);
            }
        }
        // Clamped so substring cannot run past the end of the line.
        if (leng > line.length()) {
            leng = line.length();
        }
        // "[00:12.34][01:02.00]Hello" gives leng 20 and content "Hello", which produces two
        // sentences at 12340 and 62000 ms.
        String content = line.substring(leng);
        for (String str : temp) {
            long t = parseTime(str);
            // Tags that are not times, such as "ti:Title" or the offset tag itself, fail to parse
            // and add no sentence.
            if (t != -1) {
                mFihLyricSentenceList.add(new LyricSentence(content, t));
            }
        }
    }

    /**
     * get ms
     *
     * @param time mm:ss.ms
     * @return the time in ms, or -1 if it can't be parsed
     */
    private long parseTime(String time) {
        long result = -1;
        // Splits on ':' or '.', so "01:02.50" becomes [01, 02, 50] and "01:02" becomes [01, 02].
        String[] ss = time.split("\\:|\\.");
        if (ss.length == 2) {
            try {
                int a = Integer.parseInt(ss[0]);
                int b = Integer.parseInt(ss[1]);
                if (a >= 0 && b >= 0 && b < 60) {
                    result = getMillisecond(a, b, 0);
                } else {
                    // Thrown only to reach the empty catch below, leaving result at -1.
                    throw new RuntimeException("error time parse");
                }
            } catch (Exception e) {

            }
        } else if (ss.length == 3) {
            try {
                int a = Integer.parseInt(ss[0]);
                int b = Integer.parseInt(ss[1]);
                int c = Integer.parseInt(ss[2]);
                // The third field is hundredths of a second, limited to 0–99.
                if (a >= 0 && b >= 0 && b < 60 && c >= 0 && c <= 99) {
                    result = getMillisecond(a, b, c);
                } else {
                    throw new RuntimeException("error time parse");
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    private long getMillisecond(int minute, int second, int millisecond) {
        // (60*1 + 2)*1000 + 10*50 = 62500 ms for "01:02.50", plus any offset.
        return (60 * minute + second) * 1000L + 10 * millisecond + mOffSetTime;
    }

    /**
     * Shifts every sentence by the given time, unless there is only one.
     */
    private void adjustTime(int time) {
        // A list of one is left alone, which covers the placeholder sentence.
        if (mFihLyricSentenceList.size() == 1) {
            return;
        }
        for (LyricSentence s : mFihLyricSentenceList) {
            s.setBeginTime(s.getBeginTime() - time);
            s.setEndTime(s.getEndTime() - time);
        }
    }

    /**
     * Clear instance
     */
    private void clearInstance() {
        // Resets the offset so one file's offset tag does not shift the next parse.
        mFihLyricSentenceList.clear();
        mOffset = false;
        mOffSetTime = 0;
    }

    private void buildTxtSentenceList() {
        // Plain-text mode adds empty lines too, so this is reached only when the text had no lines
        // at all.
        if (mFihLyricSentenceList.size() == 0) {
            mFihLyricSentenceList.add(new LyricSentence("Content empty", 0,
                    Integer.MAX_VALUE));
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setParseedListener(OnParseListener l) {
        this.mListener = l;
    }

    public interface OnParseListener {
        public void onParseComplete(boolean isLrc, List<LyricSentence> sent);
    }
}
