// Stand-in for the application host's connection source: the plug-in's H2 database (storage schema
// applied by H2TreeSqlDatabase) plus the host's settings table in the same database, which the
// plug-in reads and writes through IAnalyticsSettingsStorage.
package com.e1c.g5rt.standin.host;

import com.e1c.g5.treesql.execution.H2TreeSqlDatabase;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.designtime.common.IAnalyticsSettingsStorage;
import com.e1c.g5rt.ans.core.designtime.common.ITreeSqlConnectionProvider;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;
import com.e1c.g5rt.standin.planner.SamplePlanner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class HostConnectionSource implements ConnectionSource, IAnalyticsSettingsStorage, ITreeSqlConnectionProvider,
        AutoCloseable {
    private final String jdbcUrl;
    private final H2TreeSqlDatabase database;

    HostConnectionSource(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
        this.database = new H2TreeSqlDatabase(jdbcUrl);
        SamplePlanner.createSampleTable(jdbcUrl);
        update("CREATE TABLE IF NOT EXISTS HOST_SETTINGS (NAME VARCHAR(255) PRIMARY KEY, VAL CLOB)");
    }

    ITreeSqlExecutor getExecutor() {
        return database.getExecutor();
    }

    @Override
    public ITreeSqlConnection getConnection() {
        return database.getConnection();
    }

    @Override
    public String get(String key) {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement("SELECT VAL FROM HOST_SETTINGS WHERE NAME = ?")) {
            statement.setString(1, key);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void set(String key, String value) {
        update("MERGE INTO HOST_SETTINGS (NAME, VAL) KEY (NAME) VALUES (?, ?)", key, value);
    }

    @Override
    public void close() {
        database.close();
    }

    private void update(String sql, Object... values) {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
