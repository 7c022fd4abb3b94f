package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5rt.ans.core.database.ast.Expression;

/**
 * Pairs an expression node with an integer factor; both fields are final and set only here.
 */
class ExpressionSlot {

	ExpressionSlot(Expression node, int factor) {
		this.node = node;
		this.factor = factor;
	}

	public final Expression node;
	public final int factor;
}
