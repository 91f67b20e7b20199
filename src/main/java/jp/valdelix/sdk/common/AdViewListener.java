/*
 * Wraps an optional host SdkCallback so SDK code can report view and activity events without
 * checking for null: each method forwards to the callback with the same arguments, and does
 * nothing when the callback is null.
 */
package jp.valdelix.sdk.common;

/**
 * Passes the events of an ad view or activity on to the host's SdkCallback, when there is one.
 */
public class AdViewListener {

    private final SdkCallback callback;

    /**
     * @param owner      not used; every caller passes null
     * @param view       not used; every caller passes null
     * @param adLocation the ad location the view was opened for, or null
     * @param callback   the host's listener, or null
     */
    public AdViewListener(Object owner, Object view, String adLocation, SdkCallback callback) {
        // Only the callback is stored; adLocation is dropped too, so nothing here can tell which
        // location a later event belongs to.
        this.callback = callback;
    }

    public void onError(int code, String message, Throwable error) {
        if (callback != null) {
            callback.onError(code, message, error);
        }
    }

    public void onFailedOpen(Throwable error) {
        if (callback != null) {
            callback.onFailedOpen(error);
        }
    }

    public void onClosed() {
        if (callback != null) {
            callback.onClosed();
        }
    }

    public void onLoaded() {
        if (callback != null) {
            callback.onLoaded();
        }
    }

    public void onOpened() {
        if (callback != null) {
            callback.onOpened();
        }
    }

    public void onMovieFinished() {
        if (callback != null) {
            callback.onMovieFinished();
        }
    }

    public void onSoundUseStarted() {
        if (callback != null) {
            callback.onSoundUseStarted();
        }
    }

    public void onSoundUseFinished() {
        if (callback != null) {
            callback.onSoundUseFinished();
        }
    }
}
