/*
 * Plays a single video full screen and closes itself when playback ends, when the optional skip
 * button is pressed, or when the launch extras are unusable. onCreate reads the "videourl" string
 * and "isshowbtn" int extras. videoInit then binds the view and the skip button, and playVideo
 * hands the parsed Uri to AGMVideoView with this activity as the finish callback. mIsShowBtn is
 * set once from the extras and controls both whether the skip button shows and whether Back is
 * honoured. An orientation listener flips between landscape and reverse landscape as the device
 * turns.
 */
package com.norlavex.manager.performances;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;

import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMResUtil;
import com.norlavex.manager.utils.AGMStringUtil;
import com.norlavex.manager.views.AGMVideoView;

public class AGMVideoPlayActivity extends Activity implements View.OnClickListener, AGMVideoView.EglsVideoEventCallBack {
    // 播放url
    private String mVideoUrlStr = "";
    // 是否显示返回按钮
    private boolean mIsShowBtn = false;

    //video
    private AGMVideoView mVideoView = null;
    private Button backBtn = null;
    private int backBtnId = 0;
    private OrientationEventListener mOrientationListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AGMResUtil.getLayoutId(this, "egls_agm_video_layout"));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            OrientationEventListener tempOrientationListener = new OrientationEventListener(
                    this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    updateRequestedOrientation(orientation);
                }
            };

            // Only a listener that can detect orientation is enabled and kept; otherwise
            // mOrientationListener stays null and onDestroy skips disabling it.
            if (tempOrientationListener.canDetectOrientation()) {
                tempOrientationListener.enable();
                mOrientationListener = tempOrientationListener;
            }
        }

        Intent videoIntent = getIntent();

        try {
            // 取播放url
            mVideoUrlStr = videoIntent.getStringExtra("videourl");
            // 取是否显示退出按钮
            int isshowbtn = videoIntent.getIntExtra("isshowbtn", 0);

            // Any value other than 0 or 1 falls through and leaves mIsShowBtn at its default
            // false, so the button stays hidden.
            switch (isshowbtn) {
                case 0:
                    mIsShowBtn = false;
                    break;
                case 1:
                    mIsShowBtn = true;
                    break;
            }

            AGMDebugUtil.logPrint("mVideoUrlStr:" + mVideoUrlStr);

            // A blank URL closes the activity before videoInit runs, so the views are never looked
            // up.
            if (AGMStringUtil.isStringBlank(mVideoUrlStr)) {
                AGMDebugUtil.logPrint("mVideoUrlStr is blank");
                finish();
            } else {
                // 初始化视频界面
                videoInit();
                // 播放视频
                playVideo();
            }
        } catch (Exception e) {
            // Because the try block also covers videoInit and playVideo, an exception while
            // starting playback lands here too and closes the activity.
            AGMDebugUtil.logPrint("EglsVideoPlayActivity get parameter is error");
            finish();
        }
    }

    /**
     * Must run after setContentView, since both views are found by id in the inflated layout;
     * backBtnId is kept so onClick can match it.
     */
    private void videoInit() {
        mVideoView = (AGMVideoView) findViewById(AGMResUtil.getId(this, "egls_videoview"));
        backBtnId = AGMResUtil.getId(this, "egls_skip");
        backBtn = (Button) findViewById(backBtnId);
        if (mIsShowBtn) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(this);
        } else {
            backBtn.setVisibility(View.GONE);
        }
    }

    private void playVideo() {
        Uri playAddr;
        playAddr = Uri.parse(mVideoUrlStr); // 设置播放文件地址

        if (playAddr != null) {
            mVideoView.playVideo(playAddr, this); // 视频开始播放
        } else {
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        // Compares against the id stored in videoInit; clicks from any other view are ignored.
        if (v.getId() == backBtnId) {
            AGMDebugUtil.logPrint("play skip");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // However the activity finishes, the orientation listener stops with it.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public void playFinishCallback() {
        AGMDebugUtil.logPrint("play finish");
        finish();
    }

    @Override
    public void onBackPressed() {
        // With no skip button, Back is swallowed so the video cannot be dismissed early; playback
        // then ends through playFinishCallback.
        if (mIsShowBtn) {
            super.onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void updateRequestedOrientation(int rotation) {
        // Only acts when the requested orientation is already landscape or reverse landscape. For
        // example, if it is landscape and the sensor reports 90 (inside 70..110), it switches to
        // reverse landscape; if it is reverse landscape and the sensor reports 270, it switches
        // back.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (rotation >= 70 && rotation <= 110) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if (rotation >= 250 && rotation <= 290) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
