package com.melrolia.music.lyric;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.charsetdetector.CharsetDetector;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharsetDetectorTest {

    private static final String LYRIC = "[ti:\u6d4b\u8bd5]\n"
            + "[00:01.00]\u4f60\u597d\u4e16\u754c\uff0c\u8fd9\u662f\u4e00\u9996\u6b4c\u7684\u6b4c\u8bcd\n"
            + "[00:02.50]\u6211\u4eec\u4e00\u8d77\u5531\u6b4c\u5427\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The lyric readers decode a file with the encoding named for it. */
    @Test
    public void namedEncodingReadsLyricBack() throws Exception {
        assertEquals(LYRIC, readBack(write("utf8.lrc", LYRIC.getBytes("UTF-8"))));
        assertEquals(LYRIC, readBack(write("gbk.lrc", LYRIC.getBytes("GBK"))));
        // Java's UTF-16 encoder puts a byte-order mark first.
        assertEquals(LYRIC, readBack(write("utf16.lrc", LYRIC.getBytes("UTF-16"))));
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    private static String readBack(File f) throws IOException {
        String encode = CharsetDetector.getEncoding(f.getAbsolutePath());
        return new String(Files.readAllBytes(f.toPath()), encode);
    }
}
