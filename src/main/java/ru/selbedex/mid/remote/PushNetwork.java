/*
 * Registers the device's push token with the server and keeps a saved copy, so that registration
 * runs only when the token changes. checkTokenAndUpdate compares the new token with the one in
 * preferences and, if they differ, calls registerDevice through the lazily created shared
 * instance. It writes the new token to preferences only when the reply's error code is zero. Any
 * other code or a failure leaves the saved token as it was, so the next call with the same token
 * tries again. Requests run on the io scheduler, and the reply is handled on the main thread.
 */
package ru.selbedex.mid.remote;

import android.util.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import ru.selbedex.mid.BuildConfig;
import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.remote.response.RegisterDeviceResponse;
import ru.selbedex.mid.utils.Utility;

public class PushNetwork extends BaseNetwork {
    private static final String TAG = "PushNetwork";

    private static final String DEVICE_ID = "udid";
    private static final String NEW_TOKEN_ID = "fcm_token";

    private static final int ERROR_CODE_SUCCESS = 0;

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile PushNetwork instance;

    public static PushNetwork getInstance() {
        if (instance == null) {
            synchronized (PushNetwork.class) {
                if (instance == null) {
                    instance = new PushNetwork();
                }
            }
        }
        return instance;
    }

    private final PushService api;

    public PushNetwork() {
        // The service base URL is the server URL followed by the API prefix.
        api = createService(PushService.class, getDefaultOkHttpClientBuilder(), BuildConfig.ServerUrl + BuildConfig.ApiPrefix);
    }

    /**
     * Sends the hashed Android id under "udid" and the given token under "fcm_token". The request
     * starts only when the returned Single is subscribed, and it runs on the io scheduler.
     */
    public Single<RegisterDeviceResponse> registerDevice(String regId) {
        Map<String, String> params = new HashMap<>();
        String androidId = Utility.getHashAndroidId();
        params.put(DEVICE_ID, androidId);
        params.put(NEW_TOKEN_ID, regId);
        log("registerDevice uuid = " + androidId);
        // Only the id is logged, never the token value.
        log("registerDevice fcm_token received");
        return api.registerDevice(params).subscribeOn(Schedulers.io());
    }

    public static void checkTokenAndUpdate(final String newToken) {
        String savedToken = PrefsHelper.getRegId(MyApp.getAppContext());
        // newToken must not be null, since equals is called on it. A saved value that differs,
        // null included, triggers a registration.
        if (!newToken.equals(savedToken)) {
            getInstance()
                    .registerDevice(newToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<RegisterDeviceResponse>() {
                        @Override
                        public void onSuccess(RegisterDeviceResponse response) {
                            // Only error code 0 counts as success. Saving the token only then
                            // makes a rejected registration retry on the next call.
                            if (response.getErrorCode() == ERROR_CODE_SUCCESS) {
                                PrefsHelper.setRegId(newToken, MyApp.getAppContext());
                                log("newToken success saved to prefs");
                            } else {
                                log("newToken error_code = " + response.getErrorCode()
                                        + " error_name = " + response.getErrorName());
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Errors are only printed. The saved token is left unchanged.
                            error.printStackTrace();
                        }
                    });
        }
    }

    private static void log(String log) {
        Log.d(TAG, log);
    }
}
