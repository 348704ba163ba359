/*
 * Drives the Local tab from MainActivity through the Screens and DeviceHost helpers. A test starts
 * the app, opens the Local stack, taps a page title, reads row texts by view id, and clicks a
 * row's song_info to play it. It then checks what the playback service reports through
 * MusicUtils.sService. The assertions expect a library of three songs: Alpha and Bravo by Ann on
 * album First, and Charlie by Carl on album Second, with genres Pop and Rock. The folder and
 * refresh tests change the music folder before checking. The cover test drives
 * BitmapCacheLoadService directly, without any screen.
 */
package com.melrolia.music.ui;

import static com.melrolia.music.DeviceHost.await;
import static com.melrolia.music.ui.Screens.click;
import static com.melrolia.music.ui.Screens.idle;
import static com.melrolia.music.ui.Screens.list;
import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.ui.Screens.row;
import static com.melrolia.music.ui.Screens.rows;
import static com.melrolia.music.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrolia.music.DeviceHost;
import com.melrolia.music.IMediaPlaybackService;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ScanningProgress;
import com.melrolia.music.cache.BitmapCacheLoadService;
import com.melrolia.music.cache.BitmapLoader;
import com.melrolia.music.ui.activities.LocalFolderDetailActivity;
import com.melrolia.music.ui.activities.LocalGenresDetailActivity;
import com.melrolia.music.ui.activities.LocalSearchActivity;
import com.melrolia.music.ui.activities.LocalStackActivity;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.ui.fragments.LocalAlbumsFragment;
import com.melrolia.music.ui.fragments.LocalArtistsFragment;
import com.melrolia.music.ui.fragments.LocalFolderFragment;
import com.melrolia.music.ui.fragments.LocalGenresFragment;
import com.melrolia.music.ui.fragments.LocalSongsFragment;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing, searching, rescanning and shuffling the local library, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    /**
     * Both fields are set by startLocal, and page and top read local, so startLocal must run
     * first.
     */
    private MainActivity main;
    private LocalStackActivity local;

    private void startLocal() throws Exception {
        main = Screens.start();
        // Tab 1 of the main screen is the Local stack activity.
        local = (LocalStackActivity) Screens.tab(main, 1);
    }

    /** The Local tab's page of that class, after tapping its title. */
    private <T extends Fragment> T page(int titleId, Class<T> clazz) {
        // The click only queues the page switch. Idling runs it, so Screens.page finds the new
        // fragment.
        local.findViewById(titleId).performClick();
        idle();
        return Screens.page(local, clazz);
    }

    /** The page now on top of the Local tab's stack. */
    private ListView top() {
        // R.id.base is the container the Local stack swaps its pages into, so its current fragment
        // is the top page.
        return list(local.getFragmentManager().findFragmentById(R.id.base));
    }

    private static String playing() throws Exception {
        // Reads the track name from the bound service, so a song must have been started first.
        return MusicUtils.sService.getTrackName();
    }

    @Test
    public void songsPageListsAndPlays() throws Exception {
        startLocal();
        ListView songs = list(page(R.id.btn_allsongs_page, LocalSongsFragment.class));
        // Rows come in title order, with line1 holding titles and line2 artists.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(songs, R.id.line1));
        assertEquals(Arrays.asList("Ann", "Ann", "Carl"), rows(songs, R.id.line2));
        // Clicking the song_info view of row 1 (Bravo) starts that song.
        click(row(songs, 1), R.id.song_info);
        assertEquals("Bravo", playing());
        assertTrue(MusicUtils.sService.isPlaying());
    }

    @Test
    public void artistThenAlbumThenSongs() throws Exception {
        startLocal();
        ListView artists = list(page(R.id.btn_artist_page, LocalArtistsFragment.class));
        assertEquals(Arrays.asList("Ann", "Carl"), rows(artists, R.id.group_list_item_text));
        // Tapping artist 0 expands Ann's group, inserting her album First after her row. Position
        // 1 is therefore the album row.
        tap(artists, 0);
        assertEquals(Arrays.asList("Ann", "First", "Carl"), rows(artists, R.id.group_list_item_text));
        // Tapping the album row pushes that album's song page onto the stack.
        tap(artists, 1);
        ListView album = top();
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows(album, R.id.line1));
        click(row(album, 1), R.id.song_info);
        assertEquals("Bravo", playing());
        // Going back from the album page pops the stack to the Local tab's main page.
        local.onBackPressed();
        idle();
        assertEquals("LocalMainFragment",
                local.getFragmentManager().findFragmentById(R.id.base).getClass().getSimpleName());
    }

    @Test
    public void albumsPageOpensAnAlbum() throws Exception {
        startLocal();
        ListView albums = list(page(R.id.btn_album_page, LocalAlbumsFragment.class));
        assertEquals(Arrays.asList("First", "Second"), rows(albums, R.id.line1));
        // Position 1 is album Second, which holds only Charlie.
        tap(albums, 1);
        ListView album = top();
        assertEquals(Arrays.asList("Charlie"), rows(album, R.id.line1));
        click(row(album, 0), R.id.song_info);
        assertEquals("Charlie", playing());
    }

    /** More covers than the cache holds (167 at the list's size): those shown stay drawable. */
    @Test
    public void shownCoversOutlastTheCache() throws Exception {
        // The placeholder bitmap is decoded once. The identity checks below use it to tell a
        // still-loading view from a loaded one.
        Context app = RuntimeEnvironment.getApplication();
        Bitmap unknown = BitmapFactory.decodeResource(app.getResources(),
                R.drawable.albumart_mp_unknown_list);
        BitmapCacheLoadService covers = new BitmapCacheLoadService(unknown,
                new BitmapLoader<Long>(app) {
                    @Override
                    public Bitmap load(Long album) {
                        // Each call returns a new bitmap of the loader's own size, so every album
                        // has a distinct bitmap for the cache to hold or evict.
                        return Bitmap.createBitmap(mWidth, mHight, Bitmap.Config.ARGB_8888);
                    }
                });
        List<ImageView> views = new ArrayList<ImageView>();
        // Album ids run from 0 to 199. That is 200 distinct covers, more than the 167 the cache
        // holds, so some must be evicted while their views still show them.
        for (long album = 0; album < 200; album++) {
            ImageView view = new ImageView(app);
            views.add(view);
            covers.loadImage(view, album);
        }
        await(() -> {
            for (ImageView view : views) {
                // A view still drawing the placeholder means its load has not finished, so the
                // wait goes on.
                if (((BitmapDrawable) view.getDrawable()).getBitmap() == unknown) {
                    return false;
                }
            }
            return true;
        });
        for (ImageView view : views) {
            // Even with evictions, no bitmap a view still shows may have been recycled.
            assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
        }
        // Ends the loading service so its work does not outlive the test.
        covers.finish();
    }

    @Test
    public void genresPageOpensAGenre() throws Exception {
        startLocal();
        ListView genres = list(page(R.id.btn_genres_page, LocalGenresFragment.class));
        assertEquals(Arrays.asList("Pop", "Rock"), rows(genres, R.id.group_list_item_text));
        tap(genres, 0);
        // Tapping genre 0 (Pop) opens a separate detail screen titled with the genre name.
        LocalGenresDetailActivity pop = opened(LocalGenresDetailActivity.class);
        assertEquals("Pop", pop.getActionBar().getTitle());
        ListView songs = list(pop.getFragmentManager().findFragmentById(R.id.part_fragment));
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows(songs, R.id.line1));
        click(row(songs, 1), R.id.song_info);
        assertEquals("Bravo", playing());
    }

    @Test
    public void foldersPageOpensAFolder() throws Exception {
        // c.mp3 (Charlie) moves into a new "live" subfolder. The asserts make sure the move really
        // happened. The rescan and the fresh start must both come before reading the folder page,
        // or it would show the old layout.
        File sub = new File(DeviceHost.music, "live");
        assertTrue(sub.mkdir());
        assertTrue(new File(DeviceHost.music, "c.mp3").renameTo(new File(sub, "c.mp3")));
        DeviceHost.rescan();
        main = Screens.start();
        local = (LocalStackActivity) Screens.tab(main, 1);
        ListView folders = list(page(R.id.btn_folder_page, LocalFolderFragment.class));
        // The page lists two folders, the music folder and "live". It shows their names in
        // foldername and their full paths in folderpath.
        assertEquals(Arrays.asList(DeviceHost.music.getName(), "live"), rows(folders, R.id.foldername));
        assertEquals(Arrays.asList(DeviceHost.music.getPath(), sub.getPath()), rows(folders, R.id.folderpath));
        // Position 1 is the "live" folder, which holds only Charlie.
        tap(folders, 1);
        LocalFolderDetailActivity live = opened(LocalFolderDetailActivity.class);
        ListView songs = list(live.getFragmentManager().findFragmentById(R.id.part_fragment));
        assertEquals(Arrays.asList("Charlie"), rows(songs, R.id.line1));
        click(row(songs, 0), R.id.song_info);
        assertEquals("Charlie", playing());
        // Shuffling the folder plays only its own songs.
        shadowOf(live).clickMenuItem(R.id.menu_autoplay);
        // The folder's autoplay menu sets the just-listen flag. A queue of one shows that only the
        // folder's single song was queued.
        assertTrue(MediaPlaybackService.mJustListen);
        assertEquals(1, MusicUtils.sService.getQueue().length);
    }

    @Test
    public void searchFindsByTitleArtistOrAlbum() throws Exception {
        startLocal();
        // The main screen's search menu opens the local search screen, whose list is refreshed as
        // the query text changes.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        LocalSearchActivity search = opened(LocalSearchActivity.class);
        EditText query = (EditText) search.findViewById(R.id.local_search);
        ListView results = list(search.getFragmentManager().findFragmentById(R.id.querylist));
        // "carl" matches only by artist, giving Charlie. "first" below matches only by album,
        // giving Alpha and Bravo. Each setText is followed by idle so the new query runs before
        // rows are read.
        query.setText("carl");
        idle();
        assertEquals(Arrays.asList("Charlie"), rows(results, R.id.line1));
        query.setText("first");
        idle();
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows(results, R.id.line1));
        click(row(results, 0), R.id.song_info);
        assertEquals("Alpha", playing());
    }

    @Test
    public void refreshRescansTheMusicFolder() throws Exception {
        startLocal();
        // Copies a.mp3 as d.mp3 with its ID3v2 title changed to Delta, so the rescan finds a
        // fourth song.
        Mp3File song = new Mp3File(new File(DeviceHost.music, "a.mp3"));
        song.getId3v2Tag().setTitle("Delta");
        song.save(new File(DeviceHost.music, "d.mp3").getPath());
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The scan is over before its progress screen opens.
        idle();
        // The progress screen was opened but is already finishing, because the scan ended before
        // it showed.
        assertTrue(opened(ScanningProgress.class).isFinishing());
        ListView songs = list(page(R.id.btn_allsongs_page, LocalSongsFragment.class));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), rows(songs, R.id.line1));
    }

    @Test
    public void shuffleAllIsJustListen() throws Exception {
        startLocal();
        shadowOf(main).clickMenuItem(R.id.menu_autoplay);
        idle();
        IMediaPlaybackService service = MusicUtils.sService;
        assertTrue(service.isPlaying());
        // Play mode 1 is the shuffle mode. A queue of 3 is every song in the library.
        assertEquals("shuffle", 1, service.getPlayMode());
        assertEquals(3, service.getQueue().length);
        assertTrue(MediaPlaybackService.mJustListen);
    }
}
