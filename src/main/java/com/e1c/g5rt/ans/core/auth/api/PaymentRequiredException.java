/*
 * HTTP error for payment-required cases: the message-only constructor fixes status 402 with no
 * cause, the other passes everything through.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.errors.HttpErrorException;

public class PaymentRequiredException extends HttpErrorException
{
	public PaymentRequiredException(String message)
	{
		this(402, message, null);
	}

	public PaymentRequiredException(int status, @Nullable String message,
		@Nullable Throwable cause)
	{
		super(status, message, cause);
	}
}
