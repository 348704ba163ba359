/*
 * Static helpers for online music screens: share text for a song, add or remove a favorite, show
 * download notifications and confirm a download before it starts. Adding or removing a favorite
 * first checks the network and then the login, and reports a false completion to FavoriteManager
 * when either check fails. Every download notification is posted under the one id
 * DOWNLOAD_STATUS_NOTIFICATION, so each call replaces the one before, and a tap opens MainActivity
 * with an action string. The three download dialogs share the static flag sIsShowNetWorkDialog and
 * the "SettingPrefsFile" preference, which isShowNetWorkDialog reads back.
 */
package com.melrolia.music.ui.fragments;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.DownloadSongInfo;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.provider.DownLoadUtil;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.utls.MusicLog;

public class OnlineMusicUtils {

    public static final String TAG = "OnlineMusicUtils";
    public static final String MUSIC_DOWNLOAD_PATH = MusicUtils.CACHE_PATH + "/download";

	/**
	 * Preference key under which the dialog checkbox choice is stored in "SettingPrefsFile"; a
	 * true value means the confirmation dialog should still be shown.
	 */
	public static final String SETTING_PREF_DOWNLOAD_NETWORK = "Music_Setting_network_tab";
	public static final String KEY_DOWNLOAD_NETWORK ="download_network_key";
    public static final String DOWNLOAD_STATUS_CHANGED = "com.melrolia.music.downloadstatus";
    public static final String DOWNLOAD_PROGRESS_CHANGED = "com.melrolia.music.downloadprogress";
    /**
     * Context menu item ids counted up from Menu.FIRST, which is 1, so they run from
     * ONLINE_DOWNLOAD = 1 to ONLINE_UNCOLLECTION = 9 with no two equal.
     */
    public static interface OnlineDefs {
        public static final int ONLINE_DOWNLOAD = Menu.FIRST;
        public static final int ONLINE_SHARE = Menu.FIRST+1;
        public static final int ONLINE_COLLECTION = Menu.FIRST+2;
        public static final int ONLINE_REDOWNLOAD = Menu.FIRST+3;
        public static final int ONLINE_DELDOWNLOAD = Menu.FIRST+4;
        public static final int ONLINE_PLAY = Menu.FIRST+5;
        public static final int ONLINE_ADDTOPLAYLIST = Menu.FIRST+6;
        public static final int ONLINE_DELETE = Menu.FIRST+7;
        public static final int ONLINE_UNCOLLECTION = Menu.FIRST+8;
    }

    /**
     * One notification id for progress, completion and update notifications, so a new post
     * replaces the shown one and cancelDownloadNotification removes whichever is up.
     */
    public static final int DOWNLOAD_STATUS_NOTIFICATION = 2;

    /**
     * Text is share_info + title + " -- " + artist + share_from; for title "Song" and artist
     * "Band" the middle reads "Song -- Band". The text goes both in EXTRA_TEXT and in an
     * "sms_body" extra, and a chooser lets the user pick the app.
     */
    public static void shareOnlineSong(Context context, String title, String artist) {
        Intent sharemusic = new Intent(Intent.ACTION_SEND);
        String sharetext = context.getString(R.string.share_info)+ title + " -- " + artist + context.getString(R.string.share_from);
        Log.e("share", "shareOnlineSong " + sharetext);
        sharemusic.putExtra(Intent.EXTRA_TEXT, sharetext);
        sharemusic.setType("text/plain");
        sharemusic.putExtra("sms_body",sharetext);
        context.startActivity(Intent.createChooser(
                sharemusic, context.getString(R.string.share_via)));
    }

    /**
     * Checks the network before the login. Each failure shows a toast and still calls
     * notifyAddFavoriteComplete with false, so whoever waits on this add gets an answer; only when
     * both checks pass does the item reach markAsFavorite.
     */
    public static void collectionOnlineSong(Context context, FavoriteMusicItem item) {
	    MusicAccountManager accountHelper = MusicAccountManager.getInstance(context, false);
        FavoriteManager fm = FavoriteManager.getInstance(context);
    if(!NetworkUtil.isNetworkConnected(context)){
            Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show();
            fm.notifyAddFavoriteComplete(item.getMusicId(), false);
        } else if (!accountHelper.isAccountLogin(2)) {
            Toast.makeText(context, R.string.tip1, Toast.LENGTH_SHORT).show();
            fm.notifyAddFavoriteComplete(item.getMusicId(), false);
        } else {
            fm.markAsFavorite(item);
        }
    }

    /**
     * Same checks, in the same order, as collectionOnlineSong; failures report
     * notifyRemoveFavoriteComplete with false, and only the success path calls removeFavorite.
     */
    public static void uncollectionOnlineSong(Context context, String songId) {
        MusicAccountManager accountHelper = MusicAccountManager.getInstance(context, false);
        FavoriteManager fm = FavoriteManager.getInstance(context);
         if(!NetworkUtil.isNetworkConnected(context)){
                Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show();
                fm.notifyRemoveFavoriteComplete(songId, false);
            } else if(!accountHelper.isAccountLogin(2)){
                Toast.makeText(context, R.string.tip1, Toast.LENGTH_SHORT).show();
                fm.notifyRemoveFavoriteComplete(songId, false);
            } else{
                fm.removeFavorite(songId);
            }
     }

