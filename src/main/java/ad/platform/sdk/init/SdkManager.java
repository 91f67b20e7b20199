package ad.platform.sdk.init;

import android.content.Context;
import android.content.Intent;

import ad.platform.sdk.analysis.AnalysisCore;
import d.a.a.sdk.recommend.RecommendCore;
import app.reward.RewardManager;

import jp.valdelix.sdk.common.i;
import jp.valdelix.sdk.common.j;
import jp.valdelix.sdk.common.k;
import jp.valdelix.sdk.common.m;
import jp.valdelix.sdk.common.n;
import jp.valdelix.sdk.common.o;
import jp.valdelix.sdk.common.addata.a0;
import jp.valdelix.sdk.common.http.g;
import jp.valdelix.sdk.common.util.e_2;
import jp.valdelix.sdk.common.util.h;

public class SdkManager {
    /**
     * Set true only when the core stage starts. Every terminal outcome resets it to false, success
     * or failure. A path that left it true would keep condition.a() returning false for every
     * later request.
     */
    private static Boolean initializing = false;

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        i.n(requestCode, resultCode, data);
    }

    /**
     * Each stage's success callback starts the next stage: core, analysis, recommend, reward. The
     * first failure reports to callback with a stage prefix and ends the chain. callback may be
     * null throughout.
     */
    public static void initialize(Context context, String appKey, jp.valdelix.sdk.common.g.e_2 runMode, g callback) {
        // When h.u() is false nothing starts and initializing is not touched.
        if (!h.u()) {
            if (callback != null) {
                callback.a(new k(j.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        // Core, analysis, recommend and reward are initialized one after another.
        g rewardCb = new g() {
            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(new k("Reward: " + e.getMessage()));
                }
                initializing = false;
                e_2.b("########## initialize failed (Reward). ##########");
            }

            @Override
            public void b(Object o1) {
                // o.A(true) runs before the caller's callback, so the caller already sees that
                // state when it receives o.p().
                o.A(true);
                if (callback != null) {
                    callback.b(o.p());
                }
                initializing = false;
                e_2.b("########## initialize finished. ##########");
                // Post-init tasks run only on full success, and only after initializing is
                // cleared.
                runPostInitTasks();
            }
        };

        g recommendCb = new g() {
            @Override
            public void b(Object result) {
                new RewardManager().initializeReward(rewardCb);
            }

            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(new k("Recommend: " + e.getMessage()));
                }
                initializing = false;
                e_2.b("########## initialize failed (Recommend). ##########");
            }
        };

        g analysisCb = new g() {
            @Override
            public void b(Object result) {
                new RecommendCore().initializeRecommend(recommendCb);
            }

            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(new k("Analysis: " + e.getMessage()));
                }
                initializing = false;
                e_2.b("########## initialize failed (Analysis). ##########");
            }
        };

        g valdelixCb = new g() {
            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(new k("Valdelix: " + e.getMessage()));
                }
                initializing = false;
                e_2.b("########## initialize failed (ValdelixCore). ##########");
            }

            @Override
            public void b(Object result) {
                String flg = h.k(jp.valdelix.sdk.common.h.a_2.SDK_VALDELIX, jp.valdelix.sdk.common.h.a());
                // A missing flag (null) counts the same as "1". Any other value ends the chain
                // with a failure.
                if (flg == null || flg.equals("1")) {
                    new AnalysisCore().initializeAnalysis(analysisCb);
                } else {
                    if (callback != null) {
                        callback.a(new k("Valdelix Not available. "));
                    }
                    initializing = false;
                    e_2.b("########## Valdelix Not available (ValdelixCore). ##########");
                }
            }
        };

        // a() allows startup only while no initialization is running. b(false) is the timeout path
        // and does not touch initializing.
        n condition = new n() {
            @Override
            public boolean a() {
                return !initializing;
            }

            @Override
            public void b(boolean isPostDelay) {
                if (isPostDelay) {
                    e_2.b("########## initialize started. ##########");
                    // Set before i.o is called, so a request arriving meanwhile sees
                    // initialization in progress.
                    initializing = true;
                    i.o(context, appKey, runMode, valdelixCb);
                } else {
                    if (callback != null) {
                        callback.a(new k(j.VALDELIX_UNEXPECTED_ERROR));
                    }
                    e_2.b("########## initialize failed (timeout). ##########");
                }
            }
        };

        e_2.b("########## initialize requested. ##########");
        // The Boolean passed here is the value at call time. condition.a() rereads the live field
        // instead.
        m.a(initializing, condition);
    }

    /**
     * Does nothing when h.n() is false. The tasks run only when y.g.a reports success, and its
     * failure is ignored.
     */
    public static void runPostInitTasks() {
        if (!h.n()) {
            return;
        }

        jp.valdelix.sdk.common.y.d_2.d();
        jp.valdelix.sdk.common.y.g.a(new g() {
            @Override
            public void a(Throwable throwable) {
            }

            @Override
            public void b(Object o1) {
                // Runs in this order: installed-app report, package fetch, session start, startup
                // events, a0.b(), then ad data loading.
                new RewardManager().reportInstalledApps();
                RecommendCore recommendCore = new RecommendCore();
                recommendCore.fetchInstalledPackages();
                AnalysisCore adManager = new AnalysisCore();
                adManager.startSession();
                adManager.sendStartupEvents();
                a0.b();
                recommendCore.loadAdData();
            }
        });
    }

    public static void setUserId(String userId) {
        if (!h.n()) {
            return;
        }

        e_2.b("##### set userid = " + userId);
        o.F(userId);
        // The user id is stored through o.F first. updateUserId then receives null, not the new
        // id.
        new AnalysisCore().updateUserId(null);
    }
}
