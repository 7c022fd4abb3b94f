/*
 * Static entry points that build the syntax tree: selectAll and selectDistinct wrap a query as a
 * union member with its quantifier, createQuery joins a first query with such members,
 * createStatement builds one SELECT, and NamedCallBuilder builds a named table source. Caller
 * lists are copied with ImmutableList.copyOf, so later changes to the caller's list do not reach
 * the tree, and copyOf rejects null elements.
 */
package com.e1c.g5rt.ans.core.database.ast;

import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public final class AstFactory {

    private AstFactory() {
    }

    public static NamedCallBuilder ofName(String name) {
        return new NamedCallBuilder(name, Collections.emptyList());
    }

    public static Select.UnionItem selectAll(Query query) {
        return new Select.UnionItem(query, Select.SetQuantifier.ALL);
    }

    public static Select.UnionItem selectDistinct(Query query) {
        return new Select.UnionItem(query, Select.SetQuantifier.DISTINCT);
    }

    /**
     * The order-by list starts empty and the trailing argument is passed as null.
     */
    public static Select createQuery(Query input, List<Select.UnionItem> rest) {
        return new Select(input, ImmutableList.copyOf(rest),
                ImmutableList.of(), null);
    }

    /**
     * columns must be non-null, while a null groupBy or distinctOn stays null instead of becoming
     * an empty list; the order-by list starts empty and two constructor arguments are passed as
     * null.
     */
    public static SelectQuery createStatement(
            boolean isDistinct, List<SelectItem> columns, @Nullable FromItem from,
            @Nullable String intoTable, @Nullable Expression where,
            @Nullable List<Expression> groupBy, @Nullable List<Expression> distinctOn,
            @Nullable Expression having) {
        return new SelectQuery(
                isDistinct, null, ImmutableList.copyOf(columns), from, intoTable, where,
                groupBy == null ? null : ImmutableList.copyOf(groupBy),
                distinctOn == null ? null : ImmutableList.copyOf(distinctOn),
                having, ImmutableList.of(), null);
    }

    public static AllColumns newSelectBuilder() {
        return new AllColumns();
    }

    public static AliasedExpression createSelectItem(Expression expr, @Nullable String alias) {
        return new AliasedExpression(expr, alias);
    }

    /**
     * Each call returns a new builder: withParameters keeps the name and replaces the list, so a
     * builder from ofName, which starts with no parameters, can be reused.
     */
    public static final class NamedCallBuilder {

        private final String functionName;
        private final List<Expression> parameters;

        private NamedCallBuilder(String functionName, List<Expression> parameters) {
            this.functionName = functionName;
            this.parameters = parameters;
        }

        public NamedCallBuilder withParameters(List<Expression> parameters) {
            return new NamedCallBuilder(functionName, parameters);
        }

        /**
         * The parameter list is copied only at build time; build passes a null schema, while
         * buildWithSchema passes the given one.
         */
        public Table2 build() {
            return new Table2(functionName, ImmutableList.copyOf(parameters), null);
        }

        public Table2 buildWithSchema(RawSql schemaName) {
            return new Table2(functionName, ImmutableList.copyOf(parameters), schemaName);
        }
    }
}
