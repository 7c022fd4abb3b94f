package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Unknown JSON properties are ignored when reading, so added server fields do not break
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class VersionsResponse {
    @JsonProperty("version")
    public String version;
    @JsonProperty("build")
    public String build;
    @JsonProperty("elementVersion")
    public String elementVersion;
    /**
     * Left out of the JSON when null, which happens in local mode.
     */
    @JsonProperty("v8Versions")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<SchemaId, V8Versions> v8Versions;
    /**
     * Left out of the JSON when null, which happens in remote mode.
     */
    @JsonProperty("v8VersionsByApp")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, Map<SchemaId, V8Versions>> v8VersionsByApp;
}
