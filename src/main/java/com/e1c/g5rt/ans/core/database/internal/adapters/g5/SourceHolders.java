/*
 * Builds FROM items in two stages: a join holder collects Value joins, and a from holder folds
 * such joins onto its base source. Appending a join holder to a from holder rewrites the from
 * holder's source into a chain of joins in list order. Appending one join holder to another
 * concatenates their lists. Any other combination throws, and toSource on a join holder throws as
 * well.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5rt.ans.core.database.ast.FromItem;
import com.e1c.g5rt.ans.core.database.ast.JoinBuilder;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.google.common.collect.Lists;

import java.util.List;

public class SourceHolders {

	private SourceHolders() {
	}

	public static SourceHolder ofFromSource(FromItem source) {
		return new FromSourceHolder(source);
	}

	public static SourceHolder ofJoin(Value join) {
		// A new mutable list is made because append on a join holder adds into it.
		return new JoinSourceHolder(Lists.newArrayList(join));
	}

	public static SourceHolder ofJoins(Iterable<Value> join) {
		return new JoinSourceHolder(Lists.newArrayList(join));
	}

	private static final class FromSourceHolder implements SourceHolder {

		/**
		 * Each appended join replaces this with the joined result, so equals and hashCode change
		 * after append.
		 */
		private FromItem source;

		private FromSourceHolder(FromItem source) {
			this.source = source;
		}

		@Override
		public SourceHolder append(SourceHolder other) {
			if (other instanceof JoinSourceHolder) {
				for (Value join : ((JoinSourceHolder) other).joins) {

					// The join's own holder must yield a FromItem, so a join whose source is a
					// join holder throws here.
					FromItem source = join.getSource().toSource();
					final JoinBuilder to;
					// fi maps to an inner join and fo to a full join; ri and ro both become right
					// joins, li and lo both become left joins, and any other kind throws.
					switch (join.getJoinKind()) {
						case fi:
							to = this.source.innerJoin(source);
							break;
						case fo:
							to = this.source.fullJoin(source);
							break;
						case ri:
						case ro:
							to = this.source.rightJoin(source);
							break;
						case li:
						case lo:
							to = this.source.leftJoin(source);
							break;
						default:
							throw new RuntimeException(String.format("bad join type %s in %s", join.getJoinKind(), join));
					}
					// Joins apply left to right onto the growing source, so base A with joins B
					// then C yields (A join B) join C.
					this.source = to.on(join.getExpression());
				}
				// Returns this same holder, now changed, not a copy.
				return this;
			}
			throw new UnsupportedOperationException("append ProtoRowsSourceHolder to ProtoRowsSourceHolder");
		}

		@Override
		public FromItem toSource() {
			return source;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FromSourceHolder that = (FromSourceHolder) o;
			return source.equals(that.source);
		}

		@Override
		public int hashCode() {
			return source.hashCode();
		}
	}

	private static final class JoinSourceHolder implements SourceHolder {

		private List<Value> joins;

		private JoinSourceHolder(List<Value> joins) {
			this.joins = joins;
		}

		@Override
		public SourceHolder append(SourceHolder other) {
			if (other instanceof JoinSourceHolder) {
				// Only this holder's list grows; the other holder keeps its own list, but the
				// Value objects are shared.
				joins.addAll(((JoinSourceHolder) other).joins);
				return this;
			}
			throw new UnsupportedOperationException("append ProtoRowsSourceHolder to joins");
		}

		@Override
		public FromItem toSource() {
			// A join list alone has no base table to start from, so it cannot become a FromItem.
			throw new UnsupportedOperationException("Convert joins to fromList");
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			JoinSourceHolder that = (JoinSourceHolder) o;
			return joins.equals(that.joins);
		}

		@Override
		public int hashCode() {
			return joins.hashCode();
		}
	}
}
