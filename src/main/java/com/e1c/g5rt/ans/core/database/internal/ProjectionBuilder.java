/*
 * Turns a list of projection field specs and a SubstitutionList into SELECT items, re-aggregation
 * columns, a joined subquery source and filter expressions. Most public methods start from
 * per-call FieldSpec copies made by copyVisibleColumns or collectColumns, optionally pass them
 * through a TransformChain, and then render them with helpers inherited from ResultSetBuilder. The
 * SubstitutionList supplies bindings, keyed by field index and kind, and groups of substitutions
 * numbered by table index. applyDimension rewrites an expression for a table index of 1 or more
 * using that group's first substitution, and leaves index 0 unchanged.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.AggregateExpression;
import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolders;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.translator.FieldSpec;
import com.e1c.g5rt.ans.core.database.internal.translator.QueryLayout;
import com.e1c.g5rt.ans.core.database.internal.translator.SubqueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.translator.TransformChain;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import java8.util.stream.StreamSupport;

/**
 * Класс-билдер проекции
 */
public final class ProjectionBuilder extends ResultSetBuilder {

    /**
     * Source of bindings (looked up by field index and kind) and of substitution groups numbered
     * by table index; the number of groups is what getTableCount reports.
     */
    private SubstitutionList table;
    /**
     * Stored as given; every method copies a FieldSpec before setting its expression or flags, so
     * these specs are never changed here.
     */
    private final List<FieldSpec> columns;

    public ProjectionBuilder(
            SubstitutionList table,
            QueryBuilderFactory queryBuilder,
            GroupingSetsBuilder gsetBuilder,
            List<FieldSpec> columns,
            QueryLayout layout,
            int tableIndex) {

        // The superclass keeps tableIndex, which buildProjectionItems passes on when
        // withVisibility is set.
        super(queryBuilder, gsetBuilder, layout, tableIndex);

        this.table = table;
        this.columns = columns;
    }

    public int getTableCount() {
        // One table per substitution group; applyDimensionFilters uses this count as the exclusive
        // upper bound for placeholder numbers.
        return this.table.getGroups().size();
    }

    /**
     * Keeps copies of only the dimension and color columns that have no binding in the table;
     * bound ones and all other kinds are dropped, and expressions are left as they were.
     */
    private List<FieldSpec> copyVisibleColumns() {
        final List<FieldSpec> result = new ArrayList<>();
        for (FieldSpec field : columns) {
            final Optional<?> binding = table.findBinding(
                field.fieldIndex, field.kind);
            if ( field.isDimension() || field.isColor() ) {
                if ( !binding.isEmpty() ) {
                    continue;
                }
                result.add( new FieldSpec( field ) );
            }
        }
        return result;
    }

    public List<SelectBuilder.ColumnEntry> getSelectItems(
            int tableIndex, @Nullable TransformChain filter) {
        // Starts from unbound dimensions and colors only, then lets the optional chain reorder or
        // trim them.
        List<FieldSpec> dimensions = copyVisibleColumns();
        if ( filter != null ) {
            dimensions = filter.apply( dimensions );
        }
        final List<SelectBuilder.ColumnEntry> result = new ArrayList<>();

        for ( FieldSpec f : dimensions ) {
            // The chain may return fields of any kind, so non-dimension, non-color entries are
            // skipped again here.
            if ( !f.isDimension() && !f.isColor() ) {
                continue;
            }
            // Index 0 gives a plain column by field name; a higher index renders the field and
            // substitutes that group's first entry.
            result.add( buildItem( tableIndex, f ) );
        }
        // After the dimensions, each member of this table's group adds its source aggregate under
        // its alias; an empty group adds nothing.
        for ( Substitution member : table.getGroup( tableIndex ) ) {
            result.add( new SelectBuilder.ColumnEntry(
                    member.getSourceAggregate(), member.getAlias() ) );
        }
        return result;
    }

