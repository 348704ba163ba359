// Stands in for the online music service's client SDK: logging.
package com.baidu.utils;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
