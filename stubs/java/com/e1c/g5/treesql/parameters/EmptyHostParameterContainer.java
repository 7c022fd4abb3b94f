// Stand-in for the host query engine's empty set of query parameters.
package com.e1c.g5.treesql.parameters;

public final class EmptyHostParameterContainer {
    public static final EmptyHostParameterContainer INSTANCE = new EmptyHostParameterContainer();

    private EmptyHostParameterContainer() {
    }
}
