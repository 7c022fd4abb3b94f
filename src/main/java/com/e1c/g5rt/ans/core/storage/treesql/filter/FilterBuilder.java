/*
 * Builds Filter trees from selector requests. Names are routed by where the data lives: "id" and
 * names that resolve to a column of ANS_OBJ_STORAGE_VIEW become direct column filters, and any
 * other name becomes a PropertyFilter that joins the property table. The and and or methods wrap
 * their arguments in a CompositeFilter. The SelectorFactory methods only delegate to these
 * builders, with union mapped to or and intersect to and.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5rt.ans.core.designtime.common.AnalyticsSchema;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

public class FilterBuilder implements SelectorFactory {
	@Inject
	public FilterBuilder() {

	}

	/**
	 * idIn and idLike skip the view lookup and match the id column directly.
	 */
	public Filter idIn(String... ids) {
		return fieldIn("id", ids);
	}

	public Filter idLike(String pattern) {
		return fieldLike("id", pattern);
	}

	public Filter valuesIn(String propName, @Nullable String... values) {
		if (propName.equals("id")) {
			return idIn(values);
		} else {
			// The lookup uses the sysEnName form of the name, the same form the column filters use
			// when they build.
			if (!AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.findField(ShortNameUtil.sysEnName(propName)).isEmpty()) {
				return fieldIn(propName, values);
			} else {
				// A null array becomes a one-element list holding null, which PropertyFilter turns
				// into an IS NULL test. So selectByField("color", null) matches rows whose joined
				// color value is null.
				Collection<String> valueList = values == null ? Collections.nCopies(1, null) : Arrays.asList(values);
				return new PropertyFilter(propName, valueList);
			}
		}
	}

	/**
	 * Routes like valuesIn: "id" and columns of ANS_OBJ_STORAGE_VIEW are matched directly, and any
	 * other name goes through the property table.
	 */
	public Filter like(String propName, String pattern) {
		if (propName.equals("id")) {
			return idLike(pattern);
		} else {
			if (!AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.findField(ShortNameUtil.sysEnName(propName)).isEmpty()) {
				return fieldLike(propName, pattern);
			} else {
				return new PropertyFilter(propName, pattern);
			}
		}
	}

	/**
	 * An and over no filters gives CompositeFilter an empty list, which yields a null expression
	 * and so selects every row.
	 */
	public Filter all() {
		return and();
	}

	public Filter and(ObjectSelector... filters) {
		List<Filter> filterList = filters(filters);
		return new CompositeFilter(filterList, LogicalOperator.and);
	}

	public Filter or(ObjectSelector... filters) {
		List<Filter> filterList = filters(filters);
		return new CompositeFilter(filterList, LogicalOperator.or);
	}

	/**
	 * Selectors that are not Filter instances are dropped without notice and take no part in the
	 * combination.
	 */
	private List<Filter> filters(ObjectSelector... filters) {
		return StreamSupport.stream(Arrays.asList(filters))
		                    .filter(f -> f instanceof Filter)
		                    .map(f -> (Filter) f)
		                    .collect(Collectors.toList());
	}

	private static Filter fieldIn(String name, String... values) {
		return new FieldInFilter(name, Arrays.asList(values));
	}

	private static Filter fieldLike(String name, String pattern) {
		return new FieldLikeFilter(name, pattern);
	}

	/* SelectorFactory */

	@Override
	public ObjectSelector union(final ObjectSelector[] filters) {
		return or(filters);
	}

	@Override
	public ObjectSelector intersect(final ObjectSelector[] filters) {
		return and(filters);
	}

	@Override
	public ObjectSelector selectAll() {
		return all();
	}

	@Override
	public ObjectSelector selectFieldValue(final String fieldId, final String fieldValue) {
		// The single value is matched with LIKE, not equality, so wildcard characters in
		// fieldValue act as a pattern.
		return like(fieldId, fieldValue);
	}

	@Override
	public ObjectSelector selectByField(final String fieldId, @Nullable final String[] values) {
		return valuesIn(fieldId, values);
	}

	@Override
	public ObjectSelector selectId(final String id) {
		// A single id is also matched with LIKE, so wildcards in it are honoured.
		return idLike(id);
	}

	@Override
	public ObjectSelector selectIds(final String[] ids) {
		return idIn(ids);
	}
}
