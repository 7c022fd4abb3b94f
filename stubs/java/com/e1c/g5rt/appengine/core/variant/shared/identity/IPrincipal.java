// Stand-in for the host's user principal.
package com.e1c.g5rt.appengine.core.variant.shared.identity;

public interface IPrincipal {
    /** User name within the accounts service that vouches for it. */
    record Identity(String name, String accountsService) {
    }

    Identity identity();

    String presentation();
}
