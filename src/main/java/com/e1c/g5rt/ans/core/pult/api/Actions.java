package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Модель данных для сбора данных пользовательского сценария
 */
@DisableProguard
public class Actions
{
    // Корневой префикс сабтопика.
    private final String ROOT_PREFIX = "analytics";
    // Сектор данных. 
    private final String ACTIONS_PREFIX = "actions";
    
    //Возвращаем название сабтопика завершения сценария
    //@return - сабтопик, ассоциированный с текущим сценарием
    public String getAction()
    {
       // With action "login" the result is "analytics.actions.login"; an empty action leaves a
       // trailing dot.
       return String.format("%s.%s.%s", ROOT_PREFIX, ACTIONS_PREFIX, action);
    }
    
    //Тип завершения сценария
    @JsonProperty(value = "action") public String action = "";
    
    /**
     * Сообщение завершения сценария
     */
    @JsonProperty(value = "msg") public String msg = "";
}
