/*
 * Turns parallel lists of expressions, field kinds and sort orders into an ordered list of
 * FieldSpec entries, and then reports guid and string positions as flags. String fields yield two
 * entries: a presented field in place, and a derived guid field appended after all the others.
 * Other non-color fields are marked as guid when their type name ends in ".guid". putTypeFlags
 * reads the finished list, so it reflects any derived entries.
 */
package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.FieldKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldSet {
	List<FieldSpec> fields = new ArrayList<>();

	/**
	 * kinds must be at least as long as expressions, or kinds.get throws; ordering may be shorter,
	 * and missing entries default to "none".
	 */
	public FieldSet(List<ExpressionWithType> expressions, List<Integer> stringIndices, List<FieldKind> kinds, List<String> ordering) {
		List<FieldSpec> derivedFields = new ArrayList<>();

		for (int idx = 0; idx < expressions.size(); ++idx) {
			var expr = expressions.get(idx);
			var fieldKind = kinds.get(idx);
			var order = ordering.size() > idx ? ordering.get(idx) : "none";

			// Color is checked first, so a color index that also appears in stringIndices gets
			// neither the string flag nor a derived field.
			if (fieldKind == FieldKind.COLOR) {
				fields.add(createField(idx, expr, false, false, fieldKind, order));
			}
			else if (stringIndices.contains(idx)) {
				// String fields get an additional derived guid field appended after all others
				fields.add(createField(idx, expr, true, false, fieldKind, order));
				derivedFields.add(createField(idx, expr, false, true, fieldKind, order));
			}
			else {
				var isGuid = expressions.get(idx).type().endsWith(".guid");
				fields.add(createField(idx, expr, false, isGuid, fieldKind, order));
			}
		}

		// createField always leaves isDerived false, so the flag is set here, only on the appended
		// copies.
		derivedFields.forEach((f) -> f.isDerived = true);

		// Example: three expressions and stringIndices [1] give list positions 0..3 holding
		// fieldIndex 0, 1 (string), 2 and 1 (derived guid).
		this.fields.addAll(derivedFields);
	}

	public List<FieldSpec> getFields() {
		return fields;
	}

	private FieldSpec createField(int fieldIndex, ExpressionWithType expressionWithType, boolean isString, boolean isGuid, FieldKind fieldKind, String ordering) {
		FieldSpec field = new FieldSpec();
		field.fieldIndex = fieldIndex;
		field.expression = expressionWithType.getExpression();
		// Precision is reused as the nesting level and nullability as the nested flag; a null
		// becomes 0 or false.
		field.nestingLevel = expressionWithType.getPrecision() != null ? expressionWithType.getPrecision() : 0;
		field.isNested = expressionWithType.getNullable() !=null ? expressionWithType.getNullable() : false;
		field.nestedAlias = null;
		field.isString = isString;
		field.isNamed = isString;
		field.isGuid = isGuid;
		field.kind = fieldKind;
		field.ordering = ordering;
		field.typeName = expressionWithType.type();
		return field;
	}

	/**
	 * Writes list positions, not fieldIndex values. In the example above, "guids" becomes "3"
	 * (plus any .guid field) and "getStrings" becomes "1". A key with no entries is not written,
	 * so an existing value for it stays as it was.
	 */
	public void putTypeFlags(Map<String, String> typesMap) {
		List<String> guids = new ArrayList<>();
		List<String> strings = new ArrayList<>();
		for (int i = 0; i < fields.size(); ++i) {
			if (fields.get(i).isGuid) {
				guids.add(Integer.toString(i));
			}

			if (fields.get(i).isString) {
				strings.add(Integer.toString(i));
			}
		}

		if (guids.size() > 0) {
			typesMap.put("guids", String.join(",", guids));
		}

		if (strings.size() > 0) {
			typesMap.put("getStrings", String.join(",", strings));
		}
	}
}
