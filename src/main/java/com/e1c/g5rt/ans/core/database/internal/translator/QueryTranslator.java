package com.e1c.g5rt.ans.core.database.internal.translator;

import static com.e1c.g5rt.ans.core.database.internal.Value.ValueType.fi;
import static com.e1c.g5rt.ans.core.database.internal.Value.ValueType.li;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.AggregateExpression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder.ColumnEntry;
import com.e1c.g5rt.ans.core.database.internal.ResultSetBuilder;
import com.e1c.g5rt.ans.core.database.internal.ProjectionBuilder;
import com.e1c.g5rt.ans.core.database.internal.DatabaseConstants;
import com.e1c.g5rt.ans.core.database.internal.PlaceholderFactory;
import com.e1c.g5rt.ans.core.database.internal.Substitution;
import com.e1c.g5rt.ans.core.database.internal.SubstitutionList;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolders;
import com.e1c.g5rt.ans.core.database.internal.builders.BuildContext;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder.OrderByItem;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.internal.GroupingSetsBuilder;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.SimpleJoinSpec;
import com.e1c.g5rt.ans.core.database.queries.QueryClauses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java8.util.stream.StreamSupport;

/**
 * Forms an SQL query with totals.
 */
public class QueryTranslator
{
	private final QueryBuilderFactory nodeBuilder;
	private final DataSource2 dataSource;
	private final BuildContext context;
	private final GroupingSetsBuilder gsetBuilder;
	private final SubstitutionList substitutions;
	private final List<FieldSpec> fields;
	private final QueryLayout conditions;
	private final List<Integer> fieldIndexes;

	// Cache of built data sources keyed by the layout hash
	private final Map<Integer, TempTable> nodeCache = new HashMap<>();

	public QueryTranslator(
		QueryBuilderFactory nodeBuilder,
		DataSource2 dataSource,
		BuildContext context,
		GroupingSetsBuilder gsetBuilder,
		SubstitutionList substitutions,
		List<FieldSpec> fields,
		QueryLayout conditions,
		List<Integer> fieldIndexes)
	{
		this.nodeBuilder = nodeBuilder;
		this.dataSource = dataSource;
		this.context = context;
		this.gsetBuilder = gsetBuilder;
		this.substitutions = substitutions;
		this.fields = fields;
		this.conditions = conditions;
		this.fieldIndexes = fieldIndexes;
	}

