/*
 * Tries to rewrite an if(...) grouping expression over one field as a lookup against reference
 * tables, producing a GroupingRowBuilder or null. buildGrouping runs a chain of early exits:
 * aggregate context, no fields, even argument count, hierarchy, extension-backed field, mixed
 * fields, excluded types, plain nested field and system-prefixed names. It then resolves each
 * candidate reference table through the metadata into a SourceHolder. Finally it builds the
 * compared field and the result value through the factory. buildSafely wraps it, logging the first
 * field's details and returning null on any exception.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.DatabaseConstants;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.FilterUtils;
import com.e1c.g5rt.ans.core.database.internal.GroupingRowBuilder;
import com.e1c.g5rt.ans.core.database.internal.TableLookup;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.DatePartsConverter;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Locale2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.internal.ast.AggregateKind;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.ast.FieldReference;
import com.e1c.g5rt.ans.core.database.internal.ast.FieldReferenceCollector;
import com.e1c.g5rt.ans.core.database.internal.ast.OperatorCall;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a {@link GroupingRowBuilder} for an {@code if(...)} grouping expression
 * whose conditions all refer to the same field.
 */
public class GroupingTableBuilder {

    private static final Logger logger = LoggerFactory.getLogger(GroupingTableBuilder.class);
    /**
     * Metadata is read once from the factory's context at construction. It resolves reference
     * tables and the tabular-section check in stripTablePrefix.
     */
    private final TableLookup tableMetadata;
    private final QueryBuilderFactory builderFactory;

    public GroupingTableBuilder(QueryBuilderFactory builderFactory) {
        this.tableMetadata = builderFactory.getContext().getMetadata();
        this.builderFactory = builderFactory;
    }

    /**
     * Same result as buildGrouping, but any exception becomes null after it is logged. The log
     * includes the first collected field's name, type, table and source table, or just "[]" when
     * there are no fields.
     */
    @Nullable
    public GroupingRowBuilder buildSafely(ExpressionNode root, DataSource2 sourceTable) {
        try {
            return buildGrouping(root, sourceTable);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            List<FieldReference> fields = FieldReferenceCollector.collectFieldReferences(root);
            if (fields.size() > 0) {
                FieldReference firstField = fields.get(0);
                sb.append("fieldName=").append(firstField.getField()).append(", ");
                sb.append("type=").append(firstField.type()).append(", ");
                sb.append("table=").append(firstField.getTable()).append(", ");
                sb.append("sourceTable=").append(firstField.getSourceTable());
            }
            sb.append("]");

            logger.error("Error on grouping table building, field info: " + sb.toString(), ex);
            return null;
        }
    }

