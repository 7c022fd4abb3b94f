// Stand-in for the host query engine's data-changing statement (INSERT, UPDATE, DELETE).
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;

public interface IDmlStatement extends IQueryNode {
}
