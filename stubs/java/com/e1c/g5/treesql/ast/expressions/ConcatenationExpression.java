// Stand-in for the host query engine's string concatenation node.
package com.e1c.g5.treesql.ast.expressions;

public class ConcatenationExpression extends LogicalExpression {
    public ConcatenationExpression(IExpression left, IExpression right) {
        super(left, "||", right);
    }
}
