/*
 * Builds ObjectSelector conditions for Storage reads and deletes: by id, by field values, or all
 * objects. It also combines selectors by intersection or union, and because those take and return
 * selectors, conditions can be nested.
 */
package com.e1c.g5rt.ans.core.storage.api;

public interface SelectorFactory
{
    public ObjectSelector selectIds(String... ids);

    ObjectSelector selectId(String id);

    public ObjectSelector selectByField(String fieldName, String... fieldValues);

    public ObjectSelector selectFieldValue(String fieldname, String fieldValue);

    public ObjectSelector selectAll();

    public ObjectSelector intersect(ObjectSelector... objectSelectors);

    public ObjectSelector union(ObjectSelector... selectors);
}
