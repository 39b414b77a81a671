package ru.selbedex.mid.utils;

/**
 * Process-wide holder of the country code the server reported for the current location.
 */
public class DataManager {

    private static final DataManager sInstance = new DataManager();

    private volatile String mCountryCode;

    public static DataManager getInstance() {
        return sInstance;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
