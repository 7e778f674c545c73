/*
 * Null-safe equality: two nulls are equal, and null never equals an object.
 */
package com.valtavel.read.assalehine;

final class ObjectsUtil {

    private ObjectsUtil() {
    }

    static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
