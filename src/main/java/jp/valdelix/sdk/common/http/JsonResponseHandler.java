/*
 * Parses response text into a JSONObject on the worker thread and delivers it to onJsonSuccess or
 * onJsonFailure through the base class's message queue. postString enqueues code 0 with the parsed
 * object. On a parse error, postString falls back to postJsonFailure, which enqueues code 1 with
 * an error and the parsed JSON, or null when the text cannot be parsed. dispatchMessage replaces
 * the base version, so onSuccess and onFailure are left empty.
 */
package jp.valdelix.sdk.common.http;

import android.os.Message;

import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.util.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseHandler extends ResponseHandler {

	/**
	 * Logs the full text and rethrows, so each caller picks its own fallback.
	 */
	private JSONObject parseJson(String text) throws JSONException {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			AppLogger.logException(e);
			AppLogger.log("### json parse error. response=" + text + "###");
			throw e;
		}
	}

	@Override
	protected void dispatchMessage(Message msg) {
		SdkException ex;
		switch (msg.what) {
		// A failed cast, or an exception thrown by onJsonSuccess itself, is caught here and
		// reported as onJsonFailure with no JSON.
		case 0: {
			try {
				JSONObject result = (JSONObject) msg.obj;
				onJsonSuccess(result);
			} catch (Exception e) {
				ex = new SdkException("unknown message code");
				onJsonFailure(ex, null);
			}
			break;
		}
		case 1: {
			try {
				Object[] ret = (Object[]) msg.obj;
				Throwable error = (Throwable) ret[0];
					JSONObject err = null;
					if (ret[1] != null) {
						err = (JSONObject) ret[1];
					}
					onJsonFailure(error, err);
			} catch (Exception e) {
				ex = new SdkException("unknown message code");
				onJsonFailure(ex, null);
			}
			break;
		}
		// Code 2 from postBytes also ends here, so byte responses always reach this class as
		// failures.
		default: {
			ex = new SdkException("unknown message code");
			onJsonFailure(ex, null);
			break;
		}
		}
	}

	@Override
	protected void postString(String result) {
		try {
			JSONObject json = parseJson(result);
			enqueue(this.obtainMessage(0, json));
		} catch (Exception e) {
			postJsonFailure(e, result);
		}
	}

	/**
	 * When reached from postString the text already failed to parse, so the retry fails too. The
	 * exception from that retry is reported instead of the one passed in, with the JSON left null.
	 */
	protected void postJsonFailure(Throwable error, String text) {
		try {
			JSONObject json = parseJson(text);
			enqueue(this.obtainMessage(1, new Object[] {
					error, json }));
		} catch (Exception e) {
			enqueue(this.obtainMessage(1, new Object[] {
					e, null }));
		}
	}

	protected abstract void onJsonSuccess(JSONObject json);

	protected abstract void onJsonFailure(Throwable error,
			JSONObject json);

	@Override
	protected void onSuccess(String response) {

	}

	@Override
	protected void onFailure(Throwable error, String response) {

	}

}
