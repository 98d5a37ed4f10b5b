/*
 * Detects screenshots by watching media-store changes. Each onChange while resumed queries only
 * the newest image by DATE_ADDED. That image is reported only if its path or name contains
 * "screenshot", it was added at most 10 seconds ago, and its id differs from the last one
 * reported. onResume and onStop switch reporting on and off; while stopped the observer still gets
 * changes but ignores them.
 */
package com.norlavex.manager.components;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.norlavex.manager.bean.AGMMedia;
import com.norlavex.manager.utils.AGMDebugUtil;

import java.util.Locale;

/**
 * Watches the media store's images. When a new image whose path or name says "screenshot" appears
 * while the game is resumed, the handler gets message `what` with the image as an AGMMedia.
 */
public class AGMScreenshotContentObserver extends ContentObserver {
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE};
    // An image added longer ago than this is not a screenshot just taken
    private static final long MAX_AGE_SECONDS = 10;

    private final Context context;
    private final Handler handler;
    private final int what;
    private boolean isResumed = false;
    /**
     * -1 matches no media-store id, so the first qualifying image is reported. Later changes for
     * the same id are dropped, because one image can fire onChange several times.
     */
    private long lastReportedId = -1;

    public AGMScreenshotContentObserver(Context context, Handler handler, int what) {
        // Passing the handler to the superclass makes onChange run on that handler's thread.
        super(handler);
        this.context = context;
        this.handler = handler;
        this.what = what;
    }

    public void onResume() {
        isResumed = true;
    }

    public void onStop() {
        isResumed = false;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (!isResumed) {
            return;
        }
        AGMMedia media = queryLatestImage();
        if (media == null || media.getId() == lastReportedId) {
            return;
        }
        // Lowercasing with Locale.US makes the match ignore case in every default locale, so for
        // example "Screenshot_1.png" matches.
        String path = (media.getData() + "/" + media.getDisplayName()).toLowerCase(Locale.US);
        // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000. An image added 12
        // s ago gives an age of 12 and is ignored.
        long age = System.currentTimeMillis() / 1000 - media.getDateAdded();
        if (path.contains("screenshot") && age <= MAX_AGE_SECONDS) {
            // Recorded before the message is sent, so a repeated change for the same image fails
            // the id check above.
            lastReportedId = media.getId();
            AGMDebugUtil.logPrint("screenshot taken: " + media.getData());
            handler.obtainMessage(what, media).sendToTarget();
        }
    }

    private AGMMedia queryLatestImage() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // Sorting by DATE_ADDED DESC puts the newest image in the first row, and only that row
            // is read.
            cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // The column indexes 0 to 4 follow the order of PROJECTION.
            return new AGMMedia(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getString(4));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