	/**
	 * Builds the query over all grouping sets.
	 *
	 * @param limit the limit of returned records
	 * @return QueryClauses - the built query
	 */
	public QueryClauses buildQuery(Integer limit)
	{
		List<List<Integer>> groupsPriority = gsetBuilder.getGroupingSets();
		// Streaming mode is on when the data source carries no external data source prefix.
		boolean streamingMode = context.textWriter.findPrefix(dataSource).equals("");

		List<Query> query = new ArrayList<>();

		boolean orderedGroups = hasOrderedGroups();

		// Indicator of grand total marking
		boolean useGrandTotal = orderedGroups || hasUnorderedGroups();

		// Whether a COUNT DISTINCT aggregate is present
		boolean hasCountDistinct = hasCountAggregate();
		RawSql subQueryAlias = RawSql.of(DatabaseConstants.GROUP_G1);

		// Temporary tables naming is reset using a special method
		TempTable.resetIdCounter();

		TempTable node = null;

		for (int i = 0; i < groupsPriority.size(); i++)
		{
			ProjectionBuilder sourceSelector = new ProjectionBuilder(substitutions, nodeBuilder, gsetBuilder, fields, conditions, i);
			// Levels whose layouts keep the same columns get the same key and share one TempTable.
			// buildNode and attachTotals then run once per distinct key, not once per level.
			int nodeKey = computeHash(i, conditions);

			TranslationContext nodeContext = new TranslationContext(
				sourceSelector,
				i,
				dataSource.getFromSource(),
				subQueryAlias,
				streamingMode,
				limit);

			// Either try to take already built data source (DataSource) or build a new one
			if (nodeCache.containsKey(nodeKey))
			{
				// A cached node already has its totals attached, so attachTotals is not repeated
				// for it.
				node = nodeCache.get(nodeKey);
			}
			else
			{
				node = buildNode(nodeContext);

				if (useGrandTotal)
				{
					attachTotals(sourceSelector, node, subQueryAlias);
				}

				nodeCache.put(nodeKey, node);
			}

			// This is the only case where selectNode takes the chained path. Level 0 then also has
			// to go through the filtered and joined branch.
			boolean actualCheck = hasCountDistinct && orderedGroups;
			TempTable totalSource = selectNode(hasCountDistinct, orderedGroups, nodeContext, node, i);
			SubqueryBuilder subqueryBuilder = new SubqueryBuilder(nodeBuilder);

			// Level 0 without chained totals reads straight from the node. Every other level reads
			// through a grouped, ordered subselect that may join the extra totals source.
			if (i == 0 && !actualCheck)
			{
				SourceHolder nodeSource = node.resolve(subQueryAlias);

				subqueryBuilder
					.addColumns(sourceSelector.buildProjectionItems(subQueryAlias, true, true, true, true, null))
					.addDataSource(nodeSource);
			}
			else
			{
				// When no totals source is built, null is passed and the aggregate items are built
				// without it.
				List<ColumnEntry> filterFields =
					sourceSelector.buildAggregateItems(subQueryAlias, totalSource == null ? null : totalSource.toAst(), null);

				SourceHolder totalSelect =
					resolveAdapter(node, subQueryAlias, sourceSelector, totalSource);

				SubqueryBuilder filterExpr = new SubqueryBuilder(nodeBuilder)
					.addColumns(filterFields)
					.setAlias(subQueryAlias)
					.addDataSource(totalSelect)
					.setGrouping(sourceSelector.buildTranslatedList(0, true, subQueryAlias, null), false)
					.addHaving(sourceSelector.getLevelExpr());

				subqueryBuilder
					.addColumns(sourceSelector.buildProjectionItems(
						subQueryAlias,
						true,
						false,
						true,
						true,
						new TransformChain().add(orderKeys(sourceSelector, subQueryAlias))))
					.addDataSource(filterExpr.toDataSource());
			}

			query.add(subqueryBuilder.build());
		}

		// Per-level selects are combined into one query, then ordered by the non-string fields.
		// The group-aware ordering flag is passed only when at least one grouping set exists.
		Query orderedQuery = SelectQueryBuilder.orderBy(SelectQueryBuilder.combine(query, true), buildColumnList(
			!groupsPriority.isEmpty()));

		return new QueryClauses(context.textWriter.getKeys(), orderedQuery);
	}

	/**
	 * Builds a single select over the data source.
	 *
	 * @param limit the limit of the query.
	 * @return QueryClauses - the built query.
	 */
	public QueryClauses buildSummaryQuery(Integer limit)
	{
		ResultSetBuilder selectBuilder = new ResultSetBuilder(nodeBuilder, gsetBuilder, conditions, 0);

		SubqueryBuilder query = new SubqueryBuilder(nodeBuilder)
			.setLimit(limit)
			.addColumns(selectBuilder.buildColumns(0, fields, false))
			.addDataSource(dataSource.getFromSource());

		Query orderedResult = SelectQueryBuilder.orderBy(
			SelectQueryBuilder.combine(new ArrayList<>(Collections.singleton(query.build())), true),
			buildColumnList(false));

		return new QueryClauses(context.textWriter.getKeys(), orderedResult);
	}

