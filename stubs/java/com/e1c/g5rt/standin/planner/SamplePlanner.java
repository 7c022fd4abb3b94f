// Stand-in for the host's query planner (local mode): describes the stand-in host's sample table
// "Sales" as a G5 source and runs the plug-in's query trees on the host's H2 database.
package com.e1c.g5rt.standin.planner;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry;
import com.e1c.g5.datalayer.views.IReferenceView;
import com.e1c.g5.treesql.execution.H2TreeSqlDatabase;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.database.meta.DatabaseType;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.database.queries.QueryContext;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.common.EntityReferenceType;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.types.IG5Type;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Found by the plug-in through ServiceLoader. The sample table exists once the host has called
 * {@link #createSampleTable(String)} with its JDBC URL; before that the host has no data
 * ({@code findSource} is empty). The URL is process-wide: the host that called last is the one queried.
 * "Customer" is a reference: constants of type Catalog.Customers resolve through the host's EntityRuntime.
 */
public final class SamplePlanner implements QueryPlanner {
    private static final String SCHEMA_NAME = "Sample";
    private static final String TABLE = "Sales";
    private static final String CUSTOMER_TYPE = "Catalog.Customers";
    private static final String SCRIPT = "/standin/planner/sample.sql";

    private static volatile String jdbcUrl;

    /** Creates and fills the sample table unless the database already has it; later queries run on this URL. */
    public static void createSampleTable(String url) {
        try (Connection connection = DriverManager.getConnection(url)) {
            H2TreeSqlDatabase.runScriptUnlessTableExists(connection, TABLE, SCRIPT);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot create the sample table in " + url, e);
        }
        jdbcUrl = url;
    }

    @Override
    public SqlBuilder createSqlBuilder(ITreeSqlExecutor executor, ITreeSqlConnectionTempTablesManager tempTablesManager) {
        return new H2SqlBuilder(() -> jdbcUrl);
    }

    @Override
    public Optional<Source> findSource(DataContext context, EntityRuntime entityRuntime, Set<DataLayerListener> listeners) {
        if (jdbcUrl == null) {
            return Optional.empty();
        }
        Source source = new Source();
        source.synonym = "Sample data";
        source.type = DatabaseType.G5;
        source.version = "1";
        source.locale = "en";
        Map<LongName, List<IG5Type>> types = Map.of(LongName.fromString(CUSTOMER_TYPE + ".Ссылка"),
                List.of(new EntityReferenceType()));
        source.additionalData = new QueryContext(type -> new IReferenceView() {
        }, types, new G5TypeMirrorRegistry() {
        }, entityRuntime);
        Table sales = new Table();
        sales.synonym = "Sales";
        sales.metadata = TABLE;
        addField(sales, "Period", "date", "dimension");
        addField(sales, "Region", "string", "dimension");
        addField(sales, "Amount", "number", "measure");
        addField(sales, "Customer", CUSTOMER_TYPE, "dimension");
        source.tables.put(TABLE, sales);
        source.fillNotJsonFields(SCHEMA_NAME);
        return Optional.of(source);
    }

    private static void addField(Table table, String name, String type, String role) {
        table.fields.put(name, new Field(table, name, name, type, role, null, null, null));
    }
}
