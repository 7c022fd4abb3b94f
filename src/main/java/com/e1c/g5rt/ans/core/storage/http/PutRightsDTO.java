/*
 * Maps the JSON body of a rights write: the object id and its list of Right entries. Unknown
 * properties are ignored, and a missing property leaves its field null.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.storage.treesql.Right;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@DisableProguard
@JsonIgnoreProperties(ignoreUnknown = true)
public class PutRightsDTO
{
    @JsonProperty("objId")
    public String objId;

    @JsonProperty("rights")
    public List<Right> rights;
}
