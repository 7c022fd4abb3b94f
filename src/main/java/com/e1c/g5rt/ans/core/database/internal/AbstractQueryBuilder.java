package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.builders.BuildContext;
import com.e1c.g5rt.ans.core.database.internal.builders.BuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.DefaultBuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.internal.translator.FieldSet;
import com.e1c.g5rt.ans.core.database.internal.translator.FieldSpec;
import com.e1c.g5rt.ans.core.database.internal.translator.QueryLayout;
import com.e1c.g5rt.ans.core.database.internal.translator.QueryTranslator;
import com.e1c.g5rt.ans.core.database.queries.QueryClauses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Base query compiler that holds the state shared by every builder it creates: arguments, aliases,
 * random source, request time and substitutions.
 */
public abstract class AbstractQueryBuilder implements QueryCompiler {
	protected final TableLookup tableLookup;
	protected final BuildContext argBuffer = new BuildContext();
	protected final Map<String, String> aliases = new HashMap<>();
	protected final Random random = new Random();
	protected final Integer requestTime;
	protected final List<Substitution> definitions = new ArrayList<>();

	protected AbstractQueryBuilder(TableLookup tableLookup, Integer requestTime) {
		this.tableLookup = tableLookup;
		this.requestTime = requestTime;
	}

	/**
	 * Resolves the expression against the data source so the builder
	 * knows the tables and columns used in it
	 *
	 * @param e Expression to resolve
	 * @param ds DataSource whose fields used in Expression
	 *
	 * @return resolved expression
	 */
	@Override
	public final ExpressionWithType resolve(ExpressionNode e, DataSource2 ds) {
		return resolveWithOptions(e, ds, null);
	}

	/**
	 * Resolves the expression against the data source so the builder
	 * knows the tables and columns used in it
	 *
	 * @param e Expression to resolve
	 * @param ds DataSource whose fields used in Expression
	 * @param opts substitution options
	 *
	 * @return resolved expression
	 */
	@Override
	public final ExpressionWithType resolveWithOptions(ExpressionNode e, DataSource2 ds, @Nullable Substitution.Binding opts) {
		// The data source's own builder is used, so substitutions used here collect in its context.
		var builder = ds.getBuilder();
		var result = builder.buildExpr(e, ds);

		// Binding options attach to every substitution the expression used; the context is then
		// reset so those substitutions do not carry into later builds.
		if (opts != null) {
			var substitutions = builder.getContext().getUsedSubstitutions();

			for (var substitution : substitutions) {
				substitution.addBinding(opts);
			}

			builder.getContext().reset();
		}

		return result;
	}

	@Override
	public boolean needsAutoOrder(List<ExpressionWithType> fields, List<String> ordering) {
		boolean needsAutoOrder = false;
		// Orderings are matched by index with fields, so fields must have at least as many entries
		// as ordering.
		for (int i = 0; i < ordering.size(); i++) {
			// A field ordered "none" never needs auto-ordering, even when its type is a filter
			// expression.
			if (!ordering.get(i).equalsIgnoreCase("none") && FilterUtils.isFilterExpression(fields.get(i).type())) {
				needsAutoOrder = true;
				break;
			}
		}
		return needsAutoOrder;
	}

	@Override
	public BuildContext getBuildContext() {
		return argBuffer;
	}

	@Override
	public QueryClauses buildQuery(
		DataSource2 ds,
		List<ExpressionWithType> fields,
		List<FieldKind> types,
		List<List<Integer>> groups,
		List<Integer> stringIndices,
		QueryLayout filters,
		List<String> ordering,
		List<Integer> sortOrder,
		Integer dataLimit,
		boolean autoMultiGroup
	) {
		// Read before the default group is added; it decides between the grouped and summary
		// query.
		boolean hasGroups = groups.size() != 0;
		// Without explicit groups all fields form a single group
		if (groups.size() == 0) {
			List<Integer> group = new ArrayList<>();
			for (int i = 0; i < fields.size(); i++) {
				group.add(i);
			}
			groups.add(group);
		}

		var builder = ds.getBuilder();
		var substitutions = new SubstitutionList(definitions, builder);
		substitutions.addSourceExpression();

		Set<Integer> groupFlags = collectIndexes(groups);
		// The compatibility check currently always returns false, so multi-group building stays
		// off whatever autoMultiGroup is.
		boolean useMultiGroups = autoMultiGroup && isGroupingCompatible(groups, filters.prefilterExcludedSets, filters.postfilterExcludedSets);

		var groupBuilder = new GroupingSetsBuilder(builder, useMultiGroups, groups, groupFlags);
		FieldSet fieldTranslators = new FieldSet(fields, stringIndices, types, ordering);
		// Type flags go into the shared argument buffer before translation, so the translator sees
		// them.
		fieldTranslators.putTypeFlags(argBuffer.args);

		List<FieldSpec> fieldList = fieldTranslators.getFields();
		var translator = new QueryTranslator(builder, ds, argBuffer, groupBuilder, substitutions, fieldList, filters, sortOrder);
		return hasGroups ? translator.buildQuery(dataLimit) : translator.buildSummaryQuery(dataLimit);
	}

	private boolean isGroupingCompatible(List<List<Integer>> groups, List<List<Integer>> left, List<List<Integer>> right) {
		return false;
	}

	private Set<Integer> collectIndexes(List<List<Integer>> groups) {
		Set<Integer> indexes = new HashSet<>();
		for (var group : groups) {
			indexes.addAll(group);
		}
		return indexes;
	}

	@Override
	public QueryBuilderFactory createExpressionBuilder(DataSource2 ds) {
		// Every factory shares this builder's argument buffer, alias map, random source and
		// substitution list, so expressions built through it add to the same query state.
		var context = new DefaultBuilderContext(tableLookup, argBuffer, aliases, random, ds, definitions, requestTime);
		return createFactory(context);
	}

	protected abstract QueryBuilderFactory createFactory(BuilderContext buildContext);
}
