/*
 * Base of all expression nodes: accept is narrowed to return the expression result type, and the
 * two defaults build derived nodes with this expression as their first operand.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;

public interface Expression extends AstNode {

    @Override
    <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor);

    default FieldAccess field(String fieldName) {
        return new FieldAccess(this, fieldName);
    }

    /**
     * The escape may be null.
     */
    default LikeExpression binary(Expression pattern, @Nullable Expression escape) {
        return new LikeExpression(this, pattern, escape);
    }
}
