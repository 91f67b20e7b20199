package ad.platform.sdk.init;

import jp.valdelix.sdk.common.AdSdk;

/**
 * mainType is public, static and mutable; it starts as SDK_VALDELIX.
 */
public class MainConfig extends AdSdk {
    public static SdkType mainType = SdkType.SDK_VALDELIX;
}
