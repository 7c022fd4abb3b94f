/*
 * Turns a nested map description of a query into a tree of DataSource2 objects that later compile
 * to SQL. The three-argument constructor takes a wrapper map and keeps its main query and its
 * optional list of temp queries. build() first turns each temp query into a data source and
 * registers an indexed select over it under the temp table name, then builds the main query.
 * createDataSource dispatches on the "type" key and recurses through select, join and union
 * sources. The source field is shared by the whole parse: each system table's owner must equal the
 * first one seen.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.internal.DatabaseConstants;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.TableLookup;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.meta.DatabaseType;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import java8.util.stream.StreamSupport;

public class DataSourceParser {
    /**
     * Main query map; getSource and build both read it, so it must be set by the constructor or by
     * setQuery first.
     */
    private Map<String, Object> query;

    private final TableLookup metadata;
    private final QueryCompiler context;
    /**
     * Owner of the first system table met by createSystemSource; kept for the parser's lifetime,
     * so temp queries and the main query must all use one owner.
     */
    private Source source;

    /**
     * Null when the constructor got no wrapper map or the wrapper had no "tempQueries" entry; a
     * temp table reference then fails in createTempTableSource.
     */
    @Nullable
    private List<Map<String, Object>> tempQueries;

    private static final String SYSTEM_TYPE = "system";
    private static final String SELECT_TYPE = "select";
    private static final String JOIN_TYPE = "join";
    private static final String UNION_TYPE = "union";
    private static final String CONSTANT_TYPE = "constant";
    private static final String TEMP_TABLE_REF_TYPE = "tempTableRef";

    private static final String TYPE_KEY = "type";
    private static final String FROM_KEY = "from";
    private static final String AS_KEY = "as";
    private static final String FROM_AS_KEY = "fromAs";
    private static final String SORT_KEY = "sort";
    private static final String ID_KEY = "id";
    private static final String SUB_QUERY_KEY = "query";
    private static final String AST_KEY = "ast";
    private static final String TOP_KEY = "top";
    private static final String WHERE_KEY = "where";
    private static final String HAVING_KEY = "having";
    private static final String GROUP_BY_KEY = "groupBy";
    private static final String PARAMS_KEY = "params";
    private static final String AST_UNION_KEY = "astUnion";
    private static final String UNIONS_KEY = "unions";
    private static final String WITH_DUPLICATES_KEY = "withDuplicates";
    private static final String JOIN_SOURCES_KEY = "joinSources";
    private static final String SOURCE_KEY = "source";
    private static final String RELATIONS_KEY = "relations";
    private static final String CONDITION_KEY = "condition";
    private static final String NAME_KEY = "name";
    private static final String INDEXES_KEY = "indexes";
    private static final String FIELD_NAMES_KEY = "fieldNames";

    public static final String DATA_SOURCE_KEY = "dataSource";
    public static final String QUERY_KEY = "query";
    public static final String TEMP_QUERIES_KEY = "tempQueries";

    /**
     * Takes the inner query map itself, whereas the constructor unwraps it from the "query" key of
     * a wrapper.
     */
    public void setQuery(Map<String, Object> query) {
        this.query = query;
    }

    public DataSourceParser(TableLookup metadata, QueryCompiler context) {
        this(metadata, context, null);
    }

    /**
     * The wrapper map holds the main query under "query" and the temp query list under
     * "tempQueries".
     */
    public DataSourceParser(TableLookup metadata, QueryCompiler context, @Nullable Map<String, Object> query) {
        this.metadata = metadata;
        this.context = context;

        if (query != null) {
            this.query = (Map<String, Object>) query.get(QUERY_KEY);
            this.tempQueries = (List<Map<String, Object>>) query.get(TEMP_QUERIES_KEY);
        }
    }

    /**
     * Returns the owner only when the top-level query is of system type and its table's owner has
     * type G5; any other owner type or query type gives null. An unknown table name throws. Unlike
     * createSystemSource, this lookup ignores any extension and does not record the owner.
     */
    @Nullable
    public Source getSource() {
        var tableName = getSystemTableName();

        Source source = null;
        if (tableName != null) {
            var table = metadata.findTable(tableName);
            if (table == null) {
                throw new RuntimeException("Table " + tableName + " not found");
            }
            var owner = table.owner();
            if (owner.type == DatabaseType.G5) {
                source = owner;
            }
        }

        return source;
    }

    public DataSource2 build() {
        // Temp queries are handled before the main query, so each one gets its name registered
        // before the main query builds a reference to it.
        if (tempQueries != null) {
            var sources = tempQueries.stream().map(q -> {
                var name = (String) q.get(NAME_KEY);
                var indexes = (List<Map<String, Object>>) q.get(INDEXES_KEY);
                List<String> fieldNames = new ArrayList<>();
                // Only the first index is used. For example, indexes [{fieldNames:[a,b]},
                // {fieldNames:[c]}] give index columns a and b. An empty list gives no index
                // columns.
                if (indexes.size() > 0) {
                    fieldNames = (List<String>) indexes.get(0).get(FIELD_NAMES_KEY);
                }

                // The temp query's data source takes the temp table's name as its own name.
                var source = createDataSource((Map<String, Object>) q.get(QUERY_KEY), name);

                return new SourceBinding(source, name, fieldNames);
            }).collect(Collectors.toList());

            for (var source : sources) {
                var builder = source.source.getBuilder();

                // Each index field name becomes a column reference with no qualifier.
                var projection = source.columns.stream()
                        .map(f -> builder.makeRef(null, f))
                        .collect(Collectors.toList());

                var query = new SelectQueryBuilder()
                        .addAllColumns()
                        .setFrom(source.source.getFromSource())
                        .setIndexBy(projection);
                // Passes the temp table name as the naming hint for this indexed select.
                context.getBuildContext().textWriter.assignNameWithHint(List.of(query), source.name);
            }
        }

        // The main query is always built under the GROUP_G1 name.
        return createDataSource(query, DatabaseConstants.GROUP_G1);
    }

    private DataSource2 createDataSource(Map<String, Object> query, String name) {
        // A missing type makes the string switch throw NullPointerException; an unrecognized one
        // throws RuntimeException.
        var type = (String) query.get(TYPE_KEY);
        switch (type) {
            case SYSTEM_TYPE:
                return createSystemSource(query, name);
            case SELECT_TYPE:
                return createSelectSource(query, name);
            case JOIN_TYPE:
                return createJoinSource(query, name);
            case UNION_TYPE:
                return createUnionSource(query, name);
            case CONSTANT_TYPE:
                return createValuesSource(query, name);
            case TEMP_TABLE_REF_TYPE:
                return createTempTableSource(query, name);
            default:
                throw new RuntimeException("Unknown data source type: " + type);
        }
    }

    @Nullable
    private String getSystemTableName() {
        if (!query.get(TYPE_KEY).equals(SYSTEM_TYPE)) {
            return null;
        }
        // The schema prefix is stripped, so the name matches the form used in the metadata lookup.
        return SchemaId.removeSchemaPrefix((String) query.get(FROM_KEY));
    }

    private TableDataSource createSystemSource(Map<String, Object> query, String name) {
        // With no "params" entry, the table gets empty settings: no extension and no period
        // values.
        var settings = new DataSourceParams();
        var paramsObject = query.get(PARAMS_KEY);
        if (paramsObject != null) {
            settings = DataSourceParams.fromMap((Map<String, Object>) paramsObject);
        }

        var tableName = SchemaId.removeSchemaPrefix((String) query.get(FROM_KEY));
        // The extension is appended after a "|" to form the lookup name. For example, a table
        // "Sales" with extension "ext" is looked up as "Sales|ext".
        if (settings.getExtension() != null) {
            tableName += "|" + settings.getExtension();
        }

        var table = metadata.findTable(tableName);
        // Records or checks the owner, so a query tree that spans tables of two different owners
        // is rejected.
        checkSingleSource(table.owner());

        return new TableDataSource(context, table, settings, name);
    }

    private ValuesDataSource createValuesSource(Map<String, Object> query, String name) {
        // Constant sources read their columns from the same "select" key as select sources, but
        // they have no from, where or grouping.
        var items = convertSelectFields((List<Object>) query.get(SELECT_TYPE));
        return new ValuesDataSource(context, name, items);
    }

    /**
     * The second parameter is the data source name.
     */
    private DataSource2 createTempTableSource(Map<String, Object> query, String name) {
        // The temp table reference is matched against each temp query's "id", not its "name".
        var tempTableId = SchemaId.removeSchemaPrefix((String) query.get(FROM_KEY));

        Preconditions.checkNotNull(tempQueries, "В запросе есть ссылка на временную таблицу, но временные таблицы отсутствуют.");
        // The first temp query with a matching id is used. No match makes orElseThrow throw
        // NoSuchElementException.
        var source = tempQueries.stream().filter(q -> q.get(ID_KEY).equals(tempTableId)).findFirst().orElseThrow();

        // The referenced temp query is rebuilt here only for its table schema. The returned source
        // refers to the temp table by its name instead of embedding the query.
        var wrappedSource = createDataSource((Map<String, Object>) source.get(QUERY_KEY), name);
        String tableName = (String) source.get(NAME_KEY);
        return new TextDataSource(this.context, name, wrappedSource.getTable(), tableName);
    }

    private GroupedDataSource createSelectSource(Map<String, Object> query, String name) {
        var items = convertSelectFields((List<Object>) query.get(SELECT_TYPE));

        var fromQuery = (Map<String, Object>) query.get(FROM_KEY);
        // The nested from source is built under the same name as this select.
        var source = createDataSource(fromQuery, name);

        // Top, where, having and groupBy may be absent. A missing where or having becomes an empty
        // list in convertConditions, and a missing top or groupBy is passed on as null.
        var top = (Integer) query.get(TOP_KEY);
        var where = convertConditions((List<Object>) query.get(WHERE_KEY));
        var having = convertConditions((List<Object>) query.get(HAVING_KEY));
        var groupBy = (List<Integer>) query.get(GROUP_BY_KEY);

        return new GroupedDataSource(context, name, items, source, top, where, having, groupBy);
    }

    private JoinDataSource2 createJoinSource(
            Map<String, Object> query,
            String name
    ) {
        var items = convertSelectFields((List<Object>) query.get(SELECT_TYPE));

        var top = (Integer) query.get(TOP_KEY);
        var where = convertConditions((List<Object>) query.get(WHERE_KEY));
        var having = convertConditions((List<Object>) query.get(HAVING_KEY));
        var groupBy = (List<Integer>) query.get(GROUP_BY_KEY);

        // joinSources holds the root entry under "source" and the first level of joins under
        // "relations".
        var joinSources = (Map<String, Object>) query.get(JOIN_SOURCES_KEY);
        var sourceFollowingFrom = (Map<String, Object>) joinSources.get(SOURCE_KEY);
        var root = createSubSource(sourceFollowingFrom);
        var relations = (List<Map<String, Object>>) joinSources.get(RELATIONS_KEY);
        SourceTree joinSource = new SourceTree(
                root,
                relations.stream().map(relation -> createJoinRelation(relation)).collect(Collectors.toList())
        );

        return new JoinDataSource2(context, name, items, joinSource, top, where, having, groupBy);
    }

    /**
     * Builds one join node and, recursively, the joins nested under it. The words inner, left,
     * right and full map to the four ValueType constants below; any other word throws.
     */
    SourceTree.SourceNode createJoinRelation(Map<String, Object> relation) {
        var source = createSubSource((Map<String, Object>) relation.get(SOURCE_KEY));
        var joinType = (String) relation.get(TYPE_KEY);
        Value.ValueType type;
        switch (joinType) {
            case "inner":
                type = Value.ValueType.fi;
                break;
            case "left":
                type = Value.ValueType.li;
                break;
            case "right":
                type = Value.ValueType.ri;
                break;
            case "full":
                type = Value.ValueType.fo;
                break;
            default:
                throw new RuntimeException("Unknown join type: " + joinType);
        }
        // The join condition stays an unbuilt expression tree here and is compiled later against
        // the join's adapter.
        var condition = new ExpressionNode((Map<String, Object>) relation.get(CONDITION_KEY));
        // This list must be present, and empty for a leaf, because it is streamed without a null
        // check.
        var relations = (List<Map<String, Object>>) relation.get(RELATIONS_KEY);
        return new SourceTree.SourceNode(
                source,
                type,
                condition,
                relations.stream().map(r -> createJoinRelation(r)).collect(Collectors.toList())
        );
    }

    private UnionDataSource2 createUnionSource(Map<String, Object> query, String name) {
        var columns = convertUnionColumns((List<Object>) query.get(SELECT_TYPE));
        var unions = (List<Map<String, Object>>) query.get(UNIONS_KEY);
        // Unboxing means the "withDuplicates" flag must be present in every union query.
        boolean withDuplicates = (Boolean) query.get(WITH_DUPLICATES_KEY);

        var unionStatements = new ArrayList<DataSource2>();
        // Each union branch is a wrapper map, so each one takes its own name from its "fromAs"
        // entry.
        for (var statementQuery : unions) {
            unionStatements.add(createSubSource(statementQuery));
        }

        return new UnionDataSource2(this.context, name, columns, unionStatements, withDuplicates);
    }

    /**
     * A sub source wrapper holds the real query under "from" and the name to give it under
     * "fromAs".
     */
    private DataSource2 createSubSource(Map<String, Object> query) {
        var projectionName = (String) query.get(FROM_AS_KEY);
        return createDataSource((Map<String, Object>) query.get(FROM_KEY), projectionName);
    }

    /**
     * Owners are compared with equals. The first call stores its owner, and each later call must
     * match it.
     */
    private void checkSingleSource(Source source) {
        if (this.source == null) {
            this.source = source;
        } else if (!this.source.equals(source)) {
            throw new RuntimeException("Multisource queries are not supported yet");
        }
    }

    /**
     * An absent condition list becomes an empty list, so callers can test its size without null
     * checks.
     */
    private List<ExpressionNode> convertConditions(List<Object> conditions) {
        if (conditions == null) {
            return new ArrayList<>();
        }
        return StreamSupport
                .stream(conditions)
                .map(c -> new ExpressionNode((Map<String, Object>) c))
                .collect(java8.util.stream.Collectors.toList());
    }

    private List<GroupedDataSource.OrderedColumn> convertSelectFields(List<Object> fields) {
        return StreamSupport
                .stream(fields)
                .map(f -> createSelectField((Map<String, Object>) f))
                .collect(java8.util.stream.Collectors.toList());
    }

    /**
     * Each select field holds its expression under "ast", its alias under "as" and a sort
     * direction under "sort". JoinDataSource2 later compares that direction with "none" and
     * "desc".
     */
    private GroupedDataSource.OrderedColumn createSelectField(Map<String, Object> query) {
        var ast = new ExpressionNode((Map<String, Object>) query.get(AST_KEY));
        var alias = (String) query.get(AS_KEY);
        var sort = (String) query.get(SORT_KEY);

        return new GroupedDataSource.OrderedColumn(ast, alias, sort);
    }

    private List<UnionDataSource2.UnionColumn> convertUnionColumns(List<Object> query) {
        return StreamSupport.stream(query).map(q -> createUnionColumn((Map<String, Object>) q)).collect(java8.util.stream.Collectors.toList());
    }

    /**
     * Reads "astUnion" as one expression per union branch, in branch order.
     */
    private UnionDataSource2.UnionColumn createUnionColumn(Map<String, Object> query) {
        var columns = (List<Map<String, Object>>) query.get(AST_UNION_KEY);
        var alias = (String) query.get(AS_KEY);

        var expressions = new ArrayList<ExpressionNode>(columns.size());
        for (var column : columns) {
            ExpressionNode astColumn = null;
            // Null entries stay null so positions keep lining up with branches. For example, [e1,
            // null, e3] gives three entries, the middle one null.
            if (column != null) {
                astColumn = new ExpressionNode(column);
            }
            expressions.add(astColumn);
        }

        return new UnionDataSource2.UnionColumn(expressions, alias);
    }
}
