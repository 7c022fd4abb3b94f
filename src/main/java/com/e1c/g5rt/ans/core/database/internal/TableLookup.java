/*
 * Finds a schema Table by its string identifier through findTable.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.meta.Table;

public interface TableLookup {
  Table findTable(String tableId);
}
