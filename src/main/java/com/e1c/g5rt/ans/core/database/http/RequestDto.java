/*
 * JSON request body made of the raw request text plus an args object derived on each serialization
 * from four lookup maps. The maps are held by reference, so later changes to them show up in the
 * next getArgs call.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@DisableProguard
public class RequestDto {
    private final Map<String, String> guidsToNames;
    private final Map<Long, String> timesToNames;
    private final Map<String, String> refIdToPresentation;
    private final Map<String, String> timeIdToPresentation;

    @JsonProperty("request")
    public String request;

    @JsonProperty("args")
    public Map<String, String> getArgs() {
        Map<String, String> json = new HashMap<>();

        for (Map.Entry<String, String> entry : guidsToNames.entrySet())
            json.put(entry.getValue(), entry.getKey() + ":" + refIdToPresentation.get(entry.getValue()));

        // Time entries are written second, so they overwrite a ref arg with the same name, and a
        // missing presentation gives a null value.
        for (Map.Entry<Long, String> entry : timesToNames.entrySet())
            json.put(entry.getValue(), timeIdToPresentation.get(entry.getValue()));
        return json;
    }

    public RequestDto(
            String json,
            Map<String, String> guidsToNames,
            Map<String, String> refIdToPresentation,
            Map<Long, String> timesToNames,
            Map<String, String> timeIdToPresentation) {
        this.request = json;
        this.guidsToNames = guidsToNames;
        this.refIdToPresentation = refIdToPresentation;
        this.timesToNames = timesToNames;
        this.timeIdToPresentation = timeIdToPresentation;
    }
}
