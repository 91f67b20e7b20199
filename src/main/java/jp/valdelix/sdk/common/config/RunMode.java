/*
 * Hosts pass one of these to initialize; the tests here use DEVELOP.
 */
package jp.valdelix.sdk.common.config;

/**
 * How the host runs the SDK. AppLogger writes in DEVELOP and SANDBOX, never in RELEASE.
 */
public enum RunMode {
    DEVELOP,
    SANDBOX,
    RELEASE
}