	private TempTable buildNode(TranslationContext ctx)
	{
		// Forming transformations
		TransformChain measureMark = new TransformChain();
		// The dimension chain starts from the parent transforms, such as the prefixing set by
		// buildChainedNode. The measure chain starts empty.
		TransformChain dimMark = new TransformChain(ctx.parent);

		// Resetting visibility flags when no ordering is set
		if (!ctx.hasOrder)
		{
			measureMark.add(clearFlags());
			dimMark.addAll(measureMark);
		}

		List<SubqueryBuilder> queries = new ArrayList<>();

		for (int i = 0; i < ctx.tableSource.getTableCount(); i++)
		{
			// The first table uses the context alias, the others get placeholders
			RawSql nestedAlias = i == 0 ? ctx.alias : PlaceholderFactory.createPlaceholder(i);

			// Creating a nested query per table
			queries.add(new SubqueryBuilder(nodeBuilder)
				.addColumns(ctx.tableSource.getSelectItems(i, dimMark))
				.setAlias(nestedAlias)
				.joinSource(dataSource)
				.addDataSource(ctx.subquery)
				.addWhere(ctx.tableSource.getFilterExpr(ctx.level, i))
				.setGrouping(ctx.tableSource.buildTranslatedList(i, false, null, dimMark), false)
				.addHaving(i == 0 && ctx.isEnabled ? ctx.tableSource.buildGroupedExpr(ctx.level, nestedAlias, true) :
							   null));
		}

		// Selecting from the joined nested queries
		SubqueryBuilder subqueryBuilder = new SubqueryBuilder(nodeBuilder)
			.addColumns(buildSelection(ctx.tableSource, ctx.alias, false, false, false, measureMark))
			.addDataSource(ctx.tableSource.buildJoinQuery(queries, true, false))
			.addWhere(ctx.isEnabled ? ctx.tableSource.buildGroupedExpr(ctx.level, null, false) : null);

		// With a limit, the query is wrapped into an outer select
		if (ctx.limit != null && ctx.limit > 0)
		{
			subqueryBuilder.setLimit(ctx.limit);
			// The limit needs a deterministic order, so the limited select is ordered first. It is
			// then re-selected under the same alias so outer code sees the usual columns.
			Query wrappedQuery = SelectQueryBuilder.orderBy(subqueryBuilder.build(), buildColumnList(false));

			subqueryBuilder = new SubqueryBuilder(nodeBuilder)
				.addColumns(buildSelection(ctx.tableSource, ctx.alias, true, true, true, measureMark))
				.addDataSource(nodeBuilder.makeSubquerySource(wrappedQuery, ctx.alias));
		}

		return new TempTable(
			subqueryBuilder,
			dataSource,
			nodeBuilder,
			ctx.isTopLevel ? context.textWriter : null);
	}

	/**
	 * Attaches the totals select to the data source.
	 *
	 * @param sourceSelector the builder of expressions-aggregations
	 * @param node the data source for scanning
	 * @param nodeAlias the alias of the data source
	 */
	private void attachTotals(ProjectionBuilder sourceSelector, TempTable node, RawSql nodeAlias)
	{
		SourceHolder source = node.resolve(nodeAlias);

		// The name of the current data source is used as the alias prefix
		String postfix = node.getTopName();

		TransformChain transformChain = new TransformChain()
			.add(prefixAliases(postfix))
			.add(clearFlags());

		// Joining the partitions of the grouped fields
		List<Value> innerJoins = buildPartitions(sourceSelector, source, nodeAlias, postfix, 0);

		// The data source with all partitions joined
		SubqueryBuilder subqueryBuilder = new SubqueryBuilder(nodeBuilder)
			.addColumns(sourceSelector.buildAggregateItems(nodeAlias, null, transformChain))
			.setAlias(nodeAlias)
			.addDataSource(source.append(SourceHolders.ofJoins(innerJoins)))
			.setGrouping(sourceSelector.buildTranslatedList(0, true, nodeAlias, transformChain), false);

		// The top source, selecting all fields from the joined data source
		node.setTopSource(new SubqueryBuilder(nodeBuilder)
			.addColumns(buildSelection(sourceSelector, nodeAlias, false, true, false, new TransformChain()
				.add(orderKeys(sourceSelector, nodeAlias))))
			.addDataSource(subqueryBuilder.toDataSource()));
	}

