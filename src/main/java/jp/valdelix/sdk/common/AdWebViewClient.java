/*
 * Handles the page events and link clicks of the SDK's ad web views. A finished load on a
 * MovieWebView marks it loaded, shows it and hides its progress bar; any load error goes to the
 * listener as an open failure. Link prefixes are checked in a fixed order, and any link not
 * claimed falls through to the WebView's own loading.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import d.a.a.sdk.recommend.RecommendCore;
import jp.valdelix.sdk.common.addata.MovieWebView;
import jp.valdelix.sdk.common.util.AppLogger;

/**
 * Shows a MovieWebView once its page has loaded, reports load errors, and acts on the links the
 * ad pages use: a movie opens the video activity, close closes the view, store links open
 * outside, and other web links load in the view.
 */
public class AdWebViewClient extends WebViewClient {

    private static final String MOVIE_LINK = "valdelix://ext-app:80/movie?";
    private static final String CLOSE_LINK = "valdelix://ext-app:80/close";

    protected final Activity activity;
    protected final AdViewListener listener;

    public AdWebViewClient(Activity activity, AdViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Other WebView types get only the default handling.
        if (view instanceof MovieWebView) {
            MovieWebView movieWebView = (MovieWebView) view;
            movieWebView.setLoadComplete(true);
            movieWebView.restoreVisibility();
            movieWebView.hideProgressBar();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLogger.log("### webview client: " + errorCode + " " + description + " : " + failingUrl);
        // Every load error, whatever its code, reports the same VALDELIX_NETWORK_ERROR.
        onFailedOpen(new SdkException(ErrorCode.VALDELIX_NETWORK_ERROR));
    }

    protected void onFailedOpen(Throwable e) {
        if (listener != null) {
            listener.onFailedOpen(e);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView not to load the link itself.
        if (url.startsWith(MOVIE_LINK)) {
            new RecommendCore().openVideoActivity(activity, url.substring(MOVIE_LINK.length()), false, listener);
            return true;
        }
        if (url.startsWith(CLOSE_LINK)) {
            if (view instanceof MovieWebView) {
                ((MovieWebView) view).close();
            }
            return true;
        }
        if (url.startsWith("market:")) {
            // market: links go out as ACTION_VIEW Intents started from the activity.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        // false lets the WebView load every other URL itself, web links included.
        return false;
    }
}
