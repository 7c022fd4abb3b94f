package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whole request body; the same object is serialized again and forwarded unchanged on newer
 * platforms.
 */
@DisableProguard
class OpenObjectDataPack {
    @JsonProperty("schemaId")
    SchemaId schemaId;
    @JsonProperty("objects")
    OpenObjectData[] objects;
}
