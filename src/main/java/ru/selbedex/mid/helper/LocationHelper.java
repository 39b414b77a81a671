/*
 * Tracks device location through static state shared across the app. A static initializer creates
 * the LocationManager and a single listener. startCheckingLocation registers that listener with
 * the GPS and network providers, and each new fix is cached and announced by broadcasting
 * MainActivity.UPDATE_LOCATION_INTENT. getCurrentLocation returns the cached fix or falls back to
 * the newer last-known one. The GPS alert uses the Activity remembered by checkGpsEnabled, so one
 * of those overloads must run before the alert can show.
 */
package ru.selbedex.mid.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.ui.MainActivity;

public class LocationHelper {

    /**
     * Requests updates at a 1000 ms interval with no minimum distance, so updates are not filtered
     * by movement.
     */
    private static final int MIN_CHECK_DIST = 0;
    private static final int MIN_CHECK_TIME = 1000;

    private static LocationManager sLocManager;
    private static LocationListener sLocListener;
    /**
     * The last Activity passed to checkGpsEnabled; the alert builds its dialog on it and finishes
     * it on cancel.
     */
    private static Activity sActivity;

    private static Location sCurrentLocation;
    /**
     * True once at least one provider has the listener registered; stopCheckingLocation resets it.
     */
    private static boolean sIsChecking;

    static {
        sLocManager = (LocationManager) MyApp.getAppContext().getSystemService(
                Context.LOCATION_SERVICE);
        sLocListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Only disabling GPS prompts the user; losing the network provider is ignored.
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    showGpsDisabledAlert();
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // Null fixes are skipped, so the cache keeps its previous value.
                if (location != null) {
                    sCurrentLocation = location;
                    notifyAboutUpdatedLocation();
                }
            }
        };
    }

    public static Location getCurrentLocation() {
        // Registers updates on every call before reading the cache. The result may be null when no
        // fix has arrived and neither provider has a last-known location.
        startCheckingLocation();
        if (sCurrentLocation != null) {
            return sCurrentLocation;
        } else {
            getBestLastLocation();
            return sCurrentLocation;
        }
    }

    public static void startCheckingLocation() {
        // Providers the device lacks are skipped. Requesting updates without location permission
        // makes the platform throw SecurityException.
        List<String> listOfProviders = sLocManager.getAllProviders();
        if (listOfProviders.contains(LocationManager.GPS_PROVIDER)) {
            sLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_CHECK_TIME, MIN_CHECK_DIST, sLocListener);
            sIsChecking = true;
        }
        if (listOfProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            sLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_CHECK_TIME, MIN_CHECK_DIST, sLocListener);
            sIsChecking = true;
        }
    }

    public static void stopCheckingLocation() {
        sLocManager.removeUpdates(sLocListener);
        sIsChecking = false;
    }

    private static void getBestLastLocation() {
        Location gpsLastLoc = sLocManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLastLoc = sLocManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // GPS is passed as loc1, so on equal timestamps the network fix wins.
        sCurrentLocation = getBestOfTwoLocations(gpsLastLoc, networkLastLoc);
    }

    /**
     * Only timestamps decide: loc1 is returned when strictly newer, otherwise loc2. For example,
     * times 2000 and 1500 give loc1, while 1500 and 1500 give loc2. One null argument returns the
     * other, and both null returns null.
     */
    private static Location getBestOfTwoLocations(Location loc1, Location loc2) {
        if (loc1 != null && loc2 != null) {
            long time1 = loc1.getTime();
            long time2 = loc2.getTime();
            float acc1 = loc1.getAccuracy();
            float acc2 = loc2.getAccuracy();
            if (time1 > time2 && acc1 < acc2) {
                return loc1;
            } else if (time1 > time2) {
                return loc1;
            }
            return loc2;
        } else if (loc1 != null) {
            return loc1;
        } else if (loc2 != null) {
            return loc2;
        }
        return null;
    }

    /**
     * Shows the alert and returns false only when the device has a GPS provider that is turned
     * off; devices without GPS pass.
     */
    public static boolean checkGpsEnabled(Activity activity) {
        sActivity = activity;
        if (sLocManager.getAllProviders().contains(
                LocationManager.GPS_PROVIDER)) {
            if (!sLocManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGpsDisabledAlert();
                return false;
            }
        }
        return true;
    }

    /**
     * ignoreGps true suppresses the alert, so this overload then always returns true.
     */
    public static boolean checkGpsEnabled(Activity activity,
                                          boolean ignoreGps) {
        sActivity = activity;
        if (sLocManager.getAllProviders().contains(
                LocationManager.GPS_PROVIDER)) {
            if (!sLocManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !ignoreGps) {
                showGpsDisabledAlert();
                return false;
            }
        }
        return true;
    }

    public static void showGpsDisabledAlert() {
        // The dialog cannot be dismissed with back; the user must open the location settings or
        // cancel, and cancel finishes the remembered Activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
        builder.setMessage(R.string.GPS_off)
                .setCancelable(false)
                .setPositiveButton(R.string.turn_on,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                final Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                sActivity
                                        .startActivity(callGPSSettingIntent);
                                dialog.dismiss();
                            }
                        }
                );
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        sActivity.finish();
                    }
                }
        );
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private static void notifyAboutUpdatedLocation() {
        Intent updLocIntent = new Intent(
                MainActivity.UPDATE_LOCATION_INTENT);
        MyApp.getAppContext().sendBroadcast(updLocIntent);
    }

    public static boolean isChecking() {
        return sIsChecking;
    }

}
