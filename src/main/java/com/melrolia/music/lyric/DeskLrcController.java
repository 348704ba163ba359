package com.melrolia.music.lyric;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.R;

/**
 * Shows lyrics over other apps, with a control panel attached above or below the lyric view. Both
 * are windows added through the WindowManager.
 */
public class DeskLrcController {
    
    protected final static String TAG = "DeskLrcController";
    static public final String SETTING_PREF_DESK_LRC = "isDeskLrc";
    public static final String KEY_DESK_LRC = "desklrc_key";
    
    /**
     * Stays 0 if the reflective lookup below fails.
     */
    public static int sStatusBarHeightDimenId;
    static {
        try {
            // Reads the internal dimen resource id by reflection. Any failure is only printed, and
            // the id keeps its default.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object instance = clazz.newInstance();
            /* 1.get status_bar_height field
             * 2.get field's value
             * 3.toString and Integer.parseInt to get a int type result
             * 4.assign to the static sStatusBarHeightDimenId
             */
            sStatusBarHeightDimenId = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(instance).toString());
            Log.d(TAG, "@static sStatusBar = " + sStatusBarHeightDimenId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WindowManager mWindowManager;
    private boolean mIsPanelShown;
    private DeskLrcView mDeskLrcView;
    private View mDeskLrcPanel;
    private int mPanelIconSize;
    private MediaPlaybackService mService;

    /**
     * constructor, use the WindowManager to control the desk lrc panel and desk lrc view
     * @param service the music service which use the desk lrc controller
     * @param wm the window manager which create the desk lrc panel and view
     */
    public DeskLrcController(MediaPlaybackService service, WindowManager wm) {
        mService = service;
        mWindowManager = wm;
        // Only the icon height is used, to offset the panel from the lyric view.
        Bitmap bitmap = BitmapFactory.decodeResource(mService.getResources(),R.drawable.desklrc_music);
        mPanelIconSize = bitmap.getHeight();
        Log.d(TAG, "@DeskLrcController mPanelIconSize = " + mPanelIconSize);
        initDeskLrcView();//initialize desk lrc view layout params
        
        inflatePanel();//inflate desk lrc panel, initialize the button listener
        getDeskLrcView().setListener(new DeskLrcView.MyOnDeskLrcEventListener() {
        	
            @Override
            public void onClick() {
                Log.d(TAG, "onClick");
                // A click toggles the panel.
                if (mIsPanelShown) {//stop the panel display logic
                    hidePanel();
                } else {
                    /**
                     * 0.check if the mediaplayback is in foreground
                     * 1.get the y position for the panel
                     * 2.execute show panel
                     */
                    if (!MediaPlaybackService.isMusicForeground()) {
                        int y = getPanelYPosition();
                        showPanel(y); //to show the control panel
                    }
                }
            }
            
            @Override
            public void onConfigurationChanged() {
            	/**
            	 * 1.check if the panel is shown now
            	 * 2.update panel if it is shown
            	 */
                if (mIsPanelShown ) {
                    int y = getPanelYPosition();
                    updatePanel(y);
                }
            }
        });
    }
    
    /**
     * get the y position of the panel which control the desk lrc view
     * @return the y position
     */
    private int getPanelYPosition(){
        int y = 0;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getDeskLrcView()
                .getLayoutParams();
        // In the lower half, the panel sits one icon height above the view. In the upper half, it
        // sits just below the view. For example, a view at y=800 with a 64 px icon puts the panel
        // at 736, and a view at y=100 that is 120 px tall puts it at 220.
        if (getDeskLrcView().isInLowHalfScreen()) {
        	//in low half screen
            y = lp.y - mPanelIconSize;
        } else {
        	//in high half screen
            y = lp.y + getDeskLrcView().getHeight();
        }
        return y;
    }
    /**
     * initiate the desk lrc panel and set the icon listener.
     * the playback buttons send commands to the music service to control the playback.
     */
    private void inflatePanel() {
        final LayoutInflater inflater = (LayoutInflater) mService
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because it is added straight to the WindowManager.
        mDeskLrcPanel = inflater.inflate(R.layout.desk_lyric_panel, null);
        ImageButton gotoMsc = (ImageButton) mDeskLrcPanel.findViewById(R.id.desk_lyric_music);
        ImageButton preBtn = (ImageButton) mDeskLrcPanel.findViewById(R.id.desk_lyric_pre);
        ImageButton pauseBtn = (ImageButton) mDeskLrcPanel.findViewById(R.id.desk_lyric_pause);
        ImageButton nextBtn = (ImageButton) mDeskLrcPanel.findViewById(R.id.desk_lyric_next);
        ImageButton hideBtn = (ImageButton) mDeskLrcPanel.findViewById(R.id.desk_lyric_hide);
        gotoMsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The lyric view is paused before the player activity opens.
            	getDeskLrcView().pause();
                // NEW_TASK is required to start an activity from a service context. CLEAR_TOP
                // brings an existing player instance to the top of its task.
                Intent i = new Intent(mService, MediaPlaybackActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mService.startActivity(i);
            }
        });
        preBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(mService, MediaPlaybackService.class);
                // Playback buttons send the service a start intent carrying a command extra.
                i.setAction("com.android.music.musicservicecommand");
                i.putExtra("command", "previous");
                mService.startService(i);
            }
        });
        pauseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(mService, MediaPlaybackService.class);
                i.setAction("com.android.music.musicservicecommand");
                i.putExtra("command", "togglepause");
                mService.startService(i);
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(mService, MediaPlaybackService.class);
                i.setAction("com.android.music.musicservicecommand");
                i.putExtra("command", "next");
                mService.startService(i);
            }
        });
        hideBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hide turns desk lyric mode off in preferences, then removes the panel and hides
                // the view.
                setDeskLrcMode(mService, false);
                hidePanel();
                setLrcVisible(false);
            }
        });
    }
    
    /**
     * initiate the desk lrc view
     */
    public void initDeskLrcView() {
        // Receives the status bar dimen id, which is 0 if the reflection failed.
        setDeskLrcView(new DeskLrcView(mService, sStatusBarHeightDimenId));
        getDeskLrcView().initView();
    }
    
    /**
     * to show the desk lrc panel
     * param y is the y position of the panel
     * void
     */
    public void showPanel(int y) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        /**
         * 1.layout params type: TYPE_SYSTEM_ALERT
         * 2.layout params flags: FLAG_NOT_FOCUSABLE|FLAG_NOT_TOUCH_MODAL|FLAG_FULLSCREEN
         * 3.layout gravity: Gravity.LEFT|Gravity.TOP
         * 4.x,y
         */
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable and not touch-modal, so touches outside the panel pass to the windows
        // below.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.format = PixelFormat.RGBA_8888;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = 0;
        lp.y = y;
        // A view can be added only once. The click handler checks mIsPanelShown before calling
        // this.
        mWindowManager.addView(mDeskLrcPanel, lp);
        // The lyric view cannot be dragged while the panel is shown.
        getDeskLrcView().setMovable(false);
        mIsPanelShown = true;
    }

    /**
     * update desk panel view and layout params
     * void
     */
    public void updatePanel(int y) {
    	//update panel view use set view layout params
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mDeskLrcPanel
                .getLayoutParams();
        lp.y = y;
        // Valid only while the panel is attached; onConfigurationChanged checks mIsPanelShown
        // first.
        mWindowManager.updateViewLayout(mDeskLrcPanel, lp);
    }
    
    /**
     * remove the panel from the window if it is shown
     */
    public void hidePanel() {
        if (mIsPanelShown) {
            try {
                // removeView throws IllegalArgumentException if the panel is not attached. It is
                // caught, so the state below is still reset.
                mWindowManager.removeView(mDeskLrcPanel);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            getDeskLrcView().setMovable(true);
            mIsPanelShown = false;
        }
    }
    
    /**
     * Removes the desk lrc view from the window, invoke {@link WindowManager#removeView(View)} 
     * void
     */
    public void removeDeskLrcView() {
        // The lyric view must be attached, or removeView throws.
        mWindowManager.removeView(getDeskLrcView());
    }

    /**
     * set the visibility of the desk lrc view
     * @param visible show desk lrc or not
     */
    public void setLrcVisible(boolean visible) {
        // Hiding the lyrics also removes the panel.
        if(!visible){
            if (mIsPanelShown) {
                hidePanel();
            }
        }
        
        if (mDeskLrcView != null) {
            mDeskLrcView.setVisible(visible);
            return;
        } 
    }

    /**
     * invalidate the desk lrc view so that it redraws the lyric
     * void
     */
    public void invalidate() {
        if (mDeskLrcView != null) {
            mDeskLrcView.invalidate();
        }
    }

    public void setDeskLrcView(DeskLrcView deskLrcView) {
        mDeskLrcView = deskLrcView;
    }

    public DeskLrcView getDeskLrcView() {
        return mDeskLrcView;
    }
    
    public void getLyricList() {
        if (mDeskLrcView != null) {
            mDeskLrcView.getLyricList();
        }
    }
    
    public void setHasLrc(boolean hasLrc) {
        if (mDeskLrcView != null) {
            mDeskLrcView.setHasLrc(hasLrc);
        }
    }
    
    public static boolean isDeskLrcMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
			"SettingPrefsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean(SETTING_PREF_DESK_LRC, false);
    }
	
    public static void setDeskLrcMode(Context context, boolean isDeskLrcMode) {
        SharedPreferences prefs = context.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but isDeskLrcMode sees the new value immediately.
        prefs.edit().putBoolean(SETTING_PREF_DESK_LRC, isDeskLrcMode).apply();
    }

}
