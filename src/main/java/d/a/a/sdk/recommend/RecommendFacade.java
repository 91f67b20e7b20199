/*
 * Exposes static entry points that forward to one RecommendCore shared by the whole class. Each
 * method checks readiness through AppUtils before forwarding. The SdkCallback variants wrap the
 * caller's listener in an AdViewListener first.
 */
package d.a.a.sdk.recommend;

import android.app.Activity;

import java.io.Serializable;

import jp.valdelix.sdk.common.AdOptions;
import jp.valdelix.sdk.common.AdViewListener;
import jp.valdelix.sdk.common.SdkCallback;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AppUtils;

public class RecommendFacade implements Serializable {

    /**
     * Created when the class loads, so its constructor attaches to the preferences at that point,
     * and every facade call uses this single instance.
     */
    private static RecommendCore core = new RecommendCore();

    public static void showAds(AdOptions.AdModel adModel, ResultCallback callback) {
        if (!AppUtils.checkReadyWithCallback(callback)) {
            return;
        }
        core.checkAdContent(adModel, callback);
    }

    public static void showList(ResultCallback callback) {
        if (!AppUtils.checkReadyWithCallback(callback)) {
            return;
        }
        // Readiness is checked here and then again inside showAds.
        showAds(AdOptions.AdModel.LIST, callback);
    }

    public static void refreshCache(ResultCallback callback) {
        if (!AppUtils.checkReadyWithCallback(callback)) {
            return;
        }
        // callback is used only for the AppUtils.checkReadyWithCallback check. loadAdData does not
        // report back to it.
        core.loadAdData();
    }

    public static void showListPage(Activity activity, String categoryId, SdkCallback listener) {
        // categoryId is passed both to the wrapper and to the call below, and failures from either
        // check reach listener through adListener.
        AdViewListener adListener = new AdViewListener(null, null, categoryId, listener);
        if (!AppUtils.checkReady(adListener)) {
            return;
        }
        core.showRecommendListAlt(activity, AdOptions.AdModel.LIST, categoryId, AdOptions.VerticalAlign.MIDDLE, adListener);
    }

    public static void openVideo(Activity activity, String videoQuery, SdkCallback listener) {
        AdViewListener adListener = new AdViewListener(null, null, null, listener);
        // When AppUtils.isSupportedSdkVersion() is false this returns before AppUtils.checkReady,
        // and listener is not notified.
        if (!AppUtils.isSupportedSdkVersion()) {
            return;
        }
        if (!AppUtils.checkReady(adListener)) {
            return;
        }

        core.openVideoActivity(activity, videoQuery, false, adListener);
    }
}
