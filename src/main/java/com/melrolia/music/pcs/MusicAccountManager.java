/*
 * Keeps one process-wide manager that binds to the cloud agent service, tracks the signed-in cloud
 * account stored in the agent's content provider, passes that account's access token to
 * FavoriteManager, and tells registered observers when the account changes. The constructor starts
 * the bind and registers a receiver for the register-status broadcast. Once the service connects,
 * the manager checks the login state and registers a callback with it. getAccount and checkAccount
 * read the provider into the shared mCurrentAccount cache, which getAccesstoken prefers.
 * destroyManager undoes the receiver, the bind and the observer list, and getInstance builds a new
 * manager once mContext has been cleared.
 */
package com.melrolia.music.pcs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;

public class MusicAccountManager {
	private static final String TAG = "MusicAccountManager";
	public static final int CLOUDAGENT_SUCCESS = 0;
	public static final String MUSIC_IDENTIFY_APPID_BAIDU = "com.melrolia.music.Baidu";
	/**
	 * Observers called by notifyChange. registAccountChangeObv keeps one entry per equal observer,
	 * and destroyManager empties the list.
	 */
	private ArrayList<AccountObv> mAccountObv;
	public final static int CLOUD_BAIDU = 2;

	/**
	 * Called through notifyChange after a successful register-status broadcast, and from
	 * checkAccount whenever it finds an account row or clears the cached one.
	 */
	public static interface AccountObv {
		public void onAccountChange();
	}

	/**
	 * Mutable snapshot of one provider row. The single cached instance in mCurrentAccount is
	 * overwritten in place, so a caller holding a reference sees later updates.
	 */
	public class AccountInfo {
		public String mAccountName;
		public String mAccessToken;
		public long mAccountID;
		public int mAccountType;
	}

	/**
	 * Singleton; creation and replacement happen under mLock in getInstance.
	 */
	private static MusicAccountManager sAccountManager = null;
	private static Object mLock = new Object();
	private Context mContext;
	public final Uri mAccountUri = Uri
			.parse("content://com.melrolia.cloudagent.provider.cloudagent/account");
	public ICloudService mCloudService = null;

	/**
	 * bindService completes asynchronously, so mCloudService stays null until onServiceConnected
	 * runs. Until then, the methods that need the service log and return false, null or nothing.
	 */
	private MusicAccountManager(Context context) {
		MusicLog.i(TAG, "MusicAccountManager");
		mContext = context;

		// start Cloudagent
		Intent intent = new Intent();
		// Implicit intent whose action is the fully qualified name of the ICloudService interface.
		intent.setAction(ICloudService.class.getName());

		mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		mAccountObv = new ArrayList<AccountObv>();

		registAccessReceiver(context);

	}

	/**
	 * Builds a manager when none exists or when the previous one has a null mContext.
	 * destroyManager clears mContext only if the service was bound, so only then does a destroyed
	 * instance get rebuilt without reCreate. With reCreate, the current instance is torn down
	 * first and then replaced. A null context is only logged, and construction still goes ahead.
	 */
	public static MusicAccountManager getInstance(Context context, boolean reCreate) {
		if (context == null) {
			MusicLog.e("You should create manager instance first!");
		}
		synchronized (mLock) {
			if (sAccountManager == null || sAccountManager.mContext == null) {
				sAccountManager = new MusicAccountManager(context);
			} else if (reCreate) {
				sAccountManager.destroyManager();
				sAccountManager = new MusicAccountManager(context);
			}
			return sAccountManager;
		}
	}

