package com.melrolia.music.lyric;

import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.DeviceHost.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrolia.lyricsite.LyricSiteServer;
import com.melrolia.music.DeviceHost;
import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.LocalSettingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The lyric jobs, from the app's start through the now-playing screen and the desk lyrics. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    /** The online catalogue's lyric for the song copied in as rain.mp3. */
    private static final String RAIN_LRC = "stubs/catalogue/lrc/1001.lrc";
    /** Two short lines of a GBK lyric, sung from 0 s and 1 s. */
    private static final String ONE = "\u4f60\u95ee\u6211";
    private static final String TWO = "\u7231\u4f60\u6709\u591a\u6df1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<? extends Activity> main;
    private MediaPlaybackActivity player;
    private File lyrics;

    @Before
    public void setUp() throws Exception {
        lyrics = new File(LyricSDcardMatch.sLrcPath);
        lyrics.mkdirs();
        for (File f : lyrics.listFiles()) {
            f.delete();
        }
        File music = DeviceHost.music;
        // "Morning Rain" by "Lina Hart", a song the online catalogue also has.
        Files.copy(Paths.get("stubs/catalogue/audio/1001.mp3"),
                new File(music, "rain.mp3").toPath());
        DeviceHost.rescan();
        main = DeviceHost.startApp();
    }

    /** The song's .lrc file, here GBK, is read in its encoding; the sung line follows playback. */
    @Test
    public void localLyricFollowsPlayback() throws Exception {
        write(new File(lyrics, "a.lrc"), "[ti:\u6708\u4eae\u4ee3\u8868\u6211\u7684\u5fc3]\n"
                + "[00:00.00]" + ONE + "\n[00:01.00]" + TWO + "\n"
                + "[00:03.00]\u6211\u7684\u60c5\u4e5f\u771f\uff0c\u6211\u7684\u7231\u4e5f\u771f\n",
                "GBK");
        View lyric = openPlayer("Alpha");
        singing(lyric, ONE);
        idleFor(1200);
        singing(lyric, TWO);
    }

    /** A lyric of timestamps alone has no line to sing, and the view draws on. */
    @Test
    public void lyricWithoutWordsSingsNothing() throws Exception {
        write(new File(lyrics, "a.lrc"), "[00:00.00]\n[00:01.00]\n", "UTF-8");
        View lyric = openPlayer("Alpha");
        idleFor(300);
        assertEquals(null, sung(lyric));
    }

    /**
     * Update searches the lyric site for the song and artist confirmed; the pick is the lyric. With
     * no result, the lyric shown stays.
     */
    @Test
    public void updateDownloadsTheLyricChosenFromTheSite() throws Exception {
        File site = tmp.newFolder("site");
        File chosen = new File(site, "alpha by ann.lrc");
        write(chosen, "[ti:Alpha]\n[ar:Ann]\n[00:00.00]New words\n", "UTF-8");
        write(new File(site, "b.lrc"), "[ti:Bravo]\n[ar:Ann]\n[00:00.00]Other\n", "UTF-8");
        HttpServer server = LyricSiteServer.start(0, site);
        System.setProperty("lrc123.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            File lrc = new File(lyrics, "a.lrc");
            write(lrc, "[00:00.00]Old words\n", "UTF-8");
            View lyric = openPlayer("Alpha");
            singing(lyric, "Old words");
            // A title that the site doesn't have: the lyric comes back, with a message.
            menu(R.id.mi_update_lyric);
            AlertDialog confirm = dialog("download_info");
            ((TextView) confirm.findViewById(R.id.download_song_name)).setText("Delta");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> player.getString(R.string.lyric_not_found_online)
                    .equals(ShadowToast.getTextOfLatestToast()));
            singing(lyric, "Old words");
            assertEquals(View.GONE, player.findViewById(R.id.searching_lyric).getVisibility());

            menu(R.id.mi_update_lyric);
            dialog("download_info").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> player.getFragmentManager().findFragmentByTag("results") != null);
            AlertDialog results = dialog("results");
            assertArrayEquals(new CharSequence[] {
                    "Alpha - Ann--" + player.getString(R.string.from_lrc123)
            }, shadowOf(results).getItems());
            shadowOf(results).clickOnItem(0);
            singing(lyric, "New words");
            assertEquals(read(chosen), read(lrc));
        } finally {
            server.stop(0);
            System.clearProperty("lrc123.url");
        }
    }

    @Test
    public void lyricDownloadsByItselfWhenTheSettingIsOn() throws Exception {
        tickSetting(2);
        singing(openPlayer("Morning Rain"), "Morning Rain");
        assertEquals(read(new File(RAIN_LRC)), read(new File(lyrics, "rain.lrc")));
    }

    /**
     * Adjusting moves the lyric and keeps the offset in its file; delete removes the file; the
     * download button gets the lyric again.
     */
    @Test
    public void adjustDeleteAndDownloadTheLyric() throws Exception {
        File lrc = new File(lyrics, "rain.lrc");
        write(lrc, "[00:00.00]Rain one\n[00:01.00]Rain two\n[00:03.00]Rain three\n", "UTF-8");
        View lyric = openPlayer("Morning Rain");
        singing(lyric, "Rain one");

        menu(R.id.mi_adjust_lyric);
        player.findViewById(R.id.btn_adjust_lyric_reduce).performClick();
        singing(lyric, "Rain two");
        // The menu button is the OK button while adjusting.
        player.findViewById(R.id.play_title_menu).performClick();
        waitFor(() -> read(lrc).startsWith("[offset:-1000]\n[00:00.00]Rain one\n"));
        assertEquals(View.GONE, player.findViewById(R.id.adjust_lyric).getVisibility());
        // Played again, the lyric is read with the offset its file now keeps. The song before
        // has no lyric: the download button shows.
        View download = player.findViewById(R.id.download_lyric_btn);
        player.findViewById(R.id.prev).performClick();
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        // The player ignores a skip within 400 ms of the last one, by the real clock.
        Thread.sleep(400);
        player.findViewById(R.id.next).performClick();
        singing(lyric, "Rain two");

        menu(R.id.mi_delete_lyric);
        waitFor(() -> !lrc.exists());
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        dialog("download_info").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        singing(lyric, "Morning Rain");
        assertEquals(read(new File(RAIN_LRC)), read(lrc));
    }

    /** The desk lyric shows while the app is in the background; its panel works the player. */
    @Test
    public void deskLyricAndItsPanel() throws Exception {
        write(new File(lyrics, "a.lrc"), "[00:00.00]" + ONE + "\n[00:01.00]" + TWO + "\n", "GBK");
        tickSetting(1);
        play("Alpha");
        main.pause();
        DeskLrcView desk = window(DeskLrcView.class);
        waitFor(() -> desk.getVisibility() == View.VISIBLE && ONE.equals(sung(desk)));

        desk.performClick();
        View panel = window(R.id.desk_lyric_pause);
        panel.findViewById(R.id.desk_lyric_next).performClick();
        DeviceHost.deliverServiceCommands();
        assertEquals("Bravo", MusicUtils.sService.getTrackName());
        panel.findViewById(R.id.desk_lyric_pre).performClick();
        DeviceHost.deliverServiceCommands();
        assertEquals("Alpha", MusicUtils.sService.getTrackName());
        panel.findViewById(R.id.desk_lyric_music).performClick();
        assertEquals(MediaPlaybackActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Pausing hides the desk lyric and its panel until playback goes on.
        panel.findViewById(R.id.desk_lyric_pause).performClick();
        DeviceHost.deliverServiceCommands();
        assertFalse(MusicUtils.sService.isPlaying());
        assertEquals(View.GONE, desk.getVisibility());
        assertFalse(shown(panel));
        MusicUtils.sService.play();
        idleFor(0);
        assertEquals(View.VISIBLE, desk.getVisibility());

        desk.performClick();
        assertTrue(shown(panel));
        panel.findViewById(R.id.desk_lyric_hide).performClick();
        assertEquals(View.GONE, desk.getVisibility());
        assertFalse(shown(panel));
        assertFalse(DeskLrcController.isDeskLrcMode(main.get()));
    }

    /** The user taps the song on the local songs page. */
    private void play(String title) {
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idleFor(0);
        ((View) find(main.get().getWindow().getDecorView(), title).getParent()).performClick();
        idleFor(0);
    }

    /** The user plays the song, taps the control bar, swipes to the lyric page: its lyric view. */
    private View openPlayer(String title) throws Exception {
        play(title);
        main.get().findViewById(R.id.control_bar).performClick();
        player = opened(MediaPlaybackActivity.class);
        ((ViewPager) player.findViewById(R.id.viewpager)).setCurrentItem(2);
        idleFor(0);
        return player.findViewById(R.id.lyric_view);
    }

    /** The user opens the settings from the menu, ticks a row (1 desk lyric, 2 lyric download). */
    private void tickSetting(int row) throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.menu_play_setting);
        Activity settings = opened(LocalSettingActivity.class);
        ListView list = settings.findViewById(R.id.setting_list);
        list.getChildAt(row).findViewById(R.id.check_box).performClick();
        settings.finish();
    }

    /** The user opens the now-playing menu and picks the item, which must be shown. */
    private void menu(int id) {
        player.findViewById(R.id.play_title_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idleFor(0);
    }

    private AlertDialog dialog(String tag) {
        idleFor(0);
        return (AlertDialog) ((DialogFragment) player.getFragmentManager().findFragmentByTag(tag))
                .getDialog();
    }

    /** The lyric line a view draws first, the one being sung; null when it draws none. */
    private static String sung(View view) {
        final List<String> drawn = new ArrayList<String>();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1),
                Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn.isEmpty() ? null : drawn.get(0);
    }

    /** Waits until the view sings that line. */
    private static void singing(View view, String line) throws Exception {
        waitFor(() -> line.equals(sung(view)));
    }

    /** The window of that class added through the window manager. */
    private static <T extends View> T window(Class<T> type) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no window " + type);
    }

    private static boolean shown(View window) {
        idleFor(0);
        return WindowManagerGlobal.getInstance().getWindowViews().contains(window);
    }

    /** The window holding a view with that id. */
    private static View window(int id) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        throw new AssertionError("no window with " + id);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static void write(File f, String text, String charset) throws Exception {
        Files.write(f.toPath(), text.getBytes(charset));
    }

    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Lets the main looper and the lyric workers run until done holds, for at most 10 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            idleFor(0);
        }
        assertTrue(done.call());
    }
}
