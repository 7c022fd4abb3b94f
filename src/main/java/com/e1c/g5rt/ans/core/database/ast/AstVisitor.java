/*
 * Typed visitor over the syntax tree. Each node's accept calls one visitX method, and the type
 * parameters fix the result type for each category (expressions, select-list items, FROM items and
 * statements), all sharing the supertype T. The default category methods only call accept on the
 * node, so a caller holding a general reference still gets the category-specific result type.
 * Implementations must supply every abstract method.
 */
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
        // Returns plain T because the node's category is not known here.
        return node.accept(this);
    }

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

    TExpression visitLogical(LogicalExpression node);

    TExpression visitNot(Parenthesized node);

    TExpression visitCompare(Comparison node);

    TExpression visitBetween(Between node);

    TExpression visitLike(LikeExpression node);

    TExpression visitIn(Grouping node);

    TExpression visitIsNull(Negation node);

    TExpression visitArithmetic(Arithmetic node);

    TExpression visitNegate(Not node);

    TExpression visitFunction(FunctionCall node);

    TExpression visitTypeCast(Extract node);

    TExpression visitAggregate(AggregateExpression node);

    TExpression visitParenthesized(ExpressionList node);

    TExpression visitCase(Case node);

    TExpression visitRawText(Identifier node);

    TExpression visitConstant(Literal node);

    TExpression visitConvert(Cast node);

    TExpression visitNamedReference(NamedReference node);

    /**
     * Reached from ColumnReference.accept.
     */
    TExpression visitTableReference(ColumnReference node);

    TExpression visitMemberAccess(FieldAccess node);

    TSelectListItem visitSourceAlias(AliasedExpression node);

    TSelectListItem visitAllColumns(AllColumns node);

    TFromListItem visitTableSource(Table2 node);

    /**
     * Reached from AliasedSubquery.accept.
     */
    TFromListItem visitSubquery(AliasedSubquery node);

    TFromListItem visitJoin(Join node);

    TStatement visitSelect(SelectQuery node);

    TStatement visitUnion(Select node);
}
