/*
 * Describes one output column of a translated query: its source expression, its kind and ordering,
 * and flags for string, guid, derived, nested, visibility and marking. The resolve methods turn it
 * into the expression placed in a select list, wrapping it for presentation, MAX, or a nested
 * reference. getFieldName builds the column name that nested references look up through
 * nestedAlias.
 */
package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.AstFactory;
import com.e1c.g5rt.ans.core.database.internal.FieldKind;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions.IsNullFunction;

public class FieldSpec {
	/**
	 * This is the position in the source expression list, so a string field and its derived guid
	 * field share the same value.
	 */
	public int fieldIndex;
	public boolean isDerived;
	public boolean isGuid;
	public Expression expression;
	public boolean isString;
	public boolean isNamed;
	public int nestingLevel = 0;
	public boolean isNested;
	/**
	 * The alias used to qualify nested references; buildExpression switches to the nested form
	 * only when it is non-null.
	 */
	public RawSql nestedAlias;
	public FieldKind kind;
	public String ordering;
	public String typeName;
	public boolean isVisible = true;
	public boolean isFlagged;

	public FieldSpec() {
	}

	/**
	 * The copy is shallow: expression and nestedAlias point to the same objects as in the
	 * original.
	 */
	public FieldSpec(FieldSpec other) {
		this.fieldIndex = other.fieldIndex;
		this.isDerived = other.isDerived;
		this.isGuid = other.isGuid;
		this.expression = other.expression;
		this.isString = other.isString;
		this.isNamed = other.isNamed;
		this.nestingLevel = other.nestingLevel;
		this.isNested = other.isNested;
		this.nestedAlias = other.nestedAlias;
		this.kind = other.kind;
		this.ordering = other.ordering;
		this.typeName = other.typeName;
		this.isVisible = other.isVisible;
		this.isFlagged = other.isFlagged;
	}

	public boolean isColor() {
		return this.kind == FieldKind.COLOR;
	}

	public boolean isDimension() {
		return this.kind == FieldKind.DIMENSION;
	}

	public boolean isMeasure() {
		return this.kind == FieldKind.MEASURE;
	}

	/**
	 * ordering must be non-null; any value other than "none", compared case-insensitively, counts
	 * as ordered.
	 */
	public boolean isOrdered() {
		return !this.ordering.equalsIgnoreCase("none");
	}

	/**
	 * Any value other than "desc" gives ASC, including "none".
	 */
	public SelectQueryBuilder.SortOrder getSortOrder() {
		return this.ordering.equalsIgnoreCase("desc")
						? SelectQueryBuilder.SortOrder.DESC
						: SelectQueryBuilder.SortOrder.ASC;
	}

	public Expression resolve(AstFactory ast, boolean wrapColorInMax) {
		if (isNamed) {
			// The presentation wrapper takes precedence, so a named color field never gets MAX.
			return ast.makePresentation(typeName, this.buildExpression(ast));
		}

		if (this.kind == FieldKind.COLOR && wrapColorInMax) {
			return ast.makeMax(this.buildExpression(ast));
		}

		return this.buildExpression(ast);
	}

	/**
	 * Unlike buildExpression, this does not check nestedAlias and adds no null fallback, so it
	 * returns the bare nested reference.
	 */
	public Expression resolveNested(AstFactory ast) {
		return nestingLevel > 0 && isNested
						? buildNestedRef(ast)
						: expression;
	}

	public Expression resolveSimple(AstFactory ast) {
		return buildExpression(ast);
	}

	public Expression resolveCount(AstFactory ast) {
		// The result does not depend on this field: it is always MAX of null.
		return ast.makeMax(ast.makeNull());
	}

	// Nested fields fall back to the "other" marker when the nested value is null
	private Expression buildExpression(AstFactory ast) {
		// Example: nested level 1 with an alias, fieldIndex 2 and the string flag set gives
		// IsNull(alias.FIELD2_P, "<<_OTHER_>>"), evaluated for Language.RU.
		return nestingLevel > 0 && isNested && nestedAlias != null
						? (new IsNullFunction(buildNestedRef(ast), ast.makeString(otherMarker))).evaluate(Language.RU)
						: this.expression;
	}

	private Expression buildNestedRef(AstFactory ast) {
		return ast.makeRef(nestedAlias, getFieldName());
	}

	/**
	 * Example: fieldIndex 1 gives "FIELD1_P" for the string entry and "FIELD1_T" for its derived
	 * guid entry, and a color field at index 4 gives "FIELD4_C".
	 */
	public String getFieldName() {
		String result = "FIELD" + fieldIndex;

		if (isString) {
			result += "_P";
		}

		if (isDerived) {
			result += "_T";
		}

		if (kind == FieldKind.COLOR) {
			result += "_C";
		}

		return result;
	}

	public final String otherMarker = "<<_OTHER_>>";
}