	/**
	 * Builds the data source with totals for the current level.
	 *
	 * @param hasCountDistinct whether a COUNT DISTINCT aggregate is present
	 * @param orderedGroups whether there are grouped fields marked as nested
	 * @param nodeContext the context for building the data source (Data source)
	 * @param node the data source of the current level
	 * @param level the current level
	 * @return the built data source, or null if none is needed
	 */
	@Nullable
	private TempTable selectNode(
		boolean hasCountDistinct,
		boolean orderedGroups,
		TranslationContext nodeContext,
		TempTable node,
		int level)
	{
		if (hasCountDistinct)
		{
			if (orderedGroups)
			{
				return buildChainedNode(nodeContext, node);
			}

			if (level > 0)
			{
				return buildNestedNode(nodeContext, node);
			}
		}

		return null;
	}

	private TempTable buildNestedNode(TranslationContext nodeContext, TempTable node)
	{
		SimpleJoinSpec nodeJoin = buildNodeJoin(node, nodeContext.tableSource, true);
		SourceHolder source = nodeContext.subquery.append(SourceHolders.ofJoin(nodeJoin));

		TranslationContext cloneContext = new TranslationContext(nodeContext);
		cloneContext.hasOrder = true;
		cloneContext.isTopLevel = false;
		cloneContext.isEnabled = false;
		cloneContext.subquery = source;

		return buildNode(cloneContext);
	}

	private TempTable buildChainedNode(TranslationContext nodeContext, TempTable node)
	{
		// Copy the context to be modified
		TranslationContext cloneContext = new TranslationContext(nodeContext);

		List<Value> innerJoins = new ArrayList<>();

		innerJoins.add(buildNodeJoin(node, cloneContext.tableSource, false));

		// Partitions of the grouped fields
		SourceHolder source = node.resolveSource(node.toAst(), false);
		String postfix = node.getTopName();

		innerJoins.addAll(buildPartitions(cloneContext.tableSource, source, node.toAst(), postfix, 0));

		cloneContext.subquery = cloneContext.subquery.append(SourceHolders.ofJoins(innerJoins));

		cloneContext.hasOrder = true;
		cloneContext.isTopLevel = false;
		cloneContext.isEnabled = false;

		// Names for tables are filled similar to "attachTotals" method
		cloneContext.parent = new TransformChain()
			.add(prefixAliases(postfix));

		return buildNode(cloneContext);
	}

	/**
	 * Builds a join of the given data source
	 *
	 * @param node the current data source
	 * @param tableSource the info about the expression building
	 * @param isPartition defines the source and alias to be used
	 * @return prepared joining
	 */
	@Nonnull
	private static SimpleJoinSpec buildNodeJoin(
		TempTable node,
		ProjectionBuilder tableSource,
		boolean isPartition)
	{
		return SimpleJoinSpec.create(
			node.resolveSource(node.toAst(), isPartition),
			fi,
			tableSource.buildFilterCondition(0, node.toAst(), false, false, null, null));
	}

