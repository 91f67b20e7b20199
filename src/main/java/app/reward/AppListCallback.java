/*
 * Handles the HTTP response for the app-list fetch started by AppListRequest. On success it takes
 * the "list" array from the JSON body, stores it in LocalCache under the request's cache key, and
 * passes it to the request's callback. On a transport failure, or a body without a "list" array,
 * it logs the error and forwards it to that callback if one is set.
 */
package app.reward;

import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppListCallback extends JsonResponseHandler {

    final AppListRequest request;

    AppListCallback(AppListRequest request) {
        this.request = request;
    }

    @Override
    protected void onJsonFailure(Throwable error, JSONObject data) {
        AppLogger.logException(error);
        AppLogger.log("<<< get Appli list (" + request.cacheKey + ") : failed");
        final ResultCallback callback = request.callback;
        if(callback != null){
            callback.onError(error);
        }
    }

    @Override
    protected void onJsonSuccess(JSONObject data) {
        try {
            JSONArray value = data.getJSONArray("list");
            AppLogger.log("<<< get Appli list (" + request.cacheKey + ")");
            // The cache is written before the callback runs, so a later AppListRequest with the
            // same key returns this array without a network call.
            LocalCache.put(request.cacheKey, value);
            if(request.callback != null){
                request.callback.onResult(value);
            }
        } catch (JSONException e) {
            AppLogger.logException(e);
            AppLogger.log("<<< get Appli list (" + request.cacheKey + ") : failed");
            final ResultCallback callback = request.callback;
            if(callback != null){
                callback.onError(e);
            }
        }
    }
}
