/*
 * Defers producing an expression until build is called.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.Expression;

public interface Buildable {
    Expression build();
}
