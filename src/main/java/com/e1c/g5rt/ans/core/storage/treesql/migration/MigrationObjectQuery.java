package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.utils.common.TriConsumer;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Supplies API for iterating over storage objects and their properties.
 */
public interface MigrationObjectQuery {
    /**
     * Supplies the state of each chart to the consumer.
     */
    void forEachChartState(Consumer<Map<String, Object>> consumer);

    /**
     * Gracefully iterates over each widget of each dashboard and supplies it, with its dashboard,
     * to the consumer.
     */
    void forEachWidgetWithLinks(BiConsumer<Map<String, Object>, StorageObject> consumer, boolean includeLinks);

    /**
     * Same as forEachWidgetWithLinks with includeLinks set.
     */
    void forEachWidget(BiConsumer<Map<String, Object>, StorageObject> consumer);

    /**
     * Supplies each dashboard's data together with its id to the consumer.
     */
    void forEachDashboard(BiConsumer<Map<String, Object>, String> consumer);

    /**
     * Like forEachDashboard; includeLinks controls whether link entries are visited too.
     */
    void forEachDashboardWithLinks(BiConsumer<Map<String, Object>, String> consumer, boolean includeLinks);

    /**
     * Gracefully iterates over each storage object that match specified kind and supplies it to the consumer.
     */
    void forEachOfKindWithLinks(ObjectType kind, BiConsumer<StorageObject, Map<String, Object>> consumer, boolean includeLinks);

    /**
     * Same as forEachOfKindWithLinks, without the includeLinks switch.
     */
    void forEachOfKind(ObjectType kind, BiConsumer<StorageObject, Map<String, Object>> consumer);

    /**
     * Visits objects of the given kind and passes each one to the predicate, together with its
     * data.
     */
    void filterOfKind(ObjectType kind, BiPredicate<StorageObject, Map<String, Object>> predicate, boolean includeLinks);

    /**
     * Supplies the data and name of each object of the given kind.
     */
    void forEachKindName(ObjectType kind, BiConsumer<Map<String, Object>, String> consumer);

    /**
     * Like forEachKindName, with includeLinks controlling whether link entries are visited.
     */
    void forEachKindNameWithLinks(ObjectType kind, BiConsumer<Map<String, Object>, String> consumer, boolean includeLinks);

    /**
     * Supplies objects with specified {@code ids} to the consumer.
     */
    Collection<StorageObject> forEachSelected(String[] ids, TriConsumer<StorageObject, Map<String, Object>, String> consumer);

    /**
     * Collects storage objects of specified {@code kind}.
     */
    Collection<StorageObject> findByKind(ObjectType kind);

    /**
     * Collects storage objects whose type property is {@code type}.
     */
    Collection<StorageObject> findByType(String type);

    /**
     * Collects storage objects of specified {@code kind} owned by {@code owner}.
     */
    Iterable<StorageObject> findChildren(ObjectType kind, String owner);

    /**
     * Generates a new object id.
     */
    String newId();
}
