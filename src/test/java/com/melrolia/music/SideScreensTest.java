/*
 * Each test starts MainActivity on the host that DeviceHost prepared, then reaches a side screen
 * by tapping drawer rows, song menu buttons, options menu items or dialog entries, or by sending
 * an outside intent. Results are checked where they land: the media store, the alarm provider,
 * system settings, toasts and the bound playback service. Screens the app starts are built from
 * its last started intent by DeviceHost.opened. Dialogs are read only after the looper has idled,
 * so they have been shown.
 */
package com.melrolia.music;

import static com.melrolia.music.DeviceHost.opened;
import static com.melrolia.music.DeviceHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.deskclock.AlarmProvider;
import com.melrolia.music.alarm.AlarmClockListActivity;
import com.melrolia.music.alarm.Alarms;
import com.melrolia.music.lyric.DeskLrcController;
import com.melrolia.music.lyric.LyricLoader;
import com.melrolia.music.ui.activities.LocalSettingActivity;
import com.melrolia.music.ui.activities.MainActivity;
import com.melrolia.music.ui.fragments.OnlineMusicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * From the app's start: cutting a song into a ringtone, a song as the sound of desk clock alarms,
 * the settings, the main menu's effects, play mode and feedback, and a file another app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** A device with an effects panel, which the app looks for once, as it starts. */
    public static class EffectsPanelDevice extends TestMusicPortal {
        @Override
        public void onCreate() {
            // Installing the panel before super.onCreate means the package manager already answers
            // the effects intent while the application starts.
            install(this, AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            super.onCreate();
        }
    }

    /**
     * Returns the music folder so a test can build paths to the song files in it.
     */
    private File start() throws Exception {
        main = DeviceHost.startApp().get();
        return DeviceHost.music;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Idles first so that a dialog posted to the looper has been shown before the latest one
        // is read.
        idleFor(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ListView find(View v, int id) {
        // Searches depth first in child order. A view that has the id but is not a ListView is
        // passed over and its children are searched; the result is null when nothing matches.
        if (v.getId() == id && v instanceof ListView) {
            return (ListView) v;
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the local tab from the drawer, then a song row's menu, and taps one of its buttons. */
    private void tapSongMenu(int row, int button) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer, 1, 1);
        // The idle after the drawer click lets the tab's list fill before its rows are read.
        idleFor(0);
        ListView songs = find(main.findViewById(android.R.id.tabhost), R.id.list);
        // The second click looks up the button inside the same row view, so that button must sit
        // inside the row whose menu button was tapped.
        songs.getChildAt(row).findViewById(R.id.listitem_view_btn).performClick();
        idleFor(0);
        songs.getChildAt(row).findViewById(button).performClick();
    }

    private static void touch(View v, int action, float x) {
        // Down time and event time are 0 and y stays at 10, so a drag moves along x only.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void cutSongIntoRingtone() throws Exception {
        // Silent frames of 26.12 ms: a 15 s song, listed after the test songs.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        FileOutputStream out = new FileOutputStream(new File(DeviceHost.music, "Long.mp3"));
        // 576 frames of 26.12 ms come to about 15045 ms, shown below as 0:15.
        for (int i = 0; i < 576; i++) {
            out.write(frame);
        }
        out.close();
        // Rescanning before start puts Long.mp3 in the media store before the app first reads it.
        DeviceHost.rescan();
        start();
        MusicUtils.playsongonly(app, MusicUtils.getAllSongs(app), 0);
        // Row 3 is the fourth row, Long, because the three test songs come first.
        tapSongMenu(3, R.id.context_menu_cut_btn);
        CutActivity cut = opened(CutActivity.class);
        View screen = cut.getWindow().getDecorView();
        assertEquals("Long", text(screen, R.id.trackname));
        assertEquals("0:15", text(screen, R.id.totaltime));

        // The begin marker dragged a quarter along the 264-pixel track, then stepped 100 ms back.
        View begin = cut.findViewById(R.id.buttonleft);
        touch(begin, MotionEvent.ACTION_DOWN, 0);
        touch(begin, MotionEvent.ACTION_MOVE, 66);
        touch(begin, MotionEvent.ACTION_UP, 66);
        // A quarter of about 15045 ms is about 3761 ms, and 100 ms back gives about 3661 ms, shown
        // as 0:03.6. The cut then runs to the song's end, about 11.38 s, shown as 0:11.3.
        cut.findViewById(R.id.prev01).performClick();
        assertEquals("0:03.6", text(screen, R.id.floatbegintime));
        assertEquals("0:11.3", text(screen, R.id.cuttime));

        // The preview plays from the begin marker, the player pauses; saving stops the preview.
        cut.findViewById(R.id.pause).performClick();
        // 1.5 s of preview starting from about 3.66 s reaches about 5.16 s, shown as 0:05.
        idleFor(1500);
        assertFalse(MusicUtils.sService.isPlaying());
        assertEquals("0:05", text(screen, R.id.currenttime));
        cut.findViewById(R.id.buttonsave).performClick();
        // Confirms the save dialog, which starts the split.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // mp3splt runs in a process of its own; its end comes back on the main looper.
        String setAs = app.getString(R.string.ringtone_menu_short);
        // Polls with real sleeps, at most 400 times 25 ms, about ten seconds, because the split
        // runs outside the looper. Each dialog() call idles, so the result posted to the main
        // looper is delivered.
        for (int i = 0; i < 400 && !setAs.equals(shadowOf(dialog()).getTitle()); i++) {
            Thread.sleep(25);
        }
        AlertDialog setAsDialog = dialog();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "_data", "duration" }, "title LIKE 'Trim%'", null, null);
        assertTrue(c.moveToFirst());
        Uri song = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                c.getString(0));
        assertEquals(MusicUtils.MUSIC_CUT_PATH, new File(c.getString(1)).getParent());
        // From the begin marker to 2 s before the song's end: 3.65 s to 13.01 s.
        assertEquals(9360, c.getLong(2), 100);
        c.close();

        // No desk clock: phone ringtone or notification.
        assertEquals(2, setAsDialog.getListView().getCount());
        // Item 0 sets the phone ringtone. The ringtone setting and the song's is_ringtone column
        // both confirm it.
        shadowOf(setAsDialog).clickOnItem(0);
        assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE));
        c = app.getContentResolver().query(song, new String[] { "is_ringtone" }, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    private static Uri addAlarm(ContentResolver cr, int hour, int minutes, int days, String label) {
        // Columns left out take the provider's own values. days is a bit mask: 0x11 sets bits 0
        // and 4, shown as Mon, Fri, while 0 leaves the row's days hidden.
        ContentValues v = new ContentValues();
        v.put(Alarms.AlarmColumns.HOUR, hour);
        v.put(Alarms.AlarmColumns.MINUTES, minutes);
        v.put(Alarms.AlarmColumns.DAYS_OF_WEEK, days);
        v.put(Alarms.AlarmColumns.MESSAGE, label);
        return cr.insert(Alarms.AlarmColumns.CONTENT_URI, v);
    }

    private static String alert(ContentResolver cr, Uri alarm) {
        // Gives null when no alert is set, which the early alarm relies on below.
        Cursor c = cr.query(alarm, new String[] { Alarms.AlarmColumns.ALERT }, null, null, null);
        c.moveToFirst();
        String alert = c.getString(0);
        c.close();
        return alert;
    }

    @Test
    public void songAsAlarmSound() throws Exception {
        start();
        // The desk clock app, with its alarm provider.
        ProviderInfo clock = new ProviderInfo();
        clock.authority = AlarmProvider.AUTHORITY;
        clock.packageName = "com.android.deskclock";
        clock.name = AlarmProvider.class.getName();
        // The provider info and the provider together make a desk clock look installed, which adds
        // a third entry to the set-as dialog, against two without it.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(clock);
        Robolectric.setupContentProvider(AlarmProvider.class, AlarmProvider.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        Uri late = addAlarm(cr, 22, 5, 0, null);
        Uri early = addAlarm(cr, 7, 30, 0x11, "Work");

        tapSongMenu(1, R.id.context_menu_ringtone_btn);
        // Item 0 of the song's ringtone dialog leads to the set-as dialog, where item 1 opens the
        // alarm list.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog setAs = dialog();
        assertEquals(3, setAs.getListView().getCount());
        shadowOf(setAs).clickOnItem(1);
        AlarmClockListActivity alarms = opened(AlarmClockListActivity.class);
        ListView list = alarms.findViewById(R.id.alarms_list);
        View first = list.getChildAt(0);
        // The list comes sorted by time: 7:30 comes before 22:05, which shows as 10:05 PM.
        assertEquals("7:30", text(first, R.id.timeDisplay));
        assertEquals("AM", text(first, R.id.am_pm));
        assertEquals("Work", text(first, R.id.label));
        assertEquals("Mon, Fri", text(first, R.id.daysOfWeek));
        View second = list.getChildAt(1);
        assertEquals("10:05", text(second, R.id.timeDisplay));
        assertEquals("PM", text(second, R.id.am_pm));
        // An alarm with a null label shows as Alarm.
        assertEquals("Alarm", text(second, R.id.label));
        assertEquals(View.GONE, second.findViewById(R.id.daysOfWeek).getVisibility());

        // Clicking a row ticks its check box. OK then writes the song's content URI into the alert
        // of that alarm only.
        second.performClick();
        assertTrue(((CheckBox) second.findViewById(R.id.alarmButton)).isChecked());
        alarms.findViewById(R.id.alarm_okbtn).performClick();
        long bravo = MusicUtils.getAllSongs(app)[1];
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + bravo)
                .toString(), alert(cr, late));
        assertNull(alert(cr, early));
        assertEquals("Bravo set as alarm tone", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.isFinishing());
    }

    private static boolean[] ticks(LocalSettingActivity settings) {
        ListView rows = settings.findViewById(R.id.setting_list);
        boolean[] ticks = new boolean[rows.getChildCount()];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = ((CheckBox) rows.getChildAt(i).findViewById(R.id.check_box)).isChecked();
        }
        return ticks;
    }

    @Test
    public void settingsAreKeptAndRead() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.menu_play_setting);
        LocalSettingActivity settings = opened(LocalSettingActivity.class);
        // shake to change song, desk lyrics, automatic lyric download, sleep mode, network prompt
        assertEquals("[false, false, false, false, true]",
                Arrays.toString(ticks(settings)));
        ListView rows = settings.findViewById(R.id.setting_list);
        // Rows 0 and 1 are ticked by clicking the whole row, rows 2 and 4 by clicking the check
        // box. Each setting is then read back through the app's own accessor.
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        rows.getChildAt(2).findViewById(R.id.check_box).performClick();
        rows.getChildAt(4).findViewById(R.id.check_box).performClick();
        // The shake setting is kept in system settings, with 1 meaning on.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "motion_shake_next_song"));
        assertTrue(DeskLrcController.isDeskLrcMode(app));
        assertTrue(LyricLoader.isAutoDownloadOn(app));
        assertFalse(OnlineMusicUtils.isShowNetWorkDialog(app));

        shadowOf(main).clickMenuItem(R.id.menu_play_setting);
        settings = opened(LocalSettingActivity.class);
        // The reopened screen reads the saved values: the first three are now on and the network
        // prompt is off.
        assertEquals("[true, true, true, false, false]", Arrays.toString(ticks(settings)));

        // Sleep mode for one minute stops a song that repeats.
        MusicUtils.playsongonly(app, MusicUtils.getAllSongs(app), 0);
        // Mode 3 replays the song at each end, so only the timer can stop playback.
        MusicUtils.sService.setPlayMode(3);
        ((ListView) settings.findViewById(R.id.setting_list)).getChildAt(3).performClick();
        // Row 3, sleep mode, asks for minutes in a dialog whose field starts at 30.
        AlertDialog minutes = dialog();
        EditText edit = (EditText) shadowOf(minutes).getView();
        assertEquals("30", edit.getText().toString());
        edit.setText("1");
        minutes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // At 59 s the repeating song still plays; by 61 s the one-minute timer has stopped it and
        // finished the settings screen.
        idleFor(59000);
        assertTrue(MusicUtils.sService.isPlaying());
        idleFor(2000);
        assertFalse(MusicUtils.sService.isPlaying());
        assertTrue(settings.isFinishing());
    }

    /** Installs another app's activity that answers action. */
    private static ComponentName install(Application app, String action) {
        // Package and class are both built from action: action x gives package x and class
        // x.Activity.
        ComponentName c = new ComponentName(action, action + ".Activity");
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit startActivity intents resolve only to
        // activities whose filters include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        return c;
    }

    @Test
    public void mainMenuEffectsPlayModeAndFeedback() throws Exception {
        start();
        MusicUtils.playsongonly(app, MusicUtils.getAllSongs(app), 0);
        // The menu is built by hand so onPrepareOptionsMenu can run again after the feedback app
        // is installed.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_feedback).isVisible());
        assertFalse(menu.findItem(R.id.menu_rate).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_play_mode));
        AlertDialog modes = dialog();
        // Position 0 is checked first. Item 3 then selects play mode 3.
        assertEquals(0, modes.getListView().getCheckedItemPosition());
        shadowOf(modes).clickOnItem(3);
        assertEquals(3, MusicUtils.sService.getPlayMode());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_effectspanel));
        // With no effects panel installed, the menu item shows a toast and starts nothing.
        assertEquals(app.getString(R.string.no_effects), ShadowToast.getTextOfLatestToast());
        // A feedback app installed.
        ComponentName feedback = install(app, "com.melrolia.customerfeedback.appFeedback");
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_feedback).isVisible());
        assertFalse(menu.findItem(R.id.menu_rate).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_feedback));
        // resolveActivity shows that the sent intent reaches the installed feedback activity. Its
        // FeedbackSet bundle carries the app's package name.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(feedback.getClassName(),
                app.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        assertEquals("com.melrolia.music",
                sent.getBundleExtra("FeedbackSet").getString("PKG_NAME"));
    }

    @Test
    @Config(application = EffectsPanelDevice.class)
    public void effectsPanelOpensOnThePlayersSession() throws Exception {
        start();
        MusicUtils.playsongonly(app, MusicUtils.getAllSongs(app), 0);
        shadowOf(main).clickMenuItem(R.id.menu_effectspanel);
        Intent effects = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, effects.getAction());
        // The default of -1 makes the check fail when the session extra is missing.
        assertEquals(MusicUtils.sService.getAudioSessionId(),
                effects.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    @Test
    public void playsFileOpenedByAnotherApp() throws Exception {
        File music = start();
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(music, "b.mp3")), "audio/mpeg");
        ResolveInfo player = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MediaPlaybackActivity.class.getName(), player.activityInfo.name);
        // The intent is aimed at the resolved activity, as the system does after resolving. setup
        // and the idle that follows start playback.
        Robolectric.buildActivity(MediaPlaybackActivity.class,
                view.setClassName(app, player.activityInfo.name)).setup();
        idleFor(0);
        assertTrue(MusicUtils.sService.isPlaying());
        assertEquals("Bravo", MusicUtils.sService.getTrackName());
    }
}
