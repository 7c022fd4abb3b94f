/*
 * Collects every binary id that stored objects refer to, for the AnalyticsInfoServices contract.
 * getUsedBlobIds runs a TreeSQL query for the distinct value column of ANS_OBJ_STORAGE_PROPS rows
 * whose prop is blobId, parses each value into a BlobId and returns them as a set. The connection
 * and the storage write lock are held for the query and released when it returns.
 */
package com.e1c.g5rt.ans.core.blobStorage.internal;

import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5rt.ans.core.designtime.common.ITreeSqlConnectionProvider;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsInfoServices;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;
import com.e1c.g5rt.blobstorage.api.BlobId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@HandlerQualifier
public final class UsedBlobIdsProvider implements AnalyticsInfoServices
{
    private final ITreeSqlConnectionProvider connectionProvider;
    private final Storage storage;

    @Inject
    UsedBlobIdsProvider(ConnectionSource source, @Named("BaseStorage") Storage storage)
    {
        // The injected ConnectionSource must also implement ITreeSqlConnectionProvider, or this
        // cast throws ClassCastException when the provider is built.
        this.connectionProvider = (ITreeSqlConnectionProvider)source;
        this.storage = storage;
    }

    public Collection<BlobId> getUsedBlobIds()
    {
        // The write lock is held for the whole query, the same kind of lock that
        // BlobServiceImpl.saveBlobs takes while storing and saving blob objects.
        try (ITreeSqlConnection con = connectionProvider.getConnection();
            ManagedResource writeLock = storage.acquireWriteLock())
        {
            Set<BlobId> result = new HashSet<>();

            // The row set is closed first, then the lock, then the connection, in reverse order of
            // opening; selectDistinct collapses repeated values.
            try (ITreeSqlRowSet rows = con.executeQuery(QueryConstruct.selectQuery(
                SelectList.selectDistinct(
                    new IExpression[] { RowsSourcePlaceHolder.t1().field("value") }),
                QueryConstruct.from(
                    ViewWithoutAlias.view("ANS_OBJ_STORAGE_PROPS").as(RowsSourcePlaceHolder.t1())),
                QueryConstruct.where(
                    QueryConstruct.field("prop").eq("blobId")))))
            {
                for (ITreeSqlRow row : rows)
                {
                    // Each value must parse as a BlobId; if fromString throws, the whole call
                    // fails and no ids are returned.
                    result.add(BlobId.fromString(row.getString("value")));
                }
            }
            return result;
        }
    }
}
