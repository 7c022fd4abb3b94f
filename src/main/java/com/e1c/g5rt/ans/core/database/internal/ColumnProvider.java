package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.RawSql;

/**
 * A measure provider that can also hand out a raw SQL reference to its field.
 */
public interface ColumnProvider extends MeasureProvider {
  RawSql getFieldRef();
}
