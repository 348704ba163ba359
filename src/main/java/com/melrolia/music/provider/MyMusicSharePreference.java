/*
 * Keeps an ordered list of my-music ids in memory and saves it to a private SharedPreferences file
 * as a count plus one string per position. loadData replaces the list from storage, and removeOne
 * and changeOder edit it only in memory. savedata wipes the file and writes the count and
 * positions again, so edits are lost unless savedata follows. A separate preferences file holds
 * the first-launch flag.
 */
package com.melrolia.music.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;

public class MyMusicSharePreference {
    private static final String TAG = "MyMusicSharePreference";
    private ArrayList<String> mMusicIdList = new ArrayList<String>();
    private int mTotalNum;
    private Context mContext;

    public MyMusicSharePreference(Context context) {
        // The application context is kept instead of the given one, so this object does not hold
        // an Activity.
        mContext = context.getApplicationContext();
    }

    public void loadData() {
        MusicLog.d(TAG, "+ loadData()");
        String musicid;
        if (mContext != null) {
            if (!mMusicIdList.isEmpty())
                mMusicIdList.clear();
            SharedPreferences favoritePreferences = mContext.getSharedPreferences(Constants.MY_MUSIC_DATA,
                    android.content.Context.MODE_PRIVATE);

            // The count defaults to 0, so a missing file loads an empty list.
            mTotalNum = favoritePreferences.getInt(Constants.MY_MUSIC_TOTAL_Num, 0);

            for (int i = 0; i < mTotalNum; i++) {
                // Keys are the prefix plus the index, e.g. my_music_order0, my_music_order1. Empty
                // values are skipped, so a stored count of 3 with position 1 empty loads two ids
                // while mTotalNum stays 3.
                musicid = favoritePreferences.getString(Constants.MY_MUSIC_ORDER + i, "");
                if (!musicid.equals(""))
                    mMusicIdList.add(musicid);
            }
        }
    }

    public void savedata() {
        String id;
        if (mContext != null) {
            SharedPreferences favoritePreferences = mContext.getSharedPreferences(Constants.MY_MUSIC_DATA,
                    android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor eidtor = favoritePreferences.edit();
            // Clearing first drops positions past the new end: shrinking from 5 ids to 3 removes
            // my_music_order3 and my_music_order4.
            eidtor.clear();

            int totalNum = mMusicIdList.size();
            eidtor.putInt(Constants.MY_MUSIC_TOTAL_Num, totalNum);

            for (int i = 0; i < totalNum; i++) {
                id = mMusicIdList.get(i);
                eidtor.putString(Constants.MY_MUSIC_ORDER + i, id);
            }
            // commit writes synchronously, so the file is updated before savedata returns.
            eidtor.commit();

        }
    }

    /**
     * reset the total number of collection,when some item was removed.
     * 
     * @param index
     */
    public void removeOne(int index) {

        // An index outside the list is ignored and the count is left as it is.
        if (index < mMusicIdList.size() && index >= 0) {
            mMusicIdList.remove(index);
            mTotalNum = mMusicIdList.size();
        }
    }

    public void changeOder(int oldIndex, int newIndex) {
        if (mContext != null) {
            if (oldIndex < 0 || newIndex < 0 || oldIndex >= mMusicIdList.size() || newIndex >= mMusicIdList.size()) {
                MusicLog.e(TAG, "changeOder with wrong id! ");
                return;
            }
            String oldId = mMusicIdList.get(oldIndex);
            if (!oldId.equals("")) {
                // The id is moved by removing it and reinserting at newIndex, counted after the
                // removal: [a, b, c] with old 0 and new 2 gives [b, c, a].
                mMusicIdList.remove(oldIndex);
                mMusicIdList.add(newIndex, oldId);
                mTotalNum = mMusicIdList.size();
            }

        }
    }

    public String getIdByOrder(int order) {
        // Returns null for positions outside the loaded list.
        if (mMusicIdList != null && order < mMusicIdList.size() && order >= 0) {
            return mMusicIdList.get(order);
        }
        return null;
    }

    public boolean isFirstLaunch() {
        SharedPreferences favoritePreferences = mContext.getSharedPreferences(Constants.LAUNCH_STATE,
                android.content.Context.MODE_PRIVATE);
        // Defaults to true when the key was never written, so it reads true until
        // diableFirstLaunch stores false.
        boolean isFirst = favoritePreferences.getBoolean(Constants.FIRST_LAUNCH, true);

        return isFirst;
    }
    
    public void diableFirstLaunch() {
        SharedPreferences favoritePreferences = mContext.getSharedPreferences(Constants.LAUNCH_STATE,
                android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor eidtor = favoritePreferences.edit();
        eidtor.putBoolean(Constants.FIRST_LAUNCH, false);
        eidtor.commit();
    }

    public ArrayList<String> getAllOrderedList() {
        MusicLog.d(TAG, "+ getAllStation()");
        // Returns the live list itself, so a caller's changes to it are what savedata later
        // writes.
        return mMusicIdList;
    }

    public int getCustomCount() {
        // Can differ from the list size after loadData has skipped empty positions.
        return mTotalNum;
    }
    
    /**
     * The keys are private, so only this outer class can read or write them.
     */
    public static class Constants {
        private static final String LAUNCH_STATE = "launchstatus";
        private static final String MY_MUSIC_DATABASE_ID = "my_music_databse_id";
        private static final String MY_MUSIC_ID = "my_music_databse_id";
        private static final String MY_MUSIC_ORDER = "my_music_order";
        private static final String MY_MUSIC_TOTAL_Num = "my_music_total_num";
        private static final String MY_MUSIC_DATA = "mymusic_data";
        private static final String FIRST_LAUNCH = "first";

    }
}
