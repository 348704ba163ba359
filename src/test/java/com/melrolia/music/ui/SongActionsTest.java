/*
 * Runs song actions under Robolectric from the Local tab's songs page: deleting one or several
 * songs, editing ID3 tags from the player, showing details and setting a notification ringtone.
 * Each test calls startOnSongs first, which starts the app, switches to the Local tab and keeps
 * the activity and the songs list in fields. It then checks the list rows, the files a.mp3, b.mp3
 * and c.mp3 under DeviceHost.music, tags read back with mp3agic, MediaStore, the playback service
 * or RingtoneManager.
 */
package com.melrolia.music.ui;

import static com.melrolia.music.DeviceHost.await;
import static com.melrolia.music.ui.Screens.choose;
import static com.melrolia.music.ui.Screens.click;
import static com.melrolia.music.ui.Screens.dialog;
import static com.melrolia.music.ui.Screens.idle;
import static com.melrolia.music.ui.Screens.list;
import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.ui.Screens.press;
import static com.melrolia.music.ui.Screens.row;
import static com.melrolia.music.ui.Screens.rows;
import static com.melrolia.music.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.melrolia.music.DeviceHost;
import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.LocalStackActivity;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.ui.fragments.LocalAlbumsFragment;
import com.melrolia.music.ui.fragments.LocalSongsFragment;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Deleting songs, editing their tags and making them ringtones, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    private MainActivity main;
    private LocalStackActivity local;
    /**
     * Points at the songs page's list, or at an album's list once deleteOneSong has opened one.
     */
    private ListView songs;

    private void startOnSongs() throws Exception {
        main = Screens.start();
        local = (LocalStackActivity) Screens.tab(main, 1);
        songs = list(Screens.page(local, LocalSongsFragment.class));
    }

    private void rowMenu(int position, int button) {
        // Opens the row's menu; the button is then clicked on a row rebuilt by the adapter.
        click(row(songs, position), R.id.listitem_view_btn);
        click(row(songs, position), button);
    }

    private static Uri song(long id) {
        // Builds a song's MediaStore URI, e.g. id 5 gives the external audio media URI ending in
        // "/5".
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void deleteOneSong() throws Exception {
        startOnSongs();
        // From an album's page: cancelling keeps the page, confirming deletes the song.
        tap(list(Screens.page(local, LocalAlbumsFragment.class)), 0);
        // Tapping an album puts its song list in R.id.base; songs is repointed so that rowMenu
        // acts on the album's rows.
        songs = list(local.getFragmentManager().findFragmentById(R.id.base));
        rowMenu(1, R.id.context_menu_delete_btn);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The same list object shows that cancelling left the album page in place.
        assertEquals(songs, list(local.getFragmentManager().findFragmentById(R.id.base)));
        rowMenu(1, R.id.context_menu_delete_btn);
        press(AlertDialog.BUTTON_POSITIVE);
        // The row goes before the file, both on the deleting thread.
        await(() -> songs.getCount() == 1 && !new File(DeviceHost.music, "b.mp3").exists());
        // The album held Alpha and Bravo; Bravo, row 1, is gone.
        assertEquals(Arrays.asList("Alpha"), rows(songs, R.id.line1));
        assertFalse(new File(DeviceHost.music, "b.mp3").exists());
        // The library goes from three songs to two.
        assertEquals(2, MusicUtils.getAllSongs(main).length);
    }

    @Test
    public void deleteSeveralSongs() throws Exception {
        startOnSongs();
        // Plays Charlie so that the deletion includes the playing song.
        click(row(songs, 2), R.id.song_info);
        Menu menu = new RoboMenu(main);
        // The options menu is built on a RoboMenu by calling the create and prepare callbacks
        // directly, and the item with id 7 must be visible while a song plays.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(7).isVisible());
        shadowOf(main).clickMenuItem(7);
        idle();
        Fragment edit = local.getFragmentManager().findFragmentById(R.id.base);
        ListView checks = (ListView) edit.getView().findViewById(R.id.songs_list);
        // Checks every row; tapping row 1 next unchecks Bravo, so Alpha and Charlie are deleted.
        edit.getView().findViewById(R.id.common_select).performClick();
        tap(checks, 1);
        edit.getView().findViewById(R.id.delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting runs off the main thread, so the test waits for both the shorter list and
        // c.mp3's removal.
        await(() -> checks.getCount() == 1 && !new File(DeviceHost.music, "c.mp3").exists());
        assertEquals(Arrays.asList("Bravo"), rows(checks, android.R.id.text1));
        assertFalse(new File(DeviceHost.music, "a.mp3").exists());
        assertFalse(new File(DeviceHost.music, "c.mp3").exists());
        // The playing song was among them, so the one left plays in its place.
        assertEquals("Bravo", MusicUtils.sService.getTrackName());
        // Going back leaves the edit page, and the songs page shows the deletion too.
        local.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Bravo"), rows(songs, R.id.line1));
    }

    @Test
    public void editASongsTags() throws Exception {
        startOnSongs();
        click(row(songs, 2), R.id.song_info);
        // The control bar opens the player for the song playing, Charlie.
        main.findViewById(R.id.control_bar).performClick();
        MediaPlaybackActivity player = opened(MediaPlaybackActivity.class);
        player.findViewById(R.id.play_title_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the edit item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(
                popup.getMenu().findItem(R.id.mi_edit_manually));
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.adjust_song_name)).setText("Charlotte");
        ((EditText) edit.findViewById(R.id.adjust_album_name)).setText("Third");
        // Confirming writes the edited fields into c.mp3's ID3v2 tag.
        press(AlertDialog.BUTTON_POSITIVE);
        Mp3File file = new Mp3File(new File(DeviceHost.music, "c.mp3"));
        assertEquals("Charlotte", file.getId3v2Tag().getTitle());
        assertEquals("Third", file.getId3v2Tag().getAlbum());
        // The artist field was not edited, so it keeps its value.
        assertEquals("Carl", file.getId3v2Tag().getArtist());
        // The songs list shows the new title without being reopened.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlotte"), rows(songs, R.id.line1));
    }

    /** A song's details; one gone from the library meanwhile gives a message in their place. */
    @Test
    public void songDetails() throws Exception {
        startOnSongs();
        rowMenu(1, R.id.context_menu_detail_btn);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Bravo"));
        // Dismissed so that the next dialog() call does not return this one.
        dialog().dismiss();
        click(row(songs, 0), R.id.listitem_view_btn);
        // Removes the first song's MediaStore row while its menu is open, before details are asked
        // for.
        main.getContentResolver().delete(song(MusicUtils.getAllSongs(main)[0]), null, null);
        click(row(songs, 0), R.id.context_menu_detail_btn);
        assertEquals(main.getString(R.string.songdetailerror), ShadowToast.getTextOfLatestToast());
    }

    /** A song as the phone's notification sound (the cut test sets a phone ringtone). */
    @Test
    public void notificationRingtone() throws Exception {
        startOnSongs();
        long[] ids = MusicUtils.getAllSongs(main);
        rowMenu(1, R.id.context_menu_ringtone_btn);
        // Item 0 of the first dialog, then item 1 of the next, ends with the song set as the
        // notification sound.
        choose(0);
        choose(1);
        // Expects the song's MediaStore URI; row 1 is matched to ids[1], the second id getAllSongs
        // returns.
        assertEquals(song(ids[1]), RingtoneManager.getActualDefaultRingtoneUri(
                RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
