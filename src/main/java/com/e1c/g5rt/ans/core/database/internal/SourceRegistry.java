/*
 * Holds per-schema metadata and built sources and binds client query requests to them. The setters
 * stage pending V1 or V2 metadata, depths and record counts; loadSchemas then, for each schema in
 * the settings that is not already settled, saves the staged values as JSON in the settings
 * storage or reads earlier JSON, builds a Source, joins additional tables from storage, applies
 * depths and counts, and stores the source together with a table lookup. bindParams needs that
 * stored source and lookup: it picks a G5 or V8 compiler, parses the data source, resolves fields
 * and filters and builds the query clauses. Public methods share the maps under the instance lock,
 * except getTableLookup and isTableAbsent, which read tableLookups without it.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.G5BuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.MetadataSourceBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.MetadataV2Converter;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.V8BuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Depth;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Metadata;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.RecordCount;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.MetadataV2;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSourceParser;
import com.e1c.g5rt.ans.core.database.internal.meta.AdditionalTable;
import com.e1c.g5rt.ans.core.database.internal.meta.ClientTableMeta;
import com.e1c.g5rt.ans.core.database.internal.meta.MetadataDDServer;
import com.e1c.g5rt.ans.core.database.internal.translator.QueryLayout;
import com.e1c.g5rt.ans.core.database.meta.DatabaseType;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.database.meta.TableParameter;
import com.e1c.g5rt.ans.core.database.meta.Tables;
import com.e1c.g5rt.ans.core.database.queries.QueryClauses;
import com.e1c.g5rt.ans.core.database.queries.QueryContext;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps data sources of schemas and binds query parameters to them.
 */
public class SourceRegistry implements MetadataBinder
{
   private static final Logger logger = LoggerFactory.getLogger(SourceRegistry.class);

   /**
    * Property names under which writeJson and readJson keep per-schema JSON in the settings
    * storage; USER_KEY is read only under the empty schema id, by loadAdditionalTables.
    */
   public static final String MAIN_KEY = "main";
   public static final String MAIN_V2_KEY = "mainv2";
   public static final String DEPTH_KEY = "depth";
   public static final String COUNT_KEY = "count";
   public static final String USER_KEY = "user";

   /**
    * Keys read from the request map passed to bindParams and buildFilterSet.
    */
   private static final String POSTFILTERS_KEY = "postfilters";
   private static final String PREFILTERS_KEY = "prefilters";
   private static final String EXTRACT_GUIDS_KEY = "extractGuids";
   private static final String GROUPING_SETS_KEY = "groupingSets";
   public static final String CURRENT_DATE_KEY = "currentDate";
   // sort section
   private static final String SORT_KEY = "sort";
   private static final String SORT_ORDER_KEY = "sortOrder";
   private static final String SAMPLE_KEY = "sample";

   private static final String PLATFORM_VERSION_KEY = "platformVersion";
   private static final String LOCALE_KEY = "locale";
   private static final String TYPE_KEY = "type";
   private static final String REQUEST_TIME_KEY = "requestTime";
   private static final String LIMIT_ROWS_IN_RESPONSE = "limitRowsInResponse";

   /**
    * Built sources that bindParams and getSubsystemsJson read; filled only by storeSource and
    * emptied by unloadSchema.
    */
   private final Map<SchemaId, Source> sources = new HashMap<>();
   /**
    * Pending values, each set by its setter and set back to null once loadSchema has saved it, so
    * a null value and a missing key both count as nothing pending.
    */
   private final Map<SchemaId, Metadata> metadataV1 = new HashMap<>();
   private final Map<SchemaId, MetadataV2> metadataV2 = new HashMap<>();
   private final Map<SchemaId, Depth> depths = new HashMap<>();
   private final Map<SchemaId, RecordCount> recordCounts = new HashMap<>();
   /**
    * Additional tables from the last load of each schema, joined into sources built by getSource
    * and loadSchema.
    */
   private final Map<SchemaId, Tables> additionalTables = new HashMap<>();

   // computable
   private final Map<SchemaId, TableLookup> tableLookups = new HashMap<>();

   /**
    * Returns null until loadSchema has stored a source for the schema.
    */
   public TableLookup getTableLookup(SchemaId schemaId)
   {
      return tableLookups.get(schemaId);
   }

