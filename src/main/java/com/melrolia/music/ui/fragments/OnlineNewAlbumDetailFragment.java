/*
 * Shows one online album: a header with cover, title, artist, publish date and song count, above a
 * list of the album's songs. onCreate asks the album manager for the album by id, and onGetAlbum
 * fills the header, creates the list adapter and builds the array used by the download-all
 * listener. Each row can open an inline menu to favorite or download its song, and a tap plays the
 * album from that row. The fragment-level mMenuPos is shared by every row's listeners, so at most
 * one row's menu is recorded as open. A broadcast receiver (registered between onStart and onStop)
 * and a favorite observer (between onCreate and onDestroy) trigger list redraws.
 */
package com.melrolia.music.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Album;
import com.baidu.music.model.AlbumList;
import com.baidu.music.model.Music;
import com.baidu.music.onlinedata.AlbumManager;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.DownloadSongInfo;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteDataObserver;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.utls.MusicLog;

import java.util.List;

public class OnlineNewAlbumDetailFragment extends SubFragment implements AlbumManager.AlbumListener{
	private static final String TAG = "Music@OnlineNewAlbumDetailFragment";
	/**
	 * Message handled by mHandler to scroll the list toward its last visible row after that row's
	 * menu has been opened.
	 */
	private static final int MSG_SENDING_VIEW_UPDATE = 2;

	private NewAlbumDetailLstAdapter mAdapter;
	private ListView mAlbumDetailList;
	/**
	 * Chooses in onGetAlbum whether a result replaces mItems and builds a new adapter (value 1) or
	 * is appended to the existing list.
	 */
	int mPageNo = 1;
	private Context mContext;
	/**
	 * The same list instance is handed to the adapter and to MusicUtils.playStreams, so appending
	 * to it changes both.
	 */
	private List<Music> mItems;
	// position of the row whose context menu is open, -1 if none
	private int mMenuPos = -1;
	/**
	 * A fetch is only started when this is above 0; it is saved under "id" for recreation.
	 */
	private int mAlbumId;
	private Album mAlbumData;
	private ImageView mAlbumCover;
	private TextView mAlbumTextView;
	private TextView mArtistTextView;
	private TextView mPublishTimeTextView;
	private TextView mAlbumSongTextView;
	
	private FavoriteManager mFavoriteManager;
	/**
	 * Overwritten by every getView call with the id of the row being bound.
	 */
	private String mSelectID;
	/**
	 * Rebuilt by onGetAlbum with one slot per song; slots for songs with an empty id stay null. It
	 * is null until a non-empty album arrives.
	 */
	private DownloadSongInfo[] mSongIDList;
	private int mSelectPosition;
	
