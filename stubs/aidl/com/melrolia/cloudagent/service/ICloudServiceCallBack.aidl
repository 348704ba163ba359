// Stands in for the sign-in agent app's callback interface: the methods the music app implements.
package com.melrolia.cloudagent.service;

interface ICloudServiceCallBack {
    void resCopyFile(String appid, int iStatus, String strTargetFileName);
    void resCreateFolder(String appid, int iStatus, String strTargetFileName);
    void resDelete(String appid, int iStatus);
    void resDownloadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resDownloaded(String appid, int iState, String strTargetFileName);
    void resDownloadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resListFiles(String appid, int iStatus);
    void resMoveFile(String appid, int iStatus, String strTargetFileName);
    void resOpenFile(String appid, int iState, String strFileName, String strMIMEType);
    void resQuota(String appid, int iState, long usage, long limit);
    void resRename(String appid, int iStatus, String strTargetFileName);
    void resShareLink(String appid, int iState, String strFullPath);
    void resThumbnailPath(String appid, int iStatus, String strFileName);
    void resUploadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resUploaded(String appid, int iState, String strTargetFileName);
    void resUploadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resUserInfo(String appid, String data);
    void serverLoginout();
}
