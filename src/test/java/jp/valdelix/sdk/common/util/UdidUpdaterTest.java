package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import hostapp.HostAppExample;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.addata.AdDataManager;
import testhost.HostedTest;

public class UdidUpdaterTest extends HostedTest {

    @Test
    public void aChangedUdidDropsTheCachedAdDataAndLimitedTrackingLeavesNone() throws Exception {
        AppConfig.setUdid("an-earlier-advertising-id");
        LocalCache.put("responseaddata_L14", new JSONObject());
        AdDataManager.setLotteryLoaded();
        Answers answers = new Answers();

        UdidUpdater.syncUdidFromAdId(answers);
        assertEquals(AD_ID, answers.next());
        assertEquals(AD_ID, AppConfig.getUdid());
        assertNull(LocalCache.get("responseaddata_L14"));
        assertFalse(AdDataManager.isLotteryLoaded());

        HostAppExample.AdvertisingIdShadow.limitAdTracking = true;
        AdvertisingIdHelper.initialize();
        UdidUpdater.syncUdidFromAdId(answers);
        assertEquals("", answers.next());
        assertEquals("", AppConfig.getUdid());
    }
}
