package jp.valdelix.sdk.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import adservice.AdServiceStandIn;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.util.UdidUpdater;
import testhost.HostedTest;

public class SessionManagerTest extends HostedTest {

    @Test
    public void aStoredSessionCookieSkipsTheLoginAndSurvivesOtherCookies() throws Exception {
        Answers answers = new Answers();
        UdidUpdater.syncUdidFromAdId(answers);
        answers.next();
        SessionManager session = new SessionManager(SdkType.SDK_RECOMMEND);

        session.startSession(answers);
        assertEquals(true, answers.next());
        assertEquals(1, received("/recommend/la1").size());
        assertTrue(received("/recommend/la2").isEmpty());

        service.answerNext("/recommend/la2", AdServiceStandIn.json("{\"status\":true,\"error_code\":\"100000000\",\"login_status\":true}")
                .addHeader("Set-Cookie", "other=1; Path=/"));
        session.startSession(answers);
        assertEquals(true, answers.next());
        session.startSession(answers);
        assertEquals(true, answers.next());

        String cookie = received("/recommend/la2").get(1).cookie;
        assertTrue(cookie, cookie.contains("other=1") && cookie.contains("irsess="));
        assertEquals(1, received("/recommend/la1").size());
    }
}
