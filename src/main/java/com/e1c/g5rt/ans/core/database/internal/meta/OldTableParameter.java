/*
 * Plain data holder for a table parameter's type and periodicity flag.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
public final class OldTableParameter {

	public String type;
	public boolean hasPeriodicity;
}
