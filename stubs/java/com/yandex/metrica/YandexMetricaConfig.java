// Stand-in for Yandex AppMetrica's YandexMetricaConfig: the activation settings, built as newConfigBuilder(key)...build().
package com.yandex.metrica;

/**
 * Carries only the key, the logs flag and the first-activation flag, where AppMetrica's config
 * holds many more settings.
 */
public class YandexMetricaConfig {

    public final String apiKey;
    public final boolean logs;
    public final boolean firstActivationAsUpdate;

    private YandexMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        logs = builder.logs;
        firstActivationAsUpdate = builder.firstActivationAsUpdate;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;
        private boolean logs;
        private boolean firstActivationAsUpdate;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withLogs() {
            logs = true;
            return this;
        }

        public Builder handleFirstActivationAsUpdate(boolean value) {
            firstActivationAsUpdate = value;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
