/*
 * Immutable tree node holding one expression, a list of item expressions and a hierarchy flag.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

public final class Grouping implements Expression {

  private final Expression expression;
  private final ImmutableList<Expression> items;
  private final boolean hierarchy;

  /**
   * Package-private, so only classes in the ast package can create a Grouping.
   */
  Grouping(Expression expression, ImmutableList<Expression> items, boolean hierarchy) {
    this.expression = expression;
    this.items = items;
    this.hierarchy = hierarchy;
  }

  public Expression getExpression() {
    return expression;
  }

  public ImmutableList<Expression> getItems() {
    return items;
  }

  public boolean isHierarchy() {
    return hierarchy;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitIn(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Grouping other = (Grouping) o;
    // Equality and hashing use all three fields, so two groupings that differ only in the
    // hierarchy flag are not equal; item order also matters.
    return hierarchy == other.hierarchy && expression.equals(other.expression) && items.equals(other.items);
  }

  @Override
  public int hashCode() {
    return Objects.hash(expression, items, hierarchy);
  }
}
