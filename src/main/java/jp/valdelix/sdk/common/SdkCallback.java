/*
 * Only onError and onFailedOpen carry data; the rest signal lifecycle, movie and sound events with
 * no arguments.
 */
package jp.valdelix.sdk.common;

/**
 * The host app's listener for the SDK's views and activities; AdViewListener forwards to it.
 */
public interface SdkCallback {

    void onError(int code, String message, Throwable error);

    void onFailedOpen(Throwable error);

    void onClosed();

    void onLoaded();

    void onOpened();

    void onMovieFinished();

    void onSoundUseStarted();

    void onSoundUseFinished();
}
