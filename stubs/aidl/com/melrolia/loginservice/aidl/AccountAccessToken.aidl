// Stands in for the login service's token interface, as the music app calls it.
package com.melrolia.loginservice.aidl;

interface AccountAccessToken {
    String getAccessToken(String packageName, boolean refresh);
    void setState(int state);
}
