/*
 * Sends the analysis reports to the ad service: the first-boot report once per install, then the
 * session, startup and user-id reports. Every report goes through post, which adds the udid and
 * the base parameters and turns the JSON answer into a result or an error. The constructor binds
 * the preference store to the analysis part's preferences, and the first-boot flag kept there
 * decides whether initializeAnalysis posts at all. Only initializeAnalysis gives its caller an
 * answer; the other reports hand failures to the log.
 */
package ad.platform.sdk.analysis;

import java.util.HashMap;

import ext.sdk.modules.an.AnSdkType;
import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.PrefStore;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analysis part: reports the first boot once per install, then sessions, startups and user ids.
 */
public class AnalysisCore extends BaseAdManager {

    /**
     * Preference key of the first-boot flag, the name CryptoUtil keeps when it clears old data.
     */
    private static final String FIRST_BOOT_KEY = "AnFirstBoot";

    /**
     * Failures of the reports nobody waits for are only logged.
     */
    private static final ResultCallback logFailure = new ResultCallback() {
        @Override
        public void onResult(Object result) {
        }

        @Override
        public void onError(Throwable error) {
            AppLogger.logException(error);
        }
    };

    public AnalysisCore() {
        prefs = new PrefStore();
        // sdkType is set inside the same expression that picks the preferences, so the store,
        // getRequestSender and runRequest all act for the analysis type.
        prefs.attach(AppUtils.getPreferences(sdkType = AnSdkType.sdkType));
    }

    /**
     * Posts the first boot (AN-1) unless this install already did, then answers the udid.
     */
    public void initializeAnalysis(final ResultCallback callback) {
        // Any stored value counts, even one that would not decrypt, so after the first success
        // AN-1 is not posted again while these preferences last, and the udid is answered at once.
        if (prefs.getString(FIRST_BOOT_KEY) != null) {
            callback.onResult(AppConfig.getUdid());
            return;
        }
        post(AnalysisEvent.ANALYSIS_AN1_FIRST_BOOT_REGIST, new HashMap<>(), new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // The flag is written only after the service accepts AN-1; a failed post leaves it
                // unset, so the next initializeAnalysis tries again.
                prefs.putString(FIRST_BOOT_KEY, CryptoUtil.encryptValue(AnSdkType.getEncryptionKey(), "1"));
                callback.onResult(AppConfig.getUdid());
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    public void startSession() {
        post(AnalysisEvent.ANALYSIS_AN2_SESSION_START_REGIST, new HashMap<>(), logFailure);
    }

    public void sendStartupEvents() {
        post(AnalysisEvent.ANALYSIS_AN3_STARTUP_REGIST, new HashMap<>(), logFailure);
    }

    /**
     * Posts the user id (AN-5); a null id sends the one AppConfig keeps.
     */
    public void updateUserId(String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId != null ? userId : AppConfig.getUserId());
        post(AnalysisEvent.ANALYSIS_AN5_USER_ID_REGIST, params, logFailure);
    }

    /**
     * Posts the event with the udid and the base parameters. Success needs status true and
     * error_code "100000000".
     */
    private void post(AnalysisEvent event, HashMap<String, String> params, final ResultCallback callback) {
        // The udid goes in before the base parameters, so a udid key among those would overwrite
        // it.
        params.put("udid", AppConfig.getUdid());
        params.putAll(AppConfig.getBaseParams());
        getRequestSender().post(event.getUrl(), params, new JsonResponseHandler() {
            @Override
            protected void onJsonSuccess(JSONObject json) {
                try {
                    // A false status fails without reading error_code; status true with any other
                    // code fails with VALDELIX_UNEXPECTED_ERROR; a missing or non-boolean status,
                    // or a missing error_code, throws JSONException, which is passed on as the
                    // error.
                    if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                        callback.onResult(json);
                    } else {
                        callback.onError(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            protected void onJsonFailure(Throwable error, JSONObject json) {
                // The failure passes straight on; any JSON body that came with it is dropped.
                callback.onError(error);
            }
        });
    }
}
