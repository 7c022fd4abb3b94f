/*
 * Enumerates the roles a field can take; it holds constants only, with no behavior.
 */
package com.e1c.g5rt.ans.core.database.internal;

public enum FieldKind {
    DIMENSION,
    MEASURE,
    COLOR,
    PREFILTER,
    POSTFILTER
}
