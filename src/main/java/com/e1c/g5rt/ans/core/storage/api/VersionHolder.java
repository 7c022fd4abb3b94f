/*
 * Lets callers start a collection pass with a retention given in milliseconds. collectNow runs
 * collect twice in a row with the same fixed negative retention.
 */
package com.e1c.g5rt.ans.core.storage.api;

public interface VersionHolder
{
    void collect(long trashRetentionMs);

    default void collectNow()
    {
        long trashRetentionMs = -1000;
        collect(trashRetentionMs);
        collect(trashRetentionMs);
    }
}
