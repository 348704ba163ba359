/*
 * Shows the songs of one online radio channel, either a public channel or an artist channel, as a
 * paged list the user can play, favorite and download from. onCreate picks the channel kind and
 * requests page one asynchronously; the radio manager answers through onGetPublicChannel or
 * onGetArtistChannel, which build the adapter on page one and append later pages to the shared
 * mItems list. Tapping the footer row increments mPageNo and requests the next page, and
 * mLoadingMore blocks repeat requests until a callback clears it. A broadcast receiver held from
 * onStart to onStop and a favorites observer held from onCreate to onDestroy refresh each row's
 * playing and favorite marks.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.model.Channel;
import com.baidu.music.model.Music;
import com.baidu.music.model.RadioList;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.RadioManager;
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

public class OnlineRadioSongListFragment extends SubFragment implements
        RadioManager.RadioListener {

    private static final String TAG = "Music@OnlineRadioSongListFragment";

    /**
     * Assigned in initView; the channel callbacks call setAdapter on it, so it must exist before
     * they arrive.
     */
    ListView mRadioSongListView;

    /**
     * The "more" row, attached or detached by showFooterView and unShowFooterView depending on
     * whether the last page came back full.
     */
    private View mFootViewForMore;

    private TextView mMoreTextView;

    private ProgressBar mMoreCircular;

    /**
     * Songs of every page loaded so far: on page one it is the list the callback returned, and
     * later pages are appended to it; the adapter holds this same list.
     */
    private List<Music> mItems;
    private BaseAdapter mAdapter;

    /**
     * Songs requested per page, and also the threshold updateFootview uses to decide whether
     * another page may exist.
     */
    private static int PAGE_SIZE = 15;

    /**
     * Values stored in mType, which chooses the request that a footer tap repeats.
     */
    private static int PUBLIC_CHANNEL = 1;
    private static int ARTIST_CHANNEL = 2;

    /**
     * One-based page of the latest request; incremented before each "more" request.
     */
    int mPageNo = 1;
    int mType;
    /**
     * True from a footer tap until the next channel callback, so a second tap cannot stack another
     * page request.
     */
    private boolean mLoadingMore;

    private Context mContext;

    /**
     * Decimal id strings later passed to Long.parseLong; also stored by onSaveInstanceState.
     */
    private String mChannelId;
    private String mArtistId;

    String mQuery;
    private FavoriteManager mFavoriteManager;
    private String mSelectID;

    /**
     * Download descriptors rebuilt from mItems in onGetPublicChannel, used by the download-all
     * listener.
     */
    private DownloadSongInfo[] mSongIDList;

    public OnlineRadioSongListFragment() {

    }

    /**
     * A null argument leaves its field null. onSaveInstanceState stores both ids so onCreate can
     * read them back when the fragment is recreated through the no-argument constructor.
     */
    public OnlineRadioSongListFragment(String channelId, String artistId) {
        if (channelId != null) {
            mChannelId = channelId;
        }
        if (artistId != null) {
            mArtistId = artistId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicLog.d("Music@OnlineRadioSongListFragment", "+onCreate mArtistId:" + mArtistId + " mChannelId:" + mChannelId);
        // The application context outlives the activity; it serves the requests, toasts and
        // adapter.
        mContext = getActivity().getApplicationContext();
        mFavoriteManager = FavoriteManager.getInstance(mContext);
        // Registered here and removed in onDestroy, so favorite changes refresh rows for the
        // fragment's whole life.
        mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
        // The channel id takes priority: when both ids are set only the public channel is
        // requested. A non-numeric id makes Long.parseLong throw NumberFormatException.
        if (mChannelId != null && !TextUtils.isEmpty(mChannelId)) {
            MusicLog.d("Music@OnlineRadioSongListFragment", "onCreate--mChannelId== " + mChannelId);
            mType = PUBLIC_CHANNEL;
            OnlineManagerEngine.getInstance(mContext).getRadioManager(mContext).getPublicChannelAsync(Long.parseLong(mChannelId),
                    PAGE_SIZE,
                    mPageNo, this);
        } else if (mArtistId != null && !TextUtils.isEmpty(mArtistId)) {
            MusicLog.d("Music@OnlineRadioSongListFragment", "onCreate--mArtistId== " + mArtistId);
            mType = ARTIST_CHANNEL;
            OnlineManagerEngine.getInstance(mContext).getRadioManager(mContext).getArtistChannelAsync(Long.parseLong(mArtistId),
                    PAGE_SIZE,
                    mPageNo, this);
        } else {
            // Neither id came from the constructor, so the ids written by onSaveInstanceState are
            // tried instead.
            if (savedInstanceState != null) {
                mChannelId = savedInstanceState.getString("channelid");
                mArtistId = savedInstanceState.getString("artistid");
                if (mChannelId != null && !TextUtils.isEmpty(mChannelId)) {
                    MusicLog.d("Music@OnlineRadioSongListFragment", "onCreate--mChannelId== " + mChannelId);
                    mType = PUBLIC_CHANNEL;
                    OnlineManagerEngine.getInstance(mContext).getRadioManager(mContext).getPublicChannelAsync(Long.parseLong(mChannelId),
                            PAGE_SIZE,
                            mPageNo, this);
                } else if (mArtistId != null && !TextUtils.isEmpty(mArtistId)) {
                    MusicLog.d("Music@OnlineRadioSongListFragment", "onCreate--mArtistId== " + mArtistId);
                    mType = ARTIST_CHANNEL;
                    OnlineManagerEngine.getInstance(mContext).getRadioManager(mContext).getArtistChannelAsync(Long.parseLong(mArtistId),
                            PAGE_SIZE,
                            mPageNo, this);
                }
            }
            MusicLog.e("Music@OnlineRadioSongListFragment", "!!!onCreate error happen,both mChannelId and mArtistId invalid mChannelId:" + mChannelId + " mArtistId:" + mArtistId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_toplist_detail, container, false);
        initView(view);
        // No adapter means page one has not arrived yet, so the waiting dialog is posted; both
        // channel callbacks post its dismissal.
        if (mAdapter == null) {
            postShowWaitingDialogMsg();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listens for the player's metadata and queue changes while started; onStop unregisters
        // the same receiver, so the two calls must stay paired.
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
     * Pushes the player's current audio id into the adapter, whose setCurrent redraws only when
     * the id changed. Does nothing before page one has built the adapter.
     */
    private void updatePlayingSongId() {
        if (mAdapter != null) {
            ((RadioSongListAdapter) mAdapter).setCurrent(MusicUtils.getCurrentAudioId());
        }
    }

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same refresh of the playing indicator.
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
    private static final int MSG_SENDING_VIEW_UPDATE = 2;
    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so the
     * scroll runs after the current click handling and redraw have finished.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SENDING_VIEW_UPDATE:
                    // Scrolls toward the last visible row, letting a menu just opened at the
                    // bottom edge come into view.
                    mRadioSongListView.smoothScrollToPosition(mRadioSongListView.getLastVisiblePosition());
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Finds the list, wires row taps and the context menu, and inflates the "more" footer; data
     * and adapter come later from the channel callbacks.
     */
    private void initView(View view) {

        mRadioSongListView = (ListView) view.findViewById(R.id.online_list);
        // add context menu
        registerForContextMenu(mRadioSongListView);

        mRadioSongListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {

                        // Rows at or past the song count plus the header count are the footer;
                        // with 15 songs and no header, position 15 is the "more" row.
                        int dataSize = mItems.size();

                        // the footer view after the data rows loads the next page
                        if (position >= dataSize + mRadioSongListView.getHeaderViewsCount()) {
                            // A tap while a page is on its way does nothing.
                            if (mLoadingMore) {
                                return;
                            }
                            // Set before the request goes out and cleared in either channel
                            // callback, including one that brings no songs.
                            mLoadingMore = true;
                            mPageNo++;
                            // mType chooses which of the two requests is repeated with the new
                            // page number.
                            if (mType == PUBLIC_CHANNEL) {
                                OnlineManagerEngine.getInstance(mContext).getRadioManager(mContext).getPublicChannelAsync(Long.parseLong(mChannelId), PAGE_SIZE,
                                        mPageNo, OnlineRadioSongListFragment.this);
                            } else {
                                OnlineManagerEngine.getInstance(mContext).getRadioManager(mContext).getArtistChannelAsync(Long.parseLong(mArtistId), PAGE_SIZE,
                                        mPageNo, OnlineRadioSongListFragment.this);
                            }
                            // Switches the footer text to the loading string until the callback
                            // resets the footer.
                            showMoreLoading(true);
                        } else {
                            // A data row starts playback of the whole loaded list from this
                            // position.
                            addRadioChannelSongToPlay(position);
                        }

                    }

                });

        // Inflated once and reused; updateFootview decides whether it is attached.
        mFootViewForMore = LayoutInflater.from(mContext).inflate(
                R.layout.online_listitem_footview, null);
        mMoreCircular = (ProgressBar) mFootViewForMore.findViewById(R.id.online_foot_circular);

        mMoreTextView = (TextView) mFootViewForMore.findViewById(R.id.online_foot_text);
        mMoreTextView.setText(R.string.more_information);
        // Brings the footer in line with the songs already loaded, so with none yet it stays off
        // the list.
        updateFootview();

    }

    // add context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Positions at or past the song count are the footer row, which gets no menu. Item ids 9
        // and 3 tell onContextItemSelected whether to remove or add the favorite.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (mi.position >= mItems.size()) {
            return;
        }
        String songId = mItems.get(mi.position).mId;
        if (mFavoriteManager.isFavoriteMusic(songId)) {
            menu.add(0, 9, 0, R.string.online_uncollection);
        } else {
            menu.add(0, 3, 0, R.string.online_collection);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String songId = mItems.get(mi.position).mId;
        switch (item.getItemId()) {

            case 3:
                FavoriteMusicItem fItem = new FavoriteMusicItem();
                fItem.mMusicId = songId;
                fItem.mMusicAlbum = mItems.get(mi.position).mAlbumTitle;
                fItem.mMusicName = mItems.get(mi.position).mTitle;
                fItem.mMusicArtist = mItems.get(mi.position).mArtist;
                // Favorite state is checked again at selection time; when it already matches the
                // chosen action only a toast is shown.
                if (mFavoriteManager.isFavoriteMusic(songId)) {
                    Toast.makeText(
                            mContext, R.string.collected, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    OnlineMusicUtils.collectionOnlineSong(getActivity(), fItem);
                }
                result = true;
                break;

            case 9:
                if (mFavoriteManager.isFavoriteMusic(songId)) {
                    OnlineMusicUtils.uncollectionOnlineSong(getActivity(), songId);
                } else {
                    Toast.makeText(
                            mContext, R.string.uncollected, Toast.LENGTH_SHORT)
                            .show();
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Both branches keep the spinner hidden; only the footer text differs, the loading string
     * versus the "more" string. Before initView has run the null check makes this do nothing.
     */
    private void showMoreLoading(boolean isLoading) {
        if (isLoading) {
            if (mMoreCircular != null) {
                MusicLog.d(TAG, "yoyo_ showMoreLoading-true");
                mMoreCircular.setIndeterminate(false);
                mMoreCircular.setVisibility(View.GONE);
                mMoreTextView.setText(R.string.more_information_loading);
            }
        } else {
            if (mMoreCircular != null) {
                MusicLog.d(TAG, "yoyo_ showMoreLoading-false");
                mMoreCircular.setIndeterminate(false);
                mMoreCircular.setVisibility(View.GONE);
                mMoreTextView.setText(R.string.more_information);
            }
        }
    }

    /**
     * Adds the footer only while none is attached, since this list uses no other footer, so
     * repeated calls never add it twice.
     */
    private void showFooterView() {
        if (mRadioSongListView.getFooterViewsCount() == 0) {
            mRadioSongListView.addFooterView(mFootViewForMore);
            MusicLog.d(TAG, "yoyo_ showFooterView-1");
        }
        if (mMoreCircular != null) {
            mMoreCircular.setIndeterminate(false);
            mMoreCircular.setVisibility(View.GONE);
            MusicLog.d(TAG, "yoyo_ showFooterView-2");
        }
    }

    /**
     * Hides the spinner and detaches the footer only when one is attached.
     */
    private void unShowFooterView() {
        if (mMoreCircular != null) {
            mMoreCircular.setIndeterminate(false);
            mMoreCircular.setVisibility(View.INVISIBLE);
            MusicLog.d(TAG, "yoyo_ unShowFooterView - mMoreCircular");
        }
        if (mFootViewForMore != null && mRadioSongListView.getFooterViewsCount() != 0) {
            mRadioSongListView.removeFooterView(mFootViewForMore);
            MusicLog.d(TAG, "yoyo_ unShowFooterView-removeFooterView");
        }
    }

    /**
     * A short page means there are no more songs. With 15 per page: on page 1, 15 songs show the
     * footer and 9 hide it; on page 3, 45 songs keep it and 38, less than 15 times 3, remove it.
     * After page one the footer is only kept or removed, never added.
     */
    private void updateFootview() {
        int page = mPageNo;
        int totalCount = 0;

        if (mItems != null && !mItems.isEmpty()) {
            totalCount = mItems.size();
        }
        MusicLog.d(TAG, "yoyo_ updateFootview-totalCount==" + totalCount);
        MusicLog.d(TAG, "yoyo_ updateFootview-page == " + mPageNo);
        if (page == 1) {
            if (totalCount <= 0 || totalCount < PAGE_SIZE) {
                unShowFooterView();
            } else {
                showFooterView();
                mMoreTextView.setText(R.string.more_information);
            }
        } else {
            if (totalCount < PAGE_SIZE * mPageNo) {
                unShowFooterView();
            } else {
                mMoreTextView.setText(R.string.more_information);
            }
        }
    }

    /**
     * Hands the whole descriptor array built in onGetPublicChannel to the download manager.
     */
    private View.OnClickListener mDownLoadAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyDownloadManager.getInstance().addDownloadSongList(getActivity(), mSongIDList);
        }
    };

    /**
     * playStreams receives the full loaded list and the start index, so playback can continue
     * through later songs.
     */
    private void addRadioChannelSongToPlay(int position) {
        MusicUtils.playStreams(mItems, position);
    }

    /**
     * Position of the one row whose inline menu is open, or -1 when none; shared by all rows, so
     * opening one closes the other on the next redraw.
     */
    private int mMenuPos = -1;

    /**
     * Binds each song to a row with a playing mark, a favorite-aware like button, a download
     * button and an inline menu toggled by long press or the view button.
     */
    private class RadioSongListAdapter extends ArrayAdapter<Music> {
        LayoutInflater inflater;
        private List<Music> baiduMp3MusicFiles;
        int mLayoutID;
        private Context mContext;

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

        public RadioSongListAdapter(Context context, int resource,
                                    int textViewResourceId,
                                    List<Music> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
            mLayoutID = resource;
            baiduMp3MusicFiles = objects;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Id of the track the player reports as current; -1 until setCurrent is first called.
         */
        private long mPlayingSongId = -1L;
        public void setCurrent(long playingSongId) {
            if (playingSongId != mPlayingSongId) {
                mPlayingSongId = playingSongId;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder2 holder;
            final int currentpos = position;

            // Views are recycled, so every listener below is set again on each bind and captures
            // this position's song rather than the one the view last showed.
            final Music item = (Music) baiduMp3MusicFiles.get(position);
            mSelectID = item.mId;
            if (rowView == null) {
                rowView = inflater.inflate(mLayoutID, null);
                holder = new ViewHolder2();
                holder.mLine1Text = (TextView) rowView
                        .findViewById(R.id.line1);
                holder.mLine2Text = (TextView) rowView
                        .findViewById(R.id.line2);
                holder.mViewBtn = (ImageView) rowView.findViewById(R.id.listitem_view_btn);
                holder.songinfo = (View) rowView.findViewById(R.id.song_info);
                holder.likeBtn = (View) rowView.findViewById(R.id.context_menu_like_btn);
                holder.download = (View) rowView.findViewById(R.id.context_menu_download_btn);
                holder.menuArea = (View) rowView.findViewById(R.id.context_menu);
                holder.playing_indicator = (ImageView) rowView.findViewById(R.id.playing_indicator_1);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder2) rowView.getTag();
            }
            // set playing indicator
            final ImageView iv = holder.playing_indicator;
            // Song ids are numeric strings, trimmed and parsed to compare with the player's audio
            // id; a non-numeric id makes parseLong throw NumberFormatException.
            final long audioId = Long.parseLong(item.mId.trim());
            if (mPlayingSongId == audioId) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }

            // An empty title or artist falls back to the same unknown-name string resource.
            if (TextUtils.isEmpty(item.mTitle)) {
                holder.mLine1Text.setText(R.string.unknown_artist_name);
            } else {
                holder.mLine1Text.setText(item.mTitle);
            }
            if (TextUtils.isEmpty(item.mArtist)) {
                holder.mLine2Text.setText(R.string.unknown_artist_name);
            } else {
                holder.mLine2Text.setText(item.mArtist);
            }

            MusicAccountManager.getInstance(getActivity().getApplicationContext(), false);
            // The like icon and label are looked up on every bind and follow the current favorite
            // state, so they flip once the observer triggers a redraw.
            ImageView likeimg = (ImageView) rowView.findViewById(R.id.context_menu_like_btn_image);
            TextView liketxt = (TextView) rowView.findViewById(R.id.context_menu_like_btn_text);
            if (mFavoriteManager.isFavoriteMusic(item.mId)) {
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
                liketxt.setText(R.string.online_uncollection);
            } else {
                likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
                liketxt.setText(R.string.local_favoriate);
            }


            holder.songinfo.setLongClickable(true);
            // Long press toggles this row's menu: on the open row it closes, otherwise it opens
            // and records the position. When the row is the last visible one, a handler message
            // scrolls the menu into view; the redraw then hides any other open menu.
            holder.songinfo.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (mMenuPos == currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                    } else {
                        holder.menuArea.setVisibility(View.VISIBLE);
                        mMenuPos = currentpos;
                        if (currentpos == mRadioSongListView.getLastVisiblePosition()) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
            });

            holder.songinfo.setClickable(true);
            // With no menu open a tap plays the song; on the row whose menu is open it only closes
            // the menu; with another row's menu open it closes that menu and plays.
            holder.songinfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mMenuPos < 0) {
                        addRadioChannelSongToPlay(currentpos);
                    } else {
                        if (mMenuPos == currentpos) {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                        } else {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                            addRadioChannelSongToPlay(currentpos);
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                }
            });

            holder.likeBtn.setClickable(true);
            // Adds or removes the favorite according to its state now; the row redraw comes from
            // the observer callbacks, not from here.
            holder.likeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.menuArea.setVisibility(View.GONE);
                    mMenuPos = -1;
                    FavoriteMusicItem fItem = new FavoriteMusicItem();
                    fItem.mMusicId = item.mId;
                    fItem.mMusicAlbum = item.mAlbumTitle;
                    fItem.mMusicName = item.mTitle;
                    fItem.mMusicArtist = item.mArtist;
                    if (mFavoriteManager.isFavoriteMusic(item.mId)) {
                        OnlineMusicUtils.uncollectionOnlineSong(getActivity(), item.mId);
                    } else {
                        OnlineMusicUtils.collectionOnlineSong(getActivity(), fItem);
                    }
                }
            });
            // Closes the menu and queues this one song for download by id and title.
            holder.download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    holder.menuArea.setVisibility(View.GONE);
                    mMenuPos = -1;
                    MyDownloadManager.getInstance().addDownloadSong(getActivity(), item.mId,
                            item.mTitle);
                }
            });
            // Applies mMenuPos on every bind, so a recycled view never keeps a menu open for the
            // wrong row.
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
            // Same toggle as the long press, so both gestures keep mMenuPos consistent.
            holder.mViewBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mMenuPos == currentpos) {
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                    } else {
                        holder.menuArea.setVisibility(View.VISIBLE);
                        mMenuPos = currentpos;
                        if (currentpos == mRadioSongListView.getLastVisiblePosition()) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            return rowView;
        }

    }

    @Override
    public void onGetArtistChannel(Channel radioArtistChannelData) {
        MusicLog.d(TAG, "onGetArtistChannelListComplete");
        if (radioArtistChannelData != null && radioArtistChannelData.mItems != null
                && radioArtistChannelData.mItems.size() > 0) {

            // Page one adopts the returned list and builds the adapter over it; later pages append
            // to that same list, so notifyDataSetChanged is enough to show them.
            if (mPageNo == 1) {
                mItems = radioArtistChannelData.mItems;
                mAdapter = new RadioSongListAdapter(
                        mContext, R.layout.online_songslist, 0, mItems);
                updateFootview();
                mRadioSongListView.setAdapter(mAdapter);
            } else {
                mItems.addAll(radioArtistChannelData.mItems);
                mAdapter.notifyDataSetChanged();
                updateFootview();
            }
            updatePlayingSongId();
        }
        // Cleared after every callback, so the footer accepts taps again.
        mLoadingMore = false;
        postDismissWaitingDialogMsg();
    }

    @Override
    public void onGetPublicChannel(Channel radioPublicChannelData) {

        MusicLog.d(TAG, "onGetPublicChannelListComplete");

        if (radioPublicChannelData != null && radioPublicChannelData.mItems != null
                && radioPublicChannelData.mItems.size() > 0) {

            if (mPageNo == 1) {
                mItems = radioPublicChannelData.getItems();
                MusicLog.d(TAG, "DATA= " + radioPublicChannelData.mItems);
                mAdapter = new RadioSongListAdapter(
                        mContext, R.layout.online_songslist, 0, mItems);
                updateFootview();
                mRadioSongListView.setAdapter(mAdapter);
            } else {
                mItems.addAll(radioPublicChannelData.mItems);
                mAdapter.notifyDataSetChanged();
                updateFootview();
            }
            updatePlayingSongId();
        }
        mLoadingMore = false;
        postDismissWaitingDialogMsg();

        // Descriptors are rebuilt from all loaded songs after each public-channel callback, so 30
        // loaded songs give 30 entries. Integer.parseInt requires each id to fit in an int,
        // otherwise it throws NumberFormatException.
        if (mItems != null && mItems.size() > 0) {
            int len = mItems.size();
            mSongIDList = new DownloadSongInfo[len];
            for (int i = 0; i < len; i++) {
                mSongIDList[i] = new DownloadSongInfo();
                mSongIDList[i].setSongId(Integer.parseInt(mItems.get(i).mId));
                mSongIDList[i].setTitle(mItems.get(i).mTitle);
                MusicLog.d(TAG, "mSongIDList[i]:" + mSongIDList[i]);
            }

        }
    }

    @Override
    public void onGetRadioList(RadioList arg0) {
    }

    /**
     * Redraws the rows when a favorite is added or removed, so the like icon and label follow the
     * new state.
     */
    private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {
        @Override
        public void addFavoriteComplete(String id, boolean result) {
            // An empty id throws IllegalArgumentException before the try block, so the catch below
            // does not handle it.
            if (TextUtils.isEmpty(id))
                throw new IllegalArgumentException("empty music id");
            try {
                // Rows refresh only while the account is logged in and the network is connected;
                // if the fragment has been detached, getActivity returns null and the resulting
                // exception is caught and printed.
                MusicAccountManager manager = MusicAccountManager.getInstance(getActivity().getApplicationContext(), false);
                boolean isLogin = manager.isAccountLogin(2);
                if (isLogin && NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void removeFavoriteComplete(String id, boolean result) {
            if (TextUtils.isEmpty(id))
                throw new IllegalArgumentException("empty music id");
            try {
                MusicAccountManager manager = MusicAccountManager.getInstance(getActivity().getApplicationContext(), false);
                boolean isLogin = manager.isAccountLogin(2);
                if (isLogin && NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void favoriteDataChange() {

        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("channelid", mChannelId);
        outState.putString("artistid", mArtistId);
    }

}
