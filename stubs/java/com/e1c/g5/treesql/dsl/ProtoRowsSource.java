// Stand-in for the host query engine's FROM source under construction (a view or a LEFT JOIN chain).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.JoinFromListItem;

public final class ProtoRowsSource {
    final IQueryNode item;

    ProtoRowsSource(IQueryNode item) {
        this.item = item;
    }

    public PendingJoin leftJoin(ProtoRowsSource right) {
        return new PendingJoin(item, right.item);
    }

    /** The FROM item: a JoinFromListItem for a join, else the view item. */
    public Object getRowsSource() {
        return item;
    }

    public static final class PendingJoin {
        private final IQueryNode left;
        private final IQueryNode right;

        PendingJoin(IQueryNode left, IQueryNode right) {
            this.left = left;
            this.right = right;
        }

        public ProtoRowsSource on(IExpression condition) {
            return new ProtoRowsSource(new JoinFromListItem(left, right, condition));
        }
    }
}
