/*
 * Yields increasing ints from 1: next returns the current value, then increments it.
 */
package com.e1c.g5rt.ans.core.storage.internal;

public class SequenceCounter {
    private int sequence = 1;

    public int next() {
        return sequence++;
    }
}
