/*
 * Manages the recommendation side of the SDK on top of BaseAdManager. initializeRecommend chains
 * fetchAppInfo, an optional post-install POST and an encrypted "1" flag in preferences, and it
 * skips all of that once the flag and AppConfig.getUdid() are both present. SdkManager calls it
 * during initialization and later calls fetchInstalledPackages and loadAdData. loadAdData loads
 * the recommend list, then the template list, then runs the AdDataManager download steps. Each
 * list is served from LocalCache when a cached entry has "list", and is otherwise requested after
 * runRequest reports Boolean true. The show and open methods display content through
 * FullScreenMovieWebView or ValdelixVideoActivity.
 */
package d.a.a.sdk.recommend;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.AdOptions;
import jp.valdelix.sdk.common.AdSdk;
import jp.valdelix.sdk.common.AdViewListener;
import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.PrefStore;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ValdelixVideoActivity;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.addata.FullScreenMovieWebView;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AdidStore;
import jp.valdelix.sdk.common.util.AdvertisingIdHelper;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.CryptoUtil;
import jp.valdelix.sdk.common.util.FileCacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * prefs, sdkType, getRequestSender, runRequest, fetchAppInfo, fetchAppList and checkAdContent all
 * come from BaseAdManager, so every method here depends on the state the constructor sets up.
 */
public class RecommendCore extends BaseAdManager {

    /**
     * prefs must be assigned before prefs.attach is called on it, and sdkType must hold the SDK
     * type the rest of the class uses.
     */
    public RecommendCore() {
        prefs = new PrefStore();
        sdkType = RecommendConfig.recommendType;
        // The preference set is chosen by sdkType, so each new RecommendCore attaches to the same
        // SDK_RECOMMEND preferences and sees flags written by earlier instances.
        prefs.attach(AppUtils.getPreferences(sdkType));
    }

    /**
     * Static, so callers need no instance. A fresh empty list is returned when the cache has no
     * entry, so the result is never null.
     */
    public static List<String> getInstalledPackages() {
        List<String> installedAdIds = (List<String>) LocalCache.get("packageInstalled_L7");
        if (installedAdIds == null) {
            installedAdIds = new ArrayList<>();
        }
        return installedAdIds;
    }

    /**
     * Returns false when getInitializedFlag returns null, which covers both a device that is not
     * ready and a flag that was never stored.
     */
    private boolean isInitialized() {
        String flag = getInitializedFlag();
        return flag != null && flag.equals("1");
    }