   /**
    * Three outcomes: null when the schema part of the name has no lookup yet, true when the lookup
    * has no table under the object part, and false when it does.
    */
   public Boolean isTableAbsent(String tableName)
   {
      String schemaName = SchemaId.getSchemaPart(tableName);
      SchemaId schemaId = SchemaId.of(schemaName);
      TableLookup tableMap = tableLookups.get(schemaId);
      tableName = SchemaId.getObjectPart(tableName);
      return tableMap == null ? null : tableMap.findTable(tableName) == null;
   }

   /**
    * Walks every schema id in the settings map; isSourceOnly schemas are skipped because nothing
    * new is staged for them.
    */
   @Override
   public synchronized void loadSchemas(ConnectionSettingsStorage settingsStorage, QueryPlanner queryPlanner,
         DataContext dataContext, EntityRuntime entityRuntime, Set<DataLayerListener> s, Storage storage,
         SelectorFactory selector) {
      // A schema whose reload finds no source, in either mode, is left with no stored entry and is
      // tried again on the next call.
      for (SchemaId schemaId : settingsStorage.getSchemasMap().keySet()) {
         if (!isSourceOnly(schemaId)) {
            loadSchema(schemaId, settingsStorage, queryPlanner, dataContext,
                  entityRuntime, s, storage, selector);
         }
      }
   }

   /**
    * Forgets the stored source and additional tables and marks the schema as changed in settings.
    * Metadata, depth and count entries are kept.
    */
   @Override
   public synchronized void unloadSchema(SchemaId schemaId, ConnectionSettingsStorage settings)
   {
      // Clearing the source makes isSourceOnly false, so the next loadSchemas rebuilds this schema
      // from saved or staged data.
      sources.remove(schemaId);
      additionalTables.remove(schemaId);
      settings.markSchemaChanged(schemaId);
   }

   /**
    * A null metadata argument leaves any staged value as it is; the same holds for the other three
    * setters.
    */
   @Override
   public synchronized void setMetadata(SchemaId schemaId, Metadata metadata)
   {
      if (metadata != null)
      {
         metadataV1.put(schemaId, metadata);
      }
   }

   @Override
   public synchronized void setMetadata(SchemaId schemaId, MetadataV2 metadata)
   {
      if (metadata != null)
      {
         metadataV2.put(schemaId, metadata);
      }
   }

   @Override
   public synchronized void setDepth(SchemaId schemaId, Depth depth)
   {
      if (depth != null)
      {
         depths.put(schemaId, depth);
      }
   }

   @Override
   public synchronized void setRecordCount(SchemaId schemaId, RecordCount recordCount)
   {
      if (recordCount != null)
      {
         recordCounts.put(schemaId, recordCount);
      }
   }

   /**
    * While metadata is staged, the source is rebuilt from it on each call, V2 before V1, with the
    * stored additional tables; only when nothing is staged does the stored source come back.
    */
   @Override
   public synchronized Source getSource(SchemaId schemaId)
   {
      if (metadataV2.get(schemaId) != null) {
         return buildSourceFromV2(metadataV2.get(schemaId), additionalTables.get(schemaId));
      }
      if(metadataV1.get(schemaId) != null) {
         return buildSourceFromV1(metadataV1.get(schemaId), additionalTables.get(schemaId));
      }
      return sources.get(schemaId);
   }

   /**
    * True only when a source is stored and nothing is pending that would need a reload. loadSchemas
    * skips these schemas, and getSchemaStruct answers only for them.
    */
   private boolean isSourceOnly(SchemaId schemaId)
   {
      // A schema with any staged metadata, depth or count is not source-only even when a source is
      // stored.
      return (
            sources.get(schemaId) != null
                  && metadataV1.get(schemaId) == null
                  && metadataV2.get(schemaId) == null
                  && depths.get(schemaId) == null
                  && recordCounts.get(schemaId) == null
            );
   }

