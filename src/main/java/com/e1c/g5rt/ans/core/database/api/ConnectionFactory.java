/*
 * Declares one lookup that reads version information from an HTTP exchange into a
 * VersionsResponse.
 */
package com.e1c.g5rt.ans.core.database.api;

import com.e1c.g5rt.ans.core.database.internal.VersionsResponse;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

public interface ConnectionFactory {

  VersionsResponse getVersions(HttpExchange exchange);
}
