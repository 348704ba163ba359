/*
 * Shows the online favorite songs of account 2 in a list, or a login or re-authorize panel when
 * that account is not logged in or its access token is refused. The FavoriteManager singleton
 * supplies the data and calls back through mDataListener. The adapter takes its row count from the
 * manager but binds rows from the cached mMyFavoriteList, so each callback refreshes both before
 * redrawing. Account state arrives through mAccountObv and through a CHECK_ACCOUNT message posted
 * on each resume, and playback broadcasts move the playing-row indicator. Listeners are set in
 * onCreate and cleared in onDestroy, and at most one row's inline menu is open at a time.
 */
package com.melrolia.music.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.DownloadSongInfo;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;

public class OnlineFavoriteFragment extends SubFragment implements OnClickListener
{
    private final String TAG = "OnlineFavoriteFragment";

    private ListView mFavoriteList;

    /**
     * Rows cached from FavoriteManager; stays null until onCreateView finds the account logged in
     * and online, or a data callback fills it, and getView leaves rows unbound while it is null.
     */
    private ArrayList<FavoriteMusicItem> mMyFavoriteList;

    private FavoriteAdapter mAdapter;

    private ImageButton mDownLoadAll;

    private Context mContext;

    /**
     * Rebuilt by getSongList just before a download-all, with one entry per cached favorite.
     */
    private DownloadSongInfo[] mSongIDList;

    private MusicAccountManager mAccountManager;

    private Button mLoginButton;

    private Button mAuthonButton;

    private View mLoginView;

    private View mAccountView;

    private TextView mAccountName;

    private TextView mCountView;

    private int mSelectPosition;

    // Position whose inline menu is open, -1 when none is open
    private int mMenuPos = -1;

    /**
     * Message code handled by mHandler; onResume posts it 500 ms late so the account manager
     * rechecks account 2 after the page is shown.
     */
    private static final int CHECK_ACCOUNT = 1;
    
    private FavoriteManager mFavoriteManager;

    /**
     * Last count read in a data callback; -1 skips the account and count views, and download-all
     * needs a value above 0.
     */
    private int mCount;
    
    /**
     * Sent when a row's menu opens on the last visible row, so the list scrolls and the opened
     * menu is not cut off at the bottom.
     */
    private static final int MSG_SENDING_VIEW_UPDATE = 2;

