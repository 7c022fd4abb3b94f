/*
 * Defines a chained builder for a select statement: every setter returns a SelectBuilder, so
 * columns, source, filters and grouping can be set in one chain, and build turns the result into a
 * Query. ColumnEntry pairs a column expression with an optional alias.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;

import java.util.List;

import java8.util.stream.StreamSupport;

public interface SelectBuilder {
  SelectBuilder setAllowed();

  SelectBuilder setDistinct();

  SelectBuilder withLimit(int limit);

  SelectBuilder addAllColumns();

  SelectBuilder addEntry(ColumnEntry entry);

  /**
   * Adds each entry through addEntry in list order, so the entries keep that order among the
   * columns.
   */
  default SelectBuilder addEntries(List<ColumnEntry> entries) {
    StreamSupport.stream(entries).forEach(this::addEntry);
    return this;
  }

  SelectBuilder setFrom(SourceHolder source);

  SelectBuilder addWhere(Expression condition);

  SelectBuilder setGroupingSets(List<Expression> expressions);

  SelectBuilder setGroupBy(List<Expression> expressions);

  SelectBuilder setHaving(Expression condition);

  SelectBuilder setIntoTable(String name);

  SelectBuilder setIndexBy(List<Expression> expressions);

  Query build();

  boolean supports(DataSource2 dataSource);

  SelectBuilder joinWith(DataSource2 joined,
                                AstFactory factory,
                                boolean wrapInMax);

  final class ColumnEntry {

    private final Expression expression;
    private final String alias;

    /**
     * The alias may be null, as in the "Ссылка" column LevelPath adds after its level columns.
     */
    public ColumnEntry(Expression expression, @Nullable String alias) {
      this.expression = expression;
      this.alias = alias;
    }

    public Expression getExpression() {
      return expression;
    }

    @Nullable
    public String getAlias() {
      return alias;
    }
  }
}
