/*
 * Replaces Robolectric's shadows for Activity back presses, TabHost, TabSpec and
 * LocalActivityManager, so MainActivity's tabs show real activities in tests. EmbeddedActivities
 * keeps one ActivityController for each tab id. It builds the controller on the first
 * startActivity for that id and reuses it after that. It then passes each lifecycle call from the
 * parent activity on to every stored tab, in the order the tabs were first started.
 */
package com.melrolia.music;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's part of MainActivity's tabs, which Robolectric lacks: its TabHost shadow never
 * starts tab content, and its ActivityThread can't launch embedded activities. Here TabHost is the
 * platform's own, and LocalActivityManager runs each tab activity through an ActivityController,
 * handing its window to the tab and the parent's lifecycle on to it. Back, too, is the
 * platform's: it pops the fragment back stack before it finishes the activity.
 */
public class HostTabs {

    @Implements(Activity.class)
    public static class HostBack extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            // The back stack is popped only while the fragment state is not saved, because
            // FragmentManager refuses to pop after state is saved; if state is saved or nothing
            // was popped, the activity finishes.
            FragmentManager fm = realActivity.getFragmentManager();
            if (!fm.isStateSaved() && fm.popBackStackImmediate()) {
                return;
            }
            realActivity.finish();
        }
    }

    /**
     * Declares no methods of its own, so TabHost runs its own code except for what ShadowViewGroup
     * supplies.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Holds no methods, so TabSpec's own code runs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class EmbeddedActivities {
        /**
         * Keyed by tab id. LinkedHashMap keeps the order in which tabs were first started, and
         * every dispatch method walks that order.
         */
        private final Map<String, ActivityController<? extends Activity>> mActivities =
                new LinkedHashMap<String, ActivityController<? extends Activity>>();
        /**
         * Id given to the last startActivity call. It stays null until a tab starts, and
         * getCurrentActivity then returns null because no entry has a null key.
         */
        private String mCurrentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> controller = mActivities.get(id);
            // An id already started reuses its controller and ignores the new intent, so switching
            // back to a tab keeps the same activity instance.
            if (controller == null) {
                Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // Taken through create, start, postCreate and resume, so the tab's views exist
                // before its window is returned.
                controller = Robolectric.buildActivity(clazz, intent).create().start()
                        .postCreate(null).resume();
                mActivities.put(id, controller);
            }
            mCurrentId = id;
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = mActivities.get(id);
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return getActivity(mCurrentId);
        }

        @Implementation
        protected String getCurrentId() {
            return mCurrentId;
        }

        /**
         * Left empty because startActivity creates each tab, so the saved state is not passed on
         * to the tabs.
         */
        @Implementation
        protected void dispatchCreate(android.os.Bundle state) {
        }

        @Implementation
        protected void dispatchResume() {
            for (ActivityController<? extends Activity> c : mActivities.values()) {
                // Tabs that are already finishing are left out, so a finished tab is not resumed
                // again.
                if (!c.get().isFinishing()) {
                    c.resume();
                }
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            for (ActivityController<? extends Activity> c : mActivities.values()) {
                c.pause();
            }
        }

        @Implementation
        protected void dispatchStop() {
            for (ActivityController<? extends Activity> c : mActivities.values()) {
                c.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : mActivities.values()) {
                c.destroy();
            }
            // Clearing the map means a later startActivity with the same id builds a new
            // controller instead of reusing a destroyed one.
            mActivities.clear();
        }
    }
}
