/*
 * JSON body of the availability endpoint, holding the current Availability under pultState.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.pult.api.Availability;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PultStateMsg {

    @JsonProperty("pultState")
    public Availability pultState;

}
