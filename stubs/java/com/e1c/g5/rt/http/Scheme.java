// Stand-in for the host's URI scheme enum.
package com.e1c.g5.rt.http;

public enum Scheme {
    HTTP, HTTPS
}
