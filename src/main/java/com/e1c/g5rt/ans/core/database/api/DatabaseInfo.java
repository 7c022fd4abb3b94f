/*
 * Read-only view of a database's version, build, default version and dev-build flag.
 */
package com.e1c.g5rt.ans.core.database.api;

public interface DatabaseInfo {

  String getVersion();

  String getBuild();

  String getDefaultVersion();

  boolean isDevBuild();
}
