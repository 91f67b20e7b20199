/*
 * Checks the SDK's HTTP layer against the shared local ad service set up by HostedTest. One test
 * starts a session three times: the first start logs in through /recommend/la1, and later starts
 * only check the stored session through /recommend/la2, keeping the session cookie beside any
 * cookie a response adds. The other test checks that a request through RequestSender leaves a
 * default Authenticator that answers for the service's host only. It also checks that
 * HttpRequestTask, given a plain http URL, reports a ClassCastException to its handler.
 */
package jp.valdelix.sdk.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Test;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;

import adservice.AdServiceStandIn;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.util.UdidUpdater;
import testhost.HostedTest;

public class SessionManagerTest extends HostedTest {

    @Test
    public void aStoredSessionCookieSkipsTheLoginAndSurvivesOtherCookies() throws Exception {
        Answers answers = new Answers();
        // The UDID sync runs first and its answer is taken, so the session requests go out only
        // after it has finished.
        UdidUpdater.syncUdidFromAdId(answers);
        answers.next();
        SessionManager session = new SessionManager(SdkType.SDK_RECOMMEND);

        session.startSession(answers);
        assertEquals(true, answers.next());
        // With no session cookie stored yet, the first start logs in and sends no session check.
        assertEquals(1, received("/recommend/la1").size());
        assertTrue(received("/recommend/la2").isEmpty());

        // The service gives this answer only once, to the next la2 request: logged in, plus an
        // extra cookie that must be kept beside irsess.
        service.answerNext("/recommend/la2", AdServiceStandIn.json("{\"status\":true,\"error_code\":\"100000000\",\"login_status\":true}")
                .addHeader("Set-Cookie", "other=1; Path=/"));
        session.startSession(answers);
        assertEquals(true, answers.next());
        session.startSession(answers);
        assertEquals(true, answers.next());

        // Index 1 is the la2 request of the third start, the first one sent after other=1 was set.
        String cookie = received("/recommend/la2").get(1).cookie;
        assertTrue(cookie, cookie.contains("other=1") && cookie.contains("irsess="));
        assertEquals(1, received("/recommend/la1").size());
    }

    @Test
    public void aRequestGivesTheAccountOnlyToTheSdkServerAndAPlainHttpUrlFailsCleanly() throws Exception {
        // A one-element array, because the anonymous handler can only capture an effectively final
        // local.
        Throwable[] failure = new Throwable[1];
        ResponseHandler handler = new ResponseHandler() {
            protected void onSuccess(String response) {}
            protected void onFailure(Throwable error, String response) { failure[0] = error; }
        };
        RequestSender.create(SdkType.SDK_RECOMMEND).get(service.baseUrl() + "/app/a1", null, handler);
        assertNotNull(challenge(Uri.parse(service.baseUrl()).getHost()));
        assertNull(challenge("elsewhere.example"));

        // This runs on the test thread, and run() must not throw; the error has to reach onFailure
        // instead.
        new HttpRequestTask("http://localhost/", null, new HashMap<>(), HttpRequestTask.HttpMethod.GET, 1000, 1000, handler).run();
        // Runs what was posted to the main looper, so a callback delivered there has happened
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failure[0] instanceof ClassCastException);
    }

    /**
     * Asks the process-wide default Authenticator for credentials the way an https server on port
     * 443 would; null means no default is set or it declines that host.
     */
    private static PasswordAuthentication challenge(String host) throws Exception {
        return Authenticator.requestPasswordAuthentication(host, null, 443, "https", "ads", "basic",
                new URL("https://" + host + "/"), Authenticator.RequestorType.SERVER);
    }
}
