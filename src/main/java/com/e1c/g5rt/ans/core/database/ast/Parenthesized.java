/*
 * Immutable tree node wrapping one inner expression, constructed only inside the ast package. Its
 * equality and hash follow the wrapped expression.
 */
package com.e1c.g5rt.ans.core.database.ast;

public final class Parenthesized implements Expression {

  private final Expression expression;

  Parenthesized(Expression expression) {
    this.expression = expression;
  }

  public Expression getExpression() {
    return expression;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitNot(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Parenthesized other = (Parenthesized) o;
    return expression.equals(other.expression);
  }

  @Override
  public int hashCode() {
    // The hash is the inner expression's own, so a wrapper and its content collide in hash sets,
    // while the getClass check in equals keeps them distinct.
    return expression.hashCode();
  }
}