    /**
     * Copies every column, clearing isNamed. Unbound dimensions and colors get a reference to
     * tableAlias plus their field name. Bound ones are dropped unless visibleOnly, in which case
     * they are kept, flagged, and re-pointed only if applyShift. Other columns are always kept,
     * pointed at tableAlias only when includeMeasures.
     */
    private List<FieldSpec> collectColumns(
            boolean includeMeasures,
            boolean visibleOnly,
            boolean applyShift,
            @Nullable RawSql tableAlias) {

        final List<FieldSpec> result = new ArrayList<>();

        for ( FieldSpec field : columns ) {
            final Optional<?> binding = table.findBinding(
                field.fieldIndex, field.kind);
            final FieldSpec copy = new FieldSpec( field );
            copy.isNamed = false;
            if ( field.isDimension() || field.isColor() ) {
                if ( binding.isEmpty() ) {
                    copy.expression = queryBuilder.makeRef(
                            tableAlias, copy.getFieldName() );
                } else if ( visibleOnly ) {
                    if ( applyShift ) {
                        copy.expression = queryBuilder.makeRef(
                                tableAlias, copy.getFieldName() );
                    }
                    // The flag lets buildJoinQuery leave bound dimensions out of the match when
                    // strictMatch is set.
                    copy.isFlagged = true;
                } else {
                    continue;
                }
            } else if ( includeMeasures ) {
                // Without includeMeasures the copy keeps its original expression, so measures
                // still appear in the result.
                copy.expression = queryBuilder.makeRef( tableAlias, copy.getFieldName() );
            }
            result.add( copy );
        }
        return result;
    }

    /**
     * Only measure columns are rewritten, and every placeholder from 1 to getTableCount() - 1 is
     * replaced by the alias text. For example, with three groups placeholders 1 and 2 both become
     * tableAlias; group 0 has no placeholder. Non-measure columns are copied unchanged.
     */
    public List<FieldSpec> applyDimensionFilters(
            List<FieldSpec> original,
            RawSql tableAlias) {

        final List<FieldSpec> result = new ArrayList<>();
        final ExpressionReplacer converter = new ExpressionReplacer( queryBuilder );
        // Placeholders and the alias are matched as string expressions, so the replacement works
        // on their SQL text.
        final Expression tableAliasExpr = queryBuilder.makeString( tableAlias.getSql() );
        for ( FieldSpec column : original ) {
            final FieldSpec copy = new FieldSpec( column );
            if ( column.isMeasure() ) {
                for ( int i = 1; i < getTableCount(); ++i ) {
                    final Expression tablePlaceholder = queryBuilder.makeString(
                            PlaceholderFactory.createPlaceholder( i ).getSql() );
                    copy.expression = converter.replace( copy.expression,
                            new Substitution( null, tablePlaceholder, tableAliasExpr )
                    );
                }
            }
            result.add( copy );
        }
        return result;
    }

    public List<SelectBuilder.ColumnEntry> buildProjectionItems(
            RawSql tableAlias,
            boolean withVisibility,
            boolean includeMeasures,
            boolean visibleOnly,
            boolean applyShift,
            @Nullable TransformChain filter) {

        List<FieldSpec> fields = collectColumns( includeMeasures, visibleOnly, applyShift, tableAlias );
        if ( filter != null ) {
            fields = filter.apply( fields );
        }
        // The table index is passed to buildColumns only when withVisibility is set; otherwise
        // null.
        return buildColumns( withVisibility ? Integer.valueOf( tableIndex ) : null, fields, false );
    }

    /**
     * Maps a reference to each substitution's alias onto that alias, across all groups. Without
     * tableAlias the reference is qualified by the substitution's own expression and may be
     * wrapped in COALESCE; with tableAlias it is used as is. Equal keys collapse into one entry.
     */
    private Map<Expression, String> collectAggregateRefs( @Nullable RawSql tableAlias ) {
        final Map<Expression, String> result = new HashMap<>();
        final Map<Expression, List<Substitution>> groups = table.getGroups();
        for ( int idx = 0; idx < groups.size(); ++idx ) {
            for ( Substitution entry : table.getGroup( idx ) ) {
                final Expression ref = queryBuilder.makeRef(
                        tableAlias == null ? entry.getExpression() : tableAlias, entry.getAlias() );
                result.put( tableAlias != null ? ref : withDefault( ref, entry ), entry.getAlias() );
            }
        }
        return result;
    }

