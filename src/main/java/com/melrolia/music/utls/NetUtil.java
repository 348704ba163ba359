package com.melrolia.music.utls;

import android.content.Context;

import com.baidu.utils.NetworkUtil;

public class NetUtil {

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetworkConnected(context);
    }
}
