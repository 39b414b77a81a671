/*
 * Holds the Russian country code as a shared, non-instantiable constant.
 */
package ru.selbedex.mid.helper;

public class Constants {
    public static final String RUSSIAN_COUNTRY_CODE = "ru";

    private Constants() {
    }
}
