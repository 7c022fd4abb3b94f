package com.e1c.g5rt.ans.core.database.ast;

/**
 * Part of a date value taken by {@link Extract}.
 */
public enum DatePart {
    YEAR, QUARTER, MONTH, DAY, HOUR, MINUTE, SECOND, WEEKNUM, WEEKDAY, YEARDAY, MONTHDAY
}
