/*
 * Gives temporary tables names and keeps each named query for later emission. assignNameWithHint
 * builds the combined query as a lookup key, reuses the name already stored under an equal query,
 * or else takes the hint or a generated TT name, sets it as the INTO target of the first builder
 * and keeps the rebuilt query; getKeys returns those queries in insertion order and clear starts
 * over. findPrefix and buildQualifiedPrefix build the external data source temp-table prefix from
 * the schema named in an output column.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Names temporary tables and keeps the queries they were assigned to.
 */
public class TempTableNamer
{
   private static final String TEMP_TABLE_PREFIX = "TT";

   private static class TableNameEntry
   {
      String name;
      Query key;
   }

   private final Map<Query, TableNameEntry> entries = new LinkedHashMap<>();

   /**
    * Names follow the entry count, so after two entries the next is TT2; entries named by a hint
    * also count.
    */
   private String nextName()
   {
      return TEMP_TABLE_PREFIX + entries.size();
   }

   /**
    * Returns the prefix of the first output column that names a schema, or an empty string when
    * none does.
    */
   public String findPrefix(DataSource2 dataSource)
   {
      String prefix = "";
      for (String s : dataSource.getFromSource().toSource().outputColumns())
      {
         prefix = buildQualifiedPrefix(s);
         if (prefix.length() > 0)
         {
            return prefix;
         }
      }
      return prefix;
   }

   public String buildQualifiedPrefix(String expression)
   {
      String schemaName = extractSchemaName(expression);
      if (schemaName.length() > 0)
      {
         // Form is localized external-source term, schema name, localized temporary-table term,
         // each followed by a dot.
         return String.format(
               "%s.%s.%s.",
               TermRegistry.externalDataSourceTerm.getLocalized(),
               schemaName,
               TermRegistry.temporaryTableTerm.getLocalized());
      }
      return "";
   }

   public String assignName(List<SelectBuilder> builders)
   {
      return assignNameWithHint(builders, null);
   }

   /**
    * Identical combined queries share one name, so a repeat request returns the existing name and
    * ignores the hint. The lookup key is the query built before the INTO target is set, while the stored key
    * is rebuilt after the first builder gets its INTO target. builders must not be empty.
    */
   public String assignNameWithHint(List<SelectBuilder> builders, @Nullable String hint)
   {
      Query queryKey = SelectQueryBuilder.combine(Lists.transform(builders, SelectBuilder::build), true);
      TableNameEntry e = entries.get(queryKey);
      if (e != null)
      {
         return e.name;
      }
      e = new TableNameEntry();
      e.name = hint == null ? nextName() : hint;
      builders.get(0).setIntoTable(e.name);
      e.key = SelectQueryBuilder.combine(Lists.transform(builders, SelectBuilder::build), true);
      entries.put(queryKey, e);
      return e.name;
   }

   public List<Query> getKeys()
   {
      return StreamSupport.stream(entries.values())
            .map(v -> v.key)
            .collect(Collectors.toList());
   }

   /**
    * Clearing also restarts generated names at TT0.
    */
   public void clear()
   {
      this.entries.clear();
   }

   private String extractSchemaName(String expression)
   {
      // Matches the English or Russian term in any case, then captures the text up to the next
      // dot; a name after it is required. For "<term>.Sales.Orders" the result is Sales.
      Pattern dsNamePattern = Pattern.compile(
            String.format(
                  "(?>%s|%s)\\.(.+?)\\..+",
                  TermRegistry.externalDataSourceTerm.getEnglishName(),
                  TermRegistry.externalDataSourceTerm.getRussianName()),
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
      Matcher matcher = dsNamePattern.matcher(expression);
      if (matcher.find())
      {
         return matcher.group(1);
      }
      return "";
   }
}
