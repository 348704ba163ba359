/*
 * Shows five local-music list pages (songs, artists, albums, genres, folders) in a swipeable pager
 * under a row of five text tabs, each tab with a mark view beneath it. The index order 0 to 4 is
 * shared by the adapter, the tab click handler and the highlight method, so all three must change
 * together. Swipes reach the highlight method through the page-change listener. Tab clicks only
 * move the pager, and the resulting page selection then updates the highlight. The pager has to
 * exist before the tabs are set up, because tab setup reads its current page.
 */
package com.melrolia.music.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrolia.music.R;

public class LocalMainFragment extends Fragment {

    ViewPager mViewPager;
    TabHost mTabHost;
    private Context mContext;
    private TextView mAllSongsBtn;
    private TextView mArtistBtn;
    private TextView mFolderBtn;
    private TextView mGenresBtn;
    private TextView mAlbumBtn;
    private View mMarkSong;
    private View mMarkArtist;
    private View mMarkAlbum;
    private View mMarkGenres;
    private View mMarkFolder;
    /**
     * Serves as both the adapter's page count and the pager's offscreen limit, so every page stays
     * loaded.
     */
    private static int TOTAL_TAB = 5;
    MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the application context taken from the host activity, which is attached by the
        // time onCreate runs.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.local_music, container, false);

        // Must run before initSecondTitle, which calls mViewPager.getCurrentItem() and would hit a
        // null pager otherwise.
        initLists(v);
        initSecondTitle(v);

