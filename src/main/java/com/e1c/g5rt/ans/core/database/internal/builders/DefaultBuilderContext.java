/*
 * Builder state for one query that hands out parameter names and tracks joins and substitutions.
 * Reference ids and epoch-second times are interned in the shared BuildContext, and each new one
 * receives the next refN or timeN name plus an args entry. Joins are kept both keyed by their
 * description and in a set. The table cache map is exposed for callers to fill. Substitutions are
 * deduplicated against a definitions list supplied from outside, and each use is recorded until
 * reset clears the record. setBuilderFactory must be called before getFieldVisitor or
 * registerSubstitution, because both use the factory it stores.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.LevelPath;
import com.e1c.g5rt.ans.core.database.internal.PlaceholderFactory;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.Substitution;
import com.e1c.g5rt.ans.core.database.internal.SubstitutionList;
import com.e1c.g5rt.ans.core.database.internal.TableLookup;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

public final class DefaultBuilderContext implements BuilderContext {
    private final TableLookup metadata;
    private final BuildContext buildContext;
    private final Map<String, String> extensionIds;
    private final Random random;
    /**
     * Keyed by Value.describe(), so a later join with the same description replaces the earlier
     * one.
     */
    private final Map<String, Value> joinsByAlias = new HashMap<>();
    /**
     * Joins added in bulk; duplicates collapse by Value equality.
     */
    private final Set<Value> joinSet = new HashSet<>();
    private final Map<String, LevelPath> tableCache = new HashMap<>();
    private final DataSource2 dataSource;
    private final Integer requestTime;
    /**
     * Not final; it stays null until setBuilderFactory is called.
     */
    private QueryBuilderFactory exprFactory;
    /**
     * The caller's list is mutated in place, so definitions persist across reset and can be shared
     * with other contexts that hold the same list.
     */
    private final List<Substitution> definitions;
    /**
     * The definitions used since the last reset, in call order; an entry can appear more than
     * once.
     */
    private final List<Substitution> usedDefinitions = new ArrayList<>();

    public DefaultBuilderContext(TableLookup metadata, BuildContext buildContext, Map<String, String> extensionIds,
                          Random random, DataSource2 dataSource, List<Substitution> definitions, Integer requestTime) {
        this.metadata = metadata;
        this.buildContext = buildContext;
        this.extensionIds = extensionIds;
        this.random = random;
        this.dataSource = dataSource;
        this.definitions = definitions;
        this.requestTime = requestTime;
    }

    @Override
    public TableLookup getMetadata() {
        return this.metadata;
    }

    @Override
    public BuildContext getBuildContext() {
        return this.buildContext;
    }

    @Override
    public Map<String, Value> getJoinsByAlias() {
        return this.joinsByAlias;
    }

    @Override
    public Set<Value> getJoinSet() {
        return this.joinSet;
    }

    @Override
    public Map<String, LevelPath> getTableCache() {
        return this.tableCache;
    }

    @Override
    public FieldVisitor getFieldVisitor() {
        // Returns a new QueryFieldBuilder on each call, built with the factory current at that
        // moment.
        return new QueryFieldBuilder(this.exprFactory, random, this.dataSource, this.extensionIds);
    }

    @Override
    public String registerReferenceParameter(String reference, @Nullable String presentation) {
        // Interns reference ids: the first new id becomes ref0 and the next ref1, and a repeated
        // id gets its earlier name back without advancing the counter.
        String ref = this.buildContext.guidsToNames.get(reference);
        if (ref == null) {
            // The post-increment hands out the current counter value and then moves it forward, so
            // names start at ref0.
            ref = "ref" + this.buildContext.refCounter++;
            this.buildContext.guidsToNames.put(reference, ref);
            // The presentation may be null and is stored as given.
            this.buildContext.refIdToPresentation.put(ref, presentation);
            this.buildContext.args.put(ref, reference);
        }
        return ref;
    }

    @Override
    public void setCurrentDate(String currentDate) {
        // Overwrites any earlier current date, so only the last value set reaches args.
        this.buildContext.args.put("currentDate", currentDate);
    }

    @Override
    public String registerTimeParameter(long time) {
        // Interns times the same way: with a fresh context, time 0 becomes time0, with the
        // argument "date:0" and the presentation "1970-01-01T00:00".
        String ref = this.buildContext.timesToNames.get(time);
        if (ref == null) {
            ref = "time" + this.buildContext.timeCounter++;
            this.buildContext.timesToNames.put(time, ref);
            this.buildContext.timeIdToPresentation.put(ref, formatTime(time));
            this.buildContext.args.put(ref, "date:" + Long.toString(time));
        }
        return ref;
    }

    @Override
    public void addJoin(Value value) {
        this.joinsByAlias.put(value.describe(), value);
    }

    @Override
    public void addJoins(Collection<Value> values) {
        this.joinSet.addAll(values);
    }

    @Override
    public String assignTempTableName(List<SelectBuilder> rows) {
        // The naming is delegated to the TempTableNamer shared in BuildContext, so names stay
        // consistent across every context that uses the same BuildContext.
        return this.buildContext.textWriter.assignName(rows);
    }

    @Override
    public Integer getRequestTime() {
        return this.requestTime;
    }

    @Override
    public void setBuilderFactory(QueryBuilderFactory builderFactory) {
        this.exprFactory = builderFactory;
    }

    @Override
    public List<Substitution> getUsedSubstitutions() {
        return this.usedDefinitions;
    }

    @Override
    public Expression registerSubstitution(ExpressionWithType aggregate, Expression from, Expression to) {
        String alias;
        // A substitution without a to expression keeps the data source's own alias as its source.
        RawSql source = dataSource.getAlias();
        Substitution substitution = new Substitution(aggregate, from, to);
        // Добавление (или получение добавленного)
        if (!this.definitions.contains(substitution)) {
            // The alias is taken from the size before the add, so the first new substitution is
            // DF0 and the second DF1.
            alias = "DF" + this.definitions.size();
            substitution.setAlias(alias);
            this.usedDefinitions.add(substitution);
            this.definitions.add(substitution);
            if (Objects.nonNull(to)) {
                // The group index is looked up in the list that already includes the new
                // substitution.
                SubstitutionList substitutions = new SubstitutionList(this.definitions, null);
                int index = substitutions.indexOfGroup(to);
                // The index moves up by one unless the list has a null-source entry; for example,
                // group index 2 becomes placeholder 3 when no null source exists.
                if (!substitutions.hasNullSource()) {
                    index++;
                }
                source = PlaceholderFactory.createPlaceholder(index);
            }

            // The chosen source is stored on the substitution so that later lookups of an equal
            // substitution reuse it.
            substitution.setExpression(source);
        } else {
            // An existing definition supplies its alias and source, and it is recorded as used
            // again on every call.
            Substitution sub = this.definitions.get(this.definitions.indexOf(substitution));
            alias = sub.getAlias();
            source = sub.getExpression();
            this.usedDefinitions.add(sub);
        }

        // Throws NullPointerException if setBuilderFactory has not been called.
        Expression ref = this.exprFactory.makeRef(source, alias);
        if (substitution.getFrom() == null) {
            return ref;
        } else {
            // A substitution with a from bound is returned as a coalesce of the column and a 0
            // literal.
            return this.exprFactory.makeCoalesce(List.of(ref, this.exprFactory.makeInt(0)));
        }
    }

    @Override
    public void reset() {
        // Clears only the used record; definitions, joins, the table cache and the BuildContext
        // counters are kept.
        this.usedDefinitions.clear();
    }

    private String formatTime(long time) {
        // Treats the value as whole epoch seconds and renders it as a UTC local date-time string.
        // LocalDateTime.toString leaves out seconds when they are zero.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(time, 0), ZoneOffset.UTC).toString();
    }
}
