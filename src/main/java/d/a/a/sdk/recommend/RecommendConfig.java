package d.a.a.sdk.recommend;

import jp.valdelix.sdk.common.AdSdk;
import jp.valdelix.sdk.common.util.CryptoUtil;

public class RecommendConfig extends AdSdk {
    public static SdkType recommendType = SdkType.SDK_RECOMMEND;

    /**
     * Both keys are derived by CryptoUtil.sha256Hex from fixed names. RecommendCore also uses the
     * plain name "RecommendInitializedFlg" with CryptoUtil.encryptValue and
     * CryptoUtil.decryptValue, so a rename must change every use.
     */
    public static String getInitializedFlagKey() {
        return CryptoUtil.sha256Hex("RecommendInitializedFlg");
    }

    public static String getInstalledFlagKey() {
        return CryptoUtil.sha256Hex("RecommendInstalledFlg");
    }
}