    @Nullable
    public GroupingRowBuilder buildGrouping(ExpressionNode root, DataSource2 sourceTable) {
        // Aggregate contexts never produce a grouping. The context type is matched
        // case-insensitively against the enum's string form.
        if (root.getContextType().equalsIgnoreCase(AggregateKind.AGGREGATE.toString())) {
            return null;
        }

        List<FieldReference> fields = FieldReferenceCollector.collectFieldReferences(root);
        if (fields.size() == 0) {
            return null;
        }

        // These assertions run only when assertions are enabled, so callers are expected to pass
        // an if(...) node.
        assert root.hasOperator();
        assert root.getOperator().getName().equalsIgnoreCase("if");

        List<ExpressionNode> arguments = root.getOperator().getArgs();
        // if takes condition/value pairs followed by a final default, so a usable list has odd
        // length. For example, c1, v1, c2, v2, default has five arguments.
        if (arguments.size() % 2 == 0) {
            return null;
        }

        FieldReference firstField = fields.get(0);

        if (firstField.hasHierarchy()) {
            return null;
        }

        // A field that carries an extension in the source table's metadata is not turned into a
        // grouping table.
        Table sourceTableMeta = sourceTable.getTable();
        if (sourceTableMeta.fields.containsKey(firstField.getField())
                && sourceTableMeta.fields.get(firstField.getField()).extension != null) {
            return null;
        }

        // Every further reference must name the same field and have no hierarchy, otherwise this
        // is not a single-field grouping.
        for (int i = 1; i < fields.size(); i++) {
            FieldReference field = fields.get(i);
            if (!firstField.getField().equals(field.getField()) || field.hasHierarchy()) {
                return null;
            }
        }

        String fieldType = firstField.type();
        if (fieldType.equals("date") || fieldType.equals("number")) {
            return null;
        }

        // A type counts as plain unless it is a filter expression that is not a simple name. A
        // plain field whose source table equals its table needs no lookup table.
        boolean isPlainField = !(FilterUtils.isFilterExpression(fieldType) && !FilterUtils.isSimpleName(fieldType));

        boolean isNestedField = firstField.getSourceTable().equals(firstField.getTable());

        if (isPlainField && isNestedField) {
            return null;
        }

        // Rejects names in which any dot-separated segment is the hierarchy term followed only by
        // digits; see hasSystemPrefix.
        if (hasSystemPrefix(firstField)) {
            return null;
        }

        // For "a.b.c" the compared column is "c". Filter-expression types compare on the Ссылка
        // column instead.
        String objectField = lastSegment(firstField.getField());
        if (FilterUtils.isFilterExpression(fieldType)) {
            objectField = "Ссылка";
        }

        // Only source table names that are filter expressions become candidate lookup tables. The
        // set drops duplicates, so its iteration order is unspecified.
        Set<String> refTables = firstField.getSourceTables()
                .stream()
                .filter(FilterUtils::isFilterExpression)
                .collect(Collectors.toSet());

        List<SourceHolder> sourceHolders = new ArrayList<>();

        // Names the metadata cannot resolve are skipped. If none resolve, there is nothing to look
        // up against and null is returned.
        for (String refTable : refTables) {
            SourceHolder sourceHolder = findSource(refTable, sourceTable.getAlias());
            if (sourceHolder != null) {
                sourceHolders.add(sourceHolder);
            }
        }

        if (sourceHolders.size() == 0) {
            return null;
        }

        // mainTable is null when the source table's own name is unknown to the metadata.
        SourceHolder mainTable = findSource(sourceTable.getTable().name(), sourceTable.getAlias());

        Expression field;
        Expression toCompare;

        if (fieldType.equalsIgnoreCase("date")) {
            ExpressionWithType result = DatePartsConverter.convertDateParts(this.builderFactory, firstField, this.builderFactory.makeAlias(DatabaseConstants.GROUP_G1));
            field = toCompare = result.getExpression();
        } else {
            // field references the full path on the source alias, while toCompare references the
            // column that lookup rows are matched on.
            field = this.builderFactory.makeRef(sourceTable.getAlias(), firstField.getField());
            toCompare = this.builderFactory.makeRef(sourceTable.getAlias(), objectField);
        }

        Expression result = pickResultValue(root);
        return new GroupingRowBuilder(sourceHolders, mainTable, field, toCompare, fieldType, result);
    }

    /**
     * Resolves a table name through the metadata. A table with a defining query becomes a
     * parenthesised subquery source; otherwise the name itself is the source. Unknown tables give
     * null, and the alias falls back as in createSource.
     */
    @Nullable
    private SourceHolder findSource(String refTable, @Nullable RawSql sourceTable) {
        SourceHolder sourceHolder = null;
        Table table = tableMetadata.findTable(refTable);
        if (table != null) {
            String query = table.query();
            if (query != null) {
                String sourceQuery = "(" + query + ")";
                sourceHolder = createSource(sourceQuery, sourceTable);
            } else {
                sourceHolder = createSource(refTable, sourceTable);
            }
        }
        return sourceHolder;
    }

