/*
 * Base for select-list entries; accept is narrowed so visiting one yields the select-list result
 * type.
 */
package com.e1c.g5rt.ans.core.database.ast;

public interface SelectItem extends AstNode {

    @Override
    <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TSelectListItem accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor);
}
