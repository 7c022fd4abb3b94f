/*
 * Hands out per-object read and write locks keyed by UUID. Each id maps to one
 * ReentrantReadWriteLock, created on the first request and kept in a concurrent map. Each acquire
 * call blocks until the lock is taken, then returns a ManagedResource whose close releases it.
 * Callers must close that resource on the thread that acquired it, because a
 * ReentrantReadWriteLock lock can only be unlocked by its owning thread.
 */
package com.e1c.g5rt.ans.core.runtime.internal;

import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.utils.ManagedResource;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import javax.inject.Inject;

public class ObjectLockManager implements ObjectLookup
{
    @Inject
    public ObjectLockManager()
    {
    }

    private ConcurrentHashMap<UUID, ReadWriteLock> locks = new ConcurrentHashMap<>();

    @Override
    public ManagedResource acquireWriteLock(UUID id)
    {
        // acquireWriteLock takes the exclusive write lock, while acquireReadLock takes the shared
        // read lock.
        return acquireLock(id, ReadWriteLock::writeLock);
    }

    @Override
    public ManagedResource acquireReadLock(UUID id)
    {
        return acquireLock(id, ReadWriteLock::readLock);
    }

    private ManagedResource acquireLock(UUID id, Function<ReadWriteLock, Lock> f)
    {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for the same id
        // share one lock instance.
        ReadWriteLock l = locks.computeIfAbsent(id, k -> new ReentrantReadWriteLock());

        ObjectLock ol = new ObjectLock(f.apply(l));
        // The lock is taken before the resource is returned, so each close pairs with exactly one
        // lock call.
        ol.acquire();

        return ol;
    }

    public static class ObjectLock implements ManagedResource
    {
        private final Lock l;

         public ObjectLock(Lock l)
        {
            this.l = l;
        }

        public void acquire()
        {
            l.lock();
        }

        @Override
        public void close()
        {
            l.unlock();
        }
    }
}