    /**
     * Tests each dotted segment of the stripped name against ^(english term|russian term)\d+$.
     * With hierarchy term H, "X.H1" matches, but "H" and "H1a" do not.
     */
    private boolean hasSystemPrefix(FieldReference fieldReference) {
        String fieldName = stripTablePrefix(fieldReference);
        String[] parts = fieldName.split("\\.");
        final Pattern pattern = Pattern.compile("^(" + TermRegistry.hierarchyTerm.getEnglishName() + "|" + TermRegistry.hierarchyTerm.getRussianName() + ")\\d+$");
        return Arrays.stream(parts).anyMatch(p -> pattern.matcher(p).find());
    }

    /**
     * Removes every "<ref term>." occurrence in either language. The name is returned whole when
     * it contains neither term, or when the field's table metadata marks it as a tabular section.
     * For example, "Owner.<ref>.Name" becomes "Owner.Name".
     */
    private String stripTablePrefix(FieldReference fieldReference) {
        String fieldName = fieldReference.getField();

        String refTermEn = TermRegistry.refTerm.localized(Locale2.EN);

        String refTermRu = TermRegistry.refTerm.localized(Locale2.RU);

        if (!fieldName.contains(refTermEn) && !fieldName.contains(refTermRu)) {
            return fieldName;
        }

        String table = fieldReference.getTable();
        Table tableMetadata = this.tableMetadata.findTable(table);
        if (tableMetadata != null
                && tableMetadata.metadata != null
                && tableMetadata.metadata.contains(TermRegistry.tabularSectionTerm.getLocalized())) {
            return fieldName;
        }

        return fieldName
                .replaceAll("(" + refTermRu + "|" + refTermEn + ")\\.", "");
    }

    /**
     * Scans condition positions 0, 2, 4 and so on, excluding the final default. It returns the
     * value that follows the first condition containing isnull, or else the default. For (c0, v0,
     * c1, v1, d) with isnull only in c1, the loop visits i=0 and i=2 and returns v1.
     */
    @Nullable
    private Expression pickResultValue(ExpressionNode fullNode) {
        List<ExpressionNode> arguments = fullNode.getOperator().getArgs();

        for (int i = 0; i < arguments.size() - 1; i = i + 2) {
            if (containsIsNull(arguments.get(i))) {
                return toValueRef(arguments.get(i + 1));
            }
        }
        return toValueRef(arguments.get(arguments.size() - 1));
    }

    /**
     * Only constant nodes are converted, through the factory's constant overload. Any other value
     * node gives a null result value.
     */
    @Nullable
    private Expression toValueRef(ExpressionNode expressionNode) {
        if (!expressionNode.hasConst()) {
            return null;
        }

        ExpressionWithType expressionWithType = builderFactory.buildExpr(expressionNode.getConst());
        return expressionWithType.getExpression();
    }

    /**
     * Depth-first search of the operator tree for an operator named exactly "isnull",
     * case-sensitive. A node without an operator ends that branch.
     */
    private static boolean containsIsNull(ExpressionNode expression) {
        OperatorCall operator = expression.getOperator();
        if (operator == null) {
            return false;
        }

        if (operator.getName().equals("isnull")) {
            return true;
        }

        return StreamSupport.stream(operator.getArgs())
                .anyMatch(e -> containsIsNull((ExpressionNode) e));
    }

    /**
     * When no source alias is given, a fresh alias is made from GROUP_G1.
     */
    private SourceHolder createSource(String sourceQuery, @Nullable RawSql sourceTable) {
        return builderFactory.makeTable(sourceQuery, sourceTable == null ? builderFactory.makeAlias(DatabaseConstants.GROUP_G1) : sourceTable);
    }


    /**
     * Returns the text after the last dot, or the whole text when there is none: "a.b.c" gives
     * "c".
     */
    private String lastSegment(String text) {
        int pos = text.lastIndexOf(".");
        return pos == -1 ? text : text.substring(pos + 1);
    }
}
