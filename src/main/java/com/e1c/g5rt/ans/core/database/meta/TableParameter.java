/*
 * Describes a table parameter (periodicity, period bounds, complement method) and holds shared
 * lookup data. The enums map lists allowed values per enum name, and localizations maps parameter
 * names and enum values to ru and en captions. Factory methods build each parameter kind bound to
 * a table uid. createParametersByExtension turns an extension string into four flags, and
 * getParameters turns those flags into a list in a fixed order.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DisableProguard
public class TableParameter {
    /**
     * Keyed by the enumName that the periodicity and complement-method factories set; each
     * factory's defaultValue is one of the listed values. The lists come from List.of and cannot
     * be changed, while the map itself is a mutable HashMap subclass.
     */
    public static final Map<String, List<String>> enums = new HashMap<String, List<String>>() {
        {
            put("periodicity", List.of("", "YEAR", "HALFYEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND"));
            put("complementMethod", List.of("RegisterRecords", "RegisterRecordsAndPeriodBoundaries"));            
        }
    };

    /**
     * Keys are ParameterName constant names and enum values from the enums map, each mapped to a
     * fresh map from getLocalization with ru and en entries.
     */
    public static final Map<String, Map<String, String>> localizations = new HashMap<String, Map<String, String>>() {
        {
            put(ParameterName.periodicity.name(), getLocalization("Периодичность", "Periodicity"));
            put(ParameterName.beginOfPeriod.name(), getLocalization("Начало периода", "Begin of period"));
            put(ParameterName.endOfPeriod.name(), getLocalization("Конец периода", "End of period"));
            
            put("YEAR", getLocalization("Год", "Year"));
            put("HALFYEAR", getLocalization("Полугодие", "Half year"));
            put("QUARTER", getLocalization("Квартал", "Quarter"));
            put("MONTH", getLocalization("Месяц", "Month"));
            put("WEEK", getLocalization("Неделя", "Week"));
            put("DAY", getLocalization("День", "Day"));
            put("HOUR", getLocalization("Час", "Hour"));
            put("MINUTE", getLocalization("Минута", "Minute"));
            put("SECOND", getLocalization("Секунда", "Second"));

            put(ParameterName.complementMethod.name(), getLocalization("Метод дополнения", "Complement method"));
            put("RegisterRecords", getLocalization("Движения", "Register records"));
            put("RegisterRecordsAndPeriodBoundaries", getLocalization("Движения и границы периода", "Register records and period boundaries"));
        }
    };

    /**
     * Omitted from JSON when null. Every factory sets it: enum for periodicity and
     * complementMethod, date for the two period bounds.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ParameterValueType valueType;
    public ParameterName name;
    /**
     * Every factory sets this to the uid argument.
     */
    public String field;
    /**
     * Only the two enum factories set defaultValue and enumName; for date parameters both stay
     * null and enumName is left out of JSON.
     */
    public String defaultValue;

    @JsonInclude(Include.NON_NULL)
    public String enumName;

    /**
     * Leaves every field null.
     */
    public TableParameter() {
    }

    public TableParameter(ParameterName name, String field, ParameterValueType valueType) {
        this.field = field;
        this.name = name;
        this.valueType = valueType;
    }

    public static TableParameter createPeriodicityParameter(String uid){
        var periodicityParameter = new TableParameter(ParameterName.periodicity, uid, ParameterValueType.enumType);
        periodicityParameter.enumName = "periodicity";
        periodicityParameter.defaultValue = "";
        return periodicityParameter;
    }

    public static TableParameter createBeginOfPeriodParameter(String uid){
        return new TableParameter(ParameterName.beginOfPeriod, uid, ParameterValueType.dateType);
    }

    public static TableParameter createEndOfPeriodParameter(String uid){
        return new TableParameter(ParameterName.endOfPeriod, uid, ParameterValueType.dateType);
    }

    public static TableParameter createComplementMethodParameter(String uid){
        var complementMethodParameter = new TableParameter(ParameterName.complementMethod, uid, ParameterValueType.enumType);
        complementMethodParameter.enumName = "complementMethod";
        complementMethodParameter.defaultValue = "RegisterRecordsAndPeriodBoundaries";
        return complementMethodParameter;
    }

    /**
     * Examples: "turnover" gives periodicity, beginOfPeriod and endOfPeriod; "remains" adds
     * complementMethod; "slice_last" gives only endOfPeriod; "slice_first" gives only
     * beginOfPeriod. Null or any other string gives an empty list. The literal is compared first,
     * so a null extension does not throw.
     */
    public static List<TableParameter> createParametersByExtension(String extension, String uid){
        boolean requiresPeriodicity = false, 
        requiresBeginOfPeriod = false, 
        requiresEndOfPeriod = false, 
        requiresComplementMethod = false;
        
        if("turnover".equals(extension)){
            requiresPeriodicity = requiresBeginOfPeriod = requiresEndOfPeriod = true;
        }

        if("remains".equals(extension)){
            requiresPeriodicity = requiresBeginOfPeriod = requiresEndOfPeriod = requiresComplementMethod = true;
        }

        if("slice_last".equals(extension)){
            requiresEndOfPeriod = true;
        }

        if("slice_first".equals(extension)){
            requiresBeginOfPeriod = true;
        }

        return getParameters(requiresPeriodicity, requiresBeginOfPeriod, requiresEndOfPeriod, requiresComplementMethod, uid);
    }

    public static List<TableParameter> getParameters(boolean requiresPeriodicity, boolean requiresBeginOfPeriod, 
            boolean requiresEndOfPeriod, boolean requiresComplementMethod, String tableUid){
        // Order is fixed whichever flags are set: periodicity, beginOfPeriod, endOfPeriod,
        // complementMethod. Each call returns a new mutable list of new instances, all bound to
        // the same tableUid.
        List<TableParameter> pars = new ArrayList<>();
        if(requiresPeriodicity){
            pars.add(TableParameter.createPeriodicityParameter(tableUid));
        }
        if(requiresBeginOfPeriod){
            pars.add(TableParameter.createBeginOfPeriodParameter(tableUid));
        }
        if(requiresEndOfPeriod){
            pars.add(TableParameter.createEndOfPeriodParameter(tableUid));
        }
        if(requiresComplementMethod){
            pars.add(TableParameter.createComplementMethodParameter(tableUid));
        }
        return pars;
    }

    /**
     * Builds a new two-entry map keyed "ru" and "en", so each caption in localizations gets its
     * own map.
     */
    private static Map<String, String> getLocalization(String ruval, String envall){
        return new HashMap<String, String>(){{
            put("ru", ruval);
            put("en", envall);
        }};
    }
}
