package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.RawSql;

/**
 * A FROM-source provider that can also hand out the raw SQL alias of its source.
 */
public interface ColumnProvider extends MeasureProvider {
  RawSql getAlias();
}
