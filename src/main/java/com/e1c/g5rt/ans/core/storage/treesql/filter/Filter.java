/*
 * Contract for selectors that can build query pieces: given the current rows source, an alias
 * counter and the main object holder, a filter returns a possibly extended source and a condition.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.g5.treesql.dsl.ProtoRowsSource;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.internal.SequenceCounter;

public interface Filter extends ObjectSelector {
    /**
     * Builds a query with filter applied to provided rowsSource
     */
    FilterResult build(ProtoRowsSource rowsSource, SequenceCounter counter, RowsSourcePlaceHolder mainObjectHolder);
}
