/*
 * Translates an expression tree of operator calls, macros, field references and constants into
 * typed query expressions, and registers joins, temp tables and substitutions on a shared
 * BuilderContext as it goes. The public buildExpr entry points dispatch on node kind. Operator
 * calls go to buildOperatorCall, which first builds each operand recursively through buildExpr and
 * then matches the operator name to produce the result. BuildOptions flow down the recursion and
 * carry the enabled and strict flags and the lower and upper bounds that aggregates hand to
 * context.registerSubstitution. Concrete subclasses supply the constant factory and the make*
 * helpers used here.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.types.G5DateTimeConstraints;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.Cast;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.V8DatePart;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.DatePartMapper;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.DatePartsConverter;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Language;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.SqlTextBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.V8Functions.*;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.FilterUtils;
import com.e1c.g5rt.ans.core.database.internal.GroupingRowBuilder;
import com.e1c.g5rt.ans.core.database.internal.SimpleJoinSpec;
import com.e1c.g5rt.ans.core.database.internal.ast.ConstantValue;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.ast.ExtractCall;
import com.e1c.g5rt.ans.core.database.internal.ast.FieldReference;
import com.e1c.g5rt.ans.core.database.internal.ast.OperatorCall;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.ZoneOffset;

/**
 * Acts as the QueryBuilderFactory for its context; the abstract methods and the make* helpers
 * called throughout are supplied elsewhere in the class hierarchy.
 */
public abstract class FunctionExpressionBuilder implements QueryBuilderFactory {

	/**
	 * Operator names matched in buildOperatorCall; some branches compare with equals and some with
	 * equalsIgnoreCase, so the case a caller may use differs from operator to operator.
	 */
	private static final String SUB = "sub";

	private static final String ADD = "add";
	private static final String MUL = "mul";

	private static final String NOT = "not";

	private static final String GT = "gt";

	private static final String LT = "lt";

	private static final String GTE = "gte";

	private static final String LTE = "lte";

	private static final String NE = "ne";
	private static final String REF = "ref";

	private static final String EQ = "eq";

	private static final String AND = "and";
	private static final String OR = "or";
	private static final String AS = "as";
	private static final String IS_BLANK = "isblank";
	private static final String ROUND = "round";

	private static final String MAX = "max";

	private static final String MIN = "min";
	private static final String PERCENT = "percent";
	private static final String D_COUNT = "dcount";

	private static final String JOIN = "join";
	private static final String NOW = "now";
	private static final String DATE = "date";

	private static final String IF = "if";
	private static final String TOP = "top";
	private static final String MOD = "mod";
	private static final String DIVIDE = "divide";
	private static final String DIV = "div";
	private static final String IS_NULL = "isnull";

	private static final String ABS = "abs";

	private static final String AVG = "avg";

	private static final String DATE_TIME = "dateTime";
	private static final String VALUE_FOR = "valuefor";
	private static final String PREV_DATE = "prevdate";
	private static final String DATE_ADD = "dateadd";
	private static final String DATE_DIFF = "datediff";

	private static final String BEGIN_OF_PERIOD = "beginofperiod";
	private static final String END_OF_PERIOD = "endofperiod";
	private static final String PAINT = "paint";
	private static final String COLOR = "color";
	private static final Logger LOG = LoggerFactory.getLogger(FunctionExpressionBuilder.class);
	/**
	 * Aggregates whose operands are built with enabled cleared, so only the aggregate itself goes
	 * through applySubstitution; the lookup is a case-sensitive set membership test.
	 */
	private static final Set<String> AGGREGATE_FUNCTIONS = new HashSet<>(
			Arrays.asList(D_COUNT, "count", "sum", MIN, MAX, AVG)
	);

	/**
	 * Shared build state that receives joins, temp table names and substitutions from every method
	 * here.
	 */
	protected final BuilderContext       context;
	/**
	 * Builds the grouping rows used when an if operator is built at the lower level.
	 */
	protected final GroupingTableBuilder groupingBuilder;

	protected FunctionExpressionBuilder(BuilderContext context) {
		this.context = context;
		// The context is pointed back at this factory before the grouping builder is created, and
		// that builder is given this same instance.
		this.context.setBuilderFactory(this);
		this.groupingBuilder = new GroupingTableBuilder(this);
	}

	@Override
	public BuilderContext getContext() {
		return context;
	}

	/**
	 * Собирает выражение
	 *
	 * @param node Выражение
	 * @param dataSource the data source
	 * @return Собранное выражение-обертка
	 */
	@Override
	public ExpressionWithType buildExpr(final ExpressionNode node, final DataSource2 dataSource) {
		return buildExpr(node, dataSource, BuildOptions.defaults(), true);
	}

	/**
	 * Entry point for all recursion; the options argument controls substitution of aggregates and
	 * isLowerLevel controls whether an if may turn into a grouping join.
	 */
	@Override
	public ExpressionWithType buildExpr(
			final ExpressionNode node,
			final DataSource2 dataSource,
			final @Nullable BuildOptions pIfFunctionOptions,
			final boolean isLowerLevel) {

		// A null options argument means substitution off, strict off and no bounds.
		final BuildOptions ifFunctionOptions = pIfFunctionOptions == null
				? new BuildOptions(false, false, null, null)
				: pIfFunctionOptions;

		// The node kinds are checked in a fixed order, so a node reporting more than one kind is
		// built as the first match; a macro is built as the tree it expands to.
		if (node.hasOperator()) {
			return buildOperatorCall(node, dataSource, ifFunctionOptions, isLowerLevel);
		} else if (node.hasMacro()) {
			return buildExpr(node.getMacro(), dataSource, ifFunctionOptions, isLowerLevel);
		} else if (node.hasField()) {
			return buildFieldRef(node.getField(), dataSource);
		} else if (node.hasConst()) {
			return buildExpr(node.getConst());
		} else {
			throw new IllegalArgumentException("Unknown ast type");
		}
	}

