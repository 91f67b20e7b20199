/*
 * onCreate builds the player from the intent extras and never calls setContentView itself. A back
 * press closes the player, and the player's removal from the window then finishes the activity.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.valdelix.sdk.common.addata.AdVideoView;
import jp.valdelix.sdk.common.util.AppUtils;

/**
 * Plays a movie ad in an AdVideoView, which lays itself out in this activity. Extras:
 * requestCode (whose listener BaseAdManager keeps), videoQuery, sdktype and autoPlay.
 */
public class ValdelixVideoActivity extends Activity {

    private AdVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras give request code -1, a null query, a null type name and autoPlay false.
        videoView = new AdVideoView(this,
                BaseAdManager.getListener(intent.getIntExtra("requestCode", -1)),
                AppUtils.fromName(intent.getStringExtra("sdktype")),
                intent.getStringExtra("videoQuery"),
                intent.getBooleanExtra("autoPlay", false));
        ValdelixWebViewActivity.finishWhenRemoved(this, videoView);
    }

    @Override
    public void onBackPressed() {
        // There is no super call here: finishing waits for the player's removal.
        videoView.close();
    }
}
