/*
 * Token kinds Jackson writes as lowercase values; fromValue maps back, e.g. "jwt" to JWT, and
 * throws NoSuchElementException for unknown values or null.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum TokenType
{
	STANDARD("standard"),
	JWT("jwt");

	private final String value;

	TokenType(String value)
	{
		this.value = value;
	}

	@Override
	@JsonValue
	public String toString()
	{
		return value;
	}

	@JsonCreator
    public static TokenType fromValue(String value)
    {
        return Arrays.stream(TokenType.values())
                .filter(b -> b.toString().equals(value))
                .findFirst()
                .orElseThrow();
    }
}
