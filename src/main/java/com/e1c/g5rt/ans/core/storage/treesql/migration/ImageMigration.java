package com.e1c.g5rt.ans.core.storage.treesql.migration;

import java.util.Map;

/**
 * Responsible for migrating dashboard images (e.g. marker map) from TreeSql DB
 * to an external data store and vice versa.
 */
public interface ImageMigration {
    /**
     * Performs check of object's fitness for the migration.
     */
    boolean isMigrationNeeded(Map<String, Object> data, int objectVersion);

    /**
     * Moves images from the TreeSql DB to an external data store.
     */
    void externalizeImages(Map<String, Object> data);

    /**
     * Moves images from an external data store to the TreeSql DB.
     */
    void inlineImages(Map<String, Object> data);
}
