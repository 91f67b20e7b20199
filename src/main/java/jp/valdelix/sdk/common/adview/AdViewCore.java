/*
 * A WebView-based ad core that never renders the ad itself: open() turns the SDK's stored id lists
 * and options into a query string. That query string is URL-encoded as one "rturl" value inside a
 * login API URL and handed to ValdelixWebViewActivity for a result. The listener container is
 * filed under a fresh request code so the result can be matched to it. Attach, detach and
 * closeWithoutCallback keep AdViewRegistry in step with which cores are on screen. Closing also
 * tears down the wrapper view and popup and asks the registry to refocus another full-screen core.
 * Focus and key overrides keep the view holding focus and decide whether the back key closes it.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ads.sdk.modules.recommend.RecommendData;
import ads.sdk.modules.reward.RewardData;
import jp.valdelix.sdk.common.ApiType;
import jp.valdelix.sdk.common.ValdelixConfig;
import jp.valdelix.sdk.common.ValdelixError;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.RequestCode;
import jp.valdelix.sdk.common.RequestListeners;
import jp.valdelix.sdk.common.ad.AdModel;
import jp.valdelix.sdk.common.ad.VerticalAlign;
import jp.valdelix.sdk.common.api.ParamsBuilder;
import jp.valdelix.sdk.common.api.UrlBuilder;
import jp.valdelix.sdk.common.types.SdkType;
import jp.valdelix.sdk.common.util.Codec;
import jp.valdelix.sdk.common.util.Logger;
import jp.valdelix.sdk.common.util.LoginState;
import jp.valdelix.sdk.common.util.Storage;

/**
 * WebView that never loads the ad list itself. open() launches ValdelixWebViewActivity, and this
 * view's own visibility is held back until setLoadComplete(true).
 */
public class AdViewCore extends WebView {
  protected ValdelixListenerContainer listenerContainer;
  /**
   * Last visibility asked for through setVisibility; 0 is View.VISIBLE, so restoreVisibility shows
   * the view if nothing else was requested.
   */
  private int visibility = 0;
  /**
   * Gate for setVisibility: while false, requested visibility is only recorded, not applied.
   */
  private boolean loadComplete = false;
  protected boolean closeOnBackKey = false;
  protected boolean fullScreen = false;

  protected PopupWindow popupWindow;
  protected Activity activity;

  /**
   * Orientation put back on the activity by closeWithoutCallback when non-null.
   */
  protected Integer savedOrientation = null;
  
  private ProgressBar progressBar = null;
  
  /**
   * Set by closeWithoutCallback and never cleared, so open() on this instance does nothing
   * afterwards.
   */
  private boolean closed = false;

  protected SdkType sdkType;


