/*
 * Implements the field visitor for one dotted path. Each visitField call advances an
 * ExpressionState from a source alias to a reference, and then to dotted accesses, recording the
 * step's type or table name as the current field. Level-path names resolve through a LevelPath
 * kept in the build context's shared table cache. Fields with an extension add parsed joins to a
 * local list and replace the path with a variable. getResult returns the final expression with
 * those joins, so one instance should visit one path's steps in order.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.AstFactory;
import com.e1c.g5rt.ans.core.database.internal.LevelPath;
import com.e1c.g5rt.ans.core.database.internal.SqlParser;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.SqlTextBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.internal.dataSource.EmptyDataSource;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

class QueryFieldBuilder implements BuilderContext.FieldVisitor {
    private final AstFactory context;
    private final Map<String, LevelPath> tableCache;
    private final ExpressionState state;
    /**
     * Maps extension text to its generated alias. It is supplied by the caller and written here,
     * so instances given the same map share ids.
     */
    private final Map<String, String> extensionIds;
    /**
     * Joins parsed from field extensions, in visit order. getResult returns this list itself.
     */
    private final List<Value> extras = new ArrayList<>();
    private final Random random;

    /**
     * The type or table name reached by the last visitField call, null before the first call.
     */
    private String currentField;
    private Table currentTable;

    QueryFieldBuilder(
            QueryBuilderFactory context,
            Random random,
            DataSource2 dataSource,
            Map<String, String> extensionIds
    ) {
        this.context = context;
        this.random = random;
        // The cache comes from the shared context rather than being created here, so level paths
        // are reused across field builders of one build.
        this.tableCache = context.getContext().getTableCache();
        this.state = new ExpressionState(context);
        // Starting from the data source's alias means the first plain field becomes a reference on
        // it.
        this.state.setSource(dataSource.getAlias());
        this.extensionIds = extensionIds;
    }

    @Override
    public String getCurrentField() {
        return this.currentField;
    }

    @Override
    public Table getCurrentTable() {
        return this.currentTable;
    }

    @Override
    public void visitField(Table table, String name, DataSource2 dataSource) {
        if (table.name() != null && LevelPath.isLevelPath(name)) {
            LevelPath levelPath;
            // The anchor is the expression built so far when the path has left the data source's
            // own alias on a non-empty source. Otherwise it is the current source's Ссылка column.
            Expression source = !dataSource.getAlias().equals(this.state.getCurrentSource())
                    && !(dataSource instanceof EmptyDataSource)
                    ? this.state.getCurrentExpr()
                    : context.makeRef(this.state.getCurrentSource(), "Ссылка");
            // The context's shared table cache holds one LevelPath per table and anchor; each
            // further anchor on the same table is numbered, so its level alias is its own.
            String key = table.name() + "|" + SqlTextBuilder.toSql(source);
            if (!this.tableCache.containsKey(key)) {
                // The index counts the keys already cached for this table. If "T|a" and "T|b"
                // exist, a third anchor on T gets index 2.
                int index = (int) this.tableCache.keySet().stream().filter(k -> k.startsWith(table.name() + "|")).count();
                levelPath = new LevelPath(context, TermRegistry.hierarchyTerm.languageOf(name), table.name(),
                        table.depth, source, index);
                this.tableCache.put(key, levelPath);
            } else {
                levelPath = this.tableCache.get(key);
            }
            // The level reference replaces the path, and the current field becomes the table name
            // rather than a field type.
            this.state.setExpr(levelPath.toReference(name));
            this.currentField = table.name();
            return;
        }

        Field field = table.fields().get(name);
        // For a name not found in the table, an empty data source treats it as a table name and
        // makes it the new source. Any other source appends it as a field, and the current field
        // stays the table's name.
        if (field == null) {
            if (dataSource instanceof EmptyDataSource) {
                EmptyDataSource es = (EmptyDataSource) dataSource;
                this.state.setSource(RawSql.of(name));
                Table t = es.findTable(name);
                // An unnamed table becomes currentTable with the visited name as current field. A
                // named one only sets the current field to its name.
                if (t.name() == null) {
                    this.currentField = name;
                    this.currentTable = t;
                } else {
                    this.currentField = t.name();
                }
            } else {
                this.state.appendField(name);
                this.currentField = table.name();
            }
            return;
        }

        if (field.extension() != null) {
            // one generated alias per distinct extension text, shared between fields
            String id;
            if (this.extensionIds.containsKey(field.extension())) {
                id = this.extensionIds.get(field.extension());
            } else {
                id = this.newExtensionId();
                this.extensionIds.put(field.extension(), id);
            }
            // The extension text is joins SQL with two markers. <<PROT>> becomes the id, and
            // <<MAIN>> becomes the current source's SQL, or the current expression's SQL once the
            // path has left the source.
            this.extras.add(SqlParser.parseJoins(
                    this.context,
                    field.extension()
                            .replace("<<PROT>>", id)
                            .replace("<<MAIN>>", this.state.getCurrentSource() != null
                                    ? this.state.getCurrentSource().getSql()
                                    : SqlTextBuilder.toSql(this.state.getCurrentExpr())
                            ))
            );
            // The field's value, with the same id substituted, becomes a variable that replaces
            // the path.
            this.state.setExpr(this.context.makeVariable(field.value().replace("<<PROT>>", id)));
            this.currentField = field.type();
        } else {
            String fieldName = name;

            // A field flagged replaceGuid whose type ends with ".guid" is read through the Ссылка
            // column instead of its own name.
            if (field.replaceGuid && field.type().endsWith(".guid")) {
                fieldName = "Ссылка";
            }

            this.state.appendField(fieldName);
            this.currentField = field.type();
        }
    }

    @Override
    public BuilderContext.BuildResult getResult() {
        // The expression is null when the last step only set a source, as in the empty-data-source
        // case.
        Expression expr = this.state.getCurrentExpr();
        return new BuilderContext.BuildResult(expr, this.extras);
    }

    private String newExtensionId() {
        return "id" + Math.abs(this.random.nextInt());
    }

    /**
     * Holds either a source alias or an expression. Each setter clears the other, so at most one
     * is non-null.
     */
    private static final class ExpressionState {
        private final AstFactory context;
        private RawSql currentSource;
        private Expression currentExpr;

        private ExpressionState(AstFactory context) {
            this.context = context;
        }

        public RawSql getCurrentSource() {
            return this.currentSource;
        }

        public void setSource(RawSql source) {
            this.currentExpr = null;
            this.currentSource = source;
        }

        public Expression getCurrentExpr() {
            return this.currentExpr;
        }

        public void setExpr(Expression expr) {
            this.currentSource = null;
            this.currentExpr = expr;
        }

        /**
         * From source S, appending "A" then "B" gives S.A and then (S.A).B. With neither a source
         * nor an expression set, it throws IllegalStateException.
         */
        public void appendField(String fieldName) {
            if (this.currentSource != null) {
                this.setExpr(this.context.makeRef(this.currentSource, fieldName));
            } else if (this.currentExpr != null) {
                this.setExpr(this.context.makeDot(this.currentExpr, fieldName));
            } else {
                throw new IllegalStateException("Adding to empty string: qualify if it's synonym or field");
            }
        }
    }
}
