/*
 * Builds a DATEDIFF call on two date expressions, with the date part added as a parameter named
 * after it.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.V8DatePart;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;

public class DateDiffFunction extends BaseV8Function {

  public DateDiffFunction(Expression startDate, Expression endDate, V8DatePart datePart) {
    super("DATEDIFF", "РАЗНОСТЬДАТ");
    // Unlike DateAddFunction the part goes last: (start, end, part) becomes [start, end,
    // parameter(part name)], and swapping start and end swaps those two arguments.
    operands = new Expression[] {startDate, endDate,
      Expressions2.parameter(datePart.getName())};
  }
  private final Expression[] operands;

  public Expression evaluate(Language language) {
    return super.callWithArgs(language, operands);
  }
}
