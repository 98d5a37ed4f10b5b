package com.norlavex.manager.components;

import android.content.Context;

import com.norlavex.manager.views.AGMWatcherView;

/**
 * Holds the god mode's floating log icon and window. AGMWatcherService creates the view; the game's
 * life cycle shows and hides it. Calls before init do nothing.
 */
public class AGMFloatManager {
    private static AGMFloatManager instance = null;
    private AGMWatcherView watcherView = null;

    private AGMFloatManager() {
    }

    public static synchronized AGMFloatManager getInstance() {
        if (instance == null) {
            instance = new AGMFloatManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (watcherView == null) {
            watcherView = new AGMWatcherView();
        }
        watcherView.init(context);
    }

    public void showFloatView() {
        if (watcherView != null) {
            watcherView.showFloatView();
        }
    }

    public void onResume() {
        if (watcherView != null) {
            watcherView.onResume();
        }
    }

    public void onPause() {
        if (watcherView != null) {
            watcherView.hideFloatView();
        }
    }

    public void onDestroy() {
        if (watcherView != null) {
            watcherView.onDestroy();
        }
    }
}
