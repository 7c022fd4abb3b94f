/*
 * Jackson-bound error payload with a message, an ExceptionType and free-form data; unknown
 * properties in incoming JSON are ignored instead of failing deserialization.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Exception DTO.
 */
@DisableProguard
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpJsonRespExceptionModel {

	@JsonProperty
	String message;

	@JsonProperty
	ExceptionType exceptionType;

	@JsonProperty
	Object data;
}
