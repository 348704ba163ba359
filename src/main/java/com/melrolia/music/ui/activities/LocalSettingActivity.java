/*
 * Presents music settings as a checkbox list backed by the private "SettingPrefsFile" preferences.
 * Each resume reads the stored flags into SettingData rows for a SettingListAdapter, whose click
 * handlers update their own check list and call setPreference. setPreference maps a row's key to a
 * preference plus a side effect: the system shake setting, the OnlineMusicUtils flag, or the
 * sleep-mode dialog. Sleep-mode handling assumes that row sits at position 3. A receiver clears
 * the sleep flag when media is unmounted or ejected, and closes the screen on the app's finish
 * broadcast.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineMusicUtils;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class LocalSettingActivity extends MusicActivity{

	private final static String TAG = "Music@LocalSettingActivity";
	private ListView mSettingList;
	private SettingListAdapter mAdapter;
	private ArrayList<SettingData> mSongsListData;
	private SharedPreferences mSettingPrefs;
	private ActionBar mActionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mSettingPrefs = getSharedPreferences("SettingPrefsFile", MODE_PRIVATE);
    	setContentView(R.layout.setting_layout);
        mSettingList = (ListView)findViewById(R.id.setting_list);
        mActionBar = getActionBar();
        mActionBar.setTitle(R.string.musicsetting);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("com.melrolia.music.finishactivity");
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addDataScheme("file");
        // These registrations must stay paired with the unregister in onDestroy.
        registerReceiver(mSleepmodeReceiver, finishFilter);    		
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        registerReceiver(mSleepmodeReceiver, mediaFilter);
	}
	
    @Override
    protected void onResume() {
    	// The shake flag is synced from the system setting first, so getData below reads the
    	// current value for row 0.
    	setShakeSongCheckBoxState();
    	// The list and adapter are rebuilt on every resume, so the rows reflect preferences
    	// changed while away, such as the sleep flag cleared by the receiver.
    	mSongsListData = getData();
        mAdapter = new SettingListAdapter(getApplicationContext(), R.layout.setting_listitem, mSongsListData);
        mSettingList.setAdapter(mAdapter);
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
        super.onResume();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onDestroy() {
	    unregisterReceiver(mSleepmodeReceiver);
		super.onDestroy();
	}
	
    private BroadcastReceiver mSleepmodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unmount or eject only switches off the stored sleep-mode flag; any other action
            // reaching this receiver is the finish broadcast, which closes the activity.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) || intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                mSettingPrefs.edit().putBoolean("Music_Setting_SleepMode_tab", false).apply();
            } else {
                finish();
            }
        }
    };
	
	/**
	 * Builds the rows in a fixed order: shake (0), desktop lyrics (1), auto lyric download (2),
	 * sleep mode (3), and download network (4) only when the service is not in international mode.
	 * Each index passed to getPreference must match its row position, because getPreference
	 * switches on the index rather than the key.
	 */
	private ArrayList<SettingData> getData() {
		ArrayList<SettingData> data = new ArrayList<SettingData>();
		SettingData sS = new SettingData();
		sS.mSelect = getPreference(0);
		sS.mKey = "shaketonext_key";
		sS.mTitle = getString(R.string.shaketonext);
		data.add(sS);
		SettingData sL = new SettingData();
		sL.mSelect = getPreference(1);
		sL.mKey = "desklrc_key";
		sL.mTitle = getString(R.string.desklrc);
		data.add(sL);
		
		SettingData mS = new SettingData();
		mS.mSelect = getPreference(2);
		mS.mKey = "auto_key";
		mS.mTitle= getString(R.string.auto_download_lyric);
		data.add(mS);
		
		SettingData mSS = new SettingData();
		mSS.mSelect = getPreference(3);
		mSS.mKey = "sleepmode_key";
		mSS.mTitle =  getString(R.string.sleepmode);
		data.add(mSS);
		
		if (!MediaPlaybackService.IS_INTERNATIONAL) {
			SettingData mSP = new SettingData();
			mSP.mSelect = getPreference(4);
			mSP.mKey = "download_network_key";
			mSP.mTitle =  getString(R.string.download_network);
			data.add(mSP);
		}
		return data;
	}
	
	private void showToast(int resid) {
	    Toast mToast = Toast.makeText(this, resid, Toast.LENGTH_SHORT);
	    mToast.show();
	}

	/**
	 * Asks for a sleep time in a centered numeric field prefilled with "30" and limited to three
	 * characters, so 999 is the largest value that can be typed. Cancelling the dialog or pressing
	 * the negative button turns sleep mode back off and unchecks its row.
	 */
	private void show_sleepmode_dialog() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        final String prompt = "30";
        final EditText mTimeEdit;
        mDialog.setTitle(R.string.sleepmode_title);
        mTimeEdit = new EditText(this);
        mTimeEdit.setSingleLine(true);
        mTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTimeEdit.setGravity(Gravity.CENTER);
        mTimeEdit.setText(prompt);
        mTimeEdit.setSelection(prompt.length());
        mTimeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        mDialog.setView(mTimeEdit);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                setSleepModeCancel();
                dialog.dismiss();
            }
        });
        mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSleepModeCancel();
                dialog.dismiss();
            }
        });
        mDialog.setPositiveButton(R.string.create_playlist_create_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // An empty field or exactly "0" is rejected before parsing, which also keeps
                // parseInt from seeing an empty string.
                if (mTimeEdit.getText().toString().equals("") ||mTimeEdit.getText().toString().equals("0")) {
                    setSleepModeCancel();
                    showToast(R.string.sleepmode_unrational);
                    return;
                }
                
                int sleeptime;
                if (mTimeEdit.getText().toString().equals("")) {
                    sleeptime = 0;
                }else{
                    sleeptime = Integer.parseInt(mTimeEdit.getText().toString());
                }
                
                // A value from 1 to 999 stores the flag and passes the time to
                // MediaPlaybackService; for example, "045" parses to 45 and is accepted.
                if (isSleeptimeRational(sleeptime)){
                    mSettingPrefs.edit().putBoolean("Music_Setting_SleepMode_tab", true).apply();
                    MediaPlaybackService.setSleeptime(sleeptime,getApplicationContext());
                    showToast(R.string.sleepmode_on);    
                }else {
                    setSleepModeCancel();
                    showToast(R.string.sleepmode_unrational);                          
                }
            }
        });
        AlertDialog dialog = mDialog.show();
        @SuppressWarnings("unused")
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }
	
    /**
     * Clears the stored flag and the adapter's check state at position 3, which is the sleep-mode
     * row as built by getData.
     */
    private void setSleepModeCancel() {
       Log.e("jordan", "setSleepModeCancel 222");
       mSettingPrefs.edit().putBoolean("Music_Setting_SleepMode_tab", false).apply();
       if(mAdapter != null){
           mAdapter.setItemCheckStatus(3,false);
           mAdapter.notifyDataSetChanged();
       }
   }
    
   /**
    * Accepts 1 through 999; 0, negative values and anything from 1000 up are rejected.
    */
   private boolean isSleeptimeRational(int sleeptime) {
        if (sleeptime > 0 && sleeptime <1000) 
            return true;
        return false;
    }
	
	/**
	 * Reads the adapter's check state, which the click handlers set before calling setPreference.
	 * Turning the row on opens the time dialog, and turning it off only shows the off toast.
	 */
	private void setSleepModeTime() {
		boolean settings = mAdapter.getItemCheckStatus(3);
		if(settings) {
			show_sleepmode_dialog();
		}else {
			showToast(R.string.sleepmode_off);
		}
	}
	
	/**
	 * Dispatches on the row's key rather than its index, so it works whether or not the optional
	 * network row is present.
	 */
	public void setPreference(int index, boolean isChecked){
		MusicLog.i(TAG, "setPreference index:" + index + " flag:" + isChecked);
		String key = mSongsListData.get(index).mKey;

		 if("shaketonext_key".equals(key)){
			mSettingPrefs.edit().putBoolean("Music_Setting_Shake_selected_tab", isChecked).apply();
			// The shake choice is also written to the system setting as 1 or 0, which
			// setShakeSongCheckBoxState reads back on the next resume.
			updateShakeSetting(isChecked ? 1 : 0);
		}else if("desklrc_key".equals(key)){
			mSettingPrefs.edit().putBoolean("isDeskLrc", isChecked).apply();
		}else if("auto_key".equals(key)){
			mSettingPrefs.edit().putBoolean("lrc-auto-download", isChecked).apply();
		}else if ("sleepmode_key".equals(key)) {
			mSettingPrefs.edit().putBoolean("Music_Setting_SleepMode_tab", isChecked).apply();
			setSleepModeTime();
		}else if ("download_network_key".equals(key)) {
			mSettingPrefs.edit().putBoolean("Music_Setting_network_tab", isChecked).apply();
            // Mirrors the choice into OnlineMusicUtils.sIsShowNetWorkDialog, so that static field
            // changes without a preference read.
            OnlineMusicUtils.sIsShowNetWorkDialog = isChecked;
		}

	}
	
	/**
	 * Maps a row position to its stored flag. Every flag defaults to false except the network one
	 * at index 4, which defaults to true, and any other index yields false.
	 */
	private boolean getPreference(int index){
	    boolean flag = false;
	    if(index == 0)
	        flag =  mSettingPrefs.getBoolean("Music_Setting_Shake_selected_tab", false);
	    else if( index == 1)
	        flag =  mSettingPrefs.getBoolean("isDeskLrc", false);
	    else if( index == 2)
           flag =  mSettingPrefs.getBoolean("lrc-auto-download", false);
	    else if ( index == 3)
	        flag =  mSettingPrefs.getBoolean("Music_Setting_SleepMode_tab", false);
	    else if (index == 4) {
	    	flag = mSettingPrefs.getBoolean("Music_Setting_network_tab", true);
	    }
		return flag;
	}
	
	/**
	 * One setting row: its checked state when the row is built, the key setPreference dispatches
	 * on, and the displayed title.
	 */
	private class SettingData {
		boolean mSelect;
		String mKey;
		String mTitle;		
	}

    /**
     * Copies the system shake setting into the preference when it is 1 or 0. When the setting is
     * absent, getInt returns -1 and the stored preference is left unchanged.
     */
    private void setShakeSongCheckBoxState() {

        int result = android.provider.Settings.System.getInt(getApplicationContext()
                .getContentResolver(), "motion_shake_next_song", -1);
        MusicLog.d(TAG, "setShakeSongCheckBoxState KEY_SHAKE_SETTINGS = " + result);
        if (result == 1) {
            mSettingPrefs.edit().putBoolean("Music_Setting_Shake_selected_tab", true).apply();
        }else if(result == 0){
            mSettingPrefs.edit().putBoolean("Music_Setting_Shake_selected_tab", false).apply();
        }
    }
    private void updateShakeSetting(int value) {
        Settings.System.putInt(getContentResolver(), "motion_shake_next_song",value);
    }
	

	/**
	 * Keeps checked states in mCheckedList, seeded from each row's mSelect, so clicks change what
	 * is drawn without touching the SettingData objects.
	 */
	private class SettingListAdapter extends ArrayAdapter<SettingData>{
		private ArrayList<SettingData> songsList;
		private Context mContext;
		private int mLayoutID;
		private List<Boolean> mCheckedList;
	    LayoutInflater inflater;
		
		public SettingListAdapter(Context context, int layoutID,
				ArrayList<SettingData> objects) {
			super(context, layoutID, objects);
			mContext = context;
			songsList = objects;
			mLayoutID = layoutID;
			mCheckedList = new ArrayList<Boolean>();
			for(int i = 0; i< objects.size(); i++) {
				mCheckedList.add(objects.get(i).mSelect);
			}
	        inflater = (LayoutInflater) mContext
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public boolean getItemCheckStatus(int index){
			return mCheckedList.get(index);
		}
		
		public void setItemCheckStatus(int index,boolean flag){
			mCheckedList.set(index,flag);
		}
				
		private class ViewHolder{
			public CheckBox mCheck;
			public TextView mTitleText;
			public TextView mTitleTips;
		}
		
		@Override
        public View getView(final int index, View convertView, ViewGroup parent){
            ViewHolder holder = null;
            View rowView = convertView;
            if (rowView == null) {

                rowView = inflater.inflate(mLayoutID, null);
                holder = new ViewHolder();
        		holder.mTitleText = (TextView)rowView.findViewById(R.id.line1);
        		holder.mTitleTips = (TextView)rowView.findViewById(R.id.line2);
                holder.mCheck = (CheckBox)rowView.findViewById(R.id.check_box);
                
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            String item = songsList.get(index).mTitle;

            holder.mTitleText.setText(item);
            // Only the download network row shows the notice line; all other rows hide it, so a
            // recycled view does not keep the notice.
            if(songsList.get(index).mKey.equals("download_network_key")) {
            	holder.mTitleTips.setVisibility(View.VISIBLE);
            	holder.mTitleTips.setText(getString(R.string.download_setting_notice));
            } else {
            	holder.mTitleTips.setVisibility(View.GONE);
            }
            // Listeners are set on every call, not only on inflation, because a recycled view may
            // now show a different index.
            holder.mCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					MusicLog.i(TAG, "onClick index:"+index+" isChecked:" + cb.isChecked());
					// The check list is updated before setPreference, because the sleep-mode path
					// reads it back through getItemCheckStatus.
					mCheckedList.set(index, cb.isChecked());
					setPreference(index, cb.isChecked());
				}
            });
            final ViewHolder holder1 = holder;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					// A tap anywhere on the row toggles the stored state, applies it, and then
					// updates the checkbox to match.
					boolean isChecked = mCheckedList.get(index);
					mCheckedList.set(index, !isChecked);
					setPreference(index, !isChecked);
					holder1.mCheck.setChecked(!isChecked);
	                MusicLog.i(TAG, "onClick index:" + index + " isChecked:" + mCheckedList.get(index));
				}
            });
            // The checkbox state is set from mCheckedList last, replacing whatever state a
            // recycled view was showing.
            holder.mCheck.setChecked(mCheckedList.get(index).booleanValue());
            return rowView;
        }
	}


}
