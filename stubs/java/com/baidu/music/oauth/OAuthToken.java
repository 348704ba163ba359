// Stands in for the online music service's client SDK: an access token.
package com.baidu.music.oauth;

public class OAuthToken {
    private final String mAccessToken;
    private final long mExpiresIn;

    /** expiresIn: seconds the token stays valid. */
    public OAuthToken(String accessToken, long expiresIn) {
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
    }

    @Override
    public String toString() {
        return "OAuthToken[" + mAccessToken + ", expires in " + mExpiresIn + " s]";
    }
}
