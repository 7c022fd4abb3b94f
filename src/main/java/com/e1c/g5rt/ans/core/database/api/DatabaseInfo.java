package com.e1c.g5rt.ans.core.database.api;

public interface DatabaseInfo {

  String getDisplayName();

  String getDataPath();

  String getSchemaName();

  boolean isEnabled();
}
