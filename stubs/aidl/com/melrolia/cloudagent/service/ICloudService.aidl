// Stands in for the sign-in agent app's cloud service interface, as the music app calls it.
package com.melrolia.cloudagent.service;

import com.melrolia.cloudagent.service.ICloudServiceCallBack;

interface ICloudService {
    void setCloudServer(String appId, int cloud);
    boolean hasLoginAccount(int cloud);
    void doAuth(String appId, int cloud);
    void registerCallback(String appId, ICloudServiceCallBack callback);
}
