/*
 * Renders a query AST as query text with Russian keywords, walking the tree as an AstVisitor and
 * appending to one StringBuilder. toSql creates a fresh builder for each call, so the indent level
 * and the "РАЗРЕШЕННЫЕ" flag belong to one rendering. Expression visitors write their operators
 * and use appendOperand to choose parentheses from PrecedenceVisitor precedences. Statement
 * visitors write each clause on a new line and nest their contents through indentIn, newLineIndent
 * and indentOut, which must stay balanced. Lists of items go through appendJoined, and an unknown
 * operator throws UnsupportedOperationException.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5rt.ans.core.database.ast.AliasedExpression;
import com.e1c.g5rt.ans.core.database.ast.AliasedSubquery;
import com.e1c.g5rt.ans.core.database.ast.AllColumns;
import com.e1c.g5rt.ans.core.database.ast.AggregateExpression;
import com.e1c.g5rt.ans.core.database.ast.AstNode;
import com.e1c.g5rt.ans.core.database.ast.AstVisitor;
import com.e1c.g5rt.ans.core.database.ast.Arithmetic;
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
import com.e1c.g5rt.types.base.UndefinedG5Type;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import java8.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SqlTextBuilder implements AstVisitor {
    private static final Logger LOG = LoggerFactory.getLogger(SqlTextBuilder.class);

    /**
     * Output buffer shared by every visit method; each visitor appends its text in place and
     * returns null.
     */
    private final StringBuilder sql;

    // Only the outermost select gets the "РАЗРЕШЕННЫЕ" keyword
    private boolean allowedWritten = false;

    /**
     * Number of four-space steps that newLineIndent writes after each line break.
     */
    private int indentLevel = 0;

    /**
     * The constructor is private, so builders exist only inside toSql, and their state is never
     * reset for a second tree.
     */
    private SqlTextBuilder() {
        sql = new StringBuilder();
    }

    public static String toSql(AstNode expr) {
        SqlTextBuilder sqlTextBuilder = new SqlTextBuilder();
        sqlTextBuilder.visitNode(expr);
        return sqlTextBuilder.sql.toString();
    }

    @Override
    public Void visitLogical(LogicalExpression expr) {
        String operator;
        switch (expr.getOperator()) {
            case AND:
                operator = " И ";
                break;
            case OR:
                operator = " ИЛИ ";
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unknown logical operator %s", expr.getOperator()));
        }

        // The anonymous consumer keeps a first flag, so only the first operand is appended in
        // strict mode and every later operand is parenthesized at equal precedence as well.
        appendJoined(expr.getOperands(), operator, false, false, new Consumer<Expression>() {
            private boolean first = true;

            @Override
            public void accept(Expression operand) {
                appendOperand(expr, operand, first);
                first = false;
            }
        });

        return null;
    }

    @Override
    public Void visitNot(Parenthesized expr) {
        sql.append("НЕ ");
        // Non-strict mode, so an operand whose precedence is equal to or lower than that of the
        // parent is wrapped in parentheses.
        appendOperand(expr, expr.getExpression(), false);
        return null;
    }

    @Override
    public Void visitCompare(Comparison expr) {
        // The left side is strict and the right side is not, which keeps grouping for
        // left-associative chains: (a < b) = c needs no parentheses on the left, while an
        // equal-precedence right operand keeps them.
        appendOperand(expr, expr.getLeft(), true);
        String operator;
        switch (expr.getOperator()) {
            case LESS_OR_EQ:
                operator = "<=";
                break;
            case LESS:
                operator = "<";
                break;
            case EQ:
                operator = "=";
                break;
            case GREATER:
                operator = ">";
                break;
            case GREATER_OR_EQ:
                operator = ">=";
                break;
            case NOT_EQ:
                operator = "<>";
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unknown compare operator %s", expr.getOperator()));
        }

        sql.append(" ").append(operator).append(" ");
        appendOperand(expr, expr.getRight(), false);
        return null;
    }

    @Override
    public Void visitBetween(Between expr) {
        appendOperand(expr, expr.getValue(), true);
        sql.append(" МЕЖДУ ");
        appendOperand(expr, expr.getLower(), false);
        sql.append(" И ");
        appendOperand(expr, expr.getUpper(), false);
        return null;
    }

    @Override
    public Void visitLike(LikeExpression expr) {
        appendOperand(expr, expr.getLeft(), true);
        sql.append(" ПОДОБНО ");
        appendOperand(expr, expr.getRight(), false);
        Expression escape = expr.getEscape();
        if (escape != null) {
            sql.append(" СПЕЦСИМВОЛ ");
            appendOperand(expr, escape, false);
        }
        return null;
    }

    @Override
    public Void visitIn(Grouping expr) {
        appendOperand(expr, expr.getExpression(), true);
        sql.append(" В ");
        // For a hierarchy check the keyword follows "В", giving "В ИЕРАРХИИ (...)".
        if (expr.isHierarchy()) {
            sql.append("ИЕРАРХИИ ");
        }
        sql.append("(");
        appendExpressions(expr.getItems(), false);
        sql.append(")");
        return null;
    }

    @Override
    public Void visitIsNull(Negation expr) {
        appendOperand(expr, expr.getExpression(), true);
        sql.append(" ЕСТЬ NULL");
        return null;
    }

    @Override
    public Void visitArithmetic(Arithmetic expr) {
        // For a tree a - (b - c) the right operand has the same precedence, so non-strict mode
        // keeps its parentheses; (a - b) - c prints as a - b - c because the left side is strict.
        appendOperand(expr, expr.getLeft(), true);
        char operator;
        switch (expr.getOperator()) {
            case ADDITION:
                operator = '+';
                break;
            case SUBTRACTION:
                operator = '-';
                break;
            case MULTIPLICATION:
                operator = '*';
                break;
            case DIVISION:
                operator = '/';
                break;
            case MODULO:
                operator = '%';
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unknown arithmetic operation %s", expr.getOperator()));
        }

        sql.append(" ").append(operator).append(" ");
        appendOperand(expr, expr.getRight(), false);
        return null;
    }

    @Override
    public Void visitNegate(Not expr) {
        // Non-strict mode, so an operand of the same or lower precedence than the negation is
        // written as -(...).
        sql.append("-");
        appendOperand(expr, expr.getOperand(), false);
        return null;
    }

    @Override
    public Void visitFunction(FunctionCall expr) {
        sql.append(expr.getName());
        sql.append("(");
        appendExpressions(expr.getArguments(), false);
        sql.append(")");
        return null;
    }

    @Override
    public Void visitTypeCast(Extract expr) {
        // DatePartMapper supplies the function name for the part, and the operand is written as
        // its single argument, as in NAME(operand).
        sql.append(DatePartMapper.toDatePart(expr.getPart()).getName());
        sql.append("(");
        appendExpressions(Collections.singletonList(expr.getOperand()), false);
        sql.append(")");
        return null;
    }

    @Override
    public Void visitAggregate(AggregateExpression expr) {
        sql.append(expr.getFunction().getName());
        sql.append("(");
        if (expr.isDistinct()) {
            sql.append("РАЗЛИЧНЫЕ ");
        }
        appendExpressions(expr.getArguments(), false);
        sql.append(")");
        return null;
    }

    @Override
    public Void visitParenthesized(ExpressionList expr) {
        sql.append("(");
        appendExpressions(expr.getItems(), false);
        sql.append(")");
        return null;
    }

    @Override
    public Void visitCase(Case expr) {
        sql.append("ВЫБОР ");

        // Each branch begins on a new line at the current indent, with no text between branches
        // besides that line break.
        appendJoined(expr.getBranches(), " ", false, false, branch -> appendWhenBranch(branch));

        // The else part follows the last branch on the same line.
        if (expr.getElse() != null) {
            sql.append(" ИНАЧЕ ");
            visitExpression(expr.getElse());
        }

        // "КОНЕЦ" goes on its own line at the indent of the case expression.
        newLineIndent();
        sql.append("КОНЕЦ");
        return null;
    }

    private void appendWhenBranch(Case.WhenBranch item) {
        newLineIndent();
        sql.append("КОГДА ");
        visitExpression(item.getCondition());
        // The indent is raised before the line break, so "ТОГДА" sits one level deeper than
        // "КОГДА"; indentOut afterwards restores the level for the next branch.
        indentIn().newLineIndent();
        sql.append("ТОГДА ");
        visitExpression(item.getResult());
        indentOut();
    }

    @Override
    public Void visitRawText(Identifier expr) {
        sql.append(expr.getText());
        return null;
    }

    @Override
    public Void visitConstant(Literal expr) {
        sql.append(toLiteral(expr.getValue()));
        return null;
    }

    /**
     * Java null and the G5 null value both print as NULL. Strings are double-quoted with inner
     * quotes doubled, so a"b becomes "a""b". BigDecimal uses toPlainString, so 1E+3 prints as
     * 1000. Any other type falls back to toString and logs a warning.
     */
    private static String toLiteral(Object value) {
        if (value == null || value == NullG5Type.VALUE_INSTANCE) {
            return "NULL";
        }
        if (value == UndefinedG5Type.VALUE_INSTANCE) {
            return "НЕОПРЕДЕЛЕНО";
        }
        if (value instanceof Boolean) {
            return ((boolean) value ? "ИСТИНА" : "ЛОЖЬ");
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\"", "\"\"") + "\"";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }

        LOG.warn("Constant {} of type {} is inserted as string to the query text", value, value.getClass());

        return value.toString();
    }

    @Override
    public Void visitConvert(Cast expr) {
        sql.append("ВЫРАЗИТЬ(");
        visitExpression(expr.getExpression());
        // Type arguments, when present, are appended in parentheses right after the type name,
        // inside the closing parenthesis of ВЫРАЗИТЬ.
        sql.append(" КАК ").append(expr.getType());
        if (expr.getTypeArgs() != null) {
            sql.append("(").append(expr.getTypeArgs()).append(")");
        }
        sql.append(")");
        return null;
    }

    @Override
    public Void visitNamedReference(NamedReference expr) {
        sql.append(expr.getName());
        return null;
    }

    @Override
    public Void visitTableReference(ColumnReference expr) {
        if (expr.getOwner() != null) {
            sql.append(expr.getOwner().getSql());
            sql.append(".");
        }
        sql.append(expr.getName());
        return null;
    }

    @Override
    public Void visitMemberAccess(FieldAccess expr) {
        // Strict mode, so the qualifier is parenthesized only when its precedence is lower than
        // that of the member access.
        appendOperand(expr, expr.getQualifier(), true);
        sql.append(".");
        sql.append(expr.getFieldName());
        return null;
    }

    @Override
    public Void visitSourceAlias(AliasedExpression expr) {
        visitExpression(expr.getExpression());
        if (expr.getAlias() != null) {
            appendAsAlias(expr.getAlias());
        }
        return null;
    }

    @Override
    public Void visitAllColumns(AllColumns expr) {
        sql.append("*");
        return null;
    }

    @Override
    public Void visitTableSource(Table2 expr) {
        sql.append(expr.getName());
        // Arguments are written only for a non-empty list; a null or empty list leaves the table
        // name without parentheses.
        if (expr.getArguments() != null && !expr.getArguments().isEmpty()) {
            appendItemList(expr.getArguments());
        }
        if (expr.getAlias() != null) {
            appendAsAlias(expr.getAlias().getSql());
        }
        return null;
    }

    // Missing (null) arguments are written as a blank
    private void appendItemList(List<Expression> items) {
        // Items are wrapped in one pair of parentheses, and a null item writes a single space, so
        // [a, null, c] becomes "(a,  , c)".
        appendJoined(items, ", ", true, false, item -> {
            if (item == null) {
                sql.append(" ");
            } else {
                visitExpression(item);
            }
        });
    }

    @Override
    public Void visitSubquery(AliasedSubquery expr) {
        sql.append("(");
        // The subquery body sits one level deeper on its own lines. The closing parenthesis
        // returns to the outer level and is followed by the alias, which is dereferenced without a
        // check, so a subquery must carry one.
        indentIn().newLineIndent();
        visitStatement(expr.getSource());
        indentOut().newLineIndent();
        sql.append(")");
        appendAsAlias(expr.getAlias().getSql());
        return null;
    }

    @Override
    public Void visitJoin(Join expr) {
        // The join type and "СОЕДИНЕНИЕ" go on their own line, with the right source and the
        // condition each indented one level below their keyword line.
        visitFromItem(expr.getLeft());
        newLineIndent();
        sql.append(expr.getJoinType().getName()).append(" СОЕДИНЕНИЕ");
        indentIn().newLineIndent();
        visitFromItem(expr.getRight());
        indentOut().newLineIndent();
        sql.append("ПО");
        indentIn().newLineIndent();
        visitExpression(expr.getCondition());
        indentOut();
        return null;
    }

    @Override
    public Void visitSelect(SelectQuery expr) {
        sql.append("ВЫБРАТЬ");
        // Only the first "ВЫБРАТЬ" written during one toSql call gets this keyword; later selects,
        // whether union members or subqueries, do not.
        if (!allowedWritten) {
            sql.append(" РАЗРЕШЕННЫЕ");
            allowedWritten = true;
        }

        if (expr.isDistinct()) {
            sql.append(" РАЗЛИЧНЫЕ");
        }

        if (expr.getLimit() != null) {
            sql.append(" ПЕРВЫЕ ").append(expr.getLimit());
        }

        indentIn().newLineIndent();
        // Select items are written one per line, each continuing with a comma and a new line at
        // the raised indent.
        appendJoined(expr.getSelectList(), ", ", false, true, item -> visitSelectItem(item));

        indentOut();

        // A select with an alias stores its result into that name, and this clause is written
        // before the ИЗ clause.
        if (expr.getAlias() != null) {
            newLineIndent();
            sql.append("ПОМЕСТИТЬ");
            indentIn().newLineIndent();
            sql.append(expr.getAlias());
            indentOut();
        }

        if (expr.getFromClause() != null) {
            newLineIndent();
            sql.append("ИЗ");
            indentIn().newLineIndent();
            visitFromItem(expr.getFromClause());
            indentOut();
        }

        if (expr.getWhere() != null) {
            newLineIndent();
            sql.append("ГДЕ");
            indentIn().newLineIndent();
            visitExpression(expr.getWhere());
            indentOut();
        }

        if (expr.getGroupBy() != null) {
            newLineIndent();
            sql.append("СГРУППИРОВАТЬ ПО ГРУППИРУЮЩИМ НАБОРАМ (");
            indentIn().newLineIndent();
            appendExpressions(expr.getGroupBy(), false);
            indentOut().newLineIndent();
            sql.append(")");
        }

        if (expr.getHaving() != null) {
            newLineIndent();
            sql.append("СГРУППИРОВАТЬ ПО");
            indentIn().newLineIndent();
            appendExpressions(expr.getHaving(), true);
            indentOut();
        }

        if (expr.getQualifier() != null) {
            newLineIndent();
            sql.append("ИМЕЮЩИЕ");
            indentIn().newLineIndent();
            visitExpression(expr.getQualifier());
            indentOut();
        }

        // The ordering and indexing clauses always come last, after every clause above.
        appendTail(expr);

        return null;
    }

    @Override
    public Void visitUnion(Select expr) {
        visitStatement(expr.getSource());
        for (Select.UnionItem unionItem : expr.getUnions()) {
            // Two line breaks put a blank line before and after each "ОБЪЕДИНИТЬ" keyword.
            newLineIndent().newLineIndent();
            sql.append("ОБЪЕДИНИТЬ");
            // Only the ALL quantifier adds "ВСЕ"; any other quantifier writes the bare keyword.
            if (unionItem.getQuantifier().equals(Select.SetQuantifier.ALL)) {
                sql.append(" ВСЕ");
            }
            newLineIndent().newLineIndent();
            visitStatement(unionItem.getQuery());
        }

        // The tail of the union statement comes after its last member, so it applies to the
        // combined result.
        appendTail(expr);

        return null;
    }

    private void appendTail(Query expr) {
        // A null or empty ordering list writes nothing, while the column list is called without a
        // null check and must be non-null.
        if (expr.getOrderBy() != null && !expr.getOrderBy().isEmpty()) {
            newLineIndent();
            sql.append("УПОРЯДОЧИТЬ ПО");
            indentIn().newLineIndent();
            appendJoined(expr.getOrderBy(), ", ", false, true, orderBy -> {
                visitExpression(orderBy.getExpression());
                // Each ordering expression is followed by a space and its direction's value.
                sql.append(" ").append(orderBy.getDirection().getValue());
            });
            indentOut();
        }

        if (!expr.getColumns().isEmpty()) {
            newLineIndent();
            sql.append("ИНДЕКСИРОВАТЬ ПО");
            indentIn().newLineIndent();
            appendExpressions(expr.getColumns(), true);
            indentOut();
        }
    }

    /**
     * Writes a line break and then four spaces per level, so level 2 gives "\n" followed by 8
     * spaces; the method returns this so it can be chained after indentIn or indentOut.
     */
    private SqlTextBuilder newLineIndent() {
        sql.append("\n");
        for (int i = 0; i < indentLevel; i++) {
            sql.append("    ");
        }

        return this;
    }

    private SqlTextBuilder indentIn() {
        indentLevel++;
        return this;
    }

    private SqlTextBuilder indentOut() {
        // There is no lower bound, so each call must match an earlier indentIn, or later lines are
        // written with a wrong indent.
        indentLevel--;
        return this;
    }

    private void appendAsAlias(String alias) {
        sql.append(" КАК ").append(alias);
    }

    // With strict set, the operand is parenthesized only when its precedence is lower than the parent's;
    // otherwise equal precedence also gets parentheses.
    private void appendOperand(Expression parent, Expression operand, boolean strict) {
        // A higher number means tighter binding. With a parent at 5, an operand at 3 is
        // parenthesized in both modes, while an operand at 5 is parenthesized only in non-strict
        // mode.
        int parentPrecedence = PrecedenceVisitor.precedenceOf(parent);
        int operandPrecedence = PrecedenceVisitor.precedenceOf(operand);
        boolean needParen;
        if (strict) {
            needParen = parentPrecedence > operandPrecedence;
        } else {
            needParen = parentPrecedence >= operandPrecedence;
        }

        if (needParen) {
            appendParenthesized(operand);
        } else {
            visitExpression(operand);
        }
    }

    private void appendParenthesized(Expression operand) {
        sql.append("(");
        visitExpression(operand);
        sql.append(")");
    }

    private void appendExpressions(List<Expression> expressions, boolean newLine) {
        appendJoined(expressions, ", ", false, newLine, item -> visitExpression(item));
    }

    /**
     * The delimiter and the optional new line go only between items, never after the last one. An
     * empty list writes nothing, or "()" when parentheses is set.
     */
    private <TItem> void appendJoined(List<TItem> list, String delimiter, boolean parentheses, boolean newLine, Consumer<TItem> func) {
        if (parentheses) {
            sql.append("(");
        }

        for (int i = 0; i < list.size(); i++) {
            TItem item = list.get(i);
            func.accept(item);

            if (i != list.size() - 1) {
                sql.append(delimiter);
                if (newLine) {
                    newLineIndent();
                }
            }
        }

        if (parentheses) {
            sql.append(")");
        }
    }
}
