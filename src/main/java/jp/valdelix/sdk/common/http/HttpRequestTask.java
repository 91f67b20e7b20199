/*
 * Performs one HTTPS GET or POST on a worker thread and hands the outcome to a ResponseHandler as
 * text, raw bytes or a failure. In the normal mode, run() attaches the cookies stored for the host
 * and writes any POST body. It then reads the response as text and, on HTTP 200, saves the
 * Set-Cookie values before posting the text. In pre-connect mode it skips cookies and posts the
 * raw bytes instead. Cookies live in SharedPreferences as one encrypted JSON object keyed by host;
 * applyCookies and saveCookies read the connection field, so they only work while run() holds an
 * open connection. Any exception, including a non-200 status, ends in callback.postFailure.
 */
package jp.valdelix.sdk.common.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.CryptoUtil;

public class HttpRequestTask implements Runnable {

	private final ResponseHandler callback;
	private final HttpMethod method;
	private final String url;
	private final HashMap<String, String> params;
	/**
	 * Assigned in run(); applyCookies and saveCookies read it, so they are valid only while run()
	 * is executing.
	 */
	private HttpsURLConnection connection;
	private final SharedPreferences prefs;
	private final int connectTimeout;
	private final int readTimeout;
	/**
	 * When true, run() connects before writing the body, sends no Cookie header, saves no cookies
	 * and delivers the response through postBytes instead of postString.
	 */
	private final boolean preConnect;

	/**
	 * Same as the other constructor with preConnect false; RequestSender.post uses this form.
	 */
	public HttpRequestTask(String url, SharedPreferences prefs,
						   HashMap<String, String> params, HttpMethod method, int connectTimeout,
						   int readTimeout, ResponseHandler callback) {
		this.url = url;
		this.params = params;
		this.method = method;
		this.prefs = prefs;
		this.callback = callback;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.preConnect = false;
	}

	public HttpRequestTask(String url, SharedPreferences prefs,
						   HashMap<String, String> params, HttpMethod method, int connectTimeout,
						   int readTimeout, ResponseHandler callback, boolean preConnect) {
		this.url = url;
		this.params = params;
		this.method = method;
		this.prefs = prefs;
		this.callback = callback;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.preConnect = preConnect;
	}

	/**
	 * Returns the host's cookies joined as "a=1;b=2;" with a trailing semicolon after each entry.
	 * For example, a stored {"h":["a=1","irsess=x"]} with pathName "h" gives "a=1;irsess=x;".
	 * Returns "" when prefs is null, nothing is stored, decryption returns null, the host has no
	 * entry, or the JSON fails to parse.
	 */
	public static String getCookie(SharedPreferences prefs, String pathName) {

		if (prefs == null) {
			return "";
		}
		String cookie = null;

		// The preference key is a hash of the same label that is passed to decryptValue, and
		// saveCookies uses both in the same way, so they must change together.
		String cookieKey = cookieKey();
		String encryptValue = prefs.getString(cookieKey, null);
		if(encryptValue != null) {
			cookie = CryptoUtil.decryptValue("cookie0519", encryptValue);
		}
		StringBuilder cookieString = new StringBuilder();
		if (cookie != null) {
			try {
				JSONObject cookies = new JSONObject(cookie);
				// isNull is true for a missing key as well as an explicit null, so an unknown host
				// yields an empty string.
				if (!cookies.isNull(pathName)) {
					JSONArray domainCookie = cookies.getJSONArray(pathName);
					for (int i = 0; i < domainCookie.length(); i++) {
						cookieString.append(domainCookie.getString(i));
						cookieString.append(";");
					}
				}
			} catch (JSONException e) {
				AppLogger.logException(e);
			}
		}

		// cookie values are not written to the log
		AppLogger.log("getCookie: " +  pathName);
		return cookieString.toString();
	}

	private static String cookieKey() {
		return CryptoUtil.sha256Hex("cookie0519");
	}

	/**
	 * Must run before the body is written or connect() is called, because request properties
	 * cannot be set once the connection is open.
	 */
	private synchronized void applyCookies(String pathName) {
		String cookieString = getCookie(prefs, pathName);
		if (!TextUtils.isEmpty(cookieString)) {
			connection.setRequestProperty("Cookie", cookieString);
		}
	}


