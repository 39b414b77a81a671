package ru.selbedex.mid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;

/**
 * Registration state beyond MySharedPreferences: whether the server reported the registration
 * complete (push type 0), and whether there is personal data that a deletion must remove.
 */
public class RegistrationManager {

    private static final String PREFS_NAME = "ru.selbedex.mid.Prefs";
    private static final String REGISTRATION_SAVED = "registration_saved";
    private static final String HAVE_PERSONAL_DATA_TO_DELETE = "have_personal_data_to_delete";

    /**
     * Needed until a phone number is confirmed or the server reports the registration complete.
     */
    public static boolean isRegistrationNeeded(Context context) {
        return !MySharedPreferences.getAtLeastOneNumberConfirmed(context)
                && !getPrefs(context).getBoolean(REGISTRATION_SAVED, false);
    }

    /**
     * OK opens phone registration, which itself sends a user who is not registered yet to the
     * registration form. isFromRegistration is passed on as in getActivityIntent.
     */
    public static void showRegNeededAlertDialog(Activity activity, boolean isFromRegistration) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.RegistrationNeededAlertDialogTitle)
                .setMessage(R.string.RegistrationNeededAlertDialogMessage)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        activity.startActivity(PhoneNumberRegistrationActivity.getActivityIntent(activity, isFromRegistration)))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    public static void setHavePersonalDataToDelete(boolean havePersonalData) {
        getPrefs(MyApp.getAppContext()).edit().putBoolean(HAVE_PERSONAL_DATA_TO_DELETE, havePersonalData).apply();
    }

    public static void deleteRegistration(Context context) {
        getPrefs(context).edit()
                .putBoolean(REGISTRATION_SAVED, false)
                .putBoolean(HAVE_PERSONAL_DATA_TO_DELETE, false)
                .apply();
    }

    public static void saveRegistration(Context context) {
        getPrefs(context).edit().putBoolean(REGISTRATION_SAVED, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
