package com.e1c.g5rt.ans.core.utils;

/**
 * Immutable triple of an HTTP response's status code, reason and body.
 */
public final class TaggedValue
{
	private final int statusCode;
	private final String reason;
	private final String body;

	public TaggedValue(int statusCode, String reason, String body)
	{
		this.statusCode = statusCode; this.reason = reason; this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	public String getBody() {
		return body;
	}
}
