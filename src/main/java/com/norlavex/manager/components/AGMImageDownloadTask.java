/*
 * Fetches one image over HTTP on AsyncTask's background thread and hands it back on the main
 * thread. execute(url) passes the URL to doInBackground, which stores it in the url field.
 * onPostExecute then gives that URL to the callback together with the decoded bitmap.
 */
package com.norlavex.manager.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.norlavex.manager.utils.AGMDebugUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the main thread; the callback gets the bitmap (null on failure) and the
 * URL it came from, on the main thread.
 */
@SuppressWarnings("deprecation")
public class AGMImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageLoadedCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in that order,
     * so the callback sees this task's own URL.
     */
    private String url;

    public interface ImageLoadedCallback {
        void loaded(Bitmap bitMap, String url);
    }

    public AGMImageDownloadTask(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading get ten seconds each. A stalled server then ends in the catch
            // block with a null bitmap instead of a task that never finishes.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream is = connection.getInputStream();
            // decodeStream returns null for data that is not an image, and the callback receives
            // that null just as it would for a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            AGMDebugUtil.logErrorPrint("AGMImageDownloadTask:download failed " + url);
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.loaded(bitmap, url);
        }
    }
}
