/*
 * Jackson-bound entry for one object to open, holding its reference and display name.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

@DisableProguard
class OpenObjectData {
    @JsonProperty("reference")
    String reference;
    @JsonProperty("name")
    String name;
}
