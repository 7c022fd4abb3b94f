/*
 * Turns abstract builder calls into expression trees through the Expressions2 factories: logic,
 * comparison, arithmetic, aggregates, casts, literals, column references, and from-sources wrapped
 * in SourceHolder. The class is abstract, and it passes its BuilderContext to
 * FunctionExpressionBuilder. Arithmetic over a list folds left. Most comparisons require exactly
 * two operands and throw IllegalStateException otherwise. toText and toDecimal read values back
 * out of Literal nodes, matching how makeString, makeInt and makeLong build them.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.AstFactory;
import com.e1c.g5rt.ans.core.database.ast.Cast;
import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.ColumnReference;
import com.e1c.g5rt.ans.core.database.ast.DatePart;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Expressions2;
import com.e1c.g5rt.ans.core.database.ast.Literal;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.ast.Table2;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolders;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExpressionBuilder extends FunctionExpressionBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(ExpressionBuilder.class);

    public ExpressionBuilder(BuilderContext buildContext) {
        super(buildContext);
    }

    @Override
    public Expression makeAnd(List<Expression> exprs) {
        return Expressions2.and(exprs);
    }

    @Override
    public Expression makeOr(List<Expression> exprs) {
        return Expressions2.or(exprs);
    }

    @Override
    public Expression makeIsNull(Expression expr) {
        return Expressions2.isNull(expr);
    }

    @Override
    public Expression makeEqual(List<Expression> exprs) {
        // Folds left: [a, b, c] becomes equal(equal(a, b), c). A single item is returned
        // unchanged, and an empty list throws IndexOutOfBoundsException.
        Expression expr = exprs.get(0);
        for (int i = 1; i < exprs.size(); ++i) {
            expr = Expressions2.equal(expr, exprs.get(i));
        }
        return expr;
    }

    @Override
    public Expression makeNotEqual(List<Expression> exprs) {
        // Preconditions.checkState throws IllegalStateException with the argument count and the
        // list when there are not exactly two operands; the same check guards each comparison
        // below.
        Preconditions.checkState(exprs.size() == 2, "Calling binary expression with %d arguments (%s)", exprs.size(), exprs);
        return Expressions2.notEqual(exprs.get(0), exprs.get(1));
    }

    @Override
    public Expression makeLess(List<Expression> exprs) {
        Preconditions.checkState(exprs.size() == 2, "Calling binary expression with %d arguments (%s)", exprs.size(), exprs);
        return Expressions2.less(exprs.get(0), exprs.get(1));
    }

    @Override
    public Expression makeLessOrEqual(List<Expression> exprs) {
        Preconditions.checkState(exprs.size() == 2, "Calling binary expression with %d arguments (%s)", exprs.size(), exprs);
        return Expressions2.lessOrEqual(exprs.get(0), exprs.get(1));
    }

    @Override
    public Expression makeGreater(List<Expression> exprs) {
        Preconditions.checkState(exprs.size() == 2, "Calling binary expression with %d arguments (%s)", exprs.size(), exprs);
        return Expressions2.greater(exprs.get(0), exprs.get(1));
    }

    @Override
    public Expression makeGreaterOrEqual(List<Expression> exprs) {
        Preconditions.checkState(exprs.size() == 2, "Calling binary expression with %d arguments (%s)", exprs.size(), exprs);
        return Expressions2.greaterOrEqual(exprs.get(0), exprs.get(1));
    }

    @Override
    public Expression makeBetween(Expression value, Expression start, Expression end) {
        return Expressions2.between(value, start, end);
    }

    @Override
    public Expression makeLike(Expression lhs, Expression rhs) {
        // The two-argument form passes a null escape to the three-argument form.
        return this.makeLike(lhs, rhs, null);
    }

    @Override
    public Expression makeLike(Expression lhs, Expression rhs, @Nullable Expression escape) {
        // Builds the node through the left operand's binary method, passing the right operand and
        // the optional escape.
        return lhs.binary(rhs, escape);
    }

    @Override
    public Expression makeIn(Expression lhs, List<Expression> rhs, boolean hierarchy) {
        // The hierarchy flag is passed through to Expressions2.inList unchanged.
        return Expressions2.inList(lhs, rhs, hierarchy);
    }

    @Override
    public Expression makeAdd(List<Expression> values) {
        // Folds left, so [a, b, c] becomes add(add(a, b), c). One item is returned as is, and an
        // empty list makes Optional.get throw NoSuchElementException. The three methods below
        // behave the same way, which matters because subtraction and division are not associative.
        return StreamSupport.stream(values).reduce(Expressions2::add).get();
    }

    @Override
    public Expression makeSubtract(List<Expression> values) {
        return StreamSupport.stream(values).reduce(Expressions2::subtract).get();
    }

    @Override
    public Expression makeMultiply(List<Expression> values) {
        return StreamSupport.stream(values).reduce(Expressions2::multiply).get();
    }

    @Override
    public Expression makeDivide(List<Expression> values) {
        return StreamSupport.stream(values).reduce(Expressions2::divide).get();
    }

    /**
     * Builds the remainder from basic operators. 0.5 is subtracted from the quotient before the
     * cast to a zero-scale number, so if that cast rounds to the nearest integer, 7 mod 3 gives
     * 7/3 - 0.5 = 1.833, which becomes 2, and the result is 7 - 3*2 = 1.
     */
    @Override
    public Expression makeModulo(Expression lhs, Expression rhs) {
        // lhs - rhs * (lhs / rhs, приведённое к ЧИСЛО без дробной части)
        return Expressions2.subtract(
                lhs,
                Expressions2.multiply(
                        rhs,
                        this.makeCast(
                                Expressions2.subtract(
                                        Expressions2.divide(lhs, rhs),
                                        Expressions2.literal(Double.valueOf(0.5))
                                ),
                                "ЧИСЛО",
                                Cast.decimalType(0)
                        )
                )
        );
    }

    @Override
    public Expression makeNot(Expression value) {
        return Expressions2.not(value);
    }

    @Override
    public Expression makeIsNotNull(Expression value) {
        return Expressions2.isNotNull(value);
    }

    @Override
    public Expression makeIsUndefined(Expression value) {
        // Undefined is tested by equality with the undefined literal, not by an IS NULL check.
        return Expressions2.equal(value, Expressions2.literal(UndefinedG5Type.VALUE_INSTANCE));
    }

    @Override
    public Expression makeCase(List<Case.WhenBranch> branches, @Nullable Expression elseExpression) {
        return Expressions2.caseWhen(branches, elseExpression);
    }

    @Override
    public Expression makeMax(Expression expr) {
        // The single-argument form wraps its expression in a one-element array for
        // Expressions2.max; the list form always throws UnsupportedOperationException.
        return Expressions2.max(new Expression[]{expr});
    }

    @Override
    public Expression makeMax(List<Expression> values) {
        throw new UnsupportedOperationException("Mutliarg max");
    }

    @Override
    public Expression makeMin(Expression expr) {
        return Expressions2.min(new Expression[]{expr});
    }

    @Override
    public Expression makeSum(Expression expr) {
        return Expressions2.sum(expr);
    }

    @Override
    public Expression makeCount(Expression expr) {
        return Expressions2.count(expr);
    }

    @Override
    public Expression makeCount(List<Expression> exprs, boolean distinct) {
        // Only one argument is accepted, and the distinct flag picks between the plain count and
        // the distinct count; longer lists throw UnsupportedOperationException.
        if (exprs.size() == 1) {
            return distinct ? Expressions2.countDistinct(exprs.get(0)) : Expressions2.count(exprs.get(0));
        } else {
            throw new UnsupportedOperationException("Mutliarg count");
        }
    }

    @Override
    public Expression makeAvg(Expression expr) {
        return Expressions2.avg(expr);
    }

    @Override
    public Expression makeFunction(String name, List<Expression> arguments) {
        return Expressions2.functionCall(name, arguments);
    }

    @Override
    public Expression makeExtract(DatePart part, Expression date) {
        return Expressions2.extract(part, date);
    }

    @Override
    public Expression makeCast(Expression source, String typeName, @Nullable String parameters) {
        return Expressions2.cast(source, typeName, parameters);
    }

    @Override
    public Expression makeValueType(Expression expr) {
        // Builds a call to the function named ТипЗначения with one argument.
        return this.makeFunction("ТипЗначения", Collections.singletonList(expr));
    }

    @Override
    public Expression makeRow(List<Expression> items) {
        return Expressions2.row(items);
    }

    @Override
    public Expression makeVariable(String name) {
        return Expressions2.parameter(name);
    }

    @Override
    public Expression makeNull() {
        // The cast selects the Object overload of literal for the null value.
        return Expressions2.literal((Object) null);
    }

    @Override
    public Expression makeUndefined() {
        return Expressions2.literal(UndefinedG5Type.VALUE_INSTANCE);
    }

    @Override
    public Expression makeBool(boolean value) {
        return Expressions2.literal(Boolean.valueOf(value));
    }

    @Override
    public Expression makeInt(int value) {
        // Both int and long become BigDecimal literals, which is the only numeric kind toDecimal
        // accepts.
        return Expressions2.literal(BigDecimal.valueOf(value));
    }

    @Override
    public Expression makeLong(long value) {
        return Expressions2.literal(BigDecimal.valueOf(value));
    }

    @Override
    public Expression makeString(String value) {
        return Expressions2.literal(value);
    }

    @Override
    public Expression makeRef(@Nullable RawSql source, String columnName) {
        // A dotted name is split into parts: "a.b.c" becomes a reference to a, then the field b,
        // then the field c. Only the first part is resolved against the source.
        if (columnName.contains(".")) {
            String[] split = columnName.split("\\.");
            Expression e = this.makeRef(source, split[0]);
            for (int i = 1; i < split.length; ++i) {
                e = this.makeDot(e, split[i]);
            }
            return e;
        }
        // With no source, the name becomes a variable instead of a column reference.
        if (source == null) {
            return Expressions2.variable(columnName);
        }
        return new ColumnReference(source, columnName);
    }

    @Override
    public Expression makeDot(Expression lhs, String rhs) {
        return lhs.field(rhs);
    }

    @Override
    public SourceHolder makeTableWith(String name, List<Expression> parameters, @Nullable RawSql alias) {
        AstFactory.NamedCallBuilder builder = AstFactory.ofName(name).withParameters(parameters);
        Table2 source;
        // Without an alias, the table is built plainly; with one, it is built through
        // buildWithSchema using that alias.
        if (alias == null) {
            source = builder.build();
        } else {
            source = builder.buildWithSchema(alias);
        }
        return SourceHolders.ofFromSource(source);
    }

    @Override
    public SourceHolder makeSubquerySource(Query query, RawSql alias) {
        return SourceHolders.ofFromSource(query.withAlias(alias));
    }

    @Override
    public SourceHolder makeJoins(Collection<Value> joins) {
        return SourceHolders.ofJoins(joins);
    }

    @Override
    public SourceHolder mergeSources(SourceHolder from, SourceHolder joins) {
        // The joins are appended to the from source through SourceHolder.append.
        return from.append(joins);
    }

    @Override
    public SelectBuilder newSelect() {
        // Returns a new, independent select builder on each call.
        return new SelectQueryBuilder();
    }

    @Override
    public RawSql makeAlias(String alias) {
        return RawSql.of(alias);
    }

    @Override
    public String toText(Expression expr) {
        // Accepts only a Literal node and throws IllegalStateException for any other expression.
        Preconditions.checkState(expr instanceof Literal, "getting string constant from %s", expr);
        Object value = ((Literal) expr).getValue();
        // A null or string value is returned as is. Any other value is logged as a warning and
        // converted with toString, so the number 5 gives "5".
        if (value == null || value instanceof String) {
            return (String) value;
        }
        LOG.warn("getting string constant; got {}: {}", value.getClass(), value);
        return value.toString();
    }

    @Override
    public BigDecimal toDecimal(Expression expr) {
        Preconditions.checkState(expr instanceof Literal, "getting numeric constant from %s", expr);
        Object value = ((Literal) expr).getValue();
        // Only a null or BigDecimal value is accepted, so a null literal gives back null and any
        // other value type throws IllegalStateException.
        Preconditions.checkState(value == null || value instanceof BigDecimal,
                "getting numeric constant; got %s: %s",
                value == null ? "null" : value.getClass(), value);
        return (BigDecimal) value;
    }
}
