/*
 * Runs as a bindable Android service that links the music app to a login service exposing
 * AccountAccessToken and to the system AccountManager accounts of type "com.melrolia.account".
 * onCreate stores the instance in sMe, binds the login service and registers for token-refresh and
 * logout broadcasts. When the service connects, and later on a successful refresh broadcast or in
 * authorizeAccount, a token is fetched and handed to FavoriteManager. The outcome is reported to a
 * single LoginListener. Clients reach the instance through AccountServiceBinder or getInstance,
 * and the token is cached in mAccessToken until logout or setAccessTokenError.
 */
package com.melrolia.music.pcs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrolia.loginservice.aidl.AccountAccessToken;
import com.melrolia.music.utls.MusicLog;

public class MusicAccountManagerService extends Service {
	/**
	 * Values compared against the result-type extra of the refresh broadcast.
	 */
	public static final int LOGIN_SUCESS = 3;
	public static final int LOGIN_FAIL = 4;
	public static final int LOGIN_CANCEL = 5;

	/**
	 * The first created instance. It serves as the Context for AccountManager and as the
	 * package-name source, and onDestroy clears it only if it points to that same instance.
	 */
	private static MusicAccountManagerService sMe = null;
	private AccountAccessToken mService = null;
	private AccountServiceBinder mBinder = new AccountServiceBinder();
	private String mAccessToken;
	private LoginListener mLoginListener;
	/**
	 * Accounts from the most recent isLogined call; getAccoutnName reads the first one.
	 */
	private Account[] mAryAccounts;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (sMe == null) {
			sMe = this;
		}
		Intent intent = new Intent(
				AccountAccessToken.class.getName());
		// The bind is asynchronous, so mService is null until the connection callback runs.
		bindService(intent, mAccountService, Service.BIND_AUTO_CREATE);
		registAccessReceiver();
	}

	private void registAccessReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.REFRESH_ACCESS_TOKEN");
		intentFilter.addAction("android.intent.action.melrolia.ACCOUNT_LOGOUT");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public static MusicAccountManagerService getInstance() {
		return sMe;
	}

	public class AccountServiceBinder extends Binder {

		/**
		 * Returns the static instance, so it yields null after onDestroy.
		 */
		public MusicAccountManagerService getService() {
			return MusicAccountManagerService.getInstance();
		}
	}

	public interface LoginListener {

		public void onLoginSuccess();

		public void onAuthorizeSuccess();

		public void onAuthorizeFail();

		public void onAuthoricCancel();
	}

	/**
	 * Re-queries AccountManager on every call; with a null context, the previous array is reused.
	 */
	public boolean isLogined(Context context) {
		getAllAccount(context);
		if (mAryAccounts == null || mAryAccounts.length == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing unless an account exists. A token from a connected service is stored, triggers
	 * a favorites reload and reports onAuthorizeSuccess. If there is no service or no token, it
	 * binds again instead. Only a RemoteException reports onAuthorizeFail.
	 */
	public void authorizeAccount() {
		if (isLogined(sMe)) {
			try {
				if (mService != null) {
					mAccessToken = mService.getAccessToken(sMe.getPackageName(),
							true);
					if (mAccessToken != null) {
						MusicLog.i("The access token is received");
						FavoriteManager.getInstance(MusicAccountManagerService.getInstance())
								.setAccessToken(mAccessToken);
						FavoriteManager.getInstance(MusicAccountManagerService.getInstance())
								.getAllFavoriteList();
						if (mLoginListener != null) {
							mLoginListener.onAuthorizeSuccess();
						}
						return;
					}
				}
				// no service or no token yet: bind the login service again
				Intent intent = new Intent(
						AccountAccessToken.class.getName());
				bindService(intent, mAccountService,
						Service.BIND_AUTO_CREATE);
			} catch (RemoteException e) {
				e.printStackTrace();
				if (mLoginListener != null) {
					mLoginListener.onAuthorizeFail();
				}
			}
		}
	}

	/**
	 * A cached token answers at once. Otherwise one fetch is made with the false flag, and the
	 * result depends on whether that fetch produced a token.
	 */
	public boolean isAuthorized() {
		boolean isAuthorized = false;
		if (isLogined(sMe)) {
			if (mAccessToken != null) {
				isAuthorized = true;
			} else {
				if (isLogined(sMe)) {
					try {
						if (mService == null) {
							return isAuthorized;
						}
						mAccessToken = mService.getAccessToken(sMe.getPackageName(),
								false);
						if (mAccessToken != null) {
							MusicLog.i("The access token is received");
							FavoriteManager.getInstance(MusicAccountManagerService.getInstance())
									.setAccessToken(mAccessToken);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (mAccessToken != null) {
					isAuthorized = true;
				}
			}
		}
		return isAuthorized;
	}

	public String getAccoutnName() {
		if (mAryAccounts == null || mAryAccounts.length == 0) {
			return null;
		} else {
			return mAryAccounts[0].name;
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	private void getAllAccount(Context mContext) {
		if (mContext != null) {
			mAryAccounts = AccountManager.get(mContext).getAccountsByType(
					"com.melrolia.account");
		}
	}

	/**
	 * Starts the system add-account flow for this account type, with the calling activity hosting
	 * any UI.
	 */
	public void login(Activity activity) {
		AccountManager.get(activity).addAccount("com.melrolia.account", null,
				null, null, activity, m_fnCallback, null);
	}

	private AccountManagerCallback<Bundle> m_fnCallback = new AccountManagerCallback<Bundle>() {
		// The future is not read, so onLoginSuccess fires whenever the flow finishes, whatever its
		// outcome.
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			if (mLoginListener != null) {
				mLoginListener.onLoginSuccess();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sMe == this) {
			sMe = null;
		}
		unbindService(mAccountService);
		unregisterReceiver(mBroadcastReceiver);
		mBroadcastReceiver = null;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.intent.action.REFRESH_ACCESS_TOKEN")) {
				// A missing extra reads 0, which matches none of the three result codes, so such
				// an intent is ignored.
				int resultType = intent.getIntExtra("baidu_login_result_type", 0);
				if (resultType == LOGIN_SUCESS) {
					try {
						if (mService != null) {
							mAccessToken = mService.getAccessToken(sMe.getPackageName(),
									true);
							if (mAccessToken != null) {
								MusicLog.i("The access token is received");
								FavoriteManager.getInstance(MusicAccountManagerService.getInstance())
										.setAccessToken(mAccessToken);
								FavoriteManager.getInstance(MusicAccountManagerService.getInstance())
										.getAllFavoriteList();
								if (mLoginListener != null) {
									mLoginListener.onAuthorizeSuccess();
								}
							} 
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (resultType == LOGIN_FAIL) {
					if (mLoginListener != null) {
						mLoginListener.onAuthorizeFail();
					}
				} else if (resultType == LOGIN_CANCEL) {
					if (mLoginListener != null) {
						mLoginListener.onAuthoricCancel();
					}
				}

			} else if (intent.getAction().equals("android.intent.action.melrolia.ACCOUNT_LOGOUT")) {	
				// Clears only the local token and accounts. The token already given to
				// FavoriteManager is left unchanged here.
				mAccessToken = null;
				mAryAccounts = null;
			}
		}

	};

	private ServiceConnection mAccountService = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connection, the token is fetched with the false flag and passed to
			// FavoriteManager. No favorites reload or listener call happens on this path.
			mService = AccountAccessToken.Stub
					.asInterface(service);
			if (mService != null) {
				if (isLogined(sMe)) {
					try {
						mAccessToken = mService.getAccessToken(
								sMe.getPackageName(), false);
						if (mAccessToken != null) {
							MusicLog.i("The access token is received");
							FavoriteManager.getInstance(MusicAccountManagerService.getInstance())
									.setAccessToken(mAccessToken);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	
	/**
	 * Clearing mAccessToken makes the next isAuthorized call fetch again, and the login service is
	 * told the state value 1.
	 */
	public void setAccessTokenError() {
		mAccessToken = null;
		if (mService != null) {
			try {
				mService.setState(1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
