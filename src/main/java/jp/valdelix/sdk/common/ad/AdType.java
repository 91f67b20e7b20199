/*
 * getValue returns the ad_type number, which starts at 1 and so differs from the 0-based ordinal.
 */
package jp.valdelix.sdk.common.ad;

/**
 * The ad_type values of the ad data whose images are downloaded. Movie ads are type 5.
 */
public enum AdType {
    BANNER(1),
    INTERSTITIAL(2),
    ICON(3);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
