/*
 * Wraps the substitutions of one query and answers lookups over them: which substitutions carry a
 * binding for a given field index and kind, and how they group by replacement expression. The
 * groups are computed on first use and then cached, so a later change to the list is not reflected
 * in them. addSourceExpression registers a source aggregate with the builder's context and falls
 * back to a sum of zero when the list is empty.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class SubstitutionList {

    private List<Substitution> substitutions;
    private LinkedHashMap<Expression, List<Substitution>> groups;
    private QueryBuilderFactory builder;

    public SubstitutionList(final List<Substitution> substitutions, QueryBuilderFactory builder) {
        this.substitutions = substitutions;
        this.builder = builder;
    }

    public List<Substitution> getSubstitutions() {
        return substitutions;
    }

    /**
     * With no substitutions, a sum of the integer 0 typed "number" is registered. If any
     * substitution lacks a from expression, nothing is registered. Otherwise the first
     * substitution's source is used, so list order decides which aggregate is registered.
     */
    public void addSourceExpression() {
        if (substitutions.isEmpty()) {
            var defaultExpression = builder.makeSum(builder.makeInt(0));
            builder.getContext().registerSubstitution(
                new ExpressionWithType(defaultExpression, "number"),
                null,
                null
            );
            return;
        }
        if (hasNullSource()) {
            return;
        }
        builder.getContext().registerSubstitution(substitutions.get(0).getSource(), null, null);
    }

    /**
     * Keeps, in list order, each substitution with at least one binding whose index and kind both
     * match; an empty result means there is no match.
     */
    public List<Substitution> findBindings(final int index, final FieldKind kind) {
        return StreamSupport.stream(substitutions)
            .filter(x -> StreamSupport.stream(x.getBindings())
                .filter(y -> y.getIndex() == index && y.getKind() == kind)
                .findAny()
                .orElse(null) != null
            )
            .collect(Collectors.toList());

    }

    /**
     * Takes the first result of findBindings, so among several matches the earliest substitution
     * in the list wins.
     */
    public Optional<Substitution> findBinding(final int index, final FieldKind kind) {
        final var allSuitable = findBindings(index, kind);
        return allSuitable.size() > 0
            ? Optional.of(allSuitable.get(0))
            : Optional.empty();

    }

    public LinkedHashMap<Expression, List<Substitution>> getGroups() {
        if (groups == null) {
            groups = groupByTo(substitutions);
        }
        return groups;
    }

    /**
     * Positions follow the map's insertion order, and -1 means source is not a key. Null is a
     * valid key when some substitution has no replacement.
     */
    public int indexOfGroup(Expression source) {
        int i = 0;
        for (var key : getGroups().keySet()) {
            if (Objects.equals(key, source)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * An index out of range, including a negative one, returns a new empty list instead of
     * throwing.
     */
    public List<Substitution> getGroup(int index) {
        int i = 0;
        for (var key : getGroups().keySet()) {
            if (i == index) {
                return getGroups().get(key);
            }
            i++;
        }
        return new ArrayList<>();
    }

    public boolean hasNullSource() {
        for (var substitution : substitutions) {
            if (substitution.getFrom() == null) {
                return true;
            }
        }
        return false;
    }


    /**
     * The null key is put in first so that substitutions without a replacement form the first
     * group, and it is removed again if no substitution has a null target. For example, targets A,
     * null, A, B give null:[2nd], A:[1st, 3rd], B:[4th], while targets A, B give A then B.
     */
    public LinkedHashMap<Expression, List<Substitution>> groupByTo(List<Substitution> substitutions) {
        var result = new LinkedHashMap<Expression, List<Substitution>>() {
            {
                put(null, new ArrayList<>());
            }
        };

        substitutions.forEach(s -> {
            List<Substitution> group = result.getOrDefault(s.getTo(), new ArrayList<>());
            group.add(s);
            result.put(s.getTo(), group);
        });
        if (result.get(null).size() == 0) {
            result.remove(null);
        }
        return result;
    }

}
