/*
 * Each constant pairs a fixed number, grouped by thousands (1xxx setup and parameters, 2xxx
 * network and login, 3xxx ad data, 4xxx applications, 9999 anything else), with the English
 * message that SdkException carries.
 */
package jp.valdelix.sdk.common;

/**
 * Errors the SDK reports to the host, each with its code and message.
 */
public enum ErrorCode {
    VALDELIX_NEED_TO_INITIALIZE(1001, "The SDK is not initialized."),
    VALDELIX_SDK_VERSION_NOT_SUPPORTED(1002, "This Android version is not supported."),
    VALDELIX_PARAMETER_ERROR(1003, "A parameter is invalid."),
    VALDELIX_NETWORK_ERROR(2001, "A network error occurred."),
    VALDELIX_AUTH_LOGIN_ERROR(2002, "Login failed."),
    VALDELIX_AD_TRACKING_LIMITED(3001, "Ad tracking is limited."),
    VALDELIX_NO_AD_CONTENT(3002, "There is no ad content."),
    VALDELIX_ADNATIVE_JSON_ERROR(3003, "The ad data is invalid."),
    VALDELIX_APPLICATION_NOT_FOUND(4001, "The application was not found."),
    VALDELIX_APPLICATION_INSTALL_ERROR(4002, "The application install could not be registered."),
    VALDELIX_UNEXPECTED_ERROR(9999, "An unexpected error occurred.");

    /**
     * SdkException keeps only the message, so this number reaches a receiver only through getCode.
     */
    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
