/*
 * Stores objects in TreeSQL views: each object has one row in the object storage view, whose
 * columns are its fixed fields, plus one row per other property in a props view keyed by id and
 * prop name. Every public operation opens a connection and takes a read or write lock under one
 * shared lock id; writes are built as lists of DML statements and run as a batch, most inside a
 * transaction. Before writing, objects pass validation, a write-access check against the rights
 * view and, for existing rows, a version check. Four instance flags can switch these checks and
 * link notifications off until the returned guard is closed. The link repository appends link
 * statements to the same batch, and the ids it reports as changed are handed back to it after
 * commit.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectLinks;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.internal.ComparisonResult;
import com.e1c.g5rt.ans.core.storage.internal.Direction;
import com.e1c.g5rt.ans.core.storage.internal.SequenceCounter;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedException;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedObjectException;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedObjectMessageException;
import com.e1c.g5rt.ans.core.storage.treesql.filter.Filter;
import com.e1c.g5rt.ans.core.storage.treesql.filter.FilterBuilder;
import com.e1c.g5rt.ans.core.storage.treesql.filter.FilterResult;
import com.e1c.g5rt.ans.core.storage.treesql.marshaller.MarshallerRegistry;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.internal.SourceRegistry;
import com.e1c.g5rt.ans.core.designtime.common.AnalyticsSchema;
import com.e1c.g5rt.ans.core.designtime.common.ITreeSqlConnectionProvider;
import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
import com.e1c.g5rt.ans.core.storage.internal.IMessages;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the four check flags as plain fields, so a suspension affects every call made
 * on this instance until its guard is closed, not just the caller's own calls.
 */
public class TreeSqlObjectStorage implements Storage {
    private static final String LOGGER_NAME = "ans.storage";
    private static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * Gives a fresh TreeSQL connection per public call; each call closes its connection through
     * try-with-resources.
     */
    private final ITreeSqlConnectionProvider connectionProvider;
    private final LinkRepository linkRepository;
    /**
     * Supplies the read and write locks, both keyed by STORAGE_LOCK_ID.
     */
    private final ObjectLookup lockProvider;
    private final AuthManager authContext;
    private final MarshallerRegistry marshaller;
    /**
     * While true, checkWriteAccess queries owner and rights; suspendRightsCheck clears it and only
     * closing the returned guard sets it back.
     */
    private boolean rightsCheckEnabled = true;
    /**
     * While true, checkVersion compares baseDataVersion with the stored dataVersion before replace
     * and patch.
     */
    private boolean versionCheckEnabled = true;
    private boolean validationEnabled = true;
    /**
     * While true, save and patch pass the changed link ids to linkRepository.verifyObjectsExist
     * after commit.
     */
    private boolean notificationEnabled = true;
    /**
     * A single lock key for the whole storage, so readers and writers of any object contend on the
     * same lock regardless of object id.
     */
    private static final UUID STORAGE_LOCK_ID = UUID.fromString("387A839C-933D-4C58-BDEE-9E656CBBD638");
    /**
     * Returned as the storage name and written as fromId of every link that attaches an object to
     * the root.
     */
    private static final String STORAGE_ID = "EA55DD2A-FA15-4F08-A550-6F3DE6A95E1A";
    /**
     * Objects whose type property equals one of these strings skip the write-access check
     * entirely.
     */
    private static final Set<String> ROOT_SKIP_TYPES = Set.of(ObjectType.TILE_SERVER.toString());
    /**
     * Column defaults for full writes: insertObject and replaceObject put an empty string into
     * these columns when the object lacks the property, so a replace without deleteId stores ""
     * and the row counts as not deleted; patch passes no defaults and leaves such columns
     * unchanged.
     */
    static final Map<String, String> DEFAULT_PROPERTIES = Map.of(
        "deleteId", "",
        "dataVersion", "",
        "baseDataVersion", "");

    /**
     * The injected connection source must also implement ITreeSqlConnectionProvider and the query
     * executor must be a SourceRegistry; otherwise the casts below throw ClassCastException during
     * construction.
     */
    @Inject
    public TreeSqlObjectStorage(ConnectionSource connectionSource,
            LinkRepository linkRepository,
            ObjectLookup lockProvider,
            AuthManager authContext,
            QueryExecutor queryExecutor) {
        this.connectionProvider = (ITreeSqlConnectionProvider)connectionSource;
        this.linkRepository = linkRepository;
        this.lockProvider = lockProvider;
        this.authContext = authContext;
        this.marshaller = new MarshallerRegistry((SourceRegistry)queryExecutor);
    }

