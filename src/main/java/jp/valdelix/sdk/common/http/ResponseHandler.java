/*
 * Carries worker-thread results to callbacks by wrapping each outcome in a Message with a code and
 * dispatching it to the matching on* hook. If the handler was built on a thread that has a Looper,
 * messages go through a Handler bound to the main thread. Otherwise enqueue dispatches at once on
 * the calling thread.
 */
package jp.valdelix.sdk.common.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.valdelix.sdk.common.SdkException;

public abstract class ResponseHandler {

	private Handler handler;

	/**
	 * Checks the current thread for a Looper but always binds to the main looper. Built on any
	 * looper thread, callbacks run on the main thread; built on a plain thread, they run
	 * synchronously on the request's worker thread.
	 */
	public ResponseHandler() {
		if (Looper.myLooper() != null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					ResponseHandler.this.dispatchMessage(msg);
				}
            };
		}
	}

	// message codes: 0 = string success, 1 = failure, 2 = bytes
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 0:
			onSuccess((String) msg.obj);
			break;
		case 1:
			// obj must be a two-element array of a Throwable and a String or null; any other shape
			// throws from dispatch.
			Object[] ret = (Object[]) msg.obj;
			Throwable error = (Throwable) ret[0];
			String errorResponse = null;
				if (ret[1] != null) {
					errorResponse = (String) ret[1];
				}
				onFailure(error, errorResponse);
			break;
		case 2:
			onBytes((byte[]) msg.obj);
			break;
		default:
			onFailure(new SdkException("unknown message code"), null);
		}
	}

	/**
	 * With a handler, the message targets it so sendMessage can route it; without one, a pooled
	 * Message serves only as a carrier.
	 */
	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg;
		if (handler != null) {
			msg = this.handler.obtainMessage(responseMessage, response);
		} else {
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	protected abstract void onSuccess(String response);

	/**
	 * Ignored by default; handlers used with preConnect requests must override it to receive the
	 * body.
	 */
	protected void onBytes(byte[] data) {

	}
	protected abstract void onFailure(Throwable error, String errorResponse);

	protected void postFailure(Throwable error) {
		enqueue(this.obtainMessage(1, new Object[] {
				error, null }));
	}

	/**
	 * Without a handler, an exception thrown by onSuccess propagates into HttpRequestTask.run,
	 * whose catch then reports it again through onFailure.
	 */
	protected void enqueue(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			dispatchMessage(msg);
		}
	}
	protected void postString(String characters) {
		enqueue(obtainMessage(0, characters));
	}

	protected void postBytes(byte[] data) {
		enqueue(obtainMessage(2, data));
	}
}