	private void registAccessReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melrolia.cloudagent.RegisterStatus");
		context.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Bundle.getInt returns 0 when "STATUS" is missing, and 0 equals CLOUDAGENT_SUCCESS,
			// so a bundle without the key counts as a successful login.
			if (intent.getAction().equals("com.melrolia.cloudagent.RegisterStatus")) {

				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					int iResult = bundle.getInt("STATUS");
					if (iResult == CLOUDAGENT_SUCCESS) {
						MusicLog.e("LoginStatus", " Login in Success !!!!!!!");
						// Served from mCurrentAccount when it is cached; otherwise getAccount
						// reads the provider.
						String accesstoken = getAccesstoken(CLOUD_BAIDU);
						MusicLog.e("LoginStatus", " Login in Success !!has accesstoken = " + !TextUtils.isEmpty(accesstoken));
						if (!TextUtils.isEmpty(accesstoken)) {
							MusicLog.e("LoginStatus", " Login in Success !!set accesstoken to FavoriteManager");
							FavoriteManager.getInstance(mContext).setAccessToken(accesstoken);
						}
						// Observers are notified after success even when no token was found.
						notifyChange();
					}
				}
			}
		}

	};

	/**
	 * unregisterReceiver throws if the receiver is not registered, so a repeated destroy only logs
	 * here. mCurrentAccount is left as it is.
	 */
	private void destroyManager() {
		MusicLog.i(TAG, "destroyManager");
		if (mContext != null && mBroadcastReceiver != null) {
			try {
				mContext.unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				MusicLog.e(TAG, "destroyManager unregisterReceiver error:" + e);
			}
		}

		if (mContext != null && mCloudService != null) {
			mContext.unbindService(mServiceConnection);
			mContext = null;
		}

		mCloudService = null;

		mAccountObv.clear();
	}

	/**
	 * Tears down the current manager but keeps the static reference; getInstance decides whether
	 * to reuse it.
	 */
	public static void destroyInstance() {
		MusicLog.i(TAG, "destroyInstance");
		if (sAccountManager != null) {
			sAccountManager.destroyManager();
		}

	}

	/**
	 * Always checks the CLOUD_BAIDU server whatever accountType is passed, selecting that server
	 * on the agent before each query. As a side effect, a found account's token is pushed to
	 * FavoriteManager.
	 */
	public boolean isAccountLogin(int accountType) {
		if (mCloudService == null) {
			MusicLog.e("Music didn't bind the cloud service!");
			return false;
		}
		try {
			mCloudService.setCloudServer(MUSIC_IDENTIFY_APPID_BAIDU, CLOUD_BAIDU);
			if (mCloudService.hasLoginAccount(CLOUD_BAIDU)) {
				String accesstoken = getAccesstoken(CLOUD_BAIDU);
				if (!TextUtils.isEmpty(accesstoken)) {
					FavoriteManager.getInstance(mContext).setAccessToken(accesstoken);
				}
				return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts doAuth only when the agent reports no logged-in account. It returns without waiting
	 * for a result.
	 */
	public void login(int accoutType) {
		if (mCloudService == null) {
			MusicLog.e("Music didn't bind the cloud service!");
			return;
		}
		try {
			mCloudService.setCloudServer(MUSIC_IDENTIFY_APPID_BAIDU, CLOUD_BAIDU);
			if (!mCloudService.hasLoginAccount(CLOUD_BAIDU)) {
				mCloudService.doAuth(MUSIC_IDENTIFY_APPID_BAIDU, CLOUD_BAIDU);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cached account answers only for its own type. For example, with a cached type 2 account, a
	 * request for type 3 returns null without querying the provider. Only an empty cache falls
	 * through to getAccount.
	 */
	public String getAccesstoken(int accountType) {
		String strAccToken = null;

		if (mCurrentAccount != null) {
			if (mCurrentAccount.mAccountType == accountType) {
				strAccToken = mCurrentAccount.mAccessToken;
			}
		} else {
			AccountInfo accountInfo = getAccount(accountType);
			if (accountInfo != null) {
				strAccToken = accountInfo.mAccessToken;
			}
		}
		return strAccToken;
	}

	/**
	 * Cached account shared by getAccount, checkAccount and getAccesstoken. It is cleared by the
	 * serverLoginout callback and whenever a provider query finds no row or returns no cursor.
	 */
	private AccountInfo mCurrentAccount;

	/**
	 * Returns the cache immediately when it is set, so the provider is read only while the cache
	 * is empty. Only CLOUD_BAIDU maps to a server name for the selection.
	 */
	public AccountInfo getAccount(int accountType) {

		AccountInfo accountInfo = null;

		if (mContext == null) {
			MusicLog.e(TAG, "getAccount mContext is null,may be destoryed");
			return null;
		}

		if (mCloudService == null) {
			MusicLog.e("Music didn't bind the cloud service!");
			return null;
		}

		if (mCurrentAccount != null) {
			return mCurrentAccount;
		}

		String strCloud = null;

		switch (accountType) {
		case CLOUD_BAIDU:
			strCloud = "Baidu";
			break;
		default:
			break;
		}

		Cursor cursor = mContext.getContentResolver().query(mAccountUri,
				new String[] { "_id", "CloudServerName", "Accesstoken", "UserName", "DisplayName" },
				"(CloudServerName =?)", new String[] { strCloud }, null);
		if (cursor != null) {

			if (cursor.getCount() > 0) {

				// If several rows match, only the first one is used.
				cursor.moveToFirst();
				String accessToken = cursor.getString(cursor.getColumnIndex("Accesstoken"));
				Long accountID = cursor.getLong(cursor.getColumnIndex("_id"));
				String accountName = cursor.getString(cursor.getColumnIndex("UserName"));
				MusicLog.i("Get account id : " + accountID);

				if (mCurrentAccount == null) {
					mCurrentAccount = new AccountInfo();
				} else {
					if (mCurrentAccount.mAccountID == accountID
							&& mCurrentAccount.mAccountName.equals(accountName)
							&& mCurrentAccount.mAccessToken.equals(accessToken)) {
						cursor.close();
						return mCurrentAccount;
					}
				}
				mCurrentAccount.mAccessToken = accessToken;
				mCurrentAccount.mAccountName = accountName;
				mCurrentAccount.mAccountID = accountID;
				mCurrentAccount.mAccountType = accountType;
			} else {
				// No matching row clears the cache, so the method returns null.
				mCurrentAccount = null;
			}

			cursor.close();
			accountInfo = mCurrentAccount;
		} else {
			mCurrentAccount = null;
		}

		return accountInfo;
	}

	/**
	 * contains uses equals, so adding the same observer twice leaves one entry.
	 */
	public void registAccountChangeObv(AccountObv obv) {
		if (mAccountObv != null) {
			if (!mAccountObv.contains(obv)) {
				mAccountObv.add(obv);
			}
		}
	}

	public void unRegistAccountChangeObv(AccountObv obv) {
		if (mAccountObv != null) {
			if (mAccountObv.contains(obv)) {
				mAccountObv.remove(obv);
			}
		}
	}

	// here obv will not be removed
	public void checkAccount(int accountType) {
		// Unlike getAccount, this always re-reads the provider. It notifies observers when the row
		// is unchanged or updated, but on an empty result it notifies only if an account had been
		// cached.
		if (mContext == null) {
			MusicLog.e(TAG, "getAccount mContext is null,may be destoryed");
			return;
		}

		if (mCloudService == null) {
			MusicLog.e("Music didn't bind the cloud service!");
			return;
		}

		String strCloud = null;

		switch (accountType) {
		case CLOUD_BAIDU:
			strCloud = "Baidu";
			break;
		default:
			break;
		}

		Cursor cursor = mContext.getContentResolver().query(mAccountUri,
				new String[] { "_id", "CloudServerName", "Accesstoken", "UserName", "DisplayName" },
				"(CloudServerName =?)", new String[] { strCloud }, null);
		if (cursor != null) {

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				String accessToken = cursor.getString(cursor.getColumnIndex("Accesstoken"));
				Long accountID = cursor.getLong(cursor.getColumnIndex("_id"));
				String accountName = cursor.getString(cursor.getColumnIndex("UserName"));
				MusicLog.i("Get account id : " + accountID);

				if (mCurrentAccount == null) {
					mCurrentAccount = new AccountInfo();
				} else {
					if (mCurrentAccount.mAccountID == accountID
							&& mCurrentAccount.mAccountName.equals(accountName)
							&& mCurrentAccount.mAccessToken.equals(accessToken)) {
						cursor.close();
						// Observers are told even though nothing changed, so callers can use
						// checkAccount as a refresh signal.
						notifyChange();
						return;
					}
				}
				mCurrentAccount.mAccessToken = accessToken;
				mCurrentAccount.mAccountName = accountName;
				mCurrentAccount.mAccountID = accountID;
				mCurrentAccount.mAccountType = accountType;
				notifyChange();
			} else {
				if (mCurrentAccount != null) {
					mCurrentAccount = null;
					notifyChange();
				}
			}

			cursor.close();
		} else {
			// A null cursor drops the cache without notifying anyone.
			mCurrentAccount = null;
		}
	}

	private void notifyChange() {
		if (mAccountObv != null) {
			if (mAccountObv.size() != 0) {
				// The size is re-read on each pass, so an observer added during a callback is
				// called in the same loop.
				for (int i = 0; i < mAccountObv.size(); i++) {
					mAccountObv.get(i).onAccountChange();
				}
			}
		}
	}

	/**
	 * Every method here is empty except serverLoginout. That one clears the cache without calling
	 * notifyChange, so observers are not told of the logout.
	 */
	private ICloudServiceCallBack mCallback = new ICloudServiceCallBack.Stub() {

		@Override
		public void resCopyFile(String appid, int iStatus, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resCreateFolder(String appid, int iStatus, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resDelete(String appid, int iStatus) throws RemoteException {

		}

		@Override
		public void resDownloadcancel(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {

		}

		@Override
		public void resDownloaded(String appid, int iState, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resDownloadprogress(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {

		}

		@Override
		public void resListFiles(String appid, int iStatus) throws RemoteException {

		}

		@Override
		public void resMoveFile(String appid, int iStatus, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resOpenFile(String appid, int iState, String strFileName, String strMIMEType)
				throws RemoteException {

		}

		@Override
		public void resQuota(String appid, int iState, long usage, long limit)
				throws RemoteException {

		}

		@Override
		public void resRename(String appid, int iStatus, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resShareLink(String appid, int iState, String strFullPath)
				throws RemoteException {

		}

		@Override
		public void resThumbnailPath(String appid, int iStatus, String strFileName)
				throws RemoteException {

		}

		@Override
		public void resUploadcancel(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {

		}

		@Override
		public void resUploaded(String appid, int iState, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resUploadprogress(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {

		}

		@Override
		public void resUserInfo(String appid, String data)
				throws RemoteException {

		}

		@Override
		public void serverLoginout() throws RemoteException {
			mCurrentAccount = null;
			MusicLog.d("MusicAccountManager", "Baidu account log out!");
		}
	};
	
	
	
	/**
	 * After binding, this stores the proxy, checks the login through isAccountLogin (which already
	 * pushes any token), and then registers mCallback so logout events arrive through
	 * serverLoginout.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mCloudService = ICloudService.Stub.asInterface(iBinder);
			if (mCloudService != null) {
				if (isAccountLogin(CLOUD_BAIDU)) {
					String accessToken = getAccesstoken(CLOUD_BAIDU);
					if (accessToken != null) {
						MusicLog.i("The access token is received");
						FavoriteManager.getInstance(mContext).setAccessToken(accessToken);
					}
				}
				
				try {
					mCloudService.registerCallback(MUSIC_IDENTIFY_APPID_BAIDU, mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the proxy makes the service-dependent methods return early until the
			// connection is re-established.
			mCloudService = null;
		}
	};


}