	/**
	 * Does nothing when the response has no Set-Cookie header; otherwise the stored object is
	 * rebuilt holding only this host's entry.
	 */
	private synchronized void saveCookies() {
		Map<String, List<String>> map = connection.getHeaderFields();
		List<String> cookieList = map.get("Set-Cookie");
		if (cookieList != null) {

			String sessionAfterLogin = null;

			JSONArray cookies = new JSONArray();

			for (int i = 0; i < cookieList.size(); i++) {

				// only cookie names are logged, never their values
				AppLogger.log("####### URL : "+connection.getURL().getPath() + " Cookie :" + cookieList.get(i).split("=")[0]);
				// Keeps only name=value and drops the attributes, so "a=1; Path=/; HttpOnly"
				// becomes "a=1".
				String item = cookieList.get(i).split(";")[0].trim();

				AppLogger.log("####### URL : "+connection.getURL().getPath() + " Cookie :" + item.split("=")[0]);
				// Entries starting with "irsess" are held aside; if several appear, the last one
				// wins, and it is appended after all the others.
				if (item.startsWith("irsess")) {
					sessionAfterLogin = item;
				} else {
					cookies.put(item);
				}
			}

			// keep the previously stored session cookie when the response sets none
			String pathName = connection.getURL().getHost();
			// The old value must be read before the overwrite below. Splitting getCookie's "a;b;"
			// format on ";" yields the separate entries.
			String storedCookies = getCookie(prefs, pathName) ;
			String storedSession = "" ;
			if(!TextUtils.isEmpty(storedCookies)){
				String[] cookiesStr = storedCookies.split(";");
				for (String aCookieStr : cookiesStr) {
					if (aCookieStr.startsWith("irsess")) {
						storedSession = aCookieStr;
					}
				}
			}

			// Only the session entry is carried over; other previously stored cookies that this
			// response does not set are not kept.
			if (!TextUtils.isEmpty(sessionAfterLogin)) {
				cookies.put(sessionAfterLogin);
			} else if (!TextUtils.isEmpty(storedSession)) {
				cookies.put(storedSession);
			}

			JSONObject cookie = new JSONObject();
			try {
				cookie.put(connection.getURL().getHost(), cookies);
			} catch (JSONException e) {
				AppLogger.logException(e);
			}
			SharedPreferences.Editor edit = prefs.edit();

			AppLogger.log("setCookie: " + connection.getURL().getHost());
			// apply() updates the in-memory preferences at once, so a getCookie call right after
			// this sees the new value even before it reaches disk.
			edit.putString(cookieKey(), CryptoUtil.encryptValue("cookie0519", cookie.toString()));

			edit.apply();
		}
	}

	public enum HttpMethod {
		GET, POST
	}

	@Override
	public void run() {
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream beos = null;
		try {
			URL urlLink = new URL(url);
			connection = (HttpsURLConnection) urlLink.openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));

			connection.setDoInput(true);
			SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			connection.setSSLSocketFactory(socketFactory);
			if (method == HttpMethod.POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			} else {
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
			}
			// Here connect() is called explicitly before the body is written, and no Cookie header
			// is added.
			if(preConnect){
				connection.connect();
				if (method == HttpMethod.POST) {
					// With an empty base and question false, every parameter is prefixed with "&",
					// so {a=1} becomes the body "&a=1"; values are written unencoded.
					StringBuilder par = UrlUtils.appendParams("", false, params, false);
					os = connection.getOutputStream();
					os.write(par.toString().getBytes(StandardCharsets.UTF_8));
					os.flush();
				}

				// post response bytes
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String errorMsg = "request url : "
							+ connection.getURL().toString()
							+ " response message : "
							+ connection.getResponseMessage();
					throw new Exception(errorMsg);
				}
				byte[] buffer = new byte[1024];
				is = connection.getInputStream();
				beos = new ByteArrayOutputStream();
				int read;
				// The whole body is buffered in memory before postBytes is called; the loop ends
				// when read returns 0 or -1.
				while ((read = is.read(buffer)) > 0) {
					beos.write(buffer, 0, read);
				}
				callback.postBytes(beos.toByteArray());
			} else {
				// Must happen before getOutputStream below, which opens the connection implicitly.
				applyCookies(connection.getURL().getHost());

				if (method == HttpMethod.POST) {
					StringBuilder par = UrlUtils.appendParams("", false, params, false);
					AppLogger.log("################## par: " + par);
					os = connection.getOutputStream();
					os.write(par.toString().getBytes(StandardCharsets.UTF_8));
					os.flush();
				}
				// For POST the connection is already open after getOutputStream, so this call is
				// ignored; for GET it opens the connection.
				connection.connect();

				// post response json
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, StandardCharsets.UTF_8));
					StringBuilder writer = new StringBuilder();
					String line;
					// readLine strips line terminators, so a body spread over several lines is
					// joined without newlines.
					while ((line = reader.readLine()) != null) {
						writer.append(line);
					}
					String result = writer.toString();
					AppLogger.log("##################" + result);
					// Cookies are stored before the callback, so a follow-up request made from the
					// handler already sends them.
					saveCookies();
					callback.postString(result);
				} else {
					String errorMsg = "request url : "
							+ connection.getURL().toString()
							+ " response message : "
							+ connection.getResponseMessage();
					throw new Exception(errorMsg);
				}
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
			callback.postFailure(ex);
		} finally {
		// clear: a malformed or non-https URL leaves no connection to close
			if (connection != null)
				connection.disconnect();
			// Errors while closing are only logged, because the callback has already been notified
			// by this point.
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				if (beos != null)
					beos.close();
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}
	}
}
