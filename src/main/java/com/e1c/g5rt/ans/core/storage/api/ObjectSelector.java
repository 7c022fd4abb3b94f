/*
 * Marker type for a query condition that SelectorFactory produces and Storage consumes.
 */
package com.e1c.g5rt.ans.core.storage.api;

public interface ObjectSelector
{
}
