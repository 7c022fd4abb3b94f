/*
 * Builds a NUMBER call whose two arguments are literals made from a length and a scale.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;

public class NumberFunction extends BaseV8Function {

  public NumberFunction(Integer length, Integer scale) {
    super("NUMBER", "ЧИСЛО");
    // Length comes first and scale second, so NumberFunction(10, 2) gives the arguments
    // literal(10) and literal(2).
    operands = new Expression[] {Expressions2.literal(length),
      Expressions2.literal(scale)};
  }
  private final Expression[] operands;

  public Expression evaluate(Language language) {
    return super.callWithArgs(language, operands);
  }
}
