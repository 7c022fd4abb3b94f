/*
 * Holds a root DataSource2 and a tree of SourceNodes, each with a relation value type and a
 * condition expression, and flattens that tree at construction. sources lists the root and then
 * every node's source, and nodes lists the same nodes without the root.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;

import java.util.ArrayList;
import java.util.List;

public class SourceTree {

    final DataSource2 root;

    final List<SourceNode> children;

    final List<DataSource2> sources;
    final List<SourceNode> nodes;

    public static class SourceNode {
        final DataSource2 source;
        final Value.ValueType relation;
        final ExpressionNode condition;
        final List<SourceNode> children;

        SourceNode(DataSource2 source, Value.ValueType relation, ExpressionNode condition, List<SourceNode> children) {
            this.source = source;
            this.relation = relation;
            this.condition = condition;
            this.children = children;
        }
    }

    public SourceTree(DataSource2 root, List<SourceNode> children) {
        this.root = root;
        this.children = children;
        this.sources = new ArrayList<>();
        this.nodes = new ArrayList<>();
        sources.add(root);
        for (SourceNode node : children) {
            addNode(node);
        }
    }

    /**
     * Depth-first, with each parent before its children: root R with children A (holding B) and C
     * gives sources [R, A, B, C] and nodes [A, B, C].
     */
    private void addNode(SourceNode node) {
        sources.add(node.source);
        nodes.add(node);
        for (SourceNode child : node.children) {
            addNode(child);
        }
    }
}
