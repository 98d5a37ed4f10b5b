/*
 * A VideoView that plays a URI at once and calls back when playback ends, so its caller learns
 * when the video has finished.
 */
package com.norlavex.manager.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video player view of egls_agm_video_layout; it reports the end of playback.
 */
public class AGMVideoView extends VideoView {

    public interface EglsVideoEventCallBack {
        void playFinishCallback();
    }

    public AGMVideoView(Context context) {
        super(context);
    }

    public AGMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playVideo(Uri uri, final EglsVideoEventCallBack callBack) {
        // The listener is set before start, so the end of this playback reaches callBack. A null
        // callBack makes the end a no-op, and each call replaces the earlier listener.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callBack != null) {
                    callBack.playFinishCallback();
                }
            }
        });
        setVideoURI(uri);
        // Focus is requested before start so the view gets key events while playing.
        requestFocus();
        start();
    }
}
