/*
 * Defines the SDK part types, each with the short name it is stored and sent under, and the key of
 * the use flag, computed from a fixed name at each call so AppConfig and BaseAdManager reach the
 * same preference entry.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.CryptoUtil;

/**
 * Base of each SDK part's settings: the SDK types, and the key of the SDK's use flag.
 */
public class AdSdk {

    public enum SdkType {
        SDK_VALDELIX("valdelix"),
        SDK_RECOMMEND("recommend"),
        SDK_REWARD("reward"),
        SDK_ANALYSIS("analysis"),
        SDK_UNKNOWN("unknown");

        private final String name;

        SdkType(String name) {
            this.name = name;
        }

        /**
         * Serves as preference file name, cache-key prefix, intent extra and log label.
         * AppUtils.fromName maps it back.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Key of the use flag that app info (A1) stores in the SDK_VALDELIX preferences.
     */
    public static String useFlagKey() {
        return CryptoUtil.sha256Hex("ValdelixUseFlg");
    }
}
