/*
 * A favorites screen with two pages, local and online, held in a ViewPager, with two tab labels
 * above it that switch pages when clicked and are restyled to match the current page. When
 * MediaPlaybackService.IS_INTERNATIONAL is set, the adapter reports one page, the tab bar is
 * hidden and no page-change listener is attached, so highlighting runs only once, when the view is
 * built. Selecting the online page while connected and logged in asks FavoriteManager for the full
 * favorite list and notifies the static listener given to setListener. The autoplay menu item is
 * hidden on the online page, and a click on it is forwarded to the local page's fragment.
 */
package com.melrolia.music.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.R;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.utls.MusicLog;

public class MyFavoriteFragment extends Fragment{
    private Context mContext;
    MyAdapter mAdapter;
    ViewPager mViewPager;
    
    /**
     * Number of pages when IS_INTERNATIONAL is false.
     */
    private static int TOTAL_TAB = 2;
    
    private TextView mLocalFavBtn;
    private TextView mOnlineFavBtn;
    /**
     * Captured in onPrepareOptionsMenu, so it stays null until the menu is prepared;
     * highlightBtnBaseOnCurrPage checks for null for that reason.
     */
    private MenuItem mAutoPlayItem;
    
    private View mLocalMark;
    private View mOnlineMark;
    
    private MusicAccountManager mAccountManager;
    /**
     * Static, so one listener is shared by every instance and stays until setListener replaces it.
     */
    private static SwitchToFavoriteFragment mListener;
    /**
     * Assigned in MyAdapter.getItem and refreshed from the pager in onOptionsItemSelected,
     * which forwards autoplay to it.
     */
    private static Fragment mLocalFragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }
    
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.my_favorite, container, false);
        initLists(view);
        // initLists must run first, because initSecondTitle reads mViewPager.getCurrentItem() and
        // would fail on a null pager.
        initSecondTitle(view);
        
        return view;
    }
    
    private void initLists(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.fav_pages);
        mAdapter = new MyAdapter(getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // With a single page there is nothing to switch to, so page changes drive highlighting
        // only in the two-page layout.
        if(!MediaPlaybackService.IS_INTERNATIONAL)
            mViewPager.setOnPageChangeListener(mPageChangeListener);
    }
    
    private void initSecondTitle(View view) {
        LinearLayout title_favorite = (LinearLayout)view.findViewById(R.id.title_favorite);
        mLocalFavBtn = (TextView) view.findViewById(R.id.btn_local_fav_page);
        mOnlineFavBtn = (TextView) view.findViewById(R.id.btn_online_fav_page);
        if(MediaPlaybackService.IS_INTERNATIONAL)
            title_favorite.setVisibility(View.GONE);
        mLocalFavBtn.setOnClickListener(mTabBtnClickListener);
        mOnlineFavBtn.setOnClickListener(mTabBtnClickListener);
        
        mLocalMark = view.findViewById(R.id.local_favorite_mark);
        mOnlineMark = view.findViewById(R.id.online_favorite_mark);
        
        // Applies the styling for the starting page, which is 0 for a freshly set adapter.
        highlightBtnBaseOnCurrPage(mViewPager.getCurrentItem());
    }
    /**
     * Position 0 styles the local tab and shows autoplay, and 1 styles the online tab and hides
     * it; any other value changes nothing.
     */
    private void highlightBtnBaseOnCurrPage(int curr) {
        if(curr == 0){
            if(null != mAutoPlayItem){
                mAutoPlayItem.setVisible(true);
            }
            mLocalFavBtn.setTextColor(this.getResources().getColor(R.color.local_download_title_hl));

            mOnlineFavBtn.setBackground(null);
            mOnlineFavBtn.setTextColor(this.getResources().getColor(R.color.local_download_title));

            mLocalMark.setVisibility(View.VISIBLE);
            mOnlineMark.setVisibility(View.INVISIBLE);
            
        } else if(curr == 1){
            if(null != mAutoPlayItem){
                mAutoPlayItem.setVisible(false);
            }
            mAccountManager = MusicAccountManager.getInstance(getActivity().getApplicationContext(), false);
            if(NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())
                    && null != mAccountManager && mAccountManager.isAccountLogin(2)) {
                FavoriteManager favManager = FavoriteManager.getInstance(getActivity().getApplicationContext());
                favManager.getAllFavoriteList();
                if(mListener!=null){
                    mListener.SwitchToFavorite();
                }
            }
            mOnlineFavBtn.setTextColor(this.getResources().getColor(R.color.local_download_title_hl));

            mLocalFavBtn.setBackground(null);
            mLocalFavBtn.setTextColor(this.getResources().getColor(R.color.local_download_title));
            
            mLocalMark.setVisibility(View.INVISIBLE);
            mOnlineMark.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Maps each tab label to its page index; the restyling then comes from onPageSelected rather
     * than from here.
     */
    private View.OnClickListener mTabBtnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_local_fav_page){
                mViewPager.setCurrentItem(0, true);
            }else if(v.getId() == R.id.btn_online_fav_page){
                mViewPager.setCurrentItem(1, true);
            }
            
        }
        
    };
    
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            highlightBtnBaseOnCurrPage(position);
        }
        
    };
    /**
     * Being static, it reaches the outer class's static fields (mLocalFragment, TOTAL_TAB) but no
     * instance state.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return MediaPlaybackService.IS_INTERNATIONAL ? 1 : TOTAL_TAB;
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            // Only positions 0 and 1 are requested for a count of 1 or 2; any other position falls
            // back to a local page.
            switch (pos) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when no fragment is attached for
                    // that position, so this reference is replaced only when a new local page is
                    // built.
                    mLocalFragment = new LocalFavoriteFragment();
                    fragment = mLocalFragment;
                    break;

                case 1:
                    fragment = new OnlineFavoriteFragment();
                    break;

                default:
                    mLocalFragment = new LocalFavoriteFragment();
                    fragment = mLocalFragment;
                    break;
            }
            return fragment;
        }
    }
    
    public interface SwitchToFavoriteFragment {
        public void SwitchToFavorite();
    }
  
    public static void setListener(SwitchToFavoriteFragment listener){
        mListener=listener;
    }
    
    public void onPrepareOptionsMenu(Menu menu) {
        mAutoPlayItem = menu.findItem(R.id.menu_autoplay);
        // Only hides the item; when the user returns to page 0, highlightBtnBaseOnCurrPage makes
        // it visible again.
        if(null != mAutoPlayItem && mViewPager.getCurrentItem() == 1){
            mAutoPlayItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Autoplay counts as handled even when no local fragment is found.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_autoplay:
                // The local page comes from the pager, which builds it if it is not there yet.
                mAdapter.startUpdate(mViewPager);
                // instantiateItem returns the fragment already attached for position 0, or calls
                // getItem to build one, so the stored reference matches the page actually shown.
                mLocalFragment = (Fragment) mAdapter.instantiateItem(mViewPager, 0);
                mAdapter.finishUpdate(mViewPager);
                if(null != mLocalFragment){
                    mLocalFragment.onOptionsItemSelected(item);
                } else {
                    MusicLog.e("MyFavoriteFragment", "onOptionsItemSelected menu_autoplay but mLocalFragment is null");
                }
                break;

            default:
                // Every other item goes to the default Fragment handling, whose result is
                // returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }
}
