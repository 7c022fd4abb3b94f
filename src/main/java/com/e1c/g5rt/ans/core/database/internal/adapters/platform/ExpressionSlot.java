package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5rt.ans.core.database.ast.Expression;

/**
 * Pairs an expression node with an integer position; both fields are final and set only here.
 */
class ExpressionSlot {

	ExpressionSlot(Expression node, int index) {
		this.node = node;
		this.index = index;
	}

	public final Expression node;
	public final int index;
}
