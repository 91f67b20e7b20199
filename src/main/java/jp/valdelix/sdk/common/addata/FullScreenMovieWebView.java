/*
 * A MovieWebView set to close on the back key and to count as full screen, so it keeps focus and
 * AdViewRegistry.showTopAd can reactivate it.
 */
package jp.valdelix.sdk.common.addata;

import android.annotation.SuppressLint;
import android.app.Activity;

import jp.valdelix.sdk.common.AdSdk;
import jp.valdelix.sdk.common.AdViewListener;

@SuppressLint("ViewConstructor")
public class FullScreenMovieWebView extends MovieWebView {

    public FullScreenMovieWebView(Activity activity, AdSdk.SdkType sdkType, AdViewListener listener) {
        super(activity, sdkType, listener);

        setCloseOnBackKey(true);
        setIsFullScreen(true);
    }

}
