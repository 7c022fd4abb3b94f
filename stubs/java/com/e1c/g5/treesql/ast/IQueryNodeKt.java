// Stand-in for the host query engine's AST walking helpers.
package com.e1c.g5.treesql.ast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public final class IQueryNodeKt {
    private IQueryNodeKt() {
    }

    /** Pre-order walk from {@code root}; the children of a node are visited when {@code descend} accepts it. */
    public static Iterator<IQueryNode> lightNodeIterator(IQueryNode root, Predicate<? super IQueryNode> descend) {
        Deque<IQueryNode> stack = new ArrayDeque<>();
        stack.push(root);
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return !stack.isEmpty();
            }

            @Override
            public IQueryNode next() {
                IQueryNode node = stack.pop();
                if (descend.test(node)) {
                    List<IQueryNode> children = node.children();
                    for (int i = children.size() - 1; i >= 0; i--) {
                        stack.push(children.get(i));
                    }
                }
                return node;
            }
        };
    }
}
