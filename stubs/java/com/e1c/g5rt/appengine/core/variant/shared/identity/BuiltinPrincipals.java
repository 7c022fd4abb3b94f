// Stand-in for the host's built-in principals (the anonymous user).
package com.e1c.g5rt.appengine.core.variant.shared.identity;

public final class BuiltinPrincipals {
    private static final IPrincipal ANONYMOUS = new IPrincipal() {
        private final Identity identity = new Identity("anonymous", "builtin");

        @Override
        public Identity identity() {
            return identity;
        }

        @Override
        public String presentation() {
            return "anonymous";
        }
    };

    private BuiltinPrincipals() {
    }

    public static IPrincipal anonymous() {
        return ANONYMOUS;
    }
}
