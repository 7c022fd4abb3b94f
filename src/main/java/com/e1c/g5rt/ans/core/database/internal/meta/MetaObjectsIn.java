/*
 * Start and end range sent as the V1 metaobjects request body.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
final class MetaObjectsIn {
	public int start;
	public int end;
}
