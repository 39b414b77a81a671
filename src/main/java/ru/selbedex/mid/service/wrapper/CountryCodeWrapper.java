/*
 * Gson maps a reply carrying error_code, error_name and a data object with an id onto this class.
 * getCountryId throws NullPointerException when data is absent.
 */
package ru.selbedex.mid.service.wrapper;

import com.google.gson.annotations.SerializedName;

public class CountryCodeWrapper {
    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("error_name")
    private String errorName;

    private DataWrapper data;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public String getCountryId(){
        return data.id;
    }

    private class DataWrapper{
        private String id;

    }
}
