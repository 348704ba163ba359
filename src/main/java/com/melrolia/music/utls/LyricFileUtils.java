/*
 * Edits lyric files in place. changeOffset reads the whole file in its detected charset, changes
 * or inserts an offset tag, and writes the text back in that same charset. deleteFile removes a
 * file and reports whether it did.
 */
package com.melrolia.music.utls;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.charsetdetector.CharsetDetector;

public class LyricFileUtils {

    private static final String TAG = "LyricFileUtils";
    private static final Pattern OFFSET = Pattern.compile("\\[offset:([^\\]]*)\\]");

    /**
     * Adds offsetMs to the lyric file's first [offset:N] tag, or puts one at the top. The parser
     * adds that tag to every later time, as the lyric view adds its offset to each begin time.
     */
    public static void changeOffset(String lrcPath, int offsetMs) {
        File file = new File(lrcPath);
        // UTF-8 is used when the detector names no charset.
        String encode = CharsetDetector.getEncoding(lrcPath);
        if (TextUtils.isEmpty(encode)) {
            encode = "UTF-8";
        }
        try {
            StringBuilder content = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), encode));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined again with '\n', so CRLF endings become LF, and a file
                    // without a final newline gains one.
                    content.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            String text = content.toString();
            Matcher m = OFFSET.matcher(text);
            if (m.find()) {
                long old;
                try {
                    // The value is trimmed, and text that is not a number counts as 0. For
                    // example, "[offset: 300 ]" with offsetMs -100 becomes "[offset:200]", and
                    // "[offset:abc]" with 200 becomes "[offset:200]".
                    old = Long.parseLong(m.group(1).trim());
                } catch (NumberFormatException e) {
                    old = 0;
                }
                text = text.substring(0, m.start()) + "[offset:" + (old + offsetMs) + "]"
                        + text.substring(m.end());
            } else {
                // Without a tag, a new tag line goes above the first line of the file.
                text = "[offset:" + offsetMs + "]\n" + text;
            }
            // The file is overwritten in the same charset it was read with.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), encode);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Failures are only logged; the caller gets no result.
            MusicLog.e(TAG, "@changeOffset " + e);
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false both when the file is missing and when the delete fails.
        return file.exists() && file.delete();
    }
}
