/*
 * Supplies the SQL text of an object through toSql.
 */
package com.e1c.g5rt.ans.core.database.internal;

public interface SqlProvider {
  String toSql();
}
