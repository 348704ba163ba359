/*
 * Stands in for the sign-in agent app's service. Bound with the action ICloudService, doAuth
 * signs the agent's account (ACCOUNT_NAME) in to a cloud: it issues an access token in
 * TokenRegistry, valid for the setting cloudagent.token.lifetime (seconds, default 30 days),
 * writes the account row to CloudAgentProvider and broadcasts com.melrolia.cloudagent.RegisterStatus
 * with STATUS 0 (1 if it failed). Bound with the action AccountAccessToken, it hands out the
 * signed-in account's token. signOut() revokes the token, drops the row and tells the callbacks.
 */
package com.melrolia.cloudagent.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.melrolia.cloudagent.TokenRegistry;
import com.melrolia.cloudagent.provider.CloudAgentProvider;
import com.melrolia.loginservice.aidl.AccountAccessToken;

import java.io.IOException;

public class CloudAgentService extends Service {
    private static final String TAG = "CloudAgentService";
    public static final String ACCOUNT_NAME = "listener";
    private static final String ACCOUNT_TYPE = "com.melrolia.account";
    private static final long DEFAULT_LIFETIME = 30L * 24 * 3600;
    private static final int TOKEN_REJECTED = 1;

    /**
     * Cloud number to cloud name, as the apps named them.
     */
    private final SparseArray<String> mClouds = new SparseArray<String>();
    private final RemoteCallbackList<ICloudServiceCallBack> mCallbacks =
            new RemoteCallbackList<ICloudServiceCallBack>();

    @Override
    public IBinder onBind(Intent intent) {
        return AccountAccessToken.class.getName().equals(intent.getAction()) ? mTokenBinder
                : mCloudBinder;
    }

    private final ICloudService.Stub mCloudBinder = new ICloudService.Stub() {

        @Override
        public void setCloudServer(String appId, int cloud) {
            mClouds.put(cloud, cloudName(appId));
        }

        @Override
        public boolean hasLoginAccount(int cloud) {
            return mClouds.get(cloud) != null && token(mClouds.get(cloud)) != null;
        }

        @Override
        public void doAuth(String appId, int cloud) {
            mClouds.put(cloud, cloudName(appId));
            signIn(cloudName(appId));
        }

        @Override
        public void registerCallback(String appId, ICloudServiceCallBack callback) {
            mCallbacks.register(callback);
        }
    };

    private final AccountAccessToken.Stub mTokenBinder = new AccountAccessToken.Stub() {

        /**
         * The signed-in account's token, or null; with refresh, a token no longer valid is
         * replaced by signing in again.
         */
        @Override
        public String getAccessToken(String packageName, boolean refresh) {
            Cursor cursor = getContentResolver().query(CloudAgentProvider.ACCOUNT_URI,
                    new String[] { "CloudServerName", "Accesstoken" }, null, null, null);
            String cloudName = null;
            String token = null;
            if (cursor.moveToFirst()) {
                cloudName = cursor.getString(0);
                token = cursor.getString(1);
            }
            cursor.close();
            try {
                if (token != null && refresh
                        && (TokenRegistry.account(token) == null || TokenRegistry.expired(token))) {
                    token = signIn(cloudName);
                }
            } catch (IOException e) {
                Log.e(TAG, "token check failed", e);
            }
            return token;
        }

        @Override
        public void setState(int state) {
            if (state == TOKEN_REJECTED) {
                signOut();
            }
        }
    };

    /**
     * An app names itself to the agent as "<package>.<cloud name>"; account rows carry that name.
     */
    private static String cloudName(String appId) {
        return appId.substring(appId.lastIndexOf('.') + 1);
    }

    private String token(String cloudName) {
        Cursor cursor = getContentResolver().query(CloudAgentProvider.ACCOUNT_URI,
                new String[] { "Accesstoken" }, "CloudServerName=?", new String[] { cloudName },
                null);
        String token = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return token;
    }

    private String signIn(String cloudName) {
        String token = null;
        try {
            removeAccounts("CloudServerName=?", new String[] { cloudName });
            token = TokenRegistry.issue(ACCOUNT_NAME,
                    Long.getLong("cloudagent.token.lifetime", DEFAULT_LIFETIME) * 1000);
            ContentValues row = new ContentValues();
            row.put("CloudServerName", cloudName);
            row.put("Accesstoken", token);
            row.put("UserName", ACCOUNT_NAME);
            row.put("DisplayName", ACCOUNT_NAME);
            getContentResolver().insert(CloudAgentProvider.ACCOUNT_URI, row);
            AccountManager.get(this).addAccountExplicitly(new Account(ACCOUNT_NAME, ACCOUNT_TYPE),
                    null, null);
        } catch (IOException e) {
            Log.e(TAG, "sign-in failed", e);
            token = null;
        }
        sendBroadcast(new Intent("com.melrolia.cloudagent.RegisterStatus")
                .putExtra("STATUS", token == null ? 1 : 0));
        return token;
    }

    /**
     * Signs the account out of every cloud: its tokens are revoked, and the apps hear of it.
     */
    private void signOut() {
        try {
            removeAccounts(null, null);
        } catch (IOException e) {
            Log.e(TAG, "sign-out failed", e);
        }
        AccountManager.get(this).removeAccountExplicitly(new Account(ACCOUNT_NAME, ACCOUNT_TYPE));
        sendBroadcast(new Intent("android.intent.action.melrolia.ACCOUNT_LOGOUT"));
        int count = mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mCallbacks.getBroadcastItem(i).serverLoginout();
            } catch (RemoteException e) {
                Log.e(TAG, "callback gone", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void removeAccounts(String selection, String[] selectionArgs) throws IOException {
        Cursor cursor = getContentResolver().query(CloudAgentProvider.ACCOUNT_URI,
                new String[] { "Accesstoken" }, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            TokenRegistry.revoke(cursor.getString(0));
        }
        cursor.close();
        getContentResolver().delete(CloudAgentProvider.ACCOUNT_URI, selection, selectionArgs);
    }
}
