package d.a.a.sdk.recommend;

import android.app.Activity;

import java.io.Serializable;

import jp.valdelix.sdk.common.g;
import jp.valdelix.sdk.common.l;
import jp.valdelix.sdk.common.r;
import jp.valdelix.sdk.common.s;
import jp.valdelix.sdk.common.util.h;

/**
 * Static entry points that all share the single RecommendCore created when the class loads.
 */
public class RecommendFacade implements Serializable {

    private static RecommendCore core = new RecommendCore();

    public static void showAds(g.a_2 adType, jp.valdelix.sdk.common.x.g callback) {
        if (!h.p(callback)) {
            return;
        }
        core.e(adType, callback);
    }

    public static void showList(jp.valdelix.sdk.common.x.g callback) {
        if (!h.p(callback)) {
            return;
        }
        // Same as showAds with the LIST type; the callback check simply runs a second time.
        showAds(g.a_2.LIST, callback);
    }

    public static void refreshCache(jp.valdelix.sdk.common.x.g callback) {
        if (!h.p(callback)) {
            return;
        }
        // callback is used only for the h.p check. loadAdData does not report back to it.
        core.loadAdData();
    }

    public static void showListPage(Activity activity, String categoryId, s listener) {
        l adListener = new l(null, null, categoryId, listener);
        if (!h.o(adListener)) {
            return;
        }
        core.showRecommendListAlt(activity, g.a_2.LIST, categoryId, g.c_2.MIDDLE, adListener);
    }

    public static void openVideo(Activity activity, String videoQuery, r listener) {
        l adListener = new l(null, null, null, listener);
        // When h.u() is false this returns before h.o, and listener is not notified.
        if (!h.u()) {
            return;
        }
        if (!h.o(adListener)) {
            return;
        }

        core.openVideoActivity(activity, videoQuery, false, adListener);
    }
}
