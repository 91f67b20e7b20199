package d.a.a.sdk.recommend;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.f_2;
import jp.valdelix.sdk.common.i;
import jp.valdelix.sdk.common.j;
import jp.valdelix.sdk.common.k;
import jp.valdelix.sdk.common.l;
import jp.valdelix.sdk.common.o;
import jp.valdelix.sdk.common.p;
import jp.valdelix.sdk.common.v;
import jp.valdelix.sdk.common.addata.y;
import jp.valdelix.sdk.common.addata.z;
import jp.valdelix.sdk.common.http.g;
import jp.valdelix.sdk.common.util.b_2;
import jp.valdelix.sdk.common.util.e_2;
import jp.valdelix.sdk.common.util.h;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendCore extends i {

    /**
     * a must be assigned before a.k is called on it, and b must hold the SDK type the rest of the
     * class uses.
     */
    public RecommendCore() {
        a = new v();
        jp.valdelix.sdk.common.h.a_2 sdkType = RecommendConfig.recommendType;
        b = sdkType;
        a.k(h.h(sdkType));
    }

    /**
     * Never returns null; gives an empty list when nothing is cached.
     */
    public static List<String> getInstalledPackages() {
        List<String> installPkgNames = (List<String>) f_2.a("packageInstalled_L7");
        if (installPkgNames == null) {
            installPkgNames = new ArrayList<>();
        }
        return installPkgNames;
    }

    /**
     * Only the exact decoded value "1" counts as initialized. Null or any other string counts as
     * not initialized.
     */
    private boolean isInitialized() {
        String flag = getInitializedFlag();
        return flag != null && flag.equals("1");
    }

    /**
     * Groups entries by adId + "_" + packageName; for example ad_id "12" with package "com.x"
     * gives key "12_com.x". Repeated pairs collapse to one entry. One ad id with two packages
     * yields two entries, so that id can be cached twice.
     */
    private void cacheInstalledPackages(JSONArray response) {
        Map<String, String> packageNames = new HashMap<>();
        Map<String, String> adIds = new HashMap<>();
        if (response == null) {
            f_2.f("packageInstalled_L7", packageNames, 259200L);
            return;
        }
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);
                // get throws JSONException when "default_package" is absent. That item is logged
                // and skipped, and the loop continues with the next one.
                Object packageName = item.get("default_package");
                String adId = item.getString("ad_id");
                if (packageName != JSONObject.NULL && adId != JSONObject.NULL) {
                    String key = adId + "_" + packageName;
                    packageNames.put(key, (String) packageName);
                    adIds.put(key, adId);
                }
            } catch (JSONException e) {
                e_2.h(e);
            }
        }

        // Keep the ad ids whose package is installed on the device.
        List<String> installPkgNames = new ArrayList<>();
        for (String key : packageNames.keySet()) {
            if (p(packageNames.get(key))) {
                installPkgNames.add(adIds.get(key));
            }
        }

        // Stores the list under the same key that getInstalledPackages reads.
        f_2.f("packageInstalled_L7", installPkgNames, 259200L);
    }

    /**
     * b_2.e supplies the [adId, adType] pair, or null, in which case both are sent as null. After
     * a successful send the installed flag is set, so initializeRecommend does not register again.
     */
    private void registerPostInstall(g callback) {
        g postCb = new g() {
            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(e);
                }
            }

            @Override
            public void b(Object result) {
                String adId = null;
                String adType = null;
                if (result != null) {
                    // A non-null result must be a String array with at least two elements.
                    String[] adData = (String[])result;
                    adId = adData[0];
                    adType = adData[1];
                }
                
                g innerCb = new g(){
                    @Override
                    public void a(Throwable e) {
                        if (callback != null) {
                            callback.a(e);
                        }
                    }

                    @Override
                    public void b(Object result) {
                        new b_2(RecommendCore.this.b).c();
                        e_2.b("post install register.");

                        // The installed flag is written only after sendPostInstall succeeds; a
                        // failed send leaves it unset for a retry on the next initialization.
                        RecommendCore.this.a.g(RecommendConfig.getInstalledFlagKey(), true);
                        if (callback != null) {
                            callback.b(true);
                        }
                    }
                };

                sendPostInstall(adId, adType, innerCb);
            }
        };

        b_2 idChecker = new b_2(b);
        idChecker.e(postCb);
    }

    private void sendPostInstall(final String adId, final String adType, final g callback) {
        // When d_2.h() is true or o.p() is empty, no request is sent and this counts as success.
        // callback is dereferenced here without a null check, so it must be non-null.
        if (jp.valdelix.sdk.common.y.d_2.h() || TextUtils.isEmpty(o.p())) {
            e_2.b("ad id LimitAdTracking: true postInstallRegister() ");
            callback.b(true);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("category_id", o.d());
        params.put("ad_id_from", adId);
        params.put("ad_type", adType);
        params.put("udid", o.p());
        // Entries from o.o() are added last and overwrite any key set above.
        params.putAll(o.o());
        k().e(
                jp.valdelix.sdk.common.e_2.RECOMMEND_L1_APP_INSTALL.a(), params, new jp.valdelix.sdk.common.x.d_2() {
                    @Override
                    protected void l(JSONObject jsonObject) {
                        try {
                            // Success needs both status true and error_code "100000000". Any other
                            // combination gives VALDELIX_UNEXPECTED_ERROR. A missing key throws
                            // JSONException, which goes to callback.a.
                            if (jsonObject.getBoolean("status")
                                    && "100000000".equals(jsonObject.getString("error_code"))) {
                                if (callback != null) {
                                    callback.b(true);
                                }
                            } else {
                                if (callback != null) {
                                    callback.a(new k(j.VALDELIX_UNEXPECTED_ERROR));
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.a(e);
                            }
                        }
                    }

                    @Override
                    protected void k(Throwable ex, JSONObject jsonObject) {
                        if (callback != null) {
                            callback.a(ex);
                        }
                    }
                });
    }

    /**
     * Cached L14 data with a "list" entry answers without any network call. Otherwise s() runs
     * first and the request is made only after it succeeds.
     */
    public void loadRecommendList(g callback) {
        if (!h.p(callback)) {
            return;
        }
        
        g forwarder = new g() {
            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(e);
                }
            }

            @Override
            public void b(Object result) {
                if (callback != null) {
                    callback.b(result);
                }
            }
        };

        JSONObject localAdJson = (JSONObject) f_2.a("responseaddata_L14");
        e_2.b("########## L-14 chache json : " + localAdJson);
        if (localAdJson != null && localAdJson.has("list")) {
            e_2.b("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");
            y.a(localAdJson, forwarder);
            return;
        }
        
        jp.valdelix.sdk.common.x.d_2 jsonHandler = new jp.valdelix.sdk.common.x.d_2() {
            @Override
            protected void l(JSONObject jsonObject) {
                y.a(jsonObject, forwarder);
            }

            @Override
            protected void k(Throwable ex, JSONObject jsonObject) {
                if (callback != null) {
                    callback.a(ex);
                }
            }
        };

        g loginCb = new g() {
            @Override
            public void b(Object result) {
                // Only a Boolean true proceeds. null or any other value reports "Login failed".
                if (result instanceof Boolean && (Boolean)result) {
                    jp.valdelix.sdk.common.x.c_2 restClient = k();
                    HashMap<String, String> params = new HashMap<>();

                    String url;
                    // Same condition as sendPostInstall. Only this anonymous variant adds
                    // country_code.
                    if (jp.valdelix.sdk.common.y.d_2.h() || TextUtils.isEmpty(o.p())) {
                        params.put("country_code", o.i());
                        url = jp.valdelix.sdk.common.e_2.RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY.a();
                    } else {
                        url = jp.valdelix.sdk.common.e_2.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.a();
                    }
                    
                    // Entries from o.n() are added after country_code and overwrite it if they
                    // share the key.
                    params.putAll(o.n());
                    restClient.a(url, params, jsonHandler);
                } else {
                    if (callback != null) {
                        callback.a(new k("Login failed"));
                    }
                }
            }

            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(e);
                }
            }
        };

        try {
            // An exception thrown directly by s() is only logged, and callback is not notified.
            s(loginCb);
        } catch (Exception e) {
            e_2.h(e);
        }
    }

    /**
     * Same flow as loadRecommendList, but uses the L15 cache key, the y.b parser and no
     * country_code.
     */
    public void loadTemplateList(g callback) {
        if (!h.p(callback)) {
            return;
        }
        
        g forwarder = new g() {
            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(e);
                }
            }

            @Override
            public void b(Object result) {
                if (callback != null) {
                    callback.b(result);
                }
            }
        };

        JSONObject localAdJson = (JSONObject) f_2.a("templatedata_L15");
        e_2.b("########## L-15 chache json : " + localAdJson);
        if (localAdJson != null && localAdJson.has("list")) {
            e_2.b("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");
            y.b(localAdJson, forwarder);
            return;
        }
        
        g loginCb = new g() {
            @Override
            public void a(Throwable e) {
                if (callback != null) {
                    callback.a(e);
                }
            }

            @Override
            public void b(Object result) {
                if (result instanceof Boolean && (Boolean)result) {
                    jp.valdelix.sdk.common.x.c_2 restClient = k();
                    HashMap<String, String> params = new HashMap<>(o.n());
                    String url;

                    if (jp.valdelix.sdk.common.y.d_2.h() || TextUtils.isEmpty(o.p())) {
                        url = jp.valdelix.sdk.common.e_2.RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE.a();
                    } else {
                        url = jp.valdelix.sdk.common.e_2.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.a();
                    }
                    e_2.b("=== L-15 URL : " + url);
                    restClient.a(
                            url,
                            params,
                            new jp.valdelix.sdk.common.x.d_2() {
                                @Override
                                protected void l(JSONObject jsonObject) {
                                    y.b(jsonObject, forwarder);
                                }

                                @Override
                                protected void k(Throwable ex, JSONObject jsonObject) {
                                    if (callback != null) {
                                        callback.a(ex);
                                    }
                                }
                            });
                } else {
                    if (callback != null) {
                        callback.a(new k("Login failed"));
                    }
                }
            }
        };

        try {
            s(loginCb);
        } catch (Exception e) {
            e_2.h(e);
        }
    }

    /**
     * Returns null when h.n() is false or nothing is stored. The stored value is decoded with the
     * same name that initializeRecommend uses to encode it.
     */
    public String getInitializedFlag() {
        if (!h.n()) {
            return null;
        }
        String init = a.f(RecommendConfig.getInitializedFlagKey());
        if (init != null) {
            return jp.valdelix.sdk.common.y.c_2.b("RecommendInitializedFlg", init);
        }
        return null;
    }

    /**
     * Skips all work when already flagged and o.p() is non-null. Otherwise j() runs first, then
     * post-install registration unless the installed flag is already set.
     */
    public void initializeRecommend(g callback) {
        g finishCb = new g() {
            @Override
            public void a(Throwable e) {
                e_2.b("### failed to postInstallApplication.");
                if (callback != null) {
                    callback.a(e);
                }
            }

            @Override
            public void b(Object result) {
                // The flag is stored encoded. getInitializedFlag must decode it to exactly "1" for
                // isInitialized to pass.
                RecommendCore.this.a.h(RecommendConfig.getInitializedFlagKey(), jp.valdelix.sdk.common.y.c_2.e("RecommendInitializedFlg", "1"));
                e_2.b("########## recommend initialize finished. ##########");
                if (callback != null) {
                    callback.b(o.p());
                }
            }
        };

        g categoryCb = new g() {
            @Override
            public void b(Object result) {
                // The default false means the first run always registers the install.
                if (!RecommendCore.this.a.e().getBoolean(RecommendConfig.getInstalledFlagKey(), false)) {
                    registerPostInstall(finishCb);
                } else {
                    // This path writes no initialized flag and reports true rather than o.p().
                    e_2.b("########## recommend initialize finished. ##########");
                    if (callback != null) {
                        callback.b(true);
                    }
                }
            }

            @Override
            public void a(Throwable e) {
                e_2.b("### failed to get category_id/country_id.");
                if (callback != null) {
                    callback.a(e);
                }
            }
        };

        e_2.b("########## recommend initialize started. ##########");
        // Both checks are required. A stored flag with a null o.p() still runs the full
        // initialization.
        if (isInitialized() && o.p() != null) {
            e_2.b("########## recommend already initialized. ##########");
            if (callback != null) {
                callback.b(o.p());
            }
            return;
        }
        
        j(categoryCb);
    }

    /**
     * Only a JSONArray result is cached. Any other result is dropped, and errors are only logged.
     */
    public void fetchInstalledPackages() {
        g arrayCb = new g() {
            @Override
            public void a(Throwable e) {
                e_2.h(e);
            }

            @Override
            public void b(Object result) {
                if (result instanceof JSONArray) {
                    JSONArray array = (JSONArray) result;
                    cacheInstalledPackages(array);
                }
            }
        };

        try {
            h(arrayCb);
        } catch (Exception e) {
            e_2.h(e);
        }
    }

    /**
     * The template list is requested only after the list load succeeds. The y.* steps then run in
     * order. A failure stops the chain and is only logged.
     */
    public void loadAdData() {
        jp.valdelix.sdk.common.y.f_2.a();
        g successCb = new g() {
            @Override
            public void a(Throwable e) {
                e_2.h(e);
            }

            @Override
            public void b(Object result) {
                e_2.b("########## L-14 L-15 Success ##########");
                try {
                    y.m();
                    y.p();
                    y.o();
                    y.n();
                    y.i();
                    y.r();
                } catch (Exception e) {
                    e_2.h(e);
                }
            }
        };

        g loadCb = new g() {
            @Override
            public void a(Throwable e) {
                e_2.h(e);
            }

            @Override
            public void b(Object result) {
                try {
                    loadTemplateList(successCb);
                } catch (Exception e) {
                    e_2.h(e);
                }
            }
        };

        try {
            loadRecommendList(loadCb);
        } catch (Exception e) {
            e_2.h(e);
        }
    }

    /**
     * The h.o check comes first. A null activity then reports VALDELIX_PARAMETER_ERROR through
     * listener.d.
     */
    public void showRecommendList(Activity activity, jp.valdelix.sdk.common.g.a_2 adType, String categoryId, jp.valdelix.sdk.common.g.c_2 position, l listener) {
        if (!h.o(listener)) {
            return;
        }
        
        if (activity == null) {
            if (listener != null) {
                listener.d(new k(j.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        
        e(adType, new g(){
            @Override
            public void b(Object result) {
                // Only Integer 1 shows the list. Any other value, including null, reports
                // VALDELIX_NO_AD_CONTENT.
                if (result instanceof Integer && ((Integer)result).intValue() == 1) {
                    // runOnUiThread builds and shows the view on the main thread, whichever thread
                    // delivers this result.
                    activity.runOnUiThread(() -> new z(activity, RecommendCore.this.b, listener).j(adType, categoryId, position));
                } else {
                    if (listener != null) {
                        listener.c(j.VALDELIX_NO_AD_CONTENT.c(), j.VALDELIX_NO_AD_CONTENT.b(), new k(j.VALDELIX_NO_AD_CONTENT));
                    }
                }
            }

            @Override
            public void a(Throwable e) {
                if (listener != null) {
                    listener.d(e);
                }
            }
        });
    }

    /**
     * Delegates with the same arguments.
     */
    public void showRecommendListAlt(Activity activity, jp.valdelix.sdk.common.g.a_2 adType, String categoryId, jp.valdelix.sdk.common.g.c_2 position, l listener) {
        showRecommendList(activity, adType, categoryId, position, listener);
    }

    public void openVideoActivity(Activity activity, String videoQuery, boolean autoPlay, l listener) {
        Intent intent = new Intent(activity, p.class);
        intent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of p at the top of the stack
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int requestCode = v.d();
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("videoQuery", videoQuery);
        intent.putExtra("sdktype", jp.valdelix.sdk.common.h.a_2.SDK_RECOMMEND.b());
        intent.putExtra("autoPlay", autoPlay);

        // The same requestCode goes to i.c, i.r, the intent extra and startActivityForResult. The
        // result comes back through SdkManager.onActivityResult with that code.
        i.c(requestCode);
        i.r(requestCode, listener);
        
        e_2.b("-- RecommendNetworkCore openVideo in Activity --");
        e_2.b("url      :" + videoQuery);
        activity.startActivityForResult(intent, requestCode);
        // Passing 0 for both disables the transition animation.
        activity.overridePendingTransition(0, 0);
    }
}
