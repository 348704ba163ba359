/*
 * Starts the app before each test, then walks the Online screens and checks the titles each one
 * shows. Catalogue data arrives asynchronously, so reads go through rows, which waits until a list
 * has rows. The static helpers rows, titles, tap, fromOnlineGrid and loaded are also used by
 * OnlineSongTest. Grid positions 0 to 5 are Charts, Radio, Singers, New albums, Topics and Latest
 * songs, as the first test asserts.
 */
package com.melrolia.music.ui;

import static com.melrolia.music.DeviceHost.await;
import static com.melrolia.music.DeviceHost.opened;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrolia.music.DeviceHost;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

/** The online catalogue's screens, from the app's start, on the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCatalogueTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The app is started through DeviceHost and its main activity is taken from the result.
        main = DeviceHost.startApp().get();
    }

    /** The list with that id once it shows rows. */
    static ListView rows(Activity screen, int id) throws Exception {
        final ListView list = screen.findViewById(id);
        // The adapter may still be unset or empty until the catalogue answers. await keeps polling
        // until both are in place, so callers never read an empty list.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static List<String> titles(ListView list) {
        return Screens.rows(list, R.id.line1);
    }

    static void tap(AdapterView<?> list, int position) {
        // Calls the item-click listener directly, with no row view and with the adapter's id for
        // that position, so rows not laid out on screen can be tapped too.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private Activity fromOnlineGrid(int position) throws Exception {
        return fromOnlineGrid(main, position);
    }

    /** Opens the Online tab from the drawer and taps its grid entry at position. */
    static Activity fromOnlineGrid(MainActivity main, int position) throws Exception {
        // Drawer entry 2 opens the Online page, and the tab host's current view holds its grid.
        tap((ListView) main.findViewById(R.id.left_drawer), 2);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tap((AdapterView<?>) tabs.getCurrentView().findViewById(R.id.online_grid), position);
        // Returns the screen the grid tap opened, as DeviceHost.opened finds it.
        return opened(Activity.class);
    }

    /** Shown once an image was fetched and scaled for it (not its layout's placeholder). */
    static boolean loaded(ImageView view) {
        // All three checks are needed. The drawable may not be a BitmapDrawable at all, or may
        // hold no bitmap. A bitmap with no source bitmap was not derived from another bitmap, so
        // it is the layout's own image rather than a fetched and scaled cover.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null && shadowOf(
                ((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromBitmap() != null;
    }

    /**
     * The Online tab's grid names its six screens; the My Music banner shows the newest albums'
     * covers, and a tap opens the album on its page.
     */
    @Test
    public void onlineHomeGridAndBanner() throws Exception {
        tap((ListView) main.findViewById(R.id.left_drawer), 2);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // The grid's six titles, in the order the other tests rely on when they pass a grid
        // position.
        assertEquals(Arrays.asList("Charts", "Radio", "Singers", "New albums", "Topics",
                "Latest songs"), Screens.rows((GridView) tabs.getCurrentView().findViewById(
                R.id.online_grid), R.id.online_title));

        // Drawer entry 0 switches to My Music, whose current view holds the banner pager of
        // new-album covers.
        tap((ListView) main.findViewById(R.id.left_drawer), 0);
        final ViewPager banner = tabs.getCurrentView().findViewById(R.id.online_new);
        // The first banner page is clicked only after its cover has loaded.
        await(() -> loaded((ImageView) banner.getChildAt(0)));
        banner.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Kites at Dusk", "Rain on the Roof"),
                titles(rows(opened(Activity.class), R.id.online_list)));
    }

    @Test
    public void topListShowsItsSongs() throws Exception {
        Activity charts = fromOnlineGrid(0);
        // Position 2 of the charts grid is the Rock chart, as its title check shows.
        tap((AdapterView<?>) charts.findViewById(R.id.online_top_grid), 2);
        Activity rock = opened(Activity.class);
        assertEquals("Rock", rock.getActionBar().getTitle());
        assertEquals(Arrays.asList("Paper Boats", "Harbour Song", "Kites at Dusk"),
                titles(rows(rock, R.id.online_list)));
    }

    /** A public channel plays its own songs, a singer's channel the singer's. */
    @Test
    public void radioChannelsShowTheirSongs() throws Exception {
        ListView channels = rows(fromOnlineGrid(1), R.id.online_list);
        // The two public channels come first, then the two singers' channels.
        assertEquals(Arrays.asList("Calm", "Upbeat", "Lina Hart", "Yun Sorae"), titles(channels));
        tap(channels, 0);
        assertEquals(Arrays.asList("Slow River", "Blue Hour", "Moonlit Street", "Northern Lights"),
                titles(rows(opened(Activity.class), R.id.online_list)));
        // Position 3 is Yun Sorae's channel, so these are that singer's songs.
        tap(channels, 3);
        assertEquals(Arrays.asList("Glass Garden", "Moonlit Street", "Falling Leaves"),
                titles(rows(opened(Activity.class), R.id.online_list)));
    }

    @Test
    public void singerShowsDetailsAndSongs() throws Exception {
        ListView singers = rows(fromOnlineGrid(2), R.id.online_list);
        assertEquals(Arrays.asList("Lina Hart", "The Copper Kites", "Marco Vell", "Yun Sorae"),
                titles(singers));
        // Position 1 is The Copper Kites, whose screen shows their name and songs in a separate
        // list.
        tap(singers, 1);
        Activity singer = opened(Activity.class);
        assertEquals(Arrays.asList("Paper Boats", "Harbour Song", "Kites at Dusk",
                "Rain on the Roof"), titles(rows(singer, R.id.online_singer_songlist)));
        assertEquals("The Copper Kites",
                ((TextView) singer.findViewById(R.id.artist_name)).getText().toString());
    }

    @Test
    public void newAlbumShowsItsSongs() throws Exception {
        ListView albums = rows(fromOnlineGrid(3), R.id.online_list);
        assertEquals(Arrays.asList("Kites at Dusk", "Northern Lights", "Glass Garden",
                "Slow River", "Paper Boats"), titles(albums));
        // Position 1 is the album Northern Lights.
        tap(albums, 1);
        assertEquals(Arrays.asList("Morning Rain", "Northern Lights", "Last Train Home"),
                titles(rows(opened(Activity.class), R.id.online_list)));
    }

    @Test
    public void topicShowsItsSongs() throws Exception {
        ListView topics = rows(fromOnlineGrid(4), R.id.online_list);
        assertEquals(Arrays.asList("Rainy Day Songs", "Evening Calm", "Road Trip"), titles(topics));
        // Position 1 is the topic Evening Calm.
        tap(topics, 1);
        assertEquals(Arrays.asList("Blue Hour", "Moonlit Street", "Kites at Dusk"),
                titles(rows(opened(Activity.class), R.id.online_list)));
    }

    @Test
    public void newSongsNewestFirst() throws Exception {
        List<String> songs = titles(rows(fromOnlineGrid(5), R.id.online_list));
        // All 12 songs appear, newest first, so the first three are the latest.
        assertEquals(12, songs.size());
        assertEquals(Arrays.asList("Kites at Dusk", "Rain on the Roof", "Morning Rain"),
                songs.subList(0, 3));
    }

    /** A suggestion searches; the album of that name heads its songs; the query is remembered. */
    @Test
    public void searchSuggestsFindsAndRemembers() throws Exception {
        tap((ListView) main.findViewById(R.id.left_drawer), 2);
        // Calls the menu handler directly with a stand-alone menu item, with no menu inflated.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        Activity search = opened(Activity.class);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("kit");
        final ListView suggestions = search.findViewById(R.id.search_suggest_list);
        // Suggestions arrive asynchronously, so the wait lasts until the first one is the album
        // title.
        await(() -> "Kites at Dusk".equals(suggestions.getAdapter().getItem(0)));
        // Picking the suggestion runs its search. The album of that name is shown in the header,
        // with its songs in the result list.
        tap(suggestions, 0);
        assertEquals(Arrays.asList("Kites at Dusk", "Rain on the Roof"),
                titles(rows(search, R.id.search_result_info_list)));
        assertEquals("Kites at Dusk", ((TextView) search.findViewById(
                R.id.search_result_info_name)).getText().toString());

        // A new search screen lists the earlier query first among its suggestions.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        search = opened(Activity.class);
        ListView history = search.findViewById(R.id.search_suggest_list);
        assertEquals("Kites at Dusk", history.getAdapter().getItem(0));

        // "e" fills a page: a long-press on the "more" row under it offers nothing.
        EditText box = search.findViewById(R.id.search_src_text);
        box.setText("e");
        // Enter submits "e" as a search. Exactly 10 results means a full page, so a "more" row
        // follows them.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = rows(search, R.id.search_result_info_list);
        assertEquals(10, titles(results).size());
        // Position 10 is the "more" row after the ten results. The idle lays it out, and the
        // long-press only has to complete, since no assertion follows it.
        results.setSelection(10);
        Screens.idle();
        Screens.longPress(results, 10);
    }
}
