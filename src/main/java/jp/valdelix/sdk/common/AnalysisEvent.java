/*
 * Lists each request the SDK makes as a path and builds its full URL by prefixing the base URL at
 * each call, so a change in the host's meta-data is seen on the next request.
 */
package jp.valdelix.sdk.common;

/**
 * The ad service's endpoints, each a path under the base URL that AppConfig reads from the host
 * app's manifest.
 */
public enum AnalysisEvent {
    APP_A1_APP_INFO("/app/a1"),
    RECOMMEND_L1_APP_INSTALL("/recommend/l1"),
    RECOMMEND_L2_APP_INDEX("/recommend/l2"),
    RECOMMEND_L2_UNKNOWN_APP_INDEX("/recommend/l2_unknown"),
    RECOMMEND_L7_APP_INSTALLED_ADID_INDEX("/recommend/l7"),
    RECOMMEND_L14_APP_DATA_FOR_DISPLAY("/recommend/l14"),
    RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY("/recommend/l14_unknown"),
    RECOMMEND_L15_APP_GET_DISP_TEMPLATE("/recommend/l15"),
    RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE("/recommend/l15_unknown"),
    RECOMMEND_L16_APP_MOVIE_END("/recommend/l16"),
    RECOMMEND_LA1_LOGIN("/recommend/la1"),
    RECOMMEND_LA1_UNKNOWN_LOGIN("/recommend/la1_unknown"),
    RECOMMEND_LA2_LOGIN_CHECK("/recommend/la2"),
    REWARD_R1_APP_INSTALL("/reward/r1"),
    REWARD_R3_APP_INDEX("/reward/r3"),
    REWARD_R8_APP_INSTALL_REPORT_REGIST("/reward/r8"),
    REWARD_R9_APP_INSTALLED_APPLIID_INDEX("/reward/r9"),
    REWARD_RA1_LOGIN("/reward/ra1"),
    REWARD_RA3_LOGIN_CHECK("/reward/ra3"),
    ANALYSIS_AN1_FIRST_BOOT_REGIST("/analysis/an1"),
    ANALYSIS_AN2_SESSION_START_REGIST("/analysis/an2"),
    ANALYSIS_AN3_STARTUP_REGIST("/analysis/an3"),
    ANALYSIS_AN4_MOVIE_REGIST("/analysis/an4"),
    ANALYSIS_AN5_USER_ID_REGIST("/analysis/an5");

    private final String path;

    AnalysisEvent(String path) {
        this.path = path;
    }

    /**
     * Before AppConfig.init, or with no meta-data, the base URL is null and string concatenation
     * gives "null/app/a1" and the like rather than an exception.
     */
    public String getUrl() {
        return AppConfig.getInstance().getBaseUrl() + path;
    }
}
