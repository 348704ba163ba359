/*
 * Shows one online chart as a list of songs and lets each row be played, collected as a favorite
 * or downloaded. The chart type comes from setPosition or from the saved state under "type".
 * onCreate then asks TopListManager for the first PAGE_SIZE songs. onGetTopList either builds the
 * adapter or appends to the shared mItems list, and then dismisses the waiting dialog that
 * onCreateView posted. Play-state broadcasts are registered from onStart to onStop, and the
 * favorite observer from onCreate to onDestroy; both redraw rows so the playing marker and like
 * buttons stay current.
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

import com.baidu.music.model.Music;
import com.baidu.music.model.MusicList;
import com.baidu.music.model.TopListDescriptionList;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.TopListManager;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteDataObserver;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.utls.MusicLog;

import java.util.List;

public class OnlineTopDetailFragement extends SubFragment implements TopListManager.TopListListener {
	private static String TAG = "Music@OnlineTopDetailFragement";	
    /**
     * Message code for this fragment's own handler. It has the same value as
     * MSG_DISMISS_WAITING_DIALOG in SubFragment, but the two do not clash because mHandler below
     * is a separate Handler that hides the parent's field.
     */
    private final static int MSG_SENDING_VIEW_UPDATE = 2;
	private Context mContext;
	/**
	 * Number of songs asked for in the single request, which always starts at page 1.
	 */
	private static int PAGE_SIZE = 50;
	/**
	 * The same list object is handed to the adapter, so addAll on it changes what the adapter
	 * shows.
	 */
	private List<Music> mItems;
	private ToplistAllSongAdapter mTopDetailAdapter;
	/**
	 * Chart type id sent to getTopListAsync; it may be set by setPosition before onCreate and is
	 * saved under "type".
	 */
	public String mCurrentType;
	private ListView mDetailList;
	   private String mSelectID;
	/**
	 * Position of the row whose context menu is open, or -1 when none is open. All row listeners
	 * share it, so opening one row's menu hides any other on the next redraw.
	 */
	private int mMenuPos = -1;
	private FavoriteManager mFavoriteManager;
	
    /**
     * Only scrolls the list toward its last visible row, so a menu just opened on that row comes
     * into view.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                
                case MSG_SENDING_VIEW_UPDATE:
                    mDetailList.smoothScrollToPosition(mDetailList.getLastVisiblePosition());
                    break;
                default:
                    break;
            }
        }
    };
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
	 * Refreshes rows after a favorite is added or removed so each like icon and label matches the
	 * new state. The refresh is skipped unless account type 2 is logged in and the network is up.
	 */
	private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {

		@Override
		public void removeFavoriteComplete(String id, boolean status) {
			// An empty id is rejected before the try block, so this exception reaches the caller
			// instead of being printed.
			if (TextUtils.isEmpty(id)) {
				throw new IllegalArgumentException("empty music id");
			}
			try {
				if (MusicAccountManager
						.getInstance(getActivity().getApplicationContext(),
								false)
						.isAccountLogin(2)
						&& NetworkUtil.isNetworkConnected(getActivity()
								.getApplicationContext())) {
					mTopDetailAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Any exception is printed and dropped, including a NullPointerException from
				// getActivity() once the fragment is detached.
				e.printStackTrace();
			}
		}

		@Override
		public void favoriteDataChange() {
		}

		@Override
		public void addFavoriteComplete(String id, boolean status) {
			if (TextUtils.isEmpty(id)) {
				throw new IllegalArgumentException("empty music id");
			}
			try {
				if (MusicAccountManager
						.getInstance(getActivity().getApplicationContext(),
								false)
						.isAccountLogin(2)
						&& NetworkUtil.isNetworkConnected(getActivity()
								.getApplicationContext())) {
					mTopDetailAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        mFavoriteManager = FavoriteManager.getInstance(mContext);
        mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
        // A type set by setPosition before creation wins, and the saved state is not read. Only
        // when no type was set does the value written in onSaveInstanceState get used.
        if (mCurrentType != null && !TextUtils.isEmpty(mCurrentType)) {
			OnlineManagerEngine.getInstance(mContext).getTopListManager(mContext)
					.getTopListAsync(mContext, mCurrentType, 1, PAGE_SIZE,
							this);
			return;
		}
        if(savedInstanceState != null){
            mCurrentType = savedInstanceState.getString("type");
        }
        if (mCurrentType != null && !TextUtils.isEmpty(mCurrentType)) {
            OnlineManagerEngine.getInstance(mContext).getTopListManager(mContext)
                    .getTopListAsync(mContext, mCurrentType, 1, PAGE_SIZE,
                            this);
            return;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_toplist_detail, container, false);
        mDetailList = (ListView) view.findViewById(R.id.online_list);
        // A null adapter means the first page has not arrived, so the dialog is shown and
        // onGetTopList attaches the adapter later. A view recreated after the data came reuses the
        // existing adapter.
        if (mTopDetailAdapter == null) {
			postShowWaitingDialogMsg();
		} else {
			mDetailList.setAdapter(mTopDetailAdapter);
		}
        return view;
    }
    @Override
    public void onDestroy() 
    {  
        // Mirrors the registration in onCreate so the observer does not outlive the fragment.
        mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();        
        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.queuechanged");
        // The receiver is registered only while started; onStop removes it, so the two calls must
        // stay paired.
        getActivity().registerReceiver(mStatusListener, f);
    }
    @Override
    public void onStop() {

        super.onStop();

        getActivity().unregisterReceiver(mStatusListener);
    }
    /**
     * Pushes the current audio id to the adapter. Before the first page arrives it does nothing.
     */
    private void updatePlayingSongId() 
    {
        if(mTopDetailAdapter != null) 
        {
            mTopDetailAdapter.setCurrent(MusicUtils.getCurrentAudioId());
        }    
    }
    public void setPosition(String position) {

        // A null position falls back to "1", the first type in OnlineToplistsFragment's list.
        mCurrentType = position != null ? position : "1";
    }
    private void getDetailList(){	

    	if (mCurrentType!=null){
			OnlineManagerEngine
					.getInstance(mContext)
					.getTopListManager(mContext)
					.getTopListAsync(mContext, mCurrentType, 1, PAGE_SIZE, this);
		}
	}
	@Override
	public void onGetDescriptionList(TopListDescriptionList descList) {
	}

	@Override
	public void onGetTopList(MusicList musicList) {
		// A null or empty result changes no data, but the dismiss below still runs.
		if (musicList != null && musicList.getItems() != null
				&& musicList.getItems().size() > 0) {
			if (mTopDetailAdapter == null) {
				// The first result's list becomes mItems and is also the adapter's backing list.
				mItems = musicList.getItems();

				mTopDetailAdapter = new ToplistAllSongAdapter(mContext,
						R.layout.online_songslist, 0, mItems);
				mDetailList.setAdapter(mTopDetailAdapter);
				mTopDetailAdapter.notifyDataSetChanged();

			} else {
				// Later results are appended to the same list, and the adapter then redraws.
				mItems.addAll(musicList.getItems());
				mTopDetailAdapter.notifyDataSetChanged();
			}

			// The playing marker is set after the data arrives so the current track is highlighted
			// on first show.
			updatePlayingSongId();

		}
        // Posted in every case, so the waiting dialog closes even when the result is empty.
        postDismissWaitingDialogMsg();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       // Read back in onCreate when no type was set before creation.
       outState.putString("type", mCurrentType);
    }

	/**
	 * Inflates rows from mLayoutID, caches row views in a ViewHolder2 kept as the view tag, and
	 * wires each row's play, menu, like and download actions.
	 */
	private class ToplistAllSongAdapter extends ArrayAdapter<Music> {
		private Context mContext;
		private List<Music> mSingerListItems;
		private int mLayoutID;
		LayoutInflater mInflater;
    	/**
    	 * Id of the song to mark as playing; -1 marks none until setCurrent runs.
    	 */
    	private long mPlayingSongId = -1;
		public ToplistAllSongAdapter(Context context, int resource,
				int textViewResourceId, List<Music> object) {
			// ArrayAdapter gets 0 as its text view id. The layout is kept in mLayoutID because
			// getView does all inflating itself.
			super(context, textViewResourceId, object);
			mContext = context;
			mSingerListItems = object;
			mLayoutID = resource;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Music item = mSingerListItems.get(position);
            mSelectID = item.mId;
			final int currentpos = position;
			View view = convertView;
			final ViewHolder2 vh;

			if (view == null) {

				view = mInflater.inflate(mLayoutID, parent, false);
				vh = new ViewHolder2();

				vh.mLine1Text = (TextView) view.findViewById(R.id.line1);
				vh.mLine2Text = (TextView) view.findViewById(R.id.line2);
				vh.mViewBtn = (ImageView) view
						.findViewById(R.id.listitem_view_btn);
				vh.songinfo = view.findViewById(R.id.song_info);
				vh.likeBtn = view.findViewById(R.id.context_menu_like_btn);
				vh.download = view.findViewById(R.id.context_menu_download_btn);
				vh.menuArea = view.findViewById(R.id.context_menu);
				vh.playing_indicator = (ImageView) view.findViewById(R.id.playing_indicator_1);
				view.setTag(vh);

			} else {
				vh = (ViewHolder2) view.getTag();
			}

			final ViewHolder2 holder = vh;
			ImageView iv = holder.playing_indicator;
            // mId must parse as a long after trimming; otherwise a NumberFormatException leaves
            // getView.
            final long audioId = Long.parseLong(item.mId.trim());
            if (mPlayingSongId == audioId) {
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
			// The like image and text are looked up on every call rather than cached in the
			// holder.
			ImageView likeimg = (ImageView) view.findViewById(R.id.context_menu_like_btn_image);
			TextView liketxt = (TextView)view.findViewById(R.id.context_menu_like_btn_text);
			if(mFavoriteManager.isFavoriteMusic(item.mId))
			{
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
				liketxt.setText(R.string.online_uncollection);
			}else{
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
				liketxt.setText(R.string.local_favoriate);
			}
			holder.songinfo.setLongClickable(true);
			// A long press on the open row closes its menu; on any other row it opens that row's
			// menu. The redraw that follows hides any menu that was open before.
			holder.songinfo.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (mMenuPos == currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                    } else {
                        holder.menuArea.setVisibility(View.VISIBLE);
                        mMenuPos = currentpos;
                        // scroll so the opened menu of the last visible row becomes visible
                        if (currentpos == mDetailList.getLastVisiblePosition()) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE,null));
                        }
                    }

					mTopDetailAdapter.notifyDataSetChanged();

					return true;
				}
			});
			holder.songinfo.setClickable(true);
			holder.songinfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    // With no menu open, play starts from this row. If this row's menu is open, it
                    // only closes. If another row's menu is open, that menu closes and play starts
                    // here; for example, with mMenuPos 3 and a tap on row 5, mMenuPos becomes -1
                    // and playStreams(mItems, 5) runs.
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


					mTopDetailAdapter.notifyDataSetChanged();
				}
			});

			holder.likeBtn.setClickable(true);
			holder.likeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the menu, then removes the song from favorites if it is already one,
					// or adds it with its id, album, title and artist otherwise.
					holder.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					FavoriteMusicItem favoriteMusicItem = new FavoriteMusicItem();
					favoriteMusicItem.mMusicId = item.mId;
					favoriteMusicItem.mMusicAlbum = item.mAlbumTitle;
					favoriteMusicItem.mMusicName = item.mTitle;
					favoriteMusicItem.mMusicArtist = item.mArtist;
					if(mFavoriteManager.isFavoriteMusic(item.mId) )
					{
						OnlineMusicUtils.uncollectionOnlineSong(getActivity(),item.mId);
					}else{
						
						OnlineMusicUtils.collectionOnlineSong(getActivity(), favoriteMusicItem);
					}
				}
			});

			holder.download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					holder.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// Closes the menu and queues the song by id and title for download.
					MyDownloadManager.getInstance().addDownloadSong(getActivity(), item.mId,item.mTitle);
				}
			});

			// Applies mMenuPos on every draw so only that row shows its menu. Recycled views could
			// otherwise keep a visible menu from another position.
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
			// The menu button toggles the menu the same way as a long press, including the scroll
			// for the last visible row.
			holder.mViewBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mMenuPos == currentpos) {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						
						holder.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = currentpos;
                        if (currentpos == mDetailList.getLastVisiblePosition()) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE,null));
                        }
                    }
					mTopDetailAdapter.notifyDataSetChanged();
				}

			});

			

			return view;
		}
        public void setCurrent(long resId) {
            // Redraws only when the id changes, so repeated broadcasts for the same song cost
            // nothing.
            if (resId != mPlayingSongId) {
                mPlayingSongId = resId;
                notifyDataSetChanged();
            }
        }


		/**
		 * Views found once per inflated row and reused through the view tag.
		 */
		private class ViewHolder2 {
			public TextView mLine1Text;
			public TextView mLine2Text;
			public ImageView mViewBtn;
			public View songinfo;
			public View likeBtn;
			public View download;
			public View menuArea;
			public android.widget.ImageView playing_indicator;
		};
	};
}
