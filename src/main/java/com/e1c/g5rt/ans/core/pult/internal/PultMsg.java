/*
 * Outgoing pult packet: the header fields inherited from PultMsgHeader, plus a feedback payload
 * under wishList or platform statistics under business. PultClient sets one of these payloads per
 * message.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.pult.api.Feedback;
import com.e1c.g5rt.ans.core.pult.api.PlatformStatistics;
import com.e1c.g5rt.ans.core.pult.api.PultMsgHeader;
import com.fasterxml.jackson.annotation.JsonProperty;

@DisableProguard
class PultMsg extends PultMsgHeader {

    PultMsg() {
        super();
    }

    PultMsg(PultMsgHeader header) {
        super(header);
    }

    @JsonProperty("wishList")
    public Feedback wishList;

    @JsonProperty("business")
    public PlatformStatistics platformStatistics;
}
