package ru.selbedex.mid.remote;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services whose calls return RxJava2 types and whose bodies are read by Gson.
 */
public class BaseNetwork {

    protected <T> T createService(Class<T> serviceClass, OkHttpClient.Builder clientBuilder, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(clientBuilder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(serviceClass);
    }

    /**
     * Same 60 s connect and read timeouts as the multipart client in Service.
     */
    protected OkHttpClient.Builder getDefaultOkHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
    }
}
