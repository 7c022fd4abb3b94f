package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@DisableProguard
public class PultMsgHeader implements Serializable
{
    //Идентификатор информационной базы, в контексте которой выполняется данный запрос
    @JsonProperty(value = "id") public String id;
    
    /**
     * Идентификатор информационной базы, в контексте которой выполняется данный запрос
     */
    @JsonProperty(value = "idConst") public String idConst;
    
    /**
     * Наименование конфигурации
     */
    @JsonProperty(value = "application") public String application;
    
    /**
     * Версия конфигурации
     */
    @JsonProperty(value = "applicationVersion") public String applicationVersion;
    
    /**
     * Номер пакета
     */
    @JsonProperty(value = "pn") public long pn;
    
    /**
     * Дата отправки пакета
     */
    @JsonProperty(value = "datePacket") public String datePacket;

    /**
     * Версия пакета
     */
    @JsonProperty(value = "versionPacket") public String versionPacket;
    
    public PultMsgHeader()
    {
    }
    
    /**
     * Copy constructor; all fields are strings or a long, so the new header shares no mutable
     * state with the source.
     */
    public PultMsgHeader(PultMsgHeader h)
    {
        this.id                  = h.id;
        this.idConst             = h.idConst;
        this.application         = h.application;
        this.applicationVersion  = h.applicationVersion;
        this.pn                  = h.pn;
        this.datePacket          = h.datePacket;
        this.versionPacket       = h.versionPacket;
    }
}
