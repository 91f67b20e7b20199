/*
 * Reads the Google Play advertising ID on a background thread and keeps the result in static
 * volatile fields that other threads poll. fetchAdvertisingId sets the started and loading flags
 * before the worker starts, and the worker stores the info and then clears loading. Callers
 * therefore wait until isLoading turns false before they read getAdvertisingId or
 * isLimitAdTracking, and both return null or false while no info has been loaded.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.valdelix.sdk.common.AppConfig;

/**
 * Google Play service情報チェック.
 */
public class AdvertisingIdHelper {

    /**
     * Replaced only by a successful fetch, so a failed fetch leaves it null or at the value from
     * an earlier call.
     */
    private static volatile AdvertisingIdClient.Info advertisingInfo = null;

    private static volatile boolean loading = false;

    private static volatile boolean started = false;

    public static void initialize() {
        // fetch advertising id
        fetchAdvertisingId(AppConfig.getContext());
    }

    /**
     * update advertising id.
     */
    public static void fetchAdvertisingId(final Context context) {
        try {
            started = true;
            loading = true;
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
            // thread, so the lookup runs on its own thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (IllegalStateException
                            | GooglePlayServicesRepairableException
                            | IOException
                            | GooglePlayServicesNotAvailableException e) {
                        AppLogger.logException(e);
                    }
                    // Cleared after both success and failure, so code polling isLoading does not
                    // wait forever on a failed fetch.
                    loading = false;
                    AppLogger.log("***** check AdvertisingIdClient : " + advertisingInfo);
                }
            };
            thread.start();
        } catch (Exception e) {
            AppLogger.log("***** error to check Google Play Service : ");
            AppLogger.logException(e);
            // Reached when the thread cannot be created or started; resetting both flags makes
            // isStarted report that no fetch is running.
            started = false;
            loading = false;
        }
    }

    public static String getAdvertisingId() {
        return (advertisingInfo == null) ? null : advertisingInfo.getId();
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean isLimitAdTracking() {
        if (!isStarted()) {
            return false;
        }
        if (advertisingInfo == null) {
            return false;
        }
        return advertisingInfo.isLimitAdTrackingEnabled();
    }

    public static boolean isLoading() {
        return loading;
    }
}
