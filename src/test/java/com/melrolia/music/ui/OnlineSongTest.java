/*
 * Before each test, stores an untagged copy of one catalogue song in the device's music folder as
 * "Track 04.mp3", rescans, and starts the app. The tests cover three flows. An online song is
 * played from Latest songs and then a local one. A song is downloaded through the network prompt
 * and the download manager, played from the library, and deleted. A local song is identified
 * online from the now-playing menu. Helpers open drawer pages and My Music tiles, read the
 * download manager's pages, confirm the next alert dialog, and read media-store columns.
 */
package com.melrolia.music.ui;

import static com.melrolia.music.DeviceHost.await;
import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.ui.OnlineCatalogueTest.fromOnlineGrid;
import static com.melrolia.music.ui.OnlineCatalogueTest.loaded;
import static com.melrolia.music.ui.OnlineCatalogueTest.rows;
import static com.melrolia.music.ui.OnlineCatalogueTest.tap;
import static com.melrolia.music.ui.OnlineCatalogueTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.music.onlinedata.Catalogue;
import com.melrolia.music.DeviceHost;
import com.melrolia.music.IMediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.MainActivity;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Online songs played, downloaded and identified, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSongTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A catalogue song on the device without its tags: its ID3v2 tag and its ID3v1 tag.
        byte[] song = Files.readAllBytes(Paths.get("stubs/catalogue/audio/1004.mp3"));
        // An ID3v2 tag starts with a 10-byte header, and bytes 6 to 9 give the tag's size as a
        // synchsafe integer of seven bits per byte. For bytes 0, 0, 1, 0 the size is 1 << 7 = 128,
        // so copying starts at offset 138. The end index drops the last 128 bytes, which hold the
        // ID3v1 tag.
        Files.write(new File(DeviceHost.music, "Track 04.mp3").toPath(), Arrays.copyOfRange(song,
                10 + (song[6] << 21 | song[7] << 14 | song[8] << 7 | song[9]), song.length - 128));
        // Rescanning before the app starts makes the stripped file part of the local library the
        // tests read.
        DeviceHost.rescan();
        main = DeviceHost.startApp().get();
    }

    /** Opens a drawer page (0 My Music, 1 Local, 2 Online) and answers its view. */
    private View page(int position) {
        // Tapping a drawer row switches the tab host, so its current view is then that page.
        tap((ListView) main.findViewById(R.id.left_drawer), position);
        return ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentView();
    }

    /** The My Music tile with that title, tapped. */
    private Activity fromMyMusicTile(int title) throws Exception {
        GridView grid = page(0).findViewById(R.id.grid_my_music);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is built from the adapter rather than taken from the laid-out children, so
            // tiles off screen are found too.
            View tile = grid.getAdapter().getView(i, null, grid);
            if (main.getString(title).equals(
                    ((TextView) tile.findViewById(R.id.title)).getText().toString())) {
                tile.performClick();
                return opened(Activity.class);
            }
        }
        // No tile carried the title, so the test fails with the missing title as its message.
        throw new AssertionError(main.getString(title));
    }

    /** The list on page i of the download manager (0 downloading, 1 downloaded). */
    private static ListView downloads(Activity manager, int i) {
        // Page i of the download pager, so both pages must already be created when this is called.
        return ((ViewPager) manager.findViewById(R.id.pages_download)).getChildAt(i)
                .findViewById(R.id.list);
    }

    private static String state(ListView downloading) {
        // Builds row 0's view and reads its state text. Only the first download is checked.
        return ((TextView) downloading.getAdapter().getView(0, null, downloading)
                .findViewById(R.id.download_state)).getText().toString();
    }

    /** Confirms the dialog shown next after previous. */
    private static void confirm(final Dialog previous) throws Exception {
        // Passing null waits for any dialog. Passing an earlier dialog waits until a newer one has
        // appeared. Idling the main looper afterwards runs the work the positive click posted.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A column of the song's row in the media store. */
    private String tag(long id, String column) {
        Cursor c = main.getContentResolver().query(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new String[] { column }, null,
                null, null);
        try {
            // A song id missing from the media store gives null instead of failing. The cursor is
            // closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void onlineSongPlaysWithItsCover() throws Exception {
        Activity newSongs = fromOnlineGrid(main, 5);
        ListView songs = rows(newSongs, R.id.online_list);
        // Row 1 of Latest songs is Rain on the Roof. Clicking its song_info starts it online.
        songs.getAdapter().getView(1, null, songs).findViewById(R.id.song_info).performClick();
        final IMediaPlaybackService service = MusicUtils.sService;
        await(() -> service.isPlaying());
        assertTrue(service.isOnline());
        assertEquals("Rain on the Roof", service.getTrackName());
        // The service's online list has one entry per row, so the whole list was queued.
        assertEquals(songs.getAdapter().getCount(), service.getOnlineSongList().size());
        final ImageView cover = newSongs.findViewById(R.id.album_cover);
        await(() -> loaded(cover));
        // The current id is remembered so the wait below ends only when next() has moved to
        // another song and it plays.
        final long before = service.getAudioId();
        service.next();
        await(() -> service.isPlaying() && service.getAudioId() != before);

        // Now playing shares local songs only: a local song played next shows the share button.
        main.findViewById(R.id.control_bar).performClick();
        final View share = opened(Activity.class).findViewById(R.id.share);
        assertEquals(View.GONE, share.getVisibility());
        // Plays the whole local library from its first song. The wait then sees the service leave
        // online mode and the share button appear.
        MusicUtils.playsongonly(main, MusicUtils.getAllSongs(main), 0);
        await(() -> !service.isOnline() && share.getVisibility() == View.VISIBLE);
    }

    /**
     * A song downloaded on mobile data after the network prompt (whose "don't ask again" holds for
     * the resume) waits, pauses and resumes in the download manager, then is downloaded, in the
     * local library, played with the cover the download found for its album, and deleted.
     */
    @Test
    public void downloadedSongInManagerAndLibrary() throws Exception {
        ListView songs = rows(fromOnlineGrid(main, 5), R.id.online_list);
        // Row 6 of Latest songs is Moonlit Street, as the next line checks.
        View row = songs.getAdapter().getView(6, null, songs);
        assertEquals("Moonlit Street", ((TextView) row.findViewById(R.id.line1)).getText().toString());
        Activity manager;
        AlertDialog prompt;
        // While the test holds the catalogue the service answers nothing: the download waits.
        synchronized (Catalogue.class) {
            row.findViewById(R.id.listitem_view_btn).performClick();
            row.findViewById(R.id.context_menu_download_btn).performClick();
            prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            prompt.findViewById(R.id.checkbox).performClick();
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            manager = fromMyMusicTile(R.string.my_download);
            final ListView downloading = downloads(manager, 0);
            await(() -> downloading.getAdapter().getCount() == 1);
            assertEquals(Arrays.asList("Moonlit Street"), Screens.rows(downloading, R.id.download_title));
            tap(downloading, 0);
            await(() -> main.getString(R.string.loading_pause).equals(state(downloading)));
            tap(downloading, 0);
            await(() -> main.getString(R.string.download_waiting).equals(state(downloading)));
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        }
        // Once the lock is released the download finishes. It leaves the downloading page and
        // appears on the downloaded page.
        final ListView downloaded = downloads(manager, 1);
        await(() -> downloaded.getAdapter().getCount() == 1);
        assertEquals(0, downloads(manager, 0).getAdapter().getCount());
        assertEquals(Arrays.asList("Moonlit Street"), Screens.rows(downloaded, R.id.line1));
        final ViewPager local = page(1).findViewById(R.id.local_type_pages);
        // The Local page's first pager page must also list the new song.
        await(() -> local.getChildCount() > 0 && titles((ListView) local.getChildAt(0)
                .findViewById(R.id.list)).contains("Moonlit Street"));

        View item = downloaded.getAdapter().getView(0, null, downloaded);
        // Played from the downloaded list, the song is local rather than online. The control bar's
        // cover must load from the cover the download stored for its album.
        item.findViewById(R.id.song_info).performClick();
        final IMediaPlaybackService service = MusicUtils.sService;
        await(() -> service.isPlaying());
        assertFalse(service.isOnline());
        assertEquals("Moonlit Street", service.getTrackName());
        final ImageView cover = main.findViewById(R.id.control_bar).findViewById(R.id.album_cover);
        await(() -> loaded(cover));

        String file = service.getPath();
        // Downloads land in melrolia/music/download under the music folder.
        assertEquals(new File(DeviceHost.music, "melrolia/music/download"),
                new File(file).getParentFile());
        item.findViewById(R.id.context_menu_delete_btn).performClick();
        // The delete button shows a new dialog. Waiting for one other than the earlier prompt
        // makes sure the delete confirmation is the one accepted.
        confirm(prompt);
        await(() -> downloaded.getAdapter().getCount() == 0);
        assertFalse(new File(file).exists());
    }

    /** The now-playing menu identifies a local song online and writes the tags it found. */
    @Test
    public void songIdentifiedOnlineGetsItsTags() throws Exception {
        long[] all = MusicUtils.getAllSongs(main);
        int track = 0;
        // Finds the stored file's index by its path. setUp put that file there, so the search
        // ends.
        while (!tag(all[track], MediaStore.Audio.Media.DATA).endsWith("Track 04.mp3")) {
            track++;
        }
        MusicUtils.playsongonly(main, all, track);
        final IMediaPlaybackService service = MusicUtils.sService;
        await(() -> service.isPlaying());
        main.findViewById(R.id.control_bar).performClick();
        Activity player = opened(Activity.class);
        player.findViewById(R.id.play_title_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the "correct online" item, without showing the
        // menu.
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.mi_correct_ol));
        // No dialog was shown yet, so any new dialog is confirmed.
        confirm(null);
        // Title and artist are checked in the media store. The album is read from the file's own
        // ID3v2 tag, showing the found tags were written to the file.
        assertEquals("Paper Boats", tag(all[track], MediaStore.Audio.Media.TITLE));
        assertEquals("The Copper Kites", tag(all[track], MediaStore.Audio.Media.ARTIST));
        assertEquals("Paper Boats", new Mp3File(service.getPath()).getId3v2Tag().getAlbum());
    }
}
