/*
 * Request body for the data endpoint: query text, named parameters and expected return types.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;
import java.util.Map;

@DisableProguard
final class QueryIn {
	public String query;
	public Map<String, Object> parameters;
	public List<String> returnTypes;
}
