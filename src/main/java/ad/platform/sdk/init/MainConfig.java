package ad.platform.sdk.init;

import jp.valdelix.sdk.common.h;

/**
 * mainType is public, static and mutable; it starts as SDK_VALDELIX.
 */
public class MainConfig extends h {
    public static h.a_2 mainType = h.a_2.SDK_VALDELIX;
}
