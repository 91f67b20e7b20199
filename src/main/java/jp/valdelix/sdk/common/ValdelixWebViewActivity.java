/*
 * onCreate looks up the listener by request code, builds a JavaScript-enabled web view with a
 * navigation client, wraps it and loads the url extra. A back press closes the web view, and
 * finishWhenRemoved, which the video activity shares, turns the resulting detach into finish.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import jp.valdelix.sdk.common.addata.FullScreenMovieWebView;
import jp.valdelix.sdk.common.addata.MovieWebView;
import jp.valdelix.sdk.common.util.AppUtils;

/**
 * Shows the page of its "url" extra in a full-screen MovieWebView. Extras: requestCode (whose
 * listener BaseAdManager keeps), sdktype and url.
 */
public class ValdelixWebViewActivity extends Activity {

    private MovieWebView webView;

    /**
     * The web view that shows an ad page, with JavaScript on.
     */
    public static MovieWebView createWebView(Activity activity, AdSdk.SdkType sdkType, AdViewListener listener) {
        MovieWebView webView = new FullScreenMovieWebView(activity, sdkType, listener);
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Closing an ad view takes its container off the screen; the activity then finishes.
     */
    static void finishWhenRemoved(final Activity activity, View view) {
        // Any detach of the view finishes the activity; attaching does nothing.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                activity.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The same request code picks the listener for both the web view and its client.
        AdViewListener listener = BaseAdManager.getListener(intent.getIntExtra("requestCode", -1));

        webView = createWebView(this, AppUtils.fromName(intent.getStringExtra("sdktype")), listener);
        // The client is set before loading so that it sees the first page load.
        webView.setWebViewClient(new AdWebViewClient(this, listener));
        // Closing a MovieWebView removes its parent from the grandparent, so it gets a wrapper.
        FrameLayout wrapper = new FrameLayout(this);
        wrapper.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(wrapper);
        // Closing detaches the wrapper, so watching the wrapper makes closing finish the activity.
        finishWhenRemoved(this, wrapper);

        webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Closing also takes the view out of the ad view registry, as the list page test checks;
        // finishing follows from the detach.
        webView.close();
    }
}
