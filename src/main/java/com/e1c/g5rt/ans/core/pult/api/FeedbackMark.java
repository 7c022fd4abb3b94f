/*
 * Feedback score with the numbers 1, 3 and 5, written to JSON as the bare number and read back by
 * matching that number.
 */
package com.e1c.g5rt.ans.core.pult.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FeedbackMark
{
    BAD(1),
    NORMAL(3),
    GOOD(5);
    
    private int value;
    
    FeedbackMark(int value)
    {
        this.value = value;
    }
    
    @JsonValue
    public int getValue()
    {
        return value;
    }
    
    @JsonCreator
    public static FeedbackMark fromJson(int value)
    {
        return fromValue(value);
    }
    
    /**
     * Scans the three constants one by one; any other number, such as 2, gives null rather than an
     * exception.
     */
    public static FeedbackMark fromValue(int value)
    {
        for(FeedbackMark mark: values())
        {
            if (mark.value == value)
                return mark;
        }
        
        return null;
    }
}