	/**
	 * sendMessage queues the scroll, so it runs after the click handler that sent it, including
	 * that handler's notifyDataSetChanged call, has returned.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SENDING_VIEW_UPDATE: {
				mAlbumDetailList.smoothScrollToPosition(mAlbumDetailList.getLastVisiblePosition());
			}
				break;
			}
		}
	};
	
	/**
	 * Redraws the list so each row's favorite icon and label are re-read from isFavoriteMusic, but
	 * only when the account check with argument 2 passes and the network is connected.
	 */
	private FavoriteDataObserver mFavoriteDataObserver=new FavoriteDataObserver() {
        @Override
        public void favoriteDataChange() {
        }

        @Override
        public void removeFavoriteComplete(String musicID, boolean success) {
            // This throw sits outside the try, so it reaches the caller of the observer. Failures
            // inside the try, such as getActivity() returning null after detach, are only printed.
            if(TextUtils.isEmpty(musicID))
            {
               throw new IllegalArgumentException("empty music id");
            }
            
            try {
				if(MusicAccountManager.getInstance(getActivity().getApplicationContext(), false).isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())){
				   mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        @Override
        public void addFavoriteComplete(String musicID, boolean success) {
            if(TextUtils.isEmpty(musicID))
            {
               throw new IllegalArgumentException("empty music id");
            }
            
            try {
				if(MusicAccountManager.getInstance(getActivity().getApplicationContext(), false).isAccountLogin(2)
        		        && NetworkUtil.isNetworkConnected(getActivity().getApplicationContext()))
				{
				    mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        } 
    };
	
	/**
	 * Keeps the playing indicator in step with playback: both track-change and queue-change
	 * broadcasts re-read the current audio id.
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
	 * Queues every song in mSongIDList as built by the latest onGetAlbum.
	 */
	private View.OnClickListener mDownLoadAllClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyDownloadManager.getInstance().addDownloadSongList(getActivity(), mSongIDList);
		}
	};

	/**
	 * Leaves mAlbumId at 0, so onCreate fetches only if the saved state holds an id.
	 */
	public OnlineNewAlbumDetailFragment() {
	}
	public OnlineNewAlbumDetailFragment(int albumid) {
		mAlbumId = albumid;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if the album's id string is not a decimal
	 * integer. A null album leaves the id at 0 and no header data.
	 */
	public OnlineNewAlbumDetailFragment(Album abumData){
		if (abumData != null) {
            mAlbumData = abumData;
            mAlbumId = Integer.parseInt(abumData.mAlbumId);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
        // A constructor-supplied id wins. Otherwise the saved state is used. Example: after
        // recreation through the no-arg constructor, mAlbumId is 0 and the bundle holds "id"=42,
        // so album 42 is fetched.
        if (mAlbumId > 0) {
            OnlineManagerEngine.getInstance(mContext).getAlbumManager(mContext)
                    .getAlbumAsync(mContext , mAlbumId, this);
        } else {
        	if (savedInstanceState != null) {
                mAlbumId = savedInstanceState.getInt("id");
            }
        
	        if (mAlbumId > 0) {
	            OnlineManagerEngine.getInstance(mContext).getAlbumManager(mContext)
	                    .getAlbumAsync(mContext , mAlbumId, this);
	        }
        }
        
        // Paired with the unregister call in onDestroy.
        mFavoriteManager=FavoriteManager.getInstance(mContext);
        mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
	}
	
	@Override
    public void onDestroy() {
        mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
        super.onDestroy();
    }

 
	/**
	 * Registered here and unregistered in onStop, so playback changes are only tracked while the
	 * fragment is started.
	 */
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
        getActivity().unregisterReceiver(mStatusListener);
    }
    
    /**
     * Does nothing before the first album result has created the adapter.
     */
    private void updatePlayingSongId(){
    	if(mAdapter!=null){
    		mAdapter.setCurrent(MusicUtils.getCurrentAudioId());
    	}
    
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_newalbumdetail_layout,container,false);
		mAlbumDetailList = (ListView) view.findViewById(R.id.online_list);
		mAlbumCover = (ImageView) view.findViewById(R.id.album_cover);
		mAlbumTextView = (TextView) view.findViewById(R.id.album_title);
		mArtistTextView = (TextView) view.findViewById(R.id.artist_name);
		mPublishTimeTextView = (TextView) view.findViewById(R.id.album_publishtime);
		mAlbumSongTextView = (TextView) view.findViewById(R.id.album_songs);
		
		// An album passed to the constructor lets the header show before the fetch completes.
		if (mAlbumData != null) {
            setDetailInfo(mAlbumData);
        }
		
		// No adapter means no songs have arrived yet, so a waiting dialog is shown. When the view
		// is recreated, the existing adapter and its rows are reattached instead.
		if(mAdapter==null){
		    postShowWaitingDialogMsg();
		}else{
		    mAlbumDetailList.setAdapter(mAdapter);
		}
		
		return view;
	}

    /**
     * Calls mAlbumDetailList.setAdapter, so it expects onCreateView to have run first. The waiting
     * dialog is dismissed even when the album is null or empty.
     */
    @Override
    public void onGetAlbum(Album album) {
        if (album != null) {
            mAlbumData = album;
            setDetailInfo(album);
            updatePublishDate(album.mPublishTime);
            
            List<Music> itemList = album.getItems();
            if (itemList != null && itemList.size() > 0) {
                MusicLog.d(TAG, "+onGetAlbum: songList count = " + album.getItems().size());
                // Page 1 swaps in the result list itself as mItems. Any other page appends to the
                // list the adapter already holds and redraws.
                if (mPageNo == 1) {
                	mItems = itemList;
                    mAdapter = new NewAlbumDetailLstAdapter(mContext,R.layout.online_songslist, 0, mItems);
                    mAlbumDetailList.setAdapter(mAdapter);
                } else {
                	mItems.addAll(album.mItems);
                	mAdapter.notifyDataSetChanged();
                }
                
               updatePlayingSongId();
            }
        }
    	postDismissWaitingDialogMsg();
        // The array is sized to all of mItems, not only the new page. Example: for three songs
        // where the second has an empty id, the result is [info, null, info]. parseInt throws if a
        // non-empty id is not an integer.
        if(null != mItems && mItems.size() > 0){
	        int len = mItems.size();
	        mSongIDList = new DownloadSongInfo[len];
	        for(int i =0; i <len; i++){
	        	if(!TextUtils.isEmpty(mItems.get(i).mId)){
	        		mSongIDList[i] = new DownloadSongInfo();
	        		mSongIDList[i].setSongId(Integer.parseInt(mItems.get(i).mId));
	        		mSongIDList[i].setTitle(mItems.get(i).mTitle);
					MusicLog.d(TAG, "mSongIDList[i]:" + mSongIDList[i]);
	        	}
	        }
        }
    }
    
    /**
     * The song count needs getString, which requires the fragment to be attached, hence the
     * isAdded check. The cover is requested at 198 by 198.
     */
    private void setDetailInfo(Album album) {
    	if(album != null){
    		mAlbumTextView.setText(album.mTitle);
    		mArtistTextView.setText(album.mArtist);
    		updatePublishDate(album.mPublishTime);
    		if(isAdded())
    		    mAlbumSongTextView.setText(getString(R.string.album_songnumber,album.getTotalCount()));
    		ImageManager.render(album.mPicBig, mAlbumCover,198,198,0, true, true);
    	}
    }
    
    /**
     * Example: for null or "", the date text becomes the publish_time format filled with the
     * unknown string. Nothing is set before onCreateView or while detached.
     */
    private void updatePublishDate(String dateString) {
        MusicLog.d(TAG, "+updatePublishDate dateString = " + dateString);
        if (mPublishTimeTextView != null && isAdded()) {
            if (TextUtils.isEmpty(dateString)) {
            	mPublishTimeTextView.setText(
                        getString(R.string.publish_time, getString(R.string.unknown)));
            } else {
            	mPublishTimeTextView.setText(getString(R.string.publish_time, dateString));
            }
        }
    }

	@Override
	public void onGetAlbumList(AlbumList arg0) {
	}

	@Override
	public void onGetNewAlbumList(AlbumList arg0) {
	}
	
	/**
	 * Binds each song row and wires its listeners. Every listener reads and writes the fragment's
	 * mMenuPos, then rebinding all rows re-applies menu visibility.
	 */
	private class NewAlbumDetailLstAdapter extends ArrayAdapter<Music>{
		private int mLayoutID;
		private Context mContext;
		LayoutInflater mInflater;
		private List<Music> mSingerListItems;
		
		/**
		 * Id of the song now playing, compared against each row's trimmed mId. It stays -1 until
		 * setCurrent supplies an id.
		 */
		private long mPlayingSongId = -1;
		
		public NewAlbumDetailLstAdapter(Context context, int layoutID, int textViewResourceId, List<Music> items) {
			super(context, layoutID, textViewResourceId, items);
			mContext = context;
			mSingerListItems = items;
			mLayoutID = layoutID;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public long getItemId(int position) {
			// Long.parseLong throws NumberFormatException for an empty or non-numeric id.
			return Long.parseLong(getItem(position).mId);
		}
		
		@Override
		public Music getItem(int position) {
			return mSingerListItems.get(position);
		}
		
		private class ViewHolder2
		{
			public TextView mLine1Text;
			public TextView mLine2Text;
			public ImageView mViewBtn;
			
			public View songinfo;
			
			public View likeBtn;
			public View download;
			
			public ImageView playing_indicator;
			public View menuArea;
		}
		
		@Override
		public View getView(final int currentpos, View convertView,
				ViewGroup parent) {
			final Music item = mSingerListItems.get(currentpos);
			mSelectID = item.mId;
			View view = convertView;
			final ViewHolder2 holder;
			// Looks up the child views only when a row is inflated. Recycled rows reuse the holder
			// stored as the view tag.
			if (view == null) {
				view = mInflater.inflate(mLayoutID, parent, false);
				holder = new ViewHolder2();
				holder.mLine1Text = (TextView) view.findViewById(R.id.line1);
				holder.mLine2Text = (TextView) view.findViewById(R.id.line2);
				holder.mViewBtn = (ImageView) view.findViewById(R.id.listitem_view_btn);
				
				holder.songinfo = view.findViewById(R.id.song_info);
				
				holder.likeBtn = view.findViewById(R.id.context_menu_like_btn);
				holder.download = view.findViewById(R.id.context_menu_download_btn);
				
				holder.menuArea = view.findViewById(R.id.context_menu);
				holder.playing_indicator = (ImageView) view.findViewById(R.id.playing_indicator_1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder2) view.getTag();
			}
			
			ImageView iv = holder.playing_indicator;
			// A song with an empty id is never shown as playing. Otherwise parseLong throws
			// NumberFormatException unless the trimmed id is a decimal number.
			if (!TextUtils.isEmpty(item.mId) && mPlayingSongId == Long.parseLong(item.mId.trim())) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
			if (TextUtils.isEmpty(item.mTitle)) {
				holder.mLine1Text.setText(R.string.unknown_album_name);
			} else {
				holder.mLine1Text.setText(item.mTitle);
			}
			if (TextUtils.isEmpty(item.mArtist)) {
				holder.mLine2Text.setText(R.string.unknown_artist_name);
			} else {
				holder.mLine2Text.setText(item.mArtist);
			}
			
			// These two views are looked up on every bind rather than kept in the holder.
			ImageView likeimg = (ImageView) view.findViewById(R.id.context_menu_like_btn_image);
			TextView liketxt = (TextView) view.findViewById(R.id.context_menu_like_btn_text);
			if (mFavoriteManager.isFavoriteMusic(item.mId))
            {
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
                liketxt.setText(R.string.online_uncollection);
            }else{
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
                liketxt.setText(R.string.local_favoriate);
            }
			
			holder.songinfo.setLongClickable(true);
			// A long press on the open row closes its menu. On any other row it opens this row's
			// menu and records its position. The full redraw then hides a previously open row's
			// menu through the visibility block below.
			holder.songinfo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mMenuPos == currentpos) {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						holder.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = currentpos;

						if (currentpos == mAlbumDetailList.getLastVisiblePosition()) {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
						}
					}
					
					mAdapter.notifyDataSetChanged();
					return true;
				}
			});
			
			holder.songinfo.setClickable(true);
			// Example: with mMenuPos=3, tapping row 5 closes the menu, sets mMenuPos to -1 and
			// plays mItems starting at index 5. Tapping row 3 only closes its menu. With no menu
			// open, the tap just plays.
			holder.songinfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mMenuPos < 0) {
						MusicUtils.playStreams(mItems, currentpos);
					} else if (mMenuPos == currentpos) {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
						
						MusicUtils.playStreams(mItems, currentpos);
					}
					mAdapter.notifyDataSetChanged();
				}
			});
			
			holder.likeBtn.setClickable(true);
			// Flips the song's favorite state according to isFavoriteMusic. The icon updates
			// later, when the favorite observer's callback redraws the list.
			holder.likeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					
					FavoriteMusicItem favoriteMusicItem=new FavoriteMusicItem();
				    favoriteMusicItem.mMusicId = item.mId;
				    favoriteMusicItem.mMusicAlbum = item.mAlbumTitle;
				    favoriteMusicItem.mMusicName = item.mTitle;
				    favoriteMusicItem.mMusicArtist = item.mArtist;
				    
				    if(mFavoriteManager.isFavoriteMusic(item.mId))
				    {
				    	OnlineMusicUtils.uncollectionOnlineSong(getActivity(), item.mId);
				    }else{
				    	OnlineMusicUtils.collectionOnlineSong(getActivity(), favoriteMusicItem);
				    }
				}
			});

			holder.download.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					holder.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// Queues only this song by id and title, independent of mSongIDList.
					MyDownloadManager.getInstance().addDownloadSong(getActivity(), item.mId, item.mTitle);
				}
			});

			// A recycled view may still show the menu of the row it displayed before, so
			// visibility is set from mMenuPos on every bind.
			if (mMenuPos >= 0) {
				if (mMenuPos != currentpos) {
					holder.menuArea.setVisibility(View.GONE);
				} else {
					holder.menuArea.setVisibility(View.VISIBLE);
				}
			} else {
				holder.menuArea.setVisibility(View.GONE);
			}

			holder.mViewBtn.setClickable(true);
			holder.mViewBtn.setOnClickListener(null);
			// Same open/close toggle as the long press on the song info area.
			holder.mViewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mMenuPos == currentpos) {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						holder.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = currentpos;
						if (currentpos == mAlbumDetailList.getLastVisiblePosition()) {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
						}
					}
					
					mAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}
		/**
		 * Skips the redraw when the id has not changed.
		 */
		public void setCurrent(long id) {
			if (id != mPlayingSongId) {
				mPlayingSongId = id;
				notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate when the fragment is recreated without a constructor id.
		outState.putInt("id", mAlbumId);
	}
	
	public long getAlbumId(){
		return mAlbumId;
	}
}
