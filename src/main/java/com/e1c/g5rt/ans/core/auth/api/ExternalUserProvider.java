/*
 * Contract for loading an external user from an absolute URI, letting a customizer adjust the
 * outgoing request.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.auth.internal.ExternalUserDto;

public interface ExternalUserProvider
{
	ExternalUserDto loadExternalUser(HttpAbsoluteUri uri, RequestCustomizer customizer);
	ExternalUserDto loadExternalUserWithAuth(HttpAbsoluteUri uri, RequestCustomizer customizer);
}
