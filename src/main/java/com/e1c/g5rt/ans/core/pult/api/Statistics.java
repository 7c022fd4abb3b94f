package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Модель данных для сбора телеметрии по устройству
 */
@DisableProguard
public class Statistics
{
    // Корневой префикс сабтопика.
    private final String ROOT_PREFIX = "analytics";
    
    // Сектор данных. 
    private final String STATISTICS_PREFIX = "statistics";
    
    // Сектор данных. 
    private final String OPERATIONS_PREFIX = "operations";
    
    /**
     * Информация об устройстве.
     * Операционная система, модель коммуникатора, версия и так далее. 
     */
    @JsonProperty(value = "deviceInfo") public HashMap<String, String> deviceInfo = new HashMap<String, String>();
    
    //Информация об операции в сценарии в виде <level1>.<level2>.<level3>
    @JsonProperty(value = "operation") public String operation = "";
    
    /**
     * Builds one subtopic per device info entry plus one for the operation, skipping any with a
     * blank part.
     */
    public HashSet<String> toSet()
    {
        HashSet<String> set = new HashSet<String>();
        for(Map.Entry<String, String> entry : deviceInfo.entrySet())
        {
            // Rebuilt for each entry so the key and value of one entry never accumulate onto
            // another.
            String subtopic = ROOT_PREFIX + "." + STATISTICS_PREFIX;
            
            //В сабтопиках не может быть пустых строк .hello..world
            if (!isEmpty(entry.getKey()) && !isEmpty(entry.getValue()))
            {
                // For key "os" and value "android" this gives "analytics.statistics.os.android".
                subtopic += "." + entry.getKey() + "." + entry.getValue();
                set.add(subtopic);
            } 
        }
        
        //В сабтопиках не может быть пустых строк .hello..world
        if (!isEmpty(operation))
            set.add(ROOT_PREFIX + "." + OPERATIONS_PREFIX + "." + operation);
        // A set, so duplicate subtopics collapse and the order is not preserved.
        return set;
    }
    
    private boolean isEmpty(String value)
    {
        // Whitespace-only strings count as empty, so they never produce a subtopic segment.
        return value == null || value.trim().isEmpty();
    }
}
