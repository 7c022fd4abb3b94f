/*
 * Integer constants for the three comparison outcomes: -1, 0 and 1.
 */
package com.e1c.g5rt.ans.core.storage.internal;

public final class ComparisonResult {
    public static Integer NEGATIVE = -1;
    public static Integer ZERO = 0;
    public static Integer POSITIVE = 1;
}
