/*
 * Accumulates a FROM source and the joins to apply to it.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5rt.ans.core.database.ast.FromItem;

public interface SourceHolder {
	SourceHolder append(SourceHolder source);

	FromItem toSource();
}
