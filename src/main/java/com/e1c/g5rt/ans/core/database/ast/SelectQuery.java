/*
 * Immutable tree node for a select statement whose limit, select list, source, alias, filter,
 * grouping, having, qualifier, parameters and ordering are fixed at construction. Each with-method
 * returns a new SelectQuery that copies every field but the one replaced. It fits the shared Query
 * contract by exposing the parameter list as getColumns and its source's columns as outputColumns.
 * getInput returns a copy with the parameters cleared.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Select query.
 */
public final class SelectQuery implements Query {

  private final boolean distinct;
  private final Long limit;
  private final ImmutableList<SelectItem> selectList;
  private final FromItem fromClause;
  private final String alias;
  private final Expression where;
  private final ImmutableList<Expression> groupBy;
  private final ImmutableList<Expression> having;
  private final Expression qualifier;
  /**
   * Exposed through getColumns and replaced by withColumns or withParameters; clearParameters
   * swaps it for an empty list.
   */
  private final ImmutableList<Expression> parameters;
  private final ImmutableList<OrderByItem> orderBy;

  SelectQuery(boolean distinct, Long limit, ImmutableList<SelectItem> selectList, FromItem fromClause, String tableAlias,
              Expression where, ImmutableList<Expression> groupBy, ImmutableList<Expression> having,
              Expression qualifier, ImmutableList<Expression> parameters, ImmutableList<OrderByItem> orderBy) {
    this.distinct = distinct;
    this.limit = limit;
    this.selectList = selectList;
    this.fromClause = fromClause;
    this.alias = tableAlias;
    this.where = where;
    this.groupBy = groupBy;
    this.having = having;
    this.qualifier = qualifier;
    this.parameters = parameters;
    this.orderBy = orderBy;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public @Nullable Long getLimit() {
    return limit;
  }

  public ImmutableList<SelectItem> getSelectList() {
    return selectList;
  }

  public @Nullable FromItem getFromClause() {
    return fromClause;
  }

  public @Nullable String getAlias() {
    return alias;
  }

  public @Nullable Expression getWhere() {
    return where;
  }

  public @Nullable ImmutableList<Expression> getGroupBy() {
    return groupBy;
  }

  public @Nullable ImmutableList<Expression> getHaving() {
    return having;
  }

  public @Nullable Expression getQualifier() {
    return qualifier;
  }

  @Override
  public ImmutableList<Expression> getColumns() {
    return parameters;
  }

  @Override
  public @Nullable ImmutableList<OrderByItem> getOrderBy() {
    return orderBy;
  }

  @Override
  public Set<String> outputColumns() {
    // A query without a from clause reports no output columns and returns an immutable empty set.
    return getFromClause() == null ? Collections.emptySet() : getFromClause().outputColumns();
  }

  @Override
  public Query withColumns(List<Expression> value) {
    // Same operation as withParameters; this form only widens the return type to Query.
    return withParameters(value);
  }

  @Override
  public Query withOrderBy(List<OrderByItem> value) {
    // ImmutableList.copyOf snapshots the caller's list, so later edits to it do not reach the new
    // query, and a null element throws.
    return new SelectQuery(distinct, limit, selectList, fromClause, alias,
      where, groupBy, having, qualifier, parameters, ImmutableList.copyOf(value));
  }

  public SelectQuery withLimit(Long value) {
    return new SelectQuery(distinct, value, selectList, fromClause, alias,
      where, groupBy, having, qualifier, parameters, orderBy);
  }

  public SelectQuery withParameters(List<Expression> value) {
    return new SelectQuery(distinct, limit, selectList, fromClause, alias,
      where, groupBy, having, qualifier, ImmutableList.copyOf(value), orderBy);
  }

  public SelectQuery clearParameters() {
    // Returns this unchanged only when both limit and parameters are null. Otherwise it builds a
    // copy with an empty parameter list and keeps the limit as it was.
    if (limit == null && parameters == null) {
      return this;
    }

    return new SelectQuery(distinct, limit, selectList, fromClause, alias,
      where, groupBy, having, qualifier, ImmutableList.of(), orderBy);
  }

  @Override
  public Query getInput() {
    return clearParameters();
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TStatement accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitSelect(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SelectQuery other = (SelectQuery) o;
    // selectList and parameters are compared by calling equals on them, so they must not be null;
    // the other reference fields go through Objects.equals and may be null.
    return distinct == other.distinct && Objects.equals(limit, other.limit) && selectList.equals(other.selectList)
      && Objects.equals(fromClause, other.fromClause) && Objects.equals(alias, other.alias)
      && Objects.equals(where, other.where) && Objects.equals(groupBy, other.groupBy)
      && Objects.equals(having, other.having) && Objects.equals(qualifier, other.qualifier)
      && parameters.equals(other.parameters) && Objects.equals(orderBy, other.orderBy);
  }

  @Override
  public int hashCode() {
    return Objects.hash(distinct, limit, selectList, fromClause, alias, where, groupBy, having, qualifier,
      parameters, orderBy);
  }
}
