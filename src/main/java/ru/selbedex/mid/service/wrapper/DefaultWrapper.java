package ru.selbedex.mid.service.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.selbedex.mid.db.model.Phone;

/**
 * Gson target for a response that carries error_code and data. Callers parse it with
 * the raw class, which erases T, so the field names the element type Gson must build.
 */
public class DefaultWrapper<T> {
    @SerializedName("error_code")
    private int errorCode;

    private List<Phone> data;

    public int getErrorCode() {
        return errorCode;
    }

    @SuppressWarnings("unchecked")
    public T getData() {
        return (T) data;
    }
}
