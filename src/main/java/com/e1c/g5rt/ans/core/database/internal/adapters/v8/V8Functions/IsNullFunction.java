/*
 * Builds an ISNULL call on two expressions, in the order the constructor received them.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;

public class IsNullFunction extends BaseV8Function {
  public IsNullFunction(Expression arg0, Expression arg1) {
    super("ISNULL", "ЕСТЬNULL");
    // Neither argument is checked, so a null passed here goes into the array as it is.
    operands = new Expression[] {arg0, arg1};
  }
  private final Expression[] operands;

  public Expression evaluate(Language language) {
    return super.callWithArgs(language, operands);
  }
}
