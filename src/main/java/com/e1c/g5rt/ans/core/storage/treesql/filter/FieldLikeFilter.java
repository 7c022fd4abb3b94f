/*
 * Filter that tests one column of the main object against a LIKE pattern. It adds no join, so the
 * rows source comes back unchanged and the counter goes unused.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.treesql.dsl.ProtoRowsSource;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5rt.ans.core.storage.internal.SequenceCounter;

public class FieldLikeFilter implements Filter {
    private final String fieldName;
    private final String pattern;

    public FieldLikeFilter(String fieldName, String pattern) {
        this.fieldName = fieldName;
        this.pattern = pattern;
    }

    @Override
    public FilterResult build(ProtoRowsSource rowsSource,
                                     SequenceCounter counter,
                                     RowsSourcePlaceHolder mainObjectHolder) {
        // As in FieldInFilter, the name is converted by ShortNameUtil.sysEnName first; the pattern
        // reaches like without any escaping.
        return new FilterResult(rowsSource, mainObjectHolder.field(ShortNameUtil.sysEnName(fieldName)).like(pattern));
    }
}
