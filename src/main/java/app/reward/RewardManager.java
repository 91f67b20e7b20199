/*
 * Runs the reward SDK's install flow. initializeReward checks the use flag, then posts the app
 * install once; on success it stores an encrypted campaign flag and an encrypted initialized flag,
 * which make later calls return early. reportInstalledApps fetches the reward app list through
 * AppListRequest, which may come from cache. It checks which listed default packages are installed
 * on the device, caches the matching app IDs under "packageInstalled_R9", and reports them to the
 * server in batches of ten. Preference keys come from RewardSettings, and results and errors reach
 * callers only through ResultCallback.
 */
package app.reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.PrefStore;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardManager extends BaseAdManager {

    /**
     * The assignment inside the call also sets the inherited sdkType, which AppListRequest uses to
     * build its cache key.
     */
    public RewardManager(){
        prefs = new PrefStore();
        prefs.attach(AppUtils.getPreferences(sdkType = RewardSettings.sdkType));
    }

    /**
     * Returns the IDs cached by cacheInstalledApps, or a new empty list when the key has no entry.
     * MovieWebView.buildRewardParams reads this list to build the reward page URL.
     */
    public static List<String> cachedInstalledAppIds() {
        List<String> value = (List<String>) LocalCache.get("packageInstalled_R9");
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }

    /**
     * True only when the decrypted stored flag equals "1". A missing flag, or an SDK that is not
     * ready, gives null and therefore false.
     */
    private boolean isRewardInitialized() {
        return Objects.equals(getRewardInitializedFlag(), "1");
    }

    /**
     * Reward is usable only when the stored use flag is exactly "1". Unlike the initialized and
     * campaign flags, this flag is read without decryption.
     */
    private boolean isRewardEnabled() {
        String flag = getRewardUseFlag();
        AppLogger.log("########## reward flag. " + flag);
        return Objects.equals(flag, "1");
    }

    /**
     * Builds the list of app IDs whose default package is installed, caches it, and reports a
     * non-empty list to the server. An item missing appli_info, appli_id or default_package is
     * logged and skipped, so one bad item does not drop the rest.
     */
    private void cacheInstalledApps(JSONArray data) {
        HashMap<String, Boolean> installed = new HashMap<>();

        // A null list still overwrites the cache entry, so IDs from an earlier run do not outlive
        // it.
        if (data == null) {
            LocalCache.put("packageInstalled_R9", installed, 259200L);
            return;
        }

        List<String> installedList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                JSONObject appliInfo = item.getJSONObject("appli_info");

                String appliId = appliInfo.getString("appli_id");

                String target = appliInfo.getString("default_package");
                boolean exists = AppUtils.isPackageInstalled(target);
                if (exists) {
                    installedList.add(appliId);
                }
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }
        // The cache is written before the report is sent, so it reflects the device even if the
        // report fails.
        LocalCache.put("packageInstalled_R9", installedList, 259200L);
        if (installedList.size() > 0) {
            // The report's outcome is only logged on error; nothing retries it.
            registerInstallReport(installedList, new ResultCallback() {
                @Override
                public void onResult(Object result) {}

                @Override
                public void onError(Throwable error) {
                    AppLogger.logException(error);
                }
            });
        }
    }

    /**
     * Returns null while AppUtils reports the SDK as not ready, which isRewardInitialized treats
     * as not initialized. Otherwise it decrypts the stored value with the same label that
     * initializeReward uses when writing it.
     */
    public String getRewardInitializedFlag() {
        if (!AppUtils.isReady()) {
            return null;
        }

	    String encrypted = prefs.getString(RewardSettings.initializedFlagKey());
	    if (encrypted != null) {
            return CryptoUtil.decryptValue("RewardInitializedFlg", encrypted);
        }
        return null;
    }

    /**
     * Read as plain text under a hashed key; nothing in this class writes it.
     */
    public String getRewardUseFlag() {
        return prefs.getString(RewardSettings.useFlagKey());
    }

    /**
     * The callback gets the UDID on every success path, including when reward is disabled or
     * already initialized. Errors reach it only from the install post or from starting it.
     */
    public void initializeReward(final ResultCallback callback) {
        // Wraps the caller's callback. A successful install post marks reward as initialized by
        // storing an encrypted "1" and returns the UDID. A failure removes the initialized flag,
        // so the next call posts again.
        final ResultCallback listener = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                String encrypted = CryptoUtil.encryptValue("RewardInitializedFlg", "1");
                prefs.putString(RewardSettings.initializedFlagKey(), encrypted);
                AppLogger.log("########## reward initialize finished. ##########");
                if (callback != null)
                    callback.onResult(AppConfig.getUdid());
            }

            @Override
            public void onError(Throwable error) {
                prefs.remove(RewardSettings.initializedFlagKey());
                AppLogger.log("### failed to post application install.");
                if (callback != null)
                    callback.onError(error);
            }
        };

        AppLogger.log("########## reward initialize started. ##########");
        if(!isRewardEnabled()) {
            AppLogger.log("########## reward can not be used. ##########");
            if (callback != null)
                callback.onResult(AppConfig.getUdid());
            return;
        }

        // The post is skipped only when the flag is set and a UDID exists; without a UDID the post
        // runs again even if already initialized.
        if (isRewardInitialized() && AppConfig.getUdid() != null) {
            AppLogger.log("########## reward already initialized. ##########");
            if (callback != null)
                callback.onResult(AppConfig.getUdid());
        } else {
            try {
                // Exceptions thrown while starting the request are logged and reported like a
                // failed post.
                postApplicationInstall(listener);
            } catch (Exception e) {
                AppLogger.logException(e);
                listener.onError(e);
            }
        }
    }

    /**
     * Does nothing unless reward is enabled. Fetch errors are dropped, and a successful fetch
     * hands its JSONArray to cacheInstalledApps.
     */
    public void reportInstalledApps() {
        if (!isRewardEnabled()) {
            return;
        }
        fetchAppList(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                cacheInstalledApps((JSONArray) result);
            }

            @Override
            public void onError(Throwable error) {
                // do nothing
            }
        });
    }

    /**
     * Posts at most ten app IDs per request as appli_id_list[0] to [9], and after each accepted
     * response calls itself with the rest. Example: 23 IDs go out as 10, then 10, then 3, and the
     * callback gets TRUE only after the last batch. An unsupported SDK version fails at once,
     * without any request.
     */
    protected void registerInstallReport(List<String> installedApps, final ResultCallback callback) {
        if (!AppUtils.isSupportedSdkVersion()) {
            if (callback != null) {
                callback.onError(new SdkException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        final List<String> remaining = new ArrayList<>();
        for (int i = 0; i < installedApps.size(); i++) {
            if (i < 10) {
                params.put("appli_id_list[" + i + "]", installedApps.get(i));
            } else {
                remaining.add(installedApps.get(i));
            }
        }
        AppLogger.log(params.toString());
        getRequestSender().post(AnalysisEvent.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), params, new JsonResponseHandler() {
            @Override
            protected void onJsonSuccess(JSONObject jsonObject) {
                try {
                    // Only status true with code "100000000" continues the chain; any other parsed
                    // response ends it with no callback at all.
                    if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
                        if (remaining.size() > 0) {
                            registerInstallReport(remaining, callback);
                        } else if (callback != null) {
                            callback.onResult(Boolean.TRUE);
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.logException(e);
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            @Override
            protected void onJsonFailure(Throwable throwable, JSONObject errorResponse) {
                AppLogger.logException(throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * Sends the install post at most once per stored campaign flag. A stored flag means an earlier
     * post succeeded, and the callback then gets null as success.
     */
    protected void postApplicationInstall(final ResultCallback callback) {
        if (!AppUtils.isSupportedSdkVersion()) {
            if (callback != null) {
                callback.onError(new SdkException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        String encrypted = prefs.getString(RewardSettings.campaignFlagKey());
        String campaignFlg = encrypted != null ? CryptoUtil.decryptValue("RewardCampaignFlg", encrypted) : null;
        if (campaignFlg != null) {
            AppLogger.log("### post application already finished.");
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        RequestSender sender = getRequestSender();

        HashMap<String, String> params = new HashMap<>();
        params.put("appli_id", AppConfig.getAppliId());
        params.put("udid", AppConfig.getUdid());
        // Base params are added last, so they overwrite appli_id or udid if they carry those
        // keys.
        params.putAll(AppConfig.getBaseParams());

        JsonResponseHandler listener = new JsonResponseHandler() {
            @Override
            protected void onJsonSuccess(JSONObject jsonObject) {
                try {
                    AppLogger.log("### post application install successful. response=" + jsonObject.toString(4));
                    boolean status = jsonObject.getBoolean("status");
                    String errorCode = jsonObject.getString("error_code");
                    // Only status true with code "100000000" counts as success. The returned
                    // campaign_flg is stored encrypted, which makes later calls skip the post.
                    if (status && "100000000".equals(errorCode)) {
                        String campaignFlag = jsonObject.getString("campaign_flg");
                        String encodedCampaignFlag = CryptoUtil.encryptValue("RewardCampaignFlg", campaignFlag);
                        prefs.putString(RewardSettings.campaignFlagKey(), encodedCampaignFlag);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    } else {
                        // Failures map to SdkException codes with error_code checked first, then
                        // the kind field. A response that needs the kind check but has no kind
                        // throws JSONException, which reaches the callback unchanged.
                        if ("202400001".equals(jsonObject.getString("error_code"))) {
                            if(callback != null){
                                callback.onError(new SdkException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
                            }
                        } else if ("999999999".equals(jsonObject.getString("error_code"))) {
                            if(callback != null){
                                callback.onError(new SdkException(ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
                            }
                        } else if ("authorization".equals(jsonObject.getString("kind"))) {
                            if(callback != null){
                                callback.onError(new SdkException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
                            }
                        } else if ("parameter_error".equals(jsonObject.getString("kind"))) {
                            if(callback != null){
                                callback.onError(new SdkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                            }
                        } else {
                            if(callback != null){
                                callback.onError(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }
                        }
                    }

                } catch (JSONException e) {
                    AppLogger.logException(e);
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            @Override
            protected void onJsonFailure(Throwable throwable, JSONObject errorResponse) {
                // Transport failures are passed on without logging here; the initializeReward
                // wrapper logs them.
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        };

        sender.post(AnalysisEvent.REWARD_R1_APP_INSTALL.getUrl(), params, listener);
    }

    /**
     * Wraps the callback in AppListRequest and hands it to runRequest. An exception thrown by
     * runRequest is logged and not passed to the callback.
     */
    public void fetchAppList(final ResultCallback callback) {
        ResultCallback listener = new AppListRequest(this, callback);
        try{
            runRequest(listener);
        }catch(Exception e){
            AppLogger.logException(e);
        }
    }
}
