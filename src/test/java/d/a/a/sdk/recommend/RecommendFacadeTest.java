/*
 * Exercises RecommendFacade end to end on a Robolectric host: the list page opened through a login
 * URL, movie playback with its reports and end page, playback errors, cache refresh, and the
 * errors given before the facade can show anything. Started intents are turned into real
 * activities with Robolectric.buildActivity, and views are found inside them.
 */
package d.a.a.sdk.recommend;

import static hostapp.HostAppExample.find;
import static hostapp.HostAppExample.idleUntil;
import static hostapp.HostAppExample.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import hostapp.HostAppExample.Answers;
import hostapp.HostAppExample.Listener;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.ValdelixVideoActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.addata.AdViewRegistry;
import jp.valdelix.sdk.common.addata.AdVideoView;
import testhost.HostedTest;

public class RecommendFacadeTest extends HostedTest {

    @Test
    public void showListPageOpensTheLoginPageThatReturnsToTheList() throws Exception {
        initialize();
        // The argument 7 must come back as ad_location in the list URL.
        RecommendFacade.showListPage(host, "7", new Listener());
        Intent intent = nextStartedActivity(host);

        assertEquals(ValdelixWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Uri login = Uri.parse(intent.getStringExtra("url"));
        // Comparing without the query checks only the endpoint; the list page travels inside the
        // login URL as rturl.
        assertEquals(service.baseUrl() + "/recommend/la1", login.buildUpon().clearQuery().toString());
        Uri list = Uri.parse(login.getQueryParameter("rturl"));
        assertEquals(service.baseUrl() + "/recommend/l2", list.buildUpon().clearQuery().toString());
        // Splits the raw query on & and =, which needs each key once and no encoded separators; a
        // repeated key would make toMap throw.
        Map<String, String> params = Arrays.stream(list.getQuery().split("&")).map(pair -> pair.split("="))
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));
        assertEquals("3", params.get("category_id"));
        assertEquals("7", params.get("ad_location"));
        // The two installed ad ids may come in either order.
        assertEquals(Set.of("201", "202"), Set.of(params.get("install_ad_id_list[0]"), params.get("install_ad_id_list[1]")));
        // setup runs onCreate, so the activity loads the url extra unchanged into its web view.
        ValdelixWebViewActivity page = Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup().get();
        WebView webView = find(page.findViewById(android.R.id.content), WebView.class);
        assertEquals(login.toString(), shadowOf(webView).getLastLoadedUrl());
        // Open web views are registered; the back press must close this one and unregister it.
        assertTrue(AdViewRegistry.getAll().contains(webView));
        page.onBackPressed();
        assertFalse(AdViewRegistry.getAll().contains(webView));
    }

    @Test
    public void openVideoPlaysTheMovieReportsItAndShowsTheEndPage() throws Exception {
        initialize();
        Listener listener = new Listener();
        RecommendFacade.openVideo(host, AdDataManager.findAdByAppliId("APP101").extractQuery(), listener);
        ValdelixVideoActivity video = Robolectric.buildActivity(ValdelixVideoActivity.class, nextStartedActivity(host)).setup().get();
        AdVideoView view = find(video.findViewById(android.R.id.content), AdVideoView.class);
        // Calling the captured prepared listener by hand completes preparation without real media.
        MediaPlayer player = new MediaPlayer();
        shadowOf(view).getOnPreparedListener().onPrepared(player);

        view.play();
        View overlay = part(view, RelativeLayout.class);
        // The overlay stays hidden while the movie plays until a touch on the video's layout shows
        // it.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // /analysis/an4 status 1 is sent after play and status 2 after completion, in that order.
        idleUntil(() -> playStatuses().contains("1"), 30);
        shadowOf(view).getOnCompletionListener().onCompletion(player);
        idleUntil(() -> playStatuses().equals(List.of("1", "2")), 30);
        // After completion, the root view holds a web view showing the end page l16 for this ad's
        // impression and id.
        WebView endWebView = find(view.getRootView(), WebView.class);
        Uri endPage = Uri.parse(shadowOf(endWebView).getLastLoadedUrl());
        assertEquals(service.baseUrl() + "/recommend/l16", endPage.buildUpon().clearQuery().toString());
        assertEquals("imp101", endPage.getQueryParameter("impression_id"));
        assertEquals("101", endPage.getQueryParameter("ad_id_to"));
        // Returning false lets the end page's web view load a tel: link itself.
        assertFalse(shadowOf(endWebView).getWebViewClient().shouldOverrideUrlLoading(endWebView, "tel:0312345678"));
        video.onBackPressed();
        // Idling the main looper runs the callbacks posted by closing before the listener's calls
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only these three calls are checked, and only their order.
        assertEquals(List.of("onOpened", "onMovieFinished", "onClosed"), listener.heard.stream()
                .filter(List.of("onOpened", "onMovieFinished", "onClosed")::contains).collect(Collectors.toList()));
    }

    @Test
    public void aPlaybackErrorShowsTheMessageWhenThePosterFailsOrThereIsNone() throws Exception {
        initialize();
        String query = AdDataManager.findAdByAppliId("APP101").extractQuery();
        // The two cases are a poster that fails to load and no poster at all; replaceFirst swaps
        // the first poster_url_rect pair in the query.
        for (String poster : List.of("&poster_url_rect=" + service.baseUrl() + "/img/res/missing.png", "")) {
            RecommendFacade.openVideo(host, query.replaceFirst("&poster_url_rect=[^&]*", poster), new Listener());
            ValdelixVideoActivity video = Robolectric.buildActivity(ValdelixVideoActivity.class, nextStartedActivity(host)).setup().get();
            AdVideoView view = find(video.findViewById(android.R.id.content), AdVideoView.class);
            shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            // Either way the error message view must be shown; the poster string names the failing
            // case.
            assertTrue(poster, part(view, TextView.class).isShown());
        }
    }

    /** The first view of the type in the video's own layout, once it has been put there. */
    private static <T extends View> T part(AdVideoView view, Class<T> type) throws InterruptedException {
        // Only direct children of the video's parent are searched.
        ViewGroup root = (ViewGroup) view.getParent();
        List<T> parts = new ArrayList<>();
        idleUntil(() -> {
            for (int i = 0; i < root.getChildCount(); i++)
                if (type.isInstance(root.getChildAt(i)))
                    return parts.add(type.cast(root.getChildAt(i)));
            return false;
        }, 30);
        return parts.get(0);
    }

    private List<String> playStatuses() {
        // The status of each /analysis/an4 post, in arrival order.
        return received("/analysis/an4").stream().map(r -> r.params.get("status")).collect(Collectors.toList());
    }

    @Test
    public void refreshCacheLoadsTheAdDataAgain() throws Exception {
        initialize();
        AdDataManager.clearAll();

        // After clearAll, refreshCache alone must load the ads again.
        RecommendFacade.refreshCache(new Answers());
        idleUntil(AdDataManager::isLotteryLoaded, 30);
        assertNotNull(AdDataManager.findAdByAppliId("APP101"));
    }

    @Test
    public void theFacadeTellsWhyItCannotShow() throws Exception {
        Answers answers = new Answers();
        Listener listener = new Listener();
        RecommendFacade.showList(answers);
        // Before initialize, showList answers an exception carrying the initialize error.
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(), ((Throwable) answers.next()).getMessage());
        RecommendFacade.showListPage(host, "3", listener);

        initialize();
        AdDataManager.clearAll();
        // After initialize, a null activity gives onFailedOpen with the parameter error, and with
        // the ads cleared a valid host gives onError 3002.
        RecommendFacade.showListPage(null, "3", listener);
        RecommendFacade.showListPage(host, "3", listener);
        // The first showListPage, made before initialize, gave onError 1001, and no call started
        // any activity.
        assertEquals(List.of("onError 1001", "onFailedOpen " + ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), "onError 3002"),
                listener.heard);
        assertTrue(shadowOf(host).getNextStartedActivity() == null);
    }
}
