/*
 * Holds the period settings for one table (periodicity, period start, period end and complement
 * method) and renders each one as a query expression or as text. fromMap stores each recognized
 * key under its ParameterName constant's name(), so toAst and toStringValue must be called with
 * that name. Periodicity and complement method are stored as strings; the two period bounds are
 * stored as PeriodValue parts.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.ast.ConstantValue;
import com.e1c.g5rt.ans.core.database.internal.builders.FunctionExpressionBuilder;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.meta.ParameterName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PeriodParams {
    /**
     * Date-time parts as read from the input. Null means the part was absent or JSON null.
     */
    private static class PeriodValue {
        public Number year;
        public Number month;
        public Number day;
        public Number hour;
        public Number minute;
        public Number second;
    }

    private final Map<String, Object> values = new HashMap<>();

    private static final String YEAR_KEY = "year";
    private static final String MONTH_KEY = "month";
    private static final String DAY_KEY = "day";
    private static final String HOUR_KEY = "hour";
    private static final String MINUTE_KEY = "minute";
    private static final String SECOND_KEY = "second";

    private static final String DEFAULT_PERIODICITY = "Год";

    public static PeriodParams fromMap(Map<String, Object> map) {
        var settings = new PeriodParams();

        for (var key : map.keySet()) {
            // Keys that match no ParameterName are ignored. If two keys match the same parameter,
            // the one iterated last wins.
            if (ParameterName.periodicity.matches(key)) {
                settings.put(ParameterName.periodicity.name(), (String) map.getOrDefault(key, DEFAULT_PERIODICITY));
            } else if (ParameterName.beginOfPeriod.matches(key)) {
                settings.put(ParameterName.beginOfPeriod.name(), parsePeriodValue((Map<String, Number>) map.get(key)));
            } else if (ParameterName.endOfPeriod.matches(key)) {
                settings.put(ParameterName.endOfPeriod.name(), parsePeriodValue((Map<String, Number>) map.get(key)));
            } else if (ParameterName.complementMethod.matches(key)) {
                settings.put(ParameterName.complementMethod.name(), (String) map.get(key));
            }
        }

        return settings;
    }

    private <T> void put(String name, T value) {
        values.put(name, value);
    }

    @Nullable
    public Expression toAst(String name, QueryBuilderFactory builder) {
        // Returns null for a setting that was never given.
        var value = values.get(name);
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return builder.makeString((String) value);
        }

        if (value instanceof PeriodValue) {
            var periodValue = (PeriodValue) value;
            // When year, month or day is missing, the bound becomes an empty string literal
            // instead of a date.
            if (periodValue.year == null || periodValue.month == null || periodValue.day == null) {
                return builder.makeString("");
            }
            // Missing hour, minute or second count as 0. The six parts are converted to epoch
            // seconds and emitted as a constant of type "date".
            var fields = List.of(
                    periodValue.year.intValue(),
                    periodValue.month.intValue(),
                    periodValue.day.intValue(),
                    periodValue.hour == null ? 0 : periodValue.hour.intValue(),
                    periodValue.minute == null ? 0 : periodValue.minute.intValue(),
                    periodValue.second == null ? 0 : periodValue.second.intValue()
            );
            return builder.buildExpr(new ConstantValue(FunctionExpressionBuilder.toEpochSeconds(fields), "date")).getExpression();
        }

        throw new IllegalStateException("Unexpected property value type");
    }

    public String toStringValue(String name) {
        var value = values.get(name);
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return (String) value;
        }

        if (value instanceof PeriodValue) {
            var periodValue = (PeriodValue) value;
            // Missing year, month or day give an empty string, the same as toAst.
            if (periodValue.year == null || periodValue.month == null || periodValue.day == null) {
                return "";
            }
            // The text has the form ДАТАВРЕМЯ(year, month, day, hour, minute, second). For
            // example, parts 3, 4 and 5 with no time give "ДАТАВРЕМЯ(3, 4, 5, 0, 0, 0)".
            var a = "ДАТАВРЕМЯ("
                    + periodValue.year;
            // Missing time parts are written as 0, as in toAst
            return String.join(
                    ", ",
                    a,
                    periodValue.month.toString(),
                    periodValue.day.toString(),
                    periodValue.hour == null ? "0" : periodValue.hour.toString(),
                    periodValue.minute == null ? "0" : periodValue.minute.toString(),
                    (periodValue.second == null ? "0" : periodValue.second) + ")");
        }

        throw new IllegalStateException("Unexpected property value type");
    }

    private static PeriodValue parsePeriodValue(Map<String, Number> val) {
        var value = new PeriodValue();

        // Both JSON null and an absent key end up as a null part.
        value.year = val.get(YEAR_KEY) == JSONObject.NULL ? null : val.get(YEAR_KEY);
        value.month = val.get(MONTH_KEY) == JSONObject.NULL ? null : val.get(MONTH_KEY);
        value.day = val.get(DAY_KEY) == JSONObject.NULL ? null : val.get(DAY_KEY);
        value.hour = val.get(HOUR_KEY) == JSONObject.NULL ? null : val.get(HOUR_KEY);
        value.minute = val.get(MINUTE_KEY) == JSONObject.NULL ? null : val.get(MINUTE_KEY);
        value.second = val.get(SECOND_KEY) == JSONObject.NULL ? null : val.get(SECOND_KEY);

        return value;
    }
}
