/*
 * Builds a concatenation expression from the deepCopyRaw results of both operands, not from the
 * operand objects passed in.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression;
import com.e1c.g5.treesql.ast.expressions.IExpression;

public class ExpressionUtil {

	public static IExpression concatenate(IExpression leftExpr, IExpression rightExpr) {
		return new ConcatenationExpression((IExpression) leftExpr.deepCopyRaw(false), (IExpression) rightExpr.deepCopyRaw(false));
	}

}
