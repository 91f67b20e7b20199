/*
 * The example host app. Under Robolectric it plays the host's part: the device parts (the
 * advertising id, ANDROID_ID, external storage, installed apps, the base-URL meta-data and trust in
 * the ad-service stand-in's certificate), then runs each of the SDK's jobs from a host Activity
 * against the stand-in in stubs/ and prints what happens.
 *
 *   mvn -q test -Dtest=HostAppExample
 */
package hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import ad.platform.sdk.init.SdkManager;
import adservice.AdServiceStandIn;
import d.a.a.sdk.recommend.RecommendFacade;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.SdkCallback;
import jp.valdelix.sdk.common.ValdelixVideoActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.addata.AdVideoView;
import jp.valdelix.sdk.common.config.RunMode;
import jp.valdelix.sdk.common.http.ResultCallback;

/**
 * Robolectric runs this class with AdvertisingIdShadow in place of AdvertisingIdClient; the
 * advertising-id package is listed as instrumented because a shadow only takes effect on classes
 * Robolectric instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppExample.AdvertisingIdShadow.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class HostAppExample {

    /** Google Play services on the device: it gives one advertising id, tracking allowed unless set. */
    @Implements(AdvertisingIdClient.class)
    public static class AdvertisingIdShadow {
        /**
         * Static and read at every lookup, so a change takes effect on the next call; nothing in
         * run() changes it.
         */
        public static boolean limitAdTracking = false;

        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Every call answers the same fixed id, so each lookup in a run sees one id.
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", limitAdTracking);
        }
    }

    /** The device and the host app's manifest, as the SDK finds them on a phone. */
    public static void playDevice(AdServiceStandIn service, String... installedPackages) {
        // Everything below writes into the one Robolectric application, which the SDK reaches
        // through the application context of the host Activity.
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, which AppConfig.getDeviceId reads back through the same content
        // resolver.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // External storage reports mounted, as on a phone with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each name becomes an installed package with its ApplicationInfo set, so package-manager
        // lookups for it succeed; with no names nothing is installed.
        for (String name : installedPackages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Bundle metaData = new Bundle();
        metaData.putString("jp.valdelix.sdk.BASE_URL", service.baseUrl());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        SSLContext.setDefault(service.trustingContext());
    }

    /** Idles the main looper, where the SDK posts its results, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        // Wall-clock deadline; for example seconds = 30 gives up once 30 000 ms have passed,
        // checked before each idle round.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        // The condition is tested first, so one already true skips the loop and only the final
        // idle runs.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("gave up waiting after " + seconds + " s");
            // Runs what the SDK posted to the main looper, then sleeps briefly so work done off
            // the main thread has time to finish and post its results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever was posted in the same round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean hasReceived(AdServiceStandIn service, String... paths) {
        return Arrays.stream(paths).allMatch(p -> service.received().stream().anyMatch(r -> r.path.equals(p)));
    }

    /** The host's answer callback: it keeps each result or error for the host to read. */
    public static class Answers extends ResultCallback {
        /**
         * Each entry is a one-element array, so results and errors share one queue in arrival
         * order, and a null result can be queued even though LinkedBlockingQueue rejects null
         * elements.
         */
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

        @Override
        public void onResult(Object result) {
            answers.add(new Object[] {result});
        }

        @Override
        public void onError(Throwable error) {
            answers.add(new Object[] {error});
        }

        /**
         * Waits up to 30 s, driving the main looper so callbacks posted there can run, then takes
         * the oldest answer; the value is either the result or the Throwable.
         */
        public Object next() throws InterruptedException {
            idleUntil(() -> !answers.isEmpty(), 30);
            return answers.poll()[0];
        }
    }

    /** The host's listener for the SDK's activities: it keeps what it hears. */
    public static class Listener implements SdkCallback {
        /**
         * A copy-on-write list, so callbacks may add from any thread while the host prints or
         * clears it.
         */
        public final List<String> heard = new CopyOnWriteArrayList<>();

        public void onError(int code, String message, Throwable error) { heard.add("onError " + code); }
        public void onFailedOpen(Throwable error) { heard.add("onFailedOpen " + error.getMessage()); }
        public void onClosed() { heard.add("onClosed"); }
        public void onLoaded() { heard.add("onLoaded"); }
        public void onOpened() { heard.add("onOpened"); }
        public void onMovieFinished() { heard.add("onMovieFinished"); }
        public void onSoundUseStarted() { heard.add("onSoundUseStarted"); }
        public void onSoundUseFinished() { heard.add("onSoundUseFinished"); }
    }

    @Test
    public void run() throws Exception {
        try (AdServiceStandIn service = new AdServiceStandIn().start()) {
            // The device must be in place before initialize, since the SDK reads the base URL, ids
            // and installed apps from it.
            playDevice(service, "com.example.puzzle", "com.example.racing");
            System.out.println("Ad-service stand-in at " + service.baseUrl());
            // A created and resumed host Activity from which the SDK starts its own activities.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Answers answers = new Answers();
            Listener listener = new Listener();

            System.out.println("1. SdkManager.initialize");
            SdkManager.initialize(host, "example-app-key", RunMode.DEVELOP, answers);
            // next() blocks until initialize answers, idling the main looper meanwhile.
            System.out.println("   answered: " + answers.next());
            // Waiting for the lottery data and for each video, template and image request keeps
            // this step's requests out of the next step's printout.
            idleUntil(() -> AdDataManager.isLotteryLoaded() && hasReceived(service, "/movie/ad101.mp4",
                    "/templates/list.html", "/img/res/poster_101.png", "/img/res/banner_102.png",
                    "/img/res/interstitial_103.png", "/img/res/icon_104.png", "/img/assets/media_player/play.png",
                    "/img/assets/media_player/stop.png", "/img/assets/media_player/sound_on.png",
                    "/img/assets/media_player/sound_off.png"), 60);
            printReceived(service, 0);

            System.out.println("2. SdkManager.setUserId");
            // Marks how many requests came before, so only this step's requests are printed.
            int seen = service.received().size();
            SdkManager.setUserId("host-user-42");
            idleUntil(() -> hasReceived(service, "/analysis/an5"), 30);
            printReceived(service, seen);

            System.out.println("3. RecommendFacade.showList");
            RecommendFacade.showList(answers);
            System.out.println("   answered: " + answers.next());

            System.out.println("4. RecommendFacade.showListPage");
            // Robolectric records the Intent the SDK starts from the host without launching it, so
            // the test builds that activity itself from the recorded Intent.
            RecommendFacade.showListPage(host, "3", listener);
            Intent listPage = nextStartedActivity(host);
            System.out.println("   started " + listPage.getComponent().getShortClassName() + " " + listPage.getExtras());
            ValdelixWebViewActivity page = Robolectric.buildActivity(ValdelixWebViewActivity.class, listPage).setup().get();
            // Searches the page's content view for its WebView.
            WebView webView = find(page.findViewById(android.R.id.content), WebView.class);
            System.out.println("   the web view loads " + shadowOf(webView).getLastLoadedUrl());
            page.onBackPressed();
            System.out.println("   listener heard: " + listener.heard);
            System.out.println("   back pressed, the page activity is finishing: " + page.isFinishing());

            System.out.println("5. RecommendFacade.openVideo");
            // Clears the listener and moves the request mark, so this step prints only the video's
            // events and requests.
            listener.heard.clear();
            seen = service.received().size();
            // The query for APP101 comes from the ad data loaded in step 1, so this step relies on
            // the lottery wait there.
            String query = AdDataManager.findAdByAppliId("APP101").extractQuery();
            RecommendFacade.openVideo(host, query, listener);
            Intent videoIntent = nextStartedActivity(host);
            System.out.println("   started " + videoIntent.getComponent().getShortClassName() + " " + videoIntent.getExtras());
            ValdelixVideoActivity video = Robolectric.buildActivity(ValdelixVideoActivity.class, videoIntent).setup().get();
            AdVideoView videoView = find(video.findViewById(android.R.id.content), AdVideoView.class);
            // Robolectric plays no media, so the test calls the video view's prepared and
            // completion listeners itself with this player.
            MediaPlayer player = new MediaPlayer();
            shadowOf(videoView).getOnPreparedListener().onPrepared(player);
            videoView.play();
            // Waits until some request carries status=1 before completing playback, and below for
            // status=2 after it, so each report lands before the next action.
            idleUntil(() -> service.received().stream().anyMatch(r -> "1".equals(r.params.get("status"))), 30);
            shadowOf(videoView).getOnCompletionListener().onCompletion(player);
            idleUntil(() -> service.received().stream().anyMatch(r -> "2".equals(r.params.get("status"))), 30);
            // Finds the first WebView anywhere under the video view's root and prints the URL it
            // last loaded.
            System.out.println("   the end page loads " + shadowOf(find(videoView.getRootView(), WebView.class)).getLastLoadedUrl());
            video.onBackPressed();
            // Runs what the back press posted before the received requests and heard events are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            printReceived(service, seen);
            System.out.println("   listener heard: " + listener.heard);
            System.out.println("   back pressed, the video activity is finishing: " + video.isFinishing());

            System.out.println("6. SdkManager.onActivityResult");
            // Each Intent carries the request code under the extra requestCode; an Intent without
            // it yields -1.
            for (Intent started : new Intent[] {listPage, videoIntent}) {
                int code = started.getIntExtra("requestCode", -1);
                SdkManager.onActivityResult(code, Activity.RESULT_OK, null);
                // getListener answers null once BaseAdManager has dropped the code from its
                // listener map.
                System.out.println("   request code " + code + ": listener now " + BaseAdManager.getListener(code));
            }
        }
    }

    /** The activity the SDK started from the host Activity. */
    public static Intent nextStartedActivity(Activity host) throws InterruptedException {
        // A one-element array lets the lambda keep the Intent it found; getNextStartedActivity
        // removes the Intent it returns, so each call yields the next activity started.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null, 30);
        return started[0];
    }

    /**
     * Prints the received requests from index from to the end; from must not exceed the current
     * count.
     */
    private static void printReceived(AdServiceStandIn service, int from) {
        System.out.println("   the stand-in received:");
        for (AdServiceStandIn.Received request : service.received().subList(from, service.received().size()))
            System.out.println("     " + request);
    }

    /**
     * Depth-first search: the view itself when it matches, else the first match among its children
     * in child order, or null when none matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
