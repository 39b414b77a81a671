/*
 * Collects shared string keys and fallback values as static constants; the private constructor
 * keeps the class from being instantiated.
 */
package ru.selbedex.mid.helper;

public class ActivityCommunicationHelper {
    /**
     * Fallbacks for when no country or city is known; the int and long ids share the value 0, so
     * either type can be compared against it.
     */
    public static final int DEFAULT_COUNTRY_ID = 0;
    public static final long DEFAULT_COUNTRY_LONG_ID = 0;
    public static final String DEFAULT_COUNTRY_NAME = "Неизвестная страна";
    public static final String DEFAULT_CITY = "Неизвестный город";

    /**
     * Key strings: a lookup matches the literal value, not the field name, so both sides must use
     * the same constant.
     */
    public static final String CATEGORY_ID = "categoryId";
    public static final String PLACE_ID = "placeId";
    public static final String ROUTE_ID = "routeId";
    public static final String TYPE = "type";
    public static final String CALL_TYPE = "callType";

    public static final String FROM_LOCATOR = "fromLocator";
    public static final String NEWS_ID = "newsItemId";
    public static final String NEWS_TITLE = "newsItemTitle";
    public static final String NEWS_CONTENT = "newsItemContent";
    public static final String NEWS_DATE = "newsItemDate";
    public static final String NEWS_IMAGE = "newsItemImageUrl";
    public static final String NEWS_GEO = "newsItemGeo";

    public static final String COUNTRY_ID = "countryID";
    public static final String COUNTRY_NAME = "countryName";
    public static final String CITY = "location";

    public static final String WITH_ME_ARRAY = "withMeArray";
    public static final String WITH_ME_LASTNAME = "withMeLastname";
    public static final String WITH_ME_FIRSTNAME = "withMeFirstname";
    public static final String WITH_ME_PATRONYMIC = "withMePatronymic";
    public static final String WITH_ME_BIRTHDAY = "withMeBirthday";
    public static final String WITH_ME_PASSPORT_NUMBER = "withMePassportNumper";
    public static final String WITH_ME_POSITION = "withMePosition";

    public static final String EMERGENCY_INFO_ID = "emergencyInfoId";

    /**
     * Zero is the fallback id when no emergency info id is given.
     */
    public static final int DEFAULT_EMERGENCY_INFO_ID = 0;

    private ActivityCommunicationHelper() {
    }

}
