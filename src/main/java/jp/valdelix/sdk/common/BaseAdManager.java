/*
 * Base class of the SDK parts and the SDK's static entry point. initialize stores the host's
 * settings in AppConfig, starts the advertising-id lookup and then answers the udid. Subclasses
 * set prefs and sdkType in their constructors, and getRequestSender, runRequest and the fetch
 * methods act for that type, so they need it set first. The static maps pair the request codes of
 * activities the SDK opened with their listeners until onActivityResult drops them.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.reward.RewardSettings;
import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.config.RunMode;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.http.SessionManager;
import jp.valdelix.sdk.common.util.AdvertisingIdHelper;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.UdidUpdater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the SDK parts: their preferences, their SDK type and the requests they share. Its
 * static side starts the SDK and keeps the request codes of the activities it opens.
 */
public class BaseAdManager {

    /**
     * Synchronized wrappers make each single add, put, get or remove atomic; the set and the map
     * are updated separately, not as one step.
     */
    private static final Set<Integer> requestCodes = Collections.synchronizedSet(new HashSet<>());
    private static final Map<Integer, AdViewListener> listeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * Set by each subclass's constructor; null in a bare BaseAdManager.
     */
    protected PrefStore prefs;
    public SdkType sdkType;

    /**
     * Keeps the host's settings, starts the advertising id lookup and syncs the udid with it. The
     * callback gets the udid, or null, whether or not the sync found an id.
     */
    public static void initialize(Context context, String appKey, RunMode runMode, final ResultCallback callback) {
        // AppConfig.init runs first so the context is in place for the lookup and sync that
        // follow.
        AppConfig.init(context, appKey, runMode);
        AdvertisingIdHelper.initialize();
        UdidUpdater.syncUdidFromAdId(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                callback.onResult(AppConfig.getUdid());
            }

            @Override
            public void onError(Throwable error) {
                // Both paths answer onResult, never onError, so the host always gets the current
                // udid, which may be null or empty; the sync error is only logged.
                AppLogger.logException(error);
                callback.onResult(AppConfig.getUdid());
            }
        });
    }

    public static void registerRequest(int requestCode) {
        // A set, so registering the same code twice keeps one entry.
        requestCodes.add(requestCode);
    }

    public static void registerListener(int requestCode, AdViewListener listener) {
        // A later listener for the same code replaces the earlier one.
        listeners.put(requestCode, listener);
    }

    /**
     * The listener of the activity started with this request code, or null.
     */
    public static AdViewListener getListener(int requestCode) {
        return listeners.get(requestCode);
    }

    /**
     * Forgets a request code the SDK registered, with its listener.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a registered code removes its listener; a listener put in without registerRequest
        // stays after its result comes in.
        if (requestCodes.remove(requestCode)) {
            listeners.remove(requestCode);
        }
    }

    public RequestSender getRequestSender() {
        // A new sender for the part's SDK type on each call.
        return RequestSender.create(sdkType);
    }

    /**
     * Runs the callback once this SDK part holds a session.
     */
    public void runRequest(ResultCallback callback) {
        new SessionManager(sdkType).startSession(callback);
    }

    /**
     * Gets app info (A1): keeps the category and country in AppConfig and the use flags in the
     * SDK_VALDELIX and SDK_REWARD preferences, then answers the response.
     */
    public void fetchAppInfo(final ResultCallback callback) {
        // App info is fetched with the base parameters only, without the udid that analysis posts
        // add.
        getRequestSender().get(AnalysisEvent.APP_A1_APP_INFO.getUrl(), AppConfig.getBaseParams(), new JsonResponseHandler() {
            @Override
            protected void onJsonSuccess(JSONObject json) {
                // optString with a null fallback hands null to the setters whenever a field is
                // missing.
                AppConfig.setCategoryId(json.optString("category_id", null));
                AppConfig.setCountryCode(json.optString("country_code", null));
                AppUtils.putStringPref(SdkType.SDK_VALDELIX, AdSdk.useFlagKey(), json.optString("valdelix_use_flg", null));
                AppUtils.putStringPref(SdkType.SDK_REWARD, RewardSettings.useFlagKey(), json.optString("reward_use_flg", null));
                // Success here does not check status or error_code, unlike AnalysisCore.post; any
                // JSON the handler accepts counts.
                callback.onResult(json);
            }

            @Override
            protected void onJsonFailure(Throwable error, JSONObject json) {
                callback.onError(error);
            }
        });
    }

    /**
     * Gets the list (L7) of apps whose install the recommend part checks, and answers it as a
     * JSONArray.
     */
    public void fetchAppList(final ResultCallback callback) {
        getRequestSender().get(AnalysisEvent.RECOMMEND_L7_APP_INSTALLED_ADID_INDEX.getUrl(), AppConfig.getBaseParams(), new JsonResponseHandler() {
            @Override
            protected void onJsonSuccess(JSONObject json) {
                try {
                    // A response without a list array, or whose list is not an array, reaches the
                    // callback as JSONException.
                    callback.onResult(json.getJSONArray("list"));
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            protected void onJsonFailure(Throwable error, JSONObject json) {
                callback.onError(error);
            }
        });
    }

    /**
     * Answers Integer 1 when the ad data is loaded and ready to show, else 0.
     */
    public void checkAdContent(AdOptions.AdModel adModel, ResultCallback callback) {
        // Answers at once on the calling thread without any request; adModel is not read.
        callback.onResult(AdDataManager.isLotteryLoaded() ? 1 : 0);
    }
}
