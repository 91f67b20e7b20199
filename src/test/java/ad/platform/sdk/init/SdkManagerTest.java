/*
 * Drives SdkManager through the shared hosted test base: initialize and its later background
 * tasks, user ids, request-code listeners, an unsupported Android version, overlapping calls and a
 * failing stage. Server effects are checked by counting the requests received per path, and
 * background work is awaited with idleUntil.
 */
package ad.platform.sdk.init;

import static hostapp.HostAppExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import adservice.AdServiceStandIn;
import d.a.a.sdk.recommend.RecommendCore;
import d.a.a.sdk.recommend.RecommendFacade;
import hostapp.HostAppExample.Answers;
import hostapp.HostAppExample.Listener;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.config.RunMode;
import jp.valdelix.sdk.common.util.AppUtils;
import testhost.HostedTest;

public class SdkManagerTest extends HostedTest {
    /**
     * Each of these must reach the server exactly once, however many times initialize succeeds.
     */
    private static final String[] INSTALL_REPORTS = {"/analysis/an1", "/recommend/l1", "/reward/r1"};

    @Test
    public void initializeRunsEveryStageAndReportsTheInstallOnce() throws Exception {
        assertEquals(AD_ID, initialize());
        assertTrue(AppUtils.isReady());
        // Any number of /app/a1 requests passes; only the three install reports are counted
        // exactly.
        assertFalse(received("/app/a1").isEmpty());
        for (String path : INSTALL_REPORTS)
            assertEquals(path, 1, received(path).size());

        // A repeat initialize still answers AD_ID but sends no install report again.
        assertEquals(AD_ID, initialize());
        for (String path : INSTALL_REPORTS)
            assertEquals(path, 1, received(path).size());
    }

    @Test
    public void thePostInitTasksLoadTheAdsAndTheirFiles() throws Exception {
        initialize();
        // These downloads follow initialize in the background, so the test waits until every path
        // has been requested at least once.
        idleUntil(() -> Stream.of("/movie/ad101.mp4", "/templates/list.html", "/img/res/poster_101.png",
                "/img/res/banner_102.png", "/img/res/interstitial_103.png", "/img/res/icon_104.png",
                "/img/assets/media_player/play.png", "/img/assets/media_player/stop.png",
                "/img/assets/media_player/sound_on.png", "/img/assets/media_player/sound_off.png",
                "/img/assets/media_player/back_en.png", "/img/assets/media_player/dl_en.png")
                .noneMatch(path -> received(path).isEmpty()), 30);

        assertEquals(AD_ID, AppConfig.getUdid());
        // The list is compared as a set, so the order of the installed list does not matter.
        assertEquals(Set.of("201", "202"), new HashSet<>(RecommendCore.getInstalledPackages()));
        assertEquals(1, received("/analysis/an2").size());
        assertEquals(1, received("/analysis/an3").size());
        assertNotNull(AdDataManager.findAdByAppliId("APP101"));
        Answers answers = new Answers();
        RecommendFacade.showList(answers);
        // The first answer showList gives after the ads load must be 1.
        assertEquals(1, answers.next());
    }

    @Test
    public void setUserIdKeepsTheIdEncryptedAndPostsIt() throws Exception {
        initialize();
        SdkManager.setUserId("user-42");

        assertEquals("user-42", AppConfig.getUserId());
        // The plain id must appear among none of the stored preference values, even though
        // getUserId returns it.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("valdelix", 0).getAll().containsValue("user-42"));
        idleUntil(() -> !received("/analysis/an5").isEmpty(), 30);
        // The server receives the id in plain form as user_id.
        assertEquals("user-42", received("/analysis/an5").get(0).params.get("user_id"));
    }

    @Test
    public void onActivityResultForgetsTheListenerOfItsRequest() throws Exception {
        initialize();
        RecommendFacade.openVideo(host, "movie_url=x", new Listener());
        // The request code is read from the activity the facade started for a result.
        int requestCode = shadowOf(host).getNextStartedActivityForResult().requestCode;
        assertNotNull(BaseAdManager.getListener(requestCode));

        // RESULT_OK with null data is enough to drop the listener for that code.
        SdkManager.onActivityResult(requestCode, Activity.RESULT_OK, null);
        assertNull(BaseAdManager.getListener(requestCode));
    }

    @Test
    public void initializeRefusesAnUnsupportedAndroidVersion() throws Exception {
        // An old API level makes initialize refuse; the finally block restores 35 so that later
        // tests run on a supported level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            Answers answers = new Answers();
            SdkManager.initialize(host, "test-app-key", RunMode.DEVELOP, answers);
            assertEquals(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(), ((Throwable) answers.next()).getMessage());
            // The absence of any /app/a1 request shows that the version check comes before any
            // network work.
            assertTrue(received("/app/a1").isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void aSecondRequestWaitsForTheRunningInitialize() throws Exception {
        Answers first = new Answers();
        Answers second = new Answers();
        SdkManager.initialize(host, "test-app-key", RunMode.DEVELOP, first);
        // This call is issued before the first completes, so it must wait for the first and get
        // the same id.
        SdkManager.initialize(host, "test-app-key", RunMode.DEVELOP, second);

        assertEquals(AD_ID, first.next());
        assertEquals(AD_ID, second.next());
        // The test waits for two /analysis/an3 posts, yet each install report is still sent only
        // once.
        idleUntil(() -> AdDataManager.isLotteryLoaded() && received("/analysis/an3").size() == 2, 30);
        for (String path : INSTALL_REPORTS)
            assertEquals(path, 1, received(path).size());
    }

    @Test
    public void aFailingStageEndsInitializeWithItsName() throws Exception {
        // Only the next /recommend/l1 answer fails, with an error code that maps to the unexpected
        // error.
        service.answerNext("/recommend/l1", AdServiceStandIn.json("{\"status\":false,\"error_code\":\"999999999\"}"));
        Answers answers = new Answers();
        SdkManager.initialize(host, "test-app-key", RunMode.DEVELOP, answers);

        // The failing stage's name prefixes the message and the SDK is left not ready. Because
        // /reward/r1 is never requested, the reward stage must come after the failing stage and is
        // skipped.
        assertEquals("Recommend: " + ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), ((Throwable) answers.next()).getMessage());
        assertFalse(AppUtils.isReady());
        assertTrue(received("/reward/r1").isEmpty());
    }
}
