package com.e1c.g5rt.ans.core.database.ast;

/**
 * Holds both sides and the kind of a join until its condition is given.
 */
public final class JoinBuilder {

    private final FromItem left;
    private final FromItem right;
    private final Join.JoinType joinType;

    JoinBuilder(FromItem left, FromItem right, Join.JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public Join on(Expression condition) {
        return new Join(left, right, joinType, condition);
    }
}
