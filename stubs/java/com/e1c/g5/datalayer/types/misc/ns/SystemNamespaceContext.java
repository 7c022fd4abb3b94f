// Stand-in for the host's system name-space context of a query (names resolve as system names).
package com.e1c.g5.datalayer.types.misc.ns;

public final class SystemNamespaceContext {
    public static final SystemNamespaceContext INSTANCE = new SystemNamespaceContext();

    private SystemNamespaceContext() {
    }
}
