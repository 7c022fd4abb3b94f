package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;

import java.util.Arrays;

import java8.util.stream.StreamSupport;

/**
 * Contains some filter expressions utility methods.
 */
public final class FilterUtils
{

   /**
    * Checks if provided expression is filter expressions
    *
    * @param expression expression to check
    * @return true if expression is filter expression, otherwise false
    */
   public static boolean isFilterExpression(String expression)
   {
      // A comma-separated list counts as a filter if any element does. Elements are not trimmed.
      boolean filterExpression;
      if (isList(expression))
      {
         filterExpression = StreamSupport.stream(Arrays.asList(expression.split(",")))
            .anyMatch(e -> isFilterExpression(e));
      }
      else
      {
         // A name qualifies if it is dotted or is a record-type or enum name, except when it
         // matches the external data source term.
         filterExpression = (expression.contains(".")
            || isSimpleName(expression))
            && !TermRegistry.externalDataSourceTerm.matches(expression);
      }
      return filterExpression;
   }

   /**
    * Checks if provided expression is valid simple name
    *
    * @param expression expression to check
    * @return if expression is valid simple name returns true, otherwise false
    */
   public static boolean isSimpleName(String expression)
   {
      return TermRegistry.isRecordTypeName(expression) || TermRegistry.enumTerm.matches(expression);
   }

   /**
    * Calculates is expression like simple list
    *
    * @param expression expression to check
    * @return if expression is like list true is return, otherwise false
    */
   public static boolean isList(String expression)
   {
      return expression.contains(",");
   }

}
