/*
 * Extends AstFactory with expression building from parse nodes and constants, and gives access to
 * the build's shared BuilderContext. GroupingTableBuilder and QueryFieldBuilder take it both to
 * make refs, aliases and tables and to reach that context.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.g5rt.ans.core.database.internal.AstFactory;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.ast.ConstantValue;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;

import org.jetbrains.annotations.Nullable;

public interface QueryBuilderFactory extends AstFactory {
    ExpressionWithType buildExpr(ExpressionNode node, DataSource2 dataSource);

    /**
     * buildOptions may be null.
     */
    ExpressionWithType buildExpr(ExpressionNode node,
                                 DataSource2 dataSource,
                                 @Nullable BuildOptions buildOptions,
                                 boolean isLowerLevel);

    /**
     * GroupingTableBuilder uses this overload to turn if() result constants into expressions.
     */
    ExpressionWithType buildExpr(ConstantValue argument);

    BuilderContext getContext();
}
