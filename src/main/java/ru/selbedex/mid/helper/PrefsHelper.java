/*
 * Stores country choices, a database version, a registration id, an app version and a generated
 * client identifier in the same SharedPreferences file that MySharedPreferences uses. Each setter
 * writes with commit, which blocks until the value is stored; its result is ignored. getAppGuid is
 * the only method that needs no Context: it takes the application context from MyApp and creates
 * the identifier on its first call.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.selbedex.mid.MyApp;

public class PrefsHelper {

    private static final String PREFS_NAME = "ru.selbedex.mid.Prefs";

    private static final String NEWS_COUNTRY_ID = "newsCountryId";
    private static final String LOCATION_COUNTRY_ID = "locationCountry";
    private static final String DB_VERSION = "DB_VERSION";

    private static final String AVAILABLE_COUNTRIES_DIALOG = "availableCountriesDialog";

    private static final String REG_ID = "REG_ID";
    private static final String APP_VERSION = "APP_VERSION";


    public static void saveNewsCountryId(Context context, int countryId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // 0 is saved as -1, so getNewsCountryId can tell an explicit 0 from nothing saved:
        // saveNewsCountryId(ctx, 0) then getNewsCountryId gives -1, while a never-saved value
        // gives 0.
        if (countryId == 0)
            editor.putInt(NEWS_COUNTRY_ID, -1);
        else
            editor.putInt(NEWS_COUNTRY_ID, countryId);
        editor.commit();
    }

    public static int getNewsCountryId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(NEWS_COUNTRY_ID, 0);
    }

    public static void saveLocationCountryId(Context context, int countryId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Unlike the news country, 0 is stored as is, so a saved 0 reads the same as nothing
        // saved.
        editor.putInt(LOCATION_COUNTRY_ID, countryId);
        editor.commit();
    }

    public static int getLocationCountryId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(LOCATION_COUNTRY_ID, 0);
    }

    public static int getDbVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(DB_VERSION, 0);
    }

    public static void setDbVersion(Context context,int dbVersion) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(DB_VERSION, dbVersion);
        editor.commit();
    }

    public static void setIsNeedShowAvailableCountriesDialog(Context context, boolean isNeed) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AVAILABLE_COUNTRIES_DIALOG, isNeed);
        editor.commit();
    }

    public static boolean isNeedShowAvailableCountriesDialog(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Default true, so the dialog counts as needed until false is saved.
        return settings.getBoolean(AVAILABLE_COUNTRIES_DIALOG, true);
    }

    /**
     * The value comes first and the Context second here and in setAppVersion, the reverse of the
     * other setters.
     */
    public static void setRegId(String regId, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(REG_ID, regId);
        editor.commit();
    }

    public static String getRegId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(REG_ID, "");
    }

    public static void setAppVersion(int appVersion, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(APP_VERSION, appVersion);
        editor.commit();
    }

    public static int getAppVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // With Integer.MIN_VALUE as the default, a missing version compares below any stored one.
        return settings.getInt(APP_VERSION, Integer.MIN_VALUE);
    }

    private static final String APP_GUID = "APP_GUID";

    /**
     * The client id setter and getter are private, so APP_GUID is written only through getAppGuid.
     */
    private static void setClientId(String clientId, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(APP_GUID, clientId);
        editor.commit();
    }

    private static String getClientId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(APP_GUID, "");
    }

    public static String getAppGuid() {
        Context context = MyApp.getAppContext();
        String clientId = getClientId(context);
        // An empty string counts as no id. A random UUID is then made once and committed, so later
        // calls return that same string.
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString();
            setClientId(clientId, context);
        }
        return clientId;
    }

}
