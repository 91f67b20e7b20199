/*
 * A core created full-screen with back-key closing on, so the registry can refocus it and
 * releasing back calls close().
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.types.SdkType;

public class FullScreenAdViewCore extends AdViewCore {

    public FullScreenAdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer listenerContainer) {
      super(activity, sdkType, listenerContainer);
      setCloseOnBackKey(true);
      setIsFullScreen(true);
    }
  }
