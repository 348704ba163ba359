/*
 * Drives the whole app under Robolectric: setUp has DeviceHost start MainActivity over the
 * three-song library before each test. The helpers click a view and then call idleFor, so that
 * work posted by the click has run before the assertions. tapSong builds a row through a list's
 * own adapter and clicks its song_info, which goes through LocalSongsFragment's row listener.
 * Playback is checked through MusicUtils.sService, or through DeviceHost.service once the app has
 * quit.
 */
package com.melrolia.music;

import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.DeviceHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrolia.music.provider.MusicLikeListUtil;
import com.melrolia.music.ui.Screens;
import com.melrolia.music.ui.activities.LocalFolderDetailActivity;
import com.melrolia.music.ui.activities.LocalStackActivity;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.ui.activities.MyMusicActivity;
import com.melrolia.music.ui.activities.OnlineStackActivity;
import com.melrolia.music.ui.fragments.LocalFolderFragment;
import com.melrolia.music.ui.fragments.LocalSongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The app from its start over a folder of three songs (Alpha, Bravo, Charlie by Ann, ...): its
 * tabs, the mini players, the now-playing screen and quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from this activity, the one holding the three tabs.
        main = DeviceHost.startApp().visible().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Waits 500 ms through idleFor so that delayed work started by the click can run before
        // any check.
        idleFor(500);
    }

    /** Taps the song at position in a song list, as the list makes its rows. */
    private static void tapSong(ListView songs, int position) {
        // The row is built by the adapter and never attached. Its song_info still carries the
        // position tag, so the click plays from that row.
        songs.getAdapter().getView(position, null, songs).findViewById(R.id.song_info).performClick();
        idleFor(0);
    }

    /** Plays the first song from the Local tab, taps the control bar and opens what it starts. */
    private MediaPlaybackActivity openNowPlaying() throws Exception {
        // Tab 1 is the local tab, and row 0 of its song list, sorted by title, is Alpha.
        tapSong(Screens.list(Screens.page(Screens.tab(main, 1), LocalSongsFragment.class)), 0);
        // Tapping the control bar's track name starts the now-playing screen, which opened() then
        // returns.
        click(main, R.id.track_name);
        MediaPlaybackActivity player = opened(MediaPlaybackActivity.class);
        idleFor(500);
        return player;
    }

    @Test
    public void startsToThreeTabs() throws Exception {
        // The drawer has three entries, one per tab.
        assertEquals(3, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        Activity my = Screens.tab(main, 0);
        assertTrue(my instanceof MyMusicActivity);
        // The grid's first row (two placeholders) lies under the recommendation header.
        ViewGroup grid = (ViewGroup) my.findViewById(R.id.grid_my_music);
        // The first child of the grid must be as tall as the recommendation header.
        assertEquals(my.findViewById(R.id.my_recommendation).getHeight(), grid.getChildAt(0).getHeight());
        assertTrue(Screens.tab(main, 1) instanceof LocalStackActivity);
        assertTrue(Screens.tab(main, 2) instanceof OnlineStackActivity);
        assertEquals(main.getString(R.string.online_music), main.getActionBar().getTitle());
    }

    @Test
    public void miniPlayersPlayPauseAndSkipTheFolder() throws Exception {
        Activity local = Screens.tab(main, 1);
        local.findViewById(R.id.btn_folder_page).performClick();
        idleFor(1000);
        // The folder button moves the local pager to page 4.
        assertEquals(4, ((ViewPager) local.findViewById(R.id.local_type_pages)).getCurrentItem());
        ListView folders = Screens.list(Screens.page(local, LocalFolderFragment.class));
        // All three songs are in one folder, so the folder list has a single row.
        assertEquals(1, folders.getAdapter().getCount());
        // A null view is enough for the item click to open the folder's details.
        folders.performItemClick(null, 0, 0);
        Activity folder = opened(LocalFolderDetailActivity.class);
        ListView songs = (ListView) folder.findViewById(R.id.list);
        assertEquals(3, songs.getAdapter().getCount());

        // Plays Alpha from the folder screen; both control bars should then show it.
        tapSong(songs, 0);
        assertTrue(MusicUtils.sService.isPlaying());
        assertEquals("Alpha", text(folder, R.id.track_name));
        assertEquals("Ann", text(folder, R.id.artist_name));
        pauseResumeAndSkip(folder);
        // The skips left Alpha playing again, so the main bar agrees before it runs the same
        // checks.
        assertEquals("Alpha", text(main, R.id.track_name));
        pauseResumeAndSkip(main);
    }

    /** Through a mini player: pause, play, next and back again, while Alpha plays. */
    private static void pauseResumeAndSkip(Activity bar) throws Exception {
        IMediaPlaybackService service = MusicUtils.sService;
        // Each tap on bar_play toggles the service between paused and playing.
        click(bar, R.id.bar_play);
        assertFalse(service.isPlaying());
        click(bar, R.id.bar_play);
        assertTrue(service.isPlaying());
        click(bar, R.id.bar_next);
        assertEquals("Bravo", text(bar, R.id.track_name));
        // MainActivity's bar ignores a skip within 400 ms (of the wall clock) of the last one.
        Thread.sleep(400);
        click(bar, R.id.bar_prev);
        assertEquals("Alpha", text(bar, R.id.track_name));
    }

    @Test
    public void nowPlayingShowsSeeksChangesModeLikesAndShares() throws Exception {
        MediaPlaybackActivity player = openNowPlaying();
        IMediaPlaybackService service = MusicUtils.sService;
        assertEquals("Alpha", text(player, R.id.play_title_text));
        assertEquals("Ann", text(player, R.id.page1_artist_name));
        // Alpha lasts two seconds, so the total reads 0:02.
        assertEquals("0:02", text(player, R.id.totaltime));

        click(player, R.id.pause);
        assertFalse(service.isPlaying());
        SeekBar seek = (SeekBar) player.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // A progress of 500 is expected to seek to half the duration, within 100 ms.
        drag.onProgressChanged(seek, 500, true);
        drag.onStopTrackingTouch(seek);
        assertEquals(service.duration() / 2, service.position(), 100);
        idleFor(600);
        // Half of a two-second track reads 0:01.
        assertEquals("0:01", text(player, R.id.currenttime));
        assertEquals(500, seek.getProgress(), 50);

        click(player, R.id.play_mode_btn);
        // One tap sets play mode 2 and shows the list_loop toast; a second tap sets mode 3.
        assertEquals(2, service.getPlayMode());
        assertEquals(player.getString(R.string.list_loop), ShadowToast.getTextOfLatestToast());
        click(player, R.id.play_mode_btn);
        assertEquals(3, service.getPlayMode());

        click(player, R.id.favorite);
        // The like button stores like status 1 for the playing file and changes the button to the
        // checked image.
        assertEquals(1, MusicLikeListUtil.checkSongLikeStatus(app, service.getData()));
        ImageButton like = (ImageButton) player.findViewById(R.id.favorite);
        assertEquals(R.drawable.btn_music_like_checked,
                shadowOf(like.getDrawable()).getCreatedFromResId());

        click(player, R.id.share);
        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Alpha -- Ann"));
        // The last segment of the stream URI is the id of the playing track.
        assertEquals(service.getAudioId(),
                Long.parseLong(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment()));
    }

    @Test
    public void quitEndsTheActivitiesAndTheService() throws Exception {
        MediaPlaybackActivity player = openNowPlaying();
        assertTrue(MusicUtils.sService.isPlaying());
        // The quit item goes straight to the main activity's options handler.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quit));
        idleFor(0);
        assertTrue(main.isFinishing());
        assertTrue(player.isFinishing());
        assertFalse(DeviceHost.service.isPlaying());
        // Quit must finish both activities and have the service stop itself.
        assertTrue(shadowOf(DeviceHost.service).isStoppedBySelf());
    }
}
