/*
 * A WebView that opens an ad page for the recommend or reward SDK. open builds query params for
 * the SDK type, wraps them into an encoded return URL, and launches ValdelixWebViewActivity for a
 * result under a fresh request code registered with BaseAdManager. The view starts hidden and
 * applies visibility changes only after setLoadComplete(true), and it is listed in AdViewRegistry
 * while attached. Closing removes the parent container on the UI thread, dismisses any popup,
 * restores the requested orientation and asks the registry to reactivate the top full-screen view.
 * Full-screen views pull focus back whenever they lose it.
 */
package jp.valdelix.sdk.common.addata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import d.a.a.sdk.recommend.RecommendCore;
import app.reward.RewardManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jp.valdelix.sdk.common.AdOptions;
import jp.valdelix.sdk.common.AdSdk;
import jp.valdelix.sdk.common.AdViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.BaseAdManager;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.PrefStore;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.http.SessionManager;
import jp.valdelix.sdk.common.http.UrlUtils;
import jp.valdelix.sdk.common.util.AdvertisingIdHelper;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.CryptoUtil;

@SuppressLint("ViewConstructor")
public class MovieWebView extends WebView {

    protected Activity activity;

    /**
     * Calls super.setVisibility directly, because this class's override would only record the
     * value before loading completes.
     */
    public MovieWebView(Activity activity, AdSdk.SdkType sdkType, AdViewListener listener) {
        super(activity);

        this.sdkType = sdkType;
        this.activity = activity;
        this.listener = listener;
        super.setVisibility(View.GONE);
    }

    protected AdSdk.SdkType sdkType;
    protected AdViewListener listener;
    protected PopupWindow popupWindow;

    protected boolean closeOnBackKey = false;
    protected boolean fullScreen = false;
    /**
     * When set, closeWithoutCallback applies this orientation to the activity.
     */
    protected Integer requestedOrientation = null;
    private boolean loadComplete = false;
    /**
     * The last requested visibility, applied by restoreVisibility once loading is done.
     */
    private int visibility = View.VISIBLE;
    private ProgressBar progressBar = null;
    /**
     * Set by closeWithoutCallback; once true, open returns without doing anything.
     */
    private boolean closed = false;

    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

    private void setProgressBarVisibility(int visibility){
        if(progressBar != null){
            progressBar.setVisibility(visibility);
        }
    }
    
	/**
	 * Builds params for the recommend page. With ad tracking allowed and a UDID present it uses
	 * the app index URL; otherwise it uses the unknown-user URL and adds base params and the
	 * country code. Installed packages become install_ad_id_list[0], [1] and so on, and the target
	 * URL is carried under "url" for open to take out.
	 */
	public static HashMap<String, String> buildRecommendParams() {
        StringBuilder installed = new StringBuilder();
        for(String adId : RecommendCore.getInstalledPackages()){
            if(adId != null && !adId.equals("")){
                installed.append(adId);
                installed.append(";");
            }
        }

    	HashMap<String, String> params = new HashMap<>();

        String url;
        if (!AdvertisingIdHelper.isLimitAdTracking() && !TextUtils.isEmpty(AppConfig.getUdid())) {
            url = AnalysisEvent.RECOMMEND_L2_APP_INDEX.getUrl();
        } else {
            url = AnalysisEvent.RECOMMEND_L2_UNKNOWN_APP_INDEX.getUrl();
            params.putAll(AppConfig.getBaseParams());

            params.put("country_code", AppConfig.getCountryCode());
        }

        params.put("category_id", AppConfig.getCategoryId());

        if (!TextUtils.isEmpty(installed.toString())) {
            int cnt = 0;
            // Example: packages "a", "" and "b" give "a;b;", which yields install_ad_id_list[0]=a
            // and install_ad_id_list[1]=b.
            String[] adIds = installed.toString().split(";");
            for (String adId : adIds) {
                if(adId != null && !adId.equals("")){
                    params.put("install_ad_id_list[" + cnt + "]", adId);
                    cnt++;
                }
            }
        }
        params.put("is_sdk", "1");
        params.put("url", url);
    	return params;
    }
    
    /**
     * Builds params for the reward page from the app IDs cached by RewardManager. They are sent as
     * appli_id_list[0], [1] and so on, in cached order with empty IDs skipped, and the page URL is
     * carried under "url".
     */
    public static HashMap<String, String> buildRewardParams() {
    	String url;
    	StringBuilder installed = new StringBuilder();
        List<String> value = RewardManager.cachedInstalledAppIds();
        for (int i = 0; i < value.size(); i++) {
            installed.append(value.get(i));
            installed.append(";");
        }
    	url = AnalysisEvent.REWARD_R3_APP_INDEX.getUrl();

    	HashMap<String, String> params = new HashMap<>();
    	if (!TextUtils.isEmpty(installed.toString())) {
            String[] appliIds = installed.toString().split(";");
            int cnt = 0;
            for (String s : appliIds) {
                if (s != null && !s.equals("")) {
                    params.put("appli_id_list[" + cnt + "]", s);
                    cnt++;
                }
            }
        }
    	params.put("url", url);
    	
    	return params;
    }

