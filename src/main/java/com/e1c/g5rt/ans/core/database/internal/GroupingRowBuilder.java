/*
 * buildGroupRows produces SelectBuilder parts, each holding a name slot and a ref slot, and
 * buildGroupRef and buildGroupName read those slots back through an alias. The field type string,
 * split on commas, decides which parts exist. There is one row per ref source, plus a key-filter
 * row when both filter and scalar type names appear and a key filter is given. After those come a
 * catch-all undefined row and one empty-ref row per filter type name. buildGroupRef compares the
 * coalesced row ref with the ref slot, so a null row ref matches the undefined row.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds the union parts for group rows: one per ref table, an optional filtered key row, and the
 * default and filter rows.
 */
public class GroupingRowBuilder {
    private final static String SLOT_NAME = "НаименованиеГруппы";
    private final static String SLOT_REF = "__ГруппировочнаяСсылка__";
    private static final java.util.Set<String> scalarTypeNames = new java.util.HashSet<>(java.util.List.of(
            "string", "number", "date", "boolean"
    ));
    private List<SourceHolder> refSources;
    private final SourceHolder keyFilter;
    private Expression groupingRef;
    private Expression rowRef;
    private String fieldType;
    private Expression defaultRef;

    /**
     * source becomes keyFilter, expression becomes the row ref, groupExpr becomes the grouping ref
     * and nullExpr becomes the default name; later code checks only keyFilter and nullExpr for
     * null.
     */
    public GroupingRowBuilder(List<SourceHolder> refSources, SourceHolder source, Expression expression, Expression groupExpr, String fieldType, Expression nullExpr) {
        this.refSources = refSources;
        this.keyFilter = source;
        this.groupingRef = groupExpr;
        this.rowRef = expression;
        this.fieldType = fieldType;
        this.defaultRef = nullExpr;
    }

    public java.util.List<SelectBuilder> buildGroupRows(AstFactory factory, Expression refExpr) {
        java.util.List<SelectBuilder> result = new java.util.ArrayList<>();
        // Pattern.split does not trim, so "string, number" yields " number", which matches no
        // scalar name; trailing empty entries are dropped.
        String[] types = java.util.regex.Pattern.compile(",").split(fieldType);
        boolean hasFilter = java.util.Arrays.stream(types).anyMatch(FilterUtils::isFilterExpression);
        java.util.List<String> scalars = java.util.Arrays.stream(types)
                .filter(scalarTypeNames::contains)
                .collect(Collectors.toList());
        // Example: types string and T, where T is a filter type, with two ref sources and a key
        // filter give two unordered ref-table rows, the key-filter row, the undefined row and one
        // empty-ref row for T.
        boolean hasScalars = hasFilter && !scalars.isEmpty();
        for (int i = 0; i < refSources.size(); i++) {
            SourceHolder refSource = refSources.get(i);
            // The substitution does not depend on i, so every ref-table row gets the same
            // rewritten name expression, which reads the grouping ref in place of the row ref.
            Substitution subst = new Substitution(null, rowRef, groupingRef);
            Expression replaced = new ExpressionReplacer(factory).replace(refExpr, subst);
            SelectBuilder row = factory.newSelect();
            row.setAllowed().setDistinct()
                    .addEntry(new SelectBuilder.ColumnEntry(replaced, SLOT_NAME))
                    .addEntry(new SelectBuilder.ColumnEntry(groupingRef, SLOT_REF))
                    .setFrom(refSource);
            // Only the first ref-table row is ordered, and only when no scalar row will be added.
            if (!hasScalars && i == 0) {
                row.setIndexBy(java.util.Collections.singletonList(factory.makeRef(null, SLOT_REF)));
            }
            result.add(row);
        }
        // Without a key filter this row is skipped, yet hasScalars still keeps the first ref-table
        // row from being ordered.
        if (hasScalars && keyFilter != null) {
            result.add(buildGroupRow(factory, refExpr, scalars));
        }
        // Catch-all row over the undefined value, added last apart from the filter rows.
        result.add(buildRow(factory, factory.makeUndefined(), defaultRef));
        for (String type : types) {
            if (FilterUtils.isFilterExpression(type)) {
                result.add(buildRow(factory, factory.makeEmptyRef(type), defaultRef));
            }
        }
        // Callers get a read-only view, and adding to it throws UnsupportedOperationException.
        return java.util.Collections.unmodifiableList(result);
    }

    private SelectBuilder buildGroupRow(AstFactory factory, Expression expression, java.util.List<String> scalarTypes) {
        SelectBuilder group = factory.newSelect();
        // The substitution runs the opposite way from the ref-table rows: grouping ref is replaced
        // by the row ref.
        Substitution subst = new Substitution(null, groupingRef, rowRef);
        Expression replaced = new ExpressionReplacer(factory).replace(expression, subst);
        group.addEntry(new SelectBuilder.ColumnEntry(replaced, SLOT_NAME))
                .addEntry(new SelectBuilder.ColumnEntry(rowRef, SLOT_REF))
                .setFrom(keyFilter);
        // Each OR item compares this value type with one makeType node; buildGroupRows calls this
        // method only with a non-empty list, as hasScalars requires.
        Expression ref = factory.makeValueType(rowRef);
        java.util.List<Expression> orItems = new java.util.ArrayList<>();
        for (String type : scalarTypes) {
            orItems.add(Expressions2.equal(ref, factory.makeType(type)));
        }
        // The row matches when the value type of the row ref equals the type named by any of the
        // scalar names.
        group.addWhere(Expressions2.or(orItems));
        return group;
    }

    public Expression buildGroupRef(AstFactory factory, RawSql alias) {
        Expression ref = factory.makeRef(alias, SLOT_REF);
        return factory.makeEqual(java.util.List.of(
                factory.makeCoalesce(java.util.List.of(rowRef, factory.makeUndefined())), ref));
    }

    /**
     * With includeRef set, a null name in the slot falls back to the row ref itself.
     */
    public Expression buildGroupName(AstFactory factory, RawSql alias, boolean includeRef) {
        Expression ref = factory.makeRef(alias, SLOT_NAME);
        if (!includeRef) return ref;
        return factory.makeCoalesce(java.util.List.of(ref, rowRef));
    }

    /**
     * When ref is null the name slot repeats expr, so the catch-all row then carries undefined in
     * both slots.
     */
    private SelectBuilder buildRow(AstFactory factory, Expression expr, Expression ref) {
        return factory.newSelect()
                .addEntry(new SelectBuilder.ColumnEntry(ref == null ? expr : ref, SLOT_NAME))
                .addEntry(new SelectBuilder.ColumnEntry(expr, SLOT_REF));
    }
}
