package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.builders.BuildContext;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.internal.translator.QueryLayout;
import com.e1c.g5rt.ans.core.database.queries.QueryClauses;

import java.util.List;

/**
 * Resolves {@link ExpressionNode} trees against a {@link DataSource2} and assembles
 * {@link QueryClauses} from the resolved components.
 *
 * <p>It also provides access to the build context and to expression builders
 * for constructing new AST nodes.
 *
 */
public interface QueryCompiler {
  /**
   * Resolves an expression node using the given data source, returning a typed result.
   *
   * @param node the raw expression node to resolve
   * @param dataSource the data source providing schema and column information
   * @return the expression with its inferred type
   */
  ExpressionWithType resolve(ExpressionNode node, DataSource2 dataSource);

  /**
   * Resolves an expression node with additional substitution options.
   *
   * @param node the raw expression node to resolve
   * @param dataSource the data source providing schema and column information
   * @param options additional resolution options, may be {@code null}
   * @return the expression with its inferred type
   */
  ExpressionWithType resolveWithOptions(ExpressionNode node,
                                        DataSource2 dataSource,
                                        @Nullable Substitution.Binding options);

  /**
   * Assembles a complete query from resolved components.
   *
   * @return the assembled query clauses
   */
  QueryClauses buildQuery(DataSource2 dataSource,
                                 List<ExpressionWithType> fields,
                                 List<FieldKind> types,
                                 List<List<Integer>> groups,
                                 List<Integer> stringIndices,
                                 QueryLayout filters,
                                 List<String> ordering,
                                 List<Integer> sortOrder,
                                 Integer dataLimit,
                                 boolean autoMultiGroup);

  /**
   * Checks whether sorting the expressions by the given orderings needs auto-ordering.
   *
   * @param expressions the typed expressions to check
   * @param ordering the sort direction of each expression, "none" when unsorted
   * @return {@code true} if a sorted expression has a filter-expression (reference) type
   */
  boolean needsAutoOrder(List<ExpressionWithType> expressions,
                       List<String> ordering);

  /**
   * Returns the build context used by this compiler.
   *
   * @return the build context
   */
  BuildContext getBuildContext();

  /**
   * Creates an expression builder for constructing new AST nodes.
   *
   * @param dataSource the data source for the new builder
   * @return a new query expression builder
   */
  QueryBuilderFactory createExpressionBuilder(DataSource2 dataSource);

  /**
   * A named expression pairing an AST node with a name.
   */
  final class NamedExpression {
    /**
     * Both fields are final and set only by the constructor, so a NamedExpression never changes
     * after creation; the constructor takes null for either without a check.
     */
    private final Expression expression;
    private final String name;

    /**
     * Creates a named expression.
     *
     * @param expression the expression AST node
     * @param name the name
     */
    public NamedExpression(Expression expression, String name) {
      this.expression = expression;
      this.name = name;
    }

    /**
     * Returns the wrapped expression AST node.
     *
     * @return the expression AST node
     */
    public Expression getExpression() {
      return expression;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
      return name;
    }
  }
}
