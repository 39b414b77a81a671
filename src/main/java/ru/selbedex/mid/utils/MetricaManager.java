/*
 * Reports four named events to AppMetrica, each with an optional phone attribute and an optional
 * error attribute. All four public methods go through the private report method, which builds the
 * attribute map.
 */
package ru.selbedex.mid.utils;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events for the emergency call and call-back requests. Null attributes are left out.
 */
public class MetricaManager {

    private static final String CALLBACK_SUCCESS = "callback_success";
    private static final String CALLBACK_FAILED = "callback_failed";
    private static final String CALL_EMERGENCY_SUCCESS = "call_emergency_success";
    private static final String CALL_EMERGENCY_FAILED = "call_emergency_failed";
    private static final String PHONE = "phone";
    private static final String ERROR = "error";

    /**
     * The success event also takes an error string, which is sent as the error attribute whenever
     * it is not null.
     */
    public static void logSuccessCallback(String error) {
        report(CALLBACK_SUCCESS, null, error);
    }

    public static void logFailedCallback(String error) {
        report(CALLBACK_FAILED, null, error);
    }

    public static void logSuccessCallEmergency(String phone, String error) {
        report(CALL_EMERGENCY_SUCCESS, phone, error);
    }

    public static void logFailedCallEmergency(String error) {
        report(CALL_EMERGENCY_FAILED, null, error);
    }

    private static void report(String event, String phone, String error) {
        // Each call builds a fresh map, so attributes never carry over between events. When both
        // values are null the event is sent with an empty map.
        Map<String, Object> attributes = new HashMap<>();
        if (phone != null) attributes.put(PHONE, phone);
        if (error != null) attributes.put(ERROR, error);
        YandexMetrica.reportEvent(event, attributes);
    }
}