    private Expression withDefault( Expression expression, Substitution entry ) {
        // Entries with a non-null from get COALESCE(ref, 0), so a missing aggregate reads as 0
        // rather than NULL.
        if ( entry.getFrom() != null ) {
            expression = queryBuilder.makeCoalesce( List.of( expression, queryBuilder.makeInt( 0 ) ) );
        }
        return expression;
    }

    public List<SelectBuilder.ColumnEntry> getAggregateItems( @Nullable RawSql tableAlias ) {
        final Map<Expression, String> refs = collectAggregateRefs( tableAlias );
        final List<SelectBuilder.ColumnEntry> result = new ArrayList<>();
        // The entries come from a HashMap, so the column order follows the map's iteration order,
        // not the group order.
        for ( Map.Entry<Expression, String> ref : refs.entrySet() ) {
            result.add( wrapColumn( ref.getKey(), ref.getValue() ) );
        }
        return result;
    }

    /**
     * Builds the outer re-aggregation over an inner subquery. Dimension columns are referenced
     * through tableAlias with measures removed, and each group member's aggregate is reapplied to
     * the inner column named by its alias.
     */
    public List<SelectBuilder.ColumnEntry> buildAggregateItems(
            RawSql tableAlias, @Nullable RawSql oldSubqueryAlias,
            @Nullable TransformChain filter) {

        List<FieldSpec> dimensions = collectColumns(false, true, true, tableAlias);
        if ( filter != null ) {
            dimensions = filter.apply( dimensions );
        }
        final List<SelectBuilder.ColumnEntry> columns = buildColumns(
                null, excludeAggregates(dimensions), true);

        final Map<Expression, List<Substitution>> groups = table.getGroups();
        for ( int idx = 0; idx < groups.size(); ++idx ) {
            for ( Substitution entry : table.getGroup( idx ) ) {
                AggregateExpression function = entry.getSourceAggregate();
                // A COUNT computed by the inner query is rolled up by summing it. A distinct count
                // is taken with MAX instead, read from oldSubqueryAlias when given, because
                // summing distinct counts of partial groups would count shared values more than
                // once.
                if ( function.getFunction().equals( AggregateExpression.AggregateFunction.COUNT ) ) {
                    if ( function.isDistinct() ) {
                        function = new AggregateExpression(
                                AggregateExpression.AggregateFunction.MAX,
                                ImmutableList.of(queryBuilder.makeRef(
                                        oldSubqueryAlias != null ? oldSubqueryAlias : tableAlias,
                                        entry.getAlias())), false);
                    } else {
                        function = new AggregateExpression(
                                AggregateExpression.AggregateFunction.SUM,
                                ImmutableList.of( queryBuilder.makeRef( tableAlias, entry.getAlias() ) ), false);
                    }
                } else {
                    // Other functions, for example SUM or MAX, are reapplied to the inner alias
                    // with their distinct flag kept.
                    function = new AggregateExpression( function.getFunction(),
                            ImmutableList.of(queryBuilder.makeRef(
                                    tableAlias, entry.getAlias())), function.isDistinct());
                }
                columns.add( wrapColumn( function, entry.getAlias() ) );
            }
        }
        return columns;
    }

    /**
     * Joins the first subquery builder with each of the others on its matching dimensions. The
     * list must not be empty, since get(0) is called whenever the size is not 1.
     */
    public SourceHolder buildJoinQuery(
            final List<SubqueryBuilder> subqueryBuilders,
            boolean strictMatch,
            boolean filterVisible) {

        if ( subqueryBuilders.size() == 1 ) {
            return subqueryBuilders.get( 0 ).toDataSource();
        }
        final SubqueryBuilder mainCte = subqueryBuilders.get(0);
        final List<SubqueryBuilder> additionalCtes =
                subqueryBuilders.subList(1, subqueryBuilders.size());
        // Match keys are non-string dimensions referenced through the main alias. Bound, flagged
        // ones are left out under strictMatch, and invisible ones are left out under
        // filterVisible.
        final List<FieldSpec> matchDims = collectColumns( false, true, true, mainCte.getAlias() )
                .stream()
                .filter( f -> {
                    if ( f.isFlagged && strictMatch ) {
                        return false;
                    }
                    return f.isDimension()
                        && !f.isString
                        && ( !filterVisible || isFieldVisible( f ) );
                })
                .collect( Collectors.toList() );
        //Создаём выражения, используемые для связи основного CTE с остальными CTE.
        final List<Value> joins = additionalCtes.stream().map( e -> {
            // Null-safe comparison is requested, so rows whose matched dimensions are both NULL
            // still join.
            final Expression condition = buildMatchCondition( matchDims, e.getAlias(), true );
            return SimpleJoinSpec.create(e.toDataSource(), Value.ValueType.li, condition);
        }).collect( Collectors.toList() );
        return mainCte.toDataSource().append( SourceHolders.ofJoins( joins ) );
    }

