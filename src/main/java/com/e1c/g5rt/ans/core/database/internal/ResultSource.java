/*
 * Gives access to a result Cursor together with a join Value.
 */
package com.e1c.g5rt.ans.core.database.internal;

public interface ResultSource {

    Cursor getCursor();

    Value getValue();
}
