/*
 * Runs an online music search screen built around one text box and two lists, a suggestion/history
 * list and a paged result list with an optional album or artist header. Typing starts a
 * GetSuggestionThread whose result fills the suggestion list; Enter, or tapping a suggestion or
 * history entry, saves the query to SharedPreferences and requests page 1 through the search
 * manager. Results come back through onSearchMusic, which merges pages into mItems and hands over
 * to showSearchResult to choose the header, adapter and footer. mListType decides which list is
 * visible, mToSearch and mIsGetBack steer what the next text change does, and a single footer view
 * is moved between the two lists as the mode changes.
 */
package com.melrolia.music.ui.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Album;
import com.baidu.music.model.Artist;
import com.baidu.music.model.Music;
import com.baidu.music.model.SearchResult;
import com.baidu.music.model.SearchSuggestion;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.SearchManager;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteDataObserver;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.ui.activities.ControllBarActivity;
import com.melrolia.music.ui.activities.OnlineSingerDetailActivity;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the click listener for the album/artist header and as the SearchListener that receives
 * page results from the search manager.
 */
public class OnlineSearchFragment extends Fragment implements View.OnClickListener, SearchManager.SearchListener {

    private final static String TAG = "Music@OnlineSearchResultFragment";
    /**
     * mListType is only ever assigned from these four constants, and several checks compare it by
     * identity with ==, so setting it from any other String instance, even one with equal text,
     * would fail those checks.
     */
    private static final String RESULT_LIST_WITH_INFO = "ResultWithInfo";
    private static final String RESULT_LIST_WITHOUT_INFO = "ResultWithoutInfo";
    private static final String SUGGEST_LIST = "Suggest";
    private static final String HISTORY_LIST = "Histroy";
    /**
     * Set true when the header opens an artist or album detail; the next text change then redraws
     * the stored results instead of fetching suggestions, and is cleared again after that redraw
     * or when the view is rebuilt in history or suggestion mode.
     */
    boolean mIsGetBack;
    /**
     * Set just before a history or suggestion pick is written into the box, so the TextWatcher
     * swallows that one change instead of starting a suggestion task for text that is already
     * being searched.
     */
    boolean mToSearch;
    private int mSelectPosition;
    private String mSelectID;
    private Context mContext;
    private Artist mSearchResultArtist;
    private Album mSearchResultAlbum;
    private View mSearchResultEmptyView;
    private LinearLayout mSearchResultInfo;
    private ImageView mSearchResultInfoCover;
    private TextView mResultInfoName;
    private TextView mResultInfoArtist;
    private TextView mResultInfoPublish;
    private ListView mResultList;
    private ListView mSuggestList;
    private EditText mOnlineSearchText;
    private FavoriteMusicItem mFavoriteMusicItem;
    private String mListType;
    private String mQueryWord;
    private BaseAdapter mAdapterSuggest;
    private BaseAdapter mAdapterResult;
    private BaseAdapter mAdapterHistory;
    /**
     * Songs accumulated over all loaded pages; null between a new search and its first callback,
     * then the page-1 list from the SearchResult itself, with later pages appended to that same
     * list.
     */
    private List<Music> mItems;
    /**
     * One footer view serves both lists: as "more" on the result list and as "clear history" or
     * "no history" on the history list.
     */
    private View mFootViewForMore;
    private ProgressBar mMoreCircular;
    private TextView mMoreTextView;
    private FavoriteManager mFavoriteManager;
    /**
     * Suggestion task for the latest keystroke; each new keystroke cancels and replaces it, and a
     * search cancels it outright.
     */
    GetSuggestionThread mDownloadThread;
    /**
     * mAlbumId of -1 marks that the header shows an artist; any other value means an album.
     */
    int mAlbumId, mArtistId;
    /**
     * Caps the history at ten entries and is also the number of preference keys loadHistory reads.
     */
    public final static int MAX_COUNT = 10;
    /**
     * 1-based page number of the most recent request; reset to 1 by each new search and raised by
     * one on every footer tap.
     */
    private int mPageNo = 1;
    /**
     * True from a footer tap until onSearchMusic runs, so extra taps during that time request
     * nothing.
     */
    private boolean mLoadingMore;
    private static int PAGE_SIZE = 10;
    /**
     * Total match count reported by the server; while mItems holds fewer songs than this, the
     * result list keeps its "more" footer.
     */
    private int mTotalCount = 0;
    /**
     * Stored oldest first, the same order as the history0..history9 preference keys.
     */
    private ArrayList<String> mHistorys = new ArrayList<String>();
    private static final int MSG_SENDING_VIEW_UPDATE = 2;
    /**
     * Result row whose inline menu is open, or -1 for none; only one row's menu is open at a time
     * and every row redraw reads this value.
     */
    private int mMenuPos = -1;
    /**
     * Queuing the scroll as a message runs it after the current click handler and its adapter
     * refresh have returned, so the newly opened menu on the last visible row can then be scrolled
     * into view.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_SENDING_VIEW_UPDATE:
                    mResultList.smoothScrollToPosition(mResultList.getLastVisiblePosition());
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Registered in onStart and removed in onStop; both broadcasts lead to the same refresh of the
     * playing indicator in the result rows.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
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
     * Registered in onCreate and removed in onDestroy; add and remove completions redraw the
     * result rows so each row's like icon and label follow the new favourite state.
     */
    private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {
        @Override
        public void favoriteDataChange() {
        }

        @Override
        public void removeFavoriteComplete(String musicId, boolean result) {
            // An empty id throws before the try block, so that exception reaches whoever delivered
            // the callback rather than being swallowed.
            if (TextUtils.isEmpty(musicId)) {
                throw new IllegalArgumentException("empty music id");
            }
            // Any exception from the account or network checks, or from the redraw, is caught and
            // printed, so a failure only skips the redraw.
            try {
                if (MusicAccountManager.getInstance(getActivity().getApplicationContext(), false)
                        .isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
                    mAdapterResult.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void addFavoriteComplete(String musicId, boolean result) {
            // Same rule as for removal: an empty id is rejected before the guarded redraw.
            if (TextUtils.isEmpty(musicId)) {
                throw new IllegalArgumentException("empty music id");
            }
            try {
                if (MusicAccountManager.getInstance(getActivity().getApplicationContext(), false)
                        .isAccountLogin(2)
                        && NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
                    mAdapterResult.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the fragment's views and is used for system services,
        // the search engine and the adapters.
        mContext = getActivity().getApplicationContext();
        mFavoriteMusicItem = new FavoriteMusicItem();
        // The screen always starts in history mode; the view built in onCreateView follows this
        // type.
        mListType = HISTORY_LIST;
        mIsGetBack = false;
        mFavoriteManager = FavoriteManager.getInstance(mContext);
        mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the manager stops calling into a destroyed
        // fragment.
        mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.queuechanged");
        // Registered only while started, so playing-indicator updates arrive only when the
        // fragment is visible.
        getActivity().registerReceiver(mStatusListener, f);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mStatusListener);
    }

    /**
     * mAdapterResult is only ever assigned SearchListAdapter instances in showSearchResult, so the
     * cast holds; setCurrent redraws only when the playing id has changed.
     */
    private void updatePlayingSongId() {
        if (mAdapterResult != null) {
            ((SearchListAdapter) mAdapterResult).setCurrent(MusicUtils.getCurrentAudioId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_search, container, false);
        // loadHistory must run before setListType, because in history mode setListType fills the
        // footer text from whether mHistorys is empty.
        initView(view);
        loadHistory();
        // Only history and suggestion modes drop the return flag; a result type kept from an
        // earlier detail trip keeps mIsGetBack, so the next text change redraws the stored
        // results.
        if ((mListType == HISTORY_LIST) || (mListType == SUGGEST_LIST)) {
            mIsGetBack = false;
        }
        setListType(mListType);
        // Builds the newest-first history adapter, but only when the current type is history.
        setHistoryAdaptor();

        return view;
    }

    private void initView(View view) {
        mSearchResultEmptyView = view.findViewById(R.id.search_result_empty_view);
        mSearchResultInfo = (LinearLayout) view.findViewById(R.id.search_result_info);
        mSearchResultInfo.setOnClickListener(this);
        mSearchResultInfoCover = (ImageView) view.findViewById(R.id.search_result_info_cover);
        mResultInfoName = (TextView) view.findViewById(R.id.search_result_info_name);
        mResultInfoArtist = (TextView) view.findViewById(R.id.search_result_info_artist);
        mResultInfoPublish = (TextView) view.findViewById(R.id.search_result_info_publishtime);
        mResultList = (ListView) view.findViewById(R.id.search_result_info_list);
        // Long-pressing a result row opens the favourite context menu built in
        // onCreateContextMenu.
        mResultList.setOnCreateContextMenuListener(this);
        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                if (mItems != null) {
                    // With no header views and ten songs loaded, positions 0 to 9 are songs and
                    // position 10 is the footer that the branch below treats as "load more".
                    final int dataSize = mItems.size();
                    // The footer after the data rows loads the next page
                    if (position >= (dataSize + mResultList.getHeaderViewsCount())) {
                        // A tap while a page is on its way does nothing.
                        if (mLoadingMore) {
                            return;
                        }
                        mLoadingMore = true;
                        // The page number is raised before the request, and onSearchMusic appends
                        // the returned songs to mItems as long as the total count is unchanged.
                        mPageNo += 1;
                        OnlineManagerEngine.getInstance(mContext).getSearchManager(mContext)
                                .searchMusicAsync(mQueryWord, mPageNo, PAGE_SIZE, OnlineSearchFragment.this);
                        showMoreLoading(true);
                    } else {
                        // Plays only the tapped song as a one-item queue, unlike the row's own
                        // click handler, which plays the whole result list from that row.
                        addSearchSongToPlay(position);
                    }
                }
            }
        });
        mSuggestList = (ListView) view.findViewById(R.id.search_suggest_list);
        mSuggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                try {
                    // A negative position is treated as the first entry.
                    if (position < 0) {
                        position = 0;
                    }

                    String item = null;
                    if (mListType == HISTORY_LIST) {
                        // The footer below the history entries clears the history
                        if (position >= mHistorys.size()) {
                            item = null;
                            // Clearing wipes the preferences and the in-memory list, switches the
                            // footer text to the no-history string, and then detaches the history
                            // adapter so no old rows remain.
                            if (mHistorys != null) {
                                deleteHistory();
                                updateHistoryFootview();
                                mAdapterHistory = null;
                                mSuggestList.setAdapter(mAdapterHistory);
                            }
                        } else {
                            item = (String) mAdapterHistory.getItem(position);
                        }
                    } else if (mListType == SUGGEST_LIST) {
                        // Suggestion text is taken from the adapter, which holds the list returned
                        // by the last GetSuggestionThread.
                        item = (String) mAdapterSuggest.getItem(position);
                    }

                    MusicLog.e(TAG, "mListType = " + mListType);
                    MusicLog.e(TAG, "item = " + item);
                    MusicLog.e(TAG, "item length = " + (item == null ? 0 : item.length()));

                    // mToSearch must be set before setText so the TextWatcher ignores that change,
                    // and setText must come before updateHistory and doSearchAsync because both
                    // read the query from the box.
                    if (item != null && item.length() != 0) {
                        mToSearch = true;
                        mOnlineSearchText.setText(item);
                        updateHistory();
                        doSearchAsync();
                        MusicLog.e(TAG, "onItemClick_item==" + item);

                    }
                    // The keyboard is hidden after any tap, whether or not it started a search.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(arg1.getApplicationWindowToken(), 0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        mOnlineSearchText = (EditText) view.findViewById(R.id.search_src_text);
        mOnlineSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter searches online; hide the keyboard first
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    // Saves the current text to history and then starts page 1; returning true
                    // consumes the key event so it is not handled further.
                    updateHistory();
                    doSearchAsync();
                    return true;
                }
                return false;
            }
        });

        mOnlineSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the "no results" view left by an empty search.
                if ((mSearchResultEmptyView != null) && (mSearchResultEmptyView.getVisibility() == View.VISIBLE)) {
                    mSearchResultEmptyView.setVisibility(View.GONE);
                }
                // Swallows exactly one change: the programmatic setText done just before a search
                // from a picked entry.
                if (mToSearch) {
                    mToSearch = false;
                } else {
                    if (mIsGetBack) {
                        showSearchResult();
                        mIsGetBack = false;
                    } else {

                        String query = s.toString();
                        if (!TextUtils.isEmpty(s)) {
                            // The older task is cancelled; its onPostExecute checks isCancelled,
                            // so a late result for old text never replaces the list.
                            if (mDownloadThread != null) {
                                mDownloadThread.cancel(true);

                                MusicLog.e(TAG, "mDownloadThread.cancel");
                                mDownloadThread = null;
                            }
                            mDownloadThread = new GetSuggestionThread();
                            mDownloadThread.execute(query);
                            MusicLog.d(TAG, "onTextChanged-GetSuggestionThread");
                        }
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                MusicLog.d(TAG, "beforeTextChanged_s " + s);
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Emptying the box always goes back to the history list; a non-empty text keeps
                // the current mode until suggestions arrive.
                if (s.length() == 0) {
                    setListType(HISTORY_LIST);
                    setHistoryAdaptor();
                }

                MusicLog.d(TAG, "afterTextChanged length== " + s.length() + "s== " + s);

            }

        });

