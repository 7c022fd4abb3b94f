/*
 * Immutable tree node that joins a list of operand expressions with AND or OR. Holding the
 * operands in an ImmutableList keeps the node's operand list fixed after construction.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

public final class LogicalExpression implements Expression {

  public enum LogicalOperator {
    AND, OR
  }

  private final LogicalOperator operator;
  private final ImmutableList<Expression> operands;

  /**
   * Nothing checks the operand count, so an empty or single-item list is stored as given.
   */
  public LogicalExpression(LogicalOperator operator, ImmutableList<Expression> operands) {
    this.operator = operator;
    this.operands = operands;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public ImmutableList<Expression> getOperands() {
    return operands;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitLogical(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LogicalExpression other = (LogicalExpression) o;
    // List equality is positional, so A AND B is not equal to B AND A.
    return operator == other.operator && operands.equals(other.operands);
  }

  @Override
  public int hashCode() {
    return Objects.hash(operator, operands);
  }
}
