/*
 * Holds shared string constants for this package: key names, the group codes G1 and PD,
 * single-character separators, and the set of type names treated as primitive. Fields without an
 * access modifier are visible only inside this package, while the public ones can also be read
 * from other packages.
 */
package com.e1c.g5rt.ans.core.database.internal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class DatabaseConstants {
    static final String TABLES = "tables";
    static final String ENUMS = "enums";
    static final String LOCALIZATION = "localization";
    public static final String FIELDS = "fields";
    static final String PARAMETERS = "parameters";
    static final String HAS_PERIODICITY = "hasPeriodicity";
    static final String SYNONYM = "synonym";
    static final String QUERY = "query";

    static final String METADATA = "metadata";
    static final String TYPE = "type";
    static final String ROLE = "role";
    static final String STRONG = "strong";
    static final String DEPTH = "depth";
    static final String RECORD = "record";
    static final String VARIANTS = "variants";
    public static final String COUNT = "count";
    public static final String DIMENSION = "dimension";
    public static final String COLOR = "color";
    static final String EXTENSION = "extension";
    static final String REPRESENTATION = "representation";
    public static final String SUM = "sum";
    public static final String GROUP_G1 = "G1";
    public static final String GROUP_PD = "PD";
    public static final String DOT = ".";
    public static final String COMMA = ",";
    public static final String COLON = ":";
    public static final String AT = "@";

    public static final String REMAINS = "remains";

    /**
     * Membership checks are exact and case-sensitive, so "number" is a member but "Number" is not.
     */
    public static final Set<String> PRIMITIVE_TYPES = new HashSet<String>(Arrays.asList(
        "uuid", "date", "number", "string", "boolean"
    ));

    /**
     * The private constructor prevents instances, because the class only groups static values.
     */
    private DatabaseConstants() {
    }
}
