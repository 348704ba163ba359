package com.melrolia.music.pcs;

import static com.melrolia.music.DeviceHost.await;
import static com.melrolia.music.DeviceHost.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.solution.pcs.sd.PcsSd;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.melrolia.cloudagent.TokenRegistry;
import com.melrolia.music.DeviceHost;
import com.melrolia.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountFavouritesTest {
    private static final String TABLE = "favorite_song";
    private Activity mMain;
    private TabHost mTabs;

    /**
     * My Music's login text signs in through the agent: the label shows the account, and the
     * storage helper holds the token the agent issued for it.
     */
    @Test
    public void loginFromMyMusic() throws Exception {
        start();
        TextView login = (TextView) mTabs.getCurrentView().findViewById(R.id.login_text);
        assertEquals(mMain.getString(R.string.no_login), login.getText().toString());
        login();
        assertEquals("listener", login.getText().toString());
        assertEquals("listener", TokenRegistry.account(helperToken()));
    }

    /**
     * Liking a new online song from its row stores it in the cloud favourites table, and the
     * favourites screen's online page lists it.
     */
    @Test
    public void likedOnlineSongIsStoredAndListed() throws Exception {
        start();
        login();
        clearCloud();
        ((ListView) mMain.findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
        AdapterView<?> grid = (AdapterView<?>) mTabs.getCurrentView().findViewById(R.id.online_grid);
        grid.performItemClick(null, 5, 0);
        Activity newSongs = opened(Activity.class);
        ListView songs = (ListView) newSongs.findViewById(R.id.online_list);
        await(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 0);
        View row = songs.getAdapter().getView(0, null, songs);
        String title = ((TextView) row.findViewById(R.id.line1)).getText().toString();
        row.findViewById(R.id.context_menu_like_btn).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mMain.getString(R.string.collection_success), ShadowToast.getTextOfLatestToast());

        RecordSet stored = cloud().records().select(TABLE).execute();
        assertEquals(1L, stored.getCount());
        assertEquals(title, stored.getRecords().get(0).toType(FavoriteMusicItem.class).mMusicName);

        ListView favourites = openOnlineFavourites();
        assertEquals(title, line1(favourites, 0));
    }

    /**
     * A favourite stored in the cloud by another device is synced to the favourites screen's
     * online page; unliking it there removes it from the cloud and from the page.
     */
    @Test
    public void syncedFavouriteIsListedAndUnliked() throws Exception {
        start();
        login();
        clearCloud();
        cloud().records().insert(TABLE, new FavoriteMusicItem("1002", "Northern Lights", "A",
                "B", 1L)).execute();
        cloud().records().insert(TABLE, new FavoriteMusicItem("1003", "Southern Cross", "C",
                "D", 2L)).execute();
        // Liked again while the page's list is on its way: refused as already stored, and the
        // whole list still comes.
        ListView favourites = openOnlineFavourites(() -> FavoriteManager.getInstance(
                mMain.getApplicationContext()).markAsFavorite(new FavoriteMusicItem("1002",
                        "Northern Lights", "A", "B", 1L)));
        assertEquals(2, favourites.getAdapter().getCount());
        assertEquals("Northern Lights", line1(favourites, 0));
        favourites.getAdapter().getView(0, null, favourites)
                .findViewById(R.id.context_menu_like_btn).performClick();
        await(() -> favourites.getAdapter().getCount() == 1);
        assertEquals("Southern Cross", line1(favourites, 0));
        assertEquals(mMain.getString(R.string.uncollection_success),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1L, cloud().records().select(TABLE).execute().getCount());
    }

    /**
     * With an expired token (the agent's tokens live 0 s) the favourites page shows the app's
     * expired and access token messages and offers to authorize again, which signs in anew.
     */
    @Test
    public void expiredTokenShowsMessage() throws Exception {
        System.setProperty("cloudagent.token.lifetime", "0");
        try {
            start();
            login();
        } finally {
            System.clearProperty("cloudagent.token.lifetime");
        }
        ListView favourites = openOnlineFavourites();
        View authorize = ((View) favourites.getParent()).findViewById(R.id.music_authon);
        await(authorize::isShown);
        assertTrue(ShadowToast.showedToast(mMain.getString(R.string.access_token_expired)));
        assertEquals(mMain.getString(R.string.access_token_error),
                ShadowToast.getTextOfLatestToast());
        authorize.performClick();
        await(() -> favourites.isShown() && !authorize.isShown());
    }

    private void start() throws Exception {
        mMain = DeviceHost.startApp().get();
        mTabs = (TabHost) mMain.findViewById(android.R.id.tabhost);
    }

    /** Taps My Music's login text and waits for the account to show. */
    private void login() throws Exception {
        TextView login = (TextView) mTabs.getCurrentView().findViewById(R.id.login_text);
        login.performClick();
        await(() -> "listener".equals(login.getText().toString()));
    }

    /** Empties the account's cloud favourites, which other tests in this JVM may have left. */
    private static void clearCloud() throws Exception {
        RecordSet all = cloud().records().select(TABLE).execute();
        if (all.getCount() > 0) {
            cloud().records().delete(TABLE, all.getRecordKeys()).execute();
        }
    }

    /** The signed-in account's cloud store, as another device would reach it. */
    private static PcsSd cloud() throws Exception {
        return new PcsSd(helperToken());
    }

    private ListView openOnlineFavourites() throws Exception {
        return openOnlineFavourites(() -> { });
    }

    /**
     * My Music's favourites tile, then the online page; meanwhile runs while the cloud's answer is
     * on its way, which is then awaited.
     */
    private ListView openOnlineFavourites(Runnable meanwhile) throws Exception {
        mTabs.setCurrentTab(0);
        AdapterView<?> grid = (AdapterView<?>) mTabs.getCurrentView().findViewById(R.id.grid_my_music);
        grid.getAdapter().getView(2, null, grid).performClick();
        Activity favourites = opened(Activity.class);
        favourites.findViewById(R.id.btn_online_fav_page).performClick();
        meanwhile.run();
        ListView list = (ListView) favourites.findViewById(R.id.online_favorite_list);
        TextView count = (TextView) favourites.findViewById(R.id.count);
        await(() -> count.getText().length() > 0);
        return list;
    }

    private static String line1(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.line1)).getText()
                .toString();
    }

    private static String helperToken() throws Exception {
        Field token = MusicPcsHellper.class.getDeclaredField("mAccessToken");
        token.setAccessible(true);
        return (String) token.get(MusicPcsHellper.getInstance(null));
    }
}
