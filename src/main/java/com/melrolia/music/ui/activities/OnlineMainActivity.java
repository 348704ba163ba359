/*
 * Serves as the base for the online screens. Each time the options menu is prepared, it hides the
 * autoplay and refresh items and places a logo view at the right, vertically centred, in the
 * action bar. mActionBar is inherited from ControllBarActivity.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melrolia.music.R;

public class OnlineMainActivity extends ControllBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem AutoPlayItem = menu.findItem(R.id.menu_autoplay);
        // Autoplay is hidden only when the menu contains it.
        if (AutoPlayItem != null) {
            AutoPlayItem.setVisible(false);
        }
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setVisible(false);

        // This runs on every menu preparation, so a new logo view is inflated each time and
        // replaces the previous custom view.
        mActionBar.setDisplayShowCustomEnabled(true);
        View customView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.baidu_logo, null);
        mActionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        return super.onPrepareOptionsMenu(menu);
    }

}
