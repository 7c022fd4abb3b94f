/*
 * Parses a restricted SQL-like text into AST objects: a query made of SELECTs joined by UNION,
 * and, separately, a single join clause. Each SELECT has modifiers, a column list, a FROM source
 * with joins, WHERE and GROUP BY. Clause boundaries come from keyword searches on an uppercased
 * copy of the text, and SqlCursor rejects hits inside double quotes or open parentheses. The
 * original text is cut at the same positions to keep its case. Columns, conditions and parameters
 * are not parsed further but kept as raw text through makeVariable. Each cursor only moves
 * forward, so searches that share a cursor must run at rising positions.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder.ColumnEntry;
import com.e1c.g5rt.ans.core.database.internal.Value.ValueType;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import java8.util.J8Arrays;
import java8.util.stream.StreamSupport;

public class SqlParser {

    private static final String[] SELECT_END_KEYWORDS = SqlFragments.flattenToArray(SqlFragments.unionKeyword);

    private static final String[] ALL_KEYWORDS = SqlFragments.flattenToArray(SqlFragments.allKeyword);

    private static final String[] WHERE_KEYWORDS = SqlFragments.toPaddedArray(//
            SqlFragments.JoinTerms.of(SqlFragments.whereKeyword), //
            SqlFragments.groupByClause, //
            SqlFragments.orderByClause);

    private static final String[] FROM_KEYWORDS = SqlFragments.flattenToArray(SqlFragments.fromKeyword);

    private static final String[] GROUP_KEYWORDS = SqlFragments.toPaddedArray(//
            SqlFragments.groupByClause, //
            SqlFragments.orderByClause);

    private static final String[] ORDER_KEYWORDS = SqlFragments.toPaddedArray(SqlFragments.orderByClause);

    /**
     * Every term of every join type, with a space added on each side so a hit is a whole word; a
     * found position points at the leading space.
     */
    private static final String[] JOIN_TYPE_KEYWORDS = StreamSupport.stream(Arrays.asList(ValueType.values()))//
            .flatMap(ValueType::streamComponents)//
            .flatMap(SqlFragments.SingleTerm::expandTerm)//
            .filter(Objects::nonNull)//
            .map(term -> ' ' + term + ' ')//
            .toArray(String[]::new);

    private static final String[] AS_KEYWORDS = SqlFragments.flattenToArray(SqlFragments.asKeyword);

    // ON only
    private static final String[] ON_KEYWORDS = SqlFragments.flattenToArray(SqlFragments.onKeyword);

    /**
     * Join-type words and ON words together; parseTableSource counts them to pair each join with
     * its own ON.
     */
    private static final String[] NESTED_OPEN_KEYWORDS = StreamSupport//
            .stream(List.of(JOIN_TYPE_KEYWORDS, ON_KEYWORDS))//
            .flatMap(J8Arrays::stream)//
            .toArray(String[]::new);

    private static final String[] SPACE_DELIMITER = {" "};

    private static final String[] COMMA_DELIMITER = {","};

    private SqlParser() {
    }

    public static Query parseQuery(AstFactory astFactory, String query) {
        // Newlines and tabs become spaces because word ends are found by searching for a single
        // space.
        query = query.replace("\n", " ").replace("\t", " ");
        var cursor = new SqlCursor(query, 0);
        Query result = null;
        List<com.e1c.g5rt.ans.core.database.ast.Select.UnionItem> unionQueries = new ArrayList<>();
        boolean unionAll = false;
        int current = 0;
        do {
            // One cursor serves all members, so each union search starts after the previous one.
            int nextIdx = indexOfKeywordOutsideQuotes(query.toUpperCase(), cursor, SELECT_END_KEYWORDS, current);
            if (nextIdx == -1) {
                nextIdx = query.length();
            } else {
                // A hit ends the member one character after the match position; the rest of the
                // union keyword is stepped over below by jumping to the next space.
                nextIdx++;
            }
            Query subQuery = parseSelectClause(astFactory, query.substring(current, nextIdx));
            if (result == null) {
                result = subQuery;
            } else {
                // Members after the first are wrapped with selectAll when the union before them
                // carried ALL, else with selectDistinct.
                unionQueries.add(unionAll ? com.e1c.g5rt.ans.core.database.ast.AstFactory.selectAll(subQuery) : com.e1c.g5rt.ans.core.database.ast.AstFactory.selectDistinct(subQuery));
            }
            // At the end of the text indexOf gives -1, current becomes the length, skipSpaces
            // returns -1 and the loop stops.
            current = query.indexOf(" ", nextIdx);
            if (current == -1) {
                current = query.length();
            }
            current = skipSpaces(query, current);
            // ALL directly after the union word marks the next member as a UNION ALL part.
            if (current != -1 && startsWithAnyKeyword(query, current, ALL_KEYWORDS)) {
                unionAll = true;
                current = skipSpaces(query, skipKeyword(query, current, ALL_KEYWORDS));
            } else {
                unionAll = false;
            }
        } while (current != -1);
        return com.e1c.g5rt.ans.core.database.ast.AstFactory.createQuery(result, unionQueries);
    }

    public static Value parseJoins(AstFactory astFactory, String joins) {
        // Newlines and tabs are replaced as in parseQuery; the text must hold exactly one join,
        // which becomes one join spec.
        return parseJoin(astFactory, joins.replace("\n", " ").replace("\t", " "));
    }

    private static Query parseSelectClause(AstFactory astFactory, String query) {
        var selectBuilder = astFactory.newSelect();
        int selectIdx = skipSpaces(query, 0);
        int lastWordIdx = query.indexOf(" ", selectIdx);
        // The text must start with the select keyword followed by a space, or an
        // IllegalStateException is thrown.
        Preconditions.checkState(selectIdx != -1 && lastWordIdx != -1);
        Preconditions.checkState(SqlFragments.selectKeyword.matchesIgnoreCase(query.substring(selectIdx, lastWordIdx)));
        // The trailing space makes the last word end in a space, so indexOf(" ") always finds its
        // end.
        String paddedQuery = query + " ";
        int current;
        // Consumes leading modifier words: the allowed keyword calls setAllowed, the distinct keyword
        // calls setDistinct, and the first other word starts the column list.
        while (true) {
            current = skipSpaces(paddedQuery, lastWordIdx);
            lastWordIdx = paddedQuery.indexOf(" ", current);
            Preconditions.checkState(current != -1 && lastWordIdx != -1);
            String word = paddedQuery.substring(current, lastWordIdx);
            if (SqlFragments.allowedKeyword.matchesIgnoreCase(word)) {
                selectBuilder.setAllowed();
            } else if (!SqlFragments.distinctKeyword.matchesIgnoreCase(word)) {
                break;
            } else {
                selectBuilder.setDistinct();
            }
        }
        // One cursor for the rest of the clause; every later search below starts at a higher
        // position, which advanceTo requires.
        final var cursor = new SqlCursor(paddedQuery, current);
        final String upperPadded = paddedQuery.toUpperCase();
        int fromIdx = indexOfKeywordOutsideQuotes(upperPadded, cursor, FROM_KEYWORDS, current);
        // The added comma ends the last column for splitColumns; with no FROM, the column list
        // runs to the end of the text.
        final List<ColumnEntry> columns = splitColumns(//
                astFactory, //
                paddedQuery.substring(current, fromIdx == -1 ? paddedQuery.length() : fromIdx) + ',', //
                upperPadded.substring(current, fromIdx == -1 ? paddedQuery.length() : fromIdx) + ',');
        selectBuilder.addEntries(columns);
        SourceHolder fromSource;
        if (fromIdx != -1) {
            current = skipKeyword(upperPadded, fromIdx, FROM_KEYWORDS);
            // The FROM source ends at WHERE, GROUP BY or ORDER BY outside quotes and parentheses,
            // or at the end of the text.
            fromIdx = indexOfKeywordOutsideQuotes(upperPadded, cursor, WHERE_KEYWORDS, current);
            fromSource = parseTableSource(astFactory, paddedQuery, upperPadded, current, fromIdx == -1 ? paddedQuery.length() : fromIdx);
            selectBuilder.setFrom(fromSource);
        }
        // From here whereIdx marks the end of the next word and fromIdx the start of the next
        // clause or the end of a word; -1 in either means nothing is left.
        int whereIdx;
        if (fromIdx == -1) {
            whereIdx = fromIdx;
        } else {
            current = skipSpaces(paddedQuery, fromIdx);
            whereIdx = paddedQuery.indexOf(" ", current);
        }
        // A word other than WHERE is passed on to the GROUP check, with current still pointing at
        // it.
        if (whereIdx == -1 || !SqlFragments.whereKeyword.matchesIgnoreCase(upperPadded.substring(current, whereIdx))) {
            fromIdx = whereIdx;
        } else {
            current = skipSpaces(paddedQuery, whereIdx);
            fromIdx = indexOfKeywordOutsideQuotes(upperPadded, cursor, GROUP_KEYWORDS, current);
            // The WHERE condition is kept raw up to the GROUP BY or ORDER BY keyword, or to the
            // end.
            selectBuilder.addWhere(astFactory.makeVariable(paddedQuery.substring(current, fromIdx == -1 ? paddedQuery.length() : fromIdx)));
            if (fromIdx == -1) {
                whereIdx = fromIdx;
            } else {
                current = skipSpaces(paddedQuery, fromIdx);
                whereIdx = paddedQuery.indexOf(" ", current);
            }
        }
        if (whereIdx == -1 || !SqlFragments.groupKeyword.matchesIgnoreCase(upperPadded.substring(current, whereIdx))) {
            fromIdx = whereIdx;
        } else {
            int byIdx = skipSpaces(paddedQuery, whereIdx);
            lastWordIdx = paddedQuery.indexOf(" ", byIdx);
            Preconditions.checkState(lastWordIdx != -1);
            // GROUP must be followed by BY, otherwise the check fails.
            Preconditions.checkState(SqlFragments.byKeyword.matchesIgnoreCase(upperPadded.substring(byIdx, lastWordIdx)));
            current = skipSpaces(paddedQuery, lastWordIdx);
            int orderIdx = indexOfKeywordOutsideQuotes(upperPadded, cursor, ORDER_KEYWORDS, current);
            if (orderIdx == -1) {
                orderIdx = paddedQuery.length();
            }
            final List<Expression> groupByExpressions = new ArrayList<>();
            var groupByCursor = new SqlCursor(paddedQuery, current);
            // Splits the grouping list on commas outside quotes and parentheses. A comma past the
            // ORDER boundary, or no comma at all, ends the item at that boundary. Example: "a,
            // f(b, c)" gives "a" and "f(b, c)".
            do {
                lastWordIdx = indexOfKeywordOutsideQuotes(upperPadded, groupByCursor, COMMA_DELIMITER, current);
                if (lastWordIdx == -1 || lastWordIdx > orderIdx) {
                    lastWordIdx = orderIdx;
                }
                groupByExpressions.add(astFactory.makeVariable(paddedQuery.substring(current, lastWordIdx).stripTrailing()));
                current = skipSpaces(paddedQuery, lastWordIdx + 1);
            } while (lastWordIdx < orderIdx);
            selectBuilder.setGroupBy(groupByExpressions);
            if (orderIdx == paddedQuery.length()) {
                fromIdx = -1;
            } else {
                current = skipSpaces(paddedQuery, orderIdx);
                fromIdx = paddedQuery.indexOf(" ", current);
            }
        }
        // ORDER BY is rejected with UnsupportedOperationException, and any other word left over
        // fails the check below.
        if (fromIdx == -1 || !SqlFragments.orderKeyword.matchesIgnoreCase(upperPadded.substring(current, fromIdx))) {
            whereIdx = fromIdx;
        } else {
            throw new UnsupportedOperationException("Order by in queries");
        }
        Preconditions.checkState(whereIdx == -1);
        return selectBuilder.build();
    }

    private static Value parseJoin(AstFactory astFactory, String join) {
        join = join.strip();
        String uppercaseJoin = join.toUpperCase();
        // Takes the first ValueType, in declaration order, that has any expanded term starting the
        // uppercased join.
        var valueType = StreamSupport.stream(Arrays.asList(ValueType.values()))//
                .filter(val -> SqlFragments.expandTerms(val.streamComponents())//
                        .anyMatch(uppercaseJoin::startsWith))//
                .findFirst();
        Preconditions.checkState(valueType.isPresent(), "Join \"%s\" has unknown join type", join);
        // The last ON is taken, so ONs of joins nested in the source stay in the source text; it
        // must not be at position 0.
        int joinOnIdx = lastIndexOfAnyKeyword(uppercaseJoin, uppercaseJoin.length(), ON_KEYWORDS);
        Preconditions.checkState(joinOnIdx > 0, "Join \"%s\" has no ON statement", join);
        final String exactJoinType = SqlFragments.expandTerms(valueType.get().streamComponents())//
                .filter(uppercaseJoin::startsWith)//
                .findFirst()//
                .get();
        // The source starts one character after the join-type term, past the space that separates
        // them, and ends at the ON.
        String sourceText = join.substring(exactJoinType.length() + 1, joinOnIdx);
        String condition = join.substring(skipKeyword(uppercaseJoin, joinOnIdx, ON_KEYWORDS));
        SourceHolder joinedSource = parseTableSource(astFactory, sourceText, sourceText.toUpperCase(), 0, sourceText.length());
        return SimpleJoinSpec.create(joinedSource, valueType.get(), astFactory.makeVariable(condition));
    }

    private static SourceHolder parseVirtualTable(AstFactory astFactory, String tableText, @Nullable String alias) {
        // Text with no parenthesis is a plain table name with no parameters.
        int parenIdx = tableText.indexOf('(');
        final String tableName;
        final List<Expression> parameters;
        if (parenIdx == -1) {
            tableName = tableText;
            parameters = Collections.emptyList();
        } else {
            tableName = tableText.substring(0, parenIdx);
            parameters = new ArrayList<>();
            // Parameters are split on commas outside quotes and nested parentheses and kept
            // unstripped. Example: "T(a, b)" gives name "T" and parameters "a" and " b"; "T()"
            // gives one empty parameter.
            Preconditions.checkState(tableText.charAt(tableText.length() - 1) == ')', "Virtual table can't be parsed");
            int startParen = parenIdx + 1;
            var cursor = new SqlCursor(tableText, startParen);
            do {
                parenIdx = indexOfKeywordOutsideQuotes(tableText, cursor, COMMA_DELIMITER, startParen);
                if (parenIdx == -1) {
                    // With no comma left, the last parameter ends just before the closing
                    // parenthesis, and startParen then reaches the length and ends the loop.
                    parenIdx = tableText.length() - 1;
                }
                parameters.add(astFactory.makeVariable(tableText.substring(startParen, parenIdx)));
                startParen = parenIdx + 1;
            } while (startParen < tableText.length());
        }

        return astFactory.makeTableWith(//
                tableName, //
                parameters, //
                alias == null ? null : astFactory.makeAlias(alias.strip()));
    }

    /**
     * Skips spaces and newlines but not tabs. At the end of the text it returns -1, not the
     * length, and callers read -1 as nothing left.
     */
    private static int skipSpaces(String str, int current) {
        while (current < str.length() && (str.charAt(current) == ' ' || str.charAt(current) == '\n')) {
            ++current;
        }
        return current >= str.length() ? -1 : current;
    }

    /**
     * Returns the earliest position at or after from of any entry in strs that lies outside quotes
     * and parentheses, or -1. When the nearest hit is inside, only that keyword is searched again
     * from one past the hit, and the nearest is chosen again. The cursor moves to each candidate,
     * so no candidate may lie before its current position.
     */
    private static int indexOfKeywordOutsideQuotes(String str, SqlCursor cursor, String[] strs, int from) {
        final int[] idx = new int[strs.length];
        for (int i = 0; i < strs.length; ++i) {
            idx[i] = str.indexOf(strs[i], from);
        }
        int keywordIdx = -1;
        do {
            if (keywordIdx != -1) {
                idx[keywordIdx] = str.indexOf(strs[keywordIdx], from + 1);
                keywordIdx = -1;
            }
            for (int i = 0; i < strs.length; ++i) {
                if (idx[i] != -1 && (keywordIdx == -1 || idx[i] < idx[keywordIdx])) {
                    keywordIdx = i;
                }
            }
            if (keywordIdx == -1) {
                return -1;
            }
            from = idx[keywordIdx];
            cursor.advanceTo(from);
        } while (
            cursor.hasOpenParen() // test at ... > 3 (coice: 1, 2)
                || cursor.isInQuotes() // "goo (b" bar
        );
        return from;
    }

    private static boolean startsWithAnyKeyword(String str, int idx, String[] keywords) {
        return indexOfKeywordIgnoreCase(str, idx, keywords) != -1;
    }

    private static int skipKeyword(String str, int idx, String[] keywords) {
        int i = indexOfKeywordIgnoreCase(str, idx, keywords);
        if (i == -1) {
            throw new IllegalStateException("None of the strings is present");
        }
        // Position just after the matched keyword.
        return idx + keywords[i].length();
    }

    /**
     * Returns the index in the keywords array, not a text position; when several entries match,
     * the first in array order wins.
     */
    private static int indexOfKeywordIgnoreCase(String str, int idx, String[] keywords) {
        for (int i = 0; i < keywords.length; ++i) {
            String keyword = keywords[i];
            if (idx + keyword.length() > str.length()) {
                continue;
            }
            if (str.substring(idx, idx + keyword.length()).equalsIgnoreCase(keyword)) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOfAnyKeyword(String str, int endIndex, String[] keywords) {
        // Greatest start position at or before endIndex among all keywords, or -1 when none
        // occurs.
        return J8Arrays.//
            stream(keywords)//
            .mapToInt(keyword -> str.lastIndexOf(keyword, endIndex))//
            .filter(idx -> idx != -1)//
            .max()//
            .orElse(-1);
    }

    // Splits a comma-terminated select list into columns with optional aliases
    private static List<ColumnEntry> splitColumns(AstFactory astFactory, String selectBody, String selectBodyUpper) {
        // Each call takes the first column and recurses on the rest; the first comma outside
        // quotes and parentheses ends it. Example: "a AS x, f(b, c)," gives column a with alias x,
        // then f(b, c) with no alias, then an empty rest ends the recursion.
        var cursor = new SqlCursor(selectBody, 0);
        int commaIdx = 0;
        List<ColumnEntry> list = new ArrayList<>();
        do {
            commaIdx = selectBody.indexOf(',', commaIdx + 1);
            if (commaIdx == -1) {
                break;
            }
            cursor.advanceTo(commaIdx);
        } while (cursor.isInQuotes() || cursor.hasOpenParen());
        if (commaIdx == -1) {
            return list;
        }
        // An AS inside quotes or parentheses belongs to the expression and is ignored, and the
        // column then has no alias.
        int asIdx = lastIndexOfAnyKeyword(selectBodyUpper, commaIdx, AS_KEYWORDS);
        if (asIdx != -1) {
            var asCursor = new SqlCursor(selectBody, 0);
            asCursor.advanceTo(asIdx);
            if (asCursor.isInQuotes() || asCursor.hasOpenParen()) {
                asIdx = -1;
            }
        }
        final String column;
        final String alias;
        if (asIdx == -1) {
            column = selectBody.substring(0, commaIdx);
            alias = null;
        } else {
            column = selectBody.substring(0, asIdx);
            alias = selectBody.substring(skipKeyword(selectBodyUpper, asIdx, AS_KEYWORDS), commaIdx).strip();
        }
        list.add(//
            new ColumnEntry(//
                astFactory.makeVariable(column.strip()), //
                alias));
        // The text after the comma is handled by a recursive call; when no comma remains, that
        // call returns an empty list.
        list.addAll(splitColumns(astFactory, selectBody.substring(commaIdx + 1), selectBodyUpper.substring(commaIdx + 1)));
        return list;
    }

    private static SourceHolder parseTableSource(AstFactory astFactory, String str, String uppercaseStr, int from, int to) {
        str = str.substring(from, to);
        uppercaseStr = uppercaseStr.substring(from, to);

        var cursor = new SqlCursor(str, 0);

        boolean isSubquery;
        String tableName;
        String alias;

        int start = skipSpaces(str, 0);
        // The first token ends at the first space outside quotes and parentheses, so a
        // parenthesised subquery is read as one token.
        int end = indexOfKeywordOutsideQuotes(uppercaseStr, cursor, SPACE_DELIMITER, start);
        if (end == -1) {
            end = str.length();
        }
        if (str.charAt(start) != '(') {
            isSubquery = false;
            tableName = str.substring(start, end);
        } else {
            // subquery
            tableName = str.substring(start + 1, end - 1);
            isSubquery = true;
        }

        start = skipSpaces(str, end);
        if (start == -1) {
            alias = null;
            end = str.length();
        } else {
            end = str.indexOf(" ", start);
            // An alias is read only after AS; without AS, end is reset to start so that word
            // begins the join list.
            if (end != -1 && SqlFragments.asKeyword.matchesIgnoreCase(uppercaseStr.substring(start, end))) {
                start = skipSpaces(str, end);
                end = str.indexOf(" ", start);
                if (end == -1) {
                    end = str.length();
                }
                alias = str.substring(start, end);
            } else {
                alias = null;
                end = start;
            }
        }

        final SourceHolder table;

        if (isSubquery) {
            table = astFactory.makeSubquerySource(parseQuery(astFactory, tableName), astFactory.makeAlias(alias));
        } else {
            table = parseVirtualTable(astFactory, tableName, alias);
        }

        start = skipSpaces(str, end);
        List<Value> joins = new ArrayList<>();
        while (start != -1) {
            // onCount starts at 1 for the join at start. Each further join word adds one and each
            // ON subtracts one, so the count reaches zero at the ON of this join. Example: one
            // nested join before the join's own ON counts 1, 2, 1, 0.
            int onCount = 1;
            int nextIdx = start;
            do {
                nextIdx = indexOfKeywordOutsideQuotes(uppercaseStr, cursor, NESTED_OPEN_KEYWORDS, nextIdx + 1);
                Preconditions.checkState(nextIdx != -1, "Illegal from \"%s\"", str.substring(start));
                nextIdx = skipSpaces(str, nextIdx);
                if (SqlFragments.onKeyword.matchesIgnoreCase(uppercaseStr.substring(nextIdx, uppercaseStr.indexOf(" ", nextIdx)))) {
                    --onCount;
                } else {
                    ++onCount;
                }
            } while (onCount != 0);

            // This join's text ends where the next join-type word starts after its ON, or at the
            // end of the text.
            nextIdx = indexOfKeywordOutsideQuotes(uppercaseStr, cursor, JOIN_TYPE_KEYWORDS, nextIdx + 1);
            final Value join = parseJoin(astFactory, str.substring(start, nextIdx == -1 ? str.length() : nextIdx));
            joins.add(join);

            nextIdx = nextIdx == -1 ? -1 : skipSpaces(str, nextIdx);
            start = nextIdx;
        }
        if (!joins.isEmpty()) {
            // Joins are attached to the first table through mergeSources; a source without joins
            // is returned on its own.
            return astFactory.mergeSources(table, astFactory.makeJoins(joins));
        }
        return table;
    }

    /**
     * Scans forward over the text and tracks double-quote state and parenthesis depth for the
     * characters before the current position.
     */
    public static class SqlCursor {

        private final String text;

        private int position;

        private boolean inQuotes = false;

        private int parenDepth = 0;

        public SqlCursor(String text, int position) {
            this.text = text;
            this.position = position;
        }

        public void advanceTo(int target) {
            // Moving backwards fails the argument check, so a cursor can only follow rising
            // positions.
            Preconditions.checkArgument(this.position <= target);

            while (this.position < target) {
                if (this.text.charAt(this.position) == '"') {
                    this.inQuotes = !this.inQuotes;
                }

                // Parentheses inside quotes are not counted, so in "goo (b" the bracket opens
                // nothing.
                if (!this.inQuotes) {
                    if (this.text.charAt(this.position) == '(') {
                        ++this.parenDepth;
                    } else if (this.text.charAt(this.position) == ')') {
                        --this.parenDepth;
                    }
                }

                ++this.position;
            }
        }

        public boolean isInQuotes() {
            return this.inQuotes;
        }

        public boolean hasOpenParen() {
            // Any nonzero depth counts, including a negative one after an extra closing
            // parenthesis.
            return this.parenDepth != 0;
        }
    }
}
