/*
 * Runs one background metadata refresh: after a rights check it fetches configuration metadata,
 * hierarchy depths and record counts, each only when the request context carries the matching
 * flag. Remote data comes from post calls on the context's factory to named endpoints under the
 * base URI, with JSON bodies and deserialized replies. Record counts can instead run locally
 * through the TreeSql executor when no base URI is set. Results are written per schema id to the
 * shared MetadataBinder, while progress, errors and cancellation pass through the callbacks given
 * to the constructor. Metadata is loaded first because the depth and count steps read tables back
 * from that same store.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRowIndexAccess;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.parameters.EmptyHostParameterContainer;
import com.e1c.g5rt.ans.core.database.api.JobService.RequestContext;
import com.e1c.g5rt.ans.core.database.api.JsonSource;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Depth;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.MetaInfo;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.MetaObjects;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Metadata;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.RecordCount;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.MetaInfoV2;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.MetadataV2;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.TableV2;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.CheckRightsStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.GetConfigInfoStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.GetHierarchyDepthStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.GetMetadataStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.GetRecordCountStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateAdminOnlyStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateCancelledStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateErrorStatus;
import com.e1c.g5rt.ans.core.database.internal.MetadataBinder;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.ans.core.utils.TaggedValue;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import java8.util.Spliterators;
import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FetcherHandler implements BackgroundJob {

	/**
	 * The query executor passed in, cast to MetadataBinder; every step stores its result here, and
	 * the depth and count steps read the schema's tables from it.
	 */
	private final MetadataBinder metaStore;
	private final ITreeSqlExecutor executor;
	/**
	 * Callbacks from the owning job: statusConsumer receives each progress step, errorConsumer
	 * receives a failed record count with its exception, and cancelCheck is polled before each
	 * request so a cancel ends the current loop early.
	 */
	private final Consumer<JsonSource> statusConsumer;
	private final BiConsumer<JsonSource, Object> errorConsumer;
	private final Supplier<Boolean> cancelCheck;

	/**
	 * Logs under MetaLoadJob's name, so messages from both classes share one logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MetaLoadJob.class);

	public FetcherHandler(QueryExecutor queryExecutor, ITreeSqlExecutor treeSqlExecutor,
			Consumer<JsonSource> statusConsumer, BiConsumer<JsonSource, Object> errorConsumer,
			Supplier<Boolean> cancelCheck) {
		// The cast throws ClassCastException at construction unless the given QueryExecutor is
		// also a MetadataBinder.
		metaStore = (MetadataBinder) queryExecutor;
		this.executor = treeSqlExecutor;
		this.statusConsumer = statusConsumer;
		this.errorConsumer = errorConsumer;
		this.cancelCheck = cancelCheck;
	}

	/**
	 * arguments[0] must be the RequestContext; returns null when the rights check stops the job
	 * and UndefinedG5Type.VALUE_INSTANCE otherwise, even when a step was cancelled part way.
	 */
	public Object execute(Object[] arguments) {
		RequestContext context = (RequestContext) arguments[0];
		if (!this.canProceed(context)) {
			return null;
		}
		if (context.hasMetaFlag()) {
			// Contexts that support metadata V2 use the meta_info2 and meta_objects2 endpoints; the
			// others use the older metainfo and metaobjects pair.
			if (context.supportsMetadataV2()) {
				loadMetadataV2(context);
			} else {
				loadMetadataV1(context);
			}
		}
		// The order matters: depths and counts are computed over the tables the store holds for
		// the schema id, which the metadata step has just written.
		if (context.hasDepthFlag()) {
			loadDepthInfo(context);
		}
		if (context.hasRecordCountFlag()) {
			this.loadRecordCounts(context);
		}
		return UndefinedG5Type.VALUE_INSTANCE;
	}

	/**
	 * Always reports CheckRightsStatus first. Only a non-admin with a base URI is refused; with no
	 * base URI the job proceeds for any user.
	 */
	private boolean canProceed(RequestContext context) {
		this.statusConsumer.accept(new ProgressInfo(new CheckRightsStatus()));
		if (!context.isBaseUriMissing() && !context.isAdmin()) {
			this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateAdminOnlyStatus()));
			return false;
		}
		return true;
	}

	/**
	 * Posts an empty JSON object to metainfo; the reply supplies the version, the configuration
	 * and the object count that bounds the V1 batches.
	 */
	private MetaInfo loadMetaInfo(RequestContext context) {
		TaggedValue response = context.getFactory().post(context.getBaseUri(), "metainfo",
				context.getAuthSession(), "{}");
		return context.getFactory().deserialize(response, MetaInfo.class);
	}

	private MetaInfoV2 loadMetaInfoV2(RequestContext context) {
		TaggedValue response = context.getFactory().post(context.getBaseUri(), "meta_info2",
				context.getAuthSession(), "{}");
		return context.getFactory().deserialize(response, MetaInfoV2.class);
	}

	/**
	 * The body is MetaObjectsIn serialized with the requested start and end of the range.
	 */
	private MetaObjects loadMetaObjects(RequestContext context, int start, int end) {
		MetaObjectsIn in = new MetaObjectsIn();
		in.start = start;
		in.end = end;
		TaggedValue response = context.getFactory().post(context.getBaseUri(), "metaobjects",
				context.getAuthSession(), JsonUtils.toJson(in));
		return context.getFactory().deserialize(response, MetaObjects.class);
	}

	/**
	 * Wraps the deserialized TableV2 array in a fixed-size list; callers only addAll it into their
	 * own list.
	 */
	private List<TableV2> loadTables(RequestContext context, MetaObjectsIn2 in) {
		TaggedValue response = context.getFactory().post(context.getBaseUri(), "meta_objects2",
				context.getAuthSession(), JsonUtils.toJson(in));
		return Arrays.asList(context.getFactory().deserialize(response, TableV2[].class));
	}

	/**
	 * Builds the body by concatenating the table name into an objectName field and returns the
	 * depth field of the reply.
	 */
	private int loadDepth(RequestContext context, String tableName) {
		TaggedValue response = context.getFactory().post(context.getBaseUri(), "depth", context.getAuthSession(),
				"{\"objectName\":\"" + tableName + "\"}");
		DepthJson depth = context.getFactory().deserialize(response, DepthJson.class);
		return depth.depth;
	}

	/**
	 * With a base URI the query goes to the data endpoint with empty parameters and the given
	 * return types; without one it runs on the local TreeSql executor. Either way the result is a
	 * list of rows, each a list of column values.
	 */
	private List<List<Object>> executeQuery(RequestContext context, String query, List<String> types) {
		if (!context.isBaseUriMissing()) {
			QueryIn in = new QueryIn();
			in.query = query;
			in.parameters = new LinkedHashMap<>();
			in.returnTypes = types;

			TaggedValue response = context.getFactory().post(context.getBaseUri(), "data",
					context.getAuthSession(), JsonUtils.toJson(in));
			QueryOut out = context.getFactory().deserialize(response, QueryOut.class);
			return out.data;
		}

		// try-with-resources closes the row set after the rows are copied out; each row becomes a
		// list of its values read by column index from 0 to column count minus one.
		try (ITreeSqlRowSet rowSet = this.executor.executeArbitraryUserQuery(query, EmptyHostParameterContainer.INSTANCE,
				SystemNamespaceContext.INSTANCE, null)) {
			return StreamSupport.stream(Spliterators.spliteratorUnknownSize(rowSet.iterator(), 16), false)
					.map(row -> IntStreams.range(0, rowSet.getColumnsInfo().size())
							.mapToObj(((ITreeSqlRowIndexAccess) row)::get).collect(Collectors.toList()))
					.collect(Collectors.toList());
		}
	}

	/**
	 * Request body for meta_objects2; one instance is reused for all batches, and its start and
	 * end are overwritten before each call.
	 */
	@DisableProguard
	final class MetaObjectsIn2 {
		public int start;
		public int end;
		public int scriptLangIdx;
		public String synonymLangCode;
		public List<String> flags;
	}

	/**
	 * Loads V1 metadata in batches of 100 and stores it only after the loop completes; a
	 * cancellation returns before setMetadata, so nothing is stored for that run.
	 */
	private void loadMetadataV1(RequestContext context) {
		if (context.isBaseUriMissing()) {
			return;
		}
		this.statusConsumer.accept(new ProgressInfo(new GetConfigInfoStatus()));
		Metadata metadata = new Metadata();
		MetaInfo info = loadMetaInfo(context);
		metadata.version = info.version;
		metadata.configuration = info.configuration;
		// Runs before the first mergeObjects call, which appends to these lists.
		metadata.initAllArrays();
		int batchSize = 100;
		// The bound is count + 1, so with count 250 batches start at 0, 100 and 200, each asking
		// for start to start + 100.
		for (int i = 0; i < info.count + 1; i += batchSize) {
			this.statusConsumer.accept(new ProgressInfo(new GetMetadataStatus(), i, info.count));
			if (this.cancelCheck.get()) {
				this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateCancelledStatus()));
				return;
			}

			int end = i + batchSize;
			try {
				logger.info(i + "-" + end + " / " + info.count);
				MetaObjects objects = loadMetaObjects(context, i, end);
				mergeObjects(metadata, objects);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				// the batch failed: load its objects one at a time
				for (int j = i; (j < info.count + 1) && (j < end + 1); ++j) {
					this.statusConsumer.accept(new ProgressInfo(new GetMetadataStatus(), j, info.count));
					if (this.cancelCheck.get()) {
						this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateCancelledStatus()));
						return;
					}
					try {
						logger.info("loadMetaV1: {} / {}", j, info.count);
						MetaObjects currObjects = loadMetaObjects(context, j, j + 1);
						mergeObjects(metadata, currObjects);
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
				}
				// Together with the loop's += batchSize this makes the next batch start at end +
				// 1: after batch 0 to 100 fails and is retried singly up to 100, the next batch
				// starts at 101.
				i = end + 1 - batchSize;
			}
		}
		this.metaStore.setMetadata(context.getSchemaId(), metadata);
	}

	/**
	 * Same batching as V1 but with a batch size of 1000 and tablesCount as the total, and tables
	 * are appended directly instead of merged by category.
	 */
	private void loadMetadataV2(RequestContext context) {
		if (context.isBaseUriMissing()) {
			return;
		}
		this.statusConsumer.accept(new ProgressInfo(new GetConfigInfoStatus()));
		MetadataV2 metadata = new MetadataV2();
		metadata.info = loadMetaInfoV2(context);
		metadata.tables = new ArrayList<>();
		MetaObjectsIn2 in = new MetaObjectsIn2();
		// The script variant and default language from meta_info2 are sent with every batch,
		// together with the skipChanges flag.
		in.scriptLangIdx = metadata.info.scriptVariant;
		in.synonymLangCode = metadata.info.defaultLanguage;
		in.flags = new ArrayList<>();
		in.flags.add("skipChanges");
		int batchSize = 1_000;
		for (int i = 0; i < metadata.info.tablesCount + 1; i += batchSize) {
			this.statusConsumer.accept(new ProgressInfo(new GetMetadataStatus(), i, metadata.info.tablesCount));
			if (this.cancelCheck.get()) {
				this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateCancelledStatus()));
				return;
			}

			int end = i + batchSize;
			try {
				logger.info(i + "-" + end + " / " + metadata.info.tablesCount);
				in.start = i;
				in.end = end;
				metadata.tables.addAll(loadTables(context, in));
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				// the batch failed: load its tables one at a time
				for (int j = i; (j < metadata.info.tablesCount + 1) && (j < end + 1); ++j) {
					this.statusConsumer.accept(new ProgressInfo(new GetMetadataStatus(), j, metadata.info.tablesCount));
					if (this.cancelCheck.get()) {
						this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateCancelledStatus()));
						return;
					}
					try {
						logger.info("loadMetaV2: {} / {}", j, metadata.info.tablesCount);
						in.start = j;
						in.end = j + 1;
						metadata.tables.addAll(loadTables(context, in));
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
				}
				i = end + 1 - batchSize;
			}
		}
		this.metaStore.setMetadata(context.getSchemaId(), metadata);
	}

	/**
	 * Appends each category list of one batch reply to the accumulated metadata; commonAttributes
	 * can be absent from a reply and is guarded, while the other lists are appended as given.
	 */
	private void mergeObjects(Metadata metadata, MetaObjects objects) {
		metadata.accountingRegisters.addAll(objects.accountingRegisters);

		metadata.accumulationRegisters.addAll(objects.accumulationRegisters);

		metadata.informationRegisters.addAll(objects.informationRegisters);

		metadata.calculationRegisters.addAll(objects.calculationRegisters);

		metadata.catalogs.addAll(objects.catalogs);

		metadata.documents.addAll(objects.documents);

		metadata.chartsOfAccounts.addAll(objects.chartsOfAccounts);

		metadata.chartsOfCalculationTypes.addAll(objects.chartsOfCalculationTypes);

		metadata.chartsOfCharacteristicTypes.addAll(objects.chartsOfCharacteristicTypes);

		metadata.businessProcesses.addAll(objects.businessProcesses);

		metadata.externalDataSources.addAll(objects.externalDataSources);

		metadata.documentJournals.addAll(objects.documentJournals);

		metadata.tasks.addAll(objects.tasks);

		metadata.enums.addAll(objects.enums);

		metadata.exchangePlans.addAll(objects.exchangePlans);

		if (objects.commonAttributes != null) {
			metadata.commonAttributes.addAll(objects.commonAttributes);
		}
	}

	/**
	 * Requests a depth only for tables whose hierarchical flag is Boolean.TRUE, skipping
	 * record-type names; null or false sends no request. Results are stored via setDepth only when
	 * the loop ends without cancellation.
	 */
	private void loadDepthInfo(RequestContext context) {
		if (context.isBaseUriMissing()) {
			return;
		}

		this.statusConsumer.accept(new ProgressInfo(new GetHierarchyDepthStatus()));

		Depth info = new Depth();

		Map<String, com.e1c.g5rt.ans.core.database.meta.Table> tables = this.metaStore.getSource(context.getSchemaId())
				.tables();
		int i = 0;
		for (Map.Entry<String, Table> table : tables.entrySet()) {
			if (this.cancelCheck.get()) {
				this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateCancelledStatus()));
				return;
			}

			String tableName = table.getKey();
			if (TermRegistry.isRecordTypeName(tableName)) {
				continue;
			}

			i++;
			// The total is tables.size(), which still includes skipped tables.
			this.statusConsumer.accept(
					new ProgressInfo(new GetHierarchyDepthStatus(), table.getKey(), i, tables.size()));

			if (table.getValue().hierarchical == Boolean.TRUE) {
				int hierarchyDepth = loadDepth(context, tableName);
				info.depths.put(tableName, hierarchyDepth);
			}
		}

		this.metaStore.setDepth(context.getSchemaId(), info);
	}

	/**
	 * Unlike the other steps this does not check the base URI, so without one the counts run on
	 * the local executor through executeQuery.
	 */
	private void loadRecordCounts(RequestContext context) {
		this.statusConsumer.accept(new ProgressInfo(new GetRecordCountStatus()));

		RecordCount info = new RecordCount();

		List<Table> virtualTables = new ArrayList<>();

		Map<String, com.e1c.g5rt.ans.core.database.meta.Table> tables = this.metaStore.getSource(context.getSchemaId())
				.tables();
		int i = 0;
		for (Map.Entry<String, Table> entry : tables.entrySet()) {
			String name = entry.getKey();
			Table table = entry.getValue();

			if (this.cancelCheck.get()) {
				this.statusConsumer.accept(new ProgressInfo(new MetadataUpdateCancelledStatus()));
				return;
			}

			i++;
			this.statusConsumer.accept(new ProgressInfo(new GetRecordCountStatus(), name, i, tables.size()));
			// Virtual tables are set aside and filled after the loop, once their base tables have
			// counts.
			if (table.isVirtualTable) {
				virtualTables.add(table);
				continue;
			}

			// A table with variants takes the number of variants as its count, with no query.
			if (table.variants != null) {
				info.recordCount.put(name, table.variants.size());
				continue;
			}

			try {
				Number count = this.countRecords(table, context);
				info.recordCount.put(name, count.intValue());
			} catch (RuntimeException ex) {
				this.errorConsumer.accept(new ProgressInfo(new MetadataUpdateErrorStatus()), ex);
			}
		}

		// virtual tables take the record count of their base table
		virtualTables.stream().forEach(vt -> {
			String baseTable = vt.baseTable2;
			// A virtual table gets a count only if its baseTable2 has one, so a failed or missing
			// base count leaves it out as well.
			if (info.recordCount.containsKey(baseTable)) {
				Integer baseTableCount = info.recordCount.get(baseTable);
				info.recordCount.put(vt.name(), baseTableCount);
			}
		});

		this.metaStore.setRecordCount(context.getSchemaId(), info);
	}

	/**
	 * Builds, for example, SELECT COUNT(1) FROM (q) AS T1 when the table has a non-empty query q,
	 * and otherwise SELECT COUNT(1) FROM followed by the table name.
	 */
	private String buildCountQuery(Table table) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT COUNT(1) FROM ");
		if (table.query != null && !table.query.isEmpty()) {
			sb.append("(").append(table.query).append(") AS T1");
		} else {
			sb.append(table.name());
		}
		return sb.toString();
	}

	/**
	 * Reads the first column of the first row, the single row COUNT(1) returns; the cast requires
	 * that value to be a Number.
	 */
	private Number countRecords(Table table, RequestContext context) {
		String query = this.buildCountQuery(table);
		List<String> types = Lists.newArrayList("number");
		List<List<Object>> values = this.executeQuery(context, query, types);
		List<Object> firstRow = values.get(0);
		return (Number) firstRow.get(0);
	}
}
