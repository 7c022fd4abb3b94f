/*
 * Immutable query-tree node for an aggregate function applied to a list of argument expressions,
 * with an optional distinct flag. Visitors reach it through visitAggregate. Value equality covers
 * the function, the arguments in order and the flag. toString renders the node with the Russian
 * keywords held by each enum constant.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.google.common.collect.ImmutableList;

import java.util.Objects;
import java.util.stream.Collectors;

public final class AggregateExpression implements Expression {

  public enum AggregateFunction {
    /**
     * Each constant carries the Russian keyword that toString prints for it.
     */
    AVG("СРЕДНЕЕ"), COUNT("КОЛИЧЕСТВО"), MAX("МАКСИМУМ"), MIN("МИНИМУМ"), SUM("СУММА");

    private final String name;

    AggregateFunction(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  private final AggregateFunction function;
  private final ImmutableList<Expression> arguments;
  private final boolean distinct;

  public AggregateExpression(AggregateFunction function, ImmutableList<Expression> arguments, boolean distinct) {
    this.function = function;
    this.arguments = arguments;
    this.distinct = distinct;
  }

  public AggregateFunction getFunction() {
    return function;
  }

  public ImmutableList<Expression> getArguments() {
    return arguments;
  }

  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitAggregate(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AggregateExpression other = (AggregateExpression) o;
    return distinct == other.distinct && function == other.function && arguments.equals(other.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(function, arguments, distinct);
  }

  @Override
  public String toString() {
    // Example: SUM with distinct set and arguments that print as a and b gives СУММА(РАЗЛИЧНЫЕ
    // a,b); each argument's text comes from its own toString.
    return function.getName() + "(" + (distinct ? "РАЗЛИЧНЫЕ " : "")
      + arguments.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
  }
}
