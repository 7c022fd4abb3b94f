/*
 * Adds a flush step to a background job provider. StorageBindingModule binds this interface to
 * GarbageCollectionScheduler.
 */
package com.e1c.g5rt.ans.core.storage.api;

import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;

public interface RequestScopedStorage extends BackgroundJobProvider
{
    void flush();
}
