/*
 * Reads and writes app-wide flags, counters and strings in one private SharedPreferences file,
 * each value under its own key with a fixed default returned when the key is absent. Every method
 * is static and opens the file from the given Context on each call, so callers need neither setup
 * nor an instance. Most setters use apply, which updates the in-memory values at once and writes
 * to disk in the background; the juridical-help pair instead opens the file in multi-process mode
 * and writes with commit. PrefsHelper uses the same file name, so keys from both classes share one
 * store and must stay distinct.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {

    /**
     * Same string as PrefsHelper.PREFS_NAME, so both classes read and write one file; changing it
     * would make every value saved earlier read back as its default.
     */
    private static final String PREFS_NAME = "ru.selbedex.mid.Prefs"; // наименование файла настроек

    /**
     * The "initApp" key holds the flag read by getAssetsCopied, which stays false until
     * setAssetsCopied(context, true) is called.
     */
    private static final String INIT_APP =  "initApp";
    private static final boolean DEFAULT_INIT_APP = false;

    private static final String FIRST_RUN = "firstRun";
    /**
     * Default true, so a fresh install with nothing stored reports a first launch until
     * setFirstLaunch(context, false) is saved.
     */
    private static final boolean DEFAULT_FIRST_RUN = true;

    /**
     * Stored as an int; this class only gets and sets it, so a caller that increments must read
     * with getMainActivityLaunchCounter and write the new value back.
     */
    private static final String MAIN_ACTIVITY_LAUNCH_COUNTER = "main_activity_launch_counter";
    private static final int DEFAULT_MAIN_ACTIVITY_LAUNCH_COUNTER = 0;

    private static final String NAME_SEND = "NameSend";
    private static final String DEFAULT_NAME_SEND = "";

    private static final String LAST_TIME_ASKED_ABOUT_UPDATE = "last_time_asked_about_update";
    /**
     * Stored as a long; a read with nothing stored yields 0.
     */
    private static final long DEFAULT_LAST_TIME_ASKED_ABOUT_UPDATE = 0;

    private static final String USER_REGISTERED = "user_registered";
    private static final boolean USER_REGISTERED_DEFAULT = false;

    /**
     * The key name differs from its accessors: it backs the "at least one number confirmed" flag.
     */
    private static final String NUMBER_REGISTERED = "number_registered";
    private static final boolean NUMBER_REGISTERED_DEFAULT = false;

    private static final String NUMBER_ADDED = "number_added";
    private static final boolean NUMBER_ADDED_DEFAULT = false;

    private static final String REG_CODE = "reg_code";
    private static final String REG_CODE_DEFAULT = "";

    /**
     * Has no default of its own; getTempRegCode falls back to REG_CODE_DEFAULT, the same default
     * as getRegCode.
     */
    private static final String TEMP_REG_CODE = "temp_reg_code";

    private static final String SHOW_INFORMATION_ALERT = "show_information_alert";
    private static final boolean SHOW_INFORMATION_ALERT_DEFAULT = true;

    private static final String HAS_CODE = "has_code";
    private static final boolean HAS_CODE_DEFAULT = false;

    private static final String SHOW_JURIDICAL_HELP_ALERT = "show_juridical_help_alert";
    private static final boolean SHOW_JURIDICAL_HELP_ALERT_DEFAULT = true;

    /**
     * The update mode is stored as the string "1" or "2" under the key "Update"; getAppUpdateMode
     * returns APP_UPDATE_MODE_AUTO when nothing is stored.
     */
    private static final String APP_UPDATE_MODE = "Update";
    public static final String APP_UPDATE_MODE_AUTO = "1";
    public static final String APP_UPDATE_MODE_MANUAL = "2";
    public static final int LAST_UPDATE_DEFAULT = 1;


    /**
     * The private constructor keeps the class from being instantiated; all access goes through the
     * static methods.
     */
    private MySharedPreferences() { };

    public static boolean getAssetsCopied(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(INIT_APP, DEFAULT_INIT_APP);
    }

    public static void setAssetsCopied( Context context, boolean copied){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(INIT_APP,copied);
        editor.apply();
    }

    public static boolean getFirstLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(FIRST_RUN, DEFAULT_FIRST_RUN);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Put and apply are chained on one editor, with the same effect as the two-step form used
        // elsewhere.
        editor.putBoolean(FIRST_RUN, firstLaunch).apply();
    }

    public static int getMainActivityLaunchCounter(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(MAIN_ACTIVITY_LAUNCH_COUNTER, DEFAULT_MAIN_ACTIVITY_LAUNCH_COUNTER);
    }

    public static void setMainActivityLaunchCounter(Context context, int counterValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(MAIN_ACTIVITY_LAUNCH_COUNTER, counterValue);
        editor.apply();
    }

    public static String getNameSend(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(NAME_SEND, DEFAULT_NAME_SEND);
    }

    public static void setNameSend(Context context, String nameSend) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NAME_SEND, nameSend);
        editor.apply();
    }

    /**
     * If the key holds a value of another type, getLong throws ClassCastException, and the catch
     * replaces that value.
     */
    public static long getLastTimeAskedAboutUpdate(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return settings.getLong(LAST_TIME_ASKED_ABOUT_UPDATE, DEFAULT_LAST_TIME_ASKED_ABOUT_UPDATE);
        }
        catch(Exception e){//ошибка приведения типа если не было установлено значение с типом Long, поэтому	устанавливаем ноль в качестве значения по умолчанию	
			// apply updates the in-memory values before it returns, so the reread below sees the 0
			// just written and returns 0.
			setLastTimeAskedAboutUpdate(context, 0);
			//и повторяем получение значения
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return settings.getLong(LAST_TIME_ASKED_ABOUT_UPDATE, DEFAULT_LAST_TIME_ASKED_ABOUT_UPDATE);
		}
    }

    public static void setLastTimeAskedAboutUpdate(Context context, long timestamp) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(LAST_TIME_ASKED_ABOUT_UPDATE, timestamp);
        editor.apply();
    }

    public static void setUserRegistered(Context context, boolean registered){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(USER_REGISTERED, registered);
        editor.apply();
    }

    public static boolean getUserRegistered(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(USER_REGISTERED, USER_REGISTERED_DEFAULT);
    }

    /**
     * Written under NUMBER_REGISTERED, the key read by getAtLeastOneNumberConfirmed.
     */
    public static void setAtLeastOneNumberConfirmed(Context context, boolean confirmed){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NUMBER_REGISTERED, confirmed);
        editor.apply();
    }

    public static boolean getAtLeastOneNumberConfirmed(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(NUMBER_REGISTERED, NUMBER_REGISTERED_DEFAULT);
    }

    /**
     * Backed by the key "number_added".
     */
    public static void setAtLeastOneNumberAdded(Context context, boolean added){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NUMBER_ADDED, added);
        editor.apply();
    }

    public static boolean getAtLeastOneNumberAdded(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(NUMBER_ADDED, NUMBER_ADDED_DEFAULT);
    }

    public static void setRegCode(Context context, String code){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(REG_CODE, code);
        editor.apply();
    }

    public static String getRegCode(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(REG_CODE, REG_CODE_DEFAULT);
    }

    public static void setShowInformationAlert(Context context, boolean showInformationAlert){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_INFORMATION_ALERT, showInformationAlert);
        editor.apply();
    }

    public static boolean getShowInformationAlert(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_INFORMATION_ALERT, SHOW_INFORMATION_ALERT_DEFAULT);
    }

    public static void setHasCode(Context context, boolean hasCode){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(HAS_CODE, hasCode);
        editor.apply();
    }

    public static boolean getHasCode(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(HAS_CODE, HAS_CODE_DEFAULT);
    }

    public static void setTempRegCode(Context context, String code){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TEMP_REG_CODE, code);
        editor.apply();
    }

    public static String getTempRegCode(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(TEMP_REG_CODE, REG_CODE_DEFAULT);
    }

    public static void setShowJuridicalHelpAlert(Context context, boolean show){
        // This setter and its getter open the file with MODE_MULTI_PROCESS instead of
        // MODE_PRIVATE; commit writes synchronously, and its boolean result is dropped.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_JURIDICAL_HELP_ALERT, show);
        editor.commit();
    }

    public static boolean getShowJuridicalHelpAlert(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);


        return settings.getBoolean (SHOW_JURIDICAL_HELP_ALERT, SHOW_JURIDICAL_HELP_ALERT_DEFAULT);
    }

    public static void setAppUpdateMode(Context context, String appUpdateMode){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(APP_UPDATE_MODE, appUpdateMode);
        editor.apply();
    }

    public static String getAppUpdateMode(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(APP_UPDATE_MODE, APP_UPDATE_MODE_AUTO);
    }

}
