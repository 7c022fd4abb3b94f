// Stand-in for the host's three-argument consumer.
package com.e1c.g5rt.utils.common;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
