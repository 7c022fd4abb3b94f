/*
 * Filter that matches one column of the main object against a set of values. It adds no join, so
 * the rows source passed in is returned unchanged and the counter is not used.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.treesql.dsl.ProtoRowsSource;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5rt.ans.core.storage.internal.SequenceCounter;

import java.util.Collection;

public class FieldInFilter implements Filter {
    private final String fieldName;
    private final Collection<String> values;

    public FieldInFilter(String fieldName, Collection<String> values) {
        this.fieldName = fieldName;
        this.values = values;
    }

    @Override
    public FilterResult build(ProtoRowsSource rowsSource,
                                     SequenceCounter counter,
                                     RowsSourcePlaceHolder mainObjectHolder) {
        // The field name goes through ShortNameUtil.sysEnName before it is looked up on the main
        // object holder, and the values collection is handed to inValues as given.
        return new FilterResult(rowsSource, mainObjectHolder.field(ShortNameUtil.sysEnName(fieldName)).inValues(values));
    }
}
