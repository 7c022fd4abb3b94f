/*
 * Turns query expression requests into the G5 expression tree, resolving type names through the
 * typesByName map given at construction. Type names arrive as strings that may carry a __G5Enum.
 * prefix or a .guid suffix; both are removed before lookup, and each lookup must find exactly one
 * type. Reference literals become entity references through the EntityRuntime, and presentations
 * become a field access on the view's presentation field. Aggregates with several arguments, empty
 * refs and multi-argument max are not supported and throw.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.types.IReferenceType;
import com.e1c.g5.datalayer.views.IObjectView;
import com.e1c.g5.datalayer.views.IReferenceView;
import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.builders.BuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.ExpressionBuilder;
import com.e1c.g5rt.appengine.core.entity.common.EntityReferenceType;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.types.G5EnumType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5EnumItem;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

public final class G5AstBuilder extends ExpressionBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(G5AstBuilder.class);
	private final IViewProvider viewProvider;
	private final Map<LongName, List<IG5Type>> typesByName;
	private final EntityRuntime referenceResolver;

	public G5AstBuilder(BuilderContext context, IViewProvider viewProvider, Map<LongName, List<IG5Type>> typesByName, EntityRuntime referenceResolver) {
		super(context);
		this.viewProvider = viewProvider;
		this.typesByName = typesByName;
		this.referenceResolver = referenceResolver;
	}

	@Override
	public Expression makeIsEmpty(Expression expr, String name) {
		// Emptiness is tested as IS NULL, and the name argument is ignored.
		return Expressions2.isNull(expr);
	}

	@Override
	public Expression makeEmptyRef(String name) {
		throw new UnsupportedOperationException("empty ref");
	}

	@Override
	public Expression makeCoalesce(List<Expression> list) {
		// Coalesce is emitted as a call to function ПервыйНеNull with the same argument list.
		return makeFunction("ПервыйНеNull", list);
	}

	@Override
	public Expression makeMax(List<Expression> list) {
		throw new UnsupportedOperationException("Mutliarg max");
	}

	@Override
	public Expression makeCount(List<Expression> exprs, boolean distinct) {
		// Only a single argument is handled, and distinct selects countDistinct; any other size,
		// including an empty list, throws.
		if (exprs.size() == 1) {
			return distinct ? Expressions2.countDistinct(exprs.get(0)) : Expressions2.count(exprs.get(0));
		}
		throw new UnsupportedOperationException("Mutliarg count");
	}

	@Override
	public Expression makeAvg(List<Expression> list) {
		throw new UnsupportedOperationException("Mutliarg avg");
	}

	@Override
	public Expression makePresentation(String type, Expression val) {
		final IReferenceType referenceType;
		try {
			// Any failure while resolving the type, including the check below, is caught and
			// logged, and the value is returned unchanged.
			IG5Type refType = resolveReferenceType(stripGuidSuffix(type));
			// Enum values get no presentation lookup and are returned as they are.
			if (refType instanceof G5EnumType) {
				return val;
			}
			Preconditions.checkState(refType instanceof IReferenceType, "getting presentation for %s", refType);

			referenceType = (IReferenceType) refType;
		} catch (RuntimeException e) {
			LOG.warn("Not applying presentation function as an exception occurred while getting reference type for presentation", e);
			return val;
		}

		IReferenceView refView = viewProvider.getView(referenceType);
		// Only object views expose a presentation field; the result is a dot access on val using
		// that field's full name.
		if (refView instanceof IObjectView) {
			IObjectView objView = (IObjectView) refView;
			return makeDot(val, objView.getPresentationField().getName().getFullName());
		}

		LOG.warn("Not applying presentation function as view " + refView + " is not ObjectView, and has no presentation field");
		return val;
	}

	@Override
	public Expression makeReference(String type, String valString, @Nullable String datatypeString) {
		// The type may list alternatives separated by commas. After .guid is stripped and
		// "undefined" and "null" are dropped, exactly one must remain; for example,
		// "A.B.guid,null" leaves "A.B".
		List<String> types = RefStreams.of(type.split(","))
				.map(G5AstBuilder::stripGuidSuffix)
				.filter(t -> !"undefined".equals(t))
				.filter(t -> !"null".equals(t))
				.collect(Collectors.toList());
		Preconditions.checkState(types.size() == 1, "ref type %s is compound", type);
		String pureType = types.get(0);

		// Enum names keep their prefix here, since resolveType removes it, and valString is looked
		// up as the item name.
		if (pureType.startsWith(enumPrefix)) {
			IG5Type rsetType = resolveType(pureType);
			Preconditions.checkState(rsetType instanceof G5EnumType, "getting enum value %s.%s from type %s", type, valString, rsetType);
			IG5EnumItem ret = ((G5EnumType) rsetType).getByName(valString);
			Preconditions.checkNotNull(ret, "enum %s does not contain item %s", rsetType, valString);
			return Expressions2.literal(ret);
		}

		// Other references resolve through the type name plus ".Ссылка". valString must parse as a
		// UUID, or UUID.fromString throws IllegalArgumentException.
		IG5Type refType = resolveType(pureType + ".Ссылка");

		Preconditions.checkState(refType instanceof IReferenceType, "getting reference value %s.%s from reference type %s", type, valString, refType);

		return Expressions2.literal(referenceResolver.getReference((EntityReferenceType) refType, UUID.fromString(valString)));
	}

	private static String stripGuidSuffix(String type) {
		// "A.B.guid" becomes "A.B", and names without the suffix pass through unchanged.
		return type.endsWith(".guid") ? type.substring(0, type.length() - ".guid".length()) : type;
	}

	@Override
	public Expression makeType(String structuredType) {
		// The resolved type itself is returned as a literal.
		return Expressions2.literal(resolveType(structuredType));
	}

	@Override
	public Expression makeEnumValue(String type, String valString) {
		IG5Type enumType = resolveType(type);
		Preconditions.checkState(enumType instanceof G5EnumType, "getting enum value %s.%s from not enum type %s", type, valString, enumType);
		G5EnumType et = (G5EnumType) enumType;
		IG5EnumItem item = et.getByName(valString);
		Preconditions.checkNotNull(item, "enum %s does not contain item %s", et, valString);
		return Expressions2.literal(item);
	}

	@Override
	protected ExpressionWithType constant(String type, Object constant) {
		final ExpressionWithType expr;
		if (constant instanceof String) {
			if (type != null) {
				if (!type.equalsIgnoreCase("string")) {
					throw new UnsupportedOperationException("Can't create constant with type " + type);
				}
			}
			expr = typed(Expressions2.literal(constant), "string");
		} else if (constant instanceof Integer || constant instanceof Long) {
			if ("date".equalsIgnoreCase(type)) {
				expr = typed(Expressions2.literal(Instant.ofEpochSecond(((Number) constant).longValue())), "date");
			} else {
				expr = typed(Expressions2.literal(constant), "number");
			}
		} else if (constant instanceof Boolean) {
			expr = typed(Expressions2.literal(constant), "boolean");
		} else {
			// Any other constant is read as a Number (a fraction parses as BigDecimal or Double); it
			// passes through BigDecimal.valueOf, so 0.1 stays 0.1 rather than becoming the binary expansion.
			expr = typed(Expressions2.literal(BigDecimal.valueOf(((Number) constant).doubleValue())), "number");
		}
		return expr;
	}

	/**
	 * Marks enum type names; both resolvers strip it before parsing the name.
	 */
	private static final String enumPrefix = "__G5Enum.";

	/**
	 * Strips any number of leading enum prefixes recursively, parses the rest as a LongName and
	 * requires exactly one mapped type. A missing name or an ambiguous one throws
	 * IllegalStateException.
	 */
	private IG5Type resolveType(String type) {
		if (type.startsWith(enumPrefix)) {
			return resolveType(type.substring(enumPrefix.length()));
		}
		LongName typeName = LongName.fromString(type);
		List<IG5Type> found = typesByName.get(typeName);
		Preconditions.checkState(found != null && found.size() == 1, "Invalid type %s: found types %s", type, found);

		return found.get(0);
	}

	private IG5Type resolveReferenceType(String type) {
		if (type.startsWith(enumPrefix)) {
			return resolveType(type.substring(enumPrefix.length()));
		}
		LongName typeName = LongName.fromString(type);
		List<IG5Type> found = typesByName.get(typeName);
		// An unknown bare name is taken as a reference and looked up as the name plus ".Ссылка". A
		// known name goes through resolveType, which still throws if it maps to more than one
		// type.
		if (found == null) { // Assume reference type
			type += ".Ссылка";
			return resolveType(type);
		}

		return resolveType(type);
	}
}
