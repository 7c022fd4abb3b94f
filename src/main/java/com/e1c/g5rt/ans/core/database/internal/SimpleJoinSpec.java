/*
 * Holds one join as a Value: the joined source, a join kind and the join condition, fixed at
 * construction since no setters exist. One create takes them directly, as JoinBuilder does; the
 * other builds the source as an argument-free table and looks the kind up from a two-letter code.
 * equals and hashCode both use all three fields.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public final class SimpleJoinSpec implements Value {
  /**
   * Keys match the names of the ValueType constants they map to; an unknown code gives a null
   * kind.
   */
  private static final HashMap<String, Value.ValueType> JOIN_KINDS = new HashMap<>();
  private static final HashMap<String, String> TRANSLATIONS = new HashMap<>();

  private SourceHolder source;
  private Value.ValueType kind;
  private Expression condition;

  static {
    JOIN_KINDS.put("fi", Value.ValueType.fi);
    JOIN_KINDS.put("ri", Value.ValueType.ri);
    JOIN_KINDS.put("li", Value.ValueType.li);
    JOIN_KINDS.put("fo", Value.ValueType.fo);
    JOIN_KINDS.put("ro", Value.ValueType.ro);
    JOIN_KINDS.put("lo", Value.ValueType.lo);

    TRANSLATIONS.put("turnover", "Обороты");
    TRANSLATIONS.put("remains", "ОстаткиИОбороты");
  }

  private SimpleJoinSpec(SourceHolder source, Value.ValueType kind, Expression condition) {
    this.source = source;
    this.condition = condition;
    this.kind = kind;
  }

  public static SimpleJoinSpec create(SourceHolder source, Value.ValueType type, Expression condition) {
    return new SimpleJoinSpec(source, type, condition);
  }

  public static SimpleJoinSpec create(AstFactory factory,
                                      String tableName,
                                      String joinKind,
                                      Expression joinCondition,
                                      @Nullable RawSql alias) {
    // The joined source is built as a table with no arguments from tableName and the optional
    // alias.
    return create(
        factory.makeTableWith(tableName, Collections.emptyList(), alias),
        JOIN_KINDS.get(joinKind),
        joinCondition);
  }

  @Override
  public Value.ValueType getJoinKind() {
    return kind;
  }

  @Override
  public SourceHolder getSource() {
    return source;
  }

  @Override
  public Expression getExpression() {
    return condition;
  }

  /**
   * Specs are equal when class, source, kind and condition all match; kind and condition go
   * through Objects.equals, source through its own equals.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    SimpleJoinSpec that = (SimpleJoinSpec) other;
    return source.equals(that.source) && Objects.equals(kind, that.kind) && Objects.equals(condition, that.condition);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares, so equal specs hash alike.
    return Objects.hash(source, kind, condition);
  }
}
