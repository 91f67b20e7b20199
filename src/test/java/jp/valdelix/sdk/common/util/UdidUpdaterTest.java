/*
 * Checks UdidUpdater.syncUdidFromAdId with a different UDID stored beforehand. The sync answers
 * with the device's advertising id, stores it, and drops the cached installed packages and the
 * lottery-loaded flag. With ad tracking limited, the UDID becomes the empty string and the sync
 * answers that.
 */
package jp.valdelix.sdk.common.util;

import static hostapp.HostAppExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import d.a.a.sdk.recommend.RecommendCore;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.addata.AdDataManager;
import testhost.HostedTest;

public class UdidUpdaterTest extends HostedTest {

    @Test
    public void aChangedUdidDropsTheCachedAdDataAndLimitedTrackingLeavesNone() throws Exception {
        AppConfig.setUdid("an-earlier-advertising-id");
        // Seeds the cached data that a changed UDID is expected to drop: an installed-packages
        // entry and the lottery flag.
        LocalCache.put("packageInstalled_L7", List.of("201"));
        AdDataManager.setLotteryLoaded();
        Answers answers = new Answers();

        UdidUpdater.syncUdidFromAdId(answers);
        assertEquals(AD_ID, answers.next());
        assertEquals(AD_ID, AppConfig.getUdid());
        assertTrue(RecommendCore.getInstalledPackages().isEmpty());
        assertFalse(AdDataManager.isLotteryLoaded());

        limitAdTracking(true);
        // With a null listener there is no answer to wait on, so the test polls the stored UDID
        // until it is empty.
        UdidUpdater.syncUdidFromAdId(null);
        idleUntil(() -> "".equals(AppConfig.getUdid()), 10);
        // A sync made while tracking is already limited also answers the empty string.
        UdidUpdater.syncUdidFromAdId(answers);
        assertEquals("", answers.next());
        assertEquals("", AppConfig.getUdid());
    }
}
