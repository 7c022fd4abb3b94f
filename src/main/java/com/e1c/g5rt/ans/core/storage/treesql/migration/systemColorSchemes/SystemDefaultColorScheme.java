/*
 * Defines the built-in default color scheme as a fixed ColorScheme whose sixteen colors serve both
 * the light and the dark theme, with the scheme ID reused as the value of two further constructor
 * arguments.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration.systemColorSchemes;

import com.e1c.g5rt.ans.core.common.types.colorScheme.ColorScheme;
import com.e1c.g5rt.ans.core.common.types.colorScheme.ColorSchemeData;
import com.e1c.g5rt.ans.core.common.types.common.Theme;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;
import java.util.Map;

@DisableProguard
final public class SystemDefaultColorScheme extends ColorScheme {
  final public static String ID = "19b9f245-23f7-42dd-bb9a-5263b1b2f2d4";
  /**
   * Each entry is a #RRGGBBAA hex string; the same immutable list is shared by both themes, so
   * editing it changes light and dark alike.
   */
  final private static List<String> COLORS = List.of(
      "#f87171ff", "#22d6a0ff", "#fc68c7ff", "#7e7bfdff",
      "#ff7e20ff", "#f9db6eff", "#d782ffff", "#35d9efff",
      "#d76c55ff", "#4745abff", "#c62a8eff", "#3cae39ff",
      "#e0a144ff", "#8f46bbff", "#925123ff", "#00b5ceff");

  final public static String NAME = "Стандартная цветовая схема";
  private static final String DATA_VERSION = "19b9f245-23f7-42dd-bb9a-5263b1b2f2d4";

  /**
   * Lets Jackson build the object through this constructor when deserializing.
   */
  @JsonCreator
  public SystemDefaultColorScheme(String owner) {
    // The super arguments are positional, so their order must match the ColorScheme constructor.
    super(
        SystemDefaultColorScheme.NAME,
        SystemDefaultColorScheme.ID,
        "",
        "0",
        new ColorSchemeData(Map.of(
            Theme.LIGHT, COLORS,
            Theme.DARK, COLORS)),
        SystemDefaultColorScheme.ID,
        SystemDefaultColorScheme.ID,
        null,
        null,
        null,
        null
    );
  }

}
