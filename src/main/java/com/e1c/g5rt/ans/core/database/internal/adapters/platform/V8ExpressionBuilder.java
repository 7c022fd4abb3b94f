/*
 * Specializes ExpressionBuilder for the platform query syntax, using Russian function names.
 * Constants become typed literals, and references, types, enum values, empty references and
 * null-coalescing become function calls or variables. Dates and references are registered as
 * parameters in the shared BuilderContext and emitted as "&" followed by the registered name.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Cast;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.builders.BuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.ExpressionBuilder;
import com.google.common.collect.ImmutableList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * This class represents a builder specific to the platform's expression syntax.
 */
public final class V8ExpressionBuilder extends ExpressionBuilder {
	
	/**
	 * English symbols fix the decimal separator to '.' whatever the default locale is.
	 */
	private static final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(new Locale("EN"));
	/**
	 * All digits are optional and the pattern has no grouping, so 1234567.25 formats as
	 * "1234567.25" and 3.0 as "3".
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat(
		"############################################################." +
		"######################################",
		formatSymbols
	);
	
	/**
	 * Constructor to initialize the builder.
	 */
	public V8ExpressionBuilder(BuilderContext context) {
		super(context);
	}
	
	@Override
	protected ExpressionWithType constant(String typeName, Object value) {
		if (value instanceof String) {
			// A null typeName falls back to "string".
			return typed(makeString(value.toString()), typeName != null ? typeName : "string");
		} else if (value instanceof Integer || value instanceof Long) {
			// Integral values typed as date are rendered as a parameter reference.
			if ("date".equalsIgnoreCase(typeName)) {
				// An Integer or Long typed "date" (case-insensitive) is widened to long and
				// registered as a time parameter instead of being emitted as a number.
				return typed(makeVariable("&" + context.registerTimeParameter(((Number) value).longValue())), "date");
			}
			// A Long stays a long literal; an Integer is emitted as an int literal.
			if (value instanceof Long) {
				return typed(makeLong((long) value), "number");
			}
			return typed(makeInt((int) value), "number");
		} else if (value instanceof Boolean) {
			return typed(makeBool((boolean) value), "boolean");
		} else {
			// Any other value is read as a Number (a fraction parses as BigDecimal or Double), so a
			// non-numeric value throws ClassCastException.
			return typed(makeCast(makeVariable(numberFormat.format(((Number) value).doubleValue())), "ЧИСЛО", Cast.DEFAULT_TYPE), "number");
		}
	}
	
	@Override
	public Expression makeEmptyRef(String name) {
		// Emits ЗНАЧЕНИЕ(<name>.ПустаяСсылка); name must be the full metadata path.
		return makeFunction("ЗНАЧЕНИЕ", List.of(makeVariable(name + ".ПустаяСсылка")));
	}
	
	@Override
	public Expression makeIsEmpty(Expression expr, String name) {
		// True when expr equals the empty reference of name or is null, so both kinds of emptiness
		// are caught.
		return makeOr(List.of(makeEqual(List.of(expr, makeEmptyRef(name))), makeIsNull(expr)));
	}
	
	@Override
	public Expression makeCoalesce(List<Expression> list) {
		// The whole list is passed to ЕСТЬNULL as its arguments.
		return makeFunction("ЕСТЬNULL", list);
	}

	@Override
	public Expression makeAvg(List<Expression> list) {
		throw new UnsupportedOperationException("Mutliarg avg");
	}
	
	@Override
	public Expression makePresentation(String name, Expression expr) {
		// Only expr is wrapped; name does not appear in the result.
		return makeFunction("PRESENTATION", ImmutableList.of(expr));
	}
	
	@Override
	public Expression makeReference(String kind, String name, @Nullable String presentation) {
		// The key joins kind and name, for example "Catalog:Items"; presentation may be null and
		// is passed to the context along with the key.
		String key = kind + ":" + name;
		return makeVariable("&" + context.registerReferenceParameter(key, presentation));
	}
	
	@Override
	public Expression makeType(String name) {
		// Emits ТИП(<name>) with name as a raw token.
		return makeFunction("ТИП", List.of(makeVariable(name)));
	}
	
	@Override
	public Expression makeEnumValue(String owner, String member) {
		// Emits ЗНАЧЕНИЕ(<owner>.<member>), the same function used for empty references.
		return makeFunction("ЗНАЧЕНИЕ", List.of(
			makeVariable(owner + "." + member)));
	}
	
}
