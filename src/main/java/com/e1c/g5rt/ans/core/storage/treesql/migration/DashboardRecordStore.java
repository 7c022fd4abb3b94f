/*
 * Visits stored migration records of one object type: it parses each record's JSON "data" property
 * into a mutable map, hands that map to a caller's handler, and writes the re-serialized map back
 * to storage. The dashboard, widget, chart and kind visitors all funnel into filterOfKind or
 * forEachKindNameWithLinks. When withUndo is true, both also follow the IDs listed under the
 * record's "undoes" key to undo records. For those, forEachSelected unpacks the nested
 * "serializedModel" JSON, passes it on and packs it again. Handlers change data only by mutating
 * the maps they receive, and saving happens afterwards in batches.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import static com.e1c.g5rt.ans.core.utils.JsonUtils.fromString;
import static com.e1c.g5rt.ans.core.utils.JsonUtils.toJson;

import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.utils.common.TriConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

public class DashboardRecordStore implements MigrationObjectQuery {

    /**
     * Used both to select records and to save the mutated records back.
     */
    private final Storage storage;

    /**
     * Builds the type, owner and ID selectors used by every query here.
     */
    private final SelectorFactory queryFactory;

    @Inject
    public DashboardRecordStore(@Named("BaseStorage") Storage storage, SelectorFactory selectorFactory) {
        this.storage = storage;
        this.queryFactory = selectorFactory;
    }

    @Override
    public void forEachChartState(Consumer<Map<String, Object>> handler) {
        // Chart records with no "state" key are skipped. Undo records are included because
        // forEachKindName passes true, and changes the handler makes to a state map are persisted
        // by the save in forEachKindNameWithLinks.
        forEachKindName(ObjectType.CHART, (chart, id) -> {
            // noinspection unchecked
            var state = (Map<String, Object>) chart.get("state");
            if (state != null)
                handler.accept(state);
        });
    }

    @Override
    public void forEachDashboardWithLinks(BiConsumer<Map<String, Object>, String> handler, boolean withUndo) {
        // The withUndo flag is passed on, so undo records are visited here only when it is true.
        forEachKindNameWithLinks(ObjectType.DASHBOARD, (Map<String, Object> dashboard, String id) -> {
            // For a top-level record the second argument is its storage ID; for an undo record it
            // is the "id" field of the undo model.
            handler.accept(dashboard, id);
        }, withUndo);
    }

    @Override
    public void forEachDashboard(BiConsumer<Map<String, Object>, String> handler) {
        // The plain variant always includes undo records.
        forEachDashboardWithLinks(handler, true);
    }

    @Override
    public void forEachWidgetWithLinks(BiConsumer<Map<String, Object>, StorageObject> handler, boolean withUndo) {
        // The wrapped predicate in forEachOfKindWithLinks always returns true, so every dashboard
        // record is re-serialized and saved even when it has no "widgets" list or no widget was
        // changed. For undo records the undo model is treated as the dashboard map.
        forEachOfKindWithLinks(ObjectType.DASHBOARD, (storageObject, dashboard) -> {
            // noinspection unchecked
            var widgets = (ArrayList<Map<String, Object>>) dashboard.get("widgets");
            if (widgets == null)
                return;
            for (var widget : widgets) {
                handler.accept(widget, storageObject);
            }
        }, withUndo);
    }

    @Override
    public void forEachWidget(BiConsumer<Map<String, Object>, StorageObject> handler) {
        forEachWidgetWithLinks(handler, true);
    }

    @Override
    public void forEachOfKind(ObjectType type, BiConsumer<StorageObject, Map<String, Object>> handler) {
        forEachOfKindWithLinks(type, handler, true);
    }

    @Override
    public void forEachOfKindWithLinks(ObjectType type, BiConsumer<StorageObject, Map<String, Object>> handler, boolean withUndo) {
        // Adapts a plain consumer to filterOfKind by accepting every record.
        filterOfKind(type, (storageObject, storageObjectContent) -> {
            handler.accept(storageObject, storageObjectContent);
            return true;
        }, withUndo);
    }

    @Override
    public void filterOfKind(ObjectType type, BiPredicate<StorageObject, Map<String, Object>> handler, boolean withUndo) {
        var allOfKind = findByKind(type);
        var objectsToUpdate = new ArrayList<StorageObject>();

        for (var storageObject : allOfKind) {
            // This is a mutable map, so content of this object will be changed by filter
            // Extracted object is saved to storage objectsToUpdate list only if
            // predicate's result was true.
            var content = fromString(storageObject.getProperty("data"), HashMap.class);

            // The predicate may mutate content, but only a true result writes it back and queues
            // the record. If a predicate edits the map and then returns false, the edit is lost.
            if (handler.test(storageObject, content)) {
                storageObject.setProperty("data", toJson(content));
                objectsToUpdate.add(storageObject);
            }

            // Without undo, only the top-level record is considered.
            if (!withUndo) {
                continue;
            }

            //noinspection unchecked
            var undoStack = content == null
                    ? (ArrayList<String>) null
                    : (ArrayList<String>) content.get("undoes");
            // A null content or a missing "undoes" key becomes an empty list, so forEachSelected
            // receives zero IDs.
            undoStack = undoStack == null ? new ArrayList<>() : undoStack;

            // forEachSelected re-serializes each undo record's data whatever the predicate
            // returns, but only a true result queues that record for saving.
            forEachSelected(undoStack.toArray(new String[0]), (undoRecord, undoData, undoId) -> {
                if (handler.test(undoRecord, undoData)) {
                    objectsToUpdate.add(undoRecord);
                }
            });
        }

        // All matching records and undo records are written in one save call, which is skipped
        // when nothing matched.
        if (objectsToUpdate.size() > 0) {
            storage.save(objectsToUpdate);
        }
    }

    @Override
    public void forEachKindName(ObjectType type, BiConsumer<Map<String, Object>, String> handler) {
        forEachKindNameWithLinks(type, handler, true);
    }

    @Override
    public void forEachKindNameWithLinks(ObjectType type, BiConsumer<Map<String, Object>, String> handler, boolean withUndo) {
        var allOfKind = findByKind(type);

        for (var storageObject : allOfKind) {
            var content = fromString(storageObject.getProperty("data"), HashMap.class);

            // The handler is skipped when "data" parses to null; the undo list is then taken as
            // empty.
            if (content != null) {
                handler.accept(content, storageObject.getId());
            }

            if (!withUndo) {
                // Even without undo, data is re-serialized so the handler's mutations reach the
                // final save.
                storageObject.setProperty("data", toJson(content));
                continue;
            }

            @SuppressWarnings("unchecked") var undoStack = content == null
                    ? (ArrayList<String>) null
                    : (ArrayList<String>) content.get("undoes");
            undoStack = undoStack == null ? new ArrayList<>() : undoStack;
            var undoRecords = forEachSelected(undoStack.toArray(new String[0]), (record, undoObject, id) -> {
                handler.accept(undoObject, id);
            });

            // Undo records are saved once per parent record that has at least one selected undo
            // record, before the parent itself is saved.
            if (undoRecords.size() > 0) {
                storage.save(undoRecords);
            }

            // DashboardRecordStore.filterOfKind has separate logic for saving
            storageObject.setProperty("data", toJson(content));
        }
        // Unlike filterOfKind, every record of the kind is saved here, whether or not its handler
        // changed anything.
        storage.save(allOfKind);
    }

    @Override
    public Collection<StorageObject> forEachSelected(String[] storageIds, TriConsumer<StorageObject, Map<String, Object>, String> handler) {

        // The type selector is built but not combined with the id selector
        queryFactory.selectByField("type", ObjectType.UNDO.toString());
        var undoRecordSelector = queryFactory.selectIds(storageIds);
        // The cast requires the storage to return a Collection, because the same collection is
        // iterated and then returned to the caller for saving.
        var selection = (Collection<StorageObject>) storage.selectWithoutBlobId(undoRecordSelector);

        for (var storageObject : selection) {
            // Links are snapshotted before the handler runs so that links the handler adds can be
            // told apart from existing ones.
            var originalLinks = new HashSet<>(storageObject.getLinks());

            var content = fromString(storageObject.getProperty("data"), HashMap.class);
            // The undo model is stored as a JSON string inside "data", so it is parsed a second
            // time before the handler sees it.
            var undoModel = fromString((String) content.get("serializedModel"), HashMap.class);
            handler.accept(storageObject, undoModel, (String) undoModel.get("id"));

            // The possibly mutated model is stored back as a JSON string, mirroring how it was
            // read.
            content.put("serializedModel", toJson(undoModel));

            @SuppressWarnings("unchecked") var undoLinks = (List<String>) content.get("entityIds");

            // Any link present after the handler but not before is appended to "entityIds". For
            // example, links {a, b} before and {a, b, c} after append only c.
            storageObject.getLinks().forEach(link -> {
                if (originalLinks.contains(link))
                    return;

                undoLinks.add(link);
            });

            // The data is only updated in memory; callers decide whether to save the returned
            // records.
            storageObject.setProperty("data", toJson(content));
        }

        return selection;
    }

    @Override
    public Collection<StorageObject> findByKind(ObjectType type) {
        // A null owner means the query filters by type alone. The cast relies on the select result
        // being a Collection.
        return (Collection<StorageObject>) findChildren(type, null);
    }

    @Override
    public Collection<StorageObject> findByType(String type) {
        // Takes the type as a raw string, so types outside ObjectType can also be queried.
        return (Collection<StorageObject>) queryRecords(type, null);
    }

    @Override
    public Iterable<StorageObject> findChildren(ObjectType type, String owner) {
        return queryRecords(type.toString(), owner);
    }

    private Iterable<StorageObject> queryRecords(String type, String owner) {
        ObjectSelector selector;

        // With an owner, the query matches records that have both the given type and that owner.
        if (owner == null) {
            selector = queryFactory.selectByField("type", type);
        } else {
            var ownerSelector = queryFactory.selectByField("owner", owner);
            var typeSelector = queryFactory.selectByField("type", type);
            selector = queryFactory.intersect(typeSelector, ownerSelector);
        }

        // Link fields are left out of the loaded objects; getLinks is still used later by
        // forEachSelected.
        return storage.select(
                selector,
                FieldFilter.excluding("links", "reverseLinks")
        );
    }

    @Override
    public String newId() {
        // A random UUID such as "123e4567-e89b-12d3-a456-426614174000" loses its four hyphens,
        // which gives a 32-character hex string.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
