package ad.platform.sdk.init;

import android.content.Context;
import android.content.Intent;

import ad.platform.sdk.analysis.AnalysisCore;
import d.a.a.sdk.recommend.RecommendCore;
import app.reward.RewardManager;

import jp.valdelix.sdk.common.AdSdk;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.ConditionalExecutor;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.RunCondition;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.config.RunMode;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AdvertisingIdHelper;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.UdidUpdater;

public class SdkManager {
    /**
     * Set true only when the core stage starts. Every terminal outcome resets it to false, success
     * or failure. A path that left it true would keep condition.canRun() returning false for every
     * later request.
     */
    private static Boolean initializing = false;

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseAdManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each stage's success callback starts the next stage: core, analysis, recommend, reward. The
     * first failure reports to callback with a stage prefix and ends the chain. callback may be
     * null throughout.
     */
    public static void initialize(Context context, String appKey, RunMode runMode, ResultCallback callback) {
        // When AppUtils.isSupportedSdkVersion() is false nothing starts and initializing is not touched.
        if (!AppUtils.isSupportedSdkVersion()) {
            if (callback != null) {
                callback.onError(new SdkException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        // Core, analysis, recommend and reward are initialized one after another.
        ResultCallback rewardCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(new SdkException("Reward: " + e.getMessage()));
                }
                initializing = false;
                AppLogger.log("########## initialize failed (Reward). ##########");
            }

            @Override
            public void onResult(Object result) {
                // AppConfig.setInitialized(true) runs before the caller's callback, so the caller
                // already sees that state when it receives AppConfig.getUdid().
                AppConfig.setInitialized(true);
                if (callback != null) {
                    callback.onResult(AppConfig.getUdid());
                }
                initializing = false;
                AppLogger.log("########## initialize finished. ##########");
                // Post-init tasks run only on full success, and only after initializing is
                // cleared.
                runPostInitTasks();
            }
        };

        ResultCallback recommendCb = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                new RewardManager().initializeReward(rewardCb);
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(new SdkException("Recommend: " + e.getMessage()));
                }
                initializing = false;
                AppLogger.log("########## initialize failed (Recommend). ##########");
            }
        };

        ResultCallback analysisCb = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                new RecommendCore().initializeRecommend(recommendCb);
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(new SdkException("Analysis: " + e.getMessage()));
                }
                initializing = false;
                AppLogger.log("########## initialize failed (Analysis). ##########");
            }
        };

        ResultCallback valdelixCb = new ResultCallback() {
            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(new SdkException("Valdelix: " + e.getMessage()));
                }
                initializing = false;
                AppLogger.log("########## initialize failed (ValdelixCore). ##########");
            }

            @Override
            public void onResult(Object result) {
                String flg = AppUtils.getStringPref(AdSdk.SdkType.SDK_VALDELIX, AdSdk.useFlagKey());
                // A missing flag (null) counts the same as "1". Any other value ends the chain
                // with a failure.
                if (flg == null || flg.equals("1")) {
                    new AnalysisCore().initializeAnalysis(analysisCb);
                } else {
                    if (callback != null) {
                        callback.onError(new SdkException("Valdelix Not available. "));
                    }
                    initializing = false;
                    AppLogger.log("########## Valdelix Not available (ValdelixCore). ##########");
                }
            }
        };

        // canRun() allows startup only while no initialization is running. run(false) is the timeout path
        // and does not touch initializing.
        RunCondition condition = new RunCondition() {
            @Override
            public boolean canRun() {
                return !initializing;
            }

            @Override
            public void run(boolean conditionMet) {
                if (conditionMet) {
                    AppLogger.log("########## initialize started. ##########");
                    // Set before BaseAdManager.initialize is called, so a request arriving meanwhile sees
                    // initialization in progress.
                    initializing = true;
                    BaseAdManager.initialize(context, appKey, runMode, valdelixCb);
                } else {
                    if (callback != null) {
                        callback.onError(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                    AppLogger.log("########## initialize failed (timeout). ##########");
                }
            }
        };

        AppLogger.log("########## initialize requested. ##########");
        // The Boolean passed here is the value at call time. condition.canRun() rereads the live field
        // instead.
        ConditionalExecutor.execute(initializing, condition);
    }

    /**
     * Does nothing when AppUtils.isReady() is false. The tasks run only when
     * UdidUpdater.syncUdidFromAdId reports success, and its failure is ignored.
     */
    public static void runPostInitTasks() {
        if (!AppUtils.isReady()) {
            return;
        }

        AdvertisingIdHelper.initialize();
        UdidUpdater.syncUdidFromAdId(new ResultCallback() {
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onResult(Object result) {
                // Runs in this order: installed-app report, package fetch, session start, startup
                // events, then ad data loading.
                new RewardManager().reportInstalledApps();
                RecommendCore recommendCore = new RecommendCore();
                recommendCore.fetchInstalledPackages();
                AnalysisCore analysisCore = new AnalysisCore();
                analysisCore.startSession();
                analysisCore.sendStartupEvents();
                recommendCore.loadAdData();
            }
        });
    }

    public static void setUserId(String userId) {
        if (!AppUtils.isReady()) {
            return;
        }

        AppLogger.log("##### set userid = " + userId);
        AppConfig.setUserId(userId);
        // The user id is stored through AppConfig.setUserId first. updateUserId then receives
        // null, not the new id.
        new AnalysisCore().updateUserId(null);
    }
}
