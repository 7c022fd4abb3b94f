/*
 * Immutable tree node for a piece of text, built only inside the ast package. Two instances are
 * equal when their text matches.
 */
package com.e1c.g5rt.ans.core.database.ast;

public final class Identifier implements Expression {

  private final String text;

  Identifier(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitRawText(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Identifier other = (Identifier) o;
    // text must not be null, because both equals and hashCode call it directly.
    return text.equals(other.text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }
}
