/*
 * Finds the tables and undo entries a query object depends on. Jackson converts the whole object
 * into a DataSource tree, which is walked recursively through select, join and union nodes down to
 * system sources, whose from names are table names; the main query and every temp-table query are
 * walked. Only names the database reports as absent are kept, alongside the undo ids.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.common.types.dataSource.DataSource;
import com.e1c.g5rt.ans.core.common.types.dataSource.DataSourceDescription;
import com.e1c.g5rt.ans.core.common.types.dataSource.DataSourceWithAlias;
import com.e1c.g5rt.ans.core.common.types.dataSource.JoinDataSource;
import com.e1c.g5rt.ans.core.common.types.dataSource.JoinDescription;
import com.e1c.g5rt.ans.core.common.types.dataSource.JoinRelation;
import com.e1c.g5rt.ans.core.common.types.dataSource.SelectDataSource;
import com.e1c.g5rt.ans.core.common.types.dataSource.SystemDataSource;
import com.e1c.g5rt.ans.core.common.types.dataSource.TempTableDescription;
import com.e1c.g5rt.ans.core.common.types.dataSource.UnionDataSource;
import com.e1c.g5rt.ans.core.database.internal.SourceRegistry;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryMarshaller extends AbstractMarshaller {
    /**
     * Shared mapper: single values are accepted where arrays are expected and unknown properties
     * are ignored, so extra keys in stored data do not stop the conversion.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Source registry asked whether each collected table name is absent.
     */
    private final SourceRegistry database;

    public QueryMarshaller(SourceRegistry database) {
        this.database = database;
    }

    @Override
    protected Set<String> collectReferencedIds(StorageObject object) {
        var referencedIds = super.collectReferencedIds(object);
        var undoIds = object.getData().get("undoes");
        if (undoIds instanceof List<?> idList) {
            referencedIds.addAll((List<String>) idList);
        }
        // The object is turned into a map with the true flag passed to toMap, and that map, not
        // just getData, is what the mapper reads.
        var data = object.toMap(true);
        // convertValue throws IllegalArgumentException when the map cannot be bound to DataSource,
        // so such an object fails marshalling.
        var dataSource = MAPPER.convertValue(data, DataSource.class);

        // Only sources the database reports as absent tables are kept as references
        var tableSources = collectDataSourceIds(dataSource);
        for (var tableName : tableSources) {
            var isTableAbsent = database.isTableAbsent(tableName);
            if (isTableAbsent != null && isTableAbsent) {
                referencedIds.add(tableName);
            }
        }

        return referencedIds;
    }

    private Set<String> collectDataSourceIds(DataSource dataSource) {
        Set<String> tableSources = new HashSet<>();

        // The data is taken to be DataSourceData; another data type throws ClassCastException.
        var data = dataSource.getData();
        if (data.getQuery() != null) {
            tableSources.addAll(collectDescriptionIds(data.getQuery()));
        }
        // Each temp-table query is walked the same way as the main query; a null list is skipped.
        var tempQueries = data.getTempQueries();
        if (tempQueries != null) {
            for (TempTableDescription tempQuery : tempQueries) {
                tableSources.addAll(collectDescriptionIds(tempQuery.getQuery()));
            }
        }

        return tableSources;
    }

    /**
     * Returns table names recursively: a system source yields its from name, a select recurses
     * into its from, a join covers its main source and all relations, and a union covers every
     * branch. Any other description type, and null, yields an empty set.
     */
    private Set<String> collectDescriptionIds(DataSourceDescription description) {
        Set<String> tableSources = new HashSet<>();

        if (description instanceof SystemDataSource systemDataSource) {
            tableSources.add(systemDataSource.getFrom());
        } else if (description instanceof SelectDataSource selectDataSource) {
            tableSources.addAll(collectDescriptionIds(selectDataSource.getFrom()));
        } else if (description instanceof JoinDataSource joinDataSource) {
            // Example: a join on table A with a relation to B, whose own relation nests one to C,
            // gives {A, B, C}.
            JoinDescription join = joinDataSource.getJoinSources();
            tableSources.addAll(collectDescriptionIds(join.getSource().getFrom()));
            for (JoinRelation relation : join.getRelations()) {
                tableSources.addAll(collectRelationIds(relation));
            }
        } else if (description instanceof UnionDataSource unionDataSource) {
            for (DataSourceWithAlias from : unionDataSource.getUnions()) {
                tableSources.addAll(collectDescriptionIds(from.getFrom()));
            }
        }

        return tableSources;
    }

    /**
     * Walks a relation and then, depth first, every relation nested under it, so joins of any
     * depth are covered.
     */
    private Set<String> collectRelationIds(JoinRelation relation) {
        Set<String> ids = new HashSet<>(collectDescriptionIds(relation.getSource().getFrom()));
        for (JoinRelation nested : relation.getRelations()) {
            ids.addAll(collectRelationIds(nested));
        }
        return ids;
    }
}