    /**
     * Only full-screen views come forward. The parent is raised first, then this view, then focus
     * is requested, falling back to requesting focus from touch.
     */
    public void activate() {
        if (!isFullScreen()) {
            return;
        }

        ((ViewGroup) getParent()).bringToFront();
        bringToFront();
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!requestFocus()) {
            requestFocusFromTouch();
        }
    }

    protected void notifyClosed() {
        if (listener != null) {
            AppLogger.log("### ValdelixAdViewCore: call OnClosed()");
            listener.onClosed();
        }
    }

    protected void notifyFailedOpen(Throwable e) {
        if (listener != null) {
            AppLogger.log("### ValdelixAdViewCore: call OnFailedOpen()");
            listener.onFailedOpen(e);
        }
    }

    // 水平スクロールバーを表示しない
    @Override
    protected int computeHorizontalScrollRange() {
        return 0;
    }

    /**
     * Closes the view and then notifies the listener, unlike closeWithoutCallback.
     */
    public void close() {
        AppLogger.log("### ValdelixAdViewCore: close called");
        this.closeWithoutCallback();
        this.notifyClosed();
    }

    /**
     * A view on the screen is open: showTopAd can find it until it is closed or taken off.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdViewRegistry.register(sdkType, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before super detaches; a view already removed by close is simply absent
        // from its stack.
        AdViewRegistry.unregister(sdkType, this);
        super.onDetachedFromWindow();
    }

    /**
     * Marks the view closed and drops it from the registry at once. The layout removal runs later
     * on the UI thread, so showTopAd below already works from a registry without this view.
     */
    public void closeWithoutCallback() {
        closed = true;
        AdViewRegistry.unregister(sdkType, this);
        AppLogger.log("### ValdelixAdViewCore: closeWithoutCallback called");
        if (requestedOrientation != null) {
            this.activity.setRequestedOrientation(this.requestedOrientation);
        }
        this.activity.runOnUiThread(
                () -> {
                    ViewGroup parent = (ViewGroup) this.getParent();
                    if (parent != null) {
                        ViewGroup grand = (ViewGroup) parent.getParent();
                        if (grand != null) {
                            // Removes the parent container from its own parent, which takes this
                            // view and any siblings in that container with it.
                            grand.removeView(parent);
                        }
                    }
                    if (this.popupWindow != null) {
                        try {
                            this.popupWindow.dismiss();
                        } catch (IllegalArgumentException ignored) {}
                        this.popupWindow = null;
                    }
                }
        );
        AdViewRegistry.showTopAd();
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    public AdViewListener getValdelixListenerContainer() {
        return listener;
    }

    protected boolean getCloseOnBackKey() {
        return closeOnBackKey;
    }

    /**
     * Builds the page URL and starts ValdelixWebViewActivity for a result. It gets a new request
     * code and registers it, with the listener, in BaseAdManager. It then builds the SDK params,
     * takes out "url", and adds the optional location, model and alignment. The params are joined
     * into url?key=value& pairs and URL-encoded as rturl. Finally it picks the login event by SDK
     * type and appends the session params plus rturl to that event's URL.
     */
    public void open(AdOptions.AdModel adModel, String json, AdOptions.VerticalAlign align) {
        if (closed) {
            AppLogger.log("ValdelixAdViewCore: already closed");
            return;
        }
        String url;
        
        // start request activity
        Intent intent = new Intent(this.activity, ValdelixWebViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int requestCode = PrefStore.nextRequestCode();
        intent.putExtra("requestCode", requestCode);
        // Removes the preference keyed by the encrypted "opened" label plus this request code, so
        // the new request starts with no such entry.
        AppUtils.removePref(CryptoUtil.encryptValue("opened0519", "opened" + requestCode));

        BaseAdManager.registerRequest(requestCode);
        BaseAdManager.registerListener(requestCode, listener);
        intent.putExtra("sdktype", this.sdkType.getName());
        
        // パラメータを設定中です
        HashMap<String, String> params = new HashMap<>();
        if (this.sdkType == AdSdk.SdkType.SDK_RECOMMEND) {
            params = buildRecommendParams();
        } else if (this.sdkType == AdSdk.SdkType.SDK_REWARD) {
            params = buildRewardParams();
            // Reward requests never send ad_model.
            adModel = null;
        }

        // Any other SDK type leaves params empty, so url stays null and the open fails with an
        // unexpected error and a close without callback.
        url = null;
        for (String key : params.keySet()) {
            if (key.equals("url")) {
                url = params.get(key);
                // The break comes right after the removal, so the key-set iterator is never used
                // after the map changes.
                params.remove("url");
                break;
            }
        }

        // 設定中完了
        if (url == null) {
            AppLogger.log("ValdelixAdViewCore: unset url");

            this.notifyFailedOpen(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
            this.closeWithoutCallback();
            return;
        }
        
        // 任意のパラメータを設定する
        if (!TextUtils.isEmpty(json)) {
            params.put("ad_location", json);
        }
        if (adModel != null) {
            params.put("ad_model", adModel.getValue());
        }
        if (align != null) {
        	params.put("vertical_align", String.valueOf(align.getValue()));
        }
        
        // Checked again so that a close during parameter building stops the launch.
        if (closed) {
            AppLogger.log("ValdelixAdViewCore: already closed");
            return; // すでにcloseされていたらなにもしない
        }

        AppLogger.log("-- ValdelixAdViewCore call API --");
        AppLogger.log("url      :" + url);
        AppLogger.log("params   :" + params);

        String paramStr = null;
        // Splits a raw "install_ad_id_list" value, if present, into indexed keys; the builders
        // above already use indexed keys, so this applies only to a plain key.
        for (String key : params.keySet()) {
            if (Objects.equals(key, "install_ad_id_list")) {
                paramStr = params.get(key);
                params.remove(key);
                break;
            }
        }
        String rturl = "";
        if (paramStr != null) {
            String[] adIds = paramStr.split(";");
            int cnt = 0;
            for (String s : adIds) {
                if (s != null && !s.equals("")) {
                    params.put("install_ad_id_list[" + cnt + "]", s);
                    cnt++;
                }
            }
        }
        // Example: url U with params {a=1, b=2} gives "U?a=1&b=2" in HashMap order, because the
        // trailing '&' is deleted; with no params the '?' is deleted instead. Values are not
        // encoded one by one; the whole string is encoded once below.
        StringBuilder requestUrl = new StringBuilder(url);
        requestUrl.append("?");
        for (String key : params.keySet()) {
            requestUrl.append(key).append("=").append(params.get(key)).append("&");
        }
        requestUrl.deleteCharAt(requestUrl.length() - 1);
        AppLogger.log("rturl    :" + requestUrl);
        try {
            // On UnsupportedEncodingException, rturl stays "" and is still sent.
            rturl = URLEncoder.encode(requestUrl.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.logException(e);
        }

        AppLogger.log("rturl-enc:" + rturl);
        AnalysisEvent event;
        // The recommend login event uses the same tracking and UDID test as buildRecommendParams,
        // so the page and login URLs match.
        if (this.sdkType == AdSdk.SdkType.SDK_REWARD) {
            event = AnalysisEvent.REWARD_RA1_LOGIN;
        } else if (this.sdkType == AdSdk.SdkType.SDK_RECOMMEND) {
            if (AdvertisingIdHelper.isLimitAdTracking() || TextUtils.isEmpty(AppConfig.getUdid())) {
                event = AnalysisEvent.RECOMMEND_LA1_UNKNOWN_LOGIN;
            } else {
                event = AnalysisEvent.RECOMMEND_LA1_LOGIN;
            }
        } else {
            AppLogger.log("ValdelixAdViewCore: Unknown SDK");

            this.notifyFailedOpen(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
            this.closeWithoutCallback();
            return;
        }
        url = event.getUrl();

        String accessToken = AppConfig.getUdid();
        String cryptedAccessToken = AppConfig.getUserId();
        HashMap<String, String> reqParams = SessionManager.buildRequestParams(this.sdkType, accessToken, cryptedAccessToken, rturl);
        // rturl is put again after buildRequestParams, so it is present whatever that method
        // returned.
        reqParams.put("rturl", rturl);
        StringBuilder buf = UrlUtils.appendParams(url, false, reqParams, true);
        intent.putExtra("url", new String(buf));

        AppLogger.log("##### Start WebView Activity : " + new String(buf));

        // リクエストスタート
        this.activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Has an effect only after setLoadComplete(true).
     */
    public void restoreVisibility() {
        setVisibility(this.visibility);
    }

    /**
     * INVISIBLE keeps the bar's layout space; both progress methods do nothing when no bar is set.
     */
    public void hideProgressBar() {
        this.setProgressBarVisibility(View.INVISIBLE);
    }

    public void showProgressBar(){
        this.setProgressBarVisibility(View.VISIBLE);

    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // A full-screen view requests focus back whenever it is lost, so it keeps focus while
        // shown. Only full-screen views take focus.
        if (!gainFocus && isFullScreen()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            if (!requestFocus()) {
                requestFocusFromTouch();
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    protected void setIsInterstital(boolean isInterstital) {
    }

    protected void setCloseOnBackKey(boolean closeOnBackKey) {
        this.closeOnBackKey = closeOnBackKey;
    }

    protected void setIsFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Must be set to true before setVisibility or restoreVisibility can show the view.
     */
    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    @Override
    public void setVisibility(int visibility) {
        // load完了前は表示状態を保持するだけにする
        if (this.loadComplete) {
            super.setVisibility(visibility);
        }
        // Always recorded, so restoreVisibility can apply it once loading completes.
        this.visibility = visibility;
    }
}