   /**
    * Returns an empty map unless the schema is source-only.
    */
   @Override
   public synchronized Object getSchemaStruct(SchemaId schemaId)
   {
      if (!isSourceOnly(schemaId))
      {
         return new HashMap<>();
      }
      Source source = sources.get(schemaId);
      Map<SchemaId, Object> result = new HashMap<>();
      Map<String, Object> schemaJson = new HashMap<>();
      // LinkedHashMap keeps the tables in the order the source yields them, with each table's
      // extensions right after it.
      Map<String, ClientTableMeta> tablesJson = new LinkedHashMap<>();
      result.put(schemaId, schemaJson);
      schemaJson.put("synonym", source.synonym());
      schemaJson.put("tables", tablesJson);
      schemaJson.put("paramEnums", TableParameter.enums);
      schemaJson.put("paramLocalization", TableParameter.localizations);
      schemaJson.put("name", source.name());
      schemaJson.put("schemaId", schemaId);
      schemaJson.put("locale", source.locale());
      schemaJson.put("type", source.type().getCode());

      for (Table table : source.tables().values())
      {
         // Each extension name from getTableExtensions becomes a copy of the table's client meta
         // under that name; a later entry with an equal name replaces the earlier one.
         ClientTableMeta originalMeta = new ClientTableMeta(schemaId, table);
         tablesJson.put(originalMeta.name, originalMeta);
         for (String tableName : ClientTableMeta.getTableExtensions(table))
         {
            ClientTableMeta cloneTableMeta = new ClientTableMeta(originalMeta, tableName);
            tablesJson.put(cloneTableMeta.name, cloneTableMeta);
         }
      }
      // The per-schema map is returned, not the map keyed by schema id.
      return schemaJson;
   }

   /**
    * In remote mode, the source comes from pending metadata, persisted first, or
    * else from JSON saved earlier, V2 before V1. In local mode, it comes from the query planner. It
    * returns without storing anything if no source can be found.
    */
   private void loadSchema(SchemaId schemaId, ConnectionSettingsStorage settingsStorage,
         QueryPlanner queryPlanner, DataContext dataContext, EntityRuntime entityRuntime, Set<DataLayerListener> s,
         Storage storage, SelectorFactory selector)
   {
      Source source;
      // Remote mode: staged metadata is saved first so a later load without staged data can read
      // it back under the same key.
      if (!settingsStorage.isLocalMode())
      { // build source from metadata
         if (metadataV2.get(schemaId) != null) {
            writeJson(settingsStorage, MAIN_V2_KEY, schemaId, metadataV2.get(schemaId));
            source = buildSourceFromV2(metadataV2.get(schemaId), additionalTables.get(schemaId));
            // Both versions are cleared once V2 is used, so a V1 value staged next to it is
            // neither saved nor built.
            metadataV2.put(schemaId, null);
            metadataV1.put(schemaId, null);
         }
         else if(metadataV1.get(schemaId) != null ) {
            writeJson(settingsStorage, MAIN_KEY, schemaId, metadataV1.get(schemaId));
            source = buildSourceFromV1(metadataV1.get(schemaId), additionalTables.get(schemaId));
            metadataV1.put(schemaId, null);
         }
         else {
            // Nothing staged: saved V2 JSON is preferred, then V1; with neither saved, loading
            // stops here.
            MetadataV2 v2 = readJson(settingsStorage, MAIN_V2_KEY, schemaId, MetadataV2.class);
            if(v2 != null) {
               source = buildSourceFromV2( v2, additionalTables.get(schemaId));
            }
            else {
               Metadata task = readJson(settingsStorage, MAIN_KEY, schemaId, Metadata.class);
               if (task == null) {
                  return;
               }
               source = buildSourceFromV1(task, additionalTables.get(schemaId));
            }
         }
      }
      else
      {// work with source loaded by query
         // Local mode takes the source found by the query planner and never reads saved metadata.
         Optional<Source> sourceV2 = queryPlanner.findSource(dataContext, entityRuntime, s);
         if (sourceV2.isEmpty())
         {
            return;
         }
         source = sourceV2.get();
      }
      final Map<String, Integer> depthMap;
      // Staged depths are saved and used, then cleared; otherwise the saved map is read, and it is
      // null when nothing was saved.
      if (depths.get(schemaId) != null)
      {
         writeJson(settingsStorage, DEPTH_KEY, schemaId, depths.get(schemaId).depths);
         depthMap = depths.get(schemaId).depths;
         depths.put(schemaId, null);
      }
      else
      {
         depthMap = readJson(settingsStorage, DEPTH_KEY, schemaId, StringToIntegerMapDto.class);
      }

      final Map<String, Integer> recordCountMap;
      // Same save-or-read rule as for depths, under COUNT_KEY.
      if (recordCounts.get(schemaId) != null)
      {
         writeJson(settingsStorage, COUNT_KEY, schemaId, recordCounts.get(schemaId).recordCount);
         recordCountMap = recordCounts.get(schemaId).recordCount;
         recordCounts.put(schemaId, null);
      }
      else
      {
         recordCountMap = readJson(settingsStorage, COUNT_KEY, schemaId, StringToIntegerMapDto.class);
      }

      // The freshly loaded tables replace the stored ones and are joined into the new source.
      Tables additional = loadAdditionalTables(schemaId, settingsStorage, storage, selector);
      additionalTables.put(schemaId, additional);
      if (additional != null)
      {
         source.joinTables(additional);
      }

      // Table keys are matched against the depth and count maps; depth is set only on tables whose
      // hierarchical flag is TRUE, while a record count is set on any table the count map names.
      for (Map.Entry<String, Table> e : source.tables.entrySet())
      {
         String key = e.getKey();
         if (e.getValue().hierarchical == Boolean.TRUE)
         {
            Integer value = depthMap != null ? depthMap.get(key) : null;
            if (value != null)
            {
               e.getValue().depth = value;
            }
         }
         Integer value = recordCountMap != null ? recordCountMap.get(key) : null;
         if (value != null)
         {
            e.getValue().recordCount = value;
         }
      }
      // Stored only after depths and counts are applied, so the lookup sees the finished tables.
      storeSource(schemaId, source);
   }

