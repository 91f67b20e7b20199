/*
 * A MovieWebView created with no activity, SDK type or listener.
 */
package jp.valdelix.sdk.common.addata;

import android.annotation.SuppressLint;

@SuppressLint("ViewConstructor")
public class DefaultMovieWebView extends MovieWebView {

    protected DefaultMovieWebView() {
        super(null, null, null);
    }

}
