// Stand-in for the host's tree-SQL database: an embedded H2 database behind ITreeSqlConnection / ITreeSqlExecutor.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Opens (or creates) the H2 database at a JDBC URL, e.g. {@code jdbc:h2:mem:ans;DB_CLOSE_DELAY=-1} or
 * {@code jdbc:h2:./data/ans}, and applies the storage schema to a new one. Every {@link #getConnection()}
 * is its own JDBC connection, so a nested connection reads committed data while another one holds an
 * open transaction (H2 MVCC).
 */
public final class H2TreeSqlDatabase implements AutoCloseable {
    private static final String SCHEMA_RESOURCE = "/com/e1c/g5rt/ans/core/designtime/common/schema.sql";
    private static final Driver DRIVER = org.h2.Driver.load();

    private final String url;
    /** Keeps the database open for the lifetime of this object. */
    private final Connection keeper;

    public H2TreeSqlDatabase(String jdbcUrl) {
        this.url = jdbcUrl;
        try {
            keeper = open();
            runScriptUnlessTableExists(keeper, "ANS_OBJ_STORAGE", SCHEMA_RESOURCE);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot open database " + jdbcUrl, e);
        }
    }

    public ITreeSqlConnection getConnection() {
        try {
            return new H2Connection(open());
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to " + url, e);
        }
    }

    public ITreeSqlExecutor getExecutor() {
        return (query, parameters, namespaceContext, options) -> {
            try (Connection connection = open(); Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(query)) {
                return RowSet.read(resultSet);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + query + "]", e);
            }
        };
    }

    @Override
    public void close() {
        try {
            keeper.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Connection open() throws SQLException {
        return DRIVER.connect(url, new Properties());
    }

    /**
     * Runs the SQL script resource (statements ending in ";", "--" comment lines) on the connection,
     * unless the database already has the table: a new database gets the script's tables once.
     */
    public static void runScriptUnlessTableExists(Connection connection, String table, String resource)
            throws SQLException, IOException {
        try (ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            if (tables.next()) {
                return;
            }
        }
        String script;
        try (InputStream in = H2TreeSqlDatabase.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing resource " + resource);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement statement = connection.createStatement()) {
            for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    private static final class H2Connection implements ITreeSqlConnection {
        private final Connection connection;

        H2Connection(Connection connection) {
            this.connection = connection;
        }

        @Override
        public ITreeSqlRowSet executeQuery(SelectStatement query) {
            List<Object> params = new ArrayList<>();
            String sql = render(query, params);
            try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
                return RowSet.read(resultSet);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }

        @Override
        public int executeDml(IDmlStatement dml) {
            List<Object> params = new ArrayList<>();
            String sql = render(dml, params);
            try (PreparedStatement statement = prepare(sql, params)) {
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }

        @Override
        public void executeDmlBatch(List<? extends IDmlStatement> statements) {
            for (IDmlStatement statement : statements) {
                executeDml(statement);
            }
        }

        @Override
        public void beginTransaction() {
            run(() -> connection.setAutoCommit(false));
        }

        @Override
        public void commit() {
            run(() -> {
                connection.commit();
                connection.setAutoCommit(true);
            });
        }

        @Override
        public void close() {
            run(() -> {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } finally {
                    connection.close();
                }
            });
        }

        private static String render(IQueryNode node, List<Object> params) {
            StringBuilder sql = new StringBuilder();
            node.toSql(sql, params);
            return sql.toString();
        }

        private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return statement;
        }

        private static void run(SqlAction action) {
            try {
                action.run();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private interface SqlAction {
        void run() throws SQLException;
    }

    /** Rows are read out at once, so several results may be open on one connection. */
    private static final class RowSet implements ITreeSqlRowSet {
        private final List<String> columns;
        private final List<Object[]> rows;

        private RowSet(List<String> columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }

        static RowSet read(ResultSet resultSet) throws SQLException {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    Object value = resultSet.getObject(i + 1);
                    row[i] = value instanceof Clob ? resultSet.getString(i + 1) : value;
                }
                rows.add(row);
            }
            return new RowSet(columns, rows);
        }

        @Override
        public List<String> getColumnsInfo() {
            return columns;
        }

        @Override
        public Iterator<ITreeSqlRow> iterator() {
            return rows.stream().<ITreeSqlRow>map(row -> new Row(columns, row)).iterator();
        }

        @Override
        public void close() {
        }
    }

    private static final class Row implements ITreeSqlRow, ITreeSqlRowIndexAccess {
        private final List<String> columns;
        private final Object[] values;

        Row(List<String> columns, Object[] values) {
            this.columns = columns;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String column) {
            Object value = values[indexOf(column)];
            return value == null ? null : value.toString();
        }

        @Override
        public String getStringOrNull(String column) {
            return getString(column);
        }

        @Override
        public Number getNumber(String column) {
            return getNumber(indexOf(column));
        }

        @Override
        public Number getNumber(int index) {
            return (Number) values[index];
        }

        private int indexOf(String column) {
            int index = columns.indexOf(column);
            for (int i = 0; index < 0 && i < columns.size(); i++) {
                if (columns.get(i).equalsIgnoreCase(column)) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new IllegalArgumentException("No column " + column + " in " + columns);
            }
            return index;
        }
    }
}
