/*
 * Shows a grid of ten online charts and opens the detail screen for the one tapped. onStart
 * rebuilds the grid data from icon and title resources. onItemClick maps the grid position to the
 * chart type id at the same index in mTopListType and passes it as the "PLAYLIST_DETAILS_ID"
 * extra.
 */
package com.melrolia.music.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.utils.NetworkUtil;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.OnlineTopDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineToplistsFragment extends SubFragment implements AdapterView.OnItemClickListener {

    private GridView mGridView;
    private SimpleAdapter mGridAdapter;
    /**
     * Order must match the addItem calls in onStart. For example, position 2 is the rock entry and
     * sends "11".
     */
    private String[] mTopListType = {"1", "2", "11", "12", "14", "7", "8", "16", "17", "18"};
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_toplists, container, false);

        mGridView = (GridView) view.findViewById(R.id.online_top_grid);
        mGridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onStart() {

        // The data is rebuilt on every start. mGridView comes from onCreateView, which runs before
        // onStart.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        addItem(list, R.drawable.image_music_list_newsongs, R.string.new_songs);
        addItem(list, R.drawable.image_music_list_hotsongs, R.string.hot_songs);
        addItem(list, R.drawable.image_music_list_rock, R.string.rock_songs);
        addItem(list, R.drawable.image_music_list_jazz, R.string.jaz_songs);
        addItem(list, R.drawable.image_music_list_play, R.string.film_songs);
        addItem(list, R.drawable.image_music_list_amazing, R.string.mtv_songs);
        addItem(list, R.drawable.image_music_list_billboard, R.string.billboard_songs);
        addItem(list, R.drawable.image_music_list_risechinese, R.string.up_fast_chinese_songs);
        addItem(list, R.drawable.image_music_list_riseenglish, R.string.up_fast_westen_songs);
        addItem(list, R.drawable.image_music_list_hitochinese, R.string.hitto_chinese_songs);

        // The keys "icon" and "title" map in order to R.id.online_icon and R.id.online_title in
        // each grid cell.
        mGridAdapter = new SimpleAdapter(getActivity(), list, R.layout.online_toplist_item, new String[] {
                "icon", "title"
        }, new int[] {
                R.id.online_icon, R.id.online_title
        });

        mGridView.setAdapter(mGridAdapter);
        super.onStart();
    }

    /**
     * Adds one cell as a map holding the drawable id under "icon" and the resolved string under
     * "title".
     */
    private void addItem(List<Map<String, Object>> data, int resImg, int res) {

        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put("icon", resImg);
        temp.put("title", getString(res));
        data.add(temp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Without a network, a toast is shown and the detail screen still opens.
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            showToast(R.string.network_not_available);
        }

        Intent intent = new Intent(getActivity(), OnlineTopDetailActivity.class);
        intent.putExtra("PLAYLIST_DETAILS_ID", mTopListType[position]);
        startActivity(intent);
    }

    private void showToast(final int resourceId) {

        // Posted as a Runnable to SubFragment's mHandler, which runs the callback and not
        // handleMessage, so the unknown-message branch is never reached. A single Toast is created
        // once and its text replaced on later calls.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                String showMessage = getString(resourceId);
                if (mToast == null) {

                    mToast = Toast.makeText(getActivity(), showMessage, Toast.LENGTH_SHORT);
                }
                mToast.setText(showMessage);
                mToast.show();
            }
        });
    }
}
