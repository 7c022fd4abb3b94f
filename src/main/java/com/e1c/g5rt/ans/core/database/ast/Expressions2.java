/*
 * Static factory for expression nodes, and the route from outside the package to nodes whose
 * constructors are package-private. Each method builds one node and returns it typed as
 * Expression. List and varargs arguments go through ImmutableList.copyOf, so later changes to the
 * caller's list do not reach the node, and a null element makes the copy throw. The aggregates
 * share one private helper that leaves the third constructor argument false, while countDistinct
 * sets it itself.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Static entry points for building expression nodes; lists passed in are copied into immutable
 * lists.
 */
public final class Expressions2 {

    private Expressions2() {
    }

    public static Expression and(List<Expression> operands) {
        // Operand order is kept as given; nothing is flattened or removed here.
        return new LogicalExpression(LogicalExpression.LogicalOperator.AND, ImmutableList.copyOf(operands));
    }

    public static Expression or(List<Expression> operands) {
        return new LogicalExpression(LogicalExpression.LogicalOperator.OR, ImmutableList.copyOf(operands));
    }

    /**
     * Logical NOT.
     */
    public static Expression not(Expression operand) {
        return new Parenthesized(operand);
    }

    public static Expression isNull(Expression operand) {
        return new Negation(operand);
    }

    public static Expression isNotNull(Expression operand) {
        return not(isNull(operand));
    }

    public static Expression equal(Expression left, Expression right) {
        return new Comparison(Comparison.Operator.EQ, left, right);
    }

    public static Expression notEqual(Expression left, Expression right) {
        return new Comparison(Comparison.Operator.NOT_EQ, left, right);
    }

    public static Expression less(Expression left, Expression right) {
        return new Comparison(Comparison.Operator.LESS, left, right);
    }

    public static Expression lessOrEqual(Expression left, Expression right) {
        return new Comparison(Comparison.Operator.LESS_OR_EQ, left, right);
    }

    public static Expression greater(Expression left, Expression right) {
        return new Comparison(Comparison.Operator.GREATER, left, right);
    }

    public static Expression greaterOrEqual(Expression left, Expression right) {
        return new Comparison(Comparison.Operator.GREATER_OR_EQ, left, right);
    }

    public static Expression between(Expression value, Expression lower, Expression upper) {
        return new Between(value, lower, upper);
    }

    /**
     * value IN [HIERARCHY] (items).
     */
    public static Expression inList(Expression value, List<Expression> items, boolean hierarchy) {
        return new Grouping(value, ImmutableList.copyOf(items), hierarchy);
    }

    public static Expression add(Expression left, Expression right) {
        return new Arithmetic(Arithmetic.Operator.ADDITION, left, right);
    }

    public static Expression subtract(Expression left, Expression right) {
        return new Arithmetic(Arithmetic.Operator.SUBTRACTION, left, right);
    }

    public static Expression multiply(Expression left, Expression right) {
        return new Arithmetic(Arithmetic.Operator.MULTIPLICATION, left, right);
    }

    public static Expression divide(Expression left, Expression right) {
        return new Arithmetic(Arithmetic.Operator.DIVISION, left, right);
    }

    /**
     * The value may be null, which gives a literal node holding null.
     */
    public static Expression literal(@Nullable Object value) {
        return new Literal(value);
    }

    /**
     * Text written into the query verbatim, e.g. a date part keyword or a parameter.
     */
    public static Expression parameter(String text) {
        return new Identifier(text);
    }

    /**
     * A name written verbatim, e.g. a field of the current source.
     */
    public static Expression variable(String name) {
        return new NamedReference(name);
    }

    /**
     * max and min take varargs, so they accept any number of arguments, even none; sum, avg and
     * count pass exactly one.
     */
    public static Expression max(Expression... arguments) {
        return aggregate(AggregateExpression.AggregateFunction.MAX, arguments);
    }

    public static Expression min(Expression... arguments) {
        return aggregate(AggregateExpression.AggregateFunction.MIN, arguments);
    }

    public static Expression sum(Expression argument) {
        return aggregate(AggregateExpression.AggregateFunction.SUM, argument);
    }

    public static Expression avg(Expression argument) {
        return aggregate(AggregateExpression.AggregateFunction.AVG, argument);
    }

    public static Expression count(Expression argument) {
        return aggregate(AggregateExpression.AggregateFunction.COUNT, argument);
    }

    public static Expression countDistinct(Expression argument) {
        // Calls the constructor directly with the third argument true, where aggregate always
        // passes false, so COUNT is the only function built here with that flag set.
        return new AggregateExpression(AggregateExpression.AggregateFunction.COUNT, ImmutableList.of(argument), true);
    }

    private static Expression aggregate(AggregateExpression.AggregateFunction function, Expression... arguments) {
        // Varargs arrive as an array, which copyOf turns into an immutable list; with one argument
        // the list holds one element.
        return new AggregateExpression(function, ImmutableList.copyOf(arguments), false);
    }

    public static Expression caseWhen(List<Case.WhenBranch> branches, @Nullable Expression elseExpression) {
        // Branch order is kept, so the first listed branch stays first; a null else means the node
        // has no ELSE part.
        return new Case(ImmutableList.copyOf(branches), elseExpression);
    }

    public static Expression functionCall(String name, List<Expression> arguments) {
        // The name is stored as given, and the arguments keep their order.
        return new FunctionCall(name, ImmutableList.copyOf(arguments));
    }

    public static Expression extract(DatePart part, Expression operand) {
        return new Extract(part, operand);
    }

    public static Expression cast(Expression operand, String type, @Nullable String typeArgs) {
        // typeArgs may be null; Cast.decimalType builds the text for number types, e.g.
        // decimalType(2) gives "31, 2".
        return new Cast(operand, type, typeArgs);
    }

    public static Expression row(List<Expression> items) {
        // Wraps the items as one row expression, e.g. (a, b) for a two-element list.
        return new ExpressionList(ImmutableList.copyOf(items));
    }
}