        // Inflated once with no parent; takeFooterFrom and the show/hide helpers move this single
        // instance between the result and history lists.
        mFootViewForMore = LayoutInflater.from(mContext).inflate(R.layout.online_listitem_footview, null);
        mMoreCircular = (ProgressBar) mFootViewForMore.findViewById(R.id.online_foot_circular);
        mMoreTextView = (TextView) mFootViewForMore.findViewById(R.id.online_foot_text);
        mMoreTextView.setText(R.string.more_information);
        // Only the suggestion/history list hides the keyboard on scroll; the result list has no
        // scroll listener.
        mSuggestList.setOnScrollListener(mScrollListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Positions at or past the song count, such as the footer, get no menu; a song gets either
        // id 9 (remove favourite) or id 3 (add favourite), depending on its current state.
        mSelectPosition = mi.position;
        if ((mItems == null) || (mSelectPosition >= mItems.size())) {
            return;
        }
        String songId = mItems.get(mSelectPosition).mId;
        if (mFavoriteManager.isFavoriteMusic(songId)) {
            menu.add(0, 9, 0, R.string.online_uncollection);
        } else {
            menu.add(0, 3, 0, R.string.online_collection);
        }
    }

    /**
     * The favourite state is checked again here because it can change between opening the menu and
     * choosing an item; if it already matches the choice, only a toast is shown.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String songId = mItems.get(mi.position).mId;

        switch (item.getItemId()) {

            case 9: {
                if (mFavoriteManager.isFavoriteMusic(songId)) {
                    OnlineMusicUtils.uncollectionOnlineSong(getActivity(), songId);
                } else {
                    Toast.makeText(mContext, R.string.uncollected, Toast.LENGTH_SHORT).show();
                }
            }

                return true;
            case 3: {
                // Copies the song's id, album, title and artist into a new favourite record before
                // asking to store it.
                FavoriteMusicItem favoriteMusicItem = new FavoriteMusicItem();
                favoriteMusicItem.mMusicId = songId;
                favoriteMusicItem.mMusicAlbum = mItems.get(mi.position).mAlbumTitle;
                favoriteMusicItem.mMusicName = mItems.get(mi.position).mTitle;
                favoriteMusicItem.mMusicArtist = mItems.get(mi.position).mArtist;
                if (mFavoriteManager.isFavoriteMusic(songId))
                {
                    Toast.makeText(mContext, R.string.collected, Toast.LENGTH_SHORT).show();
                } else {
                    OnlineMusicUtils.collectionOnlineSong(getActivity(), favoriteMusicItem);
                }
            }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only the footer text changes between the loading and idle states; the progress bar stays
     * hidden in both.
     */
    private void showMoreLoading(boolean loading) {
        MusicLog.e(TAG, "showMoreLoading loading ==" + loading);
        if (loading) {
            if (mMoreCircular != null) {
                mMoreCircular.setIndeterminate(false);
                mMoreCircular.setVisibility(View.GONE);
                mMoreTextView.setText(R.string.more_information_loading);
            }
        } else {
            if (mMoreCircular != null) {
                mMoreCircular.setIndeterminate(false);
                mMoreCircular.setVisibility(View.GONE);
                mMoreTextView.setText(R.string.more_information);
            }
        }

    }

