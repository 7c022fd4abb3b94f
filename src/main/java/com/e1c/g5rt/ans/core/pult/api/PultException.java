package com.e1c.g5rt.ans.core.pult.api;

/**
 * Исключение, возникающее при работе с пультом
 */
public class PultException extends Exception
{
    /**
     * Keeps the original exception as the cause.
     */
    public PultException(Exception exception)
    {
        super(exception);
    }

    public PultException(String message)
    {
        super(message);
    }
}
