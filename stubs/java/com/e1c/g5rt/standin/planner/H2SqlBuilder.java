// Stand-in for the host's SQL builder (local mode): renders the plug-in's query trees to H2 SQL,
// runs them on the host's H2 database and answers with the result JSON the plug-in forwards.
package com.e1c.g5rt.standin.planner;

import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Result JSON: {@code {"columns": [column names], "data": [[row values]], "queryTime": ms, "serializationTime": ms}};
 * numbers stay JSON numbers, dates are ISO local date-times (UTC), references their UUID text.
 */
final class H2SqlBuilder implements SqlBuilder {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Supplier<String> jdbcUrl;

    H2SqlBuilder(Supplier<String> jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    @Override
    public String buildQuery(List<Query> columns, Query where, Map<String, String> args, Source source) {
        List<Object> params = new ArrayList<>();
        String sql = H2SqlText.render(columns, where, params);
        long start = System.nanoTime();
        Map<String, Object> result = new LinkedHashMap<>();
        try (Connection connection = DriverManager.getConnection(jdbcUrl.get());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                int count = resultSet.getMetaData().getColumnCount();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    names.add(resultSet.getMetaData().getColumnLabel(i));
                }
                List<List<Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= count; i++) {
                        Object value = resultSet.getObject(i);
                        row.add(value == null || value instanceof Number || value instanceof Boolean ? value
                                : value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime().toString() : value.toString());
                    }
                    rows.add(row);
                }
                result.put("columns", names);
                result.put("data", rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        long queried = System.nanoTime();
        String json;
        try {
            json = JSON.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return json.substring(0, json.length() - 1) + ",\"queryTime\":" + (queried - start) / 1_000_000
                + ",\"serializationTime\":" + (System.nanoTime() - queried) / 1_000_000 + "}";
    }
}
