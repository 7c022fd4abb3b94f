/*
 * Maps the query AST's date part to the platform V8DatePart through one switch. MONTHDAY collapses
 * into DAY, and any constant without its own case falls back to YEAR. A null argument throws
 * NullPointerException at the switch.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

public class DatePartMapper {

	public static V8DatePart toDatePart(com.e1c.g5rt.ans.core.database.ast.DatePart datePart) {
		switch (datePart) {
		case YEAR:
			return V8DatePart.YEAR;
		case QUARTER:
			return V8DatePart.QUARTER;
		case MONTH:
			return V8DatePart.MONTH;
		case DAY:
		case MONTHDAY:
			return V8DatePart.DAY;
		case HOUR:
			return V8DatePart.HOUR;
		case MINUTE:
			return V8DatePart.MINUTE;
		case SECOND:
			return V8DatePart.SECOND;
		case WEEKNUM:
			return V8DatePart.WEEKNUM;
		case WEEKDAY:
			return V8DatePart.WEEKDAY;
		case YEARDAY:
			return V8DatePart.YEARDAY;
		default:
			return V8DatePart.YEAR;
		}
	}
}
