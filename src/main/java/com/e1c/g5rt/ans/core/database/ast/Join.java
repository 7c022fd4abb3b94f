/*
 * Immutable FROM-list node joining two from items by a join kind and an ON condition; its visible
 * columns are the union of both sides. Joins can nest, since either side may itself be a Join, so
 * outputColumns recurses through the tree.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

/**
 * left [kind] JOIN right ON condition.
 */
public final class Join implements FromItem {

    public enum JoinType {
        /**
         * Each kind carries a keyword string, which getName returns.
         */
        INNER("ВНУТРЕННЕЕ"), LEFT("ЛЕВОЕ"), RIGHT("ПРАВОЕ"), FULL("ПОЛНОЕ");

        private final String name;

        JoinType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final FromItem left;
    private final FromItem right;
    private final JoinType joinType;
    private final Expression condition;

    Join(FromItem left, FromItem right, JoinType joinType, Expression condition) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.condition = condition;
    }

    public FromItem getLeft() {
        return left;
    }

    public FromItem getRight() {
        return right;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public Expression getCondition() {
        return condition;
    }

    @Override
    public Set<String> outputColumns() {
        // Guava's Sets.union returns a live unmodifiable view rather than a copy; a column named
        // on both sides appears once, e.g. {id, name} and {id, price} give {id, name, price}.
        return Sets.union(left.outputColumns(), right.outputColumns());
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TFromListItem accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitJoin(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Join that = (Join) o;
        // Left and right compare by position, so swapping the two sides gives an unequal join.
        return left.equals(that.left) && right.equals(that.right) && joinType == that.joinType
                && condition.equals(that.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right, joinType, condition);
    }
}
