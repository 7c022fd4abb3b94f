package com.e1c.g5rt.ans.core.runtime.api;

import com.e1c.g5rt.ans.core.utils.ManagedResource;

import java.util.UUID;

/**
 * Locks by UUID, with a write and a read variant.
 */
public interface ObjectLookup {

    ManagedResource acquireWriteLock(UUID resourceId);

    ManagedResource acquireReadLock(UUID resourceId);

}
