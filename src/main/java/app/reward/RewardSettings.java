/*
 * Holds the reward SDK type and the preference keys RewardManager uses. Each key is the SHA-256
 * hex of a fixed label, so stored names do not show the label.
 */
package app.reward;

import jp.valdelix.sdk.common.AdSdk;
import jp.valdelix.sdk.common.util.CryptoUtil;

public class RewardSettings extends AdSdk {

	public static SdkType sdkType = SdkType.SDK_REWARD;

    public static final String initializedFlagKey() {
        return CryptoUtil.sha256Hex("RewardInitializedFlg");
    }

    public static final String useFlagKey() {
        return CryptoUtil.sha256Hex("RewardUseFlg");
    }

    public static final String campaignFlagKey() {
        return CryptoUtil.sha256Hex("RewardCampaignFlg");
    }
}