    /**
     * Both playback actions lead to the same refresh of the playing-row indicator; the receiver is
     * live only between onStart and onStop.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.android.music.metachanged")) {
                    MusicLog.d(TAG, "META_CHANGED");
                    updatePlayingSongId();
                } else if (action.equals("com.android.music.queuechanged")) {
                    MusicLog.d(TAG, " QUEUE_CHANGED");
                    updatePlayingSongId();
                }

            }
        }
    };

    /**
     * setCurrent redraws only when the id differs, so repeated broadcasts for the same song cost
     * nothing; the null check covers calls before onCreateView has built the adapter.
     */
    private void updatePlayingSongId() {
        if (mAdapter != null) {
            mAdapter.setCurrent(MusicUtils.getCurrentAudioId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity, and it is reused for toasts and for the
        // row inflater.
        mContext = getActivity().getApplicationContext();
        mFavoriteManager = FavoriteManager.getInstance(getActivity().getApplicationContext());
        // onDestroy sets this listener back to null, so this call and that reset must stay paired
        // or the manager would call into a destroyed fragment.
        mFavoriteManager.setListener(mDataListener);
        mAccountManager = MusicAccountManager.getInstance(getActivity().getApplicationContext(),false);
        mAccountManager.registAccountChangeObv(mAccountObv);
        // A static hook on MyFavoriteFragment; it is cleared first in onDestroy for the same
        // reason.
        MyFavoriteFragment.setListener(mSwitchToFavoriteFragmentLisenter);
    }

    @Override
    public void onDestroy() {
        // Undoes all three registrations made in onCreate before the superclass teardown.
        MyFavoriteFragment.setListener(null);
        mFavoriteManager.setListener(null);
        mAccountManager.unRegistAccountChangeObv(mAccountObv);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.online_favorite, container, false);
        mLoginView = view.findViewById(R.id.login);
        mAccountView = view.findViewById(R.id.account);
        mFavoriteList = (ListView)view.findViewById(R.id.online_favorite_list);
        
        mLoginButton = (Button)view.findViewById(R.id.music_login);
        mAuthonButton = (Button)view.findViewById(R.id.music_authon);
        mLoginButton.setOnClickListener(this);
        mAuthonButton.setOnClickListener(this);
        mAccountName = (TextView)view.findViewById(R.id.accountname);
        mCountView = (TextView)view.findViewById(R.id.count);
        mDownLoadAll = (ImageButton)view.findViewById(R.id.download_all);
        mDownLoadAll.setOnClickListener(mDownLoadAllClickListener);
        mDownLoadAll.setVisibility(View.GONE);
        // The adapter is attached in every branch below; while mMyFavoriteList is null, getView
        // returns rows without binding them.
        mAdapter = new FavoriteAdapter();
		mFavoriteList.setAdapter(mAdapter);
        
        // Three states: not logged in shows only the login button; logged in but offline shows the
        // account row with an unknown name, hides count and list, and toasts; otherwise the cached
        // list is loaded.
        if(!mAccountManager.isAccountLogin(2)) {
            mLoginView.setVisibility(View.VISIBLE);
            mFavoriteList.setVisibility(View.GONE);
            mAuthonButton.setVisibility(View.GONE);
            mAccountView.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
        } else if (!NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())){
            mAccountView.setVisibility(View.VISIBLE);
            mAccountName.setText(R.string.unknown);
            mCountView.setVisibility(View.GONE);
            mFavoriteList.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_not_available, Toast.LENGTH_SHORT).show();
        } else {
        	// Only this branch fills mMyFavoriteList here; the other two wait for a
        	// FavoriteManager callback.
        	mMyFavoriteList = mFavoriteManager.getFavoriteList();
            mLoginView.setVisibility(View.GONE);
            mFavoriteList.setVisibility(View.VISIBLE);
            MusicLog.d("----Show wait dialog --------");
            updatePlayingSongId();
        }
        // Registers the list for the activity's context menu on long press, alongside the inline
        // row menu that the adapter handles.
        registerForContextMenu(mFavoriteList);
        return view;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.queuechanged");
        getActivity().registerReceiver(mStatusListener, f);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Pairs with the registration in onStart; while the fragment is stopped, playback
    	// broadcasts are not seen.
    	getActivity().unregisterReceiver(mStatusListener);
    }

    
    @Override
    public void onResume(){
    	MusicLog.e("trace","OnlineFaviteFragment onResume()");
    	super.onResume();
        // Repeats the login check on every resume. Unlike onCreateView, the logged-in but offline
        // case leaves the views unchanged here.
        if(!mAccountManager.isAccountLogin(2)) {
        	MusicLog.e("trace","OnlineFaviteFragment onResume() not login");
            mLoginView.setVisibility(View.VISIBLE);
            mFavoriteList.setVisibility(View.GONE);
            mAuthonButton.setVisibility(View.GONE);
            mAccountView.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
        } else if (mAccountManager.isAccountLogin(2)&&
        		   NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
        	MusicLog.e("trace","OnlineFaviteFragment onResume() login");
            mLoginView.setVisibility(View.GONE);
            mFavoriteList.setVisibility(View.VISIBLE);
            // Assumes getAccount(2) returns an account whenever isAccountLogin(2) is true.
            mAccountName.setText(mAccountManager.getAccount(2).mAccountName);      
        }
        // Redraws rows so the playing indicator and any open menu match state that changed while
        // paused.
        if(mAdapter!=null) {
        	mAdapter.notifyDataSetChanged();
        }
        mHandler.sendEmptyMessageDelayed(CHECK_ACCOUNT,500);
    }

    @Override
    public void onClick(View view) {
        // The login button starts a new sign-in, and the re-authorize button, which
        // onAccesstokenError shows, retries authorization.
        switch (view.getId()) {
            case R.id.music_login:
                login();
                break;
            case R.id.music_authon:
                // The agent keeps the account whose token was refused or expired: it signs in anew.
                try {
                    // doAuth is a remote service call, so a RemoteException is only printed and
                    // the panel stays as it is.
                    mAccountManager.mCloudService.doAuth(
                            MusicAccountManager.MUSIC_IDENTIFY_APPID_BAIDU,
                            MusicAccountManager.CLOUD_BAIDU);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void login() {
        // With no connection a long toast is shown and login is never requested.
        if (NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
            mAccountManager.login(2);
        } else {
            Toast.makeText(mContext, R.string.network_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getCount asks the manager for its count instead of using the cached list size; both are
     * refreshed together in the data callbacks before notifyDataSetChanged.
     */
    private class FavoriteAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * Audio id of the row drawn as playing; -1 until setCurrent supplies the id of the current
         * song.
         */
        private long mPlayingSongId = -1;
        @Override
        public int getCount() {
            return mFavoriteManager.getFavoriteCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Holds a row's child views so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            public TextView mMusicTitle;

            public ImageView mViewBtn;

            public TextView mArtist;

            public ImageView playing_indicator;

            public View menuArea;

            public View likeBtn;

            public View download;

            public View songinfo;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            // Final copy of the position for the listeners below; they are set again on every
            // bind, so a recycled row always acts on the position it now shows.
            final int currentpos = position;
            final View convertView = view;
            ViewHolder vh;
            if (convertView == null) {
                // The inflater comes from the application context and is fetched only when a new
                // row must be built.
                mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.online_songslist,
                        parent, false);
                vh = new ViewHolder();
                vh.mMusicTitle = (TextView)view.findViewById(R.id.line1);
                vh.mArtist = (TextView)view.findViewById(R.id.line2);
                vh.mViewBtn = (ImageView)view.findViewById(R.id.listitem_view_btn);
                vh.songinfo = view.findViewById(R.id.song_info);
                vh.likeBtn = view.findViewById(R.id.context_menu_like_btn);
                vh.download = view.findViewById(R.id.context_menu_download_btn);
                vh.menuArea = view.findViewById(R.id.context_menu);
                vh.playing_indicator = (ImageView) view.findViewById(R.id.playing_indicator_1);
                view.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            final ViewHolder holder = vh;
            // Binds only when the list is loaded and the position is in range; otherwise the view
            // is returned as it was.
            if (mMyFavoriteList != null && position >= 0 && position < getCount()) {

                final ImageView iv = holder.playing_indicator;
                // The id is a numeric string; trimming before parsing lets padded text compare, so
                // " 1234 " becomes 1234 and the indicator shows if that is the playing id.
                long audioId = Long.parseLong(mMyFavoriteList.get(position).mMusicId.trim());
                if (mPlayingSongId == audioId) {
                    iv.setVisibility(View.VISIBLE);
                    
                } else {
                    // INVISIBLE keeps the indicator's space, so titles stay aligned between
                    // playing and other rows.
                    iv.setVisibility(View.INVISIBLE);
                    
                }
                final String title = mMyFavoriteList.get(position).mMusicName;
                final String artist = mMyFavoriteList.get(position).mMusicArtist;
                final String id = mMyFavoriteList.get(position).mMusicId;
                holder.mMusicTitle.setText(title);
                holder.mArtist.setText(artist);
                // Every row here is already a favorite, so the like button always shows the
                // highlighted image and the remove text.
                ImageView likeimg = (ImageView)view.findViewById(R.id.context_menu_like_btn_image);
                TextView liketxt = (TextView)view.findViewById(R.id.context_menu_like_btn_text);
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
                liketxt.setText(R.string.online_uncollection);
                holder.songinfo.setLongClickable(true);
                // Long press toggles the inline menu: on the open row it closes and resets
                // mMenuPos to -1, otherwise it opens here. The redraw that follows hides menus on
                // the other rows through the check near the end of getView.
                holder.songinfo.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        if(mMenuPos== currentpos) {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                        } else {
                            holder.menuArea.setVisibility(View.VISIBLE);
                            mMenuPos = currentpos;
                            if (currentpos == mFavoriteList.getLastVisiblePosition()) {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        return true;
                    }
                });
                holder.songinfo.setClickable(true);
                // Three cases: no menu open plays from this row; this row's menu open just closes
                // it; another row's menu open closes it and plays. For example, with the menu open
                // on row 2, a tap on row 5 sets mMenuPos to -1 and plays from row 5.
                holder.songinfo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (mMenuPos < 0) {
                          // Passes the whole cached list and the start position, so playback
                          // continues through the favorites after this row.
                          MusicUtils.playOlFavourites(mMyFavoriteList, currentpos);
                        } else if(mMenuPos== currentpos) {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                        } else {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                            MusicUtils.playOlFavourites(mMyFavoriteList, currentpos);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });

                holder.likeBtn.setClickable(true);
                holder.likeBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                        // Reads the id from the manager's current list at this position, not the
                        // id captured when the row was bound.
                        String musicId = mFavoriteManager.getFavoriteList().get(currentpos).mMusicId;
                        // Removal is asked for only when online; offline a toast is shown and the
                        // favorite stays.
                        if(!NetworkUtil.isNetworkConnected(getActivity())) {
                            Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                        	mFavoriteManager.removeFavorite(musicId);

                        }
                    }
                });

                holder.download.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                        // Queues one song with the id and title captured when the row was bound.
                        MyDownloadManager.getInstance().addDownloadSong(getActivity(),id,title);
                    }
                });
                // A recycled row may still show a menu opened at another position, so each bind
                // sets the menu's visibility from mMenuPos.
                if(mMenuPos>=0) {
                    if(mMenuPos != currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                    } else{
                        holder.menuArea.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.menuArea.setVisibility(View.GONE);
                }
                
                holder.mViewBtn.setClickable(true);
                holder.mViewBtn.setOnClickListener(null);
                // The row's menu button toggles the menu exactly as a long press on the song info
                // does.
                holder.mViewBtn.setOnClickListener(new OnClickListener() {                    
                    @Override
                    public void onClick(View v)
                    {
                        if(mMenuPos== currentpos) {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                        } else {
                            holder.menuArea.setVisibility(View.VISIBLE);
                            mMenuPos = currentpos;
                            if (currentpos == mFavoriteList.getLastVisiblePosition()) {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });              

            }

            return view;
        }  
        
        public void setCurrent(long audioId) {
            if (audioId != mPlayingSongId) {
                mPlayingSongId = audioId;
                notifyDataSetChanged();
            }
        }

    }
    
    /**
     * Runs only while the adapter exists and the fragment is attached, since getString and
     * getActivity need an attached fragment. With a count of 12, the count view shows the
     * favorite_count text formatted with 12.
     */
    private FavoriteManager.FavoriteDataChanged mDataListener =new FavoriteManager.FavoriteDataChanged() {
        
        @Override
        public void dataChanged() {
            if(mAdapter!=null&&isAdded()) {
                mMyFavoriteList = mFavoriteManager.getFavoriteList();
                mCount = mFavoriteManager.getFavoriteCount();
                if (isAdded() && mCount != -1) {
                    mAccountView.setVisibility(View.VISIBLE);
                    if (mAccountManager != null) {
                        mAccountName.setText(mAccountManager.getAccount(2).mAccountName);
                    }
                    if(NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
                        mFavoriteList.setVisibility(View.VISIBLE);
                        mCountView.setVisibility(View.VISIBLE);                    
                        mCountView.setText(String.format(getString(R.string.favorite_count),mCount));
                    }                    
                } 
                mAdapter.notifyDataSetChanged();
                MusicLog.e("trace","dataChanged() mFavoriteManager.getFavoriteCount():"+mCount);
            }
        }

        // Posted through mHandler so the panel switch runs on the handler's thread whichever
        // thread reports the error; it shows the re-authorize button in place of the login button.
        @Override
        public void onAccesstokenError() {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    mLoginView.setVisibility(View.VISIBLE);
                    mFavoriteList.setVisibility(View.GONE);
                    mAccountView.setVisibility(View.GONE);
                    mAuthonButton.setVisibility(View.VISIBLE);
                    mLoginButton.setVisibility(View.GONE);                    
                }
            });
        }

        // Unlike dataChanged, this reloads the list and count even when detached, and it also
        // calls postDismissWaitingDialogMsg, which follows the postShowWaitingDialogMsg made when
        // switching to this page.
        @Override
        public void allDataChanged() {
            mMyFavoriteList = mFavoriteManager.getFavoriteList();
            mCount = mFavoriteManager.getFavoriteCount();
            if(mAdapter!=null&&isAdded()) {
                if (isAdded() && mCount != -1) {
                    mAccountView.setVisibility(View.VISIBLE);
                    if (mAccountManager != null) {
                        mAccountName.setText(mAccountManager.getAccount(2).mAccountName);
                    }
                    if(NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
                        mFavoriteList.setVisibility(View.VISIBLE);
                        mCountView.setVisibility(View.VISIBLE);                    
                        mCountView.setText(String.format(getString(R.string.favorite_count),mCount));  
                    }
                }  
                mAdapter.notifyDataSetChanged();
                MusicLog.e("@ allDataChanged() mFavoriteManager.getFavoriteCount():"+mCount);
                postDismissWaitingDialogMsg();
            }
            
        }
    };
    
    /**
     * Three outcomes: with no account only a log line, when logged in the list is shown, otherwise
     * the login panel. Each view change is posted through mHandler.
     */
    private MusicAccountManager.AccountObv mAccountObv = new MusicAccountManager.AccountObv() {

        @Override
        public void onAccountChange() {
        	MusicLog.e("trace", "OnlineFavoriate  mAccountObv");	
            if(mAccountManager.getAccount(2) == null) {
            	MusicLog.e("trace", "OnlineFavoriate  mAccountObv not login ");
            } else if (mAccountManager.isAccountLogin(2)) {
            	MusicLog.e("trace", "OnlineFavoriate  mAccountObv login in success");
            	mHandler.post(new Runnable() {
            		public void run() {
            			mLoginView.setVisibility(View.GONE);
                        mFavoriteList.setVisibility(View.VISIBLE);                                       
                        mAccountName.setText(mAccountManager.getAccount(2).mAccountName);
                        
            		}
            	});
               
            } else {
            	MusicLog.e("trace", "OnlineFavoriate  mAccountObv noooooot login");
            	mHandler.post(new Runnable() {
            		public void run() {
            			mLoginView.setVisibility(View.VISIBLE);
                        mFavoriteList.setVisibility(View.GONE);
                        mLoginButton.setVisibility(View.VISIBLE);
                        mAuthonButton.setVisibility(View.GONE);
            		}
            	});
            }
        }
    };

    /**
     * Created with the default constructor, so messages run on the thread that built the fragment.
     * CHECK_ACCOUNT rechecks account 2; MSG_SENDING_VIEW_UPDATE scrolls to the last visible row so
     * an opened bottom menu comes into view.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            	case CHECK_ACCOUNT:
            		MusicLog.e("trace", "OnlineFavoriteFragment CHECK_ACCOUNT");
            		mAccountManager.checkAccount(2);
            		break;
            	case MSG_SENDING_VIEW_UPDATE:
	                mFavoriteList.smoothScrollToPosition(mFavoriteList.getLastVisiblePosition());
            }
        }
    };
    
    private OnClickListener mDownLoadAllClickListener = new OnClickListener() {
        public void onClick(View view) {
            // The array is rebuilt first, and mCount from the last data callback decides between
            // queuing it and showing the empty toast.
            getSongList();
            if (mCount > 0) {
                MyDownloadManager.getInstance().addDownloadSongList(getActivity(),
                		mSongIDList);
            } else {
                Toast.makeText(mContext,
                        R.string.no_music_to_download, Toast.LENGTH_SHORT).show();
            }
        }
        
    };
    
    /**
     * Builds one DownloadSongInfo per cached favorite, parsing the string id as an int and copying
     * the title; with a null list the previous array is left as it was.
     */
    private void getSongList() {
        if (mMyFavoriteList != null) {
	        int len = mMyFavoriteList.size();
	        mSongIDList = new DownloadSongInfo[len];
	        for (int i = 0; i < len; i++) {
	        	mSongIDList[i] = new DownloadSongInfo();
	        	mSongIDList[i].setSongId(Integer.parseInt(mMyFavoriteList.get(i).mMusicId));
	        	mSongIDList[i].setTitle(new String(mMyFavoriteList.get(i).mMusicName));
	            MusicLog.d(TAG, "mSongIDList[i]:" + mSongIDList[i]);
	        }
        }
    }    

    /**
     * When account 2 is not logged in, the login panel is shown; otherwise a waiting message is
     * posted, and allDataChanged later dismisses it.
     */
    private MyFavoriteFragment.SwitchToFavoriteFragment mSwitchToFavoriteFragmentLisenter = new MyFavoriteFragment.SwitchToFavoriteFragment() {
        
        @Override
        public void SwitchToFavorite() {
        	MusicLog.e("trace", "OnlineFavoriteFragment SwitchToFavorite");	
            if (!mAccountManager.isAccountLogin(2)) {
            	mHandler.post(new Runnable() {
            		public void run() {            	
            			mLoginView.setVisibility(View.VISIBLE);
            			mFavoriteList.setVisibility(View.GONE);
            			mLoginButton.setVisibility(View.VISIBLE);
            			mAuthonButton.setVisibility(View.GONE);
            		}
            	});
            } else {
            	postShowWaitingDialogMsg();
            }
        }
    };

}