   @Override
   public synchronized String getSubsystemsJson(SchemaId schemaId)
   {
      // Needs a stored source for the schema; the subsystems are keyed by the source name and
      // printed with an indent of 2.
      Map<String, Object> subsysObject = new HashMap<>();
      Source source = sources.get(schemaId);
      subsysObject.put(source.name(), source.subsystems());
      return JsonUtils.toJsonObject(subsysObject).toString(2);
   }

   

   /**
    * Request keys used: requestTime, dataSource, fields, sort, sortOrder, groupingSets,
    * extractGuids, limitRowsInResponse, sample, platformVersion and the filter keys. The schema
    * must already be loaded, since the source's type is read right away.
    */
   @Override
   public synchronized QueryBinding bindParams(@Nullable SchemaId schemaId, Map<String, Object> params)
   {
      Source source = sources.get(schemaId);
      TableLookup tableLookup = tableLookups.get(schemaId);
      Integer requestTime = (Integer)params.get(REQUEST_TIME_KEY);

      boolean isG5 = source.type == DatabaseType.G5;
      QueryCompiler queryCompiler;
      if(isG5) {
         // G5 compilation reads its query context from the source's additionalData; V8 needs only
         // the lookup and the request time.
         queryCompiler = new G5BuilderFactory(tableLookup, (QueryContext)source.additionalData, requestTime);
      } else {
         queryCompiler = new V8BuilderFactory(tableLookup, requestTime);
      }

      Map<String, Object> dataSource = (Map<String, Object>) params.get("dataSource");
      DataSourceParser dataSourceParser = new DataSourceParser(tableLookup, queryCompiler, dataSource);

      // The data source is parsed before any field, because every field and filter is resolved
      // against it.
      DataSource2 processedDS = dataSourceParser.build();
      List<String> sort = (List<String>)params.get(SORT_KEY);
      List<Integer> sortOrder = (List<Integer>)params.get(SORT_ORDER_KEY);

      List<Map<String,Object>> rawFields = (List<Map<String,Object>>) params.get("fields");
      List<ExpressionWithType> fields = new ArrayList<>();
      List<FieldKind> types = new ArrayList<>();
      Integer limitRowsInResponse = (Integer)params.get(LIMIT_ROWS_IN_RESPONSE);
      int fieldNumber = 0;
      // Fields get binding indexes 0, 1, 2… in request order, and types holds their kinds in the
      // same order for buildQuery.
      for (Map<String, Object> field : rawFields)
      {
         FieldKind fieldKind = parseFieldRole(field);
         types.add(fieldKind);
         ExpressionNode node = new ExpressionNode(field);
         Substitution.Binding fieldBinding = new Substitution.Binding(fieldNumber++, fieldKind, node.getType());
         ExpressionWithType generated = queryCompiler.resolveWithOptions(node, processedDS, fieldBinding);
         fields.add(generated);
      }

      // Java evaluates the arguments left to right, so filters are resolved after all fields, and
      // before the sample and platform checks run.
      QueryClauses qc = queryCompiler.buildQuery(processedDS, fields, types,
            (List<List<Integer>>) params.get(GROUPING_SETS_KEY),
                  (List<Integer>) params.get(EXTRACT_GUIDS_KEY),
            buildFilterSet(params, queryCompiler, processedDS),
            sort, sortOrder, getSample(params), isModernPlatform(isG5, params));
      // Auto ordering is decided from the resolved fields and the requested sort.
      boolean autoOrder = queryCompiler.needsAutoOrder(fields, sort);
      return new QueryBinding(queryCompiler.getBuildContext(), qc, dataSourceParser.getSource(), autoOrder, limitRowsInResponse);
   }

