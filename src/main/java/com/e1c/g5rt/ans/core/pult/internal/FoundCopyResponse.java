/*
 * Reply body parsed after each packet post. A true foundCopy makes the client regenerate its id,
 * and unknown fields are ignored.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FoundCopyResponse implements Serializable {
    @JsonProperty("foundCopy")
    public boolean foundCopy;
}
