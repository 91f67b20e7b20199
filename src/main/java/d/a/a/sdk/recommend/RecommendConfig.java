package d.a.a.sdk.recommend;

import jp.valdelix.sdk.common.h;
import jp.valdelix.sdk.common.util.c_2;

public class RecommendConfig extends h {
    public static h.a_2 recommendType = h.a_2.SDK_RECOMMEND;

    /**
     * Both keys are derived by c_2.i from fixed names. RecommendCore also uses the plain name
     * "RecommendInitializedFlg" with c_2.e and c_2.b, so a rename must change every use.
     */
    public static String getInitializedFlagKey() {
        return c_2.i("RecommendInitializedFlg");
    }

    public static String getInstalledFlagKey() {
        return c_2.i("RecommendInstalledFlg");
    }
}
