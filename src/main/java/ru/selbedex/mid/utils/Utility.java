/*
 * Static helpers shared by the screens. They pick the start screen from registration state, open
 * app settings, show a one-time active-countries dialog, format phone numbers, hash the device id,
 * find a country by geocoder with a server fallback, and control the keyboard. Only
 * clarifyCountryIfNeeded reaches the network. It reports back by setting DataManager's country
 * code and then sending a package-local broadcast.
 */
package ru.selbedex.mid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.ActiveCountry;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.wrapper.CountryCodeWrapper;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;
import ru.selbedex.mid.ui.registration.RegistrationActivity;

public class Utility {

    /**
     * Carries the first-run flag to whichever screen getIntentFromFabric picks.
     */
    private static final String EXTRAS_FIRST_RUN = "EXTRAS_FIRST_RUN";
    /**
     * The action of the broadcast sent after a clarified country code is stored; receivers must
     * register for this exact string.
     */
    private static final String INTENT_UPDATE_COUNTRY_CODE = "INTENT_UPDATE_COUNTRY_CODE";

    /**
     * The screen a start leads to: the registration form until the user is registered, then phone
     * registration while RegistrationManager still needs it, else the home screen.
     */
    public static Intent getIntentFromFabric(boolean isFirstRun) {
        Context context = MyApp.getAppContext();
        Class<?> next;
        // The checks run in this order, so an unregistered user goes to the form even when phone
        // registration is also needed.
        if (!MySharedPreferences.getUserRegistered(context)) {
            next = RegistrationActivity.class;
        } else if (RegistrationManager.isRegistrationNeeded(context)) {
            next = PhoneNumberRegistrationActivity.class;
        } else {
            next = MainActivity.class;
        }
        return new Intent(context, next).putExtra(EXTRAS_FIRST_RUN, isFirstRun);
    }

    public static void showAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. An
        // activity context keeps the settings screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the active countries once after a sync stored them; the flag is cleared when shown.
     */
    public static void showActiveCountriesDialog(Activity activity) {
        if (activity.isFinishing() || !PrefsHelper.isNeedShowAvailableCountriesDialog(activity)) {
            return;
        }
        // The list is checked before the flag is cleared, so an empty list leaves the flag set and
        // a later call tries again.
        List<CountrySimple> countries = ActiveCountry.getAll();
        if (countries.isEmpty()) {
            return;
        }
        PrefsHelper.setIsNeedShowAvailableCountriesDialog(activity, false);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.array_of_country_available)
                .setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, countries), null)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Seconds since the epoch, the unit of the server's time stamps.
     */
    public static long getCurrentTime() {
        // Integer division drops the milliseconds; for example, 5999 ms gives 5.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * "79123456789" or "+7 912 345-67-89" gives "+7 (912) 345-67-89"; other numbers keep their
     * digits after a "+".
     */
    public static String getFormattedPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("\\D", "");
        if (digits.matches("7\\d{10}")) {
            return digits.replaceFirst("7(\\d{3})(\\d{3})(\\d{2})(\\d{2})", "+7 ($1) $2-$3-$4");
        }
        // Only eleven digits starting with 7 are rewritten, so "8 912 345 67 89" gives
        // "+89123456789". A string with no digits, such as "abc", comes back unchanged.
        return digits.isEmpty() ? phone : "+" + digits;
    }

    /**
     * The Android id hashed into a name-based (MD5) UUID.
     */
    public static String getHashAndroidId() {
        String androidId = Settings.Secure.getString(MyApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into the text "null", so every device without an id gets
        // the same UUID.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Upper-case ISO code of the country at the point, or null when the geocoder has none.
     */
    public static String getCountryCode(Context context, double lat, double lng) {
        // The geocoder throws IOException when its service is unreachable, and
        // IllegalArgumentException for a latitude outside -90..90 or a longitude outside
        // -180..180. Both cases return null.
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                // Locale.US makes the upper-casing independent of the device language.
                return addresses.get(0).getCountryCode().toUpperCase(Locale.US);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When the geocoder found no country, asks the server (GET country/id) and broadcasts the
     * country's code through DataManager.
     */
    public static void clarifyCountryIfNeeded(Activity activity, String code, double lat, double lng) {
        // Both null and empty codes start the server request.
        if (!TextUtils.isEmpty(code)) {
            return;
        }
        Service.getInstance(activity).clarifyCountryCode(lat, lng, new ServiceHandler() {
            @Override
            public void success(Object data) throws JSONException {
                try {
                    CountryCodeWrapper wrapper = new Gson().fromJson((String) data, CountryCodeWrapper.class);
                    // The country id arrives as text. A non-numeric id throws
                    // NumberFormatException, which the catch below absorbs, and an id not in the
                    // local table ends the callback without any change.
                    CountrySimple country = CountrySimple.getCountry(Integer.parseInt(wrapper.getCountryId()));
                    if (country == null) {
                        return;
                    }
                    DataManager.getInstance().setCountryCode(country.getCountryCode());
                    // The code is stored before the broadcast, so receivers can read it from
                    // DataManager. setPackage limits delivery to this app.
                    activity.sendBroadcast(new Intent(INTENT_UPDATE_COUNTRY_CODE).setPackage(activity.getPackageName()));
                } catch (RuntimeException e) {
                    // an empty or malformed reply leaves the country unknown
                    e.printStackTrace();
                }
            }

            @Override
            public void success(Object data, Integer requestCode) throws JSONException {
            }

            // The failure callbacks are empty, so a failed request leaves the country unknown
            // without any notice.
            @Override
            public void failed(String message) {
            }

            @Override
            public void failed(String errorMessage, Integer statusCode) {
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view, the decor view's window token is used, so the keyboard can still
        // be hidden.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity, EditText editText) {
        // Focus comes first because showSoftInput acts on the focused view. SHOW_IMPLICIT is only
        // a hint, so the system may not show the keyboard.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
