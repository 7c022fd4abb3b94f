/*
 * Contract for upgrading a stored object's data from its saved version to the current target
 * version of its type, and for reporting those targets.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.Map;

public interface ObjectMigrator {
    boolean migrate(StorageObject object, int version);
    boolean migrateType(ObjectType objType, StorageObject object, Map<String, Object> dataMap, int version, int maxVersion);
    int getVersion(ObjectType type);
    Map<String, Integer> getVersions();
}
