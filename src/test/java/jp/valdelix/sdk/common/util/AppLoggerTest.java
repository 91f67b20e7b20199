package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.config.RunMode;
import testhost.HostedTest;

public class AppLoggerTest extends HostedTest {

    @Test
    public void onlyReleaseWritesNothingEvenInADebuggableHost() {
        host.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (RunMode mode : RunMode.values()) {
            AppConfig.init(host, "test-app-key", mode);
            AppLogger.error("AppLoggerTest", mode.name());
        }
        assertEquals(2, ShadowLog.getLogsForTag("AppLoggerTest").size());
        assertEquals("DEVELOP", ShadowLog.getLogsForTag("AppLoggerTest").get(0).msg);
        assertEquals("SANDBOX", ShadowLog.getLogsForTag("AppLoggerTest").get(1).msg);
    }
}
