/*
 * Builds a select over a hierarchical path's table whose columns follow "Родитель" chains to
 * chosen levels, plus references into that select. toReference and addLevel collect the levels,
 * and they must be in place before buildSelect, which emits one CASE column per collected level
 * and then a "Ссылка" column; toExpression equates value with levelRef."Ссылка".
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Locale2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;

import java.util.ArrayList;
import java.util.List;

public class LevelPath {

    public static final String LEVEL_PREFIX = "Уровни_";

    private final AstFactory factory;

    /**
     * Distinct levels in first-added order, each between 1 and depth; buildSelect emits the level
     * columns in this order.
     */
    private final ArrayList<Integer> levels;
    private final int depth;
    private final String path;
    private final RawSql levelRef;
    private final Expression value;
    private final Locale2 config;

    public LevelPath(AstFactory factory, Locale2 config, String path, int depth, Expression value, int index) {
        this.factory = factory;
        this.path = path;
        this.depth = depth;
        this.levels = new ArrayList<>();
        this.value = value;

        this.config = config;

        // The level reference is named after the last dotted segment, e.g. path "a.b.Group" gives
        // "Уровни_Group", and a further anchor on the same path with index 1 gives "Уровни_Group1".
        final String[] split = this.path.split("\\.");
        this.levelRef = factory.makeAlias(LEVEL_PREFIX + split[split.length - 1] + (index == 0 ? "" : index));
    }

    /**
     * Parses the level from the text after the localized hierarchy term, e.g. "T2" with term T
     * records level 2; a non-numeric tail throws NumberFormatException.
     */
    public Expression toReference(String val) {
        final String[] split = val.split(TermRegistry.hierarchyTerm.localized(config));
        addLevel(Integer.parseInt(split[split.length - 1]));
        return factory.makeRef(levelRef, val);
    }

    /**
     * With depth 3, adding 2, 2, 0 and 5 keeps only [2].
     */
    public void addLevel(int level) {
        if (level <= 0) return;

        if (level <= depth && !levels.contains(level)) {
            levels.add(level);
        }
    }

    public static boolean isLevelPath(String path) {
        return TermRegistry.hierarchyTerm.startsWithKnownPrefix(path);
    }

    public RawSql getLevelRef() {
        return levelRef;
    }

    public SelectBuilder buildSelect(AstFactory factory) {
        return buildLevels(factory, path, depth, levels);
    }

    public Expression toExpression() {
        return factory.makeEqual(
            List.of(
                value,
                factory.makeRef(levelRef, "Ссылка")
            ));
    }

    /**
     * Nesting 3 gives Родитель.Родитель.Родитель; any nesting below 2 gives a single Родитель.
     */
    private Expression parentChain(AstFactory factory, int nesting) {
        Expression e = factory.makeRef(null, "Родитель");

        for (int i = 1; i < nesting; i++) {
            e = factory.makeDot(e, "Родитель");
        }

        return e;
    }

    private Expression parentChainAt(AstFactory factory, int level, int depth) {
        return parentChain(factory, level - depth + 2);
    }

    /**
     * Levels up to irLevel give the row's own "Ссылка", deeper ones a chain of level - irLevel
     * links.
     */
    private Expression rootRef(AstFactory factory, int level, int irLevel) {
        if (irLevel == level || level < irLevel) {
            return factory.makeRef(null, "Ссылка");
        }

        return parentChain(factory, level - irLevel);
    }
    private Expression wrapWithParent(AstFactory factory, int level, Expression condition) {
        return factory.makeEqual(List.of(
            parentChain(factory, level),
            condition
        ));
    }

    /**
     * buildLevels passes level = depth - 1, so the branches test chains of 1 to depth links in
     * order. E.g. depth 3, ir 2: chains of 1 and 2 give "Ссылка", a chain of 3 gives Родитель, and
     * the ELSE is a chain of depth - ir + 1 = 2 links. The column is named the localized term plus
     * irLevel.
     */
    private SelectBuilder.ColumnEntry buildLevelColumn(AstFactory factory, Expression field, int irLevel, int level) {
        var list = new ArrayList<Case.WhenBranch>();
        for (int i = 1; i <= level + 1; i++) {
            list.add(new Case.WhenBranch(wrapWithParent(factory, i, field), rootRef(factory, i, irLevel)));
        }

        var expr = factory.makeCase(list, parentChainAt(factory, level, irLevel));
        return new SelectBuilder.ColumnEntry(expr, TermRegistry.hierarchyTerm.localized(config) + Integer.toString(irLevel));
    }

    private <SelectStatement, IQueryToG5> SelectBuilder buildLevels(AstFactory factory, String path, int depth, ArrayList<Integer> levels) {
        // No collected levels give an empty select with no columns or source.
        if (levels.size() < 1) {
            return factory.newSelect();
        }

        var field = factory.makeEmptyRef(path);
        var group = factory.newSelect();
        group.setAllowed();

        for (var ir : levels) {
            group.addEntry(buildLevelColumn(factory, field, ir, depth - 1));
        }

        // A reference column always follows the level columns; the path's own table is the source.
        group.addEntry(new SelectBuilder.ColumnEntry(factory.makeRef(null, "Ссылка"), null));
        group.setFrom(factory.makeTable(path, (RawSql)null));

        return group;
    }

}
