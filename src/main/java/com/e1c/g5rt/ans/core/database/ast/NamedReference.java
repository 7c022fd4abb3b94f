/*
 * Immutable tree node wrapping a name, constructed only inside the ast package. It equals another
 * node when the names match and reuses the name's hash.
 */
package com.e1c.g5rt.ans.core.database.ast;

public final class NamedReference implements Expression {

  private final String name;

  NamedReference(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T> TExpression accept(
    AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
    return visitor.visitNamedReference(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NamedReference other = (NamedReference) o;
    // name must not be null, since equals and hashCode call it directly.
    return name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
