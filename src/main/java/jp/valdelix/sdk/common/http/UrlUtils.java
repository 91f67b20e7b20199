/*
 * Builds query strings and form bodies from parameter maps and gathers device, OS, SDK, app and
 * locale values into such a map. appendParams serves both GET URLs and POST bodies.
 */
package jp.valdelix.sdk.common.http;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.util.AppLogger;

public class UrlUtils {

	/**
	 * When isEncoding is true, the device, OS, SDK and app version values are URL-encoded, but the
	 * app id, language and region are not. If encoding throws, the map is returned with only the
	 * entries added before the failure.
	 */
	public static HashMap<String, String> buildUaParams(boolean isEncoding) {
		String sdkName = AppConfig.getSdkName();
		String sdkVer = AppConfig.getSdkVersion();
		String appliId = AppConfig.getAppliId();
		String appliVer = AppConfig.getAppVersion();

		HashMap<String, String> ret = new HashMap<String, String>();
		try {
			ret.put("ua_appli_id", appliId);
			if (isEncoding) {
				ret.put("ua_device", URLEncoder.encode(Build.MODEL, "UTF-8"));
				ret.put("ua_os", URLEncoder.encode("Android "
						+ Build.VERSION.RELEASE, "UTF-8"));
				ret.put("ua_sdk", URLEncoder.encode(sdkName + sdkVer, "UTF-8"));
				ret.put("ua_appli_ver", URLEncoder.encode(appliVer, "UTF-8"));
			} else {
				ret.put("ua_device", Build.MODEL);
				ret.put("ua_os", "Android " + Build.VERSION.RELEASE);
				ret.put("ua_sdk", sdkName + sdkVer);
				ret.put("ua_appli_ver", appliVer);
			}
			ret.put("ua_lang", Locale.getDefault().getLanguage());
			ret.put("ua_region", Locale.getDefault().getCountry());
		} catch (UnsupportedEncodingException e) {
			AppLogger.logException(e);
		}
		return ret;
	}

	/**
	 * Keys and values are appended exactly as given, with no encoding; entries with a null key or
	 * value are skipped, and HashMap iteration order decides their order. "?" is used only when
	 * question is true and the text has no "?" yet; otherwise "&" is used.
	 */
	public static StringBuilder appendParams(String base, boolean is_format,
			HashMap<String, String> params, boolean question) {
		StringBuilder ret = new StringBuilder(base);

		if (params != null && params.keySet().size() > 0) {
			for (String key : params.keySet()) {
				if (key != null && params.get(key) != null) {
					if (ret.indexOf("?") == -1 && question) {
						ret.append("?");
					} else {
						ret.append("&");
					}
					ret.append(key);
					ret.append("=");
					ret.append(params.get(key));
				}
			}
		}

		// These two pairs are added even if params already contains them; post() puts them in the
		// map while the task passes false here, so they are not duplicated.
		if (is_format) {
			if (ret.indexOf("?") == -1 && question) {
				ret.append("?");
			} else {
				ret.append("&");
			}
			ret.append("cr=0");
			ret.append("&format=json");
		}

		return ret;
	}
}
