/*
 * Plays a full-screen video ad over the host activity's content view. It adds controls that appear
 * on tap, a remaining-time counter, and an end page loaded in a web view after playback. The
 * constructor parses the ad query string into fields and a shared params map. prepareViews then
 * builds the layout, fetches the button images asynchronously, wires the player listeners and
 * starts a one-second UI refresh task. Playback milestones post status events built from copies of
 * params, and the end page's web client routes replay, store and close requests back into the
 * view. close and destroy run once each and tear down the scheduler, the receiver and the inserted
 * layout.
 */
package jp.valdelix.sdk.common.addata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AdViewListener;
import jp.valdelix.sdk.common.AdWebViewClient;
import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.util.AdidStore;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.FileCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VideoView that also owns its surrounding layout: it inserts a black root into the activity
 * content, adds itself and an overlay of controls, and removes that root again in destroy. It
 * needs an Activity because it reaches the content view, window metrics and UI thread through it.
 */
@SuppressLint("ViewConstructor")
public class AdVideoView extends VideoView {
    /**
     * Receives lifecycle callbacks. Every notify method checks it for null, so a null listener
     * silences them all, and soundUsed then never becomes true.
     */
    protected AdViewListener listener = null;
    protected SdkType sdkType = null;
    /**
     * When true, the poster is skipped and playback starts 200 ms after the player is prepared
     * instead of waiting for the play button.
     */
    protected boolean autoPlay = false;

    protected Activity activity;

    /**
     * Raw ampersand-separated key=value string; when null, parseQuery sets no field and leaves
     * params empty.
     */
    private String query;

    /**
     * Filled by parseQuery; only movieUrl is URL-decoded, the other fields keep the text exactly
     * as it appears in the query.
     */
    private String movieUrl = null;
    private String posterUrl = null;
    /**
     * After parsing, extra tracking parameters are appended to it; it is loaded in the web view
     * when the store is opened.
     */
    private String storeUrl = null;
    private String adIdTo = null;
    private String adIdFrom = null;
    /**
     * Only the exact value "1" turns sound on: it selects the sound-on image, full volume and the
     * noisy-audio receiver.
     */
    private String movieVoiceFlag = null;
    private String appliIdTo = null;
    private String adType = null;
    private String countryCode = null;
    private String categoryId = null;

    /**
     * Created only when sound is on; destroy unregisters it only when non-null.
     */
    private BroadcastReceiver noisyReceiver = null;
    /**
     * Becomes true once sound start has been reported, so notifySoundEnded reports an end only
     * after a matching start.
     */
    private boolean soundUsed = false;
    /**
     * Guards notifyMovieFinished so the finish is reported once even though both the completion
     * path and the 90% error path can report it; notifySoundStarted clears it again.
     */
    private boolean movieFinished = false;

    /**
     * Set by any successful status post. While false, each play() posts status 1; replay() clears
     * it so the next play posts again.
     */
    private boolean registered = false;
    // 再生開始、再生終了等のイベントを登録する
    private final HashMap<String, String> params = new HashMap<>();
    /**
     * Shared by every status post. A response counts as success only when error_code equals that
     * exact string, and only then is registered set.
     */
    private final JsonResponseHandler registerCallback = new JsonResponseHandler() {
        @Override
        protected void onJsonFailure(Throwable e, JSONObject errorResponse) {
            AppLogger.log("########## Error 3 : AN-4 Error. ##########");
            // The exception is logged only when an error body came back with it.
            if (errorResponse != null) {
                AppLogger.log(errorResponse.toString());
                AppLogger.logException(e);
            }
        }

        @Override
        protected void onJsonSuccess(JSONObject response) {
            try {
                String ret = "";
                String error_code = response.getString("error_code");
                if ("100000000".equals(error_code)) { // 成功
                    registered = true;
                    ret = "########## Success : AN-4 Success. ##########";
                } else {
                    ret = "########## Error 1 : AN-4 Error. ##########";
                }
                AppLogger.log(ret);
                AppLogger.log(response.toString(4));
            } catch (JSONException e) {
                AppLogger.log("########## Error 2 : AN-4 Error. ##########");
                AppLogger.logException(e);
            }
        }
    };

    /**
     * 全ての表示を含む親
     */
    private RelativeLayout overlayLayout = null;

    /**
     * ポスター
     */
    private ImageView posterView = null;
    /**
     * 再生ボタン
     */
    private ImageView playButton = null;
    /**
     * 停止ボタン
     */
    private ImageView stopButton = null;
    /**
     * 閉じるボタン
     */
    private ImageView closeButton = null;
    /**
     * ダウンロードボタン
     */
    private ImageView installButton = null;

    /**
     * 音声ボタン
     */
    private ImageView soundButton = null;
    /**
     * プログレスバー
     */
    private ProgressBar progressBar = null;
    /**
     * 再生時間の表示部
     */
    private TextView remainingTimeView = null;
    /**
     * メッセージの表示部
     */
    private TextView messageView = null;
    /**
     * 上部の表示部(閉じるボタンと音声ボタンと再生時間表示部)の高さ
     */
    private int topBarHeight = 0;

    /**
     * 直前に画面をタップした時刻
     */
    private long lastTapTime = 0L;

