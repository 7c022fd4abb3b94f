/*
 * Column provider over results that reports whether it is open, fills row maps from a query and
 * locates columns.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.RawSql;

import java.util.List;
import java.util.Map;

public interface Cursor extends ColumnProvider {

    boolean isOpen();

    void fillRows(Cursor cursor, String query, List<Map<String, Object>> result);

    Cursor seekColumn(RawSql holder);

    boolean hasColumn(RawSql column);
}
