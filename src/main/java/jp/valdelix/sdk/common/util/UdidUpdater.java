/*
 * Brings the stored UDID in line with the Google Play advertising ID once AdvertisingIdHelper has
 * finished fetching it. With ad tracking limited the UDID becomes empty; otherwise it becomes the
 * advertising ID. A change clears LocalCache and marks the UDID as changed in AppConfig. The
 * callback, when given, receives the new UDID or an SdkException.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Objects;

import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.ConditionalExecutor;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.RunCondition;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.addata.AdDataManager;
import jp.valdelix.sdk.common.http.ResultCallback;

public class UdidUpdater implements BaseColumns {

    /**
     * UDIDを更新.
     */
    public static void syncUdidFromAdId(final ResultCallback callback) {
        if (AppConfig.getContext() == null) {
            if (callback != null) {
                callback.onError(new SdkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }
        // If fetchAdvertisingId was never started there is no fetch to wait for, so the call fails
        // at once.
        if (AdvertisingIdHelper.isStarted() == false) {
            if (callback != null) {
                callback.onError(new SdkException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        // canRun turns true once isLoading reads false, which AdvertisingIdHelper sets after a
        // fetch either succeeds or fails.
        ConditionalExecutor.execute(null, new RunCondition() {
            @Override
            public boolean canRun() {
                return !AdvertisingIdHelper.isLoading();
            }

            @Override
            public void run(boolean conditionMet) {
                // run ignores conditionMet, so these checks run however the wait ended.
                if (AdvertisingIdHelper.isLimitAdTracking()) {
                    // Stored ad data and cache files are cleared only when a non-empty UDID was
                    // stored; in both cases the UDID is set to "" and "" is reported.
                    if (!TextUtils.isEmpty(AppConfig.getUdid())) {
                        AppLogger.log("##### udid was changed: " + AppConfig.getUdid() + " => ");
                        LocalCache.clear();
                        AppConfig.clearUdid();
                        AppConfig.setUdidChanged(true);
                        AdDataManager.clearAll();
                        AdDataManager.clearCacheFiles();
                    }
                    AppConfig.setUdid("");
                    if (callback != null) {
                        callback.onResult("");
                    }
                    return;
                }
                // build udid
                String udid = AdvertisingIdHelper.getAdvertisingId();
                if (!TextUtils.isEmpty(udid)) {
                    AppLogger.log("### get udid from adid. udid=" + udid);
                    // check
                    String previousUdid = AppConfig.getUdid();
                    // A null stored UDID becomes the marker "NULL", so a first advertising ID
                    // counts as a change but, by the check below, does not clear ad data.
                    if (previousUdid == null) {
                        previousUdid = "NULL";
                    }
                    if (!Objects.equals(udid, previousUdid)) {
                        AppLogger.log("##### udid was changed: " + previousUdid + " => " + udid);
                        LocalCache.clear();
                        AppConfig.clearUdid();

                        AppConfig.setUdidChanged(true);
                        // Ad data is cleared only when a real previous UDID existed and
                        // AppConfig.getUdid() reads back "" after clearUdid.
                        if (!previousUdid.equals("NULL") &&
                                AppConfig.getUdid().equals("")) {
                            AdDataManager.clearAll();
                            AdDataManager.clearCacheFiles();
                        }
                    }
                    AppConfig.setUdid(udid);
                    if (callback != null) {
                        callback.onResult(udid);
                    }
                } else {
                    // An empty or null advertising ID, as after a failed fetch, ends in
                    // VALDELIX_UNEXPECTED_ERROR.
                    if (callback != null) {
                        callback.onError(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                }
            }
        });
    }
}
