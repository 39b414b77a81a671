/*
 * Sets up the application process: it opens the database helper, restores the saved user's token
 * into the Service singleton, sends device info once on the very first launch and activates
 * AppMetrica. It also registers itself with the process lifecycle so the static isForeground flag
 * follows the app going to and from the foreground. The static context behind getAppContext and
 * getStringFromRes is filled in onCreate, so before that they return null and "". The
 * ServiceHandler callbacks are empty, so replies to the device-info request are dropped.
 */
package ru.selbedex.mid;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.facebook.stetho.Stetho;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import org.json.JSONException;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;

public class MyApp extends MultiDexApplication implements ServiceHandler, LifecycleObserver {

    /**
     * Set once in onCreate from getApplicationContext and shared through the static getters below.
     */
    private static Context mAppContext;
    /**
     * Written only by the ON_START and ON_STOP callbacks at the end of the class; volatile so
     * reads on other threads see the latest value.
     */
    public static volatile boolean isForeground = false;

    /**
     * Falls back to "" when called before onCreate has stored the context.
     */
    public static String getStringFromRes(int id) {
        if (mAppContext != null)
            return mAppContext.getResources().getString(id);
        return "";
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The inspector opens the database and preferences to debugging tools: debug builds only.
        if (BuildConfig.DEBUG)
            Stetho.initialize(
                    Stetho.newInitializerBuilder(this)
                            .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                            .build());

        // Stores the application context in the same statement, so the user lookup and the static
        // getters that follow already see it.
        DataHelperFactory.onCreate(mAppContext = getApplicationContext());

        User user = User.getUserInfo();
        if (user != null) {
            Service.getInstance(mAppContext).setUserToken(user.getUserToken());
        }

        // Kept in a local because isFirstRun clears the stored flag, so a second call in this
        // process would return false.
        boolean isFirstRun = isFirstRun();
        if (isFirstRun)
            Service.getInstance(this).sendDeviceInfo(this);

        initYandexMetrics(isFirstRun);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Reads and clears the first-launch preference: it returns true once, and false from then on.
     */
    private boolean isFirstRun() {
        if (MySharedPreferences.getFirstLaunch(this)) {
            MySharedPreferences.setFirstLaunch(this, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * handleFirstActivationAsUpdate is the inverse of isFirstRun: a fresh install reports a new
     * activation, and later starts report it as an update.
     */
    private void initYandexMetrics(boolean isFirstRun) {
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .withLogs()
                .handleFirstActivationAsUpdate(!isFirstRun)
                .build();
        YandexMetrica.activate(this, config);
        YandexMetrica.enableActivityAutoTracking(this);
    }

    @Override
    public void onTerminate() {
        DataHelperFactory.onDestroy();
        super.onTerminate();
    }

    /**
     * All four handler methods are empty, so the sendDeviceInfo reply and any failure are ignored.
     */
    @Override
    public void success(Object data) throws JSONException {

    }

    @Override
    public void success(Object data, Integer reqType) throws JSONException {

    }

    @Override
    public void failed(String err) {

    }

    @Override
    public void failed(String err, Integer reqType) {

    }

    /**
     * ProcessLifecycleOwner sends these events for the whole process, not for single activities.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        isForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        isForeground = false;
    }
}
