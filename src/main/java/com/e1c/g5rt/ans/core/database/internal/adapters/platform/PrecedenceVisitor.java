/*
 * Maps each expression node kind to an operator precedence level that expresses how tightly it
 * binds. The static precedenceOf(AstNode) passes the node to the shared INSTANCE through
 * visitNode. Each visit method then calls the precedenceOf overload for its node type, which
 * returns a Precedence constant. For select-list items, from-list items and whole select
 * statements, the overload throws UnsupportedOperationException instead. Levels come from enum
 * order, and a higher number binds tighter.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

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
import com.e1c.g5rt.ans.core.database.ast.Extract;
import com.e1c.g5rt.ans.core.database.ast.FieldAccess;
import com.e1c.g5rt.ans.core.database.ast.FunctionCall;
import com.e1c.g5rt.ans.core.database.ast.Grouping;
import com.e1c.g5rt.ans.core.database.ast.Identifier;
import com.e1c.g5rt.ans.core.database.ast.Join;
import com.e1c.g5rt.ans.core.database.ast.LikeExpression;
import com.e1c.g5rt.ans.core.database.ast.Literal;
import com.e1c.g5rt.ans.core.database.ast.LogicalExpression;
import com.e1c.g5rt.ans.core.database.ast.Negation;
import com.e1c.g5rt.ans.core.database.ast.NamedReference;
import com.e1c.g5rt.ans.core.database.ast.Not;
import com.e1c.g5rt.ans.core.database.ast.Parenthesized;
import com.e1c.g5rt.ans.core.database.ast.Select;
import com.e1c.g5rt.ans.core.database.ast.SelectQuery;
import com.e1c.g5rt.ans.core.database.ast.ExpressionList;
import com.e1c.g5rt.ans.core.database.ast.Table2;

public final class PrecedenceVisitor implements AstVisitor {
	/**
	 * Top of the scale. ATOM, at ordinal 0, gets this level, and each later constant gets one
	 * less.
	 */
	private static final int MAX_PRECEDENCE = 100;
	// operator precedence for expressions, from tightest to loosest binding
	public enum Precedence {
		ATOM, // (), number, varchar, functions, reference
		ATTRIBUTE, // .
		EXTENSION_CALL,
		UNARY_SIGN, // + -
		MULTIPLY, // * / %
		ADD, // + -
		CONCAT, // ||
		REFS, // all other operators
		IN,
		LIKE, // LIKE
		COMPARE, // < > = <> , <= >=
		ISDISCTINCTFROM, // IS DISTINCT FROM, IS NOT DISTINCT FROM
		ISNULL, // IS [NOT] NULL
		NOT, // NOT
		BETWEEN, // BETWEEN
		AND, // AND
		OR; // OR

		/**
		 * Reverses ordinal order so that tighter binding gives a larger number. ATOM is 100 - 0 =
		 * 100, MULTIPLY is 96, ADD is 95, and OR, the last of 17 constants, is 100 - 16 = 84.
		 * Inserting or reordering constants shifts every later level.
		 */
		private final int level = MAX_PRECEDENCE - ordinal();
	}

	/**
	 * The visitor holds no fields, so one shared instance serves every call, and the private
	 * constructor keeps other instances from being made.
	 */
	private static final PrecedenceVisitor INSTANCE = new PrecedenceVisitor();

	private PrecedenceVisitor() {

	}

	public static int precedenceOf(AstNode node) {
		// The cast assumes visitNode yields the Precedence returned by a visit method below. For
		// node types whose overload throws, the UnsupportedOperationException reaches the caller.
		return ((Precedence) INSTANCE.visitNode(node)).level;
	}

	public Precedence precedenceOf(LogicalExpression node) {
		// Only AND (level 85) and OR (level 84) are accepted; any other operator value throws
		// instead of getting a level.
		switch (node.getOperator()) {
		case AND:
			return Precedence.AND;
		case OR:
			return Precedence.OR;
		default:
			throw new UnsupportedOperationException(String.format("Unknown logical multi type %s", node.getOperator()));
		}
	}

	// parenthesized
	public Precedence precedenceOf(Parenthesized node) {
		// Parenthesized nodes reach this overload through visitNot and get NOT's level, 87.
		return Precedence.NOT;
	}

	// compare
	public Precedence precedenceOf(Comparison node) {
		return Precedence.COMPARE;
	}

	// between
	public Precedence precedenceOf(Between node) {
		return Precedence.BETWEEN;
	}

	public Precedence precedenceOf(LikeExpression node) {
		return Precedence.LIKE;
	}

	public Precedence precedenceOf(Grouping node) {
		// Grouping nodes reach this overload through visitIn and get IN's level, 92.
		return Precedence.IN;
	}

	public Precedence precedenceOf(Negation node) {
		// Negation nodes reach this overload through visitIsNull and rank with ISNULL at level 88.
		return Precedence.ISNULL;
	}

	public Precedence precedenceOf(Arithmetic node) {
		// Addition and subtraction (ADD, 95) rank one step looser than multiplication, division
		// and modulo (MULTIPLY, 96). Any other operator throws.
		switch (node.getOperator()) {
		case ADDITION:
		case SUBTRACTION:
			return Precedence.ADD;
		case MULTIPLICATION:
		case DIVISION:
		case MODULO:
			return Precedence.MULTIPLY;
		default:
			throw new UnsupportedOperationException(String.format("Unknown arithmetic operation %s", node.getOperator()));
		}
	}

	public Precedence precedenceOf(Not node) {
		// Not nodes reach this overload through visitNegate and rank as UNARY_SIGN, level 97.
		return Precedence.UNARY_SIGN;
	}

	public Precedence precedenceOf(FunctionCall node) {
		// Function calls, and the extract, aggregate, expression-list, identifier, literal, cast
		// and named-reference overloads below, all rank as ATOM, the top level of 100.
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(Extract node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(AggregateExpression node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(ExpressionList node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(Case node) {
		// Case ranks with UNARY_SIGN at level 97, not as ATOM.
		return Precedence.UNARY_SIGN;
	}

	public Precedence precedenceOf(Identifier node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(Literal node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(Cast node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(NamedReference node) {
		return Precedence.ATOM;
	}

	public Precedence precedenceOf(ColumnReference node) {
		// Column references and field access rank as ATTRIBUTE, level 99, one below ATOM.
		return Precedence.ATTRIBUTE;
	}

	public Precedence precedenceOf(FieldAccess node) {
		return Precedence.ATTRIBUTE;
	}

	public Precedence precedenceOf(AliasedExpression node) {
		// Select-list items, from-list items and select statements have no precedence. Asking for
		// one throws, and the matching visit methods pass the exception on.
		throw new UnsupportedOperationException("Precedence for selectListItem");
	}
	
	public Precedence precedenceOf(AllColumns node) {
		throw new UnsupportedOperationException("Precedence for selectListItem");
	}

	public Precedence precedenceOf(Table2 node) {
		throw new UnsupportedOperationException("Precedence for fromListItem");
	}

	public Precedence precedenceOf(AliasedSubquery node) {
		throw new UnsupportedOperationException("Precedence for fromListItem");
	}

	public Precedence precedenceOf(Join node) {
		throw new UnsupportedOperationException("Precedence for fromListItem");
	}
		
	public Precedence precedenceOf(SelectQuery node) {
		throw new UnsupportedOperationException("Precedence for select statement");
	}
	
	public Precedence precedenceOf(Select node) {
		throw new UnsupportedOperationException("Precedence for select statement");
	}
	
	// visitor
	@Override
	public Object visitLogical(LogicalExpression node) {
		// Each visit method returns the result of the overload for its parameter type. The visit
		// names do not always match the node classes (visitNot takes Parenthesized), so the
		// parameter type, not the method name, decides the level.
		return precedenceOf(node);
	}

	@Override
	public Object visitNot(Parenthesized node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitCompare(Comparison node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitBetween(Between node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitLike(LikeExpression node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitIn(Grouping node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitRawText(Identifier node) {
		// Identifier nodes arrive here and rank as ATOM.
		return precedenceOf(node);
	}

	@Override
	public Object visitIsNull(Negation node) {
		// The IS NULL visit receives a Negation node, which ranks as ISNULL.
		return precedenceOf(node);
	}

	@Override
	public Object visitArithmetic(Arithmetic node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitNegate(Not node) {
		// The negate visit receives a Not node, which ranks as UNARY_SIGN.
		return precedenceOf(node);
	}

	@Override
	public Object visitParenthesized(ExpressionList node) {
		// Receives an ExpressionList, not a Parenthesized node, and returns ATOM.
		return precedenceOf(node);
	}

	@Override
	public Object visitAggregate(AggregateExpression node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitFunction(FunctionCall node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitCase(Case node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitTypeCast(Extract node) {
		// Receives an Extract; visitConvert below receives a Cast. Both yield ATOM.
		return precedenceOf(node);
	}

	@Override
	public Object visitConstant(Literal node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitConvert(Cast node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitNamedReference(NamedReference node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitTableReference(ColumnReference node) {
		// Receives a ColumnReference, which ranks as ATTRIBUTE.
		return precedenceOf(node);
	}

	@Override
	public Object visitMemberAccess(FieldAccess node) {
		return precedenceOf(node);
	}

	@Override
	public Object visitSourceAlias(AliasedExpression node) {
		// Always throws, because aliased select-list expressions have no precedence.
		return precedenceOf(node);
	}

	@Override
	public Object visitAllColumns(AllColumns node) {
		return precedenceOf(node);
	}
	
	@Override
	public Object visitTableSource(Table2 node) {
		// Table sources, subqueries and joins below are from-list items, so each of these visits
		// throws.
		return precedenceOf(node);
	}
	
	@Override
	public Object visitSubquery(AliasedSubquery node) {
		return precedenceOf(node);
	}
	
	@Override
	public Object visitJoin(Join node) {
		return precedenceOf(node);
	}
	
	@Override
	public Object visitSelect(SelectQuery node) {
		// Select queries and unions both throw UnsupportedOperationException; a whole statement
		// never gets a level.
		return precedenceOf(node);
	}
	
	@Override
	public Object visitUnion(Select node) {
		return precedenceOf(node);
	}

}
