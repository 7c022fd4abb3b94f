package com.e1c.g5rt.ans.core.database.ast;

/**
 * Single entry point allowing to act over polymorphic SQL elements in a typed manner
 *
 * @see AstNode#accept(AstVisitor)
 */
public interface AstVisitor<T,
        TExpression extends T,
        TSelectListItem extends T,
        TFromListItem extends T,
        TStatement extends T> {

    /**
     * Visits any node
     */
    default T visitNode(AstNode node) {
        // Double dispatch: the node picks the matching visit method, so adding a node type means
        // adding an abstract method here.
        return node.accept(this);
    }

    /**
     * Each category default narrows the result type through the node's own accept override.
     */
    default TExpression visitExpression(Expression expr) {
        return expr.accept(this);
    }

    default TSelectListItem visitSelectItem(SelectItem node) {
        return node.accept(this);
    }

    default TFromListItem visitFromItem(FromItem node) {
        return node.accept(this);
    }

    default TStatement visitStatement(Query node) {
        return node.accept(this);
    }

    /**
     * Expression nodes return TExpression; every implementation must handle all of them.
     */
    TExpression visitLogicalExpression(LogicalExpression node);

    TExpression visitParenthesized(Parenthesized node);

    TExpression visitComparison(Comparison node);

    TExpression visitBetween(Between node);

    TExpression visitLikeExpression(LikeExpression node);

    TExpression visitGrouping(Grouping node);

    TExpression visitNegation(Negation node);

    TExpression visitArithmetic(Arithmetic node);

    TExpression visitNot(Not node);

    TExpression visitFunctionCall(FunctionCall node);

    TExpression visitExtract(Extract node);

    TExpression visitAggregateExpression(AggregateExpression node);

    TExpression visitExpressionList(ExpressionList node);

    TExpression visitCase(Case node);

    TExpression visitIdentifier(Identifier node);

    TExpression visitLiteral(Literal node);

    TExpression visitCast(Cast node);

    TExpression visitNamedReference(NamedReference node);

    TExpression visitColumnReference(ColumnReference node);

    TExpression visitFieldAccess(FieldAccess node);

    /**
     * Select list nodes return TSelectListItem.
     */
    TSelectListItem visitAliasedExpression(AliasedExpression node);

    TSelectListItem visitAllColumns(AllColumns node);

    /**
     * FROM list nodes return TFromListItem.
     */
    TFromListItem visitTable2(Table2 node);

    TFromListItem visitAliasedSubquery(AliasedSubquery node);

    TFromListItem visitJoin(Join node);

    /**
     * Whole queries return TStatement.
     */
    TStatement visitSelectQuery(SelectQuery node);

    TStatement visitSelect(Select node);
}
