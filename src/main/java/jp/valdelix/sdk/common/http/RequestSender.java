/*
 * Builds request URLs and bodies and submits HttpRequestTask instances to a thread pool. All
 * requests from one sender share its preference store (which holds the cookies) and its timeouts.
 * get and request send GET with the parameters in the query string; post sends them as a form body
 * after adding cr and format. Every call returns immediately, and results arrive through the given
 * ResponseHandler.
 */
package jp.valdelix.sdk.common.http;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;

public class RequestSender {

	private final ThreadPoolExecutor executor;

	private final SharedPreferences prefs;
	
	private final int connectTimeout;

	private final int readTimeout;

	public RequestSender(int connectTimeout, int readTimeout, SharedPreferences prefs) {
		this.prefs = prefs;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		// A cached pool starts threads on demand and reuses idle ones, so concurrent requests run
		// in parallel without a queue limit.
		this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}

	/**
	 * Timeouts come from AppConfig; the preference store is chosen by sdkType.
	 */
	public static RequestSender create(SdkType sdkType) {
		return new RequestSender(AppConfig.getConnectTimeout(), AppConfig.getReadTimeout(), 
				AppUtils.getPreferences(sdkType));
	}

	/**
	 * Does the same preference lookup as a sender, so stored cookies can be read without creating
	 * one.
	 */
	public static String getCookie(SdkType sdkType, String pathName) {
		SharedPreferences prefs = AppUtils.getPreferences(sdkType);
		return HttpRequestTask.getCookie(prefs, pathName);
	}

	public void get(String url, HashMap<String, String> params,
			ResponseHandler callback) {
		request(url, params, true, callback, false);
	}

	public void request(String baseUrl, HashMap<String, String> params,
			boolean is_format, ResponseHandler callback, boolean preConnect) {
		// An empty URL or the literal text "null" returns silently, and the callback is never
		// called.
		if (TextUtils.isEmpty(baseUrl) || baseUrl.equals("null")) {
			return;
		}
		StringBuilder url = UrlUtils.appendParams(baseUrl, is_format, params, true);
		AppLogger.log(url.toString());
		// This replaces the process-wide default Authenticator for every HttpURLConnection, not
		// only this request. It answers only the SDK's own server, so no other host gets the
		// credentials.
		Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String sdkHost = Uri.parse(String.valueOf(AppConfig.getInstance().getBaseUrl())).getHost();
                if (!TextUtils.equals(sdkHost, getRequestingHost())) {
                    return null;
                }
                return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
            }
        });
		// The task always uses GET here; it writes params only for POST, so they appear only in
		// the URL.
		executor.submit(new HttpRequestTask(url.toString(), prefs, params,
				HttpRequestTask.HttpMethod.GET, connectTimeout, readTimeout, callback , preConnect));
	}

	public void post(String url, HashMap<String, String> params,
			ResponseHandler callback) {

		// An empty URL returns without calling the callback. A null map is replaced so the two
		// fixed keys can still be added.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (params == null) {
			params = new HashMap<String, String>();
		}
		// These keys are written into the caller's own map, not into a copy.
		params.put("cr", "0");
		params.put("format", "json");

		AppLogger.log(url);
		for (String key : params.keySet()) {
			AppLogger.log(key + " => " + params.get(key));
		}
		executor.submit(new HttpRequestTask(url, prefs, params, HttpRequestTask.HttpMethod.POST,
				connectTimeout, readTimeout, callback));
	}

}
