/*
 * Holds the SQL keywords as terms with an English and a Russian spelling, and expands them into
 * every textual spelling a query may use. Terms with several words, such as GROUP BY, are built
 * with JoinTerms, which pairs each spelling of one word with each spelling of the next. The static
 * helpers flatten terms or term sources into string arrays, adding spaces around or after each
 * spelling so that matches fall on word boundaries.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.internal.adapters.platform.Locale2;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.google.common.base.Preconditions;

import java8.util.J8Arrays;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

class SqlFragments {

	static final TermRegistry.BilingualTerm selectKeyword = new TermRegistry.BilingualTerm("SELECT", "ВЫБРАТЬ");
	static final TermRegistry.BilingualTerm allowedKeyword = new TermRegistry.BilingualTerm("ALLOWED", "РАЗРЕШЕННЫЕ");
	static final TermRegistry.BilingualTerm distinctKeyword = new TermRegistry.BilingualTerm("DISTINCT", "РАЗЛИЧНЫЕ");
	static final TermRegistry.BilingualTerm fromKeyword = new TermRegistry.BilingualTerm("FROM", "ИЗ");
	static final TermRegistry.BilingualTerm innerJoinKeyword = new TermRegistry.BilingualTerm("INNER JOIN", "ВНУТРЕННЕЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm rightJoinKeyword = new TermRegistry.BilingualTerm("RIGHT JOIN", "ПРАВОЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm rightOuterJoinKeyword = new TermRegistry.BilingualTerm("RIGHT OUTER JOIN", "ПРАВОЕ ВНЕШНЕЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm leftJoinKeyword = new TermRegistry.BilingualTerm("LEFT JOIN", "ЛЕВОЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm leftOuterJoinKeyword = new TermRegistry.BilingualTerm("LEFT OUTER JOIN", "ЛЕВОЕ ВНЕШНЕЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm fullJoinKeyword = new TermRegistry.BilingualTerm("FULL JOIN", "ПОЛНОЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm fullOuterJoinKeyword = new TermRegistry.BilingualTerm("FULL OUTER JOIN", "ПОЛНОЕ ВНЕШНЕЕ СОЕДИНЕНИЕ");
	static final TermRegistry.BilingualTerm whereKeyword = new TermRegistry.BilingualTerm("WHERE", "ГДЕ");
	static final TermRegistry.BilingualTerm groupKeyword = new TermRegistry.BilingualTerm("GROUP", "СГРУППИРОВАТЬ");
	static final TermRegistry.BilingualTerm orderKeyword = new TermRegistry.BilingualTerm("ORDER", "УПОРЯДОЧИТЬ");
	static final TermRegistry.BilingualTerm byKeyword = new TermRegistry.BilingualTerm("BY", "ПО");

	/**
	 * Expanding gives every pairing of the spellings of the two words, mixed-language pairs
	 * included: with k spellings per word it yields k times k strings.
	 */
	static final SqlTermSource groupByClause = JoinTerms.of(groupKeyword, byKeyword);
	static final SqlTermSource orderByClause = JoinTerms.of(orderKeyword, byKeyword);

	static final TermRegistry.BilingualTerm asKeyword = new TermRegistry.BilingualTerm("AS", "КАК");
	static final TermRegistry.BilingualTerm onKeyword = new TermRegistry.BilingualTerm("ON", "ПО");
	static final TermRegistry.BilingualTerm unionKeyword = new TermRegistry.BilingualTerm("UNION", "ОБЪЕДИНИТЬ");
	static final TermRegistry.BilingualTerm allKeyword = new TermRegistry.BilingualTerm("ALL", "ВСЕ");

	/**
	 * Gives every textual spelling of a keyword or a phrase of keywords.
	 */
	public interface SqlTermSource {
		Stream<String> expand();
	}

	public static final class SingleTerm implements SqlTermSource {
		private final TermRegistry.BilingualTerm term;

		public SingleTerm(TermRegistry.BilingualTerm term) {
			this.term = term;
		}

		@Override
		public Stream<String> expand() {
			return expandTerm(term);
		}

		// One spelling of the term per language
		public static Stream<String> expandTerm(TermRegistry.BilingualTerm term) {
			return J8Arrays.stream(Locale2.values())
				.map(term::forLanguage);
		}
	}

	static final class JoinTerms implements SqlTermSource {
		private final String separator;
		private final TermRegistry.BilingualTerm[] terms;

		private JoinTerms(String separator, TermRegistry.BilingualTerm[] terms) {
			// This check only guards direct construction, because of() sends zero or one term to
			// SingleTerm.
			Preconditions.checkArgument(terms.length >= 2, "At least 2 terms must participate in join");
			this.separator = separator;
			this.terms = terms;
		}

		static SqlTermSource of(TermRegistry.BilingualTerm... terms) {
			if (terms.length == 0) {
				// With no terms the source yields an empty string once per language rather than an
				// empty stream.
				return new SingleTerm(new TermRegistry.BilingualTerm("", ""));
			} else if (terms.length == 1) {
				return new SingleTerm(terms[0]);
			} else {
				return new JoinTerms(" ", terms);
			}
		}

		@Override
		public Stream<String> expand() {
			return expandFrom(0);
		}

		// Every combination of the spellings of the terms from index on
		private Stream<String> expandFrom(int index) {
			// The base case yields one empty string, so the last term is joined with an empty tail
			// and the recursion ends.
			if (index == terms.length) {
				return RefStreams.of("");
			}
			Stream<String> current = SingleTerm.expandTerm(terms[index]);
			// The separator goes only before terms after the first, so no result starts with a
			// space.
			if (index > 0) {
				String prefix = separator;
				current = current.map(s -> prefix + s);
			}
			// The tail is expanded again for each head spelling, so the result count is the
			// product of the spelling counts of all terms from index on.
			return current.flatMap(s -> expandFrom(index + 1).map(tail -> s + tail));
		}
	}

	/**
	 * Appends one trailing space to each spelling, so a keyword can be matched as a prefix
	 * followed by a space.
	 */
	static String[] suffixedArray(TermRegistry.BilingualTerm... terms) {
		return expandArray(terms).map(s -> s + " ").toArray(String[]::new);
	}

	static String[] flattenToArray(TermRegistry.BilingualTerm... terms) {
		return padStrings(expandArray(terms));
	}

	/**
	 * Spellings come out in the order the sources are given, each padded on both sides, for
	 * example " GROUP BY ".
	 */
	static String[] toPaddedArray(SqlTermSource... sources) {
		return padStrings(J8Arrays.stream(sources).flatMap(SqlTermSource::expand));
	}

	private static String[] padStrings(Stream<String> stream) {
		return stream.map(s -> " " + s + " ").toArray(String[]::new);
	}

	static Stream<String> expandTerms(Stream<? extends TermRegistry.BilingualTerm> terms) {
		return terms.flatMap(SingleTerm::expandTerm);
	}

	private static Stream<String> expandArray(TermRegistry.BilingualTerm[] terms) {
		return expandTerms(J8Arrays.stream(terms));
	}

	/**
	 * The class is only a holder of static values and helpers, so it is never instantiated.
	 */
	private SqlFragments() {
	}
}
