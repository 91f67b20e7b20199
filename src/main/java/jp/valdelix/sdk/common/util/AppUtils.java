/*
 * Static helpers shared across the SDK: SHA-256 hex digests, time and date strings, the app
 * version code, external storage paths, package checks and readiness checks. They also read and
 * write SharedPreferences files named after an SdkType. The Context comes from AppConfig, so most
 * helpers return empty, null or false until AppConfig holds one. verifyReady is the core of every
 * readiness check: it tests the Android version first and SDK initialization second, and reports
 * the first failure to whichever callbacks were passed.
 */
package jp.valdelix.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AdViewListener;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.SdkCallback;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.http.ResultCallback;

/**
 * アプリケーションの汎用関数を提供します。
 */
public class AppUtils {
    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff turns a negative byte such as -1
     * into 255 ("ff"), and values under 16 get a leading zero, so 0x0a becomes "0a" rather than
     * "a". A 32-byte SHA-256 digest therefore always yields 64 characters.
     */
    private static String toHex(final byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte v : bytes) {
            int i = v & 0xff;
            if (i < 16) {
                result.append("0");
            }
            result.append(Integer.toHexString(i));
        }
        return result.toString();
    }

    /**
     * ストレージ（外部ストレージ）がマウントされているかどうかを確認する.
     *
     * @return ストレージがマウントされているとき、true。
     */
    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * アプリケーションのバージョンコードを取得する。
     * @return アプリケーションのバージョンコード
     */
    public static String getAppVersionCode() {
        Context context = AppConfig.getContext();
        return getVersionCode(context);
    }

    /**
     * Returns "" both for a null context and when the package lookup fails, so callers cannot tell
     * the two cases apart.
     */
    public static String getVersionCode(final Context con) {
        if (con == null) {
            return "";
        }

        PackageManager pm = con.getPackageManager();
        PackageInfo packageInfo = null;
        String versionCode = "";
        try {
            packageInfo = pm.getPackageInfo(con.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // From Android P the long version code also carries versionCodeMajor in its upper 32
            // bits; with a major of 0, both branches produce the same decimal string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                versionCode = String.valueOf(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
        }
        return versionCode;
    }

    /**
     * システムの現在日付を取得します。
     * @return yyyy-MM-dd形式の文字列に変換された現在日付
     */
    public static String getCurrentDate() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * 外部ストレージのファイルを取得します。
     * @param filename ファイル名
     * @return 外部ストレージにあるファイル。仮にファイルが存在しなくても例外は発生しません。
     */
    public static File getExternalFile(String filename) {
        return new File(Environment.getExternalStorageDirectory(), filename);
    }

    /**
     * 文字列をSha-256に変換します。
     * @param value 変換対象の文字列
     * @return sha-256に変換された文字列
     */
    @SuppressLint("NewApi")
    public static String sha256(final String value) {
        // Any failure, including the NullPointerException from a null value, ends in the catch and
        // returns null instead of a digest.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            md.update(bytes);
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each SdkType gets its own private preferences file named by type.getName(); returns null
     * while AppConfig has no context.
     */
    public static SharedPreferences getPreferences(final SdkType type) {
        if (AppConfig.getContext() == null) {
            return null;
        }
        return AppConfig.getContext().getSharedPreferences(type.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Uses an exact, case-sensitive match on getName; when nothing matches it returns SDK_UNKNOWN,
     * not null.
     */
    public static SdkType fromName(final String name){
        for(SdkType type: SdkType.values()){
            if(type.getName().equals(name)) {
                return type;
            }
        }
        return SdkType.SDK_UNKNOWN;
    }

    /**
     * SDKの値を取得します。
     * boolean以外に、整数や文字列の値もあります。
     * @param key Shared preferencesのキー
     * @return true, false
     */
    public static boolean getBooleanPref(final String key)
    {
        // Always reads from the SDK_VALDELIX file, and returns false both when the key is missing
        // and when no context exists.
        SharedPreferences sp = getPreferences(SdkType.SDK_VALDELIX);
        if (sp == null) {
            return false;
        }
        return sp.getBoolean(key, false);
    }
    /**
     * SDKの値を取得します。
     * boolean以外に、整数や文字列の値もあります。
     * @param type SDKのタイプ
     * @param key SDKのキー
     * @return 設定されたSDKの値
     */
    public static String getStringPref(final SdkType type, final String key) {
        // A null type falls back to SDK_VALDELIX.
        SharedPreferences sp = getPreferences(type==null? SdkType.SDK_VALDELIX : type);
        if (sp == null) {
            return null;
        }
        return sp.getString(key, null);
    }

    public static String getTimestamp() {
        return formatTime(false);
    }

    /**
     * With showMillis true the pattern is "HH:mm:ss.SSS", giving for example "14:03:27.045"; false
     * drops the milliseconds. getTimestamp uses the short form for log prefixes.
     */
    public static String formatTime(boolean showMillis) {
        String format = "HH:mm:ss";
        if (showMillis) {
            format += ".SSS";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * SDKの初期化完了とバージョンの準備ができているかどうかを確認（コールバックなし）.
     * @return ready ready.
     */
    public static boolean isReady() {
        // Goes through verifyReadyWithCallback, so even with no callbacks an AdViewListener is
        // built and handed to verifyReady.
        return verifyReadyWithCallback(null, null);
    }

    public static boolean checkReady(AdViewListener viewListener) {
        return verifyReady(null, viewListener);
    }

    public static boolean checkReadyWithCallback(final ResultCallback callback) {
        return verifyReadyWithCallback(callback, null);
    }

    /**
     * SDKの初期化完了とバージョンの準備ができているかどうかを確認.
     * @return ready true: ready. false: not ready (call onError() function).
     */
    public static boolean verifyReady(final ResultCallback callback, final AdViewListener viewListener) {
        // The version check runs before the initialization check. On an API level below 21, only
        // VALDELIX_SDK_VERSION_NOT_SUPPORTED is reported, even when the SDK is also uninitialized.
        // Each failure notifies the callback and the listener when they are present and returns
        // false; passing neither just yields the boolean.
        if (isSupportedSdkVersion() == false) {
            //Android SDK Version not Supported.
            if (callback != null) {
                callback.onError(
                        new SdkException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED)
                );
            }

            if (viewListener != null) {
                viewListener.onError (
                        ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getCode(),
                        ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
                        new SdkException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED)
                );
            }
            return false;
        } else if (isSdkInitialized() == false) {
            //SDK Not initialized.
            if (callback != null) {
                callback.onError(
                        new SdkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE)
                );
            }

            if (viewListener != null) {
                viewListener.onError (
                        ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getCode(),
                        ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
                        new SdkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE)
                );
            }
            return false;
        }
        return true;
    }

    /**
     * SdkCallbackをAdViewListenerで包んで準備状態を確認します。
     */
    public static boolean verifyReadyWithCallback(final ResultCallback callback, final SdkCallback sdkCallback) {
        // A listener object is always passed, so verifyReady's listener branch runs on every
        // failure reached through here; its other three constructor arguments are null.
        return verifyReady(callback, new AdViewListener(null, null, null, sdkCallback));
    }

    /**
     * 引数のパッケージがインストールされているかを調べます。
     * @param packageName パッケージ名
     * @return インストールされている場合にtrue、それ以外ではfalse。
     */
    public static boolean isPackageInstalled(final String packageName) {
        if (packageName == null) {
            return false;
        }

        // A null context from AppConfig throws inside the try and, like NameNotFoundException, is
        // caught and reported as not installed.
        try {
            AppConfig.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Apllilink SDKが初期化されているかを調べます。
     * @return 初期化済みの場合はtrue、そうでない場合はfalseを返します。
     */
    public static boolean isSdkInitialized() {
        if (AppConfig.isInitialized() == false) {
            return false;
        }
        return true;
    }

    /**
     * SDKがサポートする範囲内のバージョンの端末かどうかを確認します。
     * @return サポートバージョンの場合はtrue、
     */
    public static boolean isSupportedSdkVersion() {
        // Supported means API level 21 (LOLLIPOP) or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * SDKのShared_PreferencesからKeyの値を除去します。
     * @param key Shared preferencesのKey
     */
    public static void removePref(final String key)
    {
        SharedPreferences sp = getPreferences(SdkType.SDK_VALDELIX);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.remove(key);
        // commit writes to storage before it returns; its boolean result is discarded.
        editor.commit();
    }

    /**
     * SDKの値をshared preferencesへ保存します。
     * @param key Shared preferencesのKey
     */
    public static void putBooleanPref(final String key, final boolean value)
    {
        SharedPreferences sp = getPreferences(SdkType.SDK_VALDELIX);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(key, value);
        // Same synchronous commit as removePref, always into the SDK_VALDELIX file.
        editor.commit();
    }

    /**
     * SDKのshared_preferencesへKeyとValueを記録する。
     * @param key SDKのキー
     * @param value 設定する値
     */
    public static void putStringPref(final SdkType type, final String key, final String value) {
        SharedPreferences sp = getPreferences(type==null? SdkType.SDK_VALDELIX : type);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        // The log line is written before the value is put and committed.
        AppLogger.log("########## ShaPref Finish. ##########");
        editor.putString(key, value);
        editor.commit();
    }
}