    /**
     * Works in three passes under one read lock: resolve the ids matching the selector, load the
     * fixed columns of those ids that the field filter accepts, then load extra properties from
     * the props view and attach them by id. The selector is cast to Filter without a check, so
     * another ObjectSelector type throws ClassCastException.
     */
    @Override
    public Iterable<StorageObject> select(ObjectSelector selector, FieldFilter fieldFilter) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource readLock = acquireReadLock()) {
                Filter treeFilter = (Filter)selector;
                // Plain names of the fixed columns; any property whose name is not in this set is
                // stored in the props view instead.
                Set<String> viewFields = StreamSupport.stream(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getFields())
                    .map(field -> field.getName().getNamePlain()).collect(Collectors.toSet());
                String idField = "id";
                List<String> fields = new ArrayList<>();
                // id is selected first even when the field filter rejects it, because every row is
                // keyed by it when building objects.
                fields.add("id");
                List<String> dbFilter = StreamSupport.stream(viewFields)
                    .filter((String field) -> !field.equals(idField) && fieldFilter.accepts(field))
                    .collect(Collectors.toUnmodifiableList());
                fields.addAll(dbFilter);
                // selectIds already drops deleted rows; the main query repeats the not-deleted
                // condition over the same ids.
                Collection<String> ids = selectIds(connection, treeFilter);
                // Keyed by id so that props rows from the second query can find their object;
                // being a HashMap, the returned order does not follow the order of the ids.
                Map<String, StorageObject> objects = new HashMap<>();
                try (ITreeSqlRowSet rowSet = connection.executeQuery(
                        QueryConstruct.selectQuery(
                            SelectList.select(RowsSourcePlaceHolder.t1().fields(fields)),
                            QueryConstruct.from(
                                    ViewWithoutAlias.view(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName())
                                            .as(RowsSourcePlaceHolder.t1())),
                            QueryConstruct.where(
                                    RowsSourcePlaceHolder.t1().field("id").inValues(ids)
                                            .and(notDeletedCondition()))))) {
                        for (Iterator<ITreeSqlRow> it = rowSet.iterator(); it.hasNext(); ) {
                            ITreeSqlRow row = it.next();
                            String id = row.getString("id");
                            StorageObject object = new StorageObject(id);
                            // Only accepted fixed columns are copied; id is set through the
                            // constructor and not again as a property.
                            for (String property : dbFilter) {
                                object.setProperty(property, row.getString(property));
                            }
                            objects.put(id, object);
                        }
                }
                // Requested fields that are not fixed columns; when present they restrict the
                // props query to those prop names.
                List<String> includedProps = StreamSupport.stream(fieldFilter.getIncludedFields())
                    .filter(p -> !viewFields.contains(p)).collect(Collectors.toList());
                // If every included field is a fixed column, for example included {a} where a is a
                // view column, the list is empty while the include set is not, so no props are
                // needed and the props query is skipped. An empty include set instead falls
                // through and loads every prop of the selected ids.
                if (includedProps.isEmpty() && !fieldFilter.getIncludedFields().isEmpty()) {
                    return objects.values();
                }
                // Props rows are filtered by the same id list; they carry no deleteId, so deletion
                // is handled only by which ids reached the list.
                IExpression propsFilter = RowsSourcePlaceHolder.t1().field("id").inValues(ids);
                if (!includedProps.isEmpty()) {
                    propsFilter = propsFilter.and(RowsSourcePlaceHolder.t1().field("prop")
                        .inValues(includedProps));
                }
                // The props view columns are re-read into the same list variable; the first
                // query's column list is no longer needed.
                fields = StreamSupport.stream(AnalyticsSchema.ANS_OBJ_STORAGE_PROPS_VIEW.getFields())
                    .map(field -> field.getName().getNamePlain()).collect(Collectors.toList());
                try (ITreeSqlRowSet rowSet = connection.executeQuery(
                            QueryConstruct.selectQuery(
                                    SelectList.select(RowsSourcePlaceHolder.t1()
                                    .fields(fields)),
                                    QueryConstruct.from(
                                            ViewWithoutAlias.view(AnalyticsSchema.ANS_OBJ_STORAGE_PROPS_VIEW.getName())
                                                    .as(RowsSourcePlaceHolder.t1())),
                                    QueryConstruct.where(propsFilter)))) {
                    for (Iterator<ITreeSqlRow> it = rowSet.iterator(); it.hasNext(); ) {
                        ITreeSqlRow row = it.next();
                        String property = row.getString("prop");
                        // Excluded names are dropped on the client side after the query rather
                        // than in the WHERE clause.
                        if (fieldFilter.getExcludedFields().contains(property)) {
                            continue;
                        }
                        StorageObject object = objects.get(row.getString("id"));
                        object.setProperty(property, row.getString("value"));
                    }
                }
                // Link lists are computed through the marshaller only when "links" or
                // "reverseLinks" appears in the excluded field set, and each flag fills only its
                // own list on each object.
                boolean linksNeeded = fieldFilter.getExcludedFields().contains("links");
                boolean reverseLinksNeeded = fieldFilter.getExcludedFields().contains("reverseLinks");
                if (linksNeeded || reverseLinksNeeded) {
                    for (StorageObject object : objects.values()) {
                        ObjectLinks links = marshaller.marshal(object);
                        if (linksNeeded) {
                            object.setLinks(links.getLinks());
                        }
                        if (reverseLinksNeeded) {
                            object.setReverseLinks(links.getReverseLinks());
                        }
                    }
                }
                return objects.values();
            }
        }
    }

    @Override
    public String getStorageName() {
        return STORAGE_ID;
    }

    /**
     * Upserts each object in one transaction: an id that already has a row, deleted or not, is
     * replaced in full, and any other id is inserted. Validation, access and version checks can
     * throw partway through the loop, before commit is reached. Changed link ids are handed to the
     * link repository only after commit and only while notifications are on.
     */
    @Override
    public void save(Iterable<StorageObject> objects) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource writeLock = acquireWriteLock()) {
                Set<String> changedIds = new HashSet<>();
                connection.beginTransaction();
                for (StorageObject object : objects) {
                    logOperation("put", object.getId());
                    // existsById ignores deleteId, so saving over a deleted object replaces its
                    // row, and the DEFAULT_PROPERTIES default resets deleteId to empty unless the
                    // object carries one.
                    if (existsById(connection, object.getId())) {
                        changedIds.addAll(replaceObject(connection, object, true));
                    } else {
                        changedIds.addAll(insertObject(connection, object, true));
                    }
                }
                connection.commit();
                if (notificationEnabled) {
                    linkRepository.verifyObjectsExist(changedIds);
                }
            }
        }
    }

    /**
     * Same upsert as save but with buildLinks false, so no link statements are built and nothing
     * is notified; the null that insert and replace return in that mode is discarded.
     */
    @Override
    public void saveWithoutLinks(Iterable<StorageObject> objects) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource writeLock = acquireWriteLock()) {
                connection.beginTransaction();
                for (StorageObject object : objects) {
                    logOperation("putNoLinks", object.getId());
                    if (existsById(connection, object.getId())) {
                        replaceObject(connection, object, false);
                    } else {
                        insertObject(connection, object, false);
                    }
                }
                connection.commit();
            }
        }
    }

    /**
     * Partial update in one transaction: only ids that exist and are not deleted are updated,
     * others are skipped without error. Unlike save, fixed columns the object lacks keep their
     * stored values and props the object lacks stay in place.
     */
    @Override
    public void patch(Iterable<StorageObject> objects) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource writeLock = acquireWriteLock()) {
                Set<String> changedIds = new HashSet<>();
                connection.beginTransaction();
                for (StorageObject object : objects) {
                    logOperation("patch", object.getId());
                    if (existsActiveById(connection, object.getId())) {
                        changedIds.addAll(updateObject(connection, object));
                    }
                }
                connection.commit();
                if (notificationEnabled) {
                    linkRepository.verifyObjectsExist(changedIds);
                }
            }
        }
    }

    /**
     * Resolves ids with the same filter logic as select, then hands them to deleteByIds, which
     * opens its own connection and takes the write lock again while this one is still held.
     */
    @Override
    public void deleteBySelector(ObjectSelector selector) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource writeLock = acquireWriteLock()) {
                deleteByIds(selectIds(connection, (Filter)selector));
            }
        }
    }

    /**
     * Checks write access for every id before logging or deleting anything, so one denied id makes
     * the whole call throw with nothing removed.
     */
    @Override
    public void deleteByIds(Collection<String> ids) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource writeLock = acquireWriteLock()) {
                for (String id : ids) {
                    checkWriteAccess(connection, id, "");
                }
                for (String id : ids) {
                    logOperation("delete", id);
                }
                // One unaliased id field expression serves both deletes, since both views key
                // their rows by id.
                FieldExpression idField = QueryConstruct.field(ShortNameUtil.sysEnName("id"));
                List<IDmlStatement> statements = new ArrayList<>(2);
                // Rows are physically deleted from both views rather than marked through deleteId;
                // rows in the links view are not touched here.
                statements.add(QueryConstruct.delete(
                    QueryConstruct.from(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName()),
                    QueryConstruct.where(idField.inValues(ids))));
                statements.add(QueryConstruct.delete(
                    QueryConstruct.from(AnalyticsSchema.ANS_OBJ_STORAGE_PROPS_VIEW.getName()),
                    QueryConstruct.where(idField.inValues(ids))));
                // Both deletes run in one transaction, so the main rows and their props rows are
                // removed together.
                connection.beginTransaction();
                connection.executeDmlBatch(statements);
                connection.commit();
            }
        }
    }

    /**
     * Adds one link row per id from the storage root id, with status ZERO, forward direction and
     * an empty deleteId. Empty input returns before any connection or lock is taken, and the batch
     * runs without an explicit transaction.
     */
    @Override
    public void linkToRoot(Collection<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource readLock = acquireReadLock()) {
                String storageId = getStorageName();
                List<IDmlStatement> statements = new ArrayList<>(ids.size() + 1);
                for (String id : ids) {
                    logOperation("linkToRoot", id);
                    statements.add(QueryConstruct.insert(
                        QueryConstruct.into(AnalyticsSchema.ANS_LINKS_VIEW.getName()),
                        QueryConstruct.columns(
                            new String[] {"fromId", "toId", "status", "linkType", "deleteId" }),
                        QueryConstruct.constants(
                            Arrays.asList(
                                storageId, id, ComparisonResult.ZERO, Direction.FORWARD.getValue(), "")
                        )));
                }
                connection.executeDmlBatch(statements);
            }
        }
    }

    /**
     * Checks write access for each id, then removes all root links to those ids with a single
     * delete; links to them from other sources stay.
     */
    @Override
    public void unlinkFromRoot(Collection<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource readLock = acquireReadLock()) {
                // Logging and the access check share one loop, so ids before a denied one are
                // logged even though nothing is deleted.
                for (String id : ids) {
                    logOperation("unlinkFromRoot", id);
                    checkWriteAccess(connection, id, "");
                }
                String storageId = getStorageName();
                IDmlStatement statement = QueryConstruct.delete(
                    QueryConstruct.from(AnalyticsSchema.ANS_LINKS_VIEW.getName()),
                    QueryConstruct.where(Expressions.and(
                        QueryConstruct.field("fromId").eq(Expressions.constant(storageId)),
                        QueryConstruct.field("toId").inValues(ids))));
                connection.executeDml(statement);
            }
        }
    }

    /**
     * True only when the id has a row whose deleteId is empty; the read lock is taken inside
     * existsByExpression.
     */
    @Override
    public boolean hasObject(String id) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            IExpression idFilter = RowsSourcePlaceHolder.t1().field("id")
            .eq(id).and(notDeletedCondition());
            return existsByExpression(connection, idFilter);
        }
    }

    /**
     * Same test as hasObject but on the caller's connection, so patch runs it inside its open
     * transaction.
     */
    private boolean existsActiveById(ITreeSqlConnection connection, String id) {
        IExpression idFilter = RowsSourcePlaceHolder.t1().field("id")
            .eq(id).and(notDeletedCondition());
        return existsByExpression(connection, idFilter);
    }

    /**
     * Counts non-deleted rows; the result is true only when a first row exists and holds zero, so
     * a result with no row at all counts as not empty.
     */
    @Override
    public boolean isEmpty() {
        try (ITreeSqlConnection connection = connectionProvider.getConnection();
            ManagedResource readLock = acquireReadLock();
            ITreeSqlRowSet rowSet = connection.executeQuery(QueryConstruct.selectQuery(
                SelectList.select(Expressions.countAll()),
                QueryConstruct.from(
                    ViewWithoutAlias.view(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName())
                        .as(RowsSourcePlaceHolder.t1())),
                QueryConstruct.where(notDeletedCondition())))) {
            Iterator<ITreeSqlRow> iterator = rowSet.iterator();
            return iterator.hasNext() && iterator.next().getNumber(0).intValue() == 0;
        }
    }

    /**
     * Public so callers can hold the storage write lock across several operations; the internal
     * write paths take it themselves.
     */
    @Override
    public ManagedResource acquireWriteLock() {
        return lockProvider.acquireWriteLock(STORAGE_LOCK_ID);
    }

    /**
     * Reads distinct (objId, rightType, allowedId) rows for one object; rightType is stored as the
     * enum ordinal and mapped back through AccessType.fromIndex.
     */
    @Override
    public List<Right> getRights(String id) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource readLock = acquireReadLock()) {
                SelectStatement statement = QueryConstruct.selectQuery(
                    SelectList.selectDistinct(
                        QueryConstruct.field(ShortNameUtil.sysEnName("objId")),
                        QueryConstruct.field(ShortNameUtil.sysEnName("rightType")),
                        QueryConstruct.field(ShortNameUtil.sysEnName("allowedId"))),
                    QueryConstruct.from(AnalyticsSchema.ANS_RIGHTS_VIEW.getName()),
                    QueryConstruct.where(QueryConstruct.field("objId").eq(id)));
                List<Right> result = new ArrayList<>();
                try (ITreeSqlRowSet rowSet = connection.executeQuery(statement)) {
                    for (Iterator<ITreeSqlRow> it = rowSet.iterator(); it.hasNext(); ) {
                        ITreeSqlRow row = it.next();
                        Right right = new Right();
                        right.objId = row.getString("objId");
                        right.rightType = AccessType.fromIndex((row.getNumber("rightType")).intValue());
                        right.allowedId = row.getString("allowedId");
                        result.add(right);
                    }
                }
                return result;
            }
        }
    }

    /**
     * Replaces every right of objId in one transaction: a delete of the existing rows, then one
     * insert per entry. An empty list just clears the rights.
     */
    @Override
    public void setRights(String objId, List<Right> rights) {
        try (ITreeSqlConnection connection = connectionProvider.getConnection()) {
            try (ManagedResource writeLock = acquireWriteLock()) {
                List<IDmlStatement> statements = new ArrayList<>();
                statements.add(QueryConstruct.delete(
                    QueryConstruct.from(AnalyticsSchema.ANS_RIGHTS_VIEW.getName()),
                    QueryConstruct.where(QueryConstruct.field("objId").eq(objId))));
                for (Right right : rights) {
                    // Each inserted row takes objId from the Right itself rather than from the
                    // parameter, and rightType is stored as its ordinal, matching the read in
                    // getRights.
                    statements.add(QueryConstruct.insert(
                        QueryConstruct.into(AnalyticsSchema.ANS_RIGHTS_VIEW.getName()),
                        QueryConstruct.columns(
                            Arrays.asList(
                                ShortNameUtil.sysEnName("objId"),
                                ShortNameUtil.sysEnName("rightType"),
                                ShortNameUtil.sysEnName("allowedId"))),
                                QueryConstruct.constants(
                                    Arrays.asList(right.objId, right.rightType.ordinal(), right.allowedId))));
                }
                connection.beginTransaction();
                connection.executeDmlBatch(statements);
                connection.commit();
            }
        }
    }

    /**
     * Turns the rights check off for this instance until the guard is closed. Closing sets the
     * flag to true rather than to its earlier value, so with nested suspensions the first close
     * already re-enables the check.
     */
    @Override
    public ManagedResource suspendRightsCheck() {
        rightsCheckEnabled = false;
        return new RunnableGuard(this::restoreRightsCheck);
    }

    /**
     * Same pattern for the version check: the guard's close sets the flag back to true.
     */
    @Override
    public ManagedResource suspendVersionCheck() {
        versionCheckEnabled = false;
        return new RunnableGuard(this::restoreVersionCheck);
    }

    /**
     * Same pattern for validateObject: the guard's close sets the flag back to true.
     */
    @Override
    public ManagedResource suspendValidation() {
        validationEnabled = false;
        return new RunnableGuard(this::restoreValidation);
    }

    /**
     * Same pattern for post-commit link notification in save and patch: the guard's close sets the
     * flag back to true.
     */
    @Override
    public ManagedResource suspendNotifications() {
        notificationEnabled = false;
        return new RunnableGuard(this::restoreNotification);
    }

    private void restoreRightsCheck() {
        rightsCheckEnabled = true;
    }

    private void restoreVersionCheck() {
        versionCheckEnabled = true;
    }

    private void restoreValidation() {
        validationEnabled = true;
    }

    private void restoreNotification() {
        notificationEnabled = true;
    }

    /**
     * Accepts the write when the stored row for id has dataVersion equal to the given version or
     * is marked deleted. Otherwise it loads the current object through select, without blobId, and
     * throws with that object's data. Example: stored dataVersion "5" with baseDataVersion "4"
     * matches no row, so the call throws.
     */
    private void checkVersion(ITreeSqlConnection connection, String id, String type, String version) {
        if (!versionCheckEnabled) {
            return;
        }
        try (ManagedResource readLock = acquireReadLock()) {
            SelectStatement statement = QueryConstruct.selectQuery(
                SelectList.selectDistinct(
                    QueryConstruct.field("id")),
                    QueryConstruct.from(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName()),
                    QueryConstruct.where(QueryConstruct.field("id").eq(id)
                        .and(QueryConstruct.field("dataVersion").eq(version)
                        .or(QueryConstruct.field("deleteId").notEq(""))))
                    );
            // True when no row matched: the stored version differs and the row is not deleted.
            boolean versionIsNotBase;
            try (ITreeSqlRowSet rowSet = connection.executeQuery(statement)) {
                versionIsNotBase = !rowSet.iterator().hasNext();
            }
            if (versionIsNotBase) {
                FilterBuilder builder = new FilterBuilder();
                // The type condition narrows the lookup to an object of the same type as the one
                // being written.
                Filter filter = builder.and(
                    builder.idIn(id),
                    builder.valuesIn("type", type));
                StorageObject currentObject = select(
                    filter, new FieldFilter(Set.of(), Set.of("blobId"))).iterator().next();
                throw new TypedObjectMessageException(
                    IMessages.Messages.they_can_not_change_version_data_that_is_different_from_current_one(),
                    type, currentObject.toMap(true));
            }
        }
    }

    /**
     * Rejects an object whose originalId equals its own id, or whose id has no dot and carries
     * active or displayModeEnable. Example: id "a" with active set throws, while id "a.b" with
     * active set passes. The exception carries the object's type and data.
     */
    private void validateObject(StorageObject object) {
        if (!validationEnabled) {
            return;
        }
        String id = object.getId();
        boolean dotted = id.contains(".");
        if (Objects.equals(object.getProperty("originalId"), id)
            || !dotted && object.getProperty("active") != null
            || !dotted && object.getProperty("displayModeEnable") != null) {
            String type = object.getProperty("type");
            throw new TypedObjectException(type, object.toMap(true));
        }
    }

    /**
     * Matches deleted rows too, unlike existsActiveById; save relies on this to choose replace
     * over insert.
     */
    private boolean existsById(ITreeSqlConnection connection, String id) {
        return existsByExpression(connection, RowsSourcePlaceHolder.t1().field("id").eq(id));
    }

    /**
     * Takes its own read lock around the query; only whether a first distinct id row exists
     * matters.
     */
    private boolean existsByExpression(ITreeSqlConnection connection, IExpression filterExpression) {
        try (ManagedResource readLock = acquireReadLock();
            ITreeSqlRowSet rowSet = connection.executeQuery(
        QueryConstruct.selectQuery(
            SelectList.selectDistinct(
                RowsSourcePlaceHolder.t1().field("id")),
                QueryConstruct.from(
                    ViewWithoutAlias.view("ANS_OBJ_STORAGE").as(RowsSourcePlaceHolder.t1())),
                QueryConstruct.where(
                    filterExpression
                )
            ))) {
            return rowSet.iterator().hasNext();
        }
    }

    /**
     * Looks up the props row for id and prop name, joined to the main row so that the not-deleted
     * condition, which refers to t1, applies; updateObject uses the result to choose between
     * inserting and updating a prop.
     */
    private boolean hasProperty(ITreeSqlConnection connection, String id, String property) {
        try (ITreeSqlRowSet rowSet = connection.executeQuery(QueryConstruct.selectQuery(
                SelectList.select(RowsSourcePlaceHolder.t2().field("id")),
                QueryConstruct.from(ViewWithoutAlias.view("ANS_OBJ_STORAGE_PROPS").as(RowsSourcePlaceHolder.t2())
                          .leftJoin(ViewWithoutAlias.view("ANS_OBJ_STORAGE").as(RowsSourcePlaceHolder.t1()))
                                   .on(RowsSourcePlaceHolder.t2().field("id")
                                   .eq(RowsSourcePlaceHolder.t1().field("id")))),
                QueryConstruct.where(RowsSourcePlaceHolder.t2().field(ShortNameUtil.sysEnName("id")).eq(id)
                        .and(RowsSourcePlaceHolder.t2().field("prop").eq(property))
                        .and(notDeletedCondition()))
                ))) {
            return rowSet.iterator().hasNext();
        }
    }

    /**
     * Builds one insert for the main row with id plus each fixed column that has a value or a
     * default, then one props insert per remaining property, and optionally link statements. All
     * of them run as one batch on the caller's transaction. Returns the ids reported by link
     * building, or null when buildLinks is false.
     */
    private Set<String> insertObject(ITreeSqlConnection connection, StorageObject object, boolean buildLinks) {
        validateObject(object);
        checkWriteAccess(connection, object.getId(), object.getProperty("type"));
        Map<ShortName, String> nonNullProps = collectProperties(object, DEFAULT_PROPERTIES);
        Map<String, String> blobProps = extraProperties(object);
        List<ShortName> names = new ArrayList<>();
        names.add(ShortNameUtil.sysEnName("id"));
        List<String> values = new ArrayList<>();
        values.add(object.getId());
        for (Map.Entry<ShortName, String> prop : nonNullProps.entrySet()) {
            names.add(prop.getKey());
            values.add(prop.getValue());
        }
        List<IDmlStatement> statements = new ArrayList<>(blobProps.size() + 1);
        statements.add(QueryConstruct.insert(
            QueryConstruct.into(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName()),
            QueryConstruct.columns(names),
            QueryConstruct.constants(values)
        ));
        // Props rows are queued after the main row insert, so both reach the database in one
        // batch.
        addProperties(object, blobProps, statements);
        if (buildLinks) {
            // Link statements are appended to the same list, so they run in the same batch after
            // the object rows.
            Set<String> changedIds = linkRepository.buildLinkStatements(object, statements);
            connection.executeDmlBatch(statements);
            return changedIds;
        } else {
            connection.executeDmlBatch(statements);
            return null;
        }
    }

    private void addProperties(StorageObject object, Map<String, String> properties, List<IDmlStatement> statements) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            addProperty(object, property.getKey(), property.getValue(), statements);
        }
    }

    private void addProperty(StorageObject object, String property, String value, List<IDmlStatement> statements) {
        statements.add(QueryConstruct.insert(
            QueryConstruct.into(AnalyticsSchema.ANS_OBJ_STORAGE_PROPS_VIEW.getName()),
            QueryConstruct.columns(new String[] {"id", "prop", "value" }),
            QueryConstruct.constants(Arrays.asList(object.getId(), property, value))
        ));
    }

    /**
     * Patch semantics: only fixed columns the object carries are set, with no defaults, and each
     * extra prop is inserted or updated on its own; stored props the object lacks are kept. Links
     * are always rebuilt, and their changed ids are returned.
     */
    private Set<String> updateObject(ITreeSqlConnection connection, StorageObject object) {
        validateObject(object);
        checkWriteAccess(connection, object.getId(), object.getProperty("type"));
        checkVersion(connection, object.getId(),
            object.getProperty("type"), object.getProperty("baseDataVersion"));
        Map<ShortName, String> nonNullProps = collectProperties(object, null);
        Map<String, String> blobProps = extraProperties(object);
        List<SetExpressionsFieldValue> assignments = new ArrayList<>();
        for (Map.Entry<ShortName, String> prop : nonNullProps.entrySet()) {
            assignments.add(QueryConstruct.fieldValue(prop.getKey(), prop.getValue()));
        }
        List<IDmlStatement> statements = new ArrayList<>(blobProps.size());
        // When the object has no fixed column values the main row update is left out, since it
        // would have an empty SET list.
        if (!assignments.isEmpty()) {
            statements.add(QueryConstruct.update(
                QueryConstruct.target(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName()),
                QueryConstruct.set(assignments),
                QueryConstruct.where(QueryConstruct.field("id").eq(object.getId()))
            ));
        }
        for (Map.Entry<String, String> prop : blobProps.entrySet()) {
            // One query per extra property decides insert versus update, so a patch with n extra
            // props runs n lookups before the batch.
            if (!hasProperty(connection, object.getId(), prop.getKey())) {
                addProperty(object, prop.getKey(), prop.getValue(), statements);
            } else {
                statements.add(QueryConstruct.update(
                    QueryConstruct.target(AnalyticsSchema.ANS_OBJ_STORAGE_PROPS_VIEW.getName()),
                    QueryConstruct.set(QueryConstruct.fieldValue("value", prop.getValue())),
                    QueryConstruct.where(QueryConstruct.field("id").eq(object.getId())
                               .and(QueryConstruct.field("prop").eq(prop.getKey()))
                   )
                ));
            }
        }
        Set<String> changedIds = linkRepository.buildLinkStatements(object, statements);
        connection.executeDmlBatch(statements);
        return changedIds;
    }

    /**
     * Full replace: main row columns are overwritten with the object's values or with the
     * DEFAULT_PROPERTIES empties, and every props row of the id is deleted and reinserted from the
     * object.
     */
    private Set<String> replaceObject(ITreeSqlConnection connection, StorageObject object, boolean buildLinks) {
        validateObject(object);
        checkWriteAccess(connection, object.getId(), object.getProperty("type"));
        checkVersion(connection, object.getId(),
            object.getProperty("type"), object.getProperty("baseDataVersion"));
        Map<ShortName, String> nonNullProps = collectProperties(object, DEFAULT_PROPERTIES);
        Map<String, String> blobProps = extraProperties(object);
        List<SetExpressionsFieldValue> values = new ArrayList<>();
        for (Map.Entry<ShortName, String> prop : nonNullProps.entrySet()) {
            values.add(QueryConstruct.fieldValue(prop.getKey(), prop.getValue()));
        }
        List<IDmlStatement> statements = new ArrayList<>(blobProps.size() + 1);
        statements.add(QueryConstruct.update(
            QueryConstruct.target(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName()),
            QueryConstruct.set(values),
            QueryConstruct.where(QueryConstruct.field("id").eq(object.getId()))
        ));
        // The delete sits before the prop inserts in the batch; in the other order it would remove
        // the freshly added props.
        statements.add(QueryConstruct.delete(
            QueryConstruct.from(AnalyticsSchema.ANS_OBJ_STORAGE_PROPS_VIEW.getName()),
                      QueryConstruct.where(QueryConstruct.field("id").eq(object.getId()))
        ));
        addProperties(object, blobProps, statements);
        if (buildLinks) {
            Set<String> changedIds = linkRepository.buildLinkStatements(object, statements);
            connection.executeDmlBatch(statements);
            return changedIds;
        } else {
            connection.executeDmlBatch(statements);
            return null;
        }
    }

    /**
     * Maps each fixed column of the storage view to the object's value, falling back to defaults
     * when a map is given. Example: with DEFAULT_PROPERTIES and no dataVersion on the object,
     * dataVersion maps to ""; with null defaults the column is left out and the update keeps its
     * stored value.
     */
    private Map<ShortName, String> collectProperties(StorageObject object, Map<String, String> defaults) {
        List<ShortName> names = StreamSupport.stream(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getFields())
            .map(field -> field.getName()).collect(Collectors.toList());
        Map<ShortName, String> nonNullProps = new HashMap<>();
        for (ShortName name : names) {
            // Keys stay as column ShortNames for the DML builders, while the object is looked up
            // by the plain name taken from the qualified name.
            String propName = ShortNameUtil.getQName(name).getName();
            String value = object.getProperty(propName);
            if (value != null) {
                nonNullProps.put(name, value);
            } else if (defaults != null && defaults.containsKey(propName)) {
                nonNullProps.put(name, defaults.get(propName));
            }
        }
        return nonNullProps;
    }

    /**
     * Every visible property whose name is not a fixed column goes to the props view; the split
     * uses the same column names as collectProperties, so no property lands in both places.
     */
    private Map<String, String> extraProperties(StorageObject object) {
        Set<String> propNames = StreamSupport.stream(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getFields())
            .map(field -> ShortNameUtil.getQName(field.getName()).getName()).collect(Collectors.toSet());
        Map<String, String> blobProps = new HashMap<>();
        for (Map.Entry<String, String> entry : object.getVisibleProperties(true).entrySet()) {
            if (propNames.contains(entry.getKey())) {
                continue;
            }
            blobProps.put(entry.getKey(), entry.getValue());
        }
        return blobProps;
    }

    /**
     * Lets the filter build its own row source and condition over alias t1, ANDs the condition
     * with the not-deleted condition and returns the distinct ids. A filter that yields no
     * expression selects every non-deleted id.
     */
    private Collection<String> selectIds(ITreeSqlConnection connection, Filter filter) {
        FilterResult result = filter.build(
            ViewWithoutAlias.view("ANS_OBJ_STORAGE").as(RowsSourcePlaceHolder.t1()),
            new SequenceCounter(), RowsSourcePlaceHolder.t1());
        IExpression expression = notDeletedCondition();
        if (result.getExpression() != null) {
            expression = expression.and(result.getExpression());
        }
        SelectStatement statement = QueryConstruct.selectQuery(
            SelectList.selectDistinct(
                RowsSourcePlaceHolder.t1().field(ShortNameUtil.sysEnName("id"))),
            QueryConstruct.from(result.getSource()),
            QueryConstruct.where(expression));
        Collection<String> ids = new ArrayList<>();
        try (ITreeSqlRowSet rowSet = connection.executeQuery(statement)) {
            for (Iterator<ITreeSqlRow> it = rowSet.iterator(); it.hasNext(); ) {
                ids.add(it.next().getString("id"));
            }
        }
        return ids;
    }

    private ManagedResource acquireReadLock() {
        return lockProvider.acquireReadLock(STORAGE_LOCK_ID);
    }

    /**
     * Always refers to alias t1, so any query using it must alias the storage view as t1; an empty
     * deleteId marks a row as not deleted.
     */
    private IExpression notDeletedCondition() {
        return RowsSourcePlaceHolder.t1().field("deleteId").eq("");
    }

    /**
     * Allows the write when checks are off, the type is in ROOT_SKIP_TYPES, no row exists for the
     * id, the session user owns the row, or a WRITE right row matches the user id, or the admin
     * role for an admin session while auth is enabled. Otherwise it throws TypedException with the
     * type.
     */
    private void checkWriteAccess(ITreeSqlConnection connection, String id, String type) {
        if (!rightsCheckEnabled || ROOT_SKIP_TYPES.contains(type)) {
            return;
        }
        // Right rows are filtered in the join condition rather than in WHERE, so the left join
        // still returns the object row, with a null allowedId, when no right matches.
        IExpression objRightsFilter = RowsSourcePlaceHolder.t2().field("allowedId")
                .eq(authContext.getSessionInfo().userId);
        if (authContext.isEnabled() && authContext.getSessionInfo().isAdmin) {
            objRightsFilter = objRightsFilter.or(
                    RowsSourcePlaceHolder.t2().field("allowedId").eq(Role.ADMIN.toString()));
        }
        try (ITreeSqlRowSet rowSet = connection.executeQuery(QueryConstruct.selectQuery(
                SelectList.select(
                        RowsSourcePlaceHolder.t1().field("owner"),
                        RowsSourcePlaceHolder.t2().field("allowedId")),
                QueryConstruct.from(ViewWithoutAlias.view("ANS_OBJ_STORAGE").as(RowsSourcePlaceHolder.t1())
                          .leftJoin(ViewWithoutAlias.view("ANS_OBJ_RIGHTS").as(RowsSourcePlaceHolder.t2()))
                                .on(RowsSourcePlaceHolder.t1().field("id")
                                   .eq(RowsSourcePlaceHolder.t2().field("objId"))
                              .and(RowsSourcePlaceHolder.t2().field("rightType")
                                   .eq(AccessType.WRITE.ordinal()))
                              .and(objRightsFilter))),
                QueryConstruct.where(RowsSourcePlaceHolder.t1().field("id").eq(id))
        ))) {
            Iterator<ITreeSqlRow> it = rowSet.iterator();
            if (!it.hasNext()) {
                // Unknown object: nothing to check
                return;
            }
            // Only the first joined row is read; the owner value is the same on every row, and any
            // non-null allowedId means a matching WRITE right exists.
            ITreeSqlRow row = it.next();
            if (row.getString("owner").equals(authContext.getSessionInfo().userId)) {
                return;
            }
            String allowedId = row.getStringOrNull("allowedId");
            if (allowedId == null) {
                throw new TypedException(type);
            }
        }
    }

    /**
     * Writes one info line per id and action with the session id and user name, before the change
     * is committed.
     */
    private void logOperation(String action, String id) {
        LOG.info("{},objectId={},sessionId={},userName={}",
            action, id, authContext.getSessionInfo().v8SessionId, authContext.getSessionInfo().userName);
    }

    /**
     * Wraps an action as a ManagedResource so that a suspension can be undone with
     * try-with-resources; each close runs the action again.
     */
    public static class RunnableGuard implements ManagedResource {
        private final Runnable onClose;

        public RunnableGuard(Runnable onClose) {
            this.onClose = onClose;
        }

        @Override
        public void close() {
            this.onClose.run();
        }
    }

}