    /**
     * The result and history lists share one footer view, which a list can still hold as a child
     * after removeFooterView until its next layout; this takes it out of the list entirely.
     */
    private void takeFooterFrom(ListView list) {
        list.removeFooterView(mFootViewForMore);
        if (mFootViewForMore.getParent() == list) {
            list.removeViewInLayout(mFootViewForMore);
        }
    }

    /**
     * Adds the footer only when the result list has none, after taking it out of the history list,
     * since one view can sit in only one parent.
     */
    private void showFooterView() {
        if (0 == mResultList.getFooterViewsCount()) {
            takeFooterFrom(mSuggestList);
            mResultList.addFooterView(mFootViewForMore);
            MusicLog.d(TAG, "addFooterView");
        }

        if (mMoreCircular != null) {
            mMoreCircular.setIndeterminate(false);
            mMoreCircular.setVisibility(View.GONE);
        }
        mMoreTextView.setText(R.string.more_information);
    }

    /**
     * Removes the footer only when the result list holds one, and hides its progress bar first.
     */
    private void unShowFooterView() {

        if (mMoreCircular != null) {
            mMoreCircular.setIndeterminate(false);
            mMoreCircular.setVisibility(View.INVISIBLE);
        }

        if ((mFootViewForMore != null) && (0 != mResultList.getFooterViewsCount())) {
            mResultList.removeFooterView(mFootViewForMore);
            MusicLog.d(TAG, "removeFooterView");
        }
    }

