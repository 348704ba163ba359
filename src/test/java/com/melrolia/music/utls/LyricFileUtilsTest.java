/*
 * Checks LyricFileUtils.changeOffset on a GBK-encoded lyric file in a temporary folder.
 */
package com.melrolia.music.utls;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricFileUtilsTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The offset is added to the first [offset:] tag, in the file's own encoding. */
    @Test
    public void changeOffsetAddsToTheFirstTagInTheFilesEncoding() throws Exception {
        File tagged = folder.newFile("a.lrc");
        String gbk = "[ti:\u6708\u4eae\u4ee3\u8868\u6211\u7684\u5fc3]\n[offset:200]\n"
                + "[00:01.00]\u4f60\u95ee\u6211\u7231\u4f60\u6709\u591a\u6df1\uff0c\u6211\u7231\u4f60\u6709\u51e0\u5206\n"
                + "[00:05.00]\u6211\u7684\u60c5\u4e5f\u771f\uff0c\u6211\u7684\u7231\u4e5f\u771f\uff0c\u6708\u4eae\u4ee3\u8868\u6211\u7684\u5fc3\n[offset:7]\n";
        // Written as GBK bytes, so a reader using another charset would garble the text and the
        // comparison would fail.
        Files.write(tagged.toPath(), gbk.getBytes("GBK"));
        // 300 is added to 200, giving 500; the later [offset:7] tag stays as it is.
        LyricFileUtils.changeOffset(tagged.getPath(), 300);
        assertEquals(gbk.replace("[offset:200]", "[offset:500]"),
                new String(Files.readAllBytes(tagged.toPath()), "GBK"));
    }
}
