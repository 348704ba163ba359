package com.melrolia.music.utls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.music.oauth.OAuthToken;

import java.security.SecureRandom;

/**
 * Signs the app in to the online music service with its client credentials. This stand-in for the
 * service's sign-in issues a fresh random token, valid for a day, and answers on the main thread.
 */
public class AuthorizeUtil {

    private static final String TAG = "AuthorizeUtil";

    private static final int STATUS_OK = 0;
    private static final long EXPIRES_IN = 24 * 60 * 60;

    public interface AuthorizeCallback {
        void onAuthorizeComplete(int status, OAuthToken token);
    }

    public static void authorize(Context context, final AuthorizeCallback callback) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        final OAuthToken token = new OAuthToken(hex.toString(), EXPIRES_IN);
        MusicLog.d(TAG, "token issued");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthorizeComplete(STATUS_OK, token);
            }
        });
    }
}
