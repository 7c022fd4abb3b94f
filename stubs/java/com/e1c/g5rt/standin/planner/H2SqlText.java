// Stand-in for the host's query-tree translator (local mode): writes the plug-in's database.ast tree
// as H2 SQL, with every literal value as a JDBC parameter.
package com.e1c.g5rt.standin.planner;

import com.e1c.g5rt.ans.core.database.ast.AggregateExpression;
import com.e1c.g5rt.ans.core.database.ast.AliasedExpression;
import com.e1c.g5rt.ans.core.database.ast.AliasedSubquery;
import com.e1c.g5rt.ans.core.database.ast.AllColumns;
import com.e1c.g5rt.ans.core.database.ast.Arithmetic;
import com.e1c.g5rt.ans.core.database.ast.AstNode;
import com.e1c.g5rt.ans.core.database.ast.AstVisitor;
import com.e1c.g5rt.ans.core.database.ast.Between;
import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.Cast;
import com.e1c.g5rt.ans.core.database.ast.ColumnReference;
import com.e1c.g5rt.ans.core.database.ast.Comparison;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.ExpressionList;
import com.e1c.g5rt.ans.core.database.ast.Extract;
import com.e1c.g5rt.ans.core.database.ast.FieldAccess;
import com.e1c.g5rt.ans.core.database.ast.FunctionCall;
import com.e1c.g5rt.ans.core.database.ast.Grouping;
import com.e1c.g5rt.ans.core.database.ast.Identifier;
import com.e1c.g5rt.ans.core.database.ast.Join;
import com.e1c.g5rt.ans.core.database.ast.LikeExpression;
import com.e1c.g5rt.ans.core.database.ast.Literal;
import com.e1c.g5rt.ans.core.database.ast.LogicalExpression;
import com.e1c.g5rt.ans.core.database.ast.NamedReference;
import com.e1c.g5rt.ans.core.database.ast.Negation;
import com.e1c.g5rt.ans.core.database.ast.Not;
import com.e1c.g5rt.ans.core.database.ast.Parenthesized;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.ast.Select;
import com.e1c.g5rt.ans.core.database.ast.SelectQuery;
import com.e1c.g5rt.ans.core.database.ast.Table2;

import com.e1c.g5rt.types.base.NullG5Type;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.threeten.bp.Instant;

/**
 * The temporary-table queries (those with a target name) become a WITH clause ahead of the final
 * query. Compound expressions are always parenthesised. Node kinds outside a plain select and a
 * grouping with sums, averages and filters are refused.
 */
final class H2SqlText implements AstVisitor<Void, Void, Void, Void, Void> {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params;

    private H2SqlText(List<Object> params) {
        this.params = params;
    }

    static String render(List<Query> tempQueries, Query query, List<Object> params) {
        H2SqlText text = new H2SqlText(params);
        String separator = "WITH ";
        for (Query temp : tempQueries) {
            text.sql.append(separator).append(quote(targetName(temp))).append(" AS (");
            text.visitStatement(temp);
            text.sql.append(")");
            separator = ", ";
        }
        if (!tempQueries.isEmpty()) {
            text.sql.append(' ');
        }
        text.visitStatement(query);
        return text.sql.toString();
    }