	/**
	 * Собирает выражение
	 *
	 * @param value Константное значение
	 * @return Собранное выражение-обертка
	 */
	@Override
	public ExpressionWithType buildExpr(final ConstantValue value) {
		// The constant's own type string is passed to the subclass factory unchanged.
		return constant(value.getType(), value.getValue());
	}

	protected final ExpressionWithType typed(Expression expr, String ru_type) {
		return new ExpressionWithType(expr, ru_type);
	}

	/**
	 * Constant expression with type (used in {@link #buildExpr(ConstantValue)})
	 *
	 * @param valueType Type of the value
	 * @param value     The value itself
	 * @return Expression-wrapper
	 */
	protected abstract ExpressionWithType constant(String valueType, Object value);

	/**
	 * Build operator call
	 */
	@SuppressWarnings("checkstyle:cyclomaticcomplexity")
	private ExpressionWithType buildOperatorCall(
			ExpressionNode node,
			DataSource2 dataSource,
			BuildOptions options,
			boolean isLowerLevel
	) {
		// Operands are built first through collectOperands, except for the branches that build
		// them earlier or in their own way, and then the name selects the SQL form and the result
		// type string.
		final OperatorCall call = node.getOperator();
		final String opName = call.getName();
		final List<Expression> args = new ArrayList<>();
		final List<String> types = new ArrayList<>();

		// Inside an aggregate, enabled is switched off so the aggregate's operands are not wrapped
		// again by applySubstitution. Strict is set from prevdate or valuefor down, and stays set
		// for the whole subtree.
		BuildOptions operandOptions = new BuildOptions(
				options.enabled && !AGGREGATE_FUNCTIONS.contains(opName),
				options.strict || opName.equalsIgnoreCase(PREV_DATE) || opName.equalsIgnoreCase(VALUE_FOR),
				options.lowerBound,
				options.upperBound
		);

		// handle group by
		if (opName.equalsIgnoreCase(IF)) {
			// buildSafely may return null, and grouping is only tried at the lower level, so when
			// it returns null the if becomes a plain CASE.
			GroupingRowBuilder groupingBuilder = null;
			if (isLowerLevel) {
				groupingBuilder = this.groupingBuilder.buildSafely(node, dataSource);

			}
			// Operands of an if are always built with isLowerLevel false, so a nested if never
			// creates its own grouping table.
			collectOperands(args, types, call, dataSource, operandOptions, false);
			final Expression caseExpression = buildCase(args);
			if (groupingBuilder != null) {
				// The result type is the set of the branch value types; see joinTypes for which
				// operands count.
				final String type = joinTypes(types);
				// The CASE is materialised into grouping rows, stored under a temp table name, and
				// joined back in with the alias "li" through the grouping reference.
				final String groupingTableName = context.assignTempTableName(
						groupingBuilder.buildGroupRows(this, caseExpression)
				);
				final RawSql groupingSource = makeAlias(groupingTableName);
				final SimpleJoinSpec groupingJoin = SimpleJoinSpec.create(
						this,
						groupingTableName,
						"li",
						groupingBuilder.buildGroupRef(this, groupingSource),
						groupingSource
				);
				this.context.addJoin(groupingJoin);
				// The last argument is true for every type other than "number", so the grouping
				// name is built differently for numeric results.
				final Expression groupingContent = groupingBuilder.buildGroupName(
						this,
						groupingSource,
						!type.equals("number")
				);
				return typed(groupingContent, type);
			} else {
				// Without grouping, the result takes the type of the first then-value, which is
				// operand 1.
				return typed(caseExpression, types.get(1));
			}
		}

		// valuefor(x, lower, upper): bounds are built before the operands so aggregates inside x
		// get them through applySubstitution.
		if (opName.equalsIgnoreCase(VALUE_FOR)) {
			// The bound operands are built with default options, so aggregates inside the bounds
			// are substituted on their own and not bounded by this call.
			operandOptions.lowerBound = buildExpr(call.getArgs().get(1), dataSource).getExpression();
			operandOptions.upperBound = buildExpr(call.getArgs().get(2), dataSource).getExpression();
		}

		// For prevdate(x, current, part[, count]) the window runs from current to current plus
		// count units of part; count defaults to 1, so prevdate(x, d, "month") is bounded by d and
		// one month after d.
		if (opName.equalsIgnoreCase(PREV_DATE)) {
			final Expression current = buildExpr(call.getArgs().get(1), dataSource).getExpression();
			final V8DatePart datePart = parseDatePart(
					buildExpr(call.getArgs().get(2), dataSource).getExpression()
			);
			final Expression count = call.getArgs().size() > 3
					? buildExpr(call.getArgs().get(3), dataSource).getExpression()
					: makeInt(1);
			operandOptions.lowerBound = current;
			operandOptions.upperBound = new DateAddFunction(current, datePart, count).evaluate(Language.RU);
		}

		// For valuefor and prevdate the bound and date-part operands are built here again as
		// ordinary operands, but only operand 0 is used in the result.
		collectOperands(args, types, call, dataSource, operandOptions, isLowerLevel);

		if (opName.equalsIgnoreCase(VALUE_FOR) || opName.equalsIgnoreCase(PREV_DATE)) {
			return typed(args.get(0), types.get(0));
		} else if (opName.equalsIgnoreCase(COLOR)) {
			// color passes its first operand through unchanged, typed as a string.
			return typed(args.get(0), "string");
		} else if (opName.equalsIgnoreCase(PAINT)) {
			// collectOperands skips the first argument of paint, so args here holds only the
			// arguments after it.
			if (args.size() == 1) {
				return typed(args.get(0), "string");
			} else {
				// A subList view is used, so the appended null also lands in args; an even count
				// gets a null else value, so with 4 args there are 5 items, which gives two WHEN
				// branches and ELSE NULL.
				final List<Expression> paintArgs = args.subList(0, args.size());
				if (paintArgs.size() % 2 == 0) {
					paintArgs.add(makeNull());
				}
				return typed(buildCase(paintArgs), "string");
			}
		} else if (opName.equalsIgnoreCase(TOP)) {
			final ExpressionNode first = call.getArgs().get(0);
			//noinspection SuspiciousMethodCalls
			final Integer limit = (Integer) call.getArgs().get(1).getConst().getValue();
			final Boolean distinct = call.getArgs().size() > 2
					? (Boolean) call.getArgs().get(2).getConst().getValue()
					: false;

			// The result keeps the first operand's own declared type and carries the limit and
			// distinct flag to whatever consumes it.
			return new ExpressionWithType(args.get(0), first.getType(), limit, distinct);
		} else if (opName.equals(AND) || opName.equals("&&")) {
			return typed(makeAnd(args), "boolean");
		} else if (opName.equals(OR) || opName.equals("||")) {
			// The distinct operand types decide the form: a plain OR when every operand is
			// boolean, otherwise a CASE that yields the first operand holding a value.
			String[] typeArr = (String[]) new HashSet<>(types).toArray(new String[0]);
			if (typeArr.length == 1 && typeArr[0].equals("boolean")) {
				return typed(makeOr(args), "boolean");
			} else {
				final List<Case.WhenBranch> branches = new ArrayList<>();
				for (int i = 0; i < args.size(); i++) {
					// A boolean operand yields true when it holds; a reference type, one whose
					// name contains a dot, counts as having a value when it is neither the empty
					// reference of that type (with any "guid" suffix removed) nor the empty
					// string; any other operand counts as having a value when it is not null.
					if (types.get(i).equals("boolean")) {
						branches.add(new Case.WhenBranch(args.get(i), makeBool(true)));
					} else if (types.get(i).contains(".")) {
						branches.add(new Case.WhenBranch(
								(makeNot(makeOr(List.of(
										makeIsEmpty(args.get(i), types.get(i).replaceAll(".guid$", "")),
										makeEqual(List.of(args.get(i), makeString("")))))
								)),
								args.get(i)
						));
					} else {
						branches.add(new Case.WhenBranch(makeNot(makeIsNull(args.get(i))), args.get(i)));
					}
				}
				// The CASE has no ELSE, so it yields NULL when no operand has a value.
				return typed(makeCase(branches, null), typeArr[0]);
			}
		} else if (opName.equals(EQ) || opName.equals("==") || opName.equals("=")) {
			// The operands built above are rewritten in place so that string constants compared
			// with dates, types or enumerations become values of that kind; see unifyArgs.
			collectArguments(call.getArgs(), args, types);
			if (args.size() >= 2) {
				// when an operand is a filter or a list, the second operand is resolved as a column of the first type
				int filterIndex = -1;
				// Unless operands 0 and 1 are both filter expressions, the last operand whose type
				// is a filter or a list is recorded; its index is used only as a flag.
				if (!FilterUtils.isFilterExpression(types.get(0)) || !FilterUtils.isFilterExpression(types.get(1))) {
					for (int i = 0; i < types.size(); i++) {
						if (FilterUtils.isFilterExpression(types.get(i)) || FilterUtils.isList(types.get(i))) {
							filterIndex = i;
						}
					}
				}
				final List<Expression> operands = new ArrayList<>();
				for (int i = 0; i < types.size(); i++) {
					// When such an operand exists, argument 1 is built again through resolveColumn
					// as a column of the table named by operand 0's type, so a constant "x" or
					// "T:x" becomes a column reference.
					if (filterIndex != -1 && i == 1) {
						operands.add(resolveColumn(call.getArgs().get(1), dataSource, types.get(0)));
					} else {
						operands.add(args.get(i));
					}
				}
				return typed(makeEqual(operands), "boolean");
			} else {
				// With fewer than two operands the comparison is the constant false.
				return typed(makeBool(false), "boolean");
			}
		} else if (opName.equals(NE) || opName.equals("!=") || opName.equals("<>")) {
			// The other comparisons below first unify their operands in the same way as eq and
			// then pass the whole list to the matching make* helper.
			collectArguments(call.getArgs(), args, types);
			return typed(makeNotEqual(args), "boolean");
		} else if (opName.equals(LTE) || opName.equals("<=") || opName.equals("=<")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeLessOrEqual(args), "boolean");
		} else if (opName.equals(GTE) || opName.equals(">=") || opName.equals("=>")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeGreaterOrEqual(args), "boolean");
		} else if (opName.equals(GT) || opName.equals(">")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeGreater(args), "boolean");
		} else if (opName.equals(LT) || opName.equals("<")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeLess(args), "boolean");
		} else if (opName.equals(NOT) || opName.equals("!")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeNot(args.get(0)), "boolean");
		} else if (opName.equals(ABS)) {
			// abs is written as CASE WHEN a < 0 THEN 0 - a ELSE a, so -5 yields 5 and 3 yields 3.
			collectArguments(call.getArgs(), args, types);
			return typed(makeCase(Collections.singletonList(
					new Case.WhenBranch(
							makeLess(List.of(args.get(0), makeInt(0))),
							makeSubtract(List.of(makeInt(0), args.get(0)))
					)
			), args.get(0)), "number");
		} else if (opName.equals(IS_NULL)) {
			// isnull ORs an IS NULL test with an empty-reference test where operand 0's type
			// allows one; see buildIsNull.
			final String idType = types.get(0);
			return buildIsNull(args.get(0), idType);
		} else if (opName.equalsIgnoreCase("тип") || opName.equalsIgnoreCase("type")) {
			return typed(makeFunction("ValueType", args), "type");
		} else if (opName.equals(IS_BLANK)) {
			// A value counts as blank when it equals the empty string, or when it is the empty
			// reference of its type (reference types, those containing a dot) or NULL (all other
			// types).
			final Expression uuidCheck;
			final Expression emptyStringCheck = makeEqual(List.of(args.get(0), makeString("")));
			if (types.get(0).contains(".")) {
				uuidCheck = makeOr(List.of(emptyStringCheck, makeIsEmpty(args.get(0), types.get(0))));
			} else {
				uuidCheck = makeOr(List.of(emptyStringCheck, makeIsNull(args.get(0))));
			}
			// With one operand isblank is the test itself; with two it yields operand 1 when
			// operand 0 is blank and operand 0 otherwise.
			if (args.size() == 1) {
				return typed(uuidCheck, "boolean");
			} else {
				return typed(makeCase(Collections.singletonList(
						new Case.WhenBranch(uuidCheck, args.get(1))
				), args.get(0)), "boolean");
			}
		} else if (opName.equals(DIV) || opName.equals("/")) {
			// div and "/" guard every divisor against zero and yield 0 when any divisor is zero;
			// see buildRatio.
			return buildRatio(args);
		} else if (opName.equals(DIVIDE)) {
			// divide(a, b[, f]) yields a / b when b is not zero and otherwise f, which defaults to
			// 0, typed as operand 0.
			Expression precision = makeInt(0);
			if (args.size() >= 3) {
				precision = args.get(2);
			}
			return typed(makeCase(Collections.singletonList(
					new Case.WhenBranch(
							makeNotEqual(List.of(args.get(1), makeInt(0))),
							makeDivide(List.of(args.get(0), args.get(1)))
					)
			), precision), types.get(0));
		} else if (opName.equals(MOD) || opName.equals("%")) {
			return typed(makeModulo(args.get(0), args.get(1)), "number");
		} else if (opName.equals(MUL) || opName.equals("*")) {
			return typed(makeMultiply(args), "number");
		} else if (opName.equals(ADD) || opName.equals("+")) {
			return typed(makeAdd(args), "number");
		} else if (opName.equals(SUB) || opName.equals("-")) {
			return typed(makeSubtract(args), "number");
		} else if (opName.toLowerCase().equals(PERCENT)) {
			// percent(a, b) yields a / b * 100, or 0 when b is zero; percent(1, 4) yields 25.
			return typed(makeCase(Collections.singletonList(
					new Case.WhenBranch(
							makeNotEqual(List.of(args.get(1), makeInt(0))),
							makeMultiply(List.of(makeDivide(List.of(args.get(0), args.get(1))), makeInt(100)))
					)
			), makeInt(0)), "number");
		} else if (opName.toLowerCase().equals(D_COUNT)) {
			final List<Expression> groupParams = new ArrayList<>(1);
			// With a condition, the value is replaced by NULL on rows where the condition fails,
			// so those rows add nothing to the distinct count.
			if (args.size() == 2) {
				groupParams.add(makeCase(Collections.singletonList(
						new Case.WhenBranch(args.get(1), args.get(0))
				), makeNull()));
			} else {
				groupParams.add(args.get(0));
			}
			// The original options are passed, so the aggregate itself is substituted when enabled
			// even though its operands were built with enabled cleared.
			return applySubstitution(options, makeCount(groupParams, true), "number");
		} else if (opName.toLowerCase().equals("count")) {
			return buildCount(options, args);
		} else if (opName.equalsIgnoreCase("sum")) {
			return buildSum(call, options, args);
		} else if (opName.equalsIgnoreCase(MIN)) {
			// The conditional form feeds NULL for rows failing the condition and types the result
			// as number; the plain form keeps the operand's type.
			if (args.size() == 2) {
				return applySubstitution(options, makeMin(makeCase(
						Collections.singletonList(new Case.WhenBranch(args.get(1), args.get(0))),
						makeNull()
				)), "number");
			} else {
				return applySubstitution(options, makeMin(args.get(0)), types.get(0));
			}
		} else if (opName.equalsIgnoreCase(MAX)) {
			if (args.size() == 2) {
				return applySubstitution(options, makeMax(makeCase(
						Collections.singletonList(new Case.WhenBranch(args.get(1), args.get(0))),
						makeNull()
				)), "number");
			} else {
				return applySubstitution(options, makeMax(args.get(0)), types.get(0));
			}
		} else if (opName.equalsIgnoreCase(ROUND)) {
			// round(x[, s]) casts x to a decimal type whose scale comes from the SQL text of s, 0
			// when s is absent.
			final Expression scale = args.size() == 2 ? args.get(1) : makeInt(0);
			return typed(makeCast(
					args.get(0),
					"ЧИСЛО",
					Cast.decimalTypeOf(SqlTextBuilder.toSql(scale))
			), "number");
		} else if (opName.equalsIgnoreCase(AS)) {
			// as returns operand 0 typed with operand 0's own type.
			return typed(args.get(0), types.get(0));
		} else if (opName.equalsIgnoreCase(DATE_TIME)) {
			// A single operand is read as text and split on runs of non-digits, so each group of
			// digits becomes one integer argument of ДАТАВРЕМЯ; with several operands each one's
			// text must parse as a whole integer.
			if (args.size() == 1) {
				return typed(makeFunction(
						"ДАТАВРЕМЯ",
						StreamSupport.stream(Arrays.asList(toText(args.get(0)).split("[^0-9]+")))
								.map(Integer::parseInt)
								.map(value -> makeInt(value))
								.collect(Collectors.toList())
				), "date");
			} else {
				return typed(makeFunction(
						"ДАТАВРЕМЯ",
						StreamSupport.stream(args)
								.map(arg -> toText(arg))
								.map(Integer::parseInt)
								.map(value -> makeInt(value))
								.collect(Collectors.toList())
				), "date");
			}
		} else if (ExtractCall.isExtract(call)) {
			final ExtractCall extractCall = new ExtractCall(call);
			final FieldReference fieldRef = extractCall.getFieldReference();
			// A field reference is converted through the data source's alias; otherwise the
			// constant date parts are summed onto the first operand.
			if (fieldRef != null) {
				// A field reference is converted through the data source's alias; otherwise
				// the constant date parts are summed onto the first operand.
				return DatePartsConverter.convertDateParts(this, fieldRef, dataSource.getAlias());
			} else {
				return DatePartsConverter.sumDateParts(this, args.get(0), extractCall.getConstants());
			}
		} else if (opName.equals(DATE_ADD)) {
			// The date-part operand is read through parseDatePart, so it must hold the name of a
			// DatePart constant.
			final Expression arg1 = (args.get(0));
			final V8DatePart arg2 = parseDatePart(args.get(1));
			final Expression arg3 = (args.get(2));
			return typed(new DateAddFunction(arg1, arg2, arg3).evaluate(Language.RU), "date");
		} else if (opName.equals(DATE_DIFF)) {
			// For datediff the date part is operand 2; for dateadd, beginofperiod and endofperiod
			// it is operand 1.
			final V8DatePart arg3 = parseDatePart(args.get(2));
			return typed(new DateDiffFunction(args.get(0), args.get(1), arg3).evaluate(Language.RU),
					"number");
		} else if (opName.equals(BEGIN_OF_PERIOD)) {
			final V8DatePart arg2 = parseDatePart(args.get(1));
			return typed(new BeginOfPeriodFunction(args.get(0), arg2).evaluate(Language.RU), "date");
		} else if (opName.equals(END_OF_PERIOD)) {
			final V8DatePart arg2 = parseDatePart(args.get(1));
			return typed(new EndOfPeriodFunction(args.get(0), arg2).evaluate(Language.RU), "date");
		} else if (opName.equalsIgnoreCase(NOW)) {
			// now is the context's request time, not the clock at query time.
			return constant("date", context.getRequestTime());
		} else if (opName.equalsIgnoreCase(DATE)) {
			// date takes only Integer constants, read straight from the argument nodes; missing
			// trailing parts are filled by toEpochSeconds.
			return constant("date",
					Long.valueOf(toEpochSeconds(call.getArgs().stream().map(x -> (Integer) x.getConst().getValue())
							.collect(java.util.stream.Collectors.toList()))));
		} else if (opName.equalsIgnoreCase("year")) {
			// The date-part functions below unify their operands and then wrap them all in the
			// named platform function, typed as number.
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("ГОД", args), "number");
		} else if (opName.equalsIgnoreCase("second")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("СЕКУНДА", args), "number");
		} else if (opName.equalsIgnoreCase("quarter")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("КВАРТАЛ", args), "number");
		} else if (opName.equalsIgnoreCase("month")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("МЕСЯЦ", args), "number");
		} else if (opName.equalsIgnoreCase("weeknum")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("НЕДЕЛЯ", args), "number");
		} else if (opName.equalsIgnoreCase("day")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("ДЕНЬ", args), "number");
		} else if (opName.equalsIgnoreCase("weekday")) {
			collectArguments(call.getArgs(), args, types);
			return typed(makeFunction("ДЕНЬНЕДЕЛИ", args), "number");
		} else if (opName.equalsIgnoreCase(AVG)) {
			// avg is built as a guarded sum / count, so it yields 0 when the count is 0; with
			// substitution enabled the sum and the count are each registered separately.
			final ExpressionWithType sum = buildSum(call, options, args);
			final ExpressionWithType count = buildCount(options, args);
			return buildRatio(List.of(sum.getExpression(), count.getExpression()));
		} else if (opName.equalsIgnoreCase("any")) {
			// any takes the maximum and keeps the operand's type.
			return typed(makeMax(args), types.get(0));
		} else if (opName.equalsIgnoreCase("like")) {
			// The optional third operand is passed as the escape value.
			Preconditions.checkState(args.size() == 2 || args.size() == 3);
			final Expression escape = args.size() == 3 ? args.get(2) : null;
			return typed(makeLike(args.get(0), args.get(1), escape), "boolean");
		} else if (opName.equalsIgnoreCase("between")) {
			collectArguments(call.getArgs(), args, types);
			Preconditions.checkState(args.size() == 3);
			return typed(makeBetween(args.get(0), args.get(1), args.get(2)), "boolean");
		} else if (opName.equalsIgnoreCase("inhierarchy")) {
			collectArguments(call.getArgs(), args, types);
			final List<Expression> casArgs = new ArrayList<>();
			final Expression subj = (args.get(0));
			// Every operand after the first is kept as built if it is a filter expression and
			// otherwise resolved as a column of operand 0's table.
			for (int i = 1; i < types.size(); i++) {
				final Expression arg;
				if (FilterUtils.isFilterExpression(types.get(i))) {
					arg = args.get(i);
				} else {
					arg = resolveColumn(call.getArgs().get(i), dataSource, types.get(0));
				}
				casArgs.add(arg);
			}
			return typed(makeIn(subj, casArgs, true), "boolean");
		} else if (opName.equalsIgnoreCase("in") || opName.equalsIgnoreCase("ins")) {
			collectArguments(call.getArgs(), args, types);
			// A single operand yields the constant false.
			if (args.size() > 1) {
				// When operand 0 is neither a filter nor a list, the remaining operands are a
				// plain value list; otherwise each of them is resolved as in inhierarchy.
				if (!FilterUtils.isFilterExpression(types.get(0)) && !FilterUtils.isList(types.get(0))) {
					final Expression first = makeIn(args.get(0), args.subList(1, args.size()), false);
					if (opName.equalsIgnoreCase("in")) {
						// For in, the check is wrapped in a coalesce with false; ins returns the bare
						// check.
						return typed(makeCoalesce(List.of(first, makeBool(false))), "boolean");
					} else {
						return typed(first, "boolean");
					}
				} else {
					final List<Expression> casArgs = new ArrayList<>();
					for (int i = 1; i < types.size(); i++) {
						final Expression arg;
						if (FilterUtils.isFilterExpression(types.get(i))) {
							arg = args.get(i);
						} else {
							arg = resolveColumn(call.getArgs().get(i), dataSource, types.get(0));
						}
						casArgs.add(arg);
					}
					return typed(makeIn(args.get(0), casArgs, false), "boolean");
				}
			} else {
				return typed(makeBool(false), "boolean");
			}
		} else if (opName.equalsIgnoreCase(JOIN)) {
			// join is always the constant false.
			return typed(makeBool(false), "boolean");
		} else if (opName.equalsIgnoreCase("Level")) {
			LOG.info("Level");
		} else if (opName.equalsIgnoreCase(REF)) {
			// ref(name, table[, type]) needs constant arguments; the schema prefix is removed from
			// the table name, which then serves as the result type.
			final String name = call.getArg(0).getConst().getValue().toString();
			final String tableName = SchemaId.removeSchemaPrefix(call.getArg(1).getConst().getValue().toString());
			final String type = call.getArgs().size() > 2 ? call.getArg(2).getConst().getValue().toString() : null;
			return typed(makeReference(tableName, name, type), tableName);
		} else {
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds the epoch second for a list of year, month, day, hour, minute, second, filling any
	 * missing trailing parts in place from the defaults at the same index, so the list passed in
	 * must allow add.
	 */
	public static long toEpochSeconds(final List<Integer> dateAsList) {
		int[] defaultDate = new int[] { 2000, 1, 1, 0, 0, 0 };
		// A list of three values gets 0, 0 and 0 appended for hour, minute and second; more than
		// six values are ignored.
		for (int i = dateAsList.size(); i < defaultDate.length; i++) {
			dateAsList.add(defaultDate[i]);
		}
		// The month is given 1-based, so 1 becomes GregorianCalendar's 0.
		GregorianCalendar calendar = new GregorianCalendar(
				dateAsList.get(0),
				dateAsList.get(1) - 1,
				dateAsList.get(2),
				dateAsList.get(3),
				dateAsList.get(4),
				dateAsList.get(5)
		);
		// Setting the zone to UTC before reading the millis makes the fields count as UTC time.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		long epochSeconds = calendar.getTimeInMillis() / 1000;
		// Instants before the platform's minimum date time are raised to that minimum.
		if (epochSeconds < G5DateTimeConstraints.MIN_G5_DATETIME.toEpochSecond(ZoneOffset.UTC)) {
			epochSeconds = G5DateTimeConstraints.MIN_G5_DATETIME.toEpochSecond(ZoneOffset.UTC);
		}
		return epochSeconds;
	}

	/**
	 * Divides operand 0 by each following operand, guarded so every divisor must be non-zero; for
	 * [a, b, c] it builds CASE WHEN b <> 0 AND c <> 0 THEN divide(a, b, c) ELSE 0.
	 */
	@Nonnull
	private ExpressionWithType buildRatio(List<Expression> args) {
		final Expression zero = makeInt(0);
		Expression checkedDivisor = makeNotEqual(List.of(
				args.get(1),
				zero
		));
		if (args.size() > 2) {
			final List<Expression> checkedArgs = new ArrayList<>();
			checkedArgs.add(checkedDivisor);
			for (int i = 2; i < args.size(); i++) {
				checkedArgs.add(makeNotEqual(List.of(args.get(i), zero)));
			}
			checkedDivisor = makeAnd(checkedArgs);
		}
		return typed(
				makeCase(Collections.singletonList(new Case.WhenBranch(checkedDivisor, makeDivide(args))),
						zero
				), "number");
	}

	/**
	 * A constant operand is cast to a number with the default decimal type; the conditional form
	 * sums the value where the condition holds and 0 elsewhere.
	 */
	@Nonnull
	private ExpressionWithType buildSum(
			final OperatorCall call,
			final BuildOptions options,
			final List<Expression> args
	) {
		Expression summable = args.get(0);
		if (call.getArg(0).hasConst()) {
			summable = makeCast(summable, "ЧИСЛО", Cast.DEFAULT_TYPE);
		}
		final Expression sum;
		if (args.size() == 2) {
			sum = makeSum(makeCase(Collections.singletonList(
					new Case.WhenBranch(args.get(1), summable)
			), makeInt(0)));
		} else {
			sum = makeSum(summable);
		}
		return applySubstitution(options, sum, "number");
	}

	/**
	 * A condition gives SUM(CASE WHEN cond THEN 1 ELSE 0), no operands gives COUNT(1), and
	 * otherwise all operands are passed to a non-distinct count.
	 */
	@Nonnull
	private ExpressionWithType buildCount(final BuildOptions options, final List<Expression> args) {
		final Expression count;
		if (args.size() == 2) {
			count = makeSum(makeCase(Collections.singletonList(
					new Case.WhenBranch(args.get(1), makeInt(1))
			), makeInt(0)));
		} else if (args.size() == 0) {
			count = makeCount(makeInt(1));
		} else {
			count = makeCount(args, false);
		}

		return applySubstitution(options, count, "number");
	}

	/**
	 * When enabled, the typed aggregate is registered with the current bounds and the context's
	 * returned expression replaces it; otherwise the expression is only wrapped with the type.
	 */
	private ExpressionWithType applySubstitution(
			BuildOptions options,
			Expression expression,
			String typ
	) {
		return typed(options.enabled
						? context.registerSubstitution(typed(expression, typ), options.lowerBound, options.upperBound)
						: expression,
				typ
		);
	}

	/**
	 * A constant "T:c" names table T and column c and must split into exactly two parts; a
	 * constant without a colon is a column of the default table; any other node is built as an
	 * ordinary expression.
	 */
	private Expression resolveColumn(final ExpressionNode node, final DataSource2 dataSource,
			final String defaultTableName) {
		final ConstantValue constant = node.getConst();
		if (constant != null) {
			final String value = constant.getValue().toString();
			final String tableName;
			final String columnName;
			if (value.contains(":")) {
				final String[] split = value.split(":");
				Preconditions.checkState(split.length == 2);
				tableName = split[0];
				columnName = split[1];
			} else {
				tableName = defaultTableName;
				columnName = value;
			}
			return makeReference(tableName, columnName, null);
		} else {
			return buildExpr(node, dataSource).getExpression();
		}
	}

	/**
	 * The reference check may be null for types without one and is filtered out, leaving a
	 * one-element OR over the IS NULL test.
	 */
	private ExpressionWithType buildIsNull(final Expression argRef, final String type) {
		final Expression idCheck = buildFieldCheck(argRef, type);
		final Expression nullCheck = makeIsNull(argRef);
		final Expression designCheck = makeOr(
				Stream
						.of(idCheck, nullCheck)
						.filter(Objects::nonNull)
						.collect(java.util.stream.Collectors.toList())
		);
		return typed(designCheck, "boolean");
	}

	/**
	 * Для типа получает выражение, проверяющее, что поле пустое
	 *
	 * @param argRef Выражение для аргумента
	 * @param type   Тип поля
	 * @return Выражение, проверяющее, что поле пустое, или null
	 */
	private Expression buildFieldCheck(final Expression argRef, final String type) {
		// A composite type such as "A.guid,number" is checked part by part; only parts containing
		// a dot add a comparison, and null is returned when no part does.
		if (type.contains(",")) {
			final List<Expression> checks = Pattern.compile(",")
					.splitAsStream(type)
					.map(someType -> buildFieldCheck(argRef, someType))
					.filter(Objects::nonNull)
					.collect(java.util.stream.Collectors.toList());
			if (checks.size() == 0) {
				return null;
			} else {
				return makeOr(checks);
			}
		} else if (type.contains(".")) {
			// The "guid" suffix is removed so the empty reference is of the plain type.
			return makeEqual(List.of(argRef, makeEmptyRef(type.replaceAll(".guid$", ""))));
		} else {
			return null;
		}
	}


	/**
	 * Quotes are removed and the text upper-cased before the enum lookup, so "month" and
	 * "\"Month\"" give the same part; a name with no matching constant makes valueOf throw.
	 */
	private V8DatePart parseDatePart(Expression expression) {
		return DatePartMapper.toDatePart(com.e1c.g5rt.ans.core.database.ast.DatePart.valueOf(
				toText(expression).replace("\"", "").toUpperCase()));
	}

	/**
	 * Collects operands of operator call
	 *
	 * @param outExprArgs The expressions of arguments are append to this list
	 * @param outTypeArgs The types of arguments are append to this list
	 * @param call The call to operator
	 * @param dataSource Data source, which columns is visible in expression
	 * @param options Options for aggregating conditions
	 * @param isLowerLevel Is lower level
	 */
	@SuppressWarnings("checkstyle:parametername")
	private void collectOperands(
			List<Expression> outExprArgs,
			List<String> outTypeArgs,
			OperatorCall call,
			DataSource2 dataSource,
			BuildOptions options,
			boolean isLowerLevel
	) {
		// Each operand is built with the same options and level, and its expression and type are
		// appended at matching indices, so args and types stay parallel.
		List<ExpressionNode> argList = call.getArgs();
		// paint drops its first argument here, so paint's operand indices are shifted by one
		// against call.getArgs().
		if (call.getName().equalsIgnoreCase(PAINT)) {
			argList = argList.subList(1, argList.size());
		}
		for (ExpressionNode arg : argList) {
			ExpressionWithType resultWrapper = buildExpr(arg, dataSource, options, isLowerLevel);
			outExprArgs.add(resultWrapper.getExpression());
			outTypeArgs.add(resultWrapper.type());
		}
	}

	/**
	 * Собирает выражение для ссылки на поле
	 *
	 * @param fieldReference Ссылка
	 * @param dataSource Источник данных, в котором нужно прочитать данные с ссылка
	 *
	 * @return Собранное выражение-обертка
	 */
	private ExpressionWithType buildFieldRef(
			final FieldReference fieldReference,
			final DataSource2 dataSource
	) {
		final Expression fieldExpr;
		// Metadata resolution is tried first and its joins are added to the context; only when it
		// yields nothing is the field read by name on the data source alias.
		final BuilderContext.BuildResult result = resolveField(fieldReference, dataSource);
		if (result != null) {
			context.addJoins(result.getJoins());
			fieldExpr = result.getExpr();
		} else {
			String fieldAndModifiers = fieldReference.getField();
			// Filter-typed fields are pointed at their reference column: "guid" becomes "Ссылка",
			// and any other name n except "Ссылка" becomes "n.Ссылка".
			if (FilterUtils.isFilterExpression(fieldReference.type())) {
				if (fieldAndModifiers.equals("guid")) {
					fieldAndModifiers = "Ссылка";
				} else if (!fieldAndModifiers.equals("Ссылка")) {
					fieldAndModifiers = fieldAndModifiers + ".Ссылка";
				}
			}
			fieldExpr = makeRef(dataSource.getAlias(), fieldAndModifiers);
		}

		return typed(fieldExpr, fieldReference.type());
	}

	/**
	 * Находит запись в дереве метаданных по её ссылке на строку в схеме БД
	 *
	 * @param field Ссылка на строку в схеме БД
	 * @return Найденная запись или null, если таковая не найдена
	 */
	private BuilderContext.BuildResult resolveField(final FieldReference field, final DataSource2 dataSource) {
		// Walks a dotted field path through the context's shared field visitor, which keeps the
		// current field and table between steps and builds the result.
		final String fieldName = field.getField();
		BuilderContext.FieldVisitor visitor = context.getFieldVisitor();
		final String[] splited = fieldName.split("\\.");
		// The first segment is always looked up in the data source's own table.
		visitor.visitField(dataSource.getTable(), splited[0], dataSource);
		for (int i = 1; i < splited.length; ++i) {
			String fieldPart = splited[i];
			// For a composite field type, the segment is visited in the first listed type whose
			// table has that field; when none has it, the segment is not visited.
			if (visitor.getCurrentField().contains(",")) {
				for (String currentType : visitor.getCurrentField().split(",")) {
					final Table currentTableByType = context.getMetadata().findTable(currentType);
					if (currentTableByType != null && currentTableByType.fields().containsKey(fieldPart)) {
						visitor.visitField(currentTableByType, fieldPart, dataSource);
						break;
					}
				}
			} else {
				// For a single type, the segment is looked up in that type's table, or in the
				// visitor's current table when no table has that name.
				final Table currentTableByType = context.getMetadata().findTable(visitor.getCurrentField());
				visitor.visitField(currentTableByType != null ? currentTableByType : visitor.getCurrentTable(),
						fieldPart,
						dataSource
				);
			}
		}
		return visitor.getResult();
	}

	/**
	 * Collects the types of an if's result values: the odd-indexed then-values plus the trailing
	 * else when the count is odd.
	 */
	private String joinTypes(final List<String> types) {
		final HashSet<String> typeSet = new HashSet<>();
		int i;
		// For 5 operands the loop adds indices 1 and 3 and stops at i = 5, so i <= 5 adds index 4;
		// for 4 operands i stops at 5 and no else is added.
		for (i = 1; i < types.size(); i += 2) {
			typeSet.add(types.get(i));
		}
		if (i <= types.size()) {
			typeSet.add(types.get(i - 1));
		}
		return String.join(",", typeSet);
	}

	/**
	 * Placeholders are not calculated, so converted operands keep their old type strings.
	 */
	private void collectArguments(List<ExpressionNode> args, List<Expression> params, List<String> types) {
		unifyArgs(args, params, types, false);
	}

	/**
	 * Converts string constants in place when they are mixed with exactly one other type, and only
	 * operands whose node is a constant are touched.
	 */
	private void unifyArgs(
			List<ExpressionNode> expressionArgs,
			List<Expression> args,
			List<String> types,
			boolean calculatePlaceholders
	) {
		final Set<String> typeSet = new HashSet<>(types);
		// With date and string operands, each string constant becomes ДАТАВРЕМЯ over its groups of
		// digits.
		if (types.contains("date") && typeSet.size() == 2 && typeSet.contains("string")) {
			for (int i = 0; i < types.size(); i++) {
				if (types.get(i).equals("string") && expressionArgs.get(i).hasConst()) {
					args.set(i, makeFunction(
							"ДАТАВРЕМЯ",
							StreamSupport.stream(Arrays.asList(toText(args.get(i)).split("[^0-9]+")))
									.map(Integer::parseInt)
									.map(value -> makeInt(value))
									.collect(Collectors.toList())
					));
					if (calculatePlaceholders) {
						types.set(i, "date");
					}
				}
			}
		} else if (types.contains("type") && typeSet.size() == 2 && typeSet.contains("string")) {
			// With type and string operands, each string constant becomes a type value named by
			// its text.
			for (int i = 0; i < types.size(); i++) {
				if (types.get(i).equals("string") && expressionArgs.get(i).hasConst()) {
					args.set(i, makeType(toText(args.get(i))));
					if (calculatePlaceholders) {
						types.set(i, "type");
					}
				}
			}
		} else {
			// For an operand whose type is a simple name and where exactly one other type is
			// string, each string constant that findVariant matches becomes that enumeration's
			// value; unmatched constants are left as strings.
			for (int i = 0; i < types.size(); i++) {
				final String type = types.get(i);
				// A simple-name type paired with string constants turns each constant into an
				// enum value when findVariant matches it.
				if (FilterUtils.isSimpleName(type) && typeSet.size() == 2 && typeSet.contains("string")) {
					for (int j = 0; j < types.size(); j++) {
						final ExpressionNode expressionArg = expressionArgs.get(j);
						final ConstantValue constant = expressionArg.getConst();
						if (types.get(j).equals("string") && constant != null) {
							final String refName = findVariant(type, constant.getValue().toString());
							if (refName != null) {
								args.set(j, makeEnumValue(type, refName));
								if (calculatePlaceholders) {
									types.set(j, type);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * An empty string maps to "ПустаяСсылка"; otherwise a variant matches by key or by value and
	 * its key is returned, or null when nothing matches.
	 */
	private String findVariant(final String tableName, final String refName) {
		if (refName.isEmpty()) {
			return "ПустаяСсылка";
		}
		for (Map.Entry<String, String> entry : context.getMetadata().findTable(tableName).variants().entrySet()) {
			final String variantValue = entry.getValue();
			if (entry.getKey().equals(refName) || (variantValue != null && variantValue.equals(refName))) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Up to three operands give one WHEN branch with an optional ELSE; more give a branch per
	 * operand pair.
	 */
	private Expression buildCase(List<Expression> args) {
		if (args.size() <= 3) {
			return buildSingleCase(args);
		} else {
			return buildMultiCase(args);
		}
	}

	/**
	 * Two operands give WHEN a THEN b with no ELSE; three add c as the ELSE.
	 */
	private Expression buildSingleCase(List<Expression> args) {
		Expression eelseBranch = null;
		if (args.size() == 3) {
			eelseBranch = args.get(2);
		}
		return makeCase(Collections.singletonList(
				new Case.WhenBranch(args.get(0), args.get(1))
		), eelseBranch);
	}

	/**
	 * Operands are paired as condition and value; with 5 operands there are two branches and
	 * operand 4 is the ELSE, while with 4 there is no ELSE.
	 */
	private Expression buildMultiCase(final List<Expression> args) {
		final List<Case.WhenBranch> when = Lists.newArrayListWithCapacity(args.size() / 2);
		for (int i = 0; i < args.size() / 2; i++) {
			when.add(new Case.WhenBranch(args.get(i * 2), args.get(i * 2 + 1)));
		}
		return makeCase(when, args.size() % 2 == 0 ? null : args.get(args.size() - 1));
	}

}