	private List<Value> buildPartitions(
		ProjectionBuilder sourceSelector,
		SourceHolder source,
		RawSql nodeAlias,
		String partitionPrefix,
		int level)
	{
		List<Value> innerJoins = new ArrayList<>();
		Set<String> processed = new HashSet<>();

		for (FieldSpec field : fields)
		{
			// Fields with no nesting level and string fields never get a partition.
			if (field.nestingLevel == 0 || field.isString)
			{
				continue;
			}

			String fieldAlias = partitionPrefix + field.fieldIndex;

			// Avoiding already declared partitions
			if (processed.contains(fieldAlias))
			{
				continue;
			}

			processed.add(fieldAlias);

			// There is one slot per entry of fieldIndexes, so the ORDER BY follows the mapped
			// positions, not field list order. Slots left unset are dropped below.
			List<OrderByItem> orderItems = new ArrayList<>(Collections.nCopies(fieldIndexes.size(), null));

			// Ordering the partition by all related fields
			for (FieldSpec inField : fields)
			{
				// Because && binds tighter than ||, a field is skipped when it is not ordered. It
				// is also skipped when it belongs to another index or is a string, unless it is a
				// measure.
				if ((inField.fieldIndex != field.fieldIndex || inField.isString) && !inField.isMeasure() ||
					!inField.isOrdered())
				{
					continue;
				}

				OrderByItem orderItem = new OrderByItem(
					nodeBuilder.makeRef(null, inField.getFieldName()),
					inField.getSortOrder());

				orderItems.set(fieldIndexes.get(inField.fieldIndex), orderItem);
			}

			List<OrderByItem> activeOrderItems = orderItems
				.stream()
				.filter(e -> e != null)
				.collect(Collectors.toList());

			TransformChain transformChain = new TransformChain()
				.add(filterByIndex(field.fieldIndex))
				.add(orderKeys(sourceSelector, nodeAlias))
				.add(clearFlags());

			// The partition query, limited by the nesting level of the field
			Query query = SelectQueryBuilder.orderBy(
				new SubqueryBuilder(nodeBuilder)
					.addColumns(sourceSelector.buildProjectionItems(
						nodeAlias,
						false,
						true,
						false,
						false,
						transformChain))
					.setLimit(field.nestingLevel)
					.setGrouping(sourceSelector.buildTranslatedList(level, true, nodeAlias, transformChain), false)
					.addDataSource(source)
					.build(),
				activeOrderItems);

			// Joining the partition, the join type depends on whether the field is nested
			RawSql nodeField = RawSql.of(fieldAlias);
			innerJoins.add(SimpleJoinSpec.create(
				nodeBuilder.makeSubquerySource(query, nodeField),
				field.isNested ? li : fi,
				sourceSelector.buildFilterCondition(level, nodeField, true, false, nodeAlias, transformChain)));
		}

		return innerJoins;
	}

	private SourceHolder resolveAdapter(
		TempTable node,
		RawSql nodeAlias,
		ProjectionBuilder tableSource,
		@Nullable TempTable innerNode)
	{
		SourceHolder nodeSource = node.resolve(nodeAlias);

		// Joining the inner data source, if any
		if (innerNode != null)
		{
			SimpleJoinSpec selector = SimpleJoinSpec.create(
				innerNode.resolve(innerNode.toAst()),
				li,
				tableSource.buildFilterCondition(0, innerNode.toAst(), true, true, nodeAlias, null));

			// The join is appended to a fresh resolve of the node, not to nodeSource, so the
			// result always holds exactly this one join.
			nodeSource = node.resolve(nodeAlias).append(SourceHolders.ofJoin(selector));
		}

		return nodeSource;
	}

	// Utilities

	@Nonnull
	private List<ColumnEntry> buildSelection(
		ProjectionBuilder tableSource,
		RawSql nodeAlias,
		boolean isNested,
		boolean hasOutput,
		boolean hasOrder,
		@Nullable TransformChain transformChain)
	{
		return concat(
			tableSource.buildProjectionItems(nodeAlias, false, isNested, true, hasOrder, transformChain),
			// Output fields, if required
			tableSource.getAggregateItems(hasOutput ? nodeAlias : null));
	}

	private List<OrderByItem> buildColumnList(boolean hasOrder)
	{
		// Ordering by all non-string fields
		return ResultSetBuilder.buildOrderBy(nodeBuilder, StreamSupport.stream(fields)
			.filter(f -> !f.isString)
			.collect(java8.util.stream.Collectors.toList()),
			fieldIndexes,
			hasOrder);
	}

	// Helpers