   /**
    * Only a V8 request that sends platformVersion can be modern. The first three dot-separated
    * parts are packed as major×10000 + minor×100 + build, so "8.3.20" gives 803×100+20 = 80320,
    * which meets the limit; later parts are ignored, and Integer.parseInt throws
    * NumberFormatException on a non-numeric part.
    */
   private boolean isModernPlatform(boolean isG5, Map<String,Object> params)
   {
      boolean modernPlatform = false;
      if (!isG5 && params.containsKey(PLATFORM_VERSION_KEY))
      {
         String[] platformVersionParts = ((String) params.get(PLATFORM_VERSION_KEY)).split("\\.");
         if (platformVersionParts.length >= 3)
         {
            int baseVersionNumber = Integer.parseInt(platformVersionParts[0]) * 100 + Integer.parseInt(
                  platformVersionParts[1]);
            int baseAndBuildVersionNumber = baseVersionNumber * 100 + Integer.parseInt(platformVersionParts[2]);
            modernPlatform = baseAndBuildVersionNumber >= 80316;
         }
      }
      return modernPlatform;
   }

   /**
    * A value that is not an Integer raises ClassCastException inside the try, so sample keeps 0; 0
    * is also used when the key is absent.
    */
   private Integer getSample(Map<String, Object> params)
   {
      Integer sample = 0;
      if (params.containsKey(SAMPLE_KEY))
      {
         try
         {
            sample = (Integer) params.get(SAMPLE_KEY);
         }
         catch (Exception ignored)
         {
         }
      }
      return sample;
   }

   /**
    * Prefilters and postfilters keep separate binding counters that both start at 0, and only the
    * resolved expression of each is kept.
    */
   private QueryLayout buildFilterSet(Map<String, Object> params, QueryCompiler builder, DataSource2 source) {
      List<Expression> prefilters = new ArrayList<>();
      if (params.containsKey(PREFILTERS_KEY)) {
         List<Map<String, Object>> prefilterGroups = (List<Map<String, Object>>) params.get(PREFILTERS_KEY);
         int prefiltersCounter = 0;
         for (Map<String, Object> prefilterGroup : prefilterGroups) {
            ExpressionNode root = new ExpressionNode(prefilterGroup);
            Substitution.Binding prefilterBinding = new Substitution.Binding(prefiltersCounter++, FieldKind.PREFILTER, root.getType());
            prefilters.add(builder.resolveWithOptions(root, source, prefilterBinding).getExpression());
         }
      }

      List<Expression> postfilters = new ArrayList<>();
      if (params.containsKey(POSTFILTERS_KEY)) {
         List<Map<String, Object>> postfiltersList = (List<Map<String, Object>>) params.get(POSTFILTERS_KEY);
         int postFiltersCounter = 0;
         for (Map<String, Object> postfilterGroup : postfiltersList)    {
            ExpressionNode root = new ExpressionNode(postfilterGroup);
            Substitution.Binding postfilterBinding = new Substitution.Binding(postFiltersCounter++, FieldKind.POSTFILTER, root.getType());
            postfilters.add(builder.resolveWithOptions(root, source, postfilterBinding).getExpression());
         }
      }

      // The excluded grouping-set lists are passed on as they are and are null when the request
      // lacks them.
      List<List<Integer>> prefiltersExcludedGS = (List<List<Integer>>) params.get("prefiltersExcludedGS");
      List<List<Integer>> postfiltersExcludedGS = (List<List<Integer>>) params.get("postfiltersExcludedGS");

      List<Integer> orFiltersFlatten = new ArrayList<>();
      // Groups of OR filter indexes are flattened in order, so [[1,2],[3]] becomes [1,2,3].
      if (params.containsKey("orFiltersIdx")) {
         List<List<Integer>> orFilters = (List<List<Integer>>) params.get("orFiltersIdx");
         orFilters.forEach(orFiltersFlatten::addAll);
      }
      return new QueryLayout(prefilters, prefiltersExcludedGS, postfilters, postfiltersExcludedGS, orFiltersFlatten);
   }

