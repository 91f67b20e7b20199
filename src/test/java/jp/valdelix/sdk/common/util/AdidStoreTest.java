/*
 * Checks AdidStore against one /app/a1 answer that lists an app whose default_package is the
 * host's own package. An adid saved with a device id other than AppConfig.getDeviceId() is never
 * found. One saved with the device's own id is found until clearStaleAdids runs.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;

import adservice.AdServiceStandIn;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AppConfig;
import testhost.HostedTest;

public class AdidStoreTest extends HostedTest {

    @Test
    public void aSavedAdidIsFoundOnlyOnItsDeviceUntilTheListedAppsAreCleared() throws Exception {
        service.answerNext("/app/a1", AdServiceStandIn.json("{\"status\":true,\"error_code\":\"100000000\",\"list\":[{\"appli_id\":\"APP900\","
                + "\"default_package\":\"" + host.getPackageName() + "\"}]}"));
        AdidStore store = new AdidStore(SdkType.SDK_RECOMMEND);
        Answers answers = new Answers();

        store.saveAdid("adid-1", "1", "another-device", "test");
        store.searchAdid(answers);
        assertNull(answers.next());
        store.clearStaleAdids();
        // Clearing leaves no file named after the host package in the SDK's external folder.
        assertFalse(new File(AppUtils.getExternalFile(SdkType.SDK_RECOMMEND.getName()), host.getPackageName() + ".txt").exists());
        store.saveAdid("adid-1", "1", AppConfig.getDeviceId(), "test");
        store.searchAdid(answers);
        // A found adid comes back as the first element of a String[].
        assertEquals("adid-1", ((String[]) answers.next())[0]);

        store.clearStaleAdids();
        store.searchAdid(answers);
        assertNull(answers.next());
    }
}
