/*
 * Drives the app under Robolectric from its main activity through My Music's tile grid, the
 * playlists screen, playlist details and the liked-songs list. Each test calls startMyMusic first,
 * which sets the main and grid fields that tile, tiles and tapTile read. Test playlists are
 * inserted straight into MediaStore. The user's steps go through Screens helpers, which run the
 * main looper until idle after each step so that views show the result before any assertion. The
 * assertions expect a library of three songs titled Alpha, Bravo and Charlie.
 */
package com.melrolia.music.ui;

import static com.melrolia.music.DeviceHost.await;
import static com.melrolia.music.ui.Screens.choose;
import static com.melrolia.music.ui.Screens.click;
import static com.melrolia.music.ui.Screens.dialog;
import static com.melrolia.music.ui.Screens.idle;
import static com.melrolia.music.DeviceHost.idleFor;
import static com.melrolia.music.ui.Screens.list;
import static com.melrolia.music.ui.Screens.longPress;
import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.ui.Screens.press;
import static com.melrolia.music.ui.Screens.row;
import static com.melrolia.music.ui.Screens.rows;
import static com.melrolia.music.ui.Screens.tap;
import static com.melrolia.music.ui.Screens.typeAndConfirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.LocalMostUseActivity;
import com.melrolia.music.ui.activities.LocalPlaylistDetailsActivity;
import com.melrolia.music.ui.activities.LocalRecentAddPlaylistDetailActivity;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.ui.activities.MyFavoriateActivity;
import com.melrolia.music.ui.activities.MyMusicActivity;
import com.melrolia.music.ui.activities.MyPlayListsActivity;
import com.melrolia.music.ui.activities.SelectAddItemActivity;
import com.melrolia.music.ui.fragments.LocalFavoriteFragment;
import com.melrolia.music.ui.fragments.LocalSongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** My Music's tiles, the playlists and the liked songs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Set by startMyMusic; songsPage and the tests use it to switch drawer tabs.
     */
    private MainActivity main;
    /**
     * My Music's tile grid, null until startMyMusic runs.
     */
    private GridView grid;

    /**
     * Empty on purpose: each test starts the app itself through startMyMusic, so no state carries
     * from one test to the next.
     */
    @Before
    public void setUp() throws Exception {
    }

    /** Starts the app on My Music and waits for its tiles. */
    private void startMyMusic() throws Exception {
        // Blocks until DeviceHost.startApp yields the started main activity.
        main = Screens.start();
        // Drawer position 0 is My Music; the cast relies on Screens.tab returning the local
        // activity manager's current activity.
        MyMusicActivity myMusic = (MyMusicActivity) Screens.tab(main, 0);
        grid = (GridView) myMusic.findViewById(R.id.grid_my_music);
        // More than three items means at least one real tile beyond the three fixed leading items,
        // which tiles() skips with subList(3, ...).
        await(() -> grid.getAdapter().getCount() > 3);
    }

    /** The tiles' titles after the first three (two spacers and the favourites). */
    private List<String> tiles() {
        // Runs pending work first so that adapter changes from a tap, drag or rename are in place
        // before the titles are read.
        idle();
        // rows builds each position's view from the adapter, so off-screen tiles count too; with
        // six items this returns the titles at positions 3, 4 and 5.
        return rows(grid, R.id.title).subList(3, grid.getAdapter().getCount());
    }

    /** The tile at that position, scrolled into view. */
    private View tile(int position) {
        // Scrolls so that the position has a laid-out child, which long presses, the cross button
        // and drag coordinates need, unlike the fresh views rows builds.
        grid.setSelection(position);
        idle();
        // Child index is relative to the first visible item: position 6 with first visible 2 gives
        // child 4.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private void tapTile(int position) {
        // The idle afterwards lets the resulting activity start or adapter change run before the
        // caller checks it.
        tile(position).performClick();
        idle();
    }

    /**
     * Inserts a playlist row in MediaStore and returns its id parsed from the last segment of the
     * returned URI, e.g. ".../playlists/7" gives 7.
     */
    private static long playlist(String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
    }

    private ListView songsPage() throws Exception {
        // Switches the drawer to position 1 (Local), so callers go back with Screens.tab(main, 0)
        // before touching the grid again.
        return list(Screens.page(Screens.tab(main, 1), LocalSongsFragment.class));
    }

    /** Opens a song row's menu and taps one of its buttons. */
    private static void rowMenu(ListView songs, int position, int button) {
        // The first click opens the row's menu buttons.
        click(row(songs, position), R.id.listitem_view_btn);
        // row builds a new view on each call, so the button is clicked on a row rebuilt after the
        // first click, not on the view that click was made on.
        click(row(songs, position), button);
    }

    @Test
    public void myMusicTilesAddReorderAndRemove() throws Exception {
        startMyMusic();
        // Inserted after the grid has loaded; the id is kept to check the extra sent when the
        // renamed tile is opened.
        long home = playlist("Home");
        playlist("Road");
        // The last tile's title is read from the grid itself, so the test need not know the text
        // of the "+" tile.
        String more = tiles().get(tiles().size() - 1);
        // Playlists in MediaStore do not become tiles on their own: only Downloads, Playlists and
        // "+" are shown.
        assertEquals(Arrays.asList("Downloads", "Playlists", more), tiles());

        // "+" opens the chooser; the checked playlists become tiles when it closes.
        tapTile(grid.getAdapter().getCount() - 1);
        SelectAddItemActivity add = opened(SelectAddItemActivity.class);
        ListView lists = (ListView) add.findViewById(R.id.select_list);
        assertEquals(Arrays.asList("Home", "Road"), rows(lists, R.id.group_list_item_text));
        // Road is checked before Home, the reverse of the chooser's order.
        row(lists, 1).performClick();
        row(lists, 0).performClick();
        // Closes the chooser through the action bar's home item, which goes through the activity's
        // options-item handling.
        shadowOf(add).clickMenuItem(android.R.id.home);
        assertTrue(add.isFinishing());
        // Tiles follow the order in which rows were checked: Road, checked first, lands at
        // position 5 and Home at 6.
        assertEquals(Arrays.asList("Downloads", "Playlists", "Road", "Home", more), tiles());

        // A long press starts the edit mode, a second one drags the tile onto another.
        tile(5).performLongClick();
        // Lets the edit mode from the first long press take effect before the second long press
        // starts the drag.
        idle();
        tile(5).performLongClick();
        // The drag point is one pixel inside the target tile's top-left corner, so it falls on
        // Home's tile and not on its edge.
        View target = tile(6);
        grid.onDragEvent(DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DRAG_LOCATION)
                .setX(target.getLeft() + 1).setY(target.getTop() + 1).build());
        // Lets the work posted by the drag run before the order is read.
        idleFor(2000);
        // Road, dragged from 5 onto Home at 6, swaps places with it.
        assertEquals(Arrays.asList("Downloads", "Playlists", "Home", "Road", more), tiles());

        // In the edit mode a tile's cross removes it; a tap leaves the edit mode.
        tile(6).findViewById(R.id.remove).performClick();
        // Removing the tile at 6 (Road) leaves Home at 5, directly before "+".
        assertEquals(Arrays.asList("Downloads", "Playlists", "Home", more), tiles());
        // In the edit mode this tap on Home only leaves the edit mode; the tap on the same tile
        // further on opens the playlist.
        tapTile(5);
        // Renamed on the playlists screen, its tile follows.
        tapTile(4);
        MyPlayListsActivity screen = opened(MyPlayListsActivity.class);
        // Rows 0 to 2 are the playlists screen's fixed entries, so row 3 is the first user
        // playlist, Home; context item 0 is the rename.
        longPress(list(screen.getFragmentManager().findFragmentById(R.id.part_fragment)), 3);
        choose(0);
        typeAndConfirm("Den");
        // The grid behind the playlists screen already shows the new name without My Music being
        // reopened.
        assertEquals(Arrays.asList("Downloads", "Playlists", "Den", more), tiles());
        tapTile(5);
        // The intent is peeked, not taken, so it stays queued.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The extra carries the MediaStore id of the Home playlist as a string, e.g. id 1 gives
        // "1".
        assertEquals(String.valueOf(home), open.getStringExtra("PLAYLIST_DETAILS_ID"));
        // The details screen shows the new name, not the one the playlist was inserted with.
        assertEquals("Den", opened(LocalPlaylistDetailsActivity.class).getActionBar().getTitle());
    }

    @Test
    public void playlistsCreateRenameOpenDelete() throws Exception {
        startMyMusic();
        tapTile(4);
        MyPlayListsActivity screen = opened(MyPlayListsActivity.class);
        ListView lists = list(screen.getFragmentManager().findFragmentById(R.id.part_fragment));
        // Only the fixed entries exist at this point; they are kept to compare against after the
        // delete.
        List<String> fixed = rows(lists, R.id.group_list_item_text);
        assertEquals(3, fixed.size());

        // Row 0 opens the new-playlist dialog.
        tap(lists, 0);
        typeAndConfirm("Road");
        // A new playlist comes directly after the three fixed rows.
        assertEquals("Road", rows(lists, R.id.group_list_item_text).get(3));

        longPress(lists, 3);
        choose(0);
        typeAndConfirm("Trip");
        assertEquals("Trip", rows(lists, R.id.group_list_item_text).get(3));

        tap(lists, 3);
        LocalPlaylistDetailsActivity trip = opened(LocalPlaylistDetailsActivity.class);
        assertEquals("Trip", trip.getActionBar().getTitle());
        // A newly created playlist opens with no songs.
        assertEquals(0, list(trip.getFragmentManager().findFragmentById(R.id.part_fragment)).getCount());

        longPress(lists, 3);
        // Context item 1 asks for a delete, which only happens once the positive button is
        // pressed.
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // After the delete only the fixed rows are left, unchanged.
        assertEquals(fixed, rows(lists, R.id.group_list_item_text));
    }

    @Test
    public void addSongsToPlaylists() throws Exception {
        startMyMusic();
        ListView songs = songsPage();
        // Bravo into a new playlist, then Alpha after it.
        rowMenu(songs, 1, R.id.context_menu_add_to_btn);
        // Item 0 of the add-to dialog makes a new playlist, which Bravo is added to once the name
        // is confirmed.
        choose(0);
        typeAndConfirm("Mix");
        rowMenu(songs, 0, R.id.context_menu_add_to_btn);
        // Item 0 stays the new-playlist entry and existing playlists follow it, so Mix is item 1.
        assertEquals("Mix", dialog().getListView().getAdapter().getItem(1));
        choose(1);

        Screens.tab(main, 0);
        // Position 4 is the Playlists tile.
        tapTile(4);
        MyPlayListsActivity screen = opened(MyPlayListsActivity.class);
        // Mix is the only user playlist, so it is row 3, just after the fixed rows.
        tap(list(screen.getFragmentManager().findFragmentById(R.id.part_fragment)), 3);
        LocalPlaylistDetailsActivity mix = opened(LocalPlaylistDetailsActivity.class);
        ListView members = list(mix.getFragmentManager().findFragmentById(R.id.part_fragment));
        // Members are listed in the order they were added: Bravo first, then Alpha.
        assertEquals(Arrays.asList("Bravo", "Alpha"), rows(members, R.id.line1));
        // Clicking a row's song_info plays that song, checked through the playback service's track
        // name.
        click(row(members, 1), R.id.song_info);
        assertEquals("Alpha", MusicUtils.sService.getTrackName());
        // Taken off the playlist, the song stays in the library.
        rowMenu(members, 0, R.id.context_menu_delete_btn);
        // Item 1 of the delete choices takes only the playlist entry away.
        choose(1);
        assertEquals(Arrays.asList("Alpha"), rows(members, R.id.line1));
        assertEquals(3, MusicUtils.getAllSongs(main).length);
    }

    @Test
    public void recentlyAddedAndMostPlayed() throws Exception {
        startMyMusic();
        ListView songs = songsPage();
        // Plays Charlie, row 2, so that it is the one song on the most-played list.
        click(row(songs, 2), R.id.song_info);
        // Lets the posted playback work run before the lists are read.
        idleFor(1000);
        Screens.tab(main, 0);
        tapTile(4);
        MyPlayListsActivity screen = opened(MyPlayListsActivity.class);
        ListView lists = list(screen.getFragmentManager().findFragmentById(R.id.part_fragment));

        // Row 1 is the recently added list; it is compared as a set because the order is not
        // checked.
        tap(lists, 1);
        LocalRecentAddPlaylistDetailActivity recent = opened(LocalRecentAddPlaylistDetailActivity.class);
        ListView added = list(recent.getFragmentManager().findFragmentById(R.id.part_fragment));
        assertEquals(new HashSet<String>(Arrays.asList("Alpha", "Bravo", "Charlie")),
                new HashSet<String>(rows(added, R.id.line1)));

        tap(lists, 2);
        LocalMostUseActivity most = opened(LocalMostUseActivity.class);
        ListView played = list(most.getFragmentManager().findFragmentById(R.id.part_fragment));
        // Only Charlie was played, so it alone is listed.
        assertEquals(Arrays.asList("Charlie"), rows(played, R.id.line1));
        click(row(played, 0), R.id.song_info);
        assertEquals("Charlie", MusicUtils.sService.getTrackName());
    }

    @Test
    public void likeASongAndListTheLikedOnes() throws Exception {
        startMyMusic();
        ListView songs = songsPage();
        // Charlie is liked before Alpha, yet the list below shows Alpha first, so the liked list
        // is not in liking order.
        rowMenu(songs, 2, R.id.context_menu_like_btn);
        rowMenu(songs, 0, R.id.context_menu_like_btn);
        Screens.tab(main, 0);
        // Position 2 is the favourites tile, the third of the fixed leading items.
        tapTile(2);
        MyFavoriateActivity favourites = opened(MyFavoriateActivity.class);
        ListView liked = null;
        // The favourites activity holds more than one fragment; the loop keeps the last
        // LocalFavoriteFragment, and if none is found liked stays null and the test fails when
        // reading it.
        for (Fragment f : favourites.getFragmentManager().getFragments()) {
            if (f instanceof LocalFavoriteFragment) {
                liked = list(f);
            }
        }
        assertEquals(Arrays.asList("Alpha", "Charlie"), rows(liked, R.id.line1));
        // Row 1 is Charlie.
        click(row(liked, 1), R.id.song_info);
        assertEquals("Charlie", MusicUtils.sService.getTrackName());
        // Unliked, the song leaves the list.
        rowMenu(liked, 0, R.id.context_menu_like_btn);
        // Unliking row 0 (Alpha) leaves only Charlie.
        assertEquals(Arrays.asList("Charlie"), rows(liked, R.id.line1));
    }
}