    /**
     * ANDs one comparison per field, comparing the field's current expression (left) with the same
     * field name under refAlias (right).
     */
    private Expression buildMatchCondition(
            final List<FieldSpec> matchDims, RawSql refAlias, boolean nullSafe) {

        // With no dimensions to compare, the condition is literal TRUE, so every row of one side
        // pairs with every row of the other.
        if ( matchDims.size() == 0 ) {
            return Expressions2.literal( true );
        }
        final BiFunction<Expression, Expression, Expression> eqFunc = nullSafe
                ? ProjectionBuilder::nullSafeEquals : ProjectionBuilder::equalsCondition;
        return Expressions2.and(
                matchDims.stream().map( f -> {
                    return (Expression) ( eqFunc.apply( f.expression,
                            queryBuilder.makeRef( refAlias, f.getFieldName() ) ) );
                }).collect( Collectors.toList() )
        );
    }

    private Expression buildCondition(
            final List<FieldSpec> contextDims, RawSql refAlias) {

        return buildMatchCondition( contextDims, refAlias, false );
    }

    /**
     * Yields CASE WHEN left IS NULL AND right IS NULL THEN TRUE ELSE left = right END, because
     * plain SQL equality gives unknown for two NULLs.
     */
    private static Expression nullSafeEquals(Expression left, Expression right) {
        return Expressions2.caseWhen(
                    List.of( new Case.WhenBranch(
                            Expressions2.and(
                                    List.of(
                                            Expressions2.isNull(left),
                                            Expressions2.isNull(right)
                                    )
                            ),
                            Expressions2.literal(true)
                    )),
                    Expressions2.equal(left, right));
    }

    private static Expression equalsCondition(Expression left, Expression right) {
        return Expressions2.equal(left, right);
    }

    /**
     * With asterisk set, unbound dimensions referenced through mainAlias are used. Otherwise the
     * visible copies are used. Either way, only non-string dimensions are kept (and only visible
     * ones with filterVisible), then compared with plain equality and shifted to group index.
     */
    public Expression buildFilterCondition(
            int index, RawSql refAlias, boolean asterisk,
            boolean filterVisible, @Nullable RawSql mainAlias,
            @Nullable TransformChain filter) {

        // With asterisk, collectColumns drops bound dimensions and keeps measures, which the
        // isDimension test below removes.
        List<FieldSpec> contextDims = asterisk
                ? collectColumns(false, false, false, mainAlias)
                : copyVisibleColumns();
        contextDims = contextDims.stream()
                .filter(
                    f -> f.isDimension()
                        && !f.isString
                        && ( !filterVisible || isFieldVisible( f )
                    )
                )
                .collect( Collectors.toList() );
        if ( filter != null ) {
            contextDims = filter.apply( contextDims );
        }
        // The condition uses plain equality, so NULL dimension values never match here.
        return applyDimension( index, buildCondition( contextDims, refAlias ) );
    }

    /**
     * Builds MAX(1) = 1 from the query builder's constant, maximum and equality helpers;
     * buildGroupedExpr appends it when addLevel is set.
     */
    public Expression getLevelExpr() {
        final Expression level = queryBuilder.makeInt( 1 );
        final Expression maxLevel = queryBuilder.makeMax( level );
        return queryBuilder.makeEqual( List.of( maxLevel, level ) );
    }

    public Expression getFilterExpr(int level, int tableIndex) {
        // buildFilter's result for the level is shifted to the given table index; index 0 leaves
        // it unchanged.
        return applyDimension( tableIndex, super.buildFilter( level ) );
    }

