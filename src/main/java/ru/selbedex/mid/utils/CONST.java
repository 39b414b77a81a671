package ru.selbedex.mid.utils;

public class CONST {

    /**
     * Route storage periods by spinner position: 14, 30 and 90 days (NewRoutesActivity.getDeleteTime).
     */
    public static final String[] savePeriodVariable = {"14 дней", "30 дней", "90 дней"};
}
