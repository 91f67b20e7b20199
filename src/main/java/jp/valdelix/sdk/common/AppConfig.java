/*
 * Holds the SDK's process-wide settings in statics set by init, and the state it persists in the
 * SDK_VALDELIX preferences. init must run first: getBaseUrl returns null and getDeviceId needs the
 * context until then. Each persisted value sits under a key computed from a fixed name with
 * CryptoUtil.sha256Hex, and the user id passes through encryptValue and decryptValue with one
 * fixed key, so stored values read back only through these methods. The singleton instance exists
 * for getBaseUrl; everything else is static.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.HashMap;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.config.RunMode;
import jp.valdelix.sdk.common.http.UrlUtils;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.CryptoUtil;

/**
 * What the host gave the SDK at initialize, and the ids and state the SDK keeps. Ids and app info
 * live in the SDK_VALDELIX preferences under hashed keys; the user id is stored encrypted.
 */
public class AppConfig {

    /**
     * The host app's manifest names the ad service with this meta-data.
     */
    private static final String BASE_URL_META_DATA = "jp.valdelix.sdk.BASE_URL";

    private static final String SDK_NAME = "ValdelixSDK";
    private static final String SDK_VERSION = "1.0.0";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String USER_ID_KEY = "USER_ID_KEY_PLACEHOLDER";

    /**
     * Created eagerly with the class; it has no fields of its own, so it carries no state beyond
     * the statics.
     */
    private static final AppConfig instance = new AppConfig();

    /**
     * The application context, not the Activity given to init, so holding it statically does not
     * keep an Activity alive.
     */
    private static Context context;
    private static String appliId;
    private static RunMode runMode;
    /**
     * Changed only through setInitialized; init leaves it as it is.
     */
    private static boolean initialized = false;

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Keeps what the host gave. CryptoUtil is loaded right after the context is set, so that its
     * one-time clearing of an older install's preferences runs before anything is stored.
     */
    public static void init(Context context, String appKey, RunMode runMode) {
        // Calling init again replaces all three values.
        AppConfig.context = context.getApplicationContext();
        AppConfig.appliId = appKey;
        AppConfig.runMode = runMode;
        getUserId();
    }

    /**
     * The ad service's address from the host app's manifest meta-data, or null before init or
     * when the host names none.
     */
    public String getBaseUrl() {
        if (context == null) {
            return null;
        }
        try {
            // Looked up with GET_META_DATA on every call, so nothing is cached; a missing key also
            // answers null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(BASE_URL_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
            return null;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static RunMode getRunMode() {
        return runMode;
    }

    /**
     * True when the host app is built debuggable.
     */
    public static boolean isDebugMode() {
        // Tests the debuggable flag bit; false before init.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getAppliId() {
        return appliId;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getAppVersion() {
        return AppUtils.getAppVersionCode();
    }

    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT_MS;
    }

    public static int getReadTimeout() {
        return READ_TIMEOUT_MS;
    }

    /**
     * The parameters every request carries: the app, device, OS, SDK and locale.
     */
    public static HashMap<String, String> getBaseParams() {
        return UrlUtils.buildUaParams(true);
    }

    public static String getCategoryId() {
        return AppUtils.getStringPref(SdkType.SDK_VALDELIX, CryptoUtil.sha256Hex("CategoryId"));
    }

    public static void setCategoryId(String categoryId) {
        AppUtils.putStringPref(SdkType.SDK_VALDELIX, CryptoUtil.sha256Hex("CategoryId"), categoryId);
    }

    public static String getCountryCode() {
        return AppUtils.getStringPref(SdkType.SDK_VALDELIX, CryptoUtil.sha256Hex("CountryCode"));
    }

    public static void setCountryCode(String countryCode) {
        AppUtils.putStringPref(SdkType.SDK_VALDELIX, CryptoUtil.sha256Hex("CountryCode"), countryCode);
    }

    public static String getDeviceId() {
        // Uses the context directly, so init must come first.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null until a udid was set, "" after clearUdid or when ad tracking is limited.
     */
    public static String getUdid() {
        // The same hashed key serves getUdid, setUdid and clearUdid.
        return AppUtils.getStringPref(SdkType.SDK_VALDELIX, CryptoUtil.sha256Hex("Udid"));
    }

    public static void setUdid(String udid) {
        AppUtils.putStringPref(SdkType.SDK_VALDELIX, CryptoUtil.sha256Hex("Udid"), udid);
    }

    public static void clearUdid() {
        setUdid("");
    }

    public static void setUdidChanged(boolean changed) {
        // Unlike the other setters this passes no SDK type, so AppUtils.putBooleanPref decides
        // which preferences hold it.
        AppUtils.putBooleanPref(CryptoUtil.sha256Hex("UdidChanged"), changed);
    }

    public static String getUserIdPrefKey() {
        return CryptoUtil.sha256Hex("UserId");
    }

    public static String getUserId() {
        String encrypted = AppUtils.getStringPref(SdkType.SDK_VALDELIX, getUserIdPrefKey());
        // A missing entry answers null without decrypting; a stored one is decrypted with the same
        // USER_ID_KEY that setUserId encrypts with.
        return encrypted == null ? null : CryptoUtil.decryptValue(USER_ID_KEY, encrypted);
    }

    public static void setUserId(String userId) {
        AppUtils.putStringPref(SdkType.SDK_VALDELIX, getUserIdPrefKey(),
                CryptoUtil.encryptValue(USER_ID_KEY, userId));
    }

    /**
     * Whether the SDK part holds a session; kept in that part's preferences.
     */
    public static boolean isSdkEnabled(SdkType sdkType) {
        SharedPreferences prefs = AppUtils.getPreferences(sdkType);
        // False when the part has no preferences or the flag was never set.
        return prefs != null && prefs.getBoolean(CryptoUtil.sha256Hex("LoggedIn"), false);
    }

    public static void setLoggedIn(SdkType sdkType, boolean loggedIn) {
        SharedPreferences prefs = AppUtils.getPreferences(sdkType);
        if (prefs != null) {
            // commit writes before returning; with no preferences for the part the write is
            // skipped without notice.
            prefs.edit().putBoolean(CryptoUtil.sha256Hex("LoggedIn"), loggedIn).commit();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        AppConfig.initialized = initialized;
    }
}
