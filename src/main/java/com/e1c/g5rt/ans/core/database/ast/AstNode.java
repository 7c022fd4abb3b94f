package com.e1c.g5rt.ans.core.database.ast;

/**
 * Base type of the SQL syntax tree nodes, dispatched through an {@link AstVisitor}
 */
public interface AstNode {

    <T, TExpression extends T, TSelectListItem extends T, TFromListItem extends T, TStatement extends T>
    T accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor);

}