    /**
     * With mTotalCount 25, the footer stays after 10 or 20 songs and goes once 25 or more are
     * loaded; a null mItems leaves it shown.
     */
    private void updateFootview() {
        if ((mItems != null) && (mTotalCount <= mItems.size())) {
            unShowFooterView();
        } else {
            showFooterView();
        }
    }

    /**
     * Showing takes the footer from the result list if needed and sets the history text; hiding
     * removes it only if the history list holds one.
     */
    private void showHistoryFootview(boolean isshow) {

        if (isshow) {
            if (0 == mSuggestList.getFooterViewsCount()) {
                takeFooterFrom(mResultList);
                mSuggestList.addFooterView(mFootViewForMore);
                MusicLog.e(TAG, "add history foot view");
            }
            updateHistoryFootview();
        } else if (!isshow && (mFootViewForMore != null) && (0 != mSuggestList.getFooterViewsCount())) {
            mSuggestList.removeFooterView(mFootViewForMore);
            MusicLog.i(TAG, "remove history foot view");
        }

    }

    /**
     * Has no effect outside history mode; in history mode the footer reads "no history" when the
     * list is empty and "clean" otherwise.
     */
    private void updateHistoryFootview() {
        if (mListType == HISTORY_LIST) {
            if (mHistorys.isEmpty()) {
                mMoreTextView.setText(R.string.online_search_nohistory);
            } else {
                mMoreTextView.setText(R.string.online_search_clean);
            }
            MusicLog.d(TAG, "updateHistoryFootview");
        }

    }

    @Override
    public void onClick(View v) {
        MusicLog.d(TAG, "onClick== " + v);
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
        // Only the header view registers this fragment as its click listener; the keyboard is
        // hidden for any click before the header branch.
        if (v == mSearchResultInfo) {

            // The header shows an artist when mAlbumId is -1 and an album otherwise, as set in
            // showSearchResult.
            if (mAlbumId == -1) // -1:singer;otherwise album
            {
                Intent intentplaylist = new Intent(getActivity().getApplicationContext(), OnlineSingerDetailActivity.class);
                intentplaylist.putExtra("singer_id", String
                        .valueOf(mArtistId));
                intentplaylist.putExtra("singer_name", mSearchResultArtist.mName);
                startActivity(intentplaylist);
                // Keeping the result type and setting mIsGetBack lets a rebuilt view, or the next
                // text change, show these results again instead of history or suggestions.
                mListType = RESULT_LIST_WITH_INFO;
                mIsGetBack = true;

            } else {
                // Assumes the host activity is a ControllBarActivity, which shows the album
                // fragment in place of this one.
                OnlineNewAlbumDetailFragment fragment = new OnlineNewAlbumDetailFragment(
                        mSearchResultAlbum);
                ((ControllBarActivity) getActivity()).navigateTo(fragment,
                        "fragment_ol_album");
                mListType = RESULT_LIST_WITH_INFO;
                mIsGetBack = true;
            }
        }
    }

    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Hide the keyboard once the list starts scrolling
            switch (scrollState) {
                // Fling and touch scrolling hide the keyboard; idle changes do nothing.
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    Context context = view.getContext();
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    break;

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };


