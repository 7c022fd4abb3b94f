/*
 * Declares the state that one query build shares across its builders: metadata lookup, parameter
 * and temp-table registration, collected joins, a table cache and substitutions. QueryFieldBuilder
 * implements the nested FieldVisitor and keeps the cache map it gets from here.
 * GroupingTableBuilder reads its metadata lookup through the factory's context. BuildResult
 * carries a visitor's finished expression together with the joins it needs.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.LevelPath;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.Substitution;
import com.e1c.g5rt.ans.core.database.internal.TableLookup;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared state for one query build: metadata, aliases, collected joins, the table cache and
 * used substitutions.
 */
public interface BuilderContext {

    TableLookup getMetadata();

    FieldVisitor getFieldVisitor();

    String registerReferenceParameter(String reference, @Nullable String presentation);

    void setCurrentDate(String currentDate);

    String registerTimeParameter(long time);

    void addJoin(Value value);

    void addJoins(Collection<Value> values);

    String assignTempTableName(List<SelectBuilder> rows);

    void setBuilderFactory(QueryBuilderFactory builderFactory);

    Integer getRequestTime();

    Map<String, Value> getJoinsByAlias();

    Set<Value> getJoinSet();

    BuildContext getBuildContext();

    /**
     * QueryFieldBuilder keys this map by table name, a vertical bar and the anchor expression's
     * SQL, and puts entries into the returned map directly. Level paths are therefore reused only
     * when this returns the same map on each call.
     */
    Map<String, LevelPath> getTableCache();

    Expression registerSubstitution(ExpressionWithType aggregate,
                                    @Nullable Expression from,
                                    @Nullable Expression to);

    List<Substitution> getUsedSubstitutions();

    void reset();

    /**
     * Walks a dotted field path one step per visitField call, each step extending the expression
     * built so far. getResult then returns that expression and the joins the steps added.
     */
    interface FieldVisitor {

        void visitField(Table table, String name, DataSource2 sourceTable);

        String getCurrentField();

        BuildResult getResult();

        Table getCurrentTable();
    }

    /**
     * An immutable pair of a built expression and its joins. Either part may be null, so callers
     * check both before use.
     */
    final class BuildResult {
        private final Expression expr;
        private final List<Value> joins;

        public BuildResult(@Nullable Expression expr, @Nullable List<Value> joins) {
            this.expr = expr;
            this.joins = joins;
        }

        @Nullable
        public Expression getExpr() {
            return expr;
        }

        @Nullable
        public List<Value> getJoins() {
            return joins;
        }
    }
}
