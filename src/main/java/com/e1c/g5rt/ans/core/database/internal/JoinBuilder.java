/*
 * Turns a cursor operand, a join type word and condition maps into the SimpleJoinSpec that
 * getValue returns. getValue takes a fresh expression builder from the compiler for the data
 * source, picks the joined source from the operand, resolves the conditions into one boolean
 * expression and looks the join kind up from type; getCursor returns the same operand.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.ast.Expression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class JoinBuilder implements ResultSource {

  private final QueryCompiler compiler;
  private final DataSource2 dataSource;
  private final Cursor operand;
  private final String type;
  private final List<Map<String, Object>> conditions;

  /**
   * Keys are the four join words accepted in type; a type outside them gives a null kind to
   * SimpleJoinSpec.create.
   */
  private static final HashMap<String, Value.ValueType> JOIN_KINDS = new HashMap<>();
  private static final String INNER = "inner";
  private static final String RIGHT = "right";
  private static final String LEFT = "left";
  private static final String FULL = "full";
  private static final String LITERAL_CONSTANT = "ИСТИНА";

  static {
    JOIN_KINDS.put(INNER, Value.ValueType.fi);
    JOIN_KINDS.put(RIGHT, Value.ValueType.ri);
    JOIN_KINDS.put(LEFT, Value.ValueType.li);
    JOIN_KINDS.put(FULL, Value.ValueType.fo);
  }

  public JoinBuilder(final QueryCompiler compiler,
                     final DataSource2 dataSource,
                     Cursor operand,
                     final String type,
                     final List<Map<String, Object>> conditions) {
    this.compiler = compiler;
    this.dataSource = dataSource;
    this.operand = operand;
    this.type = type;
    this.conditions = conditions;
  }

  @Override
  public Value getValue() {
    QueryBuilderFactory builder = compiler.createExpressionBuilder(dataSource);
    SourceHolder field;

    // For an open cursor the source becomes a subquery selecting all columns from its from-source,
    // named by the cursor's alias; otherwise the from-source is used as is.
    if (operand.isOpen())
      field = builder.makeSubquerySource(
          builder.newSelect().addAllColumns().setFrom(operand.getFromSource()).build(), operand.getAlias());
    else field = operand.getFromSource();
    Expression condition;
    // Null or empty conditions yield a constant true join condition.
    if(conditions == null || conditions.size() == 0) {
      condition = builder.makeBool(true);
    }else {
      // Each map is wrapped in an ExpressionNode, resolved against the same data source, and the
      // results are combined with makeAnd in list order.
      condition = builder.makeAnd(
          StreamSupport.stream(conditions)
              .map(expression -> compiler.resolve(new ExpressionNode(expression), dataSource).getExpression())
              .collect(Collectors.toList()));

    }
    return SimpleJoinSpec.create(
        field,
        JOIN_KINDS.get(type),
        condition);
  }

  @Override
  public Cursor getCursor() {
    return operand;
  }
}
