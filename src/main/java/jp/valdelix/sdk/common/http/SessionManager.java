/*
 * Checks whether the server still has a login session for one SDK type and, when it does not, logs
 * in again. startSession is the entry point: it runs under the shared sessionLock and the static
 * loginInProgress flag, calls checkLoginStatus, and falls through to login only when the check
 * reports false. Each step reports back through a ResultCallback, and the final outcome is also
 * recorded with AppConfig.setLoggedIn. buildRequestParams is a static helper that login uses for
 * the POST body, and it adds a SHA-256 signature for SDK_REWARD.
 */
package jp.valdelix.sdk.common.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.ConditionalExecutor;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.RunCondition;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.util.AdvertisingIdHelper;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン状態の確認、ログインを行う
 */
public class SessionManager {

	/**
	 * Singleton class to pass as a lock object.
	 * 例えば、SessionManager の実体が複数できてしまった場合でも、同じロックオブジェクトが使用されるようにするため。
	 */
	private static class SessionLock {

		/**
		 * Private so that the single static sessionLock field is the only instance, and every
		 * SessionManager object locks on that same object.
		 */
		private SessionLock() {
		}
	}

	/**
	 * リクエストで使用するパラメータを作成する。
	 * @param sdkType SDK対象
	 * @param udid UDID
	 * @param userId ユーザID
	 * @param rturl リターンURL
	 * @return 各種パラメータが集められた HashMapオブジェクト
	 */
	public static HashMap<String, String> buildRequestParams(SdkType sdkType, String udid, String userId, String rturl) {

		// The udid entry is always added for SDK_REWARD. For other types it is added only when ad
		// tracking is not limited and AppConfig holds a non-empty UDID, because && binds tighter
		// than ||. The value stored is the udid argument, not AppConfig.getUdid().
		HashMap<String, String> params = new HashMap<String, String>();

		// UDIDの取得設定を設定
		if (sdkType == SdkType.SDK_REWARD || !AdvertisingIdHelper.isLimitAdTracking()
				&& !TextUtils.isEmpty(AppConfig.getUdid())) {
			params.put("udid", udid);
		}
		if (userId != null) {
			params.put("user_id", userId);
		}
		if (rturl != null) {
			params.put("rturl", rturl);
		}

		// 署名付与、設定
		if (sdkType == SdkType.SDK_REWARD) {
			// The signature covers only AppConfig.getBaseParams(), so udid, user_id and rturl are
			// not part of the signed string.
			List<Map.Entry<String, String>> sortedParams = new ArrayList<Map.Entry<String, String>>(AppConfig.getBaseParams().entrySet());
			// Sorts on the whole "key=value" text, not on the key alone. For example, "a=2" comes
			// before "ab=1" because '=' (61) is lower than 'b' (98).
			Collections.sort(sortedParams, new Comparator<Entry<String, String>>() {

				@Override
				public int compare(Entry<String, String> lhs, Entry<String, String> rhs) {
					String lhsKeyValue = lhs.getKey() + "=" + lhs.getValue();
					String rhsKeyValue = rhs.getKey() + "=" + rhs.getValue();
					return lhsKeyValue.compareTo(rhsKeyValue);
				}
			});
			// Builds "k1=v1&k2=v2&" with a trailing '&', and the secret is appended directly after
			// that '&'.
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : sortedParams) {
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
				sb.append("&");
			}
			// The secret is obtained by decrypting a fixed hex string with decryptEcb and then
			// passing the result through rot13. decryptEcb returns null when decryption fails.
			String key = CryptoUtil.decryptEcb("SIGNATURE_KEY_PLACEHOLDER",
					"0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132"
					);
			sb.append(CryptoUtil.rot13(key));
			// The signature is the SHA-256 of the sorted pairs followed by the secret.
			params.put("signature", AppUtils.sha256(sb.toString()));
		}

		// 共通パラメータをセット
		params.putAll(AppConfig.getBaseParams());

