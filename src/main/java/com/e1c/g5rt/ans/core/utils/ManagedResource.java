package com.e1c.g5rt.ans.core.utils;

/**
 * A marker interface to indicate that objects of the inherited type are "managed". This means that calling
 * {@link AutoCloseable#close()} is essential to the correct usage of such an object and should be done as soon
 * as the object is no longer needed / used.
 * <p>Under the hood, it also implements {@link AutoCloseable}, but the {@link #close()} method does not throw
 * any checked exception.
 */
public interface ManagedResource extends AutoCloseable
{
	/**
	 * {@inheritDoc}
	 * <p>This method should be invoked exactly once for a {@link ManagedResource} as soon as you don't
	 * need that object any more. Note that it is declared as a non-throwing method, just like
	 * {@link Runnable#run()}.
	 */
	@Override
	void close();
}
