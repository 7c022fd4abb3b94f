/*
 * Base for FROM-list sources: accept returns the FROM result type and outputColumns reports the
 * column names the source exposes. Each join method starts a JoinBuilder with this item on the
 * left, the argument on the right and the matching join type.
 */
package com.e1c.g5rt.ans.core.database.ast;

import java.util.Set;

public interface FromItem extends AstNode {

    @Override
    <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TFromListItem accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor);

    Set<String> outputColumns();

    default JoinBuilder innerJoin(FromItem right) {
        return new JoinBuilder(this, right, Join.JoinType.INNER);
    }

    default JoinBuilder leftJoin(FromItem right) {
        return new JoinBuilder(this, right, Join.JoinType.LEFT);
    }

    default JoinBuilder rightJoin(FromItem right) {
        return new JoinBuilder(this, right, Join.JoinType.RIGHT);
    }

    default JoinBuilder fullJoin(FromItem right) {
        return new JoinBuilder(this, right, Join.JoinType.FULL);
    }
}
