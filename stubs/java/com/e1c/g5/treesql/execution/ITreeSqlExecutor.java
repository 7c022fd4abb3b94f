// Stand-in for the host query engine's executor of query text given by the user.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.parameters.EmptyHostParameterContainer;

public interface ITreeSqlExecutor {
    ITreeSqlRowSet executeArbitraryUserQuery(String query, EmptyHostParameterContainer parameters,
            Object namespaceContext, Object options);
}
