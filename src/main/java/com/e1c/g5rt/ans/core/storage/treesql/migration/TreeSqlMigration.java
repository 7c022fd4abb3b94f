package com.e1c.g5rt.ans.core.storage.treesql.migration;

/**
 * Responsible for resolving dependencies between dashboards and their associated charts.
 *
 */
public interface TreeSqlMigration {

    /**
     * Migrates original IDs from StorageObject's properties to links with reverse.
     */
    void migrateOriginalIds();

    /**
     * Creates links from desktops (that match owner) to root folders.
     */
    void createRootFolderLinks();

    /**
     * Creates links between dashboards and their charts.
     * <p>
     * Makes sure objects whose data contain chart identifier 'chartId'
     * are linked to the object with identifier 'chartId'.
     * </p>
     */
    void createChartLinks();

    /**
     * Resets status of all links.
     */
    void resetLinkStatus();
}
