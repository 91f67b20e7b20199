/*
 * Acts as the callback handed to the manager's request runner. When its onResult fires, it serves
 * the app list from LocalCache if an entry exists. Otherwise it sends a GET whose response
 * AppListCallback handles with this object's cache key and callback. The result passed into
 * onResult is ignored.
 */
package app.reward;

import java.util.HashMap;

import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AppLogger;

import org.json.JSONArray;

class AppListRequest extends ResultCallback {

    final RewardManager manager;
    final ResultCallback callback;
    final String cacheKey;

    AppListRequest(RewardManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
        // The SDK type name plus "_R9" is also the key AppListCallback writes the fetched list
        // under.
        this.cacheKey = manager.sdkType.getName() + "_R9";
    }

    @Override
    public void onError(Throwable error) {
        AppLogger.logException(error);
        AppLogger.log("<<< get Appli list (" + cacheKey + ") : failed");
        if(callback != null){
            callback.onError(error);
        }
    }

    @Override
    public void onResult(Object result) {
        // Only a missing entry leads to the network fetch below; any cached array is returned as
        // is.
        JSONArray value = (JSONArray) LocalCache.get(cacheKey);
        if (value != null) {
            AppLogger.log("=== get Appli list (" + cacheKey + ") : cached");
            if(callback != null){
                callback.onResult(value);
            }
            return;
        }

        String url = AnalysisEvent.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();
        AppLogger.log(">>> get Appli list (" + cacheKey + ")");
        RequestSender sender = manager.getRequestSender();
        HashMap<String, String> params = new HashMap<>();
        // Only the shared base params are sent; the request carries no list-specific arguments.
        params.putAll(AppConfig.getBaseParams());
        AppListCallback listener = new AppListCallback(this);
        sender.get(url, params, listener);
    }
}
