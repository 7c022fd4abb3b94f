/*
 * Access grant read by Jackson: the allowed id, the access kind and the target object id, with
 * unknown JSON properties skipped.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@DisableProguard
@JsonIgnoreProperties(ignoreUnknown = true)
public class Right {
	
	@JsonProperty("allowedId")
	public String allowedId;
	
	@JsonProperty("rightType")
	public AccessType rightType;
	
	@JsonProperty("objId")
	public String objId;

}