  public AdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer listenerContainer) {
    super(activity);

    this.sdkType = sdkType;
    this.activity = activity;
    this.listenerContainer = listenerContainer;
    // Calls super directly to skip the gated override, so the view starts hidden while the
    // recorded visibility stays 0 (VISIBLE).
    super.setVisibility(View.GONE);
  }

  /**
   * Does nothing unless full-screen; otherwise expects a ViewGroup parent and raises both it and
   * this view, falling back to a touch-mode focus request if a plain one is refused.
   */
  public void bringToFocus() {
    if(!isFullScreen()) {
      return;
    }
    
    ((ViewGroup)getParent()).bringToFront();
    bringToFront();
    setFocusable(true);
    setFocusableInTouchMode(true);
    if (!requestFocus()) {
      requestFocusFromTouch();
    }
  }

  /**
   * Builds the query for the recommend list, with the base address stored under "url" for open()
   * to pull out. Non-empty install ad ids are joined with ";" and split again, then numbered from
   * 0. For example, ["a", "", "b"] gives "a;b;", which becomes install_ad_id_list[0]=a and
   * install_ad_id_list[1]=b.
   */
  public static HashMap<String, String> buildRecommendParams() {
    StringBuilder catStr = new StringBuilder();
    for(String c : RecommendData.getInstallAdIds()) {
      if(c != null && !c.equals("")) {
        catStr.append(c);
        catStr.append(";");
      }
    }

    HashMap<String, String> params = new HashMap<String, String>();


    String url;
    // Without a known login or a publisher id, the unknown-app endpoint is used and device params
    // plus country code go along, because there is no publisher context to identify the caller.
    if(LoginState.isUnknown() || TextUtils.isEmpty(ValdelixConfig.getPublisherId())) {
        url = ApiType.RECOMMEND_L2_UNKNOWN_APP_INDEX.getUrl();
        params.putAll(ValdelixConfig.getDeviceParams());
        params.put("country_code", ValdelixConfig.getCountryCode());
    } else {
        url = ApiType.RECOMMEND_L2_APP_INDEX.getUrl();
    }
    params.put("category_id", ValdelixConfig.getCategoryId());
    
    if(!TextUtils.isEmpty(catStr.toString()))
        {
          String[] catIds = catStr.toString().split(";");
          int index = 0;
          for (String cat : catIds) {
            if (cat == null || cat.equals("")) {
              continue;
            }
            params.put("install_ad_id_list[" + String.valueOf(index) + "]", cat);
            index++;
          }
        }

    params.put("is_sdk", "1");
    params.put("url", url);

    return params;
  }

  /**
   * Same join-split-number scheme as buildRecommendParams, under appli_id_list[n]; an empty id
   * list yields only the "url" entry.
   */
  public static HashMap<String, String> buildRewardParams() {
    List<String> idList = RewardData.getAppliIds();

    StringBuilder appliIdStr = new StringBuilder();
    for(int i = 0; i < idList.size(); i++) {
      appliIdStr.append((String) idList.get(i));
      appliIdStr.append(";");
    }

    String url = ApiType.REWARD_R3_APP_INDEX.getUrl();
    HashMap<String, String> params = new HashMap<String, String>();
    if(!TextUtils.isEmpty(appliIdStr.toString())) {
      String[] appliIds = appliIdStr.toString().split(";");
      int index = 0;
      for(String appId : appliIds) {
        if (appId == null || appId.equals("")) {
          continue;
        }
        params.put("appli_id_list[" + String.valueOf(index) + "]", appId);
        index++;
      }
    }

    params.put("url", url);
    return params;
  }

  /**
   * A no-op until setProgressBar has supplied a bar.
   */
  private void setProgressBarVisibility(int visibility) {
    if(progressBar == null) {
      return;
    }
    progressBar.setVisibility(visibility);
  }

  protected void notifyClosed() {
    if(listenerContainer != null) {
      Logger.debug("### ValdelixAdViewCore: call OnClosed()");
      listenerContainer.onClosed();
    }
  }

  protected void notifyFailedOpen(Throwable t) {
    if(listenerContainer != null) {
      Logger.debug("### ValdelixAdViewCore: call OnFailedOpen()");
      listenerContainer.onFailedOpen(t);
    }
  }

  /**
   * Reports no horizontal scroll range, so the WebView has no horizontal scrollbar extent to draw.
   */
  @Override
  protected int computeHorizontalScrollRange() {
    return 0;
  }

  /**
   * Full teardown followed by the onClosed callback; closeWithoutCallback alone skips the
   * callback.
   */
  public void close() {
    Logger.debug("### ValdelixAdViewCore: close called");
    closeWithoutCallback();
    notifyClosed();
  }

  /**
   * A core on the screen is open: refocusFullScreenCore can find it until it is closed or taken
   * off.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    AdViewRegistry.register(sdkType, this);
  }

  @Override
  protected void onDetachedFromWindow() {
    AdViewRegistry.unregister(sdkType, this);
    super.onDetachedFromWindow();
  }

  public void closeWithoutCallback() {
    
    this.closed = true;

    // Unregistered before refocusFullScreenCore below runs, so this core cannot be picked as the
    // one to refocus.
    AdViewRegistry.unregister(sdkType, this);

    Logger.debug("### ValdelixAdViewCore: closeWithoutCallback called");
    if(savedOrientation != null)
      activity.setRequestedOrientation(savedOrientation);

    final AdViewCore core = this;
    // View removal must run on the UI thread; the runnable takes this core's parent wrapper out of
    // the grandparent rather than just removing the core.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        ViewGroup wrapper = (ViewGroup)core.getParent();
        if( wrapper != null )
          {
            ViewGroup grandParent = (ViewGroup)wrapper.getParent();
            if(grandParent != null) {
              grandParent.removeView(wrapper);
            }
          }

        if(popupWindow != null)
          {
            try
              {
                // Any IllegalArgumentException from dismiss is ignored and the field is cleared
                // either way.
                popupWindow.dismiss();
              } catch (IllegalArgumentException e) {
              }
            popupWindow = null;
          }
      }
    });

    // The refocus is posted to the main looper, so it runs after the removal above has been run or
    // queued there.
    AdViewRegistry.refocusFullScreenCore();
  }


  protected boolean getCloseOnBackKey() {
    return closeOnBackKey;
  }

  protected void setCloseOnBackKey(boolean closeOnBackKey) {
    this.closeOnBackKey = closeOnBackKey;
  }

  protected void setIsFullScreen(boolean flg) {
    this.fullScreen = flg;
  }

  public boolean isFullScreen() {
    return this.fullScreen;
  }

  protected void setIsInterstital(boolean flg) {
  }

  public ValdelixListenerContainer getValdelixListenerContainer() {
    return this.listenerContainer;
  }

  /**
   * Builds the activity intent and registers the listener container under request code cnt. The
   * SDK's params are turned into a return URL and wrapped in a login URL, and the activity is
   * started for a result under the same cnt. Setup failures report onFailedOpen and close without
   * onClosed.
   */
  public void open(ViewGroup webParent, Rect rect, AdModel adModel, String adName, VerticalAlign vAlign) {
    if(this.closed) {
      Logger.debug("ValdelixAdViewCore: already closed");
      return;
    }
    
    Intent i = new Intent(this.activity, ValdelixWebViewActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int cnt = RequestCode.next();
    i.putExtra("requestCode", cnt);
    // Stores a Codec-encoded marker tied to this request code.
    Storage.put(Codec.encode("opened0519", "opened" + cnt));
    // Any listener left under the same code is replaced by this core's container.
    RequestListeners.remove(cnt);
    RequestListeners.put(cnt, this.listenerContainer);
    i.putExtra("sdktype", this.sdkType.getCode());
    
    HashMap<String, String> params = null;
    if(this.sdkType == SdkType.SDK_RECOMMEND) {
      params = buildRecommendParams();
    }
    if(this.sdkType == SdkType.SDK_REWARD) {
      params = buildRewardParams();
      // Reward requests never carry an ad_model parameter.
      adModel = null;
    }

    String rturl = null;
    // Pulls the base address out of the map so it becomes the URL's path part, not a query
    // parameter.
    for(Iterator iter = params.keySet().iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      if(key.equals("url")) {
        rturl = (String) params.get(key);
        params.remove(key);
        break;
      }
    }

    if(rturl == null) {
        Logger.debug("ValdelixAdViewCore: unset url");
        notifyFailedOpen(new ValdelixException(ValdelixError.VALDELIX_UNEXPECTED_ERROR));
        closeWithoutCallback();
        return;
    }

    if(!TextUtils.isEmpty(adName)) {
      params.put("ad_location", adName);
    }

    if(adModel != null) {
      params.put("ad_model", adModel.getName());
    }

    if(vAlign != null) {
      params.put("vertical_align", String.valueOf(vAlign.getValue()));
    }

    // Rechecked so a core closed in the meantime starts no activity.
    if(this.closed) {
      Logger.debug("ValdelixAdViewCore: already closed");
      return;
    }

    Logger.debug("-- ValdelixAdViewCore call API --");
    Logger.debug("url      :" + rturl);
    Logger.debug("params   :" + params.toString());

    // Expands a single flat "install_ad_id_list" entry holding ";"-joined ids into numbered keys,
    // using the same scheme as buildRecommendParams.
    String ids = null;
    if(params != null) {
      for(Iterator iter=params.keySet().iterator(); iter.hasNext();) {
        String key = (String)iter.next();
        if(key == "install_ad_id_list") {
          ids = (String)params.get(key);
          params.remove(key);
          break;
        }
      }
    }

    if( ids != null ) {
      String[] idsplit = ids.split(";");
      int index = 0;
      for (String id : idsplit) {
        if (id == null || id.equals("")) {
          continue;
        }

        if(params != null) {
          params.put("install_ad_id_list[" + String.valueOf(index) + "]", id);
          index++;
        }
      }
    }

    // Order of parameters follows HashMap iteration. Values go in raw, because the whole string is
    // encoded in one pass below.
    StringBuilder rturlParamsBuffer = new StringBuilder(rturl);
    rturlParamsBuffer.append("?");
    for(String key : params.keySet()) {
      rturlParamsBuffer.append(key);
      rturlParamsBuffer.append("=");
      rturlParamsBuffer.append((String)params.get(key));
      rturlParamsBuffer.append("&");
    }
    // Drops the trailing "&", or the lone "?" when params is empty. For example, "U?a=1&b=2&"
    // becomes "U?a=1&b=2".
    rturlParamsBuffer.deleteCharAt(rturlParamsBuffer.length() - 1);

    Logger.debug("rturl    :" + rturlParamsBuffer);

    String encurl = "";
    try {
      // Encoding the whole URL turns "?", "&" and "=" into %3F, %26 and %3D, so it travels as one
      // rturl value; if encoding fails, encurl stays "".
      encurl = URLEncoder.encode(rturlParamsBuffer.toString(), "utf-8");
    } catch(UnsupportedEncodingException e) {
      Logger.error(e);
    }

    Logger.debug("rturl-enc:" + encurl);
    // Picks the login endpoint by SDK type; recommend uses the same unknown-login rule as
    // buildRecommendParams, and any other type fails the open.
    ApiType apiType;
    if(this.sdkType == SdkType.SDK_REWARD) {
      apiType = ApiType.REWARD_RA1_LOGIN;
    } else if(this.sdkType == SdkType.SDK_RECOMMEND) {
      if(LoginState.isUnknown() || TextUtils.isEmpty(ValdelixConfig.getPublisherId())) {
        apiType = ApiType.RECOMMEND_LA1_UNKNOWN_LOGIN;
      } else {
        apiType = ApiType.RECOMMEND_LA1_LOGIN;
      }
    } else {
        Logger.debug("ValdelixAdViewCore: Unknown SDK");
        notifyFailedOpen(new ValdelixException(ValdelixError.VALDELIX_UNEXPECTED_ERROR));
        closeWithoutCallback();
        return;
    }

    String url = apiType.getUrl();

    String publisherId = ValdelixConfig.getPublisherId();
    String publisherKey = ValdelixConfig.getPublisherKey();
    
    //URLアクセス
    HashMap<String, String>requestParams = ParamsBuilder.build(sdkType, publisherId, publisherKey, encurl);
    requestParams.put("rturl",encurl);
    final StringBuilder urlBuilder = UrlBuilder.build(url, false, requestParams, true);
    
    i.putExtra( "url",new String(urlBuilder));
    Logger.debug("##### Start WebView Activity : "+new String(urlBuilder));

    // cnt is both the intent extra and the result request code, so the result can be matched to
    // the listener registered above.
    activity.startActivityForResult(i, cnt);
  }

  /**
   * Reapplies the last requested visibility; it has no visible effect until setLoadComplete(true)
   * has been called.
   */
  public void restoreVisibility() {
    setVisibility(this.visibility);
  }

  public void setLoadComplete(boolean flg) {
    this.loadComplete = flg;
  }

  /**
   * Always records the value but passes it on only after loading. For example,
   * setVisibility(VISIBLE) before load leaves the view GONE until setLoadComplete(true) and
   * restoreVisibility().
   */
  @Override
  public void setVisibility(int visibility) {
    if(this.loadComplete) {
      super.setVisibility(visibility);
    }
    this.visibility = visibility;
  }

  public void hideProgressBar() {
    setProgressBarVisibility(View.INVISIBLE);
  }

  public void showProgressBar() {
    setProgressBarVisibility(View.VISIBLE);
  }

  public void setProgressBar(ProgressBar progressBar) {
    this.progressBar = progressBar;
  }
  @Override
  protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    // On losing focus the core immediately asks for it back, so any core, full-screen or not,
    // keeps taking focus.
    if (!gainFocus)
      {
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!requestFocus()) {
          requestFocusFromTouch();
        }
      }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes every key down, so key presses do not reach views behind the ad.
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back released with closeOnBackKey set closes the core and consumes the event; otherwise
    // false lets the parent handle it.
    if(KeyEvent.KEYCODE_BACK == keyCode) {
      Logger.debug("### ValdelixAdViewCore: backkey up");
      if(getCloseOnBackKey()) {
        Logger.debug("### ValdelixAdViewCore: closed by backkey up");
        close();
        return true;
      } else {
        Logger.debug("### ValdelixAdViewCore: backkey up to parent");
      }
    }
    return false;
  }
}