    /** The target name sits on the first select of a union (TempTableNamer). */
    private static String targetName(Query query) {
        return query instanceof Select ? targetName(((Select) query).getSource()) : ((SelectQuery) query).getAlias();
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private Void unsupported(AstNode node) {
        throw new UnsupportedOperationException("The stand-in planner does not translate " + node.getClass().getSimpleName());
    }

    private <I> void join(List<I> items, String separator, Consumer<I> item) {
        for (int i = 0; i < items.size(); i++) {
            sql.append(i == 0 ? "" : separator);
            item.accept(items.get(i));
        }
    }

    private void expressions(List<Expression> items) {
        join(items, ", ", this::visitExpression);
    }

    @Override
    public Void visitLogical(LogicalExpression node) {
        sql.append('(');
        join(node.getOperands(), node.getOperator() == LogicalExpression.LogicalOperator.AND ? " AND " : " OR ",
                this::visitExpression);
        sql.append(')');
        return null;
    }

    @Override
    public Void visitNot(Parenthesized node) {
        sql.append("(NOT ");
        visitExpression(node.getExpression());
        sql.append(')');
        return null;
    }

    @Override
    public Void visitCompare(Comparison node) {
        String[] operators = {"<=", "<", "=", ">", ">=", "<>"};
        return binary(node.getLeft(), operators[node.getOperator().ordinal()], node.getRight());
    }

    private Void binary(Expression left, String operator, Expression right) {
        sql.append('(');
        visitExpression(left);
        sql.append(' ').append(operator).append(' ');
        visitExpression(right);
        sql.append(')');
        return null;
    }

    @Override
    public Void visitBetween(Between node) {
        return unsupported(node);
    }

    @Override
    public Void visitLike(LikeExpression node) {
        return unsupported(node);
    }

    @Override
    public Void visitIn(Grouping node) {
        if (node.isHierarchy()) {
            return unsupported(node);
        }
        sql.append('(');
        visitExpression(node.getExpression());
        sql.append(" IN (");
        expressions(node.getItems());
        sql.append("))");
        return null;
    }

    @Override
    public Void visitIsNull(Negation node) {
        sql.append('(');
        visitExpression(node.getExpression());
        sql.append(" IS NULL)");
        return null;
    }

    @Override
    public Void visitArithmetic(Arithmetic node) {
        String[] operators = {"+", "-", "*", "/", "%"};
        return binary(node.getLeft(), operators[node.getOperator().ordinal()], node.getRight());
    }

    @Override
    public Void visitNegate(Not node) {
        return unsupported(node);
    }

    @Override
    public Void visitFunction(FunctionCall node) {
        return unsupported(node);
    }

    @Override
    public Void visitTypeCast(Extract node) {
        return unsupported(node);
    }

    @Override
    public Void visitAggregate(AggregateExpression node) {
        sql.append(node.getFunction().name()).append('(').append(node.isDistinct() ? "DISTINCT " : "");
        expressions(node.getArguments());
        sql.append(')');
        return null;
    }

    @Override
    public Void visitParenthesized(ExpressionList node) {
        return unsupported(node);
    }

    @Override
    public Void visitCase(Case node) {
        sql.append("(CASE");
        for (Case.WhenBranch branch : node.getBranches()) {
            sql.append(" WHEN ");
            visitExpression(branch.getCondition());
            sql.append(" THEN ");
            visitExpression(branch.getResult());
        }
        if (node.getElse() != null) {
            sql.append(" ELSE ");
            visitExpression(node.getElse());
        }
        sql.append(" END)");
        return null;
    }

    @Override
    public Void visitRawText(Identifier node) {
        return unsupported(node);
    }

    @Override
    public Void visitConstant(Literal node) {
        Object value = node.getValue();
        if (value == null || value == NullG5Type.VALUE_INSTANCE) {
            sql.append("NULL");
            return null;
        }
        if (value instanceof Instant) {
            value = LocalDateTime.ofEpochSecond(((Instant) value).getEpochSecond(), ((Instant) value).getNano(), ZoneOffset.UTC);
        }
        String type = value instanceof Integer || value instanceof Long ? "BIGINT"
                : value instanceof BigDecimal ? "DECFLOAT"
                : value instanceof String ? "VARCHAR"
                : value instanceof Boolean ? "BOOLEAN"
                : value instanceof LocalDateTime ? "TIMESTAMP"
                : value instanceof UUID ? "UUID" : null;
        if (type == null) {
            return unsupported(node);
        }
        // A typed parameter: H2 cannot infer the type of a bare one in a select list or an aggregate.
        // DECFLOAT keeps a fraction, which a bare DECIMAL (scale 0) would round.
        sql.append("CAST(? AS ").append(type).append(')');
        params.add(value);
        return null;
    }

    @Override
    public Void visitConvert(Cast node) {
        return unsupported(node);
    }

    @Override
    public Void visitNamedReference(NamedReference node) {
        sql.append(quote(node.getName()));
        return null;
    }

    @Override
    public Void visitTableReference(ColumnReference node) {
        if (node.getOwner() != null) {
            sql.append(quote(node.getOwner().getSql())).append('.');
        }
        sql.append(quote(node.getName()));
        return null;
    }

    @Override
    public Void visitMemberAccess(FieldAccess node) {
        return unsupported(node);
    }

    @Override
    public Void visitSourceAlias(AliasedExpression node) {
        visitExpression(node.getExpression());
        if (node.getAlias() != null) {
            sql.append(" AS ").append(quote(node.getAlias()));
        }
        return null;
    }

    @Override
    public Void visitAllColumns(AllColumns node) {
        return unsupported(node);
    }

    @Override
    public Void visitTableSource(Table2 node) {
        if (!node.getArguments().isEmpty()) {
            return unsupported(node);
        }
        sql.append(quote(node.getName()));
        if (node.getAlias() != null) {
            sql.append(" AS ").append(quote(node.getAlias().getSql()));
        }
        return null;
    }

    @Override
    public Void visitSubquery(AliasedSubquery node) {
        sql.append('(');
        visitStatement(node.getSource());
        sql.append(") AS ").append(quote(node.getAlias().getSql()));
        return null;
    }

    @Override
    public Void visitJoin(Join node) {
        return unsupported(node);
    }

    @Override
    public Void visitSelect(SelectQuery node) {
        sql.append("SELECT ").append(node.isDistinct() ? "DISTINCT " : "");
        join(node.getSelectList(), ", ", this::visitSelectItem);
        if (node.getFromClause() != null) {
            sql.append(" FROM ");
            visitFromItem(node.getFromClause());
        }
        if (node.getWhere() != null) {
            sql.append(" WHERE ");
            visitExpression(node.getWhere());
        }
        if (node.getGroupBy() != null) {
            return unsupported(node);
        }
        if (node.getHaving() != null && !node.getHaving().isEmpty()) {
            sql.append(" GROUP BY ");
            expressions(node.getHaving());
        }
        if (node.getQualifier() != null) {
            sql.append(" HAVING ");
            visitExpression(node.getQualifier());
        }
        orderBy(node);
        if (node.getLimit() != null) {
            sql.append(" LIMIT ?");
            params.add(node.getLimit());
        }
        return null;
    }

    @Override
    public Void visitUnion(Select node) {
        visitStatement(node.getSource());
        for (Select.UnionItem item : node.getUnions()) {
            sql.append(item.getQuantifier() == Select.SetQuantifier.ALL ? " UNION ALL " : " UNION ");
            visitStatement(item.getQuery());
        }
        orderBy(node);
        return null;
    }

    private void orderBy(Query node) {
        if (node.getOrderBy() != null && !node.getOrderBy().isEmpty()) {
            sql.append(" ORDER BY ");
            join(node.getOrderBy(), ", ", item -> {
                visitExpression(item.getExpression());
                sql.append(' ').append(item.getDirection().name());
            });
        }
    }
}
