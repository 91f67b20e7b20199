/*
 * Each instance holds the preferences that attach gives it, while the request-code counter is one
 * static value shared by all instances; every write commits before it returns.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps one SDK part's SharedPreferences. Until a context exists the preferences are null: reads
 * then give null and writes do nothing.
 */
public class PrefStore {

    private static final AtomicInteger lastRequestCode = new AtomicInteger();

    private SharedPreferences preferences;

    /**
     * A fresh request code for startActivityForResult, from 1 to 0xFFFF, then from 1 again.
     */
    public static int nextRequestCode() {
        // Example: 0 gives 1, 0xFFFE gives 0xFFFF, and 0xFFFF wraps to 1, so 0 is never returned;
        // the atomic update keeps concurrent callers from getting the same code within one cycle.
        return lastRequestCode.updateAndGet(code -> code % 0xFFFF + 1);
    }

    public void attach(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getString(String key) {
        // A missing key also reads as null.
        return preferences == null ? null : preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).commit();
        }
    }

    public void putBoolean(String key, boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    public void remove(String key) {
        if (preferences != null) {
            preferences.edit().remove(key).commit();
        }
    }
}
