/*
 * Turns a group index into raw SQL text appended to the GROUP_PD constant.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.RawSql;

public final class PlaceholderFactory
{

   public static final RawSql createPlaceholder(int index)
   {
      return RawSql.of(DatabaseConstants.GROUP_PD + index);
   }
}
