/*
 * Base for wrappers that hold an English and a Russian function name and build a call expression
 * using the name forLocale returns for a language.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.LocalizedString;

import java.util.Arrays;

public abstract class BaseV8Function extends LocalizedString {

  public BaseV8Function(String en, String ru) {
    super(en, ru);
  }

  public Expression callWithArgs(Language language, Expression... args) {
    // Arrays.asList wraps args without copying it.
    return Expressions2.functionCall(super.forLocale(language), Arrays.asList(args));
  }
}
