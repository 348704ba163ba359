package com.melrolia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringParserTest {

    /** Tag text whose Big5 or CP1251 bytes were read as Latin-1 is decoded again. */
    @Test
    public void redecodesLatin1TagText() throws Exception {
        StringParser parser = new StringParser();
        String big5 = new String("\u4e2d\u6587".getBytes("Big5"), "ISO-8859-1");
        assertTrue(parser.isNeedToTransfer(big5));
        assertEquals("\u4e2d\u6587", parser.changeToBig5(big5));

        String cp1251 = new String("\u041c\u0438\u0440".getBytes("CP1251"), "ISO-8859-1");
        assertEquals("\u041c\u0438\u0440", parser.changeToCP1251(cp1251));
    }

    @Test
    public void textAlreadyWideNeedsNoTransfer() {
        StringParser parser = new StringParser();
        assertFalse(parser.isNeedToTransfer("\u4e2d\u6587"));
        assertTrue(parser.isChinese("\u4e2d"));
        assertFalse(parser.isChinese("abc"));
    }
}
