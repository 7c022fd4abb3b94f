/*
 * Immutable CASE node: an ordered list of WHEN branches, each a condition with its result, and an
 * optional ELSE that may be null. Expressions2.caseWhen copies the branch list into an immutable
 * list before it calls the package-private constructor. Equality and hashing cover the branches
 * and the else part, so two nodes match only when their branches agree in the same order.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * CASE WHEN condition THEN result ... [ELSE else] END.
 */
public final class Case implements Expression {

    /**
     * One WHEN condition THEN result pair; both parts must be non-null for equals to work.
     */
    public static final class WhenBranch {

        private final Expression condition;
        private final Expression result;

        public WhenBranch(Expression condition, Expression result) {
            this.condition = condition;
            this.result = result;
        }

        public Expression getCondition() {
            return condition;
        }

        public Expression getResult() {
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WhenBranch that = (WhenBranch) o;
            return condition.equals(that.condition) && result.equals(that.result);
        }

        @Override
        public int hashCode() {
            return Objects.hash(condition, result);
        }
    }

    private final ImmutableList<WhenBranch> branches;
    /**
     * Null means there is no ELSE part.
     */
    private final Expression elseExpression;

    Case(ImmutableList<WhenBranch> branches, @Nullable Expression elseExpression) {
        this.branches = branches;
        this.elseExpression = elseExpression;
    }

    public ImmutableList<WhenBranch> getBranches() {
        return branches;
    }

    public @Nullable Expression getElse() {
        return elseExpression;
    }

    @Override
    public <T, TExpression extends T, TSelectListItem extends T,
            TFromListItem extends T, TStatement extends T>
    TExpression accept(AstVisitor<T, TExpression, TSelectListItem, TFromListItem, TStatement> visitor) {
        return visitor.visitCase(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Case that = (Case) o;
        // ImmutableList equality is ordered, so the same branches in another order give an unequal
        // node; the else part uses Objects.equals because it may be null.
        return branches.equals(that.branches) && Objects.equals(elseExpression, that.elseExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(branches, elseExpression);
    }
}
