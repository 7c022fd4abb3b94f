package com.e1c.g5rt.ans.core.pult.api;

/**
 * SDK для взаимодействия с пультом.
 */
public interface PultClient extends StatisticsSink
{
    void sendFeedback(Feedback feedback) throws PultException;
    /**
     * Returns a plain flag, while getAvailability also distinguishes an unknown state.
     */
    boolean isAvailable();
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