		// Base params are merged after the entries above, so a base key with the same name would
		// replace the udid, user_id or rturl value set earlier.
		return params;
	}

	/**
	 * Static, so it is shared by every SessionManager and every SDK type. While it is true, the
	 * RunConditions in login and startSession report canRun() as false.
	 */
	private static boolean loginInProgress = false;

	private static boolean getLoginInProgress() {
		return loginInProgress;
	}

	private static void setLoginInProgress(boolean loginInProgress) {
		SessionManager.loginInProgress = loginInProgress;
	}

	private final SdkType sdkType;

	public SessionManager(SdkType sdkType) {
		this.sdkType = sdkType;
	}

	/**
	 * ログインチェック用HTTP通信を行う。
	 */
	protected void checkLoginStatus(final ResultCallback callback) {

		// The checks below run in this order: a missing UDID is an error, a reward SDK without a
		// user id is an error, and a disabled SDK is reported as false without any request.
		RequestSender sender = RequestSender.create(this.sdkType);

		if (AppConfig.getUdid() == null) {
			if (callback != null) {
				callback.onError(new SdkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}

		if (this.sdkType == SdkType.SDK_REWARD && TextUtils.isEmpty(AppConfig.getUserId())) {
			if (callback != null) {
				callback.onError(new SdkException("userid required for reward login"));
			}
			return;
		}

		// A disabled SDK reports onResult(false), not an error, so startSession treats it as "no
		// session" and goes on to call login.
		if (!AppConfig.isSdkEnabled(this.sdkType)) {
			// 無効状態の時は既にログアウト状態とみなす。
			if (callback != null) {
				callback.onResult(false);
			}
			return;
		}

		// Only SDK_REWARD and SDK_RECOMMEND have a login-check event. Any other type leaves url
		// null and reports "SDK type mismatch".
		AnalysisEvent event = null;
		// SDKタイプに合わせたイベントデータを取得
		if (this.sdkType == SdkType.SDK_REWARD) {
			event = AnalysisEvent.REWARD_RA3_LOGIN_CHECK;
		} else if (this.sdkType == SdkType.SDK_RECOMMEND) {
			event = AnalysisEvent.RECOMMEND_LA2_LOGIN_CHECK;
		}

		String url = null;
		if (event != null) {
			url = event.getUrl();
		}

		if (url == null) {
			if (callback != null) {
				callback.onError(new SdkException("SDK type mismatch"));
			}
			return;
		}

		sender.get(url, null, new JsonResponseHandler() {

			@Override
			protected void onJsonSuccess(JSONObject json) {
				try {
					AppLogger.log(json.toString(4));
					// The result is true only when both status and login_status are true. A
					// missing key throws a JSONException, which is caught and passed to onError.
					if (json.getBoolean("status") && json.getBoolean("login_status")) {
						if (callback != null) {
							callback.onResult(true);
						}
					} else {
						if (callback != null) {
							callback.onResult(false);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
			}

			@Override
			protected void onJsonFailure(Throwable error, JSONObject errorResponse) {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
	}

	/**
	 * ログインAPIを呼び出す。
	 * @param callback 成功/失敗を表す ResultCallback
	 */
	public void login(final ResultCallback callback) {

		// callback is called without a null check in this handler and at the end of login, so it
		// must not be null. Both handler paths clear loginInProgress first, so a later login can
		// run.
		final JsonResponseHandler handler = new JsonResponseHandler() {

			@Override
			protected void onJsonSuccess(JSONObject json) {
				setLoginInProgress(false);
				try {
					// Success requires status true and error_code equal to the exact string
					// "100000000". Any other response is mapped to an ErrorCode below.
					if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
						// ログイン成功したことを通知する。
						AppConfig.setLoggedIn(sdkType, true);
						AppLogger.log("<<<<< login completed (" + sdkType.getName() + ")");
						callback.onResult(true);
					} else {
						if ("202403001".equals(json.getString("error_code"))) {
							AppLogger.log("<<<<< login failed (" + sdkType.getName() + ")");
							callback.onError(new SdkException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
						} else if("parameter_error".equals(json.getString("kind"))){
							AppLogger.log("<<<<< login failed (" + sdkType.getName() + ")");
							callback.onError(new SdkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
						} else {
							AppLogger.log("<<<<< login failed (" + sdkType.getName() + ")");
							callback.onError(new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					// JSON解析に失敗したと思われる
					AppLogger.logException(e);
					AppLogger.log("<<<<< login failed (" + sdkType.getName() + ")");
					callback.onError(e);
				}

			}

			@Override
			protected void onJsonFailure(Throwable error, JSONObject errorResponse) {
				setLoginInProgress(false);

				callback.onError(error);
			}
		};

		// canRun() is false while another login is in flight. run() sets the flag before sending,
		// and every path clears it again, including the type-mismatch return below.
		RunCondition loginCondition = new RunCondition() {

			@Override
			public boolean canRun() {
				return !getLoginInProgress();
			}

			@Override
			public void run(boolean canRun) {
				// ログイン処理の開始を通知する。
				AppLogger.log(">>>>> start login (" + sdkType.getName() + ")");
				setLoginInProgress(true);

				AnalysisEvent event = null;
				// SDKタイプに合わせたイベントデータを取得
				if (sdkType == SdkType.SDK_REWARD) {
					event = AnalysisEvent.REWARD_RA1_LOGIN;
				} else if (sdkType == SdkType.SDK_RECOMMEND) {
					event = AnalysisEvent.RECOMMEND_LA1_LOGIN;
				} else {
					// For unsupported SDK types the flag is reset here, because no request is sent
					// and no handler will clear it.
					AppLogger.log("<<<<< login failed (" + sdkType.getName() + ")");
					ResultCallback.reportError(callback, "SDK type mismatch");
					setLoginInProgress(false);
					return;
				}

				String apiUrl = event.getUrl();

				String udid = AppConfig.getUdid();
				String userId = AppConfig.getUserId();
				// Passes null for rturl, so the login POST never carries that parameter.
				HashMap<String, String> params = SessionManager.buildRequestParams(sdkType, udid, userId, null);
				RequestSender sender = RequestSender.create(sdkType);
				sender.post(apiUrl, params, handler);
			}
		};

		// The UDID is checked before going through ConditionalExecutor, so an uninitialized SDK
		// fails at once without touching loginInProgress.
		if (AppConfig.getUdid() == null) {
			callback.onError(new SdkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		} else {
			ConditionalExecutor.execute(sessionLock, loginCondition);
		}
	}

	private static final SessionLock sessionLock = new SessionLock();

	/**
	 * セッション確認、作成処理を行う。
	 */
	public void startSession(final ResultCallback callback) {

		AppLogger.log("########## startSession called. ##########");

		// Wraps the caller's callback for the login step and records the logged-in state before
		// passing the result on.
		final ResultCallback loginCallback = new ResultCallback() {

			@Override
			public void onError(Throwable throwable) {
				AppLogger.log(throwable.getMessage());
				AppConfig.setLoggedIn(sdkType, false);
				if (callback != null) {
					callback.onError(throwable);
				}
			}

			@Override
			public void onResult(Object result) {
				AppLogger.log("########## session start successful. ##########");
				AppConfig.setLoggedIn(sdkType, true);
				if (callback != null) {
					callback.onResult(result);
				}
			}
		};

		// Receives the result of checkLoginStatus. Boolean true means a session already exists,
		// and anything else, including false from a disabled SDK, starts a new login.
		final ResultCallback sessionCheckCallback = new ResultCallback() {

			@Override
			public void onError(Throwable throwable) {
				AppLogger.log("########## session check failed. ##########");
				if (callback != null) {
					callback.onError(throwable);
				}
			}

			@Override
			public void onResult(Object result) {
				if (result instanceof Boolean && (Boolean) result) {
					AppLogger.log("########## session already started. ##########");
					AppConfig.setLoggedIn(sdkType, true);
					if (callback != null) {
						callback.onResult(result);
					}
				} else {
					AppLogger.log("########## no session found. create new session ##########");
					AppConfig.setLoggedIn(sdkType, false);
					login(loginCallback);
				}
			}
		};

		RunCondition loginCondition = new RunCondition() {

			@Override
			public boolean canRun() {
				return !getLoginInProgress();
			}

			@Override
			public void run(boolean canRun) {
				// When ad tracking is limited or no UDID is set, success (true) is reported with
				// no network call and no change to the logged-in state.
				if (AdvertisingIdHelper.isLimitAdTracking() || TextUtils.isEmpty(AppConfig.getUdid())) {
					if (callback != null) {
						callback.onResult(true);
					}
				} else {
					checkLoginStatus(sessionCheckCallback);
				}
			}
		};

		// Both startSession and login go through the same sessionLock and the same loginInProgress
		// condition.
		ConditionalExecutor.execute(sessionLock, loginCondition);
	}
}
