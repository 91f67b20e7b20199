/*
 * Abstract callback with result and error hooks; reportError wraps the message in an SdkException
 * and does nothing for a null callback.
 */
package jp.valdelix.sdk.common.http;

import jp.valdelix.sdk.common.SdkException;

/**
 * SDK communication callback.
 * 
 */
public abstract class ResultCallback {

	public abstract void onResult(Object result);

	public abstract void onError(Throwable error);

	public static void reportError(final ResultCallback callback,
			final String message) {
		if (callback != null) {
			// onError runs on a newly started thread, not the caller's or the main thread, so UI
			// work inside it needs its own thread switch.
			new Thread() {
				@Override
				public void run() {
					callback.onError(new SdkException(message));
				}
			}.start();
		}
	}
}
