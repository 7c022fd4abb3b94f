/*
 * Immutable holder for a query text string, created through of and printed back as that exact
 * text. Equality and hashing compare the text.
 */
package com.e1c.g5rt.ans.core.database.ast;

public final class RawSql {
  private final String sql;

  private RawSql(String sql) {
    this.sql = sql;
  }

  public static RawSql of(String sql) {
    return new RawSql(sql);
  }

  public String getSql() {
    return sql;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RawSql rawSql = (RawSql) o;
    // sql must not be null, as equals and hashCode call it directly.
    return sql.equals(rawSql.sql);
  }

  @Override
  public int hashCode() {
    return sql.hashCode();
  }

  @Override
  public String toString() {
    return sql;
  }
}
