/*
 * Names the analysis part's SDK type, which picks its preferences and request sender, and gives
 * the key that encrypts its first-boot flag.
 */
package ext.sdk.modules.an;

import jp.valdelix.sdk.common.AdSdk;

/**
 * Settings of the analysis part.
 */
public class AnSdkType extends AdSdk {

    public static SdkType sdkType = SdkType.SDK_ANALYSIS;

    /**
     * Key that encrypts the first-boot flag.
     */
    public static String getEncryptionKey() {
        return "AN_FIRST_BOOT_KEY_PLACEHOLDER";
    }
}
