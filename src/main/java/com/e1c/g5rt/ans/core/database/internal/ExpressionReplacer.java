/*
 * Rewrites expression trees by swapping every subtree equal to a given expression for a
 * replacement, rebuilding each visited node from its rewritten children. applyAll runs one pass
 * per binding in list order, and each pass feeds its result into the next, so later bindings see
 * the output of earlier ones. replace tests equality before looking at the node type, so a match
 * at any level replaces the whole subtree without descending into it. Leaf kinds and some
 * composite kinds are returned unchanged, and any node type not listed raises
 * IllegalArgumentException.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.AggregateExpression;
import com.e1c.g5rt.ans.core.database.ast.Arithmetic;
import com.e1c.g5rt.ans.core.database.ast.Between;
import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.Cast;
import com.e1c.g5rt.ans.core.database.ast.ColumnReference;
import com.e1c.g5rt.ans.core.database.ast.Comparison;
import com.e1c.g5rt.ans.core.database.ast.DatePart;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.ExpressionList;
import com.e1c.g5rt.ans.core.database.ast.Extract;
import com.e1c.g5rt.ans.core.database.ast.FieldAccess;
import com.e1c.g5rt.ans.core.database.ast.FunctionCall;
import com.e1c.g5rt.ans.core.database.ast.Grouping;
import com.e1c.g5rt.ans.core.database.ast.Identifier;
import com.e1c.g5rt.ans.core.database.ast.LikeExpression;
import com.e1c.g5rt.ans.core.database.ast.Literal;
import com.e1c.g5rt.ans.core.database.ast.LogicalExpression;
import com.e1c.g5rt.ans.core.database.ast.NamedReference;
import com.e1c.g5rt.ans.core.database.ast.Negation;
import com.e1c.g5rt.ans.core.database.ast.Not;
import com.e1c.g5rt.ans.core.database.ast.Parenthesized;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ExpressionReplacer {
    private final AstFactory factory;

    public ExpressionReplacer(final AstFactory factory) {
        this.factory = factory;
    }

    /**
     * For each binding, the expression to find is the reference that factory.makeRef builds from
     * the binding's raw SQL and alias, and the replacement is the binding's source aggregate. The
     * pass Substitution has a null source, which passes its aggregate-only check.
     * getSourceAggregate is read from the original binding, so every binding needs a non-null
     * source.
     */
    public Expression applyAll(final Expression root, final List<Substitution> bindings) {
        Expression result = root;

        for (final Substitution substitution : bindings) {
            final Expression from = factory.makeRef(
                substitution.getExpression(), substitution.getAlias());
            result = replace(result,
                new Substitution(null, from, substitution.getSourceAggregate())
            );
        }

        return result;
    }

    /**
     * A null root returns null, so optional children such as an absent ELSE or ESCAPE pass
     * through. substitution.getFrom() must be non-null, because equals is called on it.
     */
    public Expression replace(final Expression root, final Substitution substitution) {
        if (root == null) {
            return null;
        }

        // On a match the replacement itself is returned, and its children are not rewritten.
        if (substitution.getFrom().equals(root)) {
            return substitution.getTo();
        }

        if (root instanceof AggregateExpression) {
            return replaceAggregate((AggregateExpression) root, substitution);
        } else if (root instanceof Arithmetic) {
            return replaceArithmetic((Arithmetic) root, substitution);
        } else if (root instanceof FieldAccess) {
            // A field access is not descended into; it is replaced only when the whole node
            // matched above.
            return root;
        } else if (root instanceof Between) {
            return replaceBetween((Between) root, substitution);
        } else if (root instanceof Case) {
            return replaceCase((Case) root, substitution);
        } else if (root instanceof Cast) {
            return replaceCast((Cast) root, substitution);
        } else if (root instanceof Comparison) {
            return replaceComparison((Comparison) root, substitution);
        } else if (root instanceof Literal) {
            return root;
        } else if (root instanceof Extract) {
            return replaceExtract((Extract) root, substitution);
        } else if (root instanceof ColumnReference) {
            return replaceColumnReference((ColumnReference) root, substitution);
        } else if (root instanceof FunctionCall) {
            return replaceFunctionCall((FunctionCall) root, substitution);
        } else if (root instanceof Identifier) {
            return root;
        } else if (root instanceof Grouping) {
            return replaceIn((Grouping) root, substitution);
        } else if (root instanceof Negation) {
            return replaceIsNull((Negation) root, substitution);
        } else if (root instanceof LikeExpression) {
            return replaceLike((LikeExpression) root, substitution);
        } else if (root instanceof LogicalExpression) {
            return replaceLogical((LogicalExpression) root, substitution);
        } else if (root instanceof Parenthesized) {
            return replaceNot((Parenthesized) root, substitution);
        } else if (root instanceof NamedReference) {
            return root;
        } else if (root instanceof ExpressionList) {
            // An ExpressionList is returned without visiting its items, unlike the item list of a
            // Grouping, which replaceIn rewrites.
            return root;
        } else if (root instanceof Not) {
            return replaceNegate((Not) root, substitution);
        }

        // This is reached only for node types absent from the chain above, so each new node type
        // needs a branch there.
        throw new IllegalArgumentException("Unsupported replace expression type");
    }

    /**
     * Only the operand is rewritten; the type and its arguments are carried over.
     */
    private Expression replaceCast(final Cast node,
                                   final Substitution substitution) {
        return factory.makeCast(
            replace(node.getExpression(), substitution),
            node.getType(),
            node.getTypeArgs()
        );
    }

    /**
     * Returns a new list of the same length and order, with each element rewritten independently;
     * the input list is not modified.
     */
    private List<Expression> replaceList(final List<Expression> expressions,
                                         final Substitution substitution) {
        final List<Expression> newExpressions = new ArrayList<Expression>();
        for (final Expression expression : expressions) {
            newExpressions.add(replace(expression, substitution));
        }
        return newExpressions;
    }

    /**
     * The function and the DISTINCT flag are kept. ImmutableList.copyOf throws
     * NullPointerException if any rewritten argument is null.
     */
    private Expression replaceAggregate(final AggregateExpression expression,
                                        final Substitution substitution) {
        final List<Expression> newExpressions = replaceList(expression.getArguments(), substitution);
        return new AggregateExpression(
                expression.getFunction(),
                ImmutableList.copyOf(newExpressions),
                expression.isDistinct()
        );
    }

    private Expression replaceCase(final Case node,
                                   final Substitution substitution) {
        // Each WHEN branch is rebuilt with both its condition and its result rewritten, keeping
        // branch order; a null ELSE stays null.
        final List<Case.WhenBranch> whens = new ArrayList<Case.WhenBranch>();
        for (final Case.WhenBranch w : node.getBranches()) {
            whens.add(new Case.WhenBranch(
                replace(w.getCondition(), substitution),
                replace(w.getResult(), substitution)
            ));
        }

        return factory.makeCase(whens, replace(node.getElse(), substitution));
    }

    private Expression replaceBetween(final Between node,
                                      final Substitution substitution) {
        return factory.makeBetween(
            replace(node.getValue(), substitution),
            replace(node.getLower(), substitution),
            replace(node.getUpper(), substitution)
        );
    }

    /**
     * A Negation node is rebuilt through factory.makeIsNull around its rewritten operand.
     */
    private Expression replaceIsNull(final Negation node,
                                     final Substitution substitution) {
        return factory.makeIsNull(replace(node.getExpression(), substitution));
    }

    /**
     * The escape operand may be null; replace passes null through, so a LIKE without an escape
     * stays without one.
     */
    private Expression replaceLike(final LikeExpression node,
                                   final Substitution substitution) {
        return factory.makeLike(
            replace(node.getLeft(), substitution),
            replace(node.getRight(), substitution),
            replace(node.getEscape(), substitution)
        );
    }

    /**
     * The operator and the operand order are kept. As with aggregates, operands go through
     * ImmutableList.copyOf, so none of them may become null.
     */
    private Expression replaceLogical(final LogicalExpression node,
                                      final Substitution substitution) {
        final List<Expression> newArgs = replaceList(node.getOperands(), substitution);
        return new LogicalExpression(
                node.getOperator(),
                ImmutableList.copyOf(newArgs)
        );
    }

    /**
     * A Not node is rebuilt directly with its constructor rather than through the factory.
     */
    private Expression replaceNegate(final Not node,
                                     final Substitution substitution) {
        return new Not(replace(node.getOperand(), substitution));
    }

    /**
     * A Parenthesized node is rebuilt through factory.makeNot around its rewritten inner
     * expression.
     */
    private Expression replaceNot(final Parenthesized node,
                                  final Substitution substitution) {
        return factory.makeNot(replace(node.getExpression(), substitution));
    }

    /**
     * The left side is rewritten before the right, and a new node is returned even when neither
     * side changed.
     */
    private Expression replaceArithmetic(final Arithmetic node,
                                         final Substitution substitution) {
        final Expression left = replace(node.getLeft(), substitution);
        final Expression right = replace(node.getRight(), substitution);
        return new Arithmetic(node.getOperator(), left, right);
    }

    /**
     * Both the tested value and every list item are rewritten, and the hierarchy flag is passed on
     * to makeIn.
     */
    private Expression replaceIn(final Grouping node,
                                 final Substitution substitution) {
        final Expression value = replace(node.getExpression(), substitution);
        final List<Expression> args = replaceList(node.getItems(), substitution);
        return factory.makeIn(value, args, node.isHierarchy());
    }

    private Expression replaceComparison(final Comparison node,
                                         final Substitution substitution) {
        final Expression left = replace(node.getLeft(), substitution);
        final Expression right = replace(node.getRight(), substitution);
        return new Comparison(node.getOperator(), left, right);
    }

    /**
     * The name is kept, and the call is rebuilt through factory.makeFunction with the rewritten
     * arguments.
     */
    private Expression replaceFunctionCall(final FunctionCall node,
                                           final Substitution substitution) {
        final List<Expression> args = replaceList(node.getArguments(), substitution);
        return factory.makeFunction(node.getName(), args);
    }

    private Expression replaceExtract(final Extract node,
                                      final Substitution substitution) {

        // WEEKDAY and YEARDAY extracts are returned untouched, so substitutions inside their
        // operand are not applied. Every other date part is rebuilt with a rewritten operand.
        if (new HashSet<>(List.of(DatePart.WEEKDAY, DatePart.YEARDAY)).contains(node.getPart())) {
            return node;
        }

        return factory.makeExtract(node.getPart(), replace(node.getOperand(), substitution));
    }

    private Expression replaceColumnReference(final ColumnReference node,
                                              final Substitution substitution) {
        // Rewrites a reference only when both from and to are literals and the owner's SQL text
        // equals the string form of the from value. For example, with from = literal "T1" and to =
        // literal "T2", a reference owned by "T1" and named "Amount" becomes a reference named
        // "Amount" owned by raw SQL "T2". In every other case the node is returned unchanged.
        if (substitution.getFrom() instanceof Literal
                && substitution.getTo() instanceof Literal
                && node.getOwner().getSql().equals(((Literal) substitution.getFrom()).getValue().toString())) {
            var replacedValue = ((Literal) substitution.getTo()).getValue().toString();
            return factory.makeRef(RawSql.of(replacedValue), node.getName());
        }
        return node;
    }
}
