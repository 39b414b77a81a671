/*
 * Holds the server's reply to device registration, filled by Gson from error_code and error_name.
 * Its caller treats error code zero as success.
 */
package ru.selbedex.mid.remote.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegisterDeviceResponse implements Serializable {

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("error_name")
    private String errorName;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }
}
