package com.e1c.g5rt.ans.core.pult.api;

/**
 * SDK для взаимодействия с пультом.
 */
public interface PultClient extends StatisticsSink
{
    void sendFeedback(Feedback feedback) throws PultException;
    /**
     * Whether sending is enabled: not a development build and allowed in settings; unlike
     * getAvailability, the service itself is not checked.
     */
    boolean isSendingEnabled();
    void sendStatistics(Statistics statistics);
    void sendActions(Actions actions);
    void sendPlatformStatistics(PlatformStatistics platformStatistics);
    /**
     * Проверяет доступность пульта.
     * 
     * @return информация о доступности пульта.
     * @see Availability
     */
    Availability getAvailability();
}