        return v;

    }
    private void initLists( View v ) {

        mViewPager = (ViewPager)v.findViewById(R.id.local_type_pages);
        // The child fragment manager nests the page fragments inside this fragment, so they are
        // created, saved and destroyed along with it.
        mAdapter = new MyAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // With five pages and a limit of five, even page 0 keeps pages 1 to 4 alive, so switching
        // tabs never tears down a list.
        mViewPager.setOffscreenPageLimit(TOTAL_TAB);

    }

    /**
     * Gives the tab at index current the highlight colour and shows its mark, then resets the
     * other four tabs to the normal colour and hides their marks. For example, current 2
     * highlights the album tab and shows only mMarkAlbum. Any value outside 0 to 4 matches no
     * branch and leaves the tabs unchanged.
     */
    private void highlightBtnBaseOnCurrPage(int current) {
        if(current == 0) {
            mAllSongsBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
            mArtistBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mAlbumBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mGenresBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mFolderBtn.setTextColor(getResources().getColor(R.color.local_download_title));

            mMarkSong.setVisibility(View.VISIBLE);
            mMarkArtist.setVisibility(View.INVISIBLE);
            mMarkAlbum.setVisibility(View.INVISIBLE);
            mMarkGenres.setVisibility(View.INVISIBLE);
            mMarkFolder.setVisibility(View.INVISIBLE);
        }
        else if(current == 1) {
            mArtistBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
            mAllSongsBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mAlbumBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mGenresBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mFolderBtn.setTextColor(getResources().getColor(R.color.local_download_title));

            mMarkSong.setVisibility(View.INVISIBLE);
            mMarkArtist.setVisibility(View.VISIBLE);
            mMarkAlbum.setVisibility(View.INVISIBLE);
            mMarkGenres.setVisibility(View.INVISIBLE);
            mMarkFolder.setVisibility(View.INVISIBLE);
        }
        else if(current == 2) {
            mAlbumBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
            mAllSongsBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mArtistBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mGenresBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mFolderBtn.setTextColor(getResources().getColor(R.color.local_download_title));

            mMarkSong.setVisibility(View.INVISIBLE);
            mMarkArtist.setVisibility(View.INVISIBLE);
            mMarkAlbum.setVisibility(View.VISIBLE);
            mMarkGenres.setVisibility(View.INVISIBLE);
            mMarkFolder.setVisibility(View.INVISIBLE);
        }
        else if(current == 3) {
            mGenresBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
            mAllSongsBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mAlbumBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mArtistBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mFolderBtn.setTextColor(getResources().getColor(R.color.local_download_title));

            mMarkSong.setVisibility(View.INVISIBLE);
            mMarkArtist.setVisibility(View.INVISIBLE);
            mMarkAlbum.setVisibility(View.INVISIBLE);
            mMarkGenres.setVisibility(View.VISIBLE);
            mMarkFolder.setVisibility(View.INVISIBLE);
        }
        else if(current == 4) {
            mFolderBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
            mAllSongsBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mAlbumBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mGenresBtn.setTextColor(getResources().getColor(R.color.local_download_title));
            mArtistBtn.setTextColor(getResources().getColor(R.color.local_download_title));

            mMarkSong.setVisibility(View.INVISIBLE);
            mMarkArtist.setVisibility(View.INVISIBLE);
            mMarkAlbum.setVisibility(View.INVISIBLE);
            mMarkGenres.setVisibility(View.INVISIBLE);
            mMarkFolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the five tabs and their marks in the inflated layout and routes every tab click
     * through one shared listener.
     */
    private void initSecondTitle( View v ) {
        mAllSongsBtn = (TextView)v.findViewById(R.id.btn_allsongs_page);
        mArtistBtn = (TextView)v.findViewById(R.id.btn_artist_page);
        mAlbumBtn = (TextView)v.findViewById(R.id.btn_album_page);
        mGenresBtn = (TextView)v.findViewById(R.id.btn_genres_page);
        mFolderBtn = (TextView)v.findViewById(R.id.btn_folder_page);

        mAllSongsBtn.setOnClickListener(mTabBtnClickListener);
        mArtistBtn.setOnClickListener(mTabBtnClickListener);
        mAlbumBtn.setOnClickListener(mTabBtnClickListener);
        mGenresBtn.setOnClickListener(mTabBtnClickListener);
        mFolderBtn.setOnClickListener(mTabBtnClickListener);

        mMarkSong = v.findViewById(R.id.allsongs_mark);
        mMarkArtist = v.findViewById(R.id.artist_mark);
        mMarkAlbum = v.findViewById(R.id.album_mark);
        mMarkGenres = v.findViewById(R.id.genres_mark);
        mMarkFolder = v.findViewById(R.id.folder_mark);

        // A new pager starts at item 0, so the songs tab is highlighted first. If the pager is
        // already on another item, that tab is highlighted instead.
        highlightBtnBaseOnCurrPage(mViewPager.getCurrentItem());
    }

    /**
     * Only page selection matters here; scroll progress and scroll-state changes are ignored.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        // Fires after a swipe and also after setCurrentItem from a tab click, so this is the
        // single place where the tab highlight is updated.
        public void onPageSelected(int position) {
            highlightBtnBaseOnCurrPage(position);
        }
    };

    /**
     * Maps the clicked view's id to its page index and scrolls to it smoothly. An unknown id does
     * nothing, and the highlight follows later through onPageSelected.
     */
    private View.OnClickListener mTabBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId()== R.id.btn_allsongs_page){
                mViewPager.setCurrentItem(0,true);
            } else if(view.getId()== R.id.btn_artist_page){
                mViewPager.setCurrentItem(1,true);
            } else if(view.getId()== R.id.btn_album_page){
                mViewPager.setCurrentItem(2,true);
            } else if(view.getId()== R.id.btn_genres_page){
                mViewPager.setCurrentItem(3,true);
            } else if(view.getId()== R.id.btn_folder_page){
                mViewPager.setCurrentItem(4,true);
            }
        }
    };

    /**
     * Static, so it holds no reference to the enclosing fragment. It reads only the static
     * TOTAL_TAB.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TOTAL_TAB;
        }

        @Override
        public android.app.Fragment getItem(int current) {
            // Each of the five page classes is assigned here and returned as a Fragment, so the
            // type must be a Fragment subclass shared by all of them.
            SubFragment fragment;

            switch (current) {
                case 0:
                    fragment = new LocalSongsFragment();
                    break;

                case 1:
                    fragment = new LocalArtistsFragment();
                    break;

                case 2:
                    fragment = new LocalAlbumsFragment();
                    break;

                case 3:
                    fragment = new LocalGenresFragment();
                    break;

                case 4:
                    fragment = new LocalFolderFragment();
                    break;

                // Positions other than 0 to 4 fall back to a new songs list. Since getCount
                // returns TOTAL_TAB, the pager only asks for 0 to 4.
                default:
                    fragment = new LocalSongsFragment();
                    break;
            }

            return fragment;

        }

    }

}