    /**
     * Skips postfilters whose excluded set contains index. A column with postfilter bindings
     * is used as is when ownerAlias is null. When ownerAlias is given, the column is kept only if
     * every binding belongs to that alias, and then those bindings are applied to it.
     */
    public @Nullable Expression buildGroupedExpr(
            int index, @Nullable RawSql ownerAlias, boolean addLevel) {

        final List<Expression> expressions = new ArrayList<>();
        for ( int i = 0; i < layout.postfilters.size(); ++i ) {
            if ( layout.postfilterExcludedSets.get( i ).contains( index ) ) {
                continue;
            }
            // The postfilter's position in layout.postfilters is used as the field index for its
            // bindings.
            final List<Substitution> bindings = table.findBindings( i, FieldKind.POSTFILTER );
            if ( bindings.isEmpty() ) {
                expressions.add( layout.postfilters.get( i ) );
            } else {
                boolean processColumn = false;
                if ( ownerAlias != null ) {
                    // A single binding owned by another alias is enough to leave out the whole
                    // postfilter.
                    if (bindings.stream().anyMatch( d -> !Objects.equals(
                            d.getExpression(), ownerAlias ) ) ) {
                        continue;
                    }
                    processColumn = true;
                }
                Expression column = layout.postfilters.get( i );
                if ( processColumn ) {
                    column = new ExpressionReplacer( queryBuilder ).applyAll(column, bindings);
                }
                expressions.add( column );
            }
        }
        // The level condition is added after all postfilters, and the list is then merged by
        // combineFilters.
        if ( addLevel ) {
            expressions.add( getLevelExpr() );
        }
        return super.combineFilters( expressions );
    }

    public java.util.List<com.e1c.g5rt.ans.core.database.ast.Expression> buildTranslatedList(
            int index, boolean includeLevel, @Nullable RawSql refAlias,
            @Nullable TransformChain filter) {

        // includeLevel chooses the alias-referenced copies, including bound, flagged dimensions;
        // otherwise only unbound dimensions and colors with their original expressions are used.
        List<FieldSpec> copy = includeLevel
                ? collectColumns(false, true, true, refAlias)
                : copyVisibleColumns();
        // Colors are removed here unless they also count as dimensions.
        copy = copy.stream().filter( f -> f.isDimension() ).collect( Collectors.toList() );
        if ( filter != null ) {
            copy = filter.apply( copy );
        }
        // Each expression from buildDimensions is shifted to the given index; index 0 keeps them
        // as built.
        return StreamSupport.stream( super.buildDimensions( copy ) )
                .map( e -> { return applyDimension( index, e ); })
                .collect( java8.util.stream.Collectors.toList() );
    }

    private SelectBuilder.ColumnEntry buildItem( int index, FieldSpec field ) {
        if ( index == 0 ) {
            return buildSimpleItem( field );
        }
        return buildIndexedItem( index, field );
    }

    private SelectBuilder.ColumnEntry buildSimpleItem(FieldSpec column) {
        return columnByField(column, column.getFieldName());
    }

    private SelectBuilder.ColumnEntry buildIndexedItem(
            int tableIndex, FieldSpec column) {

        // renderField is called with true for indexed tables before the group's substitution is
        // applied.
        Expression expression = renderField( column, true );
        expression = applyDimension( tableIndex, expression );
        return wrapColumn( expression, column.getFieldName() );
    }

    /**
     * Indexes below 1 and null expressions are returned unchanged. Otherwise only the first
     * substitution of that group is applied; for example, index 2 uses the first member of group
     * 2. An empty group makes get(0) throw.
     */
    private Expression applyDimension(
            int tableIndex, Expression expression) {

        if ( tableIndex < 1 ) {
            return expression;
        }
        if ( expression == null ) {
            return null;
        }
        Substitution entry = table.getGroup( tableIndex ).get( 0 );

        final ExpressionReplacer converter = new ExpressionReplacer( queryBuilder );
        expression = converter.replace( expression, entry );
        return expression;
    }

    /**
     * Keeps every column whose isMeasure check is false, so dimensions and colors remain.
     */
    private List<FieldSpec> excludeAggregates( List<FieldSpec> columns ) {
        return columns.stream()
                        .filter(f -> !f.isMeasure())
                        .collect( Collectors.toList() );
    }

}
