// Stands in for the online music service's client SDK: text helpers.
package com.baidu.utils;

public class TextUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
