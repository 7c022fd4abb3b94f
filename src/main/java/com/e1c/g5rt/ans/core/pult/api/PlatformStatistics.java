/*
 * Wraps operation and comment statistics into one JSON object. Its second key is
 * CommentsStatistics, with an s after Comment.
 */
package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

@DisableProguard
public class PlatformStatistics
{
    @JsonProperty(value = "OperationStatistics")
    public OperationStatistics operationStatistics;

    @JsonProperty(value = "CommentsStatistics")
    public CommentStatistics commentStatistics;
    
}
