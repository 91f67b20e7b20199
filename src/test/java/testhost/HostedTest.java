/*
 * Sets up every Robolectric test on a local HTTPS ad service. Before each test, playHost starts
 * the service if it is not running yet, then samples the service's request count every 300 ms
 * until two samples match, for example 5, 7, 7. It then plays the device, resets the SDK's state,
 * builds a host Activity, and notes how many requests came before. Tests then call received(path)
 * to see only their own requests, limitAdTracking to switch the advertising id choice, and
 * initialize to run the host's full SDK start.
 */
package testhost;

import static hostapp.HostAppExample.idleUntil;

import android.app.Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import ad.platform.sdk.init.SdkManager;
import adservice.AdServiceStandIn;
import hostapp.HostAppExample;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.config.RunMode;
import jp.valdelix.sdk.common.util.AdvertisingIdHelper;

/**
 * What each test stands on: the ad-service stand-in, the device parts as the example host app
 * plays them, a host Activity, and the SDK's process-wide state from earlier tests dropped, as
 * in a fresh process. The stand-in starts once for the run, since AdDataManager keeps the first
 * base URL it sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppExample.AdvertisingIdShadow.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public abstract class HostedTest {
    /**
     * The advertising id the device reports while tracking is not limited; UdidUpdaterTest expects
     * the UDID to equal it after a sync.
     */
    protected static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    /**
     * Static, so one service and one port serve every test in the run; it stays null until the
     * first playHost.
     */
    protected static AdServiceStandIn service;
    protected Activity host;
    /**
     * How many requests the service had received when setup ended; received(path) skips that many.
     */
    private int seen;

    @Before
    public void playHost() throws Exception {
        if (service == null)
            service = new AdServiceStandIn().start();
        // What an earlier test left running, such as downloads, ends before this test starts.
        for (int before = -1; before != service.received().size(); Thread.sleep(300))
            before = service.received().size();
        HostAppExample.playDevice(service, "com.example.puzzle", "com.example.racing");
        // AppConfig gets the application and DEVELOP mode, then its initialized flag is cleared,
        // as in a fresh process.
        AppConfig.init(RuntimeEnvironment.getApplication(), "test-app-key", RunMode.DEVELOP);
        AppConfig.setInitialized(false);
        LocalCache.clear();
        AdDataManager.clearAll();
        // Tracking starts out not limited in every test, and the helper's lookup has finished
        // before the test body runs.
        limitAdTracking(false);
        // setup() takes the Activity through create, start and resume, as a launched host screen
        // would be.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken last, so requests made by the setup steps above are not counted by received().
        seen = service.received().size();
    }

    /** Sets the device's ad tracking choice and waits until the SDK has looked it up again. */
    protected static void limitAdTracking(boolean limited) throws InterruptedException {
        HostAppExample.AdvertisingIdShadow.limitAdTracking = limited;
        // Starting the helper again makes it read the new flag; idleUntil waits up to 10 for
        // isLoading to turn false.
        AdvertisingIdHelper.initialize();
        idleUntil(() -> !AdvertisingIdHelper.isLoading(), 10);
    }

    /** The requests for the path that reached the stand-in during this test. */
    protected List<AdServiceStandIn.Received> received(String path) {
        // skip(seen) relies on the request list being kept oldest first and only ever appended to.
        return service.received().stream().skip(seen)
                .filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** Initializes the SDK as the host does and waits until the post-init tasks loaded the ads. */
    protected Object initialize() throws InterruptedException {
        // Counts the /analysis/an3 requests made so far, so the wait below needs one that is new.
        int startups = received("/analysis/an3").size();
        Answers answers = new Answers();
        SdkManager.initialize(host, "test-app-key", RunMode.DEVELOP, answers);
        // The value SdkManager passed back to the listener once initialization finished.
        Object answer = answers.next();
        // The wait needs both the lottery data loaded and a fresh an3 request, within 30.
        idleUntil(() -> AdDataManager.isLotteryLoaded() && received("/analysis/an3").size() > startups, 30);
        return answer;
    }
}
