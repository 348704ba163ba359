/*
 * Runs the app's main screen, which hosts the My, Local and, outside international builds, Online
 * pages as child activities in a TabHost. A LocalActivityManager drives those child activities,
 * and this activity forwards its own lifecycle calls to it. A side drawer picks the page, and a
 * bottom MediaControlBar shows and controls the track of the bound playback service. Playback
 * broadcasts refresh the bar, whose album art comes from one of three routes: an online
 * small-cover URL, a downloaded-cover URL, or a local decode on a background looper thread.
 * Navigation intents are stored by onNewIntent and handled in onResume through messages to
 * MainUiHandler, which then opens album or download pages.
 */
package com.melrolia.music.ui.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.manager.ImageManager;
import com.melrolia.music.IMediaPlaybackService;
import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ScanningProgress;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.DownloadAlbumCoverUtil;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.provider.MyMusicSharePreference;
import com.melrolia.music.ui.fragments.LocalEditSongFragment;
import com.melrolia.music.ui.fragments.OnlineMusicUtils;
import com.melrolia.music.ui.view.MediaControlBar;
import com.melrolia.music.utls.MusicLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends MusicActivity {
    private static final String TAG = "Music@MainActivity";
    // the tag to identify local music
    private static final String TAG_LOCAL_MUSIC = "Local Music";
    // the tag to identify my music
    private static final String TAG_MY_MUSIC = "My Music";
    // the tab to identify song
    public static final String TAG_SONG = "fragment_song";
    // the tab to identify online music
    private static final String TAG_ONLINE_MUSIC = "Online Music";
    // the tag to identify download files
    public static final String MY_DOWNLOADED = "my downloaded";
    // the tag to identigy the play list you created;
    public static final String MY_MUISC_USER_PLAYLIST = "my playlist";
    // the tag to identigy the files from intent;
    public static final String MY_MUSIC_ADD_ITEM = "my added";
    // the index of map of the image mlist
    private static final int PAGE_MY = 0;
    /**
     * Page indices follow the order in which initTabHost adds tabs and onCreate adds drawer rows,
     * so a drawer position, a tab index and a PAGE value all mean the same page.
     */
    private static final int PAGE_LOCAL = 1;
    private static final int PAGE_ONLINE = 2;
    /**
     * Current page index, kept in step by the drawer and tab listeners; initActionBar starts it at
     * PAGE_MY.
     */
    public int mTabPosition = -1;
    private static final int MENU_ID_REFRESH = 0;
    private static final int MENU_ID_SEARCH = 1;
    private static final int MENU_ID_EFFECTSPANEL = 2;
    private static final int MENU_ID_PLAY_MODE = 3;
    private static final int MENU_ID_VERSION = 4;
    private static final int MENU_ID_SETTING = 5;
    private static final int MENU_ID_QUIT = 6;
    /**
     * This item is added in code by onCreateOptionsMenu rather than from the menu resource, so its
     * id is this constant.
     */
    private static final int MENU_ID_DELETE = 7;

    /**
     * What-codes for AlbumArtHandler and mLocalAlbumHandler; they overlap with the MSG_ codes
     * below, but each handler reads only its own set.
     */
    private static final int GET_ALBUM_ART = 1;
    private static final int ALBUM_ART_DECODED = 2;
    /**
     * What-codes read by MainUiHandler; each maps to exactly one activity method there.
     */
    private static final int MSG_DOWNLOAD_ALBUM = 0;
    private static final int MSG_NAVIGATE_TO_DOWNLOADING = 1;
    private static final int MSG_SHOW_DOWNLOADED_ALBUM = 2;
    private static final int MSG_NAVIGATE_TO_LOCAL_ALBUM = 3;
    private static final int MSG_NAVIGATE_TO_ONLINE_ALBUM = 4;
    private static final int MSG_NAVIGATE_TO_DOWNLOADED = 5;
    private MediaControlBar mControlBar;
    private TabHost mTabHost;
    private MusicUtils.ServiceToken mToken;
    private IMediaPlaybackService mService = null;
    /**
     * Album id whose art was last requested; AlbumArtHandler skips a decode when the new id equals
     * it and is not negative, and -1 forces the next local track to reload.
     */
    private long mAlbumId = -1;
    /**
     * Runs on the main looper because it is constructed with the activity, so every navigation and
     * online-cover message reaches views on the UI thread.
     */
    private MainUiHandler mHandler = new MainUiHandler(this);;
    private AlbumArtHandler mAlbumArtHandler;;
    /**
     * Owns the background looper that AlbumArtHandler runs on; onDestroy quits it.
     */
    private Worker mAlbumArtWorker;
    /**
     * Hosts the tab pages as child activities; getActivity(tag) returns a page only after its tab
     * has been started.
     */
    private LocalActivityManager mLocalActivityManager;
    private MyMusicSharePreference mMyMusicSharePreference;
    /**
     * Intent actions handled in onResume by disposeNavigateIntentThenClearAction; the KEY_ extras
     * below are read only for ACTION_TO_ALBUM.
     */
    public static final String ACTION_TO_ALBUM = "com.melrolia.music.TO_ALBUM";
    public static final String ACTION_DOWNLOAD_IN_PROGRESS = "com.melrolia.music.DOWNLOAD_IN_PROGRESS";
    public static final String ACTION_DOWNLOAD_FINISH = "com.melrolia.music.DOWNLOAD_COMPLETE";
    public static final String KEY_ARTIST_ID = "artist_id";
    public static final String KEY_ALBUM_ID = "album_id";
    public static final String KEY_IS_ONLINE = "is_online";
    
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionBar.Tab mLocalMusicTab;
    private ActionBar.Tab mMyMusicTab;
    private ActionBar.Tab mOnlineMusicTab;
    private ActionBar mActionBar;
    private HandlerThread mMyMusicHandlerThread;
    private MyMusicItemData mDownedItemData = new MyMusicItemData(
            MY_DOWNLOADED, "download_type", "", 1, "", "");

    private MyMusicItemData mUserPlaylistItemData = new MyMusicItemData(
            MY_MUISC_USER_PLAYLIST, "addplaylist", "", 1, "", "");

    private MyMusicDataManager mDataManager;
    private SwitchToFavoriteFragment mListener;
    private ListAdapter mAdapter;
    private View mActionBarContainerView;

    /**
     * Bridges control bar taps to the service helpers; previous and next share one 400 ms debounce
     * in prev and next.
     */
    private MediaControlBar.OnControlBarClickListener mControlBarClickListener1 = new MediaControlBar.OnControlBarClickListener() {

        @Override
        public void onPlayPauseBtnClick() {
            playOrPause();
        }

        @Override
        public void onNextBtnClick() {
            next();
        }

        @Override
        public void onOtherAreaClick() {

            try {
                // The player screen opens only when the service is bound and has a track loaded,
                // since an audio id of -1 means no track.
                if (mService == null || mService.getAudioId() == -1)
                    return;
                Intent intent = new Intent(MainActivity.this,
                        MediaPlaybackActivity.class);
                startActivityForResult(intent, 111);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPrevBtnClick() {
            prev();
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so the bar is refreshed only while the
     * activity is visible; onStart does not replay missed changes.
     */
    private BroadcastReceiver mStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.music.metachanged")) {
                updateTrackInfo();
                setPlayButtonIcon();
            } else if (action.equals("com.android.music.playstatechanged")) {
                setPlayButtonIcon();

            } else if (action.equals("com.melrolia.music.update_songinfo")) {
                long audio_id = intent.getLongExtra("audio_id", -1);
                String songname = intent.getStringExtra("song_name");
                String artistname = intent.getStringExtra("artist_name");
                if (mService == null)
                    return;

                try {
                    // Song info updates for any track other than the one now playing are ignored,
                    // so an edit to another song cannot overwrite the bar.
                    if (audio_id == mService.getAudioId()) {
                        mControlBar.setTitle(songname);
                        mControlBar.setSubTitle(artistname);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Row positions equal the PAGE indices, because rows are added in tab order; the online row
     * exists only when that tab does.
     */
    private AdapterView.OnItemClickListener mDrawerListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            if (position == 0) {
                mTabPosition = position;
                switchTab(position);
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerList);
            } else if (position == 1) {
                mTabPosition = position;
                switchTab(position);
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerList);
            } else if (position == 2) {
                mTabPosition = position;
                switchTab(position);
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    };

    /**
     * Keeps mTabPosition in step and switches the hosted page when an action bar tab is selected;
     * unselect and reselect change nothing.
     */
    private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            MusicLog.d(TAG, "+ onTabUnSelected");
            tab.getPosition();
            MusicLog.d(TAG, "- onTabUnSelected");
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            MusicLog.d(TAG, "+ onTabSelected");
            int position = tab.getPosition();
            mTabPosition = position;
            switchTab(position);

            MusicLog.d(TAG, "- onTabSelected");
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    /**
     * The order of steps matters: the manager must exist before initTabHost calls setup, findViews
     * must set mControlBar before setListeners, and IS_INTERNATIONAL must be set before the tab
     * host and drawer decide whether an Online page exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.music_base);

        // The manager is created with single-activity mode off, so all three pages can be live at
        // once, and it is given the saved state before any tab starts.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);

        findViews();
        setListeners();
        // Stored in a static on the service class, so other code reading it sees the value
        // computed here.
        MediaPlaybackService.IS_INTERNATIONAL = isInternational();
        initTabHost();
        initActionBar();
        // Binding is asynchronous; mService stays null until mServiceConn runs, and every use
        // below checks for null.
        mToken = MusicUtils.bindToService(this, mServiceConn);
        mAlbumArtWorker = new Worker("album art worker");
        // Worker's constructor blocks until its looper exists, so getLooper is non-null here.
        mAlbumArtHandler = new AlbumArtHandler(mAlbumArtWorker.getLooper());
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        List<Map<String, Object>> List = new ArrayList<Map<String, Object>>();
        addIcon(List, R.drawable.ic_music_home_mymusic,
                R.string.customization_music);
        addIcon(List, R.drawable.ic_music_home_localmusic, R.string.local_music);
        // The drawer skips the online row under the same condition initTabHost uses, keeping row
        // positions and tab indices aligned.
        if (!MediaPlaybackService.IS_INTERNATIONAL) {
            addIcon(List, R.drawable.ic_music_home_onlinemusic,
                    R.string.online_music);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // Each row map holds drawable and string resource ids as Integers under "icon" and
        // "title"; DrawerSimpleAdapter.getView reads them back.
        mAdapter = new DrawerSimpleAdapter(getApplicationContext(), List,
                R.layout.drawer_list_item, new String[] { "icon", "title" },
                new int[] { R.id.drawer_item_image, R.id.drawer_item_text });
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(mDrawerListener);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.music_ic_classification, R.string.app_name,
                R.string.app_name) {

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Paired with unregisterReceiver in onDestroy, so the quit broadcast finishes this
        // activity for its whole life, even while it is stopped.
        registerSleepModeReceiver();
        MusicUtils.creatDir();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle reload its resources for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume, which runs after onNewIntent, act on the new
        // navigation action.
        setIntent(intent);
    }

    /**
     * Handles the navigation action of the current intent; invoked in onResume.
     */
    private void disposeNavigateIntentThenClearAction() {
        // Runs after the child pages are resumed, so the pages the navigation targets are already
        // live.
        Intent intent = getIntent();
        if (ACTION_DOWNLOAD_FINISH.equals(intent.getAction())) {
            MusicLog.d(TAG, "@onNewIntent onNewIntent action = " + intent.getAction());
            gotoDownloaded();
        } else if (ACTION_DOWNLOAD_IN_PROGRESS.equals(intent.getAction())) {
            gotoDownloading();
        } else if (ACTION_TO_ALBUM.equals(intent.getAction())) {
            gotoToAlbum(intent);
        }

        // Clear intent to avoid it will be recognized next,such as screen
        // rotate presentation.
        if (ACTION_DOWNLOAD_FINISH.equals(intent.getAction())
                || ACTION_DOWNLOAD_IN_PROGRESS.equals(intent.getAction())
                || ACTION_TO_ALBUM.equals(intent.getAction()))
            intent.setAction(Intent.ACTION_MAIN);
    }

    /**
     * The third argument is stored under "title" and is later read as a string resource id.
     */
    private void addIcon(List<Map<String, Object>> list, int icon,
            int position) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("icon", icon);
        map.put("title", position);
        list.add(map);
    }

    private void gotoToAlbum(Intent intent) {
        boolean isOnline = intent.getBooleanExtra(KEY_IS_ONLINE, false);
        long albumId = intent.getLongExtra(KEY_ALBUM_ID, -1);
        long artistId = intent.getLongExtra(KEY_ARTIST_ID, -1);
        // An album id of -1, which is also the default when the extra is absent, means nothing to
        // open, so the intent is ignored.
        if (albumId != -1) {
            if (isOnline) {
                // The tab is switched first so its hosted page is started, and the navigation is
                // posted as a message so it runs on a later loop pass, once the switch is done.
                switchTab(PAGE_ONLINE);
                sendNavigateToOnlineAlbumMsg(albumId);
            } else {
                switchTab(PAGE_LOCAL);
                sendNavigateToLocalAlbumMsg(albumId, artistId);
            }
        }
    }

    private void gotoDownloading() {
        sendNavigateToDownloadingMsg();
    }

    private void gotoDownloaded() {
        OnlineMusicUtils.cancelDownloadNotification(getApplicationContext());
        sendNavigateToDownloadedMsg();
    }

    /**
     * Also re-prepares the options menu, since onPrepareOptionsMenu shows different items for each
     * page.
     */
    private void switchTab(int pos) {
        if (mTabHost.getCurrentTab() != pos) {
            mTabHost.setCurrentTab(pos);
        }
        // The drawer rows set the title and mark of the current tab when bound. Newer SDKs rebind
        // them on setItemChecked only when the check changes, and a tap has checked the row.
        ((SimpleAdapter) mAdapter).notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Both download navigations go through mHandler, so they run after onResume returns instead of
     * starting an activity from inside it.
     */
    private void sendNavigateToDownloadingMsg() {
        mHandler.sendEmptyMessage(MSG_NAVIGATE_TO_DOWNLOADING);
    }

    private void sendNavigateToDownloadedMsg() {
        mHandler.sendEmptyMessage(MSG_NAVIGATE_TO_DOWNLOADED);
    }

    private void navigateToDownloading() {
        Intent intent = new Intent(getApplicationContext(),
                MyDownloadsActivity.class);
        // Tells MyDownloadsActivity which list to open first: true for the in-progress list, false
        // for finished downloads.
        intent.putExtra("ENTRY_DOWNLOADING", true);
        startActivity(intent);
    }

    private void navigateToDownloaded() {
        Intent intent = new Intent(getApplicationContext(),
                MyDownloadsActivity.class);
        intent.putExtra("ENTRY_DOWNLOADING", false);
        startActivity(intent);
    }

    /**
     * Info carries both ids through the message's single obj field.
     */
    private void sendNavigateToLocalAlbumMsg(long albumId, long artistId) {
        Info info = new Info();
        info.albumId = albumId;
        info.artistId = artistId;
        mHandler.obtainMessage(MSG_NAVIGATE_TO_LOCAL_ALBUM, info)
                .sendToTarget();
    }

    private void navigateToLocalAlbum(long albumId, long artistId) {
        if (mLocalActivityManager != null) {
            LocalStackActivity localStack = (LocalStackActivity) mLocalActivityManager
                    .getActivity(TAG_LOCAL_MUSIC);
            // getActivity returns null when the Local tab has not been started yet; the navigation
            // is then dropped.
            if (localStack != null) {
                localStack.navigateToAlbum(albumId, artistId);
            }
        }
    }

    private void sendNavigateToOnlineAlbumMsg(Long albumId) {
        mHandler.obtainMessage(MSG_NAVIGATE_TO_ONLINE_ALBUM, albumId)
                .sendToTarget();
    }

    private void navigateToOnlineAlbum(long albumId) {
        if (mLocalActivityManager != null) {
            OnlineStackActivity onlineStack = (OnlineStackActivity) mLocalActivityManager
                    .getActivity(TAG_ONLINE_MUSIC);
            if (onlineStack != null) {
                onlineStack.navigateToAlbum(albumId);
            }
        }
    }

    /**
     * Any sender of this action, including the Quit menu item, finishes this activity through
     * mSleepmodeReceiver.
     */
    private void registerSleepModeReceiver() {
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("com.melrolia.music.finishactivity");
        registerReceiver(mSleepmodeReceiver, finishFilter);
    }

    private void initTabHost() {
        // setup needs the manager so each tab's intent content is started as a child activity;
        // tags are also the indicator labels.
        mTabHost.setup(mLocalActivityManager);
        addContentToTabHost(TAG_MY_MUSIC, MyMusicActivity.class);
        addContentToTabHost(TAG_LOCAL_MUSIC, LocalStackActivity.class);
        if (!MediaPlaybackService.IS_INTERNATIONAL) {
            addContentToTabHost(TAG_ONLINE_MUSIC, OnlineStackActivity.class);
        }
    }

    private void initActionBar() {
        MusicLog.d(TAG, "initActionBar + ");
        mActionBar = getActionBar();
        // Clears the icon; page titles come from DrawerSimpleAdapter instead.
        mActionBar.setIcon(null);
        mTabPosition = PAGE_MY;
        obtainActionBarContainerView();
        // The container view is null when the reflective lookup failed, and then drags over the
        // action bar are not handled.
        if (mActionBarContainerView != null) {
            setDragListenerToActionBar();
        }
    }
    
    // Reads the hidden container view of the platform action bar via reflection. Since Android 5.0
    // the platform's action bar is WindowDecorActionBar.
    private void obtainActionBarContainerView() {
        Class<?> clazz;
        try {
            clazz = Class.forName("com.android.internal.app.WindowDecorActionBar");
            Field fdMContentView = clazz.getDeclaredField("mContainerView");
            fdMContentView.setAccessible(true);
            mActionBarContainerView = (View) fdMContentView.get(mActionBar);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    private void setDragListenerToActionBar() {
        // Returning true on DRAG_STARTED is what makes Android deliver later events of that drag
        // to this view; only plain-text clips labelled "try" are accepted. While such a drag moves
        // over the action bar, the My page scrolls up, once per location event.
        mActionBarContainerView.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean ret = false;
                int action = event.getAction();
                switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    ClipDescription clipDesc = event.getClipDescription();
                    if (clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && clipDesc.getLabel().equals("try"))
                        ret = true;
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    MusicLog.d(TAG, "drag to action location.");
                    MyMusicActivity myMusic = (MyMusicActivity) mLocalActivityManager
                            .getActivity(TAG_MY_MUSIC);
                    myMusic.scrollUp();
                    ret = true;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DROP:
                    break;
                }
                return ret;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu Stack");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.local_option_menu, menu);
        // Added after inflation so the item exists for onPrepareOptionsMenu and
        // onOptionsItemSelected.
        menu.add(0, MENU_ID_DELETE, 0, R.string.delete_item);
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View vCustomView = li.inflate(R.layout.baidu_logo, null);
        // The logo view is set each time the menu is built, but onPrepareOptionsMenu decides
        // whether it is shown.
        mActionBar.setCustomView(vCustomView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.menu_search);
        // Search is hidden on the My page and shown on Local and Online, which open their own
        // search screens in onOptionsItemSelected.
        if (mTabHost.getCurrentTab() == PAGE_MY) {
            search.setVisible(false);
        } else if (search != null) {
            search.setVisible(true);
        }
        // Delete is offered only on the Local page, whose stack hosts the edit page it opens.
        menu.findItem(MENU_ID_DELETE).setVisible(mTabHost.getCurrentTab() == PAGE_LOCAL);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        MenuItem AutoPlayItem = menu.findItem(R.id.menu_autoplay);
        // On the Online page, refresh and autoplay are hidden and the custom logo is shown; on
        // other pages the logo is hidden and refresh depends on MusicUtils.isSupportRefresh.
        if (mTabHost.getCurrentTab() == PAGE_ONLINE) {
            refresh.setVisible(false);
            AutoPlayItem.setVisible(false);
            mActionBar.setDisplayShowCustomEnabled(true);
        } else {
            if (refresh != null) {
                if (!MusicUtils.isSupportRefresh()) {
                    refresh.setVisible(false);
                } else {
                    refresh.setVisible(true);
                }
            }
            if (AutoPlayItem != null) {
                AutoPlayItem.setVisible(true);
            }
            mActionBar.setDisplayShowCustomEnabled(false);
        }

        PackageManager packageManager = getApplication()
                .getApplicationContext().getPackageManager();
        boolean isActionFeedback = false;
        boolean isActionRate = false;
        Intent actionFeedback = new Intent("com.melrolia.customerfeedback.appFeedback");
        Intent actionRate = new Intent("com.melrolia.customerfeedback.appComment");
        // An item is shown only when some installed activity resolves its action. When feedback
        // resolves and rate does not, the rate item keeps its visibility from the menu resource.
        if (actionFeedback.resolveActivity(packageManager) != null) {
            isActionFeedback = true;
        }
        if (actionRate.resolveActivity(packageManager) != null) {
            isActionRate = true;
        }
        if (isActionFeedback) {
            if (isActionRate) {
                menu.findItem(R.id.menu_rate).setVisible(true);
            }
            menu.findItem(R.id.menu_feedback).setVisible(true);
        } else {
            menu.findItem(R.id.menu_feedback).setVisible(false);
            if (isActionRate) {
                menu.findItem(R.id.menu_rate).setVisible(true);
            } else {
                menu.findItem(R.id.menu_rate).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ishandleMenuCliek = true;
        // The toggle consumes the home button tap to open or close the drawer before any menu item
        // is matched.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_refresh) {
            String status = android.os.Environment.getExternalStorageState();
            Log.d(TAG, "@onOptionsItemSelected status = " + status);
            // Scanning needs mounted external storage; otherwise only a toast is shown.
            if (status.equals(android.os.Environment.MEDIA_MOUNTED)) {
                MusicUtils.scanSdCard(this);
                Intent intent = new Intent();
                intent.setClass(this, ScanningProgress.class);
                // Request code 11 opens the scan progress screen for a result.
                startActivityForResult(intent, 11);
            } else {
                String message = getString(R.string.refresherror);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            return ishandleMenuCliek;
        } else if (item.getItemId() == R.id.menu_search) {

            // On the My page, search is hidden in onPrepareOptionsMenu, so neither branch applies.
            if (mTabHost.getCurrentTab() == PAGE_LOCAL) {
                Intent intent = new Intent(this, LocalSearchActivity.class);

                startActivity(intent);

            } else if (mTabHost.getCurrentTab() == PAGE_ONLINE) {
                Intent intent = new Intent(this, OnlineSearchActivity.class);
                startActivity(intent);
            }
        } else if (item.getItemId() == R.id.menu_effectspanel) {
            MusicUtils.startSoundEffect(this);
        } else if (item.getItemId() == R.id.menu_play_mode) {
            MusicUtils.showPlayModeDialog(this);
        } else if (item.getItemId() == MENU_ID_VERSION) {

        } else if (item.getItemId() == MENU_ID_DELETE) {
            // The multi-select delete page opens over the Local tab's pages.
            if (MusicUtils.getAllSongs(this).length > 0) {
                ((LocalStackActivity) mLocalActivityManager.getActivity(TAG_LOCAL_MUSIC))
                        .navigateTo(new LocalEditSongFragment());
            }

        } else if (item.getItemId() == R.id.menu_play_setting) {
            MusicUtils.gotoSetting(this);
            return ishandleMenuCliek;
        } else if (item.getItemId() == R.id.menu_quit) {
            // mSleepmodeReceiver, registered in onCreate, receives this broadcast and finishes the
            // activity.
            sendBroadcast(new Intent("com.melrolia.music.finishactivity"));
        } else if (item.getItemId() == R.id.menu_autoplay) {
            // Starts random playback over the ids of every local song.
            long[] list = MusicUtils
                    .getAllSongs(getApplicationContext());
            MusicUtils.startRandomPlay(list);
        } else if(item.getItemId() == R.id.menu_feedback){

            Intent in = new Intent();
            in.setAction("com.melrolia.customerfeedback.appFeedback");
            in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle b = new Bundle();
            // The feedback screen gets this package name and the id of the issue type array in a
            // Bundle under "FeedbackSet"; the rate screen below gets the package name as a plain
            // extra.
            b.putString("PKG_NAME", "com.melrolia.music");
            b.putInt("CATEGORY_ARRAY", R.array.issueTypes);
            in.putExtra("FeedbackSet", b);
            getApplicationContext().startActivity(in);
        }else if (item.getItemId() == R.id.menu_rate){
            Intent in = new Intent();
            in.setAction("com.melrolia.customerfeedback.appComment");
            in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("PKG_NAME", "com.melrolia.music");
            getApplicationContext().startActivity(in);
        }
        return super.onOptionsItemSelected(item);
    }

    private void addContentToTabHost(String specTag, Class<? extends Activity> clazz){
        // The tag is both the lookup key for LocalActivityManager.getActivity and the tab's label.
        mTabHost.addTab(mTabHost.newTabSpec(specTag).setIndicator(specTag)
                .setContent(new Intent(this, clazz)));
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed from all three handlers so no queued callback touches views
        // after destruction; the worker looper is quit first.
        unregisterReceiver(mSleepmodeReceiver);
        mAlbumArtWorker.quit();
        mAlbumArtWorker = null;

        if (mAlbumArtHandler != null) {
            mAlbumArtHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mLocalAlbumHandler != null) {
            mLocalAlbumHandler.removeCallbacksAndMessages(null);
        }
        MusicUtils.unbindFromService(mToken);

        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
        super.onDestroy();
        // Called after super.onDestroy so the hosted pages are destroyed last, with the same
        // finishing flag.
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        // On connect, the bar is filled from the now-available service. A lost connection finishes
        // the activity, because every control depends on mService.
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            mService = IMediaPlaybackService.Stub.asInterface(obj);
            updateTrackInfo();
            setPlayButtonIcon();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
            finish();
        }
    };

    /**
     * One timestamp shared by next and prev, so the two buttons debounce each other.
     */
    private long clickTime = 0;

    protected void setPlayButtonIcon() {
        try {
            // The bar's state icon gets false while playing, and true when paused or when no
            // service is bound.
            if (mService != null && mService.isPlaying())
                mControlBar.setStateIconFuct(false);
            else
                mControlBar.setStateIconFuct(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void playOrPause() {
        if (mService != null) {
            try {
                if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    protected void next() {
        // A skip runs only when at least 400 ms have passed since the last accepted skip. For
        // example, next at t=1000 is accepted, prev at t=1300 is ignored (300 < 400), and prev at
        // t=1400 is accepted.
        if (mService != null
                && (System.currentTimeMillis() - clickTime) >= 400) {
            clickTime = System.currentTimeMillis();
            try {
                mService.next();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void prev() {
        if (mService != null
                && (System.currentTimeMillis() - clickTime) >= 400) {
            clickTime = System.currentTimeMillis();
            try {
                mService.prev();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    private void findViews() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mControlBar = (MediaControlBar) findViewById(R.id.control_bar);
        // Mirrors the action bar drag listener, but a drag moving over the control bar scrolls the
        // My page down instead of up.
        mControlBar.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean ret = false;
                int action = event.getAction();
                switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    ClipDescription clipDesc = event.getClipDescription();
                    if (clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && clipDesc.getLabel().equals("try"))
                        ret = true;
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    MusicLog.d(TAG, "drag to action location.");
                    MyMusicActivity myMusic = (MyMusicActivity) mLocalActivityManager
                            .getActivity(TAG_MY_MUSIC);
                    myMusic.scrollDown();
                    ret = true;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DROP:
                    break;
                }
                return ret;
            }
        });
    }

    private void setListeners() {
        mControlBar.setOnControlBarClickListener(mControlBarClickListener1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.playstatechanged");
        f.addAction("com.android.music.metachanged");
        f.addAction("com.melrolia.music.update_songinfo");
        // Copies the filter built above before registering it.
        registerReceiver(mStateListener, new IntentFilter(f));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop forwards to the child pages only after its own stop, then stops listening for
        // playback broadcasts.
        mLocalActivityManager.dispatchStop();
        unregisterReceiver(mStateListener);
    }

    @Override
    protected void onPause() {

        super.onPause();

        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Child pages must resume before navigation intents are handled, since those route into
        // them.
        mLocalActivityManager.dispatchResume();
        disposeNavigateIntentThenClearAction();
    }

    protected void updateTrackInfo() {
        if (mService == null) {
            return;
        }
        try {
            mControlBar.setTitle(mService.getTrackName());
            String artistname = mService.getArtistName();
            if (MediaStore.UNKNOWN_STRING.equals(artistname)) {
                artistname = getString(R.string.unknown_artist_name);
            }
            mControlBar.setSubTitle(artistname);
            // For online tracks, mAlbumId is reset so the next local track always decodes, and
            // cover loading is left to downAlbum after 1 s; the remove-then-send pattern means
            // only the last of rapid track changes triggers it.
            if (mService.isOnline()) {
                mAlbumId = -1;
                mHandler.removeMessages(MSG_DOWNLOAD_ALBUM);
                mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_ALBUM, 1000);
                return;
            }
            String url = null;
            String albumname = mService.getAlbumName();
            String artistnameForAlbum = mService.getArtistName();
            // A downloaded cover URL is looked up only when both album and artist names are known.
            if (albumname != null && artistnameForAlbum != null) {
                url = DownloadAlbumCoverUtil.getOnlineAlbumUrl(this, albumname,
                        artistnameForAlbum);
            }

            MusicLog.e(TAG, "updateTrackInfo url = " + url);
            if (!TextUtils.isEmpty(url)) {
                MusicLog.e(TAG, "updateTrackInfo url not empty");
                // A downloaded cover takes priority over local decoding and is shown by
                // showDownloadedAlbum after 200 ms.
                mAlbumId = mService.getAlbumId();
                mHandler.removeMessages(MSG_SHOW_DOWNLOADED_ALBUM);
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_DOWNLOADED_ALBUM, 200);
                return;
            }
            // Local art decoding goes to the worker thread after 300 ms, and earlier pending
            // requests are dropped, so skipping quickly through tracks decodes only the last one.
            long albumid = mService.getAlbumId();
            long songid = mService.getAudioId();
            mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
            Message msg = mAlbumArtHandler.obtainMessage();
            msg.what = GET_ALBUM_ART;
            msg.obj = new AlbumSongIdWrapper(albumid, songid);
            mAlbumArtHandler.sendMessageDelayed(msg, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    LoadAlbumCoverTask mTask;

    private void startToLoadLocalAlbum(long albumId) {
        // A running task is cancelled before a new one starts, so only the latest request sets the
        // icon; the width and height travel as Longs alongside the album id.
        if (mTask != null && !mTask.getStatus().equals(AsyncTask.Status.FINISHED)
                && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
        mTask = new LoadAlbumCoverTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albumId,
                (long) mControlBar.getIconWidth(),
                (long) mControlBar.getIconHeight());
    }

    public void hideControlBar(boolean hide) {
        if (mControlBar != null) {
            if (hide) {
                mControlBar.setVisibility(View.GONE);
            } else {
                mControlBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AlbumArtHandler extends Handler {

        public AlbumArtHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long albumid = ((AlbumSongIdWrapper) msg.obj).albumid;
            long songid = ((AlbumSongIdWrapper) msg.obj).songid;
            // Runs on the worker looper, and only when the album changed or its id is negative,
            // since a negative id never matches a cached one.
            if (msg.what == GET_ALBUM_ART
                    && (mAlbumId != albumid || albumid < 0)) {
                // A null bitmap is scheduled for 300 ms as a fallback. If decoding succeeds
                // sooner, the real bitmap removes it first. If decoding fails, or takes over 300
                // ms, the icon is cleared until art arrives.
                Message numsg = mLocalAlbumHandler.obtainMessage(
                        ALBUM_ART_DECODED, null);
                mLocalAlbumHandler.removeMessages(ALBUM_ART_DECODED);
                mLocalAlbumHandler.sendMessageDelayed(numsg, 300);
                // Decoding runs on its own thread so the worker looper keeps taking new requests;
                // mAlbumId is updated before the decode finishes.
                new Thread() {

                    @Override
                    public void run() {
                        Bitmap bm = MusicUtils.getArtworkQuickEx(
                                getApplicationContext(), albumid, songid,
                                mControlBar.getIconWidth(),
                                mControlBar.getIconHeight());

                        if (bm != null) {
                            Message msg = mLocalAlbumHandler.obtainMessage(
                                    ALBUM_ART_DECODED, bm);
                            mLocalAlbumHandler
                                    .removeMessages(ALBUM_ART_DECODED);
                            mLocalAlbumHandler.sendMessage(msg);
                        }
                    }

                }.start();
                mAlbumId = albumid;
            }
        }
    }

    private static class AlbumSongIdWrapper {
        public long albumid;
        public long songid;

        AlbumSongIdWrapper(long aid, long sid) {
            albumid = aid;
            songid = sid;
        }
    }

    /**
     * Runs a Looper on a minimum-priority thread. The constructor blocks on mLock until run has
     * prepared the looper, so getLooper never returns null afterward. The wait loop also repeats
     * through spurious wakeups and interrupts.
     */
    private static class Worker implements Runnable {
        private final Object mLock = new Object();
        private Looper mLooper;

        /**
         * Creates a worker thread with the given name. The thread then runs a
         * {@link android.os.Looper}.
         * 
         * @param name
         *            A name for the new thread
         */
        Worker(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            synchronized (mLock) {
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        /**
         * The looper is published and the waiter notified inside the lock, so the constructor
         * cannot miss the notification.
         */
        public void run() {
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            Looper.loop();
        }

        /**
         * Ends Looper.loop, letting the thread exit; messages still queued are not handled.
         */
        public void quit() {
            mLooper.quit();
        }
    }

    /**
     * Clears the icon before loading, then sets it only when a bitmap was decoded, leaving it
     * empty on failure. The params are album id, width and height, in that order.
     */
    class LoadAlbumCoverTask extends AsyncTask<Long, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            mControlBar.setIconBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            return MusicUtils.getArtworkQuick(getApplicationContext(),
                    params[0], params[1].intValue(), params[2].intValue());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                mControlBar.setIconBitmap(result);
            }

        }

    }

    /**
     * Created on the main thread, so bitmaps decoded on background threads are applied to the
     * control bar here; a null obj clears the icon.
     */
    private Handler mLocalAlbumHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ALBUM_ART_DECODED:
                mControlBar.setIconBitmap((Bitmap) msg.obj);
                break;
            }
        }

    };

    /**
     * Finishes the activity on the quit or sleep-mode broadcast, whatever its content.
     */
    private BroadcastReceiver mSleepmodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Renders the stored cover URL for the current track's album and artist into the bar icon;
     * nothing happens when the service is unbound or no URL is found.
     */
    public void showDownloadedAlbum() {
        String url = null;
        MusicLog.e(TAG, "showDownloadedAlbum");
        try {
            if (mService != null) {
                url = DownloadAlbumCoverUtil.getOnlineAlbumUrl(this,
                        mService.getAlbumName(), mService.getArtistName());
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(url)) {
            ImageManager.render(url, mControlBar.getIcon(),
                    mControlBar.getIconWidth(), mControlBar.getIconHeight(), 0,
                    true, true);

        }
    }

    /**
     * Rendering is skipped when the icon's tag already equals the URL, so the same online cover is
     * not loaded twice in a row.
     */
    public void downAlbum() {
        String albumsmall = null;
        try {
            if (mService != null) {
                albumsmall = mService.getSmallAlbumUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(albumsmall)) {
            if (!albumsmall.equals(mControlBar.getIconTag())) {
                ImageManager.render(albumsmall, mControlBar.getIcon(),
                        mControlBar.getIconWidth(),
                        mControlBar.getIconHeight(), 0, true, true);
            }
        } else {
            // With no small cover URL, both tag and icon are cleared, so a later track with a URL
            // always renders.
            mControlBar.setIconTag(null);
            mControlBar.setIconBitmap(null);
        }
    }

    public void setListener(SwitchToFavoriteFragment listener) {
        mListener = listener;
    }

    public interface SwitchToFavoriteFragment {
        void SwitchToFavorite();
    }

    /**
     * Builds drawer rows from the icon and title maps, reusing rows through a ViewHolder in the
     * view tag. The row of the current tab also sets the action bar title and gets the mark
     * background, which is why switchTab refreshes the adapter after each page change.
     */
    @SuppressLint("ResourceAsColor")
    class DrawerSimpleAdapter extends SimpleAdapter {

        private Context mContext;
        List<Map<String, Object>> mlist;
        LayoutInflater mInflater;
        private int mLayoutID;

        public DrawerSimpleAdapter(Context context,
                List<Map<String, Object>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
            mLayoutID = resource;
            mlist = data;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> mMap = mlist.get(position);
            View view = convertView;
            ViewHolder vh;
            // A recycled row keeps its holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                view = mInflater.inflate(mLayoutID, parent, false);
                vh = new ViewHolder();

                vh.drawerView = (LinearLayout) view
                        .findViewById(R.id.drawer_item_view);
                vh.drawerImage = (ImageView) view
                        .findViewById(R.id.drawer_item_image);
                vh.drawerText = (TextView) view
                        .findViewById(R.id.drawer_item_text);

                view.setTag(vh);

            } else {
                vh = (ViewHolder) view.getTag();
            }
            vh.drawerImage.setImageResource((Integer) mMap.get("icon"));
            vh.drawerText.setText((Integer) mMap.get("title"));
            // The title and mark of every row are rebuilt on each bind from the tab host, so the
            // tab index alone decides which row is marked.
            if (mTabHost.getCurrentTab() == position) {
                mActionBar
                        .setTitle((Integer) mMap.get("title"));
                Drawable drawerBackground = getResources().getDrawable(
                        R.drawable.mark_music_list);
                vh.drawerView.setBackgroundDrawable(drawerBackground);
            } else {
                vh.drawerView.setBackgroundColor(Color.TRANSPARENT);
            }
            return view;
        }

        private class ViewHolder {
            public ImageView drawerImage;
            public TextView drawerText;
            public LinearLayout drawerView;
        }

    }

    /**
     * Carries both album and artist ids through one Message obj to MainUiHandler.
     */
    static class Info {
        long albumId;
        long artistId;
    }

    /**
     * Holds the activity weakly and does nothing once it is gone; each what-code calls exactly one
     * activity method.
     */
    private class MainUiHandler extends Handler {
        private WeakReference<MainActivity> mWeak;

        public MainUiHandler(MainActivity activty) {
            mWeak = new WeakReference<MainActivity>(activty);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWeak.get() == null) {
                return;
            }
            if (msg.what == MSG_DOWNLOAD_ALBUM) {
                mWeak.get().downAlbum();
            } else if (msg.what == MSG_NAVIGATE_TO_DOWNLOADING) {
                mWeak.get().navigateToDownloading();
            } else if (msg.what == MSG_NAVIGATE_TO_DOWNLOADED) {
                mWeak.get().navigateToDownloaded();
            } else if (msg.what == MSG_SHOW_DOWNLOADED_ALBUM) {
                mWeak.get().showDownloadedAlbum();
            } else if (msg.what == MSG_NAVIGATE_TO_LOCAL_ALBUM) {
                Info info = (Info) msg.obj;
                mWeak.get().navigateToLocalAlbum(info.albumId, info.artistId);
            } else if (msg.what == MSG_NAVIGATE_TO_ONLINE_ALBUM) {
                long albumId = (Long) msg.obj;
                mWeak.get().navigateToOnlineAlbum(albumId);
            }
        }
    }

    /**
     * Returns a copy of the bitmap clipped to a rounded rectangle. The corner radius is half the
     * width, so a 100×100 bitmap (radius 50) comes out as a circle. Integer division rounds odd
     * widths down, so a width of 101 gives 50.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the mask's alpha matters, so any opaque colour gives the same result.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = bitmap.getWidth() / 2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded mask was drawn and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    // The build counts as international when the Baidu login agent is not installed.
    private boolean isInternational() {
        // Scans every installed package, stopping at the first match; with no match the build
        // counts as international.
        boolean isInternational = true;
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = (PackageInfo) packs.get(i);
            if (p.packageName.equals("com.melrolia.cloudagent.baidulogin")) {
                isInternational = false;
                break;
            }
        }
        return isInternational;
    }
}
