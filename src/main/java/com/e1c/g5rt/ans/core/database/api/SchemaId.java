/*
 * Immutable, serializable wrapper around a schema name, used to qualify object names in the form
 * schema@object. Static helpers split off or strip the schema part before an @. qualify prefixes
 * this id to each comma-separated name except primitive type names. The empty string stands for no
 * schema, and Jackson writes an id as its bare string through toString.
 */
package com.e1c.g5rt.ans.core.database.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.internal.DatabaseConstants;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class SchemaId implements Serializable {

  private static final String EMPTY_ID = "";
  private final String id;

  public SchemaId(String value) {
    // A null value fails with IllegalStateException, since checkState is used here rather than
    // checkNotNull.
    Preconditions.checkState(Objects.nonNull(value));
    id = value;
  }

  public static SchemaId of(@Nonnull String value) {
    Preconditions.checkState(Objects.nonNull(value));
    return new SchemaId(value);
  }

  public static SchemaId empty() {
    return of(EMPTY_ID);
  }

  public static String getFieldName() {
    return "schemaId";
  }

  public static String removeSchemaPrefix(String value) {
    return mapEach(value, expression -> {
      if (expression.contains("@")) {
        // Works per comma-separated name: "s@Catalog,Number" becomes "Catalog,Number". With
        // several @ signs, only the text between the first and second one is kept.
        return expression.split("@")[1];
      }

      return expression;
    });
  }

  public static String getSchemaPart(String value) {
    if (value.contains("@")) {
      return value.split("@")[0];
    }

    return EMPTY_ID;
  }

  public static String getObjectPart(String value) {
    if (value.contains("@")) {
      return value.split("@")[1];
    }

    return value;
  }

  /**
   * Prefixes each comma-separated name with this schema id, skipping primitive types.
   */
  @Nullable
  public String qualify(String value) {
    if (Objects.isNull(value)) {
      return null;
    }
    if (isEmpty()) {
      return value;
    }
    // A value containing @ anywhere is returned untouched, even when only one of its
    // comma-separated names carries a prefix.
    if (value.contains("@")) {
      return value;
    }
    return mapEach(value, expression -> {
      if (DatabaseConstants.PRIMITIVE_TYPES.contains(expression)) {
        return expression;
      }

      // Example: id "s" and value "Catalog,Number" give "s@Catalog,Number" if Number is listed in
      // PRIMITIVE_TYPES, and "s@Catalog,s@Number" otherwise.
      return String.format("%s%s%s", id, "@", expression);
    });
  }

  /**
   * String.split drops trailing empty strings, so "a,b," maps only a and b, and the trailing comma
   * is lost from the result.
   */
  private static String mapEach(String value, Function<String, String> func) {
    return Arrays.stream(value.split(","))
      .map(func)
      .collect(Collectors.joining(","));
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    SchemaId schemaId = (SchemaId) obj;
    return id.equals(schemaId.id);
  }

  @Override
  @JsonValue
  public String toString() {
    return id;
  }

  public String value() {
    return id;
  }

  public boolean isEmpty() {
    return Objects.equals(id, EMPTY_ID);
  }
}
