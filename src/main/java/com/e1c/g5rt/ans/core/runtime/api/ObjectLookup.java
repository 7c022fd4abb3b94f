package com.e1c.g5rt.ans.core.runtime.api;

import com.e1c.g5rt.ans.core.utils.ManagedResource;

import java.util.UUID;

/**
 * Resource lookup by UUID, with a find and a get variant.
 */
public interface ObjectLookup {

    ManagedResource findById(UUID resourceId);

    ManagedResource getById(UUID resourceId);

}
