package com.melrolia.music.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LocalActivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.music.DeviceHost;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.MainActivity;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A user's steps through the app's screens, for the tests. */
public final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() throws Exception {
        return DeviceHost.startApp().get();
    }

    /** Picks a drawer entry (0 My Music, 1 Local) and returns that tab's activity. */
    public static Activity tab(MainActivity main, int position) throws Exception {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle();
        Field f = MainActivity.class.getDeclaredField("mLocalActivityManager");
        f.setAccessible(true);
        return ((LocalActivityManager) f.get(main)).getCurrentActivity();
    }

    /** The fragment's list (a DataList's, or the page itself). */
    public static ListView list(Fragment page) {
        View v = page.getView();
        return v instanceof ListView ? (ListView) v : (ListView) v.findViewById(R.id.list);
    }

    static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of view id in every row (a list's footers left out). */
    static List<String> rows(AbsListView list, int id) {
        List<String> out = new ArrayList<String>();
        int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
        for (int i = 0; i < list.getAdapter().getCount() - footers; i++) {
            out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return out;
    }

    static void click(View row, int id) {
        row.findViewById(id).performClick();
        idle();
    }

    static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the latest dialog's list. */
    static void choose(int position) {
        ListView items = dialog().getListView();
        items.performItemClick(null, position, position);
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Long-presses a shown row of the list (a context menu, or the list's own long-press). */
    static void longPress(AbsListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
    }

    /** Types into the latest dialog's own text field, then confirms. */
    static void typeAndConfirm(String text) {
        android.widget.EditText field = (android.widget.EditText) shadowOf(dialog()).getView();
        field.setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The Local tab's page of that class (songs, artists, albums, genres or folders). */
    public static <T extends Fragment> T page(Activity local, Class<T> clazz) {
        Fragment pages = local.getFragmentManager().findFragmentById(R.id.base);
        for (Fragment f : pages.getChildFragmentManager().getFragments()) {
            if (f.getClass() == clazz) {
                return clazz.cast(f);
            }
        }
        throw new AssertionError(clazz + " not shown");
    }
}
