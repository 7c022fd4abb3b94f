/*
 * Rewrites query text by replacing each top-level {...} block that names a period parameter with
 * that parameter's value. substitute scans the text once, skipping double-quoted strings, tracking
 * brace depth and the last comma seen, and copies the text between blocks to the output.
 * parseParameter splits a block's contents into a field and a parameter name, and periodNameOf
 * maps that name, through the term registry, to the key passed to PeriodParams.toStringValue.
 * Periodicity parameters also replace the text between the last comma and the block, and fall back
 * to that text or to a default.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.meta.ParameterName;
import com.e1c.g5rt.ans.core.database.meta.TableParameter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PeriodQueryRewriter {

    /**
     * Periodicity used when neither the parameters nor the query text before the block supply one.
     */
    private static final String defaultPeriod = "YEAR";

    private static class ParamBinding {
        String fieldName;
        String paramName;
    }

    /**
     * Returns null when the name matches none of the three terms, and that null is passed on to
     * toStringValue as is.
     */
    private static String periodNameOf(String paramName) {
        if (TermRegistry.periodicityTerm.matches(paramName)) {
            return ParameterName.periodicity.name();
        } else if (TermRegistry.beginOfPeriodTerm.matches(paramName)) {
            return ParameterName.beginOfPeriod.name();
        } else if (TermRegistry.endOfPeriodTerm.matches(paramName)) {
            return ParameterName.endOfPeriod.name();
        }
        return null;
    }

    // Parses a reference of the form "&Field_Param", optionally wrapped in parentheses
    private static ParamBinding parseParameter(String source) {
        // State 0 skips spaces and opening parentheses before the ampersand, state 1 reads the
        // field and parameter name, and state 2 accepts only spaces and closing parentheses; any
        // other character returns null.
        int state = 0;
        int nestedLevel = 0;
        int beginField = -1;
        int endField = -1;
        int beginParam = -1;
        for (int i = 0; i < source.length(); ++i) {
            char ch = source.charAt(i);
            if (state == 0) {
                if (ch == ' ') {
                    continue;
                }
                if (ch == '(') {
                    nestedLevel += 1;
                    continue;
                }
                if (ch == '&') {
                    beginField = i + 1;
                    state = 1;
                    continue;
                }

                return null;
            }

            if (state == 1) {
                // Each underscore moves the split point, so the last one separates field from
                // parameter: &A_B_C yields field A_B and parameter C.
                if (ch == '_') {
                    beginParam = i + 1;
                } else if (!Character.isLetterOrDigit(ch)) {
                    // the terminating character is examined again in the next state
                    endField = i--;
                    state = 2;
                }
                continue;
            }

            if (state == 2) {
                if (ch == ' ') {
                    continue;
                } else if (ch == ')') {
                    nestedLevel -= 1;
                    continue;
                }
                return null;
            }
        }

        // A reference running to the end of the text, such as "&F_P" with nothing after it,
        // ends where the text ends.
        if (state == 1) {
            endField = source.length();
        }
        // Text with no ampersand, or no underscore after it, gives no binding; once state 1 is
        // reached endField is always set.
        if (beginField == -1 || endField == -1 || beginParam == -1) {
            return null;
        }

        // Parentheses must balance, so (&F_P gives null while (&F_P) parses to field F and
        // parameter P.
        if (nestedLevel != 0) {
            return null;
        }

        ParamBinding result = new ParamBinding();
        result.fieldName = source.substring(beginField, beginParam - 1);
        result.paramName = source.substring(beginParam, endField);

        return result;
    }

    // Substitutes period parameter values into the {...} blocks of the query text
    public static String substitute(String query,
                                    Map<String, PeriodParams> parameters,
                                    List<TableParameter> tableParams) {
        // prevMatch marks where unflushed text starts, beginParam the outermost opening brace, and
        // endParam the last comma seen outside blocks and strings since the previous block, or -1.
        boolean inString = false;
        int nestedLevel = 0;
        int beginParam = -1;
        int endParam = -1;
        int prevMatch = 0;

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < query.length(); ++i) {
            char ch = query.charAt(i);
            if (inString) {
                if (ch == '"') {
                    inString = false;
                }
                continue;
            }

            if (nestedLevel > 0) {
                if (ch == '"') {
                    inString = true;
                } else if (ch == '}') {
                    nestedLevel -= 1;
                    if (nestedLevel == 0) {
                        // When the block does not parse, the text before it is kept and the block
                        // itself is dropped, because prevMatch moves past the closing brace below.
                        ParamBinding binding = parseParameter(query.substring(beginParam + 1, i));
                        if (binding == null) {
                            result.append(query,prevMatch, beginParam);
                        } else if (TermRegistry.periodicityTerm.matches(binding.paramName)) {
                            // A periodicity value is used only when a table parameter exists for
                            // the field; otherwise the block is dropped, as in the unparsed case.
                            Optional<TableParameter> tableParameter = tableParams.stream()
                                    .filter(param -> param.field.equals(binding.fieldName))
                                    .findFirst();
                            if (tableParameter.isPresent()) {
                                String sparam = null;
                                PeriodParams params = parameters.get(binding.fieldName);
                                if (params != null) {
                                    sparam = params.toStringValue(periodNameOf(binding.paramName));
                                }

                                if (sparam == null) {
                                    // параметр не задан, берем используемый характер в запросе
                                    if (endParam != -1) {
                                        // Example: for f(b, e, MONTH {&P_X}), with X a periodicity
                                        // name and no value for P, the word MONTH between the
                                        // comma and the brace becomes the value, and the output is
                                        // f(b, e,MONTH).
                                        String s = query.substring(endParam + 1, beginParam).strip();
                                        if (!s.isEmpty()) {
                                            sparam = s;
                                        }
                                    }
                                    if (sparam == null) {
                                        sparam = defaultPeriod;
                                    }
                                }
                                // With a comma before the block, the text from the comma to the
                                // brace is replaced together with the block; without one, only the
                                // block is.
                                if (endParam != -1) {
                                    result.append(query,prevMatch,endParam + 1);
                                } else {
                                    result.append(query,prevMatch,beginParam);
                                }
                                result.append(sparam);
                            } else {
                                // нет такого параметра, берем как написано
                                result.append(query,prevMatch,beginParam);
                            }

                        } else {
                            // Other parameters, such as the period bounds, replace only the block;
                            // with no value, or no parameters for the field, the block is dropped.
                            PeriodParams params = parameters.get(binding.fieldName);

                            if (params != null) {
                                String sparam = params.toStringValue(periodNameOf(binding.paramName));

                                if (sparam != null) {
                                    if (TermRegistry.periodicityTerm.matches(periodNameOf(binding.paramName))) {
                                        if (endParam != -1) {
                                            result.append(query,prevMatch,endParam + 1);
                                        } else {
                                            result.append(query,prevMatch,beginParam);
                                        }
                                        result.append(sparam);
                                    } else {
                                        result.append(query,prevMatch,beginParam);
                                        result.append(sparam);
                                    }

                                } else {
                                    result.append(query,prevMatch,beginParam);
                                }
                            } else {
                                result.append(query,prevMatch,beginParam);
                            }
                        }

                        // Resetting endParam stops a comma before this block from being reused by
                        // the next one.
                        prevMatch = i + 1;
                        endParam = -1;

                        continue;
                    }
                }

                continue;
            }

            // Braces inside double-quoted strings are ignored; nested braces only raise the depth,
            // so beginParam keeps the start of the outermost block.
            if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                if (nestedLevel == 0) {
                    beginParam = i;
                }
                nestedLevel += 1;
            } else if (ch == ',') {
                endParam = i;
            }
        }

        // Copies the text after the last block, or the whole query when no block was found.
        if (prevMatch != query.length()) {
            result.append(query,prevMatch,query.length());
        }

        return result.toString();
    }
}
