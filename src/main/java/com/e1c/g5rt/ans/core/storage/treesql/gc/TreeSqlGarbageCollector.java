/*
 * Mark-and-sweep collector for objects in ANS_OBJ_STORAGE that are connected by rows in ANS_LINKS.
 * collect runs every step on one connection, in one transaction, while holding the base storage's
 * write lock. It first purges trash older than the retention period, then resets link statuses and
 * marks links leaving ROOT and USER objects with ZERO. Next it spreads ZERO along links hop by hop
 * until nothing changes. Finally it tags objects that no ZERO link reaches, together with unmarked
 * links, with a fresh delete id, and records that batch as a DELETE object stamped with the
 * current time; the status column is the shared marking state, NEGATIVE meaning not yet reached.
 */
package com.e1c.g5rt.ans.core.storage.treesql.gc;

import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.treesql.ast.expressions.CompareExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5rt.ans.core.designtime.common.ITreeSqlConnectionProvider;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.ans.core.storage.internal.ComparisonResult;
import com.e1c.g5rt.ans.core.storage.internal.StorageException;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeSqlGarbageCollector implements VersionHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeSqlGarbageCollector.class);

    /**
     * Fixed-width, zero-padded pattern, so timestamps written by addTrashRecord compare correctly
     * as plain strings against the cutoff built in deleteOldTrash.
     */
    private final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private final ITreeSqlConnectionProvider connectionProvider;
    private final Storage baseStorage;

    /**
     * Create garbage collector
     * @param connectionProvider Storage connection
     * @param baseStorage Base storage
     */
    @Inject
    public TreeSqlGarbageCollector(ConnectionSource connectionProvider, @Named("BaseStorage") Storage baseStorage) {
        // The cast fails with ClassCastException at construction if the injected ConnectionSource
        // is not an ITreeSqlConnectionProvider.
        this.connectionProvider = (ITreeSqlConnectionProvider)connectionProvider;
        this.baseStorage = baseStorage;
    }

    /**
     * Run garbage collection
     * @param trashRetentionMs Period in milliseconds after which trash records are removed for good
     */
    @Override
    public void collect(long trashRetentionMs) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            // The write lock is held across the whole run and released before the connection
            // closes, because try-with-resources closes resources in reverse order.
            try (ManagedResource writeLock = baseStorage.acquireWriteLock()) {
                LOGGER.debug("Garbage cleaning begins...");
                // commit is reached only when every step finishes without throwing; each step's
                // failure is wrapped in a StorageException whose message names that step.
                connection.beginTransaction();

                // Purging runs before marking; the batch tagged at the end of this run is stamped
                // now, so with a positive retention it is newer than the cutoff and survives this
                // run.
                deleteOldTrash(connection, trashRetentionMs);

                try {
                    LOGGER.debug("Resetting link statuses");
                    // This must run before markRootObjects: it turns every non-trashed link that
                    // is not POSITIVE back to NEGATIVE, including ZERO marks left by the previous
                    // run, so marking starts fresh while POSITIVE links keep their status.
                    resetLinkStatuses(connection);
                }
                catch (Exception ex) {
                    throw new StorageException("Failed to reset link statuses to Default status. ", ex);
                }

                try {
                    LOGGER.debug("Find and mark the status of root objects");
                    markRootObjects(connection);
                }
                catch (Exception ex) {
                    throw new StorageException("Failed to find and mark root objects. ", ex);
                }

                try {
                    LOGGER.debug("Marking reachable objects");
                    markReachableObjects(connection);
                }
                catch (Exception ex) {
                    throw new StorageException("An error occurred while searching for reachable objects. ", ex);
                }

                try {
                    LOGGER.debug("Putting unreachable objects in the trash bin");
                    int count = moveUnreachableToTrash(connection);
                    if (count > 0) {
                        LOGGER.info("Number of unreachable objects added to the trash bin - {}", count);
                    }
                }
                catch (Exception ex) {
                    throw new StorageException("An error occurred while saving objects to be removed to the trash bin. ", ex);
                }

                connection.commit();
                LOGGER.debug("Garbage cleanup finished");
            }
        }
    }

    /**
     * The loop ends because each pass only turns NEGATIVE links into ZERO and never the reverse,
     * so NEGATIVE links run out or a pass updates none. Example: ROOT→A→B→C; root marking sets
     * ROOT→A, the first pass marks A→B, the second marks B→C, and the third returns 0.
     */
    private void markReachableObjects(ITreeSqlConnection connection) {
        // If new references are found, they are checked again, because they can lead to objects (and links)
        // that are also reachable from root objects. Do this until no new links are found.
        while (markReachableLinks(connection) > 0) { /*do nothing*/ }
    }

    /**
     * Links and objects are both selected by deleteId in the ids of old DELETE records; a DELETE
     * record's deleteId equals its own id, so the record itself is removed with its batch.
     */
    private void deleteOldTrash(ITreeSqlConnection connection, long trashRetentionMs) {
        // Remove links and objects previously moved to the trash
        // Only trash records older than the given period are taken.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
        Calendar calendar = Calendar.getInstance();
        // Example: with a 7-day retention the cutoff is the current local time minus 604800000 ms;
        // a batch stamped 8 days ago formats to a smaller string and is purged, while one stamped
        // 6 days ago is kept. Both times use the JVM default time zone.
        calendar.setTimeInMillis(calendar.getTimeInMillis() - trashRetentionMs);
        String backupStartPoint = formatter.format(calendar.getTime());

        // Ids of trash records created before the cutoff
        SelectStatement select = QueryConstruct.selectQuery(
                SelectList.selectDistinct(
                        RowsSourcePlaceHolder.t2()
                                .field("id")
                ),
                QueryConstruct.from(
                        ViewWithoutAlias.view("ANS_OBJ_STORAGE")
                                .as(RowsSourcePlaceHolder.t2())
                ),
                QueryConstruct.where(
                        RowsSourcePlaceHolder.t2().field("type").eq(ObjectType.DELETE.toString())
                                .and(RowsSourcePlaceHolder.t2().field("data").lt(backupStartPoint))
                                .and(RowsSourcePlaceHolder.t2().field("id").notEq(""))
                )
        );

        try {
            LOGGER.debug("Removing links of unreachable objects from the trash bin");
            int count = connection.executeDml(QueryConstruct.delete(
                    QueryConstruct.from("ANS_LINKS"),
                    QueryConstruct.where(
                            QueryConstruct.field("deleteId").in(select)
                    )
            ));
            if (count > 0) {
                LOGGER.info("Number of remote links - {}", count);
            }
        }
        catch (Exception ex) {
            throw new StorageException("Error while deleting references to unreachable objects. ", ex);
        }

        try {
            LOGGER.debug("Removing unreachable objects from the trash bin");
            int count = connection.executeDml(QueryConstruct.delete(
                    QueryConstruct.from("ANS_OBJ_STORAGE"),
                    QueryConstruct.where(
                            QueryConstruct.field("deleteId").in(select)
                    )
            ));
            if (count > 0) {
                LOGGER.info("Number of removed unreachable objects - {}", count);
            }
        }
        catch (Exception ex) {
            throw new StorageException("Error while deleting unreachable objects. ", ex);
        }

        try {
            LOGGER.debug("Removing unreachable props objects from the trash bin");
            // Props and rights are deleted only after the objects, since they match rows whose id
            // is no longer in ANS_OBJ_STORAGE; such orphans are removed whatever left them behind.
            int count = deleteUnreachableProps(connection);
            if (count > 0) {
                LOGGER.info("Number of deleted properties of unreachable objects - {}", count);
            }
        }
        catch (Exception ex) {
            throw new StorageException("An error occurred while deleting properties of unreachable objects. ", ex);
        }

        try {
            LOGGER.debug("Removing unreachable rights objects from the trash bin");
            int count = deleteUnreachableRights(connection);
            if (count > 0) {
                LOGGER.info("Number of deleted rights of unreachable objects - {}", count);
            }
        }
        catch (Exception ex) {
            throw new StorageException("An error occurred while deleting rights of unreachable objects. ", ex);
        }
    }

    private void resetLinkStatuses(ITreeSqlConnection connection) {
        // Links outside the trash get NEGATIVE status unless they are POSITIVE
        connection.executeDml(QueryConstruct.update(
                QueryConstruct.target("ANS_LINKS"),
                QueryConstruct.set(QueryConstruct.fieldValue("status", ComparisonResult.NEGATIVE)),
                QueryConstruct.where(
                        QueryConstruct.field("status").notEq(ComparisonResult.POSITIVE)
                                .and(notDeletedCondition())
                )
        ));
    }

    /**
     * Every link leaving a ROOT or USER object gets ZERO, whatever its previous status or
     * deleteId; these links are the seeds that markReachableLinks spreads from.
     */
    private void markRootObjects(ITreeSqlConnection connection) {
        connection.executeDml(QueryConstruct.update(
                QueryConstruct.target("ANS_LINKS"),
                QueryConstruct.set(QueryConstruct.fieldValue("status", ComparisonResult.ZERO)),
                QueryConstruct.where(
                        QueryConstruct.field("fromId").in(rootObjectsQuery())
                )
        ));
    }

    /**
     * The ids are selected from all of ANS_OBJ_STORAGE, trashed rows included, so properties of
     * objects that are only in the trash stay until those objects are purged.
     */
    private int deleteUnreachableProps(ITreeSqlConnection connection) {
        SelectStatement select = QueryConstruct.selectQuery(
                SelectList.selectDistinct(
                        RowsSourcePlaceHolder.t1()
                                .field("id")
                ),
                QueryConstruct.from(
                        ViewWithoutAlias.view("ANS_OBJ_STORAGE")
                                .as(RowsSourcePlaceHolder.t1())
                )
        );

        return connection.executeDml(QueryConstruct.delete(
                QueryConstruct.from("ANS_OBJ_STORAGE_PROPS"),
                QueryConstruct.where(
                        QueryConstruct.field("id").notIn(select)
                )
        ));
    }

    /**
     * Same rule as deleteUnreachableProps, matched on objId in ANS_OBJ_RIGHTS.
     */
    private int deleteUnreachableRights(ITreeSqlConnection connection) {
        SelectStatement select = QueryConstruct.selectQuery(
                SelectList.selectDistinct(
                        RowsSourcePlaceHolder.t1()
                                .field("id")
                ),
                QueryConstruct.from(
                        ViewWithoutAlias.view("ANS_OBJ_STORAGE")
                                .as(RowsSourcePlaceHolder.t1())
                )
        );

        return connection.executeDml(QueryConstruct.delete(
                QueryConstruct.from("ANS_OBJ_RIGHTS"),
                QueryConstruct.where(
                        QueryConstruct.field("objId").notIn(select)
                )
        ));
    }

    /**
     * One hop of propagation: a NEGATIVE, non-trashed link becomes ZERO when its fromId is the
     * toId of some ZERO link. The returned count of updated rows is the stop condition in
     * markReachableObjects.
     */
    private int markReachableLinks(ITreeSqlConnection connection) {
        SelectStatement select = QueryConstruct.selectQuery(
                SelectList.selectDistinct(
                        RowsSourcePlaceHolder.t1()
                                .field("toId")
                ),
                QueryConstruct.from(
                        ViewWithoutAlias.view("ANS_LINKS")
                                .as(RowsSourcePlaceHolder.t1())
                ),
                QueryConstruct.where(
                        RowsSourcePlaceHolder.t1().field("status").eq(ComparisonResult.ZERO)
                )
        );

        return connection.executeDml(QueryConstruct.update(
                QueryConstruct.target("ANS_LINKS"),
                QueryConstruct.set(QueryConstruct.fieldValue("status", ComparisonResult.ZERO)),
                QueryConstruct
                        .where(
                                QueryConstruct.field("status").eq(ComparisonResult.NEGATIVE)
                                        .and(QueryConstruct.field("fromId").in(select))
                                        .and(notDeletedCondition())
                        )
        ));
    }

    /**
     * Returns the number of objects newly tagged; links and the DELETE record are written only
     * when that count is above zero, so a run with nothing unreachable creates no empty batch.
     */
    private int moveUnreachableToTrash(ITreeSqlConnection connection) {
        SelectStatement select = QueryConstruct.selectQuery(
                SelectList.select(
                        RowsSourcePlaceHolder.t1()
                                .field("toId")
                ),
                QueryConstruct.from(
                        ViewWithoutAlias.view("ANS_LINKS")
                                .as(RowsSourcePlaceHolder.t1())
                ),
                QueryConstruct.where(
                        RowsSourcePlaceHolder.t1().field("status").eq(ComparisonResult.ZERO)
                )
        );

        // A fresh UUID per run groups this run's objects, links and DELETE record into one batch
        // that deleteOldTrash later removes together.
        String deleteKey = UUID.randomUUID().toString();

        // An object is placed in the trash if it is not reachable through marked links,
        // is not of a protected type and is not in the trash yet.
        int count = connection.executeDml(QueryConstruct.update(
                QueryConstruct.target("ANS_OBJ_STORAGE"),
                QueryConstruct.set(QueryConstruct.fieldValue("deleteId", deleteKey)),
                QueryConstruct.where(
                        QueryConstruct.field("id").notIn(select)
                                .and(QueryConstruct.field("type").notEq(ObjectType.ROOT.toString()))
                                .and(QueryConstruct.field("type").notEq(ObjectType.DELETE.toString()))
                                .and(QueryConstruct.field("type").notEq(ObjectType.USER.toString()))
                                .and(QueryConstruct.field("type").notEq(ObjectType.ADDITIONAL_DATASOURCE.toString()))
                                .and(QueryConstruct.field("type").notEq(ObjectType.TILE_SERVER.toString()))
                                .and(QueryConstruct.field("deleteId").eq(""))
                )
        ));

        // Unmarked links go to the trash as well, and a trash record is added
        if (count > 0) {
            // Every non-trashed link whose status is not ZERO gets the same key, POSITIVE links
            // included.
            CompareExpression linkNotDeleted = notDeletedCondition();
            connection.executeDml(QueryConstruct.update(
                    QueryConstruct.target("ANS_LINKS"),
                    QueryConstruct.set(QueryConstruct.fieldValue("deleteId", deleteKey)),
                    QueryConstruct.where(
                            linkNotDeleted.and(QueryConstruct.field("status").notEq(ComparisonResult.ZERO))
                    )
            ));

            // The record is added after the tagging, and its deleteId equals its id, which lets
            // deleteOldTrash purge it together with its batch.
            addTrashRecord(connection, deleteKey);
        }

        return count;
    }

    /**
     * Inserts a DELETE-type object whose data holds the current local time in DATE_PATTERN, with
     * empty owner and dataVersion.
     */
    private void addTrashRecord(ITreeSqlConnection connection, String deleteKey) {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String trashedAt = dateFormat.format(calendar.getTime());

        connection.executeDml(QueryConstruct.insert(
                QueryConstruct.into("ANS_OBJ_STORAGE"),
                QueryConstruct.columns(Arrays.asList(
                        ShortNameUtil.sysEnName("id"),
                        ShortNameUtil.sysEnName("type"),
                        ShortNameUtil.sysEnName("data"),
                        ShortNameUtil.sysEnName("owner"),
                        ShortNameUtil.sysEnName("deleteId"),
                        ShortNameUtil.sysEnName("dataVersion")
                )),
                QueryConstruct.constants(Arrays.asList(
                        deleteKey,
                        ObjectType.DELETE.toString(),
                        trashedAt, "",
                        deleteKey,
                        ""
                ))
        ));
    }

    /**
     * An empty deleteId marks a row as not in the trash; the purge, reset, propagation and tagging
     * queries all rely on this.
     */
    private CompareExpression notDeletedCondition() {
        return QueryConstruct.field("deleteId").eq("");
    }

    /**
     * USER objects count as roots for marking, and moveUnreachableToTrash also exempts them from
     * tagging by type.
     */
    private SelectStatement rootObjectsQuery() {
        return QueryConstruct.selectQuery(
                SelectList.selectDistinct(QueryConstruct.field("id")),
                QueryConstruct.from("ANS_OBJ_STORAGE"),
                QueryConstruct.where(
                        QueryConstruct.field("type").eq(ObjectType.ROOT.toString())
                                .or(QueryConstruct.field("type").eq(ObjectType.USER.toString()))
                )
        );
    }
}
