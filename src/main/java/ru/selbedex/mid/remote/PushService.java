/*
 * A Retrofit interface that registers this device for push by posting form fields to push/register
 * and emitting one parsed response.
 */
package ru.selbedex.mid.remote;

import java.util.Map;

import io.reactivex.Single;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import ru.selbedex.mid.remote.response.RegisterDeviceResponse;

public interface PushService {

    @FormUrlEncoded
    @POST("push/register")
    Single<RegisterDeviceResponse> registerDevice(@FieldMap Map<String, String> params);
}
