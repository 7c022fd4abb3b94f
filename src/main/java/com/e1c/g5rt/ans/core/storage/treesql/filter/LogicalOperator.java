/*
 * Operators CompositeFilter uses to join its filters' expressions; visible only inside this
 * package.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

enum LogicalOperator {
    and,
    or
}
