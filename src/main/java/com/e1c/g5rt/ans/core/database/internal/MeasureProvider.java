/*
 * Lets a caller obtain the SourceHolder that a query is built from.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;

/**
 * Supplies a FROM source.
 */
public interface MeasureProvider {
    SourceHolder getFromSource();
}
