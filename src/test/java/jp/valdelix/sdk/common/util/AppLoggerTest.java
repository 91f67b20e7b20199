/*
 * Checks that, with the host flagged debuggable, only DEVELOP and SANDBOX write log lines, and
 * every other RunMode stays silent.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.config.RunMode;
import testhost.HostedTest;

public class AppLoggerTest extends HostedTest {

    @Test
    public void onlyReleaseWritesNothingEvenInADebuggableHost() {
        // The host is made debuggable, so any silence comes from the run mode and not from a
        // release-built host.
        host.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (RunMode mode : RunMode.values()) {
            AppConfig.init(host, "test-app-key", mode);
            AppLogger.error("AppLoggerTest", mode.name());
            AppLogger.debug("AppLoggerTest", mode.name());
        }
        // Each writing mode leaves two lines, error then debug, both with the mode's name as
        // message, in values() order.
        assertEquals(List.of("DEVELOP", "DEVELOP", "SANDBOX", "SANDBOX"),
                ShadowLog.getLogsForTag("AppLoggerTest").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