    /**
     * Starts a new search for the text in the search box, from the first page.
     */
    public void doSearchAsync() {
        // Cancelling the suggestion task first keeps a late suggestion result from switching the
        // screen back to the suggestion list over the results.
        cancelDownloadThread();
        String queryWord = mOnlineSearchText.getText().toString();
        mQueryWord = queryWord;
        mPageNo = 1;
        mTotalCount = 0;
        // The old list is cleared and the adapter told while it still wraps that list, so old rows
        // vanish at once; setting mItems to null then makes onSearchMusic take the new page-1 list
        // whole.
        if (mItems != null) {
            mItems.clear();
            if (mAdapterResult != null) {
                mAdapterResult.notifyDataSetChanged();
            }
            mItems = null;
        }

        OnlineManagerEngine.getInstance(mContext).getSearchManager(mContext).searchMusicAsync(mQueryWord, mPageNo,
                PAGE_SIZE, this);
        MusicLog.d(TAG, "doSearchAsync == " + mQueryWord);
    }

    public void cancelDownloadThread() {
        if (mDownloadThread != null) {
            mDownloadThread.cancel(true);
            mDownloadThread = null;
            MusicLog.d(TAG, "alex_ cancelDownloadThread");
        }
    }

    /**
     * Shows one list for each known type and ignores any other string; only the suggestion and
     * history types change the history list's footer.
     */
    public void setListType(String type) {
        MusicLog.e(TAG, "setListType type==" + type);
        MusicLog.e(TAG, "setListType mListType==" + mListType);
        if (type.equals(RESULT_LIST_WITHOUT_INFO)) {
            mListType = RESULT_LIST_WITHOUT_INFO;
            mSuggestList.setVisibility(View.GONE);
            mSearchResultInfo.setVisibility(View.GONE);
            mResultList.setVisibility(View.VISIBLE);
        } else if (type.equals(RESULT_LIST_WITH_INFO)) {
            mListType = RESULT_LIST_WITH_INFO;
            mSuggestList.setVisibility(View.GONE);
            mSearchResultInfo.setVisibility(View.VISIBLE);
            mResultList.setVisibility(View.VISIBLE);
        } else if (type.equals(SUGGEST_LIST)) {
            mListType = SUGGEST_LIST;
            mSearchResultInfo.setVisibility(View.GONE);
            mResultList.setVisibility(View.GONE);
            mSuggestList.setVisibility(View.VISIBLE);
            showHistoryFootview(false);
        } else if (type.equals(HISTORY_LIST)) {
            mListType = HISTORY_LIST;
            mSearchResultInfo.setVisibility(View.GONE);
            mResultList.setVisibility(View.GONE);
            mSuggestList.setVisibility(View.VISIBLE);
            showHistoryFootview(true);
        }
    }

