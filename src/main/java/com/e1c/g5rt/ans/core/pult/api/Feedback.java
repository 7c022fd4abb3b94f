package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Модель данных отзыва пользователя
 */
@DisableProguard
public class Feedback implements Serializable
{
    //Оценка приложения
    @JsonProperty(value = "mark") public FeedbackMark mark; //see FeedbackMark
    
    //Пожелание
    @JsonProperty(value = "wish") public String wish;
    
    //Контактные данные
    @JsonProperty(value = "contacts") public String contacts; 
}
