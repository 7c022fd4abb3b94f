/*
 * Describes one rewrite of a query expression: an optional aggregate source with its type, the
 * expression to find and its replacement, plus a mutable raw SQL text, an alias and a list of
 * field bindings. Only the three constructor values take part in equality and hashing. The alias,
 * the SQL and the bindings can therefore change without altering how an instance compares or
 * hashes.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.AggregateExpression;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Substitution {
    private final ExpressionWithType source;
    private final Expression from;
    private final Expression to;
    private RawSql expression;
    private String alias;
    private final List<Binding> bindings = new ArrayList<Binding>();

    public Substitution(@Nullable final ExpressionWithType source,
                        @Nullable final Expression from,
                        @Nullable final Expression to) {
        // A non-aggregate source is rejected with IllegalStateException. A null source is allowed,
        // as in the rewrite passes built by ExpressionReplacer.applyAll.
        Preconditions.checkState(source == null || source.getExpression() instanceof AggregateExpression,
            "Source expression must be an aggregate");

        this.source = source;
        this.from = from;
        this.to = to;
    }

    public Expression getFrom() {
        return from;
    }

    public Expression getTo() {
        return to;
    }

    public ExpressionWithType getSource() {
        return source;
    }

    /**
     * The cast matches the constructor's check, but a null source makes this call throw.
     */
    public AggregateExpression getSourceAggregate() {
        return (AggregateExpression) source.getExpression();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public RawSql getExpression() {
        return expression;
    }

    public void setExpression(RawSql expression) {
        this.expression = expression;
    }

    /**
     * Returns the live list in the order addBinding appended to it, so changes made by callers
     * affect this instance.
     */
    public List<Binding> getBindings() {
        return bindings;
    }

    public void addBinding(final Binding binding) {
        this.bindings.add(binding);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Substitution that = (Substitution) o;
        return Objects.equals(source, that.source)
            && Objects.equals(from, that.from)
            && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, from, to);
    }

    /**
     * Marks one field position. SubstitutionList.findBindings matches the index and the kind
     * together, and type holds a type name.
     */
    public static class Binding {
        private final FieldKind kind;
        private final int index;
        private final String type;

        public Binding(final int index, final FieldKind kind, final String type) {
            this.index = index;
            this.kind = kind;
            this.type = type;
        }

        public FieldKind getKind() {
            return kind;
        }

        public int getIndex() {
            return index;
        }

        public String getType() {
            return type;
        }
    }
}
