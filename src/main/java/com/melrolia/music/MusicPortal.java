/*
 * Runs app-wide startup once per process. It sets up image loading, requests an OAuth token,
 * clears stale download records, creates the download manager and stores a flag for
 * MediaPlaybackService.
 */
package com.melrolia.music;

import android.app.Application;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.oauth.OAuthToken;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.provider.DownLoadUtil;
import com.melrolia.music.utls.AuthorizeUtil;
import com.melrolia.music.utls.MusicLog;

public class MusicPortal extends Application {

    private static final String TAG = "MusicPortal";

    public void onCreate() {
        super.onCreate();

        // A failed init is only logged, so the remaining startup steps still run.
        try {
            ImageManager.init(this);
        } catch (Exception e) {
            MusicLog.e(TAG, "ImageManager.init error:" + e);
        }

        AuthorizeUtil.authorize(this, new AuthorizeUtil.AuthorizeCallback() {
            @Override
            public void onAuthorizeComplete(int status, OAuthToken token) {
                MusicLog.d(TAG, "@getClientCredentialsTokenAsync status : " + status);
                if (token != null) {
                    MusicLog.d(TAG, "@getClientCredentialsTokenAsync token : " + token);
                }
            }
        });
        
        // clear invalid download records
        DownLoadUtil.clearInvalidDownloadRecord(getApplicationContext());
        // The download manager starts with the app: the download buttons reach it without a
        // context, and it takes up the downloads left unfinished.
        MyDownloadManager.getInstance(getApplicationContext());
        // Computed once at startup from MusicUtils.ishasAm3dAPk and kept in a static field of
        // MediaPlaybackService.
        MediaPlaybackService.misAm3dAPKexist = MusicUtils
                .ishasAm3dAPk(getApplicationContext());
    }

}
