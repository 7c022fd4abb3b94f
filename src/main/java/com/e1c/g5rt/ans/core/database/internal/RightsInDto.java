/*
 * Plain holder with one public list of access right strings.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
public final class RightsInDto {
	public List<String> accessRights;
}
