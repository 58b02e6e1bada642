/*
 * Small static helper; Playlist.matches uses it to compare keys that may be null.
 */
package com.mivorio.dev786971.tohami.app912521;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
