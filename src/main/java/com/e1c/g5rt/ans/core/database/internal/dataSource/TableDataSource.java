/*
 * Builds the FROM item for a metadata table, either by parsing the table's own query text or by
 * naming the table and, for virtual tables, passing period arguments. The extension in the params
 * picks the slice kind, which both adds a suffix to the table name and decides whether periodicity
 * is required; the period values come from the PeriodParams stored under the period term. In both
 * cases the joins registered in the builder context are appended.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.SqlParser;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.meta.OldTableParameter;
import com.e1c.g5rt.ans.core.database.meta.ParameterName;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.database.meta.TableParameter;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableDataSource extends BaseDataSource {

    private final Table table;

    private final DataSourceParams parameters;

    public TableDataSource(QueryCompiler compiler, Table table, DataSourceParams parameters, String alias) {
        super(compiler, alias);
        this.table = table;
        this.parameters = parameters;
    }

    @Override
    public SourceHolder getFromSource() {
        // A non-null table query takes precedence over the table name.
        SourceHolder holder = table.query() != null ? buildQueryFromTable(builder) : buildFromTableName(builder);
        return holder.append(buildJoins(builder));
    }

    @Override
    public Table getTable() {
        return table;
    }

    private SourceHolder buildQueryFromTable(QueryBuilderFactory builder) {
        // Period parameter blocks in the query text are filled in from the parameter values before
        // parsing, so the parser sees the substituted text.
        String query = PeriodQueryRewriter.substitute(table.query(), parameters.getParams(), table.parameters());
        Query queryAst = SqlParser.parseQuery(builder, query);
        return builder.makeSubquerySource(queryAst, getAlias());
    }

    private SourceHolder buildFromTableName(QueryBuilderFactory builder) {
        StringBuilder sql = new StringBuilder();
        List<Expression> virtualTableParams = Collections.emptyList();
        // The base table name, when set, is used instead of the table's own name.
        sql.append(table.baseTable != null ? table.baseTable : table.name());

        String sliceType = getSliceType();
        Map<String, OldTableParameter> parametersMap = collectParameters(table.parameters);
        OldTableParameter periodParameter = parametersMap.get(TermRegistry.periodTerm.getText());

        // && binds before ||, so arguments are built when a slice type exists or the period field
        // has a parameter; every entry from collectParameters has type virtualTableParameter, so
        // any such parameter qualifies.
        if (sliceType != null || periodParameter != null && periodParameter.type.equals("virtualTableParameter")) {
            if (sliceType != null) {
                sql.append(".").append(sliceType);
            }
            // isBalanceType runs only when periodParameter is null, which here means a slice type
            // exists and the extension is not null.
            virtualTableParams = buildPeriodArgs(builder, periodParameter != null ? periodParameter.hasPeriodicity : isBalanceType());
        }

        return builder.makeTableWith(sql.toString(), virtualTableParams, getAlias());
    }

    /**
     * Produces one entry per distinct field, and hasPeriodicity becomes true if any parameter of
     * that field is the periodicity one; e.g. beginOfPeriod and periodicity on field Period give
     * one entry with hasPeriodicity true.
     */
    private Map<String, OldTableParameter> collectParameters(List<TableParameter> parameters) {
        Map<String, OldTableParameter> result = new HashMap<>();
        for (TableParameter parameter : parameters) {
            if (!result.containsKey(parameter.field)) {
                OldTableParameter tableParameter = new OldTableParameter();
                tableParameter.type = "virtualTableParameter";
                result.put(parameter.field, tableParameter);
            }
            OldTableParameter existedParameter = result.get(parameter.field);
            if (parameter.name.equals(ParameterName.periodicity)) {
                existedParameter.hasPeriodicity = true;
            }
        }
        return result;
    }

    public DataSource2 getSliceSource() {
        return getSliceType() != null ? this : null;
    }

    public Table getTable2() {
        return table;
    }

    public Table getBaseTable() {
        return table;
    }

    /**
     * Arguments go in the order begin, end, periodicity, complement method. Absent bounds are
     * skipped, periodicity falls back to YEAR, and an empty string is added for a missing
     * complement when any earlier argument exists. Example: only an end value and no periodicity
     * gives [end, empty string], and nothing set gives an empty list.
     */
    private List<Expression> buildPeriodArgs(QueryBuilderFactory builder, boolean requirePeriodicity) {
        List<Expression> args = Lists.newArrayListWithCapacity(3);

        PeriodParams periodParams = parameters.getParam(TermRegistry.periodTerm.getText());

        Expression beginParam = periodParams.toAst(ParameterName.beginOfPeriod.name(), builder);
        Expression endParam = periodParams.toAst(ParameterName.endOfPeriod.name(), builder);
        Expression complementParam = periodParams.toAst(ParameterName.complementMethod.name(), builder);

        if (beginParam != null) {
            args.add(beginParam);
        }
        if (endParam != null) {
            args.add(endParam);
        }
        if (requirePeriodicity) {
            Expression periodicityParam = periodParams.toAst(ParameterName.periodicity.name(), builder);
            args.add(periodicityParam == null ? builder.makeString("YEAR") : periodicityParam);
        }

        if (complementParam != null) {
            args.add(complementParam);
        } else if (!args.isEmpty()) {
            args.add(builder.makeString(""));
        }

        return args;
    }

    private boolean isBalanceType() {
        return parameters.getExtension().equals("remains") || parameters.getExtension().equals("turnover");
    }

    /**
     * A null extension means a plain table; any extension other than turnover, remains or
     * slice_first selects the slice-last form.
     */
    public String getSliceType() {
        String extension = parameters.getExtension();
        if (extension == null) {
            return null;
        } else if (extension.equals("turnover")) {
            return TermRegistry.turnoversTerm.getText();
        } else if (extension.equals("remains")) {
            return TermRegistry.balanceAndTurnoversTerm.getText();
        } else if (extension.equals("slice_first")) {
            return TermRegistry.sliceFirstTerm.getText();
        } else {
            return TermRegistry.sliceLastTerm.getText();
        }
    }
}