    /**
     * Posts nothing when fileName is null. The long values are cast to int, so sizes past
     * Integer.MAX_VALUE wrap around. The bar is determinate: 512 of 2048 shows a quarter-full bar.
     * With auto-cancel off, a tap leaves the notification in place.
     */
    public static void setDownloadNotification(Context context, String fileName, long downloadProgress, long max) {
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String downloadTitle = fileName;
        if(downloadTitle!=null){
        	String info = context.getString(R.string.downloading_songs,downloadTitle);
        	Bitmap cover =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music_downloading);
        	Notification.Builder builder = new Notification.Builder(context)
        	.setAutoCancel(false)
        	.setTicker(info)
        	.setLargeIcon(cover)
        	.setContentTitle(downloadTitle)
        	.setContentText(context.getString(R.string.downloading_songs,downloadTitle))
        	.setContentIntent(createGoToDownloadingPi(context))
        	.setProgress((int)max, (int)downloadProgress ,false)
        	.setWhen(System.currentTimeMillis()+1000);
        	// The builder chain sets no small icon, so the icon field is assigned on the built
        	// Notification before it is posted.
        	Notification status = builder.getNotification();
            status.icon= R.drawable.ic_music_downloading;
            nm.notify(DOWNLOAD_STATUS_NOTIFICATION, status);
        }

    }

    public static void cancelDownloadNotification(Context context) {
    	 NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(DOWNLOAD_STATUS_NOTIFICATION);
    }

    /**
     * The title comes from the download record by id. When no name is found, the content title is
     * null and the text is only download_one_over; otherwise the text is the name, a space, then
     * that string. This notification auto-cancels on tap.
     */
    public static void showDownloadCompleteNotification(Context context, long downloadID) {
        String downloadTitle = DownLoadUtil.getDownloadSongName(context, downloadID);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String info = context.getString(R.string.download_one_over);
        Bitmap cover =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music_downloading);

        if(downloadTitle!=null){
        	info = downloadTitle + " " + info;
        }
        Notification.Builder builder = new Notification.Builder(context)
    	.setAutoCancel(true)
    	.setTicker(info)
    	.setLargeIcon(cover)
    	.setContentTitle(downloadTitle)
    	.setContentText(info)
    	.setContentIntent(createGoToDownloadedPi(context));

    	Notification status = builder.getNotification();
        status.icon= R.drawable.ic_music_downloading;
        nm.notify(DOWNLOAD_STATUS_NOTIFICATION, status);
        // The record is cleared only after the title has been read and the notification posted,
        // because the lookup above needs it.
        DownLoadUtil.clearDownloadRecord(context);
    }

    /**
     * Like showDownloadCompleteNotification, but the text is download_over with no name prefix,
     * and auto-cancel is not set, so a tap does not dismiss it.
     */
    public static void updateDownloadNotification(Context context, long downloadID) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String downloadTitle = DownLoadUtil.getDownloadSongName(context, downloadID);
        Bitmap cover =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music_downloading);

        String info = context.getString(R.string.download_over);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
    	Notification status = notificationBuilder.setContentTitle(downloadTitle)
    	.setLargeIcon(cover)
    	.setContentText(info)
    	.setContentIntent(createGoToDownloadedPi(context))
    	.setTicker(info)
    	.getNotification();
        status.icon= R.drawable.ic_music_downloading;
        nm.notify(DOWNLOAD_STATUS_NOTIFICATION, status);
        DownLoadUtil.clearDownloadRecord(context);
    }
    /**
     * Opens MainActivity with the in-progress action; it differs from the completed action only in
     * that string.
     */
    private static PendingIntent createGoToDownloadingPi(Context context) {
        return createPendingIntent(context, "com.melrolia.music.DOWNLOAD_IN_PROGRESS");
    }

    private static PendingIntent createGoToDownloadedPi(Context context) {
        return createPendingIntent(context, "com.melrolia.music.DOWNLOAD_COMPLETE");
    }

    /**
     * Request code and flags are 0, so a call whose action matches an existing PendingIntent gets
     * that one back, while the two actions give two separate PendingIntents.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity, and CLEAR_TOP reuses
     * a MainActivity already in the task by closing those above it.
     */
    private static PendingIntent createPendingIntent(Context context, String action) {
        Intent i = new Intent(context,MainActivity.class);
        i.setAction(action);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, i, 0);
    }

    /**
     * Cached choice, true by default, meaning the dialog should be shown; the checkbox listeners
     * write it and isShowNetWorkDialog reloads it from preferences.
     */
    public static  boolean sIsShowNetWorkDialog = true;

    /**
     * Confirms a batch download. The button labelled cancel only dismisses; the one labelled
     * contine passes the whole array to downloadAllSong. The checkbox choice is saved on each tap,
     * not on a button press, so it stays saved even if the user then cancels.
     */
    public static void showNetworkDialog(final Context mycontext, final DownloadSongInfo[] mysonglistID) {
		LayoutInflater factory = LayoutInflater.from(mycontext);
		View noticeview = factory.inflate(R.layout.dialog_network, null);
		final CheckBox checkbox = (CheckBox) noticeview.findViewById(R.id.checkbox);
		AlertDialog.Builder aBuilder=new AlertDialog.Builder(mycontext);
		aBuilder.setView(noticeview);
		aBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		aBuilder.setNegativeButton(R.string.contine, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MyDownloadManager.getInstance().downloadAllSong(mycontext, mysonglistID);
					}
				});
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkbox.setChecked(checkbox.isChecked());
				// The stored flag is the inverse of the checkbox: ticking stores false (stop
				// showing), and unticking again stores true.
				sIsShowNetWorkDialog = (checkbox.isChecked() == true) ? false :true;
				SharedPreferences mSettingPrefs;
				mSettingPrefs = mycontext.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSettingPrefs.edit();
				// apply() writes to disk in the background, but the static field is already set,
				// so later checks in this process see the new value at once.
				editor.putBoolean(SETTING_PREF_DOWNLOAD_NETWORK,sIsShowNetWorkDialog).apply();
				MusicLog.d(TAG, "===mIsShowNetWorkDialog===:" + sIsShowNetWorkDialog);
			}
		});
		AlertDialog alertdialog= aBuilder.create();
		alertdialog.show();
	}

    /**
     * Same dialog and checkbox handling as the array version, but continuing downloads one song by
     * id and title through downloadOneSong.
     */
    public static void showNetworkDialog(final Context mycontext, final String myid, final String mytitle) {
		LayoutInflater factory = LayoutInflater.from(mycontext);
		View noticeview = factory.inflate(R.layout.dialog_network, null);
		final CheckBox checkbox = (CheckBox) noticeview.findViewById(R.id.checkbox);
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(mycontext);
		aBuilder.setView(noticeview);
		aBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		aBuilder.setNegativeButton(R.string.contine, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						MyDownloadManager.getInstance().downloadOneSong(mycontext, myid, mytitle);

					}
				});
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkbox.setChecked(checkbox.isChecked());
				sIsShowNetWorkDialog = (checkbox.isChecked() == true) ? false :true;
				SharedPreferences mSettingPrefs;
				mSettingPrefs = mycontext.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSettingPrefs.edit();
				editor.putBoolean(SETTING_PREF_DOWNLOAD_NETWORK,sIsShowNetWorkDialog).apply();
				MusicLog.d(TAG, "===mIsShowNetWorkDialog===:" + sIsShowNetWorkDialog);
			}
		});
		AlertDialog alertdialog = aBuilder.create();
		alertdialog.show();
	}

    /**
     * Same dialog with a caller-supplied action; the task runs inside the button click handler on
     * the dialog's thread and is never run if the user cancels.
     */
    public static void showNetworkDialog(final Context mycontext, final Runnable task) {
		LayoutInflater factory = LayoutInflater.from(mycontext);
		View noticeview = factory.inflate(R.layout.dialog_network, null);
		final CheckBox checkbox = (CheckBox) noticeview.findViewById(R.id.checkbox);
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(mycontext);
		aBuilder.setView(noticeview);
		aBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		aBuilder.setNegativeButton(R.string.contine, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						task.run();
					}
				});
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkbox.setChecked(checkbox.isChecked());
				sIsShowNetWorkDialog = (checkbox.isChecked() == true) ? false :true;
				SharedPreferences mSettingPrefs;
				mSettingPrefs = mycontext.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSettingPrefs.edit();
				editor.putBoolean(SETTING_PREF_DOWNLOAD_NETWORK,sIsShowNetWorkDialog).apply();
				MusicLog.d(TAG, "===mIsShowNetWorkDialog===:" + sIsShowNetWorkDialog);
			}
		});
		AlertDialog alertdialog = aBuilder.create();
		alertdialog.show();
	}

	/**
	 * With a non-null context the flag is reloaded from preferences, defaulting to true when the
	 * key is absent. With a null context the last cached value is returned, which is true if
	 * nothing has set it yet.
	 */
	public static boolean isShowNetWorkDialog(Context mycontext){
		SharedPreferences settingPrefs = null;
		if(mycontext != null){
			settingPrefs = mycontext.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE);
		}
		if(settingPrefs != null){
			sIsShowNetWorkDialog = settingPrefs.getBoolean(SETTING_PREF_DOWNLOAD_NETWORK,true);
		}
		return sIsShowNetWorkDialog;
	}
}
