/*
 * Immutable tree node that matches a left operand against a right pattern, with an optional escape
 * expression. The two-argument constructor leaves escape null, and only classes in the ast package
 * can construct the node.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;

import java.util.Objects;

public final class LikeExpression implements Expression {

  private final Expression left;
  private final Expression right;
  private final Expression escape;

  LikeExpression(Expression left, Expression right, @Nullable Expression escape) {
    this.left = left;
    this.right = right;
    this.escape = escape;
  }

  LikeExpression(Expression left, Expression right) {
    this(left, right, null);
  }

  public Expression getLeft() {
    return left;
  }

  public Expression getRight() {
    return right;
  }

  /**
   * Returns null for nodes made with the two-argument constructor, so callers must handle that
   * case.
   */
  public @Nullable Expression getEscape() {
    return escape;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitLike(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LikeExpression other = (LikeExpression) o;
    // equals calls left.equals and right.equals directly, so neither operand may be null.
    return left.equals(other.left) && right.equals(other.right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right);
  }
}
