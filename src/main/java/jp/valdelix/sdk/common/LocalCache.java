/*
 * One static map, guarded by the class lock, holds every entry. An expired entry is removed only
 * when get finds it, so entries that are never read stay in memory until remove or clear.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of responses and lists, shared by the whole SDK. An entry put with a lifetime
 * reads as null once that many seconds have passed.
 */
public class LocalCache {

    private static class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private static final Map<String, Entry> entries = new HashMap<>();

    public static void put(String key, Object value) {
        put(key, value, 0);
    }

    /**
     * ttlSeconds of 0 or less keeps the entry until it is removed or cleared.
     */
    public static synchronized void put(String key, Object value, long ttlSeconds) {
        // Example: a 30 s lifetime put at 1000 ms gives 31000, while Long.MAX_VALUE is never
        // passed.
        long expiresAt = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Entry(value, expiresAt));
    }

    public static synchronized Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // The comparison is strict: at exactly 31000 the entry still reads, and at 31001 it is
        // dropped and null is returned.
        if (entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        // A stored null reads the same as a missing key.
        return entry.value;
    }

    public static synchronized void remove(String key) {
        entries.remove(key);
    }

    public static synchronized void clear() {
        entries.clear();
    }
}
