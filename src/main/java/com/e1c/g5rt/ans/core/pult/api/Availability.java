/*
 * Outcome of a pult availability check, as returned by PultClient.getAvailability.
 */
package com.e1c.g5rt.ans.core.pult.api;

public enum Availability
{
    UNKNOWN,
    AVAILABLE,
    NOT_AVAILABLE
}
