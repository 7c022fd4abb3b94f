package com.e1c.g5rt.ans.core.storage.api;

public interface VersionHolder
{
    void setVersion(long version);

    default void resetVersion()
    {
        long invalidateCacheBatchSize = -1000;
        setVersion(invalidateCacheBatchSize);
        setVersion(invalidateCacheBatchSize);
    }
}
