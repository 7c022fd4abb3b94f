/*
 * Extends QueryExecutor with per-schema state: metadata in either form, depth and record count are
 * set by SchemaId, and source, schema structure and subsystems JSON are read back by the same id.
 * bindParams pairs a schema with a parameter map and returns a QueryBinding, which carries the
 * build context, query clauses, source, optional limit and auto-order flag and can render its
 * query as text.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.SqlTextBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Depth;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Metadata;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.RecordCount;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.MetadataV2;
import com.e1c.g5rt.ans.core.database.internal.builders.BuildContext;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.queries.QueryClauses;

import java.util.Map;

import java8.util.stream.StreamSupport;

public interface MetadataBinder extends QueryExecutor {

  /**
   * The two overloads accept either metadata form for the same schema id.
   */
  void setMetadata(SchemaId id, Metadata metadata);

  void setMetadata(SchemaId id, MetadataV2 metadata);

  void setDepth(SchemaId id, Depth depth);

  void setRecordCount(SchemaId id, RecordCount recordCount);

  Source getSource(SchemaId id);

  Object getSchemaStruct(SchemaId id);

  String getSubsystemsJson(SchemaId id);

  QueryBinding bindParams(SchemaId id, Map<String, Object> params);

  /**
   * Everything needed to run one bound query. The constructor fixes builder, query, source, limit
   * and autoOrder; queryId and schemaId are set later through chained setters and stay null until
   * then.
   */
  final class QueryBinding {
    private final BuildContext builder;
    private final QueryClauses query;
    private final Source source;
    /**
     * Null is accepted here and returned as is by getLimit.
     */
    @Nullable
    private final Integer limit;
    private final boolean autoOrder;

    private String queryId;
    private SchemaId schemaId;

    public QueryBinding(BuildContext builder, QueryClauses query, Source source, boolean autoOrder, @Nullable Integer limit) {
      this.builder = builder;
      this.query = query;
      this.source = source;
      this.limit = limit;
      this.autoOrder = autoOrder;
    }

    /**
     * Renders each column through SqlTextBuilder.toSql followed by " ;\n\n", then a newline and
     * the WHERE text, then " АВТОУПОРЯДОЧИВАНИЕ" when autoOrder is set; e.g. columns A and B with
     * where W and no auto-order give "A ;\n\nB ;\n\n\nW".
     */
    @Nullable
    public String getText() {
      final var sb = new StringBuilder();
      StreamSupport.stream(query.getColumns())
          .map(SqlTextBuilder::toSql)
          .forEach(text -> sb.append(text).append(" ;\n\n"));
      sb.append("\n").append(SqlTextBuilder.toSql(query.getWhere()));
      if (autoOrder) {
        sb.append(" АВТОУПОРЯДОЧИВАНИЕ");
      }
      return sb.toString();
    }

    public BuildContext getContext() {
      return builder;
    }

    public QueryClauses getValidatedQuery() {
      return query;
    }

    public Source getSource() {
      return source;
    }

    public boolean isAutoOrder() {
      return autoOrder;
    }

    @Nullable
    public Integer getLimit() {
      return limit;
    }

    public String getQueryId() {
      return queryId;
    }

    /**
     * Returns this so query id and schema id can be set in one chain after construction.
     */
    public QueryBinding setQueryId(String queryId) {
      this.queryId = queryId;
      return this;
    }

    public SchemaId getSchemaId() {
      return schemaId;
    }

    public QueryBinding setSchemaId(SchemaId schemaId) {
      this.schemaId = schemaId;
      return this;
    }
  }
}