   /**
    * The role key must be present; any role other than color or dimension is read as a measure.
    */
   private FieldKind parseFieldRole(Map<String, Object> field) {
      Object roleAnswer = field.get("role");
      FieldKind fieldKind;
      if (roleAnswer.equals(DatabaseConstants.COLOR)) {
         fieldKind = FieldKind.COLOR;
      } else if (roleAnswer.equals(DatabaseConstants.DIMENSION)) {
         fieldKind = FieldKind.DIMENSION;
      } else {
         fieldKind = FieldKind.MEASURE;
      }
      return fieldKind;
   }

   private Tables loadAdditionalTables(SchemaId schemaId, ConnectionSettingsStorage settingsStorage, Storage storage,
         SelectorFactory selector)
   {
      // For the empty schema id, user tables saved in the settings are taken first, and stored
      // objects with no schemaId are included as well.
      Tables res = new Tables();
      if (schemaId.isEmpty())
      {
         Tables userTables = readJson(settingsStorage, USER_KEY, SchemaId.empty(), Tables.class);
         if (userTables != null)
         {
            res.putAll(userTables);
         }
      }

      ObjectSelector schemaIdFilter;
      if (schemaId.isEmpty())
      {
         schemaIdFilter = selector.union(
               selector.selectByField("schemaId", schemaId.value()),
               selector.selectByField("schemaId", null));
      }
      else
      {
         schemaIdFilter = selector.selectByField("schemaId", schemaId.value());
      }

      // Only objects of the additional data source type that match the schema filter are read.
      for (StorageObject blob : storage.selectWithoutBlobId(
            selector.intersect(
                  selector.selectByField("type", ObjectType.ADDITIONAL_DATASOURCE.toString()),
                  schemaIdFilter)))
      {
         String jsonString = blob.getProperty("data");
         Tables tables = new Tables();
         try
         {
            AdditionalTable table = new ObjectMapper()
                  .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                  .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                  .readValue(jsonString, AdditionalTable.class);
            Table table1 = convertAdditionalTable(table);
            tables.put(table.name, table1);
         }
         catch (IOException e)
         {
            // A blob whose data fails to parse is logged and skipped while the rest still load.
            logger.error("Error while parsing json", e);
         }
         res.putAll(tables);
      }
      return res;
   }

   /**
    * Modifies the given table in place: each key of its parameter map yields a periodicity, a
    * begin-of-period and an end-of-period parameter, so two keys give six parameters; map values
    * are ignored, and a null map leaves an empty list.
    */
   private Table convertAdditionalTable(AdditionalTable table)
   {
      List<TableParameter> addTableParams = new ArrayList<>();
      Table newTable = table;

      if (table.parameters != null)
      {
         for (Map.Entry<String, ?> param : table.parameters.entrySet())
         {
            TableParameter periodicityParam = TableParameter.createPeriodicityParameter(param.getKey());
            TableParameter beginOfPeriodParam = TableParameter.createBeginOfPeriodParameter(param.getKey());
            TableParameter endOfPeriodParam = TableParameter.createEndOfPeriodParameter(param.getKey());
            addTableParams.add(periodicityParam);
            addTableParams.add(beginOfPeriodParam);
            addTableParams.add(endOfPeriodParam);
         }
      }

      newTable.parameters = addTableParams;
      return newTable;
   }