	private Function<List<FieldSpec>, List<FieldSpec>> prefixAliases(String prefix)
	{
		// The transform changes the passed FieldSpec objects themselves, so nestedAlias stays set
		// on them after the chain runs.
		return f -> f.stream().map(e -> {
			if (e.isVisible && e.isNested)
			{
				e.nestedAlias = RawSql.of(prefix + e.fieldIndex);
			}

			return e;
		}).collect(Collectors.toList());
	}

	private Function<List<FieldSpec>, List<FieldSpec>> filterByIndex(int fieldIndex)
	{
		// Keeps fields of the given index plus ordered measures. Each kept measure's expression is
		// wrapped in place, so every run of this transform wraps it once more.
		return f -> f.stream().filter(value -> fieldIndex == value.fieldIndex || value.isMeasure() && value.isOrdered())
						  .map(e -> {
							  if (e.isMeasure())
							  {
								  e.expression = nodeBuilder.makeSum(e.expression);
							  }

							  return e;
						  })
						  .collect(Collectors.toList());
	}

	private Function<List<FieldSpec>, List<FieldSpec>> clearFlags()
	{
		// Resets the visibility flag of every field
		return f -> f.stream().map(e -> {
			// This also changes the passed objects. Any later use of the same FieldSpec instances
			// sees isVisible as false.
			e.isVisible = false;
			return e;
		}).collect(Collectors.toList());
	}

	private Function<List<FieldSpec>, List<FieldSpec>> orderKeys(ProjectionBuilder sourceSelector, RawSql nodeAlias)
	{
		return f -> sourceSelector.applyDimensionFilters(f, nodeAlias);
	}

	// Entry conditions

	private boolean hasOrderedGroups()
	{
		return fields.stream().anyMatch(e -> e.nestingLevel > 0 && e.isNested);
	}

	private boolean hasUnorderedGroups()
	{
		List<FieldSpec> groupingVariables = fields.stream().filter(e -> e.nestingLevel > 0).collect(Collectors.toList());

		return groupingVariables.size() > 0 && groupingVariables.stream().noneMatch(e -> e.isNested);
	}

	private boolean hasCountAggregate()
	{
		Map<Expression, List<Substitution>> substitutionSet = substitutions.getGroups();

		// Groups are read by index 0 to size minus 1, so group keys are expected to be consecutive
		// from 0.
		for (int i = 0; i < substitutionSet.size(); i++)
		{
			for (Substitution set : substitutions.getGroup(i))
			{
				AggregateExpression aggregateExpression = set.getSourceAggregate();

				// The first COUNT DISTINCT found ends the search. Other aggregates, or a plain
				// COUNT, never set the flag.
				if (aggregateExpression.getFunction().equals(AggregateExpression.AggregateFunction.COUNT) &&
					aggregateExpression.isDistinct())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collects the prefilters and postfilters whose excluded set does not contain the given level,
	 * in that order. The excluded-set lists are read in parallel with the filter lists by
	 * position, so they need at least as many entries.
	 */
	private int computeHash(int level, QueryLayout layout)
	{
		List<Expression> selectedExpressions = new ArrayList<>();

		for (int i = 0; i < layout.prefilters.size(); i++)
		{
			if (!layout.prefilterExcludedSets.get(i).contains(level))
			{
				selectedExpressions.add(layout.prefilters.get(i));
			}
		}

		for (int i = 0; i < layout.postfilters.size(); i++)
		{
			if (!layout.postfilterExcludedSets.get(i).contains(level))
			{
				selectedExpressions.add(layout.postfilters.get(i));
			}
		}

		// Uses List.hashCode over the expressions. Equal keys therefore depend on the order and
		// hashCode of the expressions, and two different column sets can still produce the same
		// key.
		return selectedExpressions.hashCode();
	}

	private <T> List<T> concat(List<T> value1, List<T> value2)
	{
		return Stream.of(value1, value2)
					 .flatMap(Collection::stream)
					 .collect(Collectors.toList());
	}
}
