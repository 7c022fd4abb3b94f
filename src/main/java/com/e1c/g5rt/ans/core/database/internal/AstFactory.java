/*
 * Declares the operations that query-building code uses to create expression nodes, FROM sources
 * and select builders, and to read expressions back as text or a decimal. Equality, ordering, AND,
 * OR and most arithmetic makers take a list of operands, while makeBetween, makeLike and
 * makeModulo take fixed operands. Source makers return SourceHolder values; makeJoins combines
 * Value entries and mergeSources combines two holders. GroupingRowBuilder uses newSelect to start
 * each union part, and uses makeRef, makeCoalesce and makeEqual to form its lookup condition on
 * slot columns.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.DatePart;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;

import java.math.BigDecimal;
import java.util.List;

public interface AstFactory {

    Expression makeAnd(java.util.List<Expression> exprs);

    Expression makeOr(java.util.List<Expression> exprs);

    Expression makeIsNull(Expression expr);

    /**
     * GroupingRowBuilder.buildGroupRef passes exactly two operands: the coalesced row ref and the
     * slot ref under the given alias.
     */
    Expression makeEqual(java.util.List<Expression> exprs);

    Expression makeNotEqual(java.util.List<Expression> exprs);

    Expression makeLess(java.util.List<Expression> exprs);

    Expression makeLessOrEqual(java.util.List<Expression> exprs);

    Expression makeGreater(java.util.List<Expression> exprs);

    Expression makeGreaterOrEqual(java.util.List<Expression> exprs);

    Expression makeBetween(Expression target, Expression low, Expression high);

    Expression makeLike(Expression lhs, Expression pattern);

    Expression makeLike(Expression lhs, Expression pattern, @Nullable Expression escape);

    /**
     * hierarchy is passed to the implementation apart from rhs.
     */
    Expression makeIn(Expression lhs, java.util.List<Expression> rhs, boolean hierarchy);

    Expression makeAdd(java.util.List<Expression> values);

    Expression makeSubtract(java.util.List<Expression> values);

    Expression makeMultiply(java.util.List<Expression> values);

    Expression makeDivide(java.util.List<Expression> values);

    Expression makeModulo(Expression lhs, Expression rhs);

    Expression makeNot(Expression value);

    Expression makeIsNotNull(Expression value);

    /**
     * GroupingRowBuilder calls this once for each field-type name that
     * FilterUtils.isFilterExpression accepts, and each call adds one union row.
     */
    Expression makeEmptyRef(String name);

    Expression makeIsEmpty(Expression expr, String name);

    /**
     * Used with a two-element list to fall back from a possibly null value, as in
     * GroupingRowBuilder's buildGroupRef and buildGroupName.
     */
    Expression makeCoalesce(java.util.List<Expression> list);

    Expression makeIsUndefined(Expression value);

    /**
     * The optional elseExpression may be null, as GroupingSetsBuilder passes it.
     */
    Expression makeCase(java.util.List<Case.WhenBranch> branches, @com.e1c.annotations.Nullable Expression elseExpression);

    Expression makeMax(Expression expr);

    Expression makeMax(java.util.List<Expression> values);

    Expression makeMin(Expression expr);

    Expression makeSum(Expression expr);

    Expression makeCount(Expression expr);

    Expression makeCount(java.util.List<Expression> exprs, boolean distinct);

    Expression makeAvg(Expression expr);

    Expression makeAvg(java.util.List<Expression> list);

    Expression makeFunction(String name, java.util.List<Expression> initializers);

    Expression makePresentation(String type, Expression expr);

    Expression makeExtract(DatePart part, Expression date);

    Expression makeRow(java.util.List<Expression> items);

    /**
     * Datatype may be null.
     */
    Expression makeReference(String type, String value, @com.e1c.annotations.Nullable String datatype);

    /**
     * Parameters may be null.
     */
    Expression makeCast(Expression source, String typeName, @com.e1c.annotations.Nullable String parameters);

    /**
     * GroupingRowBuilder compares the result against makeType nodes so that its key-filter row
     * keeps only values of a scalar type.
     */
    Expression makeValueType(Expression expr);

    Expression makeVariable(String name);

    Expression makeType(String name);

    Expression makeEnumValue(String type, String value);

    Expression makeNull();

    /**
     * GroupingRowBuilder uses this as the slot value of its catch-all row and as the coalesce
     * fallback, so that a null row ref matches that row in buildGroupRef.
     */
    Expression makeUndefined();

    Expression makeBool(boolean expr);

    Expression makeInt(int expr);

    Expression makeLong(long expr);

    Expression makeString(String expr);

    /**
     * holder may be null; GroupingRowBuilder passes null when it orders the first ref-table row by
     * its slot column.
     */
    Expression makeRef(@Nullable RawSql holder, String field);

    Expression makeDot(Expression expression, String field);

    /**
     * Same as makeTableWith with no arguments.
     */
    default SourceHolder makeTable(String name, @Nullable RawSql alias) {
        // Collections.emptyList is immutable, so an implementation must not add to args.
        return makeTableWith(name, java.util.Collections.emptyList(), alias);
    }

    SourceHolder makeTableWith(String name, List<Expression> args, @Nullable RawSql alias);

    SourceHolder makeSubquerySource(Query query, RawSql alias);

    SourceHolder makeJoins(java.util.Collection<Value> all);

    SourceHolder mergeSources(SourceHolder left, SourceHolder right);

    /**
     * GroupingRowBuilder calls this once for each union part it builds.
     */
    SelectBuilder newSelect();

    RawSql makeAlias(String alias);

    String toText(Expression value);

    BigDecimal toDecimal(Expression expr);
}
