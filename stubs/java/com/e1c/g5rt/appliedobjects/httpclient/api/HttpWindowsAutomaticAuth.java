// Stand-in for the host's marker asking an outgoing request to use Windows integrated authentication.
package com.e1c.g5rt.appliedobjects.httpclient.api;

public enum HttpWindowsAutomaticAuth {
    INSTANCE
}