    /**
     * Fetches suggestions for one query on a background thread and, unless cancelled or made
     * stale, shows them in the shared list in suggestion mode.
     */
    class GetSuggestionThread extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> array = null;
            // A null suggestion result leaves the array null, and an empty item list returns null,
            // so onPostExecute never sees an empty list.
            if (params[0] != null) {
                SearchSuggestion suggestion = OnlineManagerEngine.getInstance(mContext).getSearchManager(mContext)
                        .getSearchSuggestionSync(params[0]);
                if (suggestion != null) {
                    array = suggestion.getItems();
                    if (array == null || array.size() <= 0) {
                        return null;
                    }
                }
            }
            MusicLog.d(TAG, "suggestion params[0]=" + params[0] + "  array ==" + array);
            return array;

        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            MusicLog.d(TAG, "GetSuggestionThread_onPostExecute");
            // Results are dropped if the task was cancelled, or if the box was emptied meanwhile,
            // so history mode stays in place.
            if (!isCancelled()) {
                if (result != null && result.size() > 0) {
                    MusicLog.d(TAG, "GetSuggestionThread_onPostExecute ==" + result);
                    if (mOnlineSearchText != null && TextUtils.isEmpty(mOnlineSearchText.getText())) {
                        return;
                    }
                    setListType(SUGGEST_LIST);
                    mAdapterSuggest = null;
                    mAdapterSuggest = new SearchSuggestAdapter(mContext, result);
                    mSuggestList.setAdapter(mAdapterSuggest);
                }
            }
        }
    }

    /**
     * Reads the keys history0 to history9 in order and skips missing ones, giving an oldest-first
     * list of up to ten entries.
     */
    public void loadHistory() {

        SharedPreferences SharedPreHistory = getActivity().getSharedPreferences("SearchHistoryData",
                Context.MODE_PRIVATE);
        if (mHistorys == null) {
            mHistorys = new ArrayList<String>();
            MusicLog.e(TAG, "load_mHistorys==null");
        }
        mHistorys.clear();
        for (int i = 0; i < MAX_COUNT; i++) {

            String s = SharedPreHistory.getString("history" + i, null);
            if (s != null) {
                mHistorys.add(s);
            }
        }

        MusicLog.d(TAG, "load_mHistorys ==" + mHistorys);
    }

    /**
     * Appends the box text unless it is empty or already present; a repeated query is neither
     * added again nor moved.
     */
    public void updateHistory() {
        String queryWord = mOnlineSearchText.getText().toString();
        ArrayList<String> mList = new ArrayList<String>();
        if ((queryWord == null) || (queryWord.length() == 0)) {
            return;
        }
        if (mHistorys == null) {
            mHistorys = new ArrayList<String>();
            mHistorys.add(queryWord);
        } else if (!mHistorys.contains(queryWord)) {
            MusicLog.d(TAG, "before:" + Arrays.toString(mHistorys.toArray()));

            // When full, drop the oldest entry before appending
            if (mHistorys.size() >= MAX_COUNT) {
                for (int i = 0; i < mHistorys.size(); i++) {
                    if (i != 0) {
                        mList.add(mHistorys.get(i));
                    }
                }

                mList.add(queryWord);
                mHistorys = mList;
            } else {
                mHistorys.add(queryWord);
            }

        }

        SharedPreferences SharedPreHistory = getActivity().getSharedPreferences("SearchHistoryData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreHistory.edit();
        // Entries are rewritten to history0 upward; the count only grows, up to ten, until
        // deleteHistory clears every key, so no stale higher keys remain.
        for (int i = 0; i < mHistorys.size(); i++) {
            editor.putString("history" + i, mHistorys.get(i));
        }

        editor.commit();
    }

    public void deleteHistory() {

        SharedPreferences SharedPreHistory = getActivity().getSharedPreferences("SearchHistoryData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreHistory.edit();
        // Clears every key in this preferences file, then the in-memory list.
        editor.clear();
        editor.commit();
        mHistorys.clear();

    }

    /**
     * Builds a reversed copy, so adapter position 0 is the newest query; taps read entries through
     * the adapter, and its count equals mHistorys.size(), which the footer check relies on.
     */
    public void setHistoryAdaptor() {
        ArrayList<String> mList = new ArrayList<String>();
        int length = mHistorys.size();

        // Newest entries first
        if ((mListType == HISTORY_LIST) && (mHistorys != null)) {
            for (int i = (length - 1); i >= 0; i--) {
                mList.add(mHistorys.get(i));
            }
            mAdapterHistory = null;
            mAdapterHistory = new SearchSuggestAdapter(mContext, mList);
            mSuggestList.setAdapter(mAdapterHistory);
        }

    }

    /**
     * Does nothing once the fragment is detached, since a search callback can arrive after the
     * view is gone.
     */
    public void showSearchResult() {
        if (isAdded()) {

            // An album header takes priority; onSearchMusic clears the artist whenever it stores
            // an album, and the reverse.
            if (mSearchResultAlbum != null) {
                mResultInfoName.setText(mSearchResultAlbum.mTitle);
                mResultInfoArtist.setText(mSearchResultAlbum.mArtist);
                // An empty publish time is shown as "unknown" inside the publish-time string.
                if ("".equals(mSearchResultAlbum.mPublishTime)) {
                    mResultInfoPublish.setText(getString(R.string.publish_time, getString(R.string.unknown)));
                } else {
                    mResultInfoPublish.setText(getString(R.string.publish_time, mSearchResultAlbum.mPublishTime));
                }

                mArtistId = Integer.parseInt(mSearchResultAlbum.mArtistId);
                mAlbumId = Integer.parseInt(mSearchResultAlbum.mAlbumId);
                setListType(RESULT_LIST_WITH_INFO);
                // The cover is rendered only for page 1 or on return from a detail, so loading
                // later pages leaves it alone.
                if (mIsGetBack || mPageNo == 1) {
                    mSearchResultInfoCover.setImageResource(R.drawable.bg_music_album);
                    ImageManager.render(mSearchResultAlbum.mPicSmall, mSearchResultInfoCover, 100, 100, 0, true, true);
                }
            } else if (mSearchResultArtist != null) {
                mResultInfoName.setText(mSearchResultArtist.mName);
                mResultInfoArtist.setText(mSearchResultArtist.mArea);
                mResultInfoPublish.setText(mSearchResultArtist.mCompany);
                mArtistId = Integer.parseInt(mSearchResultArtist.mArtistId);
                mAlbumId = -1; // -1:singer;otherwise album
                setListType(RESULT_LIST_WITH_INFO);
                if ((mIsGetBack) || (mPageNo == 1)) {
                    mSearchResultInfoCover.setImageResource(R.drawable.bg_music_album);
                    ImageManager.render(mSearchResultArtist.mAvatarSmall, mSearchResultInfoCover, 100, 100, 0, true,
                            true);
                }

            } else if (mPageNo == 1) {

                MusicLog.d(TAG, "mSearchResultInfo==GONE");
                setListType(RESULT_LIST_WITHOUT_INFO);
            }

            // Page 1 gets a new adapter over mItems; later pages were appended into that same
            // list, so a notify is enough, unless returning from a detail, which builds a new one.
            if (mPageNo == 1) {
                mAdapterResult = new SearchListAdapter(mContext, R.layout.online_songslist, 0, mItems);

                updateFootview();
                mResultList.setAdapter(mAdapterResult);

            } else {
                updateFootview();
                if (mIsGetBack) {
                    mAdapterResult = new SearchListAdapter(mContext, R.layout.online_songslist, 0, mItems);
                    mResultList.setAdapter(mAdapterResult);
                } else {
                    // Refresh the list with the newly appended page
                    mAdapterResult.notifyDataSetChanged();
                }

            }

            // Marks the playing song in the new rows, then puts the footer text back from
            // "loading" to "more".
            updatePlayingSongId();

            showMoreLoading(false);
        }

    }

    /**
     * Draws result rows with title, artist, a playing indicator and an inline menu for like and
     * download; the menu opens by long press or the view button, and each handler redraws all rows
     * so only the row at mMenuPos shows it.
     */
    private class SearchListAdapter extends ArrayAdapter<Music> {

        private List<Music> baiduMp3MusicFiles;
        private Context mContext;
        int mLayoutID;
        LayoutInflater inflater;

        /**
         * Id of the song marked as playing; -1 until setCurrent is called.
         */
        private long mPlayingSongId = -1;

        public SearchListAdapter(Context context, int resource, int textViewResourceId, List<Music> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
            mLayoutID = resource;
            baiduMp3MusicFiles = objects;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            final int currentpos = position;
            final ViewHolder2 holder;
            // New rows cache their child views in a holder; recycled rows reuse it from the tag.
            if (null == rowView) {
                rowView = inflater.inflate(mLayoutID, null);
                holder = new ViewHolder2();
                holder.mLine1Text = (TextView) rowView.findViewById(R.id.line1);
                holder.mLine2Text = (TextView) rowView.findViewById(R.id.line2);
                holder.mViewBtn = (ImageView) rowView.findViewById(R.id.listitem_view_btn);
                holder.songinfo = rowView.findViewById(R.id.song_info);
                holder.likeBtn = rowView.findViewById(R.id.context_menu_like_btn);
                holder.download = rowView.findViewById(R.id.context_menu_download_btn);
                holder.menuArea = rowView.findViewById(R.id.context_menu);
                holder.playing_indicator = (ImageView) rowView
                        .findViewById(R.id.playing_indicator_1);
                rowView.setTag(holder);

            } else {
                holder = (ViewHolder2) rowView.getTag();
            }

            final Music item = baiduMp3MusicFiles.get(position);
            if (item != null) {
                ImageView iv = holder.playing_indicator;
                // The song id string is trimmed and parsed as a long to compare it with the
                // player's current audio id.
                long myid = Long.parseLong(item.mId.trim());
                if (mPlayingSongId == myid) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }
                if (TextUtils.isEmpty(item.mTitle)) {
                    holder.mLine1Text.setText(R.string.unknown);
                } else {
                    holder.mLine1Text.setText(item.mTitle);
                }

                if (TextUtils.isEmpty(item.mArtist)) {
                    holder.mLine2Text.setText(R.string.unknown);
                } else {
                    holder.mLine2Text.setText(item.mArtist);
                }


                // The like image and label are found again on each draw and show the state from
                // FavoriteManager, so an add or remove redraw updates them.
                ImageView likeimg = (ImageView) rowView.findViewById(R.id.context_menu_like_btn_image);
                TextView liketxt = (TextView) rowView.findViewById(R.id.context_menu_like_btn_text);
                if (mFavoriteManager.isFavoriteMusic(item.mId))
                {
                    likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
                    liketxt.setText(R.string.online_uncollection);
                } else {
                    likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
                    liketxt.setText(R.string.local_favoriate);
                }
                // Listeners are set again on every draw because rows are recycled; each one
                // captures this call's position, item and holder.
                holder.songinfo.setLongClickable(true);
                holder.songinfo.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Long press toggles this row's menu; opening it on the last visible row
                        // also queues a scroll so the menu is not cut off.
                        if (mMenuPos == currentpos) {
                            holder.menuArea.setVisibility(View.GONE);
                            mMenuPos = -1;
                        } else {
                            holder.menuArea.setVisibility(View.VISIBLE);
                            mMenuPos = currentpos;
                            if (currentpos == mResultList.getLastVisiblePosition()) {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_VIEW_UPDATE, null));
                            }
                        }

                        mAdapterResult.notifyDataSetChanged();
                        return true;
                    }

                });

                holder.songinfo.setClickable(true);
                holder.songinfo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // With no menu open, a tap plays the whole result list starting at this
                        // row; with a menu open, tapping that row only closes it, and tapping
                        // another row closes it and plays.
                        if (mMenuPos < 0) {
                            MusicUtils.playStreams(mItems, currentpos);
                        } else {
                            if (mMenuPos == currentpos) {
                                holder.menuArea.setVisibility(View.GONE);
                                mMenuPos = -1;
                            } else {
                                holder.menuArea.setVisibility(View.GONE);
                                mMenuPos = -1;
                                MusicUtils.playStreams(mItems, currentpos);
                            }
                        }
                        mAdapterResult.notifyDataSetChanged();

                    }

                });

                holder.likeBtn.setClickable(true);
                holder.likeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Closes the menu, then removes or adds the favourite; the row is redrawn
                        // when the favourite observer reports completion.
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                        FavoriteMusicItem favoriteMusicItem = new FavoriteMusicItem();
                        favoriteMusicItem.mMusicId = item.mId;
                        favoriteMusicItem.mMusicAlbum = item.mAlbumTitle;
                        favoriteMusicItem.mMusicName = item.mTitle;
                        favoriteMusicItem.mMusicArtist = item.mArtist;

                        if (mFavoriteManager.isFavoriteMusic(item.mId))
                        {
                            OnlineMusicUtils.uncollectionOnlineSong(getActivity(), item.mId);
                        } else {
                            OnlineMusicUtils.collectionOnlineSong(getActivity(), favoriteMusicItem);
                        }

                    }
                });

                holder.download.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Closes the menu and queues this song's download by id and title.
                        holder.menuArea.setVisibility(View.GONE);
                        mMenuPos = -1;
                        MyDownloadManager.getInstance().addDownloadSong(getActivity(),
                                item.mId, item.mTitle);
                    }

                });

                // Recycled rows must have their menu visibility set again, or a row reused from an
                // open one would still show the menu.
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
                // The old listener is cleared before setting the new one; this button toggles the
                // menu the same way the long press does.
                holder.mViewBtn.setOnClickListener(null);
                holder.mViewBtn.setOnClickListener(
                        new View.OnClickListener() {


                            @Override
                            public void onClick(View v) {
                                if (mMenuPos == currentpos) {
                                    holder.menuArea.setVisibility(View.GONE);
                                    mMenuPos = -1;
                                } else {
                                    holder.menuArea.setVisibility(View.VISIBLE);
                                    mMenuPos = currentpos;
                                    if (currentpos ==
                                            mResultList.getLastVisiblePosition()) {
                                        mHandler.sendMessage(mHandler.obtainMessage(
                                                MSG_SENDING_VIEW_UPDATE, null));
                                    }
                                }
                                mAdapterResult.notifyDataSetChanged();
                            }
                        }

                );
            }
            return rowView;
        }

        /**
         * Redraws only when the id changes, so repeated broadcasts for the same song cause no
         * extra redraws.
         */
        public void setCurrent(long id) {
            if (id != mPlayingSongId) {
                mPlayingSongId = id;
                notifyDataSetChanged();
            }
        }


        private class ViewHolder2 {
            public ImageView mIcon;
            public TextView mLine1Text;
            public TextView mLine2Text;
            public ImageView mViewBtn;
            public View songinfo;
            public View likeBtn;
            public View download;
            public ImageView playing_indicator;
            public View menuArea;

        }

    }

    /**
     * Draws both suggestion and history rows; the icon is chosen from mListType at draw time, so
     * the same adapter class serves both modes.
     */
    public class SearchSuggestAdapter extends BaseAdapter {

        private ArrayList<String> mList;
        private Context mContext;

        LayoutInflater mInflater;

        public SearchSuggestAdapter(Context context, ArrayList<String> objects) {
            mContext = context;
            mList = objects;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;
            String item = mList.get(position);

            if (convertView == null) {
                view = mInflater.inflate(R.layout.online_search_suggest_item, parent, false);
                holder = new ViewHolder();
                holder.mIcon = (ImageView) view.findViewById(R.id.icon);
                holder.mLineText = (TextView) view.findViewById(R.id.title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.mLineText.setText(item);

            if (mListType == SUGGEST_LIST) {
                holder.mIcon.setImageResource(R.drawable.ic_music_search);
            } else if (mListType == HISTORY_LIST) {
                holder.mIcon.setImageResource(R.drawable.ic_music_search_history);
            }
            return view;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; entries are read with getItem.
            return position;
        }

        private class ViewHolder {

            public ImageView mIcon;
            public TextView mLineText;

        }

    }

    /**
     * position indexes mItems directly; the result list adds no header views here.
     */
    private void addSearchSongToPlay(int position) {
        List<Music> songs = new ArrayList<Music>(1);
        songs.add(mItems.get(position));
        MusicUtils.playStreams(songs, 0);
    }

    /**
     * Only onSearchMusic is acted on; suggestions come from GetSuggestionThread, not from this
     * callback.
     */
    @Override
    public void onGetSearchSuggestion(SearchSuggestion arg0) {

    }

    @Override
    public void onSearchAlbumPicture(String arg0) {

    }

    @Override
    public void onSearchArtistAvatar(String arg0) {

    }

    @Override
    public void onSearchLyric(String arg0) {

    }

    @Override
    public void onSearchMusic(SearchResult searchResultData) {
        // Any callback frees the footer for another tap; an empty or null result only shows the
        // empty view and leaves the current lists as they are.
        mLoadingMore = false;
        if ((searchResultData == null) || (searchResultData.mItems == null) || (searchResultData.mItems.size() <= 0)) {
            mSearchResultEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        MusicLog.d(TAG, "onSearchMusic");
        // A page with an album stores it and clears any artist; a page with an artist does the
        // reverse.
        if (searchResultData.mAlbum != null) {
            MusicLog.d(TAG, "onSearchMusic  mAlbum");
            mSearchResultAlbum = searchResultData.mAlbum;
            mSearchResultArtist = null;
        } else if (searchResultData.mArtist != null) {
            MusicLog.d(TAG, "onSearchMusic  mArtist");
            mSearchResultArtist = searchResultData.mArtist;
            mSearchResultAlbum = null;
        } else if (mPageNo == 1) {
            mSearchResultArtist = null;
            mSearchResultAlbum = null;
        }

        // A changed total starts a fresh list: page 1 with total 50 sets mTotalCount from 0 to 50
        // and takes its songs, and page 2, also 50, is appended, giving 20.
        if (mTotalCount != Integer.parseInt(searchResultData.mCount)) {
            mTotalCount = Integer.parseInt(searchResultData.mCount);
            if (mItems != null) {
                mItems.clear();
                mItems = null;
            }
        }
        if (mItems == null) {
            // The first page's list object becomes mItems, and later pages are appended into it in
            // place.
            mItems = searchResultData.mItems;
        } else {
            mItems.addAll(searchResultData.mItems);
        }

        showSearchResult();
    }

}
