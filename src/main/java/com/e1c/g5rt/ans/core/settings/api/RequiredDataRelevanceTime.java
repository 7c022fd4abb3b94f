/*
 * Describes a required data relevance time as a type plus a string value, exchanged with JSON as
 * the properties type and value. The no-argument constructor and defaultObject both yield SECONDS
 * with 2592000, and DatabaseCopiesSettings uses this as its default and as the replacement for
 * AUTO relevance.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
@DisableProguard
public final class RequiredDataRelevanceTime {
    private final static String TYPE_PROP_NAME = "type";
    private final static String VALUE_PROP_NAME = "value";

    /**
     * Thirty days of 86400 seconds each: 30 * 24 * 60 * 60 = 2592000.
     */
    private final static int SECONDS_IN_MONTH = 30 * 24 * 60 * 60;

    private final RelevanceTimeType type;
    /**
     * Kept as text whatever the type; the class neither parses it nor checks it against the type.
     */
    private final String value;

    public RequiredDataRelevanceTime() {
        this.type = RelevanceTimeType.SECONDS;
        this.value = String.valueOf(SECONDS_IN_MONTH);
    }

    @JsonCreator
    public RequiredDataRelevanceTime(
            @JsonProperty(TYPE_PROP_NAME) @Nonnull RelevanceTimeType type,
            @JsonProperty(VALUE_PROP_NAME) @Nonnull String value
    ) {
        this.type = type;
        this.value = value;
    }

    @JsonGetter(TYPE_PROP_NAME)
    public RelevanceTimeType getType() {
        return type;
    }

    @JsonGetter(VALUE_PROP_NAME)
    public String getValue() {
        return value;
    }

    /**
     * Ignores this instance's fields and always returns a new default, so any instance can be used
     * to obtain it.
     */
    public RequiredDataRelevanceTime defaultObject() {
        return new RequiredDataRelevanceTime(RequiredDataRelevanceTime.RelevanceTimeType.SECONDS, String.valueOf(SECONDS_IN_MONTH));
    }

    public enum RelevanceTimeType {
        SECONDS("seconds"),
        DATE("date"),
        RELATIVE_DATE("relativeDate");

        private String value;

        RelevanceTimeType(String val) {
            value = val;
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }

        /**
         * Exact match on the JSON text: "relativeDate" gives RELATIVE_DATE, while "RelativeDate"
         * or null throws NoSuchElementException.
         */
        @JsonCreator
        public static RelevanceTimeType fromValue(String val) {
            return Arrays.stream(values())
                    .filter(t -> t.toString().equals(val))
                    .findFirst()
                    .orElseThrow();
        }
    }
}