    /**
     * 終点
     */
    private MovieWebView webView = null;

    /**
     * スケジューラ
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * closed and destroyed make close and destroy run their bodies at most once. close sets its
     * flag before notifying, so a listener that calls close again returns early.
     */
    private boolean closed = false;
    private boolean destroyed = false;

    /**
     * parseQuery must run before prepareViews, because the layout code reads posterUrl,
     * movieVoiceFlag and movieUrl.
     */
    public AdVideoView(Activity activity, AdViewListener listener, SdkType sdkType, String query, boolean autoPlay) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.sdkType = sdkType;
        this.query = query;
        this.autoPlay = autoPlay;

        parseQuery();

        prepareViews();
    }

    /**
     * アプリ or ストア画面へ移動する
     */
    private void startAppOrStore(boolean isStoreEvent) {
        // Copies params so the status does not leak into the shared map. Status 4 marks a request
        // from the end page's store link and 3 one from the download button.
        HashMap<String, String> sendParams = new HashMap<>(params);
        String status = null;
        if (isStoreEvent) status = "4"; // AN-4 status=4
        else              status = "3"; // AN-4 status=3
        sendParams.put("status", status);
        RequestSender.create(SdkType.SDK_RECOMMEND).post(AnalysisEvent.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), sendParams, registerCallback);

        // Launches the app directly only when the ad entry has both a package and a launch class
        // and that package is installed; any missing piece falls back to the store.
        AdDataManager.AdItem adItem = AdDataManager.findAdByAppliId(appliIdTo);
        if (adItem == null ||
            TextUtils.isEmpty(adItem.getDefaultPackage()) ||
            TextUtils.isEmpty(adItem.getLaunchClass()) ||
            !AppUtils.isPackageInstalled(adItem.getDefaultPackage())) {
            // アプリがインストールされていなければ
            AdidStore adidStore = new AdidStore(SdkType.SDK_RECOMMEND);
            // Saves the ad identifiers for the recommend SDK before leaving for the store.
            adidStore.saveAdid(adIdFrom, countryCode, categoryId, adType);
            openStore();
        } else {
            // アプリを起動
            launchApp(adItem.getDefaultPackage(), adItem.getLaunchClass());
        }
    }

    /**
     * ストアアプリに移動する
     */
    private void openStore() {
        try {
            AppLogger.log("### video view: ストアに移動します: " + storeUrl);

            // The store URL is loaded in the web view while it stays hidden, then the ad closes.
            // An exception here is only logged and the ad stays open.
            hideWebView();
            webView.loadUrl(storeUrl);

            close();

        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    private void launchApp(String packageName, String launchClass) {
        try {
            AppLogger.log("### video view: インストール済なので起動します : " + launchClass);

            // Starts the given class explicitly in a new task. close runs only after startActivity
            // returns, so when the activity cannot be found the ad stays on screen.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(packageName, launchClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            close();

        } catch (ActivityNotFoundException e) {
            AppLogger.logException(e);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * クエリのパースを行う
     */
    private void parseQuery() {
        // With a null query nothing is set and params stays empty, which later makes the
        // completion handler close at once.
        if (query != null) {
            String[] params_ary = query.split("&");
            String param = "";

            String impression_id = null;
            String ad_model = null;
            String ad_location = null;
            String creative_id = null;
            String display_number = null;
            String incentive_type = null;
            String install_flg = null;

            int movie_url_index = -1;
            int poster_url_rect_index = -1;
            int store_url_index = -1;
            int impression_id_index = -1;
            int ad_model_index = -1;
            int ad_type_index = -1;
            int ad_location_index = -1;
            int appli_id_to_index = -1;
            int creative_id_index = -1;
            int display_number_index = -1;
            int incentive_type_index = -1;
            int install_flg_index = -1;
            int ad_id_to_index = -1;
            int ad_id_from_index = -1;
            int movie_voice_flag_index = -1;
            int country_code_index = -1;
            int category_id_index = -1;

            // Every pair is searched for every key anywhere in its text, and the value starts one
            // character past the key, skipping the "=". Example: "movie_url=abc" gives index 0,
            // and substring(10) yields "abc". A key met again in a later pair overwrites the
            // earlier value.
            for (String param_org : params_ary) {
                param = param_org;
                AppLogger.log("### webview client: param : " + param);

                movie_url_index = param.indexOf("movie_url");
                if (movie_url_index >= 0) {
                    // Only the movie URL is percent-decoded; on a decoding failure the raw text is
                    // kept.
                    movieUrl = param.substring(movie_url_index + 10);
                    try {
                        movieUrl = URLDecoder.decode(movieUrl, "utf-8");
                        AppLogger.log("movie_url = " + movieUrl);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                poster_url_rect_index = param.indexOf("poster_url_rect");
                if (poster_url_rect_index >= 0) {
                    // "poster_url_rect" is 15 characters long, so +16 skips the key and the "=".
                    posterUrl = param.substring(poster_url_rect_index + 16);
                }
                store_url_index = param.indexOf("store_url");
                if (store_url_index >= 0) {
                    storeUrl = param.substring(store_url_index + 10);
                }
                impression_id_index = param.indexOf("impression_id");
                if (impression_id_index >= 0) {
                    impression_id = param.substring(impression_id_index + 14);
                }
                ad_model_index = param.indexOf("ad_model");
                if (ad_model_index >= 0) {
                    ad_model = param.substring(ad_model_index + 9);
                }
                ad_type_index = param.indexOf("ad_type");
                if (ad_type_index >= 0) {
                    adType = param.substring(ad_type_index + 8);
                }
                ad_location_index = param.indexOf("ad_location");
                if (ad_location_index >= 0) {
                    ad_location = param.substring(ad_location_index + 12);
                }
                appli_id_to_index = param.indexOf("appli_id_to");
                if (appli_id_to_index >= 0) {
                    appliIdTo = param.substring(appli_id_to_index + 12);
                }
                creative_id_index = param.indexOf("creative_id");
                if (creative_id_index >= 0) {
                    creative_id = param.substring(creative_id_index + 12);
                }
                display_number_index = param.indexOf("display_number");
                if (display_number_index >= 0) {
                    display_number = param.substring(display_number_index + 15);
                }
                incentive_type_index = param.indexOf("incentive_type");
                if (incentive_type_index >= 0) {
                    incentive_type = param.substring(incentive_type_index + 15);
                }
                install_flg_index = param.indexOf("install_flg");
                if (install_flg_index >= 0) {
                    install_flg = param.substring(install_flg_index + 12);
                }
                ad_id_to_index = param.indexOf("ad_id_to");
                if (ad_id_to_index >= 0) {
                    adIdTo = param.substring(ad_id_to_index + 9);
                }
                ad_id_from_index = param.indexOf("ad_id_from");
                if (ad_id_from_index >= 0) {
                    adIdFrom = param.substring(ad_id_from_index + 11);
                }
                // The query key is "movie_voice_flg", 15 characters, hence +16.
                movie_voice_flag_index = param.indexOf("movie_voice_flg");
                if (movie_voice_flag_index >= 0) {
                    movieVoiceFlag = param.substring(movie_voice_flag_index + 16);
                }
                country_code_index = param.indexOf("country_code");
                if (country_code_index >= 0) {
                    countryCode = param.substring(country_code_index + 13);
                }
                category_id_index = param.indexOf("category_id");
                if (category_id_index >= 0) {
                    categoryId = param.substring(category_id_index + 12);
                }
            }

            // 追加クエリ
            if (!TextUtils.isEmpty(storeUrl)) {
                // Adds "?" unless the URL already has a "?" after its first character. It then
                // always adds is_sdk=1 and appends whichever of ad_id_to, ad_type and ad_model are
                // non-empty, without encoding them. Example: "a/b" with ad_id_to 7 and ad_type 2
                // becomes "a/b?is_sdk=1&ad_id_to=7&ad_type=2".
                storeUrl += (storeUrl.indexOf("?") > 0) ? "&" : "?";
                storeUrl += "is_sdk=1";
                if (!TextUtils.isEmpty(adIdTo)) {
                    storeUrl += "&ad_id_to=" + adIdTo;
                }
                if (!TextUtils.isEmpty(adType)) {
                    storeUrl += "&ad_type=" + adType;
                }
                if (!TextUtils.isEmpty(ad_model)) {
                    storeUrl += "&ad_model=" + ad_model;
                }
            }

            AppLogger.log("### webview client: ext-app/movie URL : " + movieUrl);

            // AN-4
            params.put("system", "ad");
            params.put("impression_id", impression_id);
            params.put("ad_model", ad_model);
            params.put("ad_type", adType);
            params.put("ad_location", ad_location);
            params.put("appli_id_to", appliIdTo);
            params.put("creative_id", creative_id);
            params.put("display_number", display_number);
            params.put("incentive_type", incentive_type);
            params.put("install_flg", install_flg);
        }
    }

    private void hideMessage() {
        applyVisibility(messageView, View.INVISIBLE);
    }

    private void showMessage() {
        applyVisibility(messageView, View.VISIBLE);
    }

    private void hidePlayButton() {
        applyVisibility(playButton, View.INVISIBLE);
    }

    private void showPlayButton() {
        applyVisibility(playButton, View.VISIBLE);
    }

    private void hidePoster() {
        applyVisibility(posterView, View.INVISIBLE);
    }

    private void hideProgress() {
        applyVisibility(progressBar, View.INVISIBLE);
    }

    private void showProgress() {
        applyVisibility(progressBar, View.VISIBLE);
    }

    private void hideStopButton() {
        applyVisibility(stopButton, View.INVISIBLE);
    }

    private void showStopButton() {
        applyVisibility(stopButton, View.VISIBLE);
    }

    private void hideOverlay() {
        applyVisibility(overlayLayout, View.INVISIBLE);
    }

    private void showOverlay() {
        applyVisibility(overlayLayout, View.VISIBLE);
    }

    /**
     * Every show/hide helper goes through here. The null check matters because the buttons are
     * created inside asynchronous image callbacks and may not exist yet. bringToFront also raises
     * the view above its siblings, so the view shown last is drawn on top.
     */
    private void applyVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
        view.bringToFront();
    }

    private void hideWebView() {
        applyVisibility(webView, View.INVISIBLE);
    }

    private void showWebView() {
        applyVisibility(webView, View.VISIBLE);
    }

    /**
     * Hides every control and shows the message view, whose click closes the ad.
     */
    private void onPlaybackError() {
        // すべて隠してメッセージを出す
        hideOverlay();
        showMessage();
    }

    /**
     * Reports the end only if a start was reported earlier.
     */
    protected void notifySoundEnded() {
        if (listener != null && soundUsed) {
            AppLogger.log("### ValdelixAdViewVideo: call OnSoundUseFinished()");
            listener.onSoundUseFinished();
        }
    }
    /**
     * Marks sound as used and re-arms the finish notification; with no listener neither flag
     * changes.
     */
    protected void notifySoundStarted() {
        if (listener != null) {
            AppLogger.log("### ValdelixAdViewVideo: call OnSoundUseStarted()");
            listener.onSoundUseStarted();

            soundUsed = true;
            movieFinished = false;
        }
    }

    /**
     * Reports the sound end (when a start was reported) and then the closure before tearing down,
     * so a listener sees onClosed once.
     */
    public void close() {
        AppLogger.log("### close:" + closed);
        if (closed) return;
        closed = true;

        notifySoundEnded();
        notifyClosed();

        destroy();
    }

    /**
     * Stops the player and the refresh task and unregisters the noisy receiver. It then removes
     * the root layout, this view's parent, from the activity content on the UI thread. Clearing
     * params last makes any later completion handler see size 0 and call close, which by then
     * returns at once.
     */
    public void destroy() {
        AppLogger.log("### destroy:" + destroyed);
        if (destroyed) return;

        destroyed = true;

        stopPlayback();

        if (scheduler != null) {
            scheduler.shutdown();
        }

        if (activity != null && noisyReceiver != null) {
            activity.unregisterReceiver(noisyReceiver);
            AppLogger.log("### unregisterReceiver");
        }

        activity.runOnUiThread(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                ViewGroup grandparent = (ViewGroup) parent.getParent();
                if (grandparent != null) {
                    grandparent.removeView(parent);
                }
            }
        });

        if (params != null) {
            params.clear();
        }
    }

    /**
     * Starts the player, swaps play for stop, and hides the overlay until the next tap.
     */
    public void play() {
        super.start();
        hidePoster();
        hidePlayButton();
        showStopButton();
        hideOverlay();

        // AN-4
        if (!registered) {
            HashMap<String, String> sendParams = new HashMap<>(params);
            sendParams.put("status", "1");
            RequestSender.create(SdkType.SDK_RECOMMEND).post(AnalysisEvent.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), sendParams, registerCallback);
        }
    }

    /**
     * Builds the whole screen and the player wiring; the constructor calls it once after
     * parseQuery. The root joins the content view and this video view is added first; poster,
     * overlay and message follow in that order, so later views draw above earlier ones. Each image
     * is fetched through FileCacheManager, and its callback creates the view and attaches it on
     * the UI thread. It ends by choosing a cached file or the remote URL as the video source and
     * scheduling the one-second refresh.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public void prepareViews() {
        AppLogger.log("### ValdelixAdViewVideo: prepare() start");

        final ViewGroup group = activity.findViewById(android.R.id.content);
        final RelativeLayout root = new RelativeLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        group.addView(root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        root.setVisibility(View.VISIBLE);
        // Touches on the black root are forwarded to onTouchEvent, so a tap anywhere reveals the
        // overlay.
        root.setOnTouchListener((v, e) -> onTouchEvent(e));

        final RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        root.addView(this, videoLayoutParams);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Falls back to touch-mode focus when plain focus is refused.
        if (!requestFocus()) {
            requestFocusFromTouch();
        }

        final DisplayMetrics displayMetrics = new DisplayMetrics(); 
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Images are scaled against a 480-pixel-wide reference. On a 1080-pixel-wide screen the
        // factor is 2.25, so a 100-pixel image is drawn 225 pixels wide.
        final float scaleToSdpi = displayMetrics.widthPixels / 480f;

        // overlay layout
        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Progress Bar
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLargeInverse);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        overlayLayout.addView(progressBar, progressParams);

        // Message
        messageView = new TextView(activity);
        messageView.setText(AdDataManager.errorMessage);
        messageView.setTextColor(Color.LTGRAY);
        messageView.setBackgroundColor(Color.argb(170, 0, 0, 0));
        messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        // The error message also acts as a close button.
        messageView.setOnClickListener(v -> close());

        // Starts with the spinner showing and the message hidden; onPrepared hides the spinner.
        hideMessage();
        showProgress();

        // The end-page web view is created now but attached to root only when playback finishes.
        webView = ValdelixWebViewActivity.createWebView(activity, sdkType, listener);
        AdVideoWebViewClient webViewClient = new AdVideoWebViewClient(activity, listener, this);
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAllowFileAccess(true);

        // ポスターRect
        if (posterUrl != null && posterUrl.length() > 1 && !autoPlay) {
            FileCacheManager.fetchFile(posterUrl, "res/"+posterUrl.substring(posterUrl.lastIndexOf("/")+1), new FileCacheManager.CacheListener() {
                @Override
                public void onLoaded(String url, String path) {
                    posterView = new ImageView(activity);
                    Bitmap posterImage = BitmapFactory.decodeFile(path);
                    posterView.setImageBitmap(posterImage);

                    activity.runOnUiThread(() -> {
                        root.addView(posterView, videoLayoutParams);
                        root.addView(overlayLayout);
                        root.addView(messageView);
                    });
                }

                @Override
                public void onError(String url, Exception exception) {
                    AppLogger.logException(exception);
                    activity.runOnUiThread(() -> {
                        root.addView(overlayLayout);
                        root.addView(messageView);
                    });
                }
            });
        } else {
            activity.runOnUiThread(() -> {
                root.addView(overlayLayout);
                root.addView(messageView);
            });
        }

        // play button
        FileCacheManager.fetchFile(AdDataManager.imageBaseUrl + "media_player/play.png", "media_player/play.png", new FileCacheManager.CacheListener() {
            @Override
            public void onLoaded(String url, String path) {
                playButton = new ImageView(activity);
                Bitmap playImage = BitmapFactory.decodeFile(path);
                playButton.setImageBitmap(playImage);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        (int) (playImage.getWidth() * scaleToSdpi),
                        (int) (playImage.getHeight() * scaleToSdpi));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                playButton.setLayoutParams(layoutParams);
                playButton.setOnClickListener(v -> play());
                // Runs before the button is attached, so it only sets its starting visibility.
                hidePlayButton();

                activity.runOnUiThread(() -> {
                    overlayLayout.addView(playButton);
                });
            }

            @Override
            public void onError(String url, Exception e) {
                AppLogger.logException(e);
                close();
            }
        });

        // stop Button
        FileCacheManager.fetchFile(AdDataManager.imageBaseUrl + "media_player/stop.png", "media_player/stop.png", new FileCacheManager.CacheListener() {
            @Override
            public void onLoaded(String url, String path) {
                stopButton = new ImageView(activity);
                Bitmap stopImage = BitmapFactory.decodeFile(path);
                stopButton.setImageBitmap(stopImage);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        (int) (stopImage.getWidth() * scaleToSdpi),
                        (int) (stopImage.getHeight() * scaleToSdpi));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                stopButton.setLayoutParams(layoutParams);
                stopButton.setOnClickListener(v -> pausePlayback());
                hideStopButton();

                activity.runOnUiThread(() -> {
                    overlayLayout.addView(stopButton);
                });
            }

            @Override
            public void onError(String url, Exception e) {
                AppLogger.logException(e);
                close();
            }
        });

        // close button
        FileCacheManager.fetchFile(AdDataManager.imageBaseUrl + AdDataManager.backImageName, AdDataManager.backImageName, new FileCacheManager.CacheListener() {
            @Override
            public void onLoaded(String url, String path) {
                closeButton = new ImageView(activity);
                Bitmap backImage = BitmapFactory.decodeFile(path);
                closeButton.setImageBitmap(backImage);
                // The close image's scaled height becomes topBarHeight, which the sound/time bar
                // later uses as its own height.
                topBarHeight = (int) (backImage.getHeight() * scaleToSdpi);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        (int) (backImage.getWidth() * scaleToSdpi),
                        topBarHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeButton.setLayoutParams(layoutParams);
                closeButton.setOnClickListener(v -> close());

                activity.runOnUiThread(() -> {
                    overlayLayout.addView(closeButton);
                });
            }

            @Override
            public void onError(String url, Exception e) {
                AppLogger.logException(e);
                close();
            }
        });

        // download Button
        FileCacheManager.fetchFile(AdDataManager.imageBaseUrl + AdDataManager.downloadImageName, AdDataManager.downloadImageName, new FileCacheManager.CacheListener() {
            @Override
            public void onLoaded(String url, String path) {
                installButton = new ImageView(activity);
                Bitmap installImage = BitmapFactory.decodeFile(path);
                installButton.setImageBitmap(installImage);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        (int) (installImage.getWidth() * scaleToSdpi),
                        (int) (installImage.getHeight() * scaleToSdpi));
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                installButton.setLayoutParams(layoutParams);
                // The download button counts as a non-store event and posts status 3.
                installButton.setOnClickListener(v -> startAppOrStore(false));

                activity.runOnUiThread(() -> {
                    overlayLayout.addView(installButton);
                });
            }

            @Override
            public void onError(String url, Exception e) {
                AppLogger.logException(e);
                close();
            }
        });

        // クリック音を無効にする
        setSoundEffectsEnabled(false);

        // 音声ボタン
        String soundFileName = "media_player/sound_off.png";
        // Sound-on ads report sound use at once, before playback starts. They also register a
        // receiver that pauses playback when audio becomes noisy; destroy unregisters it.
        if ("1".equals(movieVoiceFlag)) {
            soundFileName = "media_player/sound_on.png";

            // 再生中の音声イベントをセット
            notifySoundStarted();

            // イヤホンが外された際に再生を一時停止する
            noisyReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isPlaying()) {
                        pausePlayback();
                    }
                }
            };
            activity.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        // The sound button and time label sit in a horizontal bar at the top right. A failed fetch
        // here is only logged, so the ad runs without the bar and updateTime skips the null label.
        FileCacheManager.fetchFile(AdDataManager.imageBaseUrl + soundFileName, soundFileName, new FileCacheManager.CacheListener() {
            @Override
            public void onLoaded(String url, String path) {
                // sound button
                soundButton = new ImageView(activity);
                Bitmap soundImage = BitmapFactory.decodeFile(path);
                soundButton.setImageBitmap(soundImage);
                int topMargin = 0;

                soundButton.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) (soundImage.getWidth() * scaleToSdpi),
                        (int) (soundImage.getHeight() * scaleToSdpi)));

                // time display
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = (int) (16 * scaleToSdpi);
                layoutParams.topMargin = topMargin;

                remainingTimeView = new TextView(activity);
                remainingTimeView.setLayoutParams(layoutParams);
                remainingTimeView.setText("-00:00");
                remainingTimeView.setGravity(Gravity.CENTER_VERTICAL);
                remainingTimeView.setTextColor(Color.LTGRAY);
                remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                activity.runOnUiThread(() -> {
                    // Reads topBarHeight when this UI task runs; it is still 0 if the close-button
                    // image has not loaded by then.
                    RelativeLayout.LayoutParams layoutParamsSound = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            topBarHeight);
                    layoutParamsSound.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    layoutParamsSound.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    //音量ボタンと残り時間表示部はLinearLayoutに属させ、右上に表示
                    LinearLayout remainingTimeLayout = new LinearLayout(activity);
                    remainingTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
                    remainingTimeLayout.setLayoutParams(layoutParamsSound);
                    remainingTimeLayout.setGravity(Gravity.CENTER_VERTICAL);
                    remainingTimeLayout.addView(soundButton);
                    remainingTimeLayout.addView(remainingTimeView);
                    overlayLayout.addView(remainingTimeLayout);
                });
            }

            @Override
            public void onError(String url, Exception e) {
                AppLogger.logException(e);
            }
        });

        // 動画再生関連
        this.setOnPreparedListener(mp -> {
            AppLogger.log("### VideoView: onPrepared");

            // 音声のON/OFF(コンテンツ属性)
            float volume = 0f;
            if ("1".equals(movieVoiceFlag)) {
                volume = 1.0f;
            }
            mp.setVolume(volume, volume);

            hideProgress();
            showPlayButton();

            // 準備完了を通知
            notifyOpened();

            if (autoPlay) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    AppLogger.log("■■■■■■■■■■■■ play");
                    play();
                    }, 200);
            }
        });

        // On completion it reports the finish once, posts status 2, attaches the web view if
        // needed, and builds the end-page query from params. If any of the six required keys is
        // null or empty, or ad_id_to or ad_id_from is missing, it closes the ad instead of showing
        // the page.
        this.setOnCompletionListener(mp -> {
            AppLogger.log("### VideoView: onCompletion");
            // 再生完了を通知
            notifyMovieFinished();

            // AN-4
            HashMap<String, String> sendParams = new HashMap<>(params);
            sendParams.put("status", "2");
            RequestSender.create(SdkType.SDK_RECOMMEND).post(AnalysisEvent.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), sendParams, registerCallback);

            AppLogger.log("### 終了画面の表示");
            if (webView.getParent() == null) {
                root.addView(webView);
                AppLogger.log("### 終了画面を追加 parent.addView(webView)");
            }

            // Size 0 means the query was null or destroy has already cleared params.
            if (params.size() == 0) {
                AppLogger.log("### 必要なパラメタがないので終了1");
                close();
                return;
            }

            // 流入情報
            StringBuilder postParams = new StringBuilder();

            // HashMap order is unspecified, so the six keys can appear in any order; the first
            // gets "?" and the rest "&". Values are URL-encoded, so "a b" becomes "a+b". Since all
            // six must be present, the string always starts with "?" before the ids are appended.
            Set<String> keys = params.keySet();
            for (String key : keys) {
                if (!"creative_id".equals(key)
                        && !"ad_location".equals(key)
                        && !"ad_model".equals(key)
                        && !"impression_id".equals(key)
                        && !"install_flg".equals(key)
                        && !"display_number".equals(key)) continue;

                String value = params.get(key);

                if (TextUtils.isEmpty(value)) {
                    AppLogger.log("### 必要なパラメタがないので終了2");
                    close();
                    return;
                }

                try {
                    postParams.append(postParams.length() == 0 ? "?" : "&")
                            .append(key).append("=")
                            .append(URLEncoder.encode(value, "utf-8"));
                } catch (UnsupportedEncodingException e) {}
            }

            if (adIdTo != null) {
                postParams.append("&ad_id_to=").append(adIdTo);
            } else {
                AppLogger.log("### 必要なパラメタがないので終了3");
                close();
                return;
            }

            if (adIdFrom != null) {
                postParams.append("&ad_id_from=").append(adIdFrom);
            } else {
                AppLogger.log("### 必要なパラメタがないので終了4");
                close();
                return;
            }
            hideOverlay();
            AppLogger.log("### 終了ページをロード");
            // The end page is shown over the hidden controls, and its links come back through
            // AdVideoWebViewClient.
            webView.loadUrl(AnalysisEvent.RECOMMEND_L16_APP_MOVIE_END.getUrl() + postParams);
            showWebView();
        });
        // On a player error, a position of at least 90% counts as finished and runs the same
        // end-page steps as completion. Example: duration 30000 ms and position 27500 ms give
        // 27500*100/30000 = 91, so the end page appears; at 20000 ms the result is 66 and the
        // error message appears. Returning true marks the error as handled by this listener.
        this.setOnErrorListener((mp, what, extra) -> {
            AppLogger.log("### VideoView: onError");
            if (mp != null) {
                int duration   = mp.getDuration();
                int currentPos = mp.getCurrentPosition();
                // A zero duration or position, meaning the error came before any playback, goes
                // straight to the error message.
                if (duration > 0 && currentPos > 0) {
                    // 再生位置が90%以上なら再生完了とみなす
                    if (currentPos * 100 / duration >= 90) {
                        // 再生完了を通知
                        notifyMovieFinished();

                        // AN-4
                        HashMap<String, String> sendParams = new HashMap<>(params);
                        sendParams.put("status", "2");
                        RequestSender.create(SdkType.SDK_RECOMMEND).post(AnalysisEvent.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), sendParams, registerCallback);

                        AppLogger.log("### 終了画面の表示");
                        if (webView.getParent() == null) {
                            root.addView(webView);
                            AppLogger.log("### 終了画面を追加 parent.addView(webView)");
                        }

                        if (params.size() == 0) {
                            AppLogger.log("### 必要なパラメタがないので終了1");
                            close();
                            return true;
                        }

                        // 流入情報
                        StringBuilder postParams = new StringBuilder();

                        Set<String> keys = params.keySet();
                        for (String key : keys) {
                            if (!"creative_id".equals(key)
                                    && !"ad_location".equals(key)
                                    && !"ad_model".equals(key)
                                    && !"impression_id".equals(key)
                                    && !"install_flg".equals(key)
                                    && !"display_number".equals(key)) continue;

                            String value = params.get(key);

                            if (TextUtils.isEmpty(value)) {
                                AppLogger.log("### 必要なパラメタがないので終了2");
                                close();
                                return true;
                            }

                            try {
                                postParams.append(postParams.length() == 0 ? "?" : "&")
                                        .append(key).append("=")
                                        .append(URLEncoder.encode(value, "utf-8"));
                            } catch (UnsupportedEncodingException e) {}
                        }

                        if (adIdTo != null) {
                            postParams.append("&ad_id_to=").append(adIdTo);
                        } else {
                            AppLogger.log("### 必要なパラメタがないので終了3");
                            close();
                            return true;
                        }

                        if (adIdFrom != null) {
                            postParams.append("&ad_id_from=").append(adIdFrom);
                        } else {
                            AppLogger.log("### 必要なパラメタがないので終了4");
                            close();
                            return true;
                        }
                        hideOverlay();
                        AppLogger.log("### 終了ページをロード");
                        webView.loadUrl(AnalysisEvent.RECOMMEND_L16_APP_MOVIE_END.getUrl() + postParams);
                        showWebView();

                        return true;
                    }
                }
            }

            // エラーを通知
            onPlaybackError();

            return true;
        });

        // 準備が終わった
        notifyLoaded();

        // ここから動画再生処理
        AppLogger.log("##################### VideoView: setVideo");
        // The cache key is "/movie" plus the URL's last segment, so a URL ending in "/clip.mp4"
        // maps to "/movie/clip.mp4". A cached file plays from the cache directory; otherwise the
        // URL is streamed.
        String movie_file = "/movie" + movieUrl.substring(movieUrl.lastIndexOf("/"));
        AppLogger.log("##################### movie_file : " + movie_file);
        if (FileCacheManager.fileExists(movie_file)) {
            AppLogger.log("##################### setVideoPath : " + FileCacheManager.getCacheDirPath() + movie_file);
            setVideoPath(FileCacheManager.getCacheDirPath() + movie_file);
        } else {
            Uri video = Uri.parse(movieUrl);
            setVideoURI(video);
        }

        // Example: duration 95000 ms and position 20500 ms leave 74500 ms, or 74 whole seconds,
        // shown as "-01:14".
        Runnable updateTime = () -> {
            // 残り時間を更新する
            if (remainingTimeView != null) {
                int remainingTime = (getDuration() - getCurrentPosition()) / 1000;
                int min = remainingTime / 60;
                int sec = remainingTime % 60;
                remainingTimeView.setText(String.format("-%02d:%02d", min, sec));
            }

            // タップから一定時間経過していれば、オーバーレイレイヤを非表示にする
            if (overlayLayout != null) {
                int visibility = overlayLayout.getVisibility();
                if (visibility == View.VISIBLE && isPlaying()) {
                    // The overlay hides itself only during playback and only after more than 2900
                    // ms since the last tap. Since this check runs once a second, the overlay
                    // disappears roughly 2.9 to 3.9 seconds after a tap.
                    if (System.currentTimeMillis() - lastTapTime > 2900L) {
                        hideOverlay();
                    }
                }
            }
        };
        // The scheduler thread only hands the work to the UI thread, where the views and player
        // state are touched.
        Runnable updateTask = () -> {
            activity.runOnUiThread(updateTime);
        };

        // First run after one second, then every second until destroy shuts the scheduler down.
        scheduler.scheduleAtFixedRate(updateTask, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Called from the end page: hides it, re-arms the status-1 post and plays from the start.
     */
    public void replay() {
        if (webView != null) {
            hideWebView();
        }
        registered = false;
        seekTo(0);
        play();
    }

    /**
     * Only logs; the completion path has already shown the web view.
     */
    public void onPageLoaded() {
        AppLogger.log("### showWebView ");
    }

    /**
     * Used by the stop button and the noisy receiver; leaves the overlay showing with the play
     * button.
     */
    public void pausePlayback() {
        super.pause();
        hideStopButton();
        showPlayButton();
        showOverlay();
    }

    /**
     * Rewinds and shows the overlay with neither play nor stop, leaving close and download as the
     * ways out.
     */
    public void endWithFailure() {
        // 終了画面の読み込みに失敗した場合に呼ばれるメソッド
        AppLogger.log("### stopEnd ");
        super.pause();
        hideStopButton();
        hidePlayButton();
        showOverlay();
        seekTo(0);
    }

    /**
     * 画面のタップでオーバーレイを表示し、タップ時刻を記録する
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Records only the press, not the release; the refresh task measures the auto-hide delay
        // from this time. Always returns true, so the gesture is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTapTime = System.currentTimeMillis();
            showOverlay();
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only logs the change.
        if (changed) {
            AppLogger.log("### VideoView: onLayout changed");
        }
    }

    // ValdelixAdViewVideo ライフサイクル用コールバック
    protected void notifyClosed() {
        // Called once per ad through close.
        if (listener != null) {
            AppLogger.log("### ValdelixAdViewVideo: call OnClosed()");

            listener.onClosed();
        }
    }
    protected void notifyLoaded() {
        if (listener != null) {
            AppLogger.log("### ValdelixAdViewVideo: call OnLoaded()");

            listener.onLoaded();
        }
    }
    /**
     * Fires at most once until notifySoundStarted clears movieFinished.
     */
    protected void notifyMovieFinished() {
        if (listener != null && !movieFinished) {
            AppLogger.log("### ValdelixAdViewVideo: call OnMovieFinished()");

            listener.onMovieFinished();

            movieFinished = true;
        }
    }
    protected void notifyOpened() {
        if (listener != null) {
            AppLogger.log("### ValdelixAdViewVideo: call OnOpened()");

            listener.onOpened();
        }
    }

    /**
     * Web client for the end page. It holds the ad view through a weak reference so the client
     * does not keep it alive, and it maps end-page navigations back onto the view.
     */
    private static class AdVideoWebViewClient extends AdWebViewClient {
        private final WeakReference<AdVideoView> adViewRef;

        public AdVideoWebViewClient(Activity activity, AdViewListener listener, AdVideoView view) {
            super(activity, listener);
            this.adViewRef = new WeakReference<>(view);
        }

        @Override
        protected void onFailedOpen(Throwable e) {
            // Treated like a load error, but unlike onReceivedError it does not arm pageClosed.
            AppLogger.log("### WebViewClientForAdViewVideo: call OnFailedOpen()");
            adViewRef.get().endWithFailure();
        }

        /**
         * Set by onReceivedError so that the next page-finished callback closes the web view
         * instead of reporting a load.
         */
        private boolean pageClosed = false;
        @Override
        public void onPageFinished(WebView view, String url) {
            // エラー発生後は View を閉じる
            if (pageClosed) {
                AppLogger.log("### onPageFinished: View を閉じます");
                if (view instanceof MovieWebView) {
                    ((MovieWebView)view).close();
                }
                return;
            } else {
                AppLogger.log("### WebViewClientForAdViewVideo: call onPageFinished()");
            }

            adViewRef.get().onPageLoaded();

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view,
                int errorCode,
                String description, String failingUrl) {
            // A failed load pauses and rewinds the video with the overlay showing, then passes the
            // error to the base class.
            adViewRef.get().endWithFailure();

            // 次の onPageFinished で View を閉じるためのフラグ
            pageClosed = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final AdVideoView adView = adViewRef.get();
            try {
                // Only the URL path decides the action: a path of "/store" becomes "store". Paths
                // other than movie, repeat, store and close go to the base class. A malformed URL
                // returns false, so the WebView loads it itself.
                URI uri = new URI(url);
                String eventType = uri.getPath();
                if (eventType != null && eventType.startsWith("/")) {
                    eventType = eventType.substring(1);
                }

                switch (eventType == null ? "" : eventType) {
                    case "movie":
                    case "repeat":
                        adView.replay();
                        break;
                    case "store":
                        // Comes from the end page, so it posts status 4.
                        adView.startAppOrStore(true);
                        break;
                    case "close":
                        adView.close();
                        break;
                    default:
                        return super.shouldOverrideUrlLoading(view, url);
                }
            } catch (URISyntaxException e) {
                AppLogger.logException(e);
                return false;
            }

            return true;
        }
    }
}