   /**
    * The metadata must build exactly one server entry, or Preconditions throws
    * IllegalStateException; that entry gets its non-JSON fields filled from its key before the
    * additional tables are joined.
    */
   private Source buildSourceFromV1(Metadata metadata, @Nullable Tables additional)
   {
   	MetadataSourceBuilder converter = new MetadataSourceBuilder(metadata);
      MetadataDDServer source = converter.buildServer();

      Preconditions.checkState(source.size() == 1);
      StreamSupport.stream(source.entrySet())
      	.forEach(e -> e.getValue().fillNotJsonFields(e.getKey()));
      Source res = source.values().iterator().next();
      if (additional != null)
      {
         res.joinTables(additional);
      }
      return res;
   }

   /**
    * Same steps as buildSourceFromV1, through the V2 converter.
    */
   private Source buildSourceFromV2(MetadataV2 metadata, @Nullable Tables additional)
   {
   	MetadataV2Converter converter = new MetadataV2Converter(metadata);
      MetadataDDServer source = converter.buildMetadataServer();

      Preconditions.checkState(source.size() == 1);
      StreamSupport.stream(source.entrySet())
      	.forEach(e -> e.getValue().fillNotJsonFields(e.getKey()));
      Source res = source.values().iterator().next();
      if (additional != null)
      {
         res.joinTables(additional);
      }
      return res;
   }

   /**
    * The lookup wraps the source's own table map, so later changes to that map are seen through
    * it.
    */
   private void storeSource(SchemaId schemaId, Source source)
   {
      sources.put(schemaId, source);
      tableLookups.put(schemaId, new TableMapLookup(schemaId, source.tables()));
   }

   /**
    * An empty stored property gives null, a common outcome for a schema never saved; unparsable
    * JSON is logged and rethrown as RuntimeException. Single values are accepted where arrays are
    * expected, and unknown properties are ignored.
    */
   private <T> T readJson(ConnectionSettingsStorage settingsStorage, String key,
         SchemaId schemaId, Class<T> clazz)
   {
      String jsonString = settingsStorage.getSchemaProperty(schemaId, key);
      if (jsonString.isEmpty())
      {
         return null;
      }
      T result;
      try
      {
         ObjectMapper mapper = new ObjectMapper()
               .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
               .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
         result = mapper.readValue(jsonString, clazz);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         logger.error("Error while parsing json", e);
         throw new RuntimeException(e);
      }

      return result;
   }

   /**
    * Writes the payload as pretty JSON indented with tabs and LF line endings; a serialization
    * failure is logged and rethrown as RuntimeException.
    */
   private <T> void writeJson(ConnectionSettingsStorage settingsStorage, String key,
         SchemaId schemaId, T payload)
   {
      try
      {
         DefaultIndenter defaultIndenter = new DefaultIndenter("\t", DefaultIndenter.SYS_LF);
         DefaultPrettyPrinter defaultPrettyPrinter = new DefaultPrettyPrinter();
         defaultPrettyPrinter.indentObjectsWith(defaultIndenter);
         defaultPrettyPrinter.indentArraysWith(defaultIndenter);
         String mainJson = new ObjectMapper()
               .writer(defaultPrettyPrinter)
               .writeValueAsString(payload);
         settingsStorage.setSchemaProperty(schemaId, key, mainJson);
         // Called on every write, right after the property is saved, so each persisted part of a
         // schema triggers markSchemaChanged.
         settingsStorage.markSchemaChanged(schemaId);
      }
      catch (IOException e)
      {
         logger.error("Error while saving metadata", e);
         throw new RuntimeException(e);
      }
   }

   private static int toInt(@Nullable Object value)
   {
      if (value instanceof Integer)
      {
         return (Integer) value;
      }
      return 0;
   }

   /**
    * Answers findTable from a plain name-keyed map; an unknown name gives null, which
    * isTableAbsent reads as absent.
    */
   private static class TableMapLookup implements TableLookup
   {
      private final Map<String, Table> tables;

      public TableMapLookup(SchemaId schemaId, Map<String, Table> tables)
      {
         this.tables = tables;
      }

      @Override
      public Table findTable(String tableName)
      {
         if (tables == null)
         {
            throw new RuntimeException("Table not initialized!");
         }

         return tables.get(tableName);
      }
   }
}
