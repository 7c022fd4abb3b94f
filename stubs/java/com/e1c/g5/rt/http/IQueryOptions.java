// Stand-in for the host's read-only view of a request's query parameters.
package com.e1c.g5.rt.http;

public interface IQueryOptions {
    /** The first value of the parameter, or null when absent. */
    String get(String name);

    boolean contains(String name);
}
