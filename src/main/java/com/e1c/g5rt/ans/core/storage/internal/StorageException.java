/*
 * Unchecked exception for storage failures that keeps a message and its underlying cause.
 */
package com.e1c.g5rt.ans.core.storage.internal;

public class StorageException extends RuntimeException{
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
