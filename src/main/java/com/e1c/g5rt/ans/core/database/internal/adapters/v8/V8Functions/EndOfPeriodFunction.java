/*
 * Builds an ENDOFPERIOD call whose two arguments are the given expression and a parameter named
 * after the date part.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.V8DatePart;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;

public class EndOfPeriodFunction extends BaseV8Function {

  public EndOfPeriodFunction(Expression expression, V8DatePart datePart) {
    super("ENDOFPERIOD", "КОНЕЦПЕРИОДА");
    // Varargs hands this array itself to callWithArgs, so the same array backs the argument list
    // on every evaluate.
    operands = new Expression[] {expression,
      Expressions2.parameter(datePart.getName())};
  }

  private final Expression[] operands;

  public Expression evaluate(Language language) {
    return super.callWithArgs(language, operands);
  }
}
