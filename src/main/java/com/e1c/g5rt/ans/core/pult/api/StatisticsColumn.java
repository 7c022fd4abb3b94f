/*
 * Names the statistics table columns. Each constant carries a Russian name, which is both its JSON
 * form and the text placed in the statistics column lists; reading JSON maps that name back to the
 * constant.
 */
package com.e1c.g5rt.ans.core.pult.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public enum StatisticsColumn
{
    STATISTICS_OPERATION("ОперацияСтатистики"),
    PERIOD("Период"),
    QUANTITY("КоличествоЗначений"),
    SUM("СуммаЗначений"),
    STATISTICS_COMMENT("КомментарийСтатистики");
    
    private String name;
    
    StatisticsColumn(String name)
    {
        this.name = name;
    }
    
    @JsonValue
    public String getName()
    {
        return name;
    }
    
    @JsonCreator
    public static StatisticsColumn fromJson(String name)
    {
        return fromName(name);
    }
    
    /**
     * Compares with Objects.equals, so a null name returns null instead of throwing. Any unknown
     * name, including a constant's Java name such as SUM, also returns null.
     */
    public static StatisticsColumn fromName(String name)
    {
        for(StatisticsColumn column: values())
        {
            if (Objects.equals(column.name, name))
                return column;
        }
        
        return null;
    }
}
