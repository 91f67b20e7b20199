/*
 * The ErrorCode constructor keeps the code's message but not its number, so receivers compare
 * getMessage.
 */
package jp.valdelix.sdk.common;

/**
 * The exception the SDK hands to callbacks; its message is the ErrorCode's message.
 */
public class SdkException extends Exception {

    public SdkException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    public SdkException(String message) {
        super(message);
    }
}
