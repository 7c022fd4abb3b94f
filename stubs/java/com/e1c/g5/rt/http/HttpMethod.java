// Stand-in for the host's HTTP method enum.
package com.e1c.g5.rt.http;

public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
