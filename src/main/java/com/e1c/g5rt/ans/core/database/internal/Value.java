/*
 * Describes one joined source through a SourceHolder, a join kind and an expression;
 * AstFactory.makeJoins takes a collection of these. Each ValueType constant holds one join keyword
 * term from SqlFragments, or a second one as well. streamComponents yields the terms in that order
 * and skips a missing second term.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.BilingualTerm;

import java.util.Objects;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

public interface Value {

    enum ValueType {
        /**
         * Single-term constants leave elseValue null, and streamComponents filters it out. For
         * example, ri yields rightJoinKeyword and then rightOuterJoinKeyword, while ro yields only
         * rightOuterJoinKeyword.
         */
        fi(SqlFragments.innerJoinKeyword),
        ri(SqlFragments.rightJoinKeyword, SqlFragments.rightOuterJoinKeyword),
        li(SqlFragments.leftJoinKeyword, SqlFragments.leftOuterJoinKeyword),
        fo(SqlFragments.fullJoinKeyword, SqlFragments.fullOuterJoinKeyword),
        ro(SqlFragments.rightOuterJoinKeyword),
        lo(SqlFragments.leftOuterJoinKeyword);

        ValueType(BilingualTerm value) {
            this(value, null);
        }

        ValueType(BilingualTerm value, @Nullable BilingualTerm elseValue) {
            this.value = value;
            this.elseValue = elseValue;
        }

        private final BilingualTerm value;
        private final BilingualTerm elseValue;

        public Stream<BilingualTerm> streamComponents() {
            return RefStreams.of(value, elseValue).filter(Objects::nonNull);
        }
    }

    /**
     * Text form taken from the joined source; fails if getSource returns null.
     */
    default String describe() {
        return getSource().toString();
    }

    ValueType getJoinKind();

    SourceHolder getSource();

    Expression getExpression();
}