    /**
     * Each item is keyed as adId + "_" + packageName, so repeated pairs collapse into one entry.
     * For example, two items with ad_id "5" and default_package "com.a" give the single key
     * "5_com.a", and the result is ["5"] only if com.a is installed. An item that throws
     * JSONException is logged and skipped, and the remaining items are still processed.
     */
    private void cacheInstalledPackages(JSONArray response) {
        Map<String, String> packageNames = new HashMap<>();
        Map<String, String> adIds = new HashMap<>();
        if (response == null) {
            LocalCache.put("packageInstalled_L7", packageNames, 259200L);
            return;
        }
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);
                // get throws JSONException when the key is absent. A JSON null comes back as
                // JSONObject.NULL and is filtered out below.
                Object packageName = item.get("default_package");
                String adId = item.getString("ad_id");
                if (packageName != JSONObject.NULL && adId != JSONObject.NULL) {
                    String key = adId + "_" + packageName;
                    packageNames.put(key, (String) packageName);
                    adIds.put(key, adId);
                }
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }

        // Keep the ad ids whose package is installed on the device.
        List<String> installedAdIds = new ArrayList<>();
        // The keys come from a HashMap, so installedAdIds is not in the order the server sent the
        // items.
        for (String key : packageNames.keySet()) {
            if (AppUtils.isPackageInstalled(packageNames.get(key))) {
                installedAdIds.add(adIds.get(key));
            }
        }

        // Replaces the previous entry, so getInstalledPackages reflects only the latest response.
        LocalCache.put("packageInstalled_L7", installedAdIds, 259200L);
    }

    /**
     * AdidStore.searchAdid supplies the [adId, adType] pair, or null, in which case both are sent
     * as null. After a successful send the installed flag is set, so initializeRecommend does not
     * register again.
     */
    private void registerPostInstall(ResultCallback callback) {
        // Receives the AdidStore.searchAdid result. Its failure goes straight to callback without
        // any request being sent.
        ResultCallback postCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResult(Object result) {
                String adId = null;
                String adType = null;
                if (result != null) {
                    String[] adData = (String[])result;
                    adId = adData[0];
                    adType = adData[1];
                }
                
                ResultCallback innerCb = new ResultCallback(){
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        // After a successful send, stale ad ids are cleared and then the installed
                        // flag is written.
                        new AdidStore(RecommendCore.this.sdkType).clearStaleAdids();
                        AppLogger.log("post install register.");

                        // Stored as a plain boolean under the hashed key, unlike the encrypted
                        // initialized flag. initializeRecommend reads it back through
                        // getPreferences().getBoolean.
                        RecommendCore.this.prefs.putBoolean(RecommendConfig.getInstalledFlagKey(), true);
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                };

                // innerCb is always non-null here, which meets sendPostInstall's requirement that
                // its callback be non-null.
                sendPostInstall(adId, adType, innerCb);
            }
        };

        new AdidStore(sdkType).searchAdid(postCb);
    }

    private void sendPostInstall(final String adId, final String adType, final ResultCallback callback) {
        // When AdvertisingIdHelper.isLimitAdTracking() is true or AppConfig.getUdid() is empty, no
        // request is sent and this counts as success.
        // callback is dereferenced here without a null check, so it must be non-null.
        if (AdvertisingIdHelper.isLimitAdTracking() || TextUtils.isEmpty(AppConfig.getUdid())) {
            AppLogger.log("ad id LimitAdTracking: true postInstallRegister() ");
            callback.onResult(true);
            return;
        }
        // adId and adType may be null here when searchAdid returned null, and they are put into
        // the map as null values.
        HashMap<String, String> params = new HashMap<>();
        params.put("category_id", AppConfig.getCategoryId());
        params.put("ad_id_from", adId);
        params.put("ad_type", adType);
        params.put("udid", AppConfig.getUdid());
        // Entries from AppConfig.getBaseParams() are added last and overwrite any key set above.
        params.putAll(AppConfig.getBaseParams());
        // Sent as a POST to the RECOMMEND_L1_APP_INSTALL URL. The result only reaches callback
        // through the handler below.
        getRequestSender().post(
                AnalysisEvent.RECOMMEND_L1_APP_INSTALL.getUrl(), params, new JsonResponseHandler() {
                    @Override
                    protected void onJsonSuccess(JSONObject jsonObject) {
                        try {
                            // Success needs both status true and error_code "100000000". Any other
                            // combination gives VALDELIX_UNEXPECTED_ERROR. A missing key throws
                            // JSONException, which goes to callback.onError.
                            if (jsonObject.getBoolean("status")
                                    && "100000000".equals(jsonObject.getString("error_code"))) {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    }

                    @Override
                    protected void onJsonFailure(Throwable ex, JSONObject jsonObject) {
                        if (callback != null) {
                            callback.onError(ex);
                        }
                    }
                });
    }

    /**
     * Cached L14 data with a "list" entry answers without any network call. Otherwise runRequest
     * runs first and the request is made only after it succeeds.
     */
    public void loadRecommendList(ResultCallback callback) {
        // Stops here when AppUtils.checkReadyWithCallback returns false. Neither the cache nor the
        // network is touched in that case.
        if (!AppUtils.checkReadyWithCallback(callback)) {
            return;
        }
        
        // Lets AdDataManager.parseAdResponse always receive a non-null callback. The null check on
        // the caller's callback is done in this wrapper instead.
        ResultCallback forwarder = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResult(Object result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        // This method only reads the cache entry and never writes it.
        JSONObject localAdJson = (JSONObject) LocalCache.get("responseaddata_L14");
        AppLogger.log("########## L-14 chache json : " + localAdJson);
        // A cached object without "list" counts as a miss, so the login and network path runs.
        if (localAdJson != null && localAdJson.has("list")) {
            AppLogger.log("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");
            AdDataManager.parseAdResponse(localAdJson, forwarder);
            return;
        }
        
        // Server JSON goes through the same parseAdResponse as the cached JSON, so both paths give
        // the caller the same kind of result.
        JsonResponseHandler jsonHandler = new JsonResponseHandler() {
            @Override
            protected void onJsonSuccess(JSONObject jsonObject) {
                AdDataManager.parseAdResponse(jsonObject, forwarder);
            }

            @Override
            protected void onJsonFailure(Throwable ex, JSONObject jsonObject) {
                if (callback != null) {
                    callback.onError(ex);
                }
            }
        };

        // runRequest reports its outcome here. Only Boolean true continues to the request, and
        // Boolean false or any non-Boolean result reports "Login failed".
        ResultCallback loginCb = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (result instanceof Boolean && (Boolean)result) {
                    RequestSender restClient = getRequestSender();
                    HashMap<String, String> params = new HashMap<>();

                    String url;
                    // With limited ad tracking or an empty AppConfig.getUdid(), the UNKNOWN
                    // endpoint is used and country_code is added. Otherwise the
                    // RECOMMEND_L14_APP_DATA_FOR_DISPLAY endpoint is used without country_code.
                    if (AdvertisingIdHelper.isLimitAdTracking() || TextUtils.isEmpty(AppConfig.getUdid())) {
                        params.put("country_code", AppConfig.getCountryCode());
                        url = AnalysisEvent.RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY.getUrl();
                    } else {
                        url = AnalysisEvent.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl();
                    }
                    
                    // Entries from AppConfig.getBaseParams() are added after country_code and
                    // overwrite it if they share the key.
                    params.putAll(AppConfig.getBaseParams());
                    // A GET request carrying params. Its outcome arrives through jsonHandler.
                    restClient.get(url, params, jsonHandler);
                } else {
                    if (callback != null) {
                        callback.onError(new SdkException("Login failed"));
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };

        try {
            // An exception thrown directly by runRequest is only logged, and callback is not
            // notified.
            runRequest(loginCb);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Same flow as loadRecommendList, but uses the L15 cache key, the
     * AdDataManager.parseTemplateResponse parser and no country_code.
     */
    public void loadTemplateList(ResultCallback callback) {
        if (!AppUtils.checkReadyWithCallback(callback)) {
            return;
        }
        
        ResultCallback forwarder = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResult(Object result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        JSONObject localAdJson = (JSONObject) LocalCache.get("templatedata_L15");
        AppLogger.log("########## L-15 chache json : " + localAdJson);
        if (localAdJson != null && localAdJson.has("list")) {
            AppLogger.log("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");
            AdDataManager.parseTemplateResponse(localAdJson, forwarder);
            return;
        }
        
        ResultCallback loginCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResult(Object result) {
                if (result instanceof Boolean && (Boolean)result) {
                    RequestSender restClient = getRequestSender();
                    // params starts as a copy of AppConfig.getBaseParams(), and no other key is
                    // added, so nothing here can be overwritten.
                    HashMap<String, String> params = new HashMap<>(AppConfig.getBaseParams());
                    String url;

                    // This uses the same test as loadRecommendList to choose between the UNKNOWN
                    // template endpoint and the regular one.
                    if (AdvertisingIdHelper.isLimitAdTracking() || TextUtils.isEmpty(AppConfig.getUdid())) {
                        url = AnalysisEvent.RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE.getUrl();
                    } else {
                        url = AnalysisEvent.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl();
                    }
                    AppLogger.log("=== L-15 URL : " + url);
                    restClient.get(
                            url,
                            params,
                            new JsonResponseHandler() {
                                @Override
                                protected void onJsonSuccess(JSONObject jsonObject) {
                                    AdDataManager.parseTemplateResponse(jsonObject, forwarder);
                                }

                                @Override
                                protected void onJsonFailure(Throwable ex, JSONObject jsonObject) {
                                    if (callback != null) {
                                        callback.onError(ex);
                                    }
                                }
                            });
                } else {
                    if (callback != null) {
                        callback.onError(new SdkException("Login failed"));
                    }
                }
            }
        };

        try {
            // As in loadRecommendList, an exception thrown directly by this call reaches only the
            // log.
            runRequest(loginCb);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Returns null when AppUtils.isReady() is false or nothing is stored. The stored value is
     * decoded with the same name that initializeRecommend uses to encode it.
     */
    public String getInitializedFlag() {
        if (!AppUtils.isReady()) {
            return null;
        }
        String init = prefs.getString(RecommendConfig.getInitializedFlagKey());
        if (init != null) {
            // The decrypted text is what isInitialized compares against "1".
            return CryptoUtil.decryptValue("RecommendInitializedFlg", init);
        }
        return null;
    }

    /**
     * Skips all work when already flagged and AppConfig.getUdid() is non-null. Otherwise
     * fetchAppInfo runs first, then
     * post-install registration unless the installed flag is already set.
     */
    public void initializeRecommend(ResultCallback callback) {
        // Runs only after post-install registration has succeeded. It stores the flag before
        // calling back, so a later initializeRecommend with a non-null udid takes the early
        // return.
        ResultCallback finishCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                AppLogger.log("### failed to postInstallApplication.");
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResult(Object result) {
                // Encrypted with the same name that getInitializedFlag decrypts with, so
                // isInitialized reads "1" afterwards.
                RecommendCore.this.prefs.putString(RecommendConfig.getInitializedFlagKey(), CryptoUtil.encryptValue("RecommendInitializedFlg", "1"));
                AppLogger.log("########## recommend initialize finished. ##########");
                if (callback != null) {
                    callback.onResult(AppConfig.getUdid());
                }
            }
        };

        // Called once fetchAppInfo succeeds. The result value itself is ignored.
        ResultCallback categoryCb = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Defaults to false, so a device with no stored installed flag always goes through
                // registerPostInstall.
                if (!RecommendCore.this.prefs.getPreferences().getBoolean(RecommendConfig.getInstalledFlagKey(), false)) {
                    registerPostInstall(finishCb);
                } else {
                    // This path writes no initialized flag and reports true rather than
                    // AppConfig.getUdid().
                    AppLogger.log("########## recommend initialize finished. ##########");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.log("### failed to get category_id/country_id.");
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };

        AppLogger.log("########## recommend initialize started. ##########");
        // Both checks are required. A stored flag with a null AppConfig.getUdid() still runs the
        // full initialization.
        if (isInitialized() && AppConfig.getUdid() != null) {
            AppLogger.log("########## recommend already initialized. ##########");
            if (callback != null) {
                callback.onResult(AppConfig.getUdid());
            }
            return;
        }
        
        // fetchAppInfo starts the chain, and its failure goes to categoryCb.onError.
        fetchAppInfo(categoryCb);
    }

    /**
     * Has no callback: success silently updates the cache, and failure is only logged. A result
     * that is not a JSONArray leaves the existing cache entry untouched.
     */
    public void fetchInstalledPackages() {
        ResultCallback arrayCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                AppLogger.logException(e);
            }

            @Override
            public void onResult(Object result) {
                if (result instanceof JSONArray) {
                    cacheInstalledPackages((JSONArray) result);
                }
            }
        };

        try {
            fetchAppList(arrayCb);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The template list is requested only after the list load succeeds. The AdDataManager steps then
     * run in order. A failure stops the chain and is only logged.
     */
    public void loadAdData() {
        // Runs synchronously before any list request is made.
        FileCacheManager.init();
        ResultCallback successCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                AppLogger.logException(e);
            }

            @Override
            public void onResult(Object result) {
                AppLogger.log("########## L-14 L-15 Success ##########");
                try {
                    // Each step runs only if the one before it did not throw. For example, if
                    // downloadMovies throws, then loadLotteryData and setLotteryLoaded are
                    // skipped.
                    AdDataManager.downloadTemplates();
                    AdDataManager.downloadVideoParts();
                    AdDataManager.downloadPosterImages();
                    AdDataManager.downloadMovies();
                    AdDataManager.loadLotteryData();
                    AdDataManager.setLotteryLoaded();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        };

        ResultCallback loadCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                AppLogger.logException(e);
            }

            @Override
            public void onResult(Object result) {
                try {
                    // The value that loadRecommendList delivers is ignored, and only its success
                    // triggers the template request.
                    loadTemplateList(successCb);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        };

        try {
            loadRecommendList(loadCb);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The AppUtils.checkReady check comes first. A null activity then reports
     * VALDELIX_PARAMETER_ERROR through listener.onFailedOpen.
     */
    public void showRecommendList(Activity activity, AdOptions.AdModel adModel, String categoryId, AdOptions.VerticalAlign align, AdViewListener listener) {
        // The readiness check runs before the activity check, so when the device is not ready a
        // null activity is never reported.
        if (!AppUtils.checkReady(listener)) {
            return;
        }
        
        if (activity == null) {
            if (listener != null) {
                listener.onFailedOpen(new SdkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        
        checkAdContent(adModel, new ResultCallback(){
            @Override
            public void onResult(Object result) {
                // Only Integer 1 shows the list. Any other value, including null, reports
                // VALDELIX_NO_AD_CONTENT.
                if (result instanceof Integer && ((Integer)result).intValue() == 1) {
                    // FullScreenMovieWebView is created and opened inside runOnUiThread, so the
                    // view work happens on the activity's UI thread whichever thread delivers this
                    // callback.
                    activity.runOnUiThread(() -> new FullScreenMovieWebView(activity, RecommendCore.this.sdkType, listener).open(adModel, categoryId, align));
                } else {
                    if (listener != null) {
                        // Reported through onError with code and message, unlike a null activity
                        // or a checkAdContent failure, which go to onFailedOpen.
                        listener.onError(ErrorCode.VALDELIX_NO_AD_CONTENT.getCode(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(), new SdkException(ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onFailedOpen(e);
                }
            }
        });
    }

    /**
     * Passes every argument through unchanged, so it behaves exactly like showRecommendList.
     */
    public void showRecommendListAlt(Activity activity, AdOptions.AdModel adModel, String categoryId, AdOptions.VerticalAlign align, AdViewListener listener) {
        showRecommendList(activity, adModel, categoryId, align, listener);
    }

    /**
     * Makes no readiness or null check of its own, and activity is used directly.
     * RecommendFacade.openVideo does the version and readiness checks before calling it.
     */
    public void openVideoActivity(Activity activity, String videoQuery, boolean autoPlay, AdViewListener listener) {
        Intent intent = new Intent(activity, ValdelixVideoActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of ValdelixVideoActivity at the top
        // of the stack instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int requestCode = PrefStore.nextRequestCode();
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("videoQuery", videoQuery);
        // The sdktype extra is always the SDK_RECOMMEND name, whatever sdkType this instance
        // holds.
        intent.putExtra("sdktype", AdSdk.SdkType.SDK_RECOMMEND.getName());
        intent.putExtra("autoPlay", autoPlay);

        // The same requestCode goes to BaseAdManager.registerRequest,
        // BaseAdManager.registerListener, the intent extra and startActivityForResult. The result
        // comes back through SdkManager.onActivityResult with that code.
        BaseAdManager.registerRequest(requestCode);
        BaseAdManager.registerListener(requestCode, listener);
        
        AppLogger.log("-- RecommendNetworkCore openVideo in Activity --");
        AppLogger.log("url      :" + videoQuery);
        activity.startActivityForResult(intent, requestCode);
        // Passing 0 for both animations starts the activity with no transition animation.
        activity.overridePendingTransition(0, 0);
    }
}
