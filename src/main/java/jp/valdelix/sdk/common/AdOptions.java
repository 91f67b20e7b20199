/*
 * Gives the option values in the form sent to the ad server: the list ad model as the string "1"
 * and middle vertical alignment as the integer 1.
 */
package jp.valdelix.sdk.common;

/**
 * Options that travel to the ad server when an ad view opens.
 */
public class AdOptions {

    public enum AdModel {
        LIST("1");

        private final String value;

        AdModel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum VerticalAlign {
        MIDDLE(1);

        private final int value;

        VerticalAlign(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
