/*
 * Dagger module that binds five migration interfaces to their implementations under
 * HandlerQualifier. Dagger matches @Binds methods by their return and parameter types, not by
 * method name, so each binding should be read from its signature. For example, a request for
 * TreeSqlMigration gets LinkMigration, and a request for MigrationObjectQuery gets
 * DashboardRecordStore. Renaming a method changes nothing, but changing a parameter type changes
 * which class is injected.
 */
package com.e1c.g5rt.ans.core.storage.component;

import com.e1c.g5rt.ans.core.storage.treesql.migration.DashboardRecordStore;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigration;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigrator;
import com.e1c.g5rt.ans.core.storage.treesql.migration.LinkMigration;
import com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationObjectQuery;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator;
import com.e1c.g5rt.ans.core.storage.treesql.migration.StorageObjectMigrator;
import com.e1c.g5rt.ans.core.storage.treesql.migration.SystemDataMigration;
import com.e1c.g5rt.ans.core.storage.treesql.migration.TreeSqlMigration;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class MigrationModule
{
    @Binds
    @HandlerQualifier
    abstract AnalyticsCommandServices bindMigrationTask(SystemDataMigration migration);

    @Binds
    @HandlerQualifier
    abstract MigrationObjectQuery bindMigrationHandler(DashboardRecordStore store);

    @Binds
    @HandlerQualifier
    abstract TreeSqlMigration bindMigrationChecker(LinkMigration migration);

    /**
     * Whoever asks for an ObjectMigrator with this qualifier receives a StorageObjectMigrator.
     */
    @Binds
    @HandlerQualifier
    abstract ObjectMigrator bindMigrationLogger(StorageObjectMigrator objectMigrator);

    @Binds
    @HandlerQualifier
    abstract ImageMigration bindMigrationFactory(ImageMigrator imageMigrator);
}
