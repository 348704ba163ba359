/*
 * Shows one online topic, fetched by its code: a header with its description, creation time and
 * cover, and a list of its songs that can be played, favorited or downloaded one by one or all
 * together. The code comes from a constructor or from the saved instance state, and onCreate
 * starts an asynchronous fetch whose callback, onGetTopic, builds the adapter, fills the header
 * and builds the download-all array. A broadcast receiver, registered from onStart to onStop,
 * keeps the playing indicator in step with playback. A favorite observer, registered from onCreate
 * to onDestroy, redraws rows when favorites change. The shared field mMenuPos decides which single
 * row, if any, shows its context menu.
 */
package com.melrolia.music.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Music;
import com.baidu.music.model.Topic;
import com.baidu.music.model.TopicList;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.TopicManager;
import com.baidu.utils.LogUtil;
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

/**
 * Implements the topic listener so that the asynchronous fetch started in onCreate delivers its
 * result to onGetTopic.
 */
public class OnlineCustomDataDetailFragment extends SubFragment implements
        TopicManager.TopicListener {
    private static final String TAG = "Music@OnlineCustomDataDetailFragment";
    private CustomDataDetailLstAdapter mAdapter;
    private Context mContext;

    /**
     * Topic whose header is shown; set by the Topic constructor, then replaced by the fetched
     * topic once it has items.
     */
    private Topic mAlbumData;
    int mPageNo = 1;
    /**
     * Position of the row whose context menu is open, or -1 when none is; every click handler and
     * getView read and write it.
     */
    private int mMenuPos = -1;
    private ListView mAlbumDetailList;
    private String mID;
    private ImageView mAlbumCover;
    private TextView mAlbumTextView;
    private TextView mPublishTimeTextView;
    /**
     * Message code handled by mHandler to scroll the list to its last visible row.
     */
    private static final int MSG_SENDING_VIEW_UPDATE = 2;
    private FavoriteManager mFavoriteManager;
    private List<Music> mItems;
    /**
     * One entry per song of the fetched topic; stays null until a topic with items arrives, and is
     * what the download-all listener submits.
     */
    private DownloadSongInfo[] mSongIDList;
    private int mSelectPosition;
    private String mSelectID;
    // scrolls the list when the menu of the last visible row is opened
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SENDING_VIEW_UPDATE:
                mAlbumDetailList.smoothScrollToPosition(mAlbumDetailList
                        .getLastVisiblePosition());
                break;
            }
        }
    };

    public OnlineCustomDataDetailFragment() {
    }

    /**
     * A null topic leaves mID null, so onCreate can then only fetch if a saved "id" exists.
     */
    public OnlineCustomDataDetailFragment(Topic AlbumData) {
        if (AlbumData != null) {
            mAlbumData = AlbumData;
            mID = AlbumData.mCode;
        }
    }

    public OnlineCustomDataDetailFragment(String code) {
        mID = code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        mFavoriteManager = FavoriteManager.getInstance(mContext);
        mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
        // A code from a constructor is fetched at once; otherwise the "id" saved by
        // onSaveInstanceState is used, which covers recreation through the no-argument
        // constructor. With neither, no request is made and the list stays empty.
        if (mID != null && !TextUtils.isEmpty(mID)) {
            OnlineManagerEngine.getInstance(mContext).getTopicManager(mContext)
                    .getTopicAsync(mContext, mID, this);
        } else {
            if (savedInstanceState != null) {
                mID = savedInstanceState.getString("id");
            }
            if (mID != null && !TextUtils.isEmpty(mID)) {
                OnlineManagerEngine.getInstance(mContext)
                        .getTopicManager(mContext)
                        .getTopicAsync(mContext, mID, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the manager keeps no observer for a
        // destroyed fragment.
        mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();

        // The same two action strings are matched in mStatusListener.
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.queuechanged");
        getActivity().registerReceiver(mStatusListener, f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so the receiver is only active while the fragment
        // is started.
        getActivity().unregisterReceiver(mStatusListener);
    }

    /**
     * Sends the current audio id to the adapter, which redraws only when that id differs from the
     * one it holds.
     */
    private void updatePlayingSongId() {
        if (null != mAdapter) {
            mAdapter.setCurrent(MusicUtils.getCurrentAudioId());
        }
    }

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                // Both a track change and a queue change lead to the same indicator refresh.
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

    private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {
        @Override
        public void addFavoriteComplete(String musicId, boolean result) {
            // An empty id is rejected before any view work is done.
            if (TextUtils.isEmpty(musicId))
                throw new IllegalArgumentException("empty music id");

            try {
                // The list is redrawn only when isAccountLogin(2) is true and the network is
                // connected; any exception thrown by these checks or by the redraw is printed and
                // ignored.
                if (MusicAccountManager.getInstance(
                        getActivity().getApplicationContext(), false)
                        .isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(getActivity()
                                .getApplicationContext()))
                    mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void removeFavoriteComplete(String musicId, boolean result) {
            if (TextUtils.isEmpty(musicId))
                throw new IllegalArgumentException("empty music id");

            try {
                if (MusicAccountManager.getInstance(
                        getActivity().getApplicationContext(), false)
                        .isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(getActivity()
                                .getApplicationContext()))
                    mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void favoriteDataChange() {
        }
    };

    /**
     * Submits the whole array built in onGetTopic as one batch download request.
     */
    private View.OnClickListener mDownLoadAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyDownloadManager.getInstance().addDownloadSongList(
                    getActivity(), mSongIDList);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.online_customdatadetail_layout,
                container, false);
        mAlbumDetailList = (ListView) view.findViewById(R.id.online_list);
        mAlbumCover = (ImageView) view.findViewById(R.id.album_cover);
        mAlbumTextView = (TextView) view.findViewById(R.id.album_des);
        mPublishTimeTextView = (TextView) view
                .findViewById(R.id.album_publishtime);
        // When the view is recreated after the topic has already arrived, the existing adapter is
        // attached again instead of waiting for another fetch.
        if (mAdapter != null)
            mAlbumDetailList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling the header on every resume shows data that arrived while the fragment was not
        // attached.
        setDetailInfo();
    }

    private void setDetailInfo() {
        if (mAlbumData != null) {
            mAlbumTextView.setText(mAlbumData.mDescription);
            // An empty creation time is shown as the unknown string inside the publish-time
            // format; a null value is not equal to "" and goes to the else branch.
            if ("".equals(mAlbumData.mCreateTime))
                mPublishTimeTextView.setText(getString(
                        R.string.publish_time,
                        getString(R.string.unknown)));
            else
                mPublishTimeTextView.setText(getString(
                        R.string.publish_time, mAlbumData.mCreateTime));

            // Draws the topic picture into the cover view at 198 by 198; the remaining arguments
            // are passed through unchanged.
            ImageManager.render(mAlbumData.mPicture, mAlbumCover, 198, 198, 0,
                    true, true);
        }
    }

    @Override
    public void onGetTopic(Topic topic) {
        // A null topic or one without items is ignored, so the current adapter and header data
        // stay as they were.
        if (topic != null && topic.mItems != null && topic.mItems.size() > 0) {
            LogUtil.d(TAG, "onGetTopic : " + topic.toString());
            mAlbumData = topic;
            mItems = topic.mItems;
            mAdapter = new CustomDataDetailLstAdapter(mContext,
                    R.layout.online_songslist, 0,
                    mItems);
            mAlbumDetailList.setAdapter(mAdapter);
            // Sets the playing indicator right away, without waiting for the next playback
            // broadcast.
            updatePlayingSongId();

        }
        // The waiting dialog is dismissed for every result, empty or not.
        postDismissWaitingDialogMsg();

        // setDetailInfo calls getString, which needs the fragment to be attached to an activity.
        if (isAdded())
            setDetailInfo();
        // For example, items with ids "101", "102" and "103" give three entries with song ids 101,
        // 102 and 103 and their titles; each id must be a decimal integer string for parseInt.
        if (mItems != null && mItems.size() > 0) {
            int len = mItems.size();
            mSongIDList = new DownloadSongInfo[len];
            for (int i = 0; i < len; i++) {
                mSongIDList[i] = new DownloadSongInfo();
                mSongIDList[i].setSongId(Integer
                        .parseInt(mItems.get(i).mId));
                mSongIDList[i]
                        .setTitle(mItems.get(i).mTitle);
                MusicLog.d(TAG, "mSongIDList[i]:" + mSongIDList[i]);
            }
        }
    }

    @Override
    public void onGetTopicList(TopicList songList) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate when the fragment is recreated.
        outState.putString("id", mID);
    }

    /**
     * Caches the views of one inflated row; it is stored as the row's tag, so findViewById runs
     * once per inflated row.
     */
    private class ViewHolder2 {
        public TextView mLine1Text;
        public TextView mLine2Text;
        public ImageView mViewBtn;
        public View songinfo;
        public View likeBtn;
        public View download;
        public View menuArea;
        public ImageView playing_indicator;
    }

    /**
     * Binds songs to rows and keeps the id of the song now playing; it holds the same list
     * reference the fragment keeps in mItems.
     */
    private class CustomDataDetailLstAdapter extends ArrayAdapter<Music> {
        private Context mContext;
        private int mLayoutID;
        private List<Music> mSingerListItems;
        LayoutInflater mInflater;
        /**
         * -1 until setCurrent is first called.
         */
        private long mPlayingSongId = -1;

        public CustomDataDetailLstAdapter(Context context, int resource,
                int textViewResourceId, List<Music> object) {
            super(context, resource, textViewResourceId, object);
            mContext = context;
            mSingerListItems = object;
            mLayoutID = resource;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View _convertView, ViewGroup parent) {
            final Music item = mSingerListItems.get(position);
            View v = _convertView;
            final int currentpos = position;
            final ViewHolder2 holder;
            // A null convertView means a new row is inflated and its holder built; otherwise the
            // holder saved in the tag is reused.
            if (v == null) {
                v = mInflater.inflate(mLayoutID, parent, false);
                holder = new ViewHolder2();
                holder.mLine1Text = (TextView) v.findViewById(R.id.line1);
                holder.mLine2Text = (TextView) v.findViewById(R.id.line2);
                holder.mViewBtn = (ImageView) v
                        .findViewById(R.id.listitem_view_btn);
                holder.songinfo = v.findViewById(R.id.song_info);
                holder.likeBtn = v.findViewById(R.id.context_menu_like_btn);
                holder.download = v
                        .findViewById(R.id.context_menu_download_btn);
                holder.menuArea = v.findViewById(R.id.context_menu);
                holder.playing_indicator = (ImageView) v
                        .findViewById(R.id.playing_indicator_1);
                v.setTag(holder);
            } else {
                holder = (ViewHolder2) v.getTag();
            }

            ImageView iv = holder.playing_indicator;
            // The id is trimmed, parsed as a long and compared with the playing id; with 101
            // playing, only the row whose id is "101" shows the indicator.
            long audioId = Long.parseLong(item.mId.trim());
            if (mPlayingSongId == audioId) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }

            SpannableString trackTitle = new SpannableString(item.mTitle);
            SpannableString artistName = new SpannableString(item.mArtist);
            // An empty title falls back to the unknown-album-name string, and an empty artist to
            // the unknown-artist-name string.
            if (TextUtils.isEmpty(trackTitle.toString())) {
                holder.mLine1Text.setText(R.string.unknown_album_name);
            } else {
                holder.mLine1Text.setText(trackTitle);
            }

            if (TextUtils.isEmpty(artistName.toString())) {
                holder.mLine2Text.setText(R.string.unknown_artist_name);
            } else {
                holder.mLine2Text.setText(artistName);
            }

            // These two views are not kept in the holder, so they are looked up on every bind.
            ImageView likeimg = (ImageView) v
                    .findViewById(R.id.context_menu_like_btn_image);
            TextView liketxt = (TextView) v
                    .findViewById(R.id.context_menu_like_btn_text);
            // The icon and label follow the current favorite state, and the label names the action
            // a tap will take.
            if (mFavoriteManager.isFavoriteMusic(item.mId)) {
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
                liketxt.setText(R.string.online_uncollection);
            } else {
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
                liketxt.setText(R.string.local_favoriate);
            }

            holder.songinfo.setLongClickable(true);
            // Long click toggles the menu: on the row that has it open it closes, otherwise this
            // row becomes mMenuPos. The redraw then closes any other open menu, and if this is the
            // last visible row a message is sent so the list scrolls.
            holder.songinfo.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (mMenuPos == currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                    } else {
                        holder.menuArea.setVisibility(View.VISIBLE);
                        mMenuPos = currentpos;
                        if (currentpos == mAlbumDetailList
                                .getLastVisiblePosition()) {
                            mHandler.sendMessage(mHandler.obtainMessage(
                                    MSG_SENDING_VIEW_UPDATE, null));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
            });

            holder.songinfo.setClickable(true);
            holder.songinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no menu open, a tap plays the whole list from this row. A tap on the
                    // row whose menu is open only closes it. A tap on another row closes the menu
                    // and plays: with mMenuPos 2, tapping row 5 plays from index 5.
                    if (mMenuPos < 0) {
                        MusicUtils
                                .playStreams(
                                        mItems,
                                        currentpos);
                    } else if (mMenuPos == currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                    } else {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                        MusicUtils
                                .playStreams(
                                        mItems,
                                        currentpos);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            holder.likeBtn.setClickable(true);
            holder.likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the menu and toggles the favorite; the row's icon is redrawn when the
                    // favorite observer reports the result.
                    holder.menuArea.setVisibility(View.GONE);
                    mMenuPos = -1;
                    FavoriteMusicItem temp = new FavoriteMusicItem();
                    temp.mMusicId = item.mId;
                    temp.mMusicAlbum = item.mAlbumTitle;
                    temp.mMusicName = item.mTitle;
                    temp.mMusicArtist = item.mArtist;
                    if (mFavoriteManager.isFavoriteMusic(item.mId)) {
                        OnlineMusicUtils.uncollectionOnlineSong(
                                getActivity(), item.mId);
                    } else {
                        OnlineMusicUtils.collectionOnlineSong(
                                getActivity(), temp);
                    }

                }
            });

            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.menuArea.setVisibility(View.GONE);
                    mMenuPos = -1;
                    // Queues only this song, by id and title.
                    MyDownloadManager.getInstance().addDownloadSong(
                            getActivity(), item.mId, item.mTitle);
                }
            });

            // Rows are recycled, so menu visibility is reset from mMenuPos on every bind;
            // otherwise a reused view could show another row's open menu.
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
            // The menu button uses the same toggle and scroll steps as the long click on the song
            // info.
            holder.mViewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuPos == currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                    } else {
                        holder.menuArea.setVisibility(View.VISIBLE);
                        mMenuPos = currentpos;
                        if (currentpos == mAlbumDetailList
                                .getLastVisiblePosition()) {
                            mHandler.sendMessage(mHandler.obtainMessage(
                                    MSG_SENDING_VIEW_UPDATE, null));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
            return v;
        }

        /**
         * A redraw happens only when the id changes, so repeated broadcasts for the same track
         * cost nothing.
         */
        public void setCurrent(long audioId) {
            if (audioId != mPlayingSongId) {
                mPlayingSongId = audioId;
                notifyDataSetChanged();
            }
        }
    }

}
