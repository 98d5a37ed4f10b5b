package com.norlavex.manager.bean;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress bar dialog for releasing the game resources, counting 0 to max.
 */
@SuppressWarnings("deprecation")
public class AGMProgress extends ProgressDialog {

    public AGMProgress(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
    }
}
