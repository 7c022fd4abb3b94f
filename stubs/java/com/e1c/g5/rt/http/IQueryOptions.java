// Stand-in for the host's read-only view of a request's query parameters.
package com.e1c.g5.rt.http;

public interface IQueryOptions {
    /** The value of the parameter (several values joined by ","), or null when absent. */
    String get(String name);

    boolean contains(String name);
}
