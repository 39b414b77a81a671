// Stand-in for Yandex AppMetrica's YandexMetrica: an analytics service that is not here; it takes the config and the events and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
    }
}
